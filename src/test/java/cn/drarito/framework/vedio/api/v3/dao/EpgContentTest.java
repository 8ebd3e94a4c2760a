/*
 * Tests the content DAOs against the server that StandInRule provides. Each test passes a Result
 * to a DAO, waits with StandInRule.await until end() fires, then casts and checks the value that
 * success delivered. Group ids link the tests: loading the tree of "200" yields child "202", which
 * also feeds VedioListDAO and VideoDetailDAO.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.exception.VideoException;
import content.ContentType;
import standin.StandInRule;

/** The content DAOs as the screens call them, against the stand-in EPG. */
@RunWith(RobolectricTestRunner.class)
public class EpgContentTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /** Records the result a DAO delivers. */
    static class Result extends ICallback.AbsCallback {
        /**
         * Holds the last value given to success. It stays null if the DAO ends without success, so
         * the cast and assertions that follow then fail.
         */
        Object value;
        /**
         * Tests wait on this flag rather than on value, so a DAO that ends with a failure still
         * releases the wait.
         */
        boolean ended;

        @Override
        public void success(Object v) {
            value = v;
        }

        @Override
        public void end() {
            ended = true;
        }
    }

    /**
     * Builds a group with only its id set, which is all these tests give the DAOs.
     */
    private static GroupInfo group(String id) {
        GroupInfo g = new GroupInfo();
        g.setId(id);
        return g;
    }

    @Test
    public void allChannelsFillTheChannelMapping() throws Exception {
        Result r = new Result();
        // refresh fills VedioMapping's static cache, which is read only after end has fired.
        VedioMapping.refresh(r);
        StandInRule.await(() -> r.ended);
        List<VideoDetailInfo> channels = VedioMapping.getCACHE();
        assertEquals(6, channels.size());
        VideoDetailInfo news = VedioMapping.findByNumber("101");
        assertEquals("Stand-in News", news.getName());
        // a free channel carries its decrypted stream address
        assertTrue(news.getMutiPlayUrl().endsWith(".m3u8"));
        // a channel outside the list with no number sorts last among the numbered ones
        VideoDetailInfo unnumbered = new VideoDetailInfo();
        unnumbered.setId("ch-none");
        // Worked case: channel 101 is the first channel and ch-106 the last. next of the
        // unnumbered channel gives 101 and prev gives ch-106, which places it past the end of the
        // list.
        assertEquals(news, VedioMapping.next(unnumbered));
        assertEquals("ch-106", VedioMapping.prev(unnumbered).getId());
    }

    @Test
    public void groupListsItsChannels() throws Exception {
        Result r = new Result();
        VedioListDAO.load(group("102"), r);
        StandInRule.await(() -> r.ended);
        @SuppressWarnings("unchecked")
        List<VideoBaseInfo> list = (List<VideoBaseInfo>) r.value;
        assertEquals(2, list.size());
        assertEquals("Stand-in Sports", list.get(0).getName());
    }

    /** The Series catalog of the VOD tree, as its tab loads it, keeps its series. */
    @Test
    public void theSeriesCatalogOfTheVodTreeListsItsSeries() throws Exception {
        Result tree = new Result();
        GroupDAO.load("200", tree);
        StandInRule.await(() -> tree.ended);
        GroupInfo series = null;
        // If "202" is not among the children, series stays null and VedioListDAO receives null.
        for (GroupInfo g : ((GroupInfo) tree.value).getChildList()) {
            if ("202".equals(g.getId())) {
                series = g;
            }
        }
        Result r = new Result();
        VedioListDAO.load(series, r);
        StandInRule.await(() -> r.ended);
        @SuppressWarnings("unchecked")
        List<VideoBaseInfo> list = (List<VideoBaseInfo>) r.value;
        assertEquals(2, list.size());
        assertEquals(ContentType.LINK_VOD, list.get(0).getType());
    }

    @Test
    public void seriesDetailComesWithItsEpisodes() throws Exception {
        Result detail = new Result();
        // The call takes both the catalog group and the content id.
        VideoDetailDAO.load(group("202"), "ser-2001", detail);
        StandInRule.await(() -> detail.ended);
        VideoDetailInfo series = (VideoDetailInfo) detail.value;
        assertEquals("Signal Street", series.getName());

        Result episodes = new Result();
        SeriesDAO.load(series, episodes);
        StandInRule.await(() -> episodes.ended);
        List<VideoDetailInfo> children = ((VideoDetailInfo) episodes.value).getChild();
        assertEquals(6, children.size());
        assertEquals("ep-2001-01", children.get(0).getId());
        // Each episode's parent equals the series object passed to SeriesDAO.
        assertEquals(series, children.get(0).getParent());
    }

    @Test
    public void daySchedulesFollowTheChannelTemplate() throws Exception {
        Result r = new Result();
        VideoDetailInfo channel = new VideoDetailInfo();
        channel.setId("ch-103");
        // Requests the schedule for the channel on today's date.
        ScheduleDAO.load(channel, new Date(), r);
        StandInRule.await(() -> r.ended);
        @SuppressWarnings("unchecked")
        List<VideoScheduleInfo> day = (List<VideoScheduleInfo>) r.value;
        assertEquals("Replay Night", day.get(0).getName());
        assertEquals(8, day.size());
    }

    @Test
    public void playUrlOfFreeVideoAndRefusalOfUnorderedOne() throws Exception {
        VideoDetailInfo free = new VideoDetailInfo();
        free.setId("vod-1002");
        // One-element arrays let the anonymous callback store results that the test thread then
        // reads.
        PlayUrl.UrlInfo[] url = new PlayUrl.UrlInfo[1];
        VideoException[] error = new VideoException[1];
        PlayUrl.PlayCallback cb = new PlayUrl.PlayCallback() {
            @Override
            public void playUrlFailure(VideoException e) {
                error[0] = e;
            }

            @Override
            public void playUrlSuccess(PlayUrl.UrlInfo info) {
                url[0] = info;
            }
        };
        new PlayUrl(free, false).request(cb);
        StandInRule.await(() -> url[0] != null || error[0] != null);
        assertNotNull(url[0]);
        assertTrue(url[0].getUrl(), url[0].getUrl().endsWith(".m3u8"));

        VideoDetailInfo paid = new VideoDetailInfo();
        paid.setId("vod-1003");
        // The same callback is reused and url[0] still holds the first result, so this wait
        // watches error only.
        new PlayUrl(paid, false).request(cb);
        StandInRule.await(() -> error[0] != null);
        assertEquals(202034, error[0].getDisplayCode());
    }
}
