package cn.drarito.mobile.tv.fragment.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import app.proxy.NetworkUtils;
import app.push.PushConstants;
import app.push.PushDispatcher;
import cn.drarito.framework.vedio.api.v3.dao.VedioMapping;
import cn.drarito.mobile.tv.AppFlags;
import cn.drarito.mobile.tv.Application;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.SelectDeviceActivity;
import cn.drarito.mobile.tv.activity.WebEntryActivity;
import cn.drarito.mobile.tv.base.BaseWebActivity;
import cn.drarito.mobile.tv.shorts.web.ShortsJsInterface;
import com.jaldelio.playProxy.ProxyManager;
import json.JsonObject;
import player2.AbsPlayer;
import standin.StandInRenderer;
import standin.StandInRule;
import standin.StandInServer;
import time.TimeUtils;

/**
 * The controller's push button, the device picker, and the VOD cast to a DLNA renderer (the
 * stand-in renderer on this machine's network), which the controller then follows and drives.
 * The app's control point exists only in the com.iptv.mpt.mm build and the push button only in the
 * main build; the test runs the main build with the control point the Application makes for the
 * other one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerCastTest.ShadowAppFlags.class)
public class PlayerCastTest {

    /** The UPnP service the system runs for the Application's binding. */
    static ServiceController<AndroidUpnpServiceImpl> upnp;

    /**
     * The com.iptv.mpt.mm build. Its Application asks this right before it binds the UPnP service,
     * so the system's side of that binding (the running service and its binder) is set up here.
     */
    @Implements(AppFlags.class)
    public static class ShadowAppFlags {
        @Implementation
        public static boolean isMptPackage(Context context) {
            if (upnp == null) {
                Context app = context.getApplicationContext();
                Intent intent = new Intent(app, AndroidUpnpServiceImpl.class);
                upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class, intent).create();
                shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, AndroidUpnpServiceImpl.class), upnp.get().onBind(intent));
            }
            return true;
        }
    }

    @Rule
    public final StandInRule standIn = new StandInRule();

    private StandInRenderer renderer;
    private ActivityController<WebEntryActivity> controller;
    private WebEntryActivity activity;

    @Before
    public void openPortal() throws Exception {
        // The service connects; then the renderer comes on the network and announces itself.
        shadowOf(getMainLooper()).idle();
        renderer = StandInRenderer.start("Stand-in TV " + System.nanoTime());
        app.player.PlayerManager.instance = BaseWebActivity.Companion.getVM();
        controller = Robolectric.buildActivity(WebEntryActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void closePlayer() throws InterruptedException {
        send("close_player", "{}");
        AbsPlayer hls = (AbsPlayer) player.PlayerManager.getInstance().getHlsPlayer();
        await(() -> hls.mediaPlayer == null);
        controller.pause().stop().destroy();
        ((Application) RuntimeEnvironment.getApplication()).setConnectedDevice(null);
        renderer.stop();
        upnp.destroy();
        upnp = null;
    }

    private void send(String action, String content) {
        ShortsJsInterface page = (ShortsJsInterface) shadowOf(activity.getWebView()).getJavascriptInterface("shorts_client");
        page.sCallClient("{\"action\":\"" + action + "\",\"content\":" + content + "}");
        shadowOf(getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The renderer is found on the network; the player's surface exists and its controller is shown. The push
     * button then opens the picker, which lists the renderer; a tap on it returns it.
     */
    private void pickRenderer() throws InterruptedException {
        Application app = (Application) RuntimeEnvironment.getApplication();
        await(() -> app.getRemoteDevices().stream().anyMatch(d -> renderer.getName().equals(d.getDevice().getDetails().getFriendlyName())));
        SurfaceHolder holder = ((ShadowSurfaceView) shadowOf(activity.getSurfaceView())).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        await(() -> ProxyManager.getInstance().getTsDownloaded() > 0);
        touch(activity.findViewById(R.id.float_player_container), MotionEvent.ACTION_DOWN, 10, 10);

        activity.findViewById(R.id.pc_mid_menu_push_btn).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectDeviceActivity.class.getName(), picker.getComponent().getClassName());
        SelectDeviceActivity select = Robolectric.buildActivity(SelectDeviceActivity.class, picker).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = select.findViewById(R.id.select_device_recycler_view);
        View row = null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            if (renderer.getName().equals(((TextView) item.findViewById(R.id.item_device_name)).getText().toString())) {
                row = item;
            }
        }
        row.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
    }

    @Test
    public void pickedRendererPlaysTheVodAndFollowsTheController() throws Exception {
        send("open_player", "{\"x\":0,\"y\":0,\"width\":360,\"height\":200,\"fullscreen\":false,\"cid\":\"vod-1002\","
                + "\"title\":\"Quiet Harbour\",\"playurl\":\"\",\"controltype\":0,\"bookmark\":0,\"sid\":\"\",\"starttime\":0,"
                + "\"endtime\":0,\"sessionid\":\"s-1\",\"banlist\":false}");
        pickRenderer();

        // The renderer is given the play proxy's address of the VOD on this machine's LAN address.
        await(() -> renderer.uri != null);
        String ip = NetworkUtils.getLocalIp();
        String upstream = StandInServer.getBaseUrl() + "hls/vod/vod-1002/index.m3u8";
        assertTrue(String.valueOf(renderer.uri), renderer.uri.startsWith("http://" + ip + ":"
                + ProxyManager.getInstance().getHttpServer().getListeningPort() + "/proxy.m3u8?m3u8Url="
                + URLEncoder.encode(upstream, StandardCharsets.UTF_8)));
        assertTrue(renderer.uri, renderer.uri.endsWith("&localIp=" + ip + "&tsProxyType=0"));
        assertTrue(renderer.metaData, renderer.metaData.contains("<upnp:class>object.item.videoItem</upnp:class>"));

        // Its position, polled each second, reaches the controller: the elapsed time follows the
        // renderer's clock.
        TextView elapsed = activity.findViewById(R.id.pc_start_time_txt);
        boolean[] followed = {false};
        await(() -> followed[0] = renderer.elapsed() >= 2
                && elapsed.getText().toString().equals(TimeUtils.formatHmsDefault((int) renderer.elapsed())));
        assertTrue(renderer + " " + elapsed.getText(), followed[0]);
        // The renderer could read the pushed playlist from the phone's proxy: the duration it
        // reports, which the bar takes as its length, is the playlist's.
        assertTrue(renderer.toString(), ((android.widget.SeekBar) activity.findViewById(R.id.pc_live_seek)).getMax() > 0);

        // A drag on the bar seeks the renderer to that second, sent as H:MM:SS.
        android.widget.SeekBar bar = activity.findViewById(R.id.pc_live_seek);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7, true);
        await(() -> renderer.actions.contains("Seek 00:00:07"));
        assertTrue(renderer.toString(), renderer.actions.contains("Seek 00:00:07"));

        // An upward drag on the right half sets the volume; the renderer gets it as a percentage.
        View main = activity.findViewById(R.id.layoutMain);
        touch(main, MotionEvent.ACTION_DOWN, 300, 300);
        touch(main, MotionEvent.ACTION_MOVE, 300, 250);
        touch(main, MotionEvent.ACTION_MOVE, 300, 200);
        touch(main, MotionEvent.ACTION_UP, 300, 200);
        android.widget.SeekBar volume = activity.findViewById(R.id.pc_mid_vol_seek);
        await(() -> renderer.actions.stream().anyMatch(a -> a.startsWith("SetVolume")));
        assertEquals(renderer.toString(), volume.getProgress() * 100 / volume.getMax(), renderer.volume);

        // Back ends the cast: the renderer stops.
        activity.onBackPressed();
        await(() -> renderer.actions.contains("Stop"));
        assertTrue(renderer.toString(), renderer.actions.contains("Stop"));
    }

    /**
     * A free channel's address in the channel list (reloaded on the push server's cache-refresh message) is an
     * outside address, with no domain and path to push: the push ends with a toast and the renderer gets nothing.
     */
    @Test
    public void aChannelWithOnlyAnOutsideAddressIsNotPushed() throws Exception {
        new PushDispatcher(RuntimeEnvironment.getApplication()).createTask(JsonObject.parse("{\"ActionCode\":\""
                + PushConstants.CODE_CACHE_REFRESH + "\",\"ProtocolPath\":\"AllChannelList\"}")).run();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> !VedioMapping.getCACHE().isEmpty());

        String live = StandInServer.getBaseUrl() + "hls/live/ch-101/index.m3u8";
        long now = System.currentTimeMillis() / 1000;
        send("open_player", "{\"x\":0,\"y\":0,\"width\":360,\"height\":200,\"fullscreen\":false,\"cid\":\"ch-101\","
                + "\"title\":\"Stand-in News\",\"playurl\":\"" + live + "\",\"controltype\":1,\"bookmark\":0,\"sid\":\"on-air\","
                + "\"starttime\":" + (now - 1800) + ",\"endtime\":" + (now + 1800) + ",\"sessionid\":\"s-2\",\"banlist\":false}");
        pickRenderer();

        await(() -> "dlna push fail,url error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("dlna push fail,url error", ShadowToast.getTextOfLatestToast());
        assertNull(renderer.uri);
    }
}
