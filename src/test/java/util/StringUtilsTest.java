/*
 * Checks StringUtils' query-parameter edits, number parsing with defaults and segment file names.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The query-parameter and number rules the play proxy and the offline playlists rest on.
 */
public class StringUtilsTest {

    @Test
    public void getQueryParamReadsTheNamedPairOnly() {
        // The fragment #f must not end up in the value of the last pair.
        String url = "http://h/live.m3u8?bitrate=800&version=2#f";
        assertEquals("800", StringUtils.getQueryParam(url, "bitrate"));
        assertEquals("2", StringUtils.getQueryParam(url, "version"));
        // Names match whole: rate is not found inside bitrate, nor delay inside xdelay.
        assertNull(StringUtils.getQueryParam(url, "rate"));
        assertNull(StringUtils.getQueryParam("http://h/a?xdelay=1", "delay"));
    }

    @Test
    public void setQueryParamReplacesOrAppendsBeforeTheFragment() {
        // A present pair is replaced in place, keeping its position.
        assertEquals("http://h/a?pt=2&dt=1", StringUtils.setQueryParam("http://h/a?pt=9&dt=1", "pt", "2"));
        assertEquals("http://h/a?x=1&pt=2", StringUtils.setQueryParam("http://h/a?x=1", "pt", "2"));
        // A new pair goes before the fragment, opening the query with ?.
        assertEquals("http://h/a?pt=2#f", StringUtils.setQueryParam("http://h/a#f", "pt", "2"));
    }

    @Test
    public void removeParamDropsEveryPairAndAnEmptyQuery() {
        // Every delay pair goes, not just the first.
        assertEquals("http://h/a?b=2", StringUtils.removeParam("http://h/a?delay=1&b=2&delay=3", "delay"));
        // A query left empty loses its ? too.
        assertEquals("http://h/a", StringUtils.removeParam("http://h/a?delay=1", "delay"));
    }

    @Test
    public void numbersFallBackToTheDefaultWhenMissingOrMalformed() {
        assertEquals(7, StringUtils.toInt(" 7 ", -1));
        // A partly numeric string gives the default, not 7.
        assertEquals(-1, StringUtils.toInt("7a", -1));
        assertEquals(-1, StringUtils.toInt(null, -1));
        assertEquals(5L, StringUtils.toLong(5, 0));
        assertEquals(3L, StringUtils.toLong("x", 3));
    }

    @Test
    public void segmentNamesDropPathQueryAndExtension() {
        assertEquals("seg_12", StringUtils.getFileName("http://h/v/seg_12.ts?k=1"));
        // The extension keeps its dot and loses the query.
        assertEquals(".m3u8", StringUtils.getExtension("http://h/v/index.m3u8?b=1"));
        // Surrounding spaces and the newline are trimmed before the extension is dropped.
        assertEquals("seg_12", StringUtils.toLocalSegmentFileName(" seg_12.ts \n"));
    }
}
