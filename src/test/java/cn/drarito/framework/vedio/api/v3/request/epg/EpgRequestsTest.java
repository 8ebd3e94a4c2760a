package cn.drarito.framework.vedio.api.v3.request.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLoginTest;
import cn.drarito.framework.vedio.exception.VideoException;
import constant.FavoriteType;
import model.HistoryAction;
import model.HistoryType;
import standin.StandInRule;
import time.ServerClock;

/** Search, server time, favourites and viewing history as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class EpgRequestsTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /** Sends a request and waits for its answer; returns the failure, or null on success. */
    public static Throwable send(IRequest request) throws InterruptedException {
        // The await below takes a non-null ok as the sign that the callback has run, and error
        // holds the failure, or null on success.
        MobileLoginTest.Outcome o = new MobileLoginTest.Outcome();
        request.request(o);
        StandInRule.await(() -> o.ok != null);
        // If await gives up first, this fails the test and names the request's path, rather than
        // returning a null error that would read as success.
        assertTrue("no answer to " + request.setPath(), o.ok != null);
        return o.error;
    }

    /**
     * Builds a bean with only its id set, which is all the adds, deletes and single-item queries
     * below pass.
     */
    private static VideoDetailInfo video(String id) {
        VideoDetailInfo v = new VideoDetailInfo();
        v.setId(id);
        return v;
    }

    @Test
    public void searchFindsByPeopleAndMissesUnknownWords() throws Exception {
        SearchRetrofitRequest byActor = new SearchRetrofitRequest("ben ward", 2);
        send(byActor);
        assertEquals(2, byActor.getList().size());
        assertEquals("vod-1001", byActor.getList().get(0).getId());

        // A word with no match leaves the list null rather than empty, so callers must check for
        // null.
        SearchRetrofitRequest none = new SearchRetrofitRequest("zebra", 1);
        send(none);
        assertEquals(null, none.getList());

        // An empty query still completes with no error, and its list also stays null.
        SearchRetrofitRequest empty = new SearchRetrofitRequest("", 1);
        assertEquals(null, send(empty));
        assertEquals(null, empty.getList());
    }

    @Test
    public void serverTimeCorrectsAClockFarOff() throws Exception {
        // Sets the offset to the local seconds minus 20 × 365 × 86400 = 630,720,000, far from
        // zero. The server-time answer must bring it under 60 s, and the await allows the
        // correction to land after send returns.
        ServerClock.setOffset(ServerClock.getLocalSeconds() - 20L * 365 * 86400);
        assertEquals(null, send(new ServerTimeRetrofitRequest()));
        StandInRule.await(() -> Math.abs(ServerClock.getOffset()) < 60);
        assertTrue(Math.abs(ServerClock.getOffset()) < 60);
        // The offset is static, so resetting it keeps the change out of later tests.
        ServerClock.resetOffset();
    }

    @Test
    public void favouritesAreAddedListedAndDeleted() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        // This adds one VOD item and one channel. The query below expects both, and the first one
        // listed is the channel added second.
        assertEquals(null, send(new FavoriteRetrofitRequest(HistoryAction.ADD, null, video("vod-1004"))));
        assertEquals(null, send(new FavoriteRetrofitRequest(HistoryAction.ADD, null, video("ch-101"))));
        FavoriteRetrofitRequest list = new FavoriteRetrofitRequest(HistoryAction.QUERY, FavoriteType.ALL, null);
        send(list);
        assertEquals(2, list.getFavList().size());
        assertEquals("Stand-in News", list.getFavList().get(0).getName());

        send(new FavoriteRetrofitRequest(HistoryAction.DELETE, null, video("ch-101")));
        // A QUERY with a bean and a null type asks about that one item, and after the delete
        // isFaved answers false.
        FavoriteRetrofitRequest one = new FavoriteRetrofitRequest(HistoryAction.QUERY, null, video("ch-101"));
        send(one);
        assertEquals(false, one.isFaved());

        // An id the server does not know fails with a VideoException, whose display code the test
        // pins.
        Throwable unknown = send(new FavoriteRetrofitRequest(HistoryAction.ADD, null, video("nothing")));
        assertEquals(210102, ((VideoException) unknown).getDisplayCode());
    }

    @Test
    public void historyKeepsBookmarksPerEpisodeUntilDeleted() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        // Stores bookmark 600 against an episode id. The query then lists one entry that carries
        // the series id ser-2001 and that bookmark.
        send(new ViewHistoryRetrofitRequest(HistoryAction.ADD, null, video("ep-2001-03"), 600));
        ViewHistoryRetrofitRequest all = new ViewHistoryRetrofitRequest(HistoryAction.QUERY, HistoryType.ALL, null, 0);
        send(all);
        assertEquals(1, all.getHistoryList().size());
        assertEquals("ser-2001", all.getHistoryList().get(0).getVideoInfo().getId());
        assertEquals(600, all.getHistoryList().get(0).getBookmark());

        // The delete uses the series id that the list shows, not the episode id that was added.
        send(new ViewHistoryRetrofitRequest(HistoryAction.DELETE, null, video("ser-2001"), 0));
        ViewHistoryRetrofitRequest after = new ViewHistoryRetrofitRequest(HistoryAction.QUERY, HistoryType.ALL, null, 0);
        send(after);
        assertTrue(after.getHistoryList().isEmpty());
    }
}
