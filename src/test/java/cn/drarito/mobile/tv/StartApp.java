package cn.drarito.mobile.tv;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.bi.HeartBeatComponent;
import cn.drarito.mobile.tv.shorts.web.ShortsJsInterface;
import cn.drarito.mobile.tv.utils.SmartManager;
import download.DownloadReporter;
import standin.StandInRule;
import standin.StandInServer;

/**
 * Starts the app under Robolectric as Android does, for a person to watch: Robolectric creates the manifest's
 * Application and runs its onCreate; then the launcher activity starts through the launcher intent, and each
 * activity it opens starts from the intent it sent. The stand-in server runs in this process and the app's
 * settings point at it (StandInRule). Robolectric's WebView runs no script, so this plays the portal page's part
 * at load (assets/default/index.html): it asks the login centre for the domains and the EPG server for the
 * config and the channels, and sends the bridge sync_setting, sync_config and sync_allchannel, as the page does.
 * Each screen reached is printed with its visible texts; the last one is saved as target/start-app.png.
 * <p>
 * Not a test (surefire's default includes leave it out): run it with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Rule
    public final StandInRule standIn = new StandInRule();

    @After
    public void stop() {
        SmartManager.getInstance().stopSearch();
        HeartBeatComponent.INSTANCE.stop();
        DownloadReporter.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        say("Application " + app.getClass().getName() + " of " + app.getPackageName() + " started");
        say("stand-in servers on " + StandInServer.getBaseUrl());

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        say("launcher intent: " + launcher);
        ActivityController<? extends Activity> screen = start(launcher);
        // The splash counts down once a second, then opens the next screen.
        for (int i = 0; i < 15 && shadowOf(screen.get()).peekNextStartedActivity() == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            say("  " + texts(screen.get().getWindow().getDecorView()));
        }
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        say(screen.get().getClass().getSimpleName() + " started " + next);
        screen.pause().stop().destroy();
        screen = start(next);
        Activity portal = screen.get();
        // The phone's network is this machine only (127.0.0.1/32), so the portal's set-top-box search stays on it.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0xffffffff;
        shadowOf((WifiManager) portal.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        WebView web = findWebView(portal.getWindow().getDecorView());
        ShortsJsInterface bridge = (ShortsJsInterface) shadowOf(web).getJavascriptInterface("shorts_client");
        say("the page's part, as assets/default/index.html plays it at load:");
        String root = StandInServer.getBaseUrl();
        JsonObject centre = get(root + "HUserCenterController.ashx?Action=GetAAAServerByAnonymous");
        JsonObject servers = centre.getAsJsonObject("ServerList");
        JsonObject setting = new JsonObject();
        setting.addProperty("language", "en");
        setting.addProperty("usertoken", "");
        setting.addProperty("password", "");
        setting.addProperty("username", "");
        setting.addProperty("operatorid", centre.getAsJsonObject("ParaList").get("NodeId").getAsInt());
        setting.addProperty("resourceversion", "1");
        setting.addProperty("epgdomain", servers.get("EpgDomain").getAsString());
        setting.addProperty("bilogdomain", servers.get("LogReportDomain").getAsString());
        setting.addProperty("admdomain", servers.get("AdmDomain").getAsString());
        String update = servers.get("UpdateUrl").getAsString();
        setting.addProperty("updatedomain", update.isEmpty() ? root : update);
        setting.addProperty("parentalcontrol", "false");
        setting.addProperty("shortvideoapi", root + "shorts/");
        setting.addProperty("nat", 0);
        send(bridge, "sync_setting", setting);
        String epg = setting.get("epgdomain").getAsString();
        send(bridge, "sync_config", get(epg + "api/Config?pt=2&u="));
        JsonObject channels = get(epg + "api/AllChannelList?pt=2&u=");
        send(bridge, "sync_allchannel", channels);
        List<String> list = new ArrayList<>();
        channels.getAsJsonArray("ChannelList").forEach(c -> list.add(c.getAsJsonObject().get("ChannelNumber").getAsString()
                + " " + c.getAsJsonObject().get("Name").getAsString()));
        say("  the page lists " + list);

        StandInRule.await(() -> !StandInServer.getReports("onlineStatus").isEmpty()
                && shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        say("the app: EPG " + ItvContext.getParam("cn.drarito.api.config.domain.EPG")
                + ", VOD catalogue " + ItvContext.getParam("cn.drarito.api.config.parm.ROOT_VOD_ID")
                + ", start buffer " + ItvContext.getParam("cn.drarito.api.config.parm.STARTPLAYBUFFER")
                + ", heartbeats " + StandInServer.getReports("onlineStatus").size()
                + ", last call into the page " + shadowOf(web).getLastLoadedUrl());
        show(portal);
        screenshot(portal, new File("target/start-app.png"));
    }

    private static void say(String line) {
        System.out.println(line);
    }

    /** Starts the activity an intent names, as Android does, and prints the screen it shows. */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(getMainLooper()).idle();
        show(controller.get());
        return controller;
    }

    /** Prints a screen: its visible texts, the page its web view shows, and the dialogs over it. */
    private static void show(Activity activity) {
        say("== screen " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        say("  texts: " + texts(root));
        WebView web = findWebView(root);
        if (web != null) {
            say("  web view: " + shadowOf(web).getLastLoadedUrl());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View view = dialog.getWindow().getDecorView();
                WebView page = findWebView(view);
                say("  dialog: " + texts(view) + (page == null ? "" : ", web view: " + shadowOf(page).getLastLoadedUrl()));
            }
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JsonObject get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static void send(ShortsJsInterface bridge, String action, JsonObject content) {
        JsonObject message = new JsonObject();
        message.addProperty("action", action);
        message.add("content", content);
        say("  page -> " + action);
        bridge.sCallClient(message.toString());
        shadowOf(getMainLooper()).idle();
    }

    /** Draws the screen, then each dialog over it centred, into a PNG. */
    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View view = dialog.getWindow().getDecorView();
                canvas.save();
                canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restore();
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("screenshot of the last screen: " + file.getPath());
    }
}
