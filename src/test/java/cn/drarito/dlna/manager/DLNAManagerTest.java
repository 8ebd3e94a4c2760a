/*
 * Tests for DLNAManager under Robolectric. The first test never connects the UPnP service and
 * checks that every control call does nothing. The second builds AndroidUpnpServiceImpl with a
 * ServiceController and hands its binder to the manager's ServiceConnection. It then starts a
 * StandInRenderer under a unique name and waits until the registry listener reports it. Finally it
 * plays an address on that device, collects position callbacks and seeks. The fields keep the
 * service and the renderer so that stopAll can tear down whatever a test started.
 */
package cn.drarito.dlna.manager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandInRenderer;
import standin.StandInRule;
import standin.StandInServer;

/** The control point's rules: nothing before the UPnP service connects; then the renderer's replies. */
@RunWith(RobolectricTestRunner.class)
public class DLNAManagerTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Only the second test sets this field. It stays null in the first test, which is why stopAll
     * checks for null.
     */
    private ServiceController<AndroidUpnpServiceImpl> upnp;
    private StandInRenderer renderer;

    /**
     * Runs after every test. Either field may be null if the test never set it or failed before
     * setting it.
     */
    @After
    public void stopAll() {
        if (renderer != null) {
            renderer.stop();
        }
        if (upnp != null) {
            upnp.destroy();
        }
    }

    /**
     * Makes at most 400 passes. Each pass moves the main looper's clock on by 50 ms and sleeps 25
     * ms of real time, so the wait gives up after about 10 s. It never fails by itself; the
     * caller's next assertion reports a timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    @Test
    public void callsBeforeTheServiceConnectsDoNothing() {
        // Any position callback would add an entry, so an empty list proves that none fired.
        List<int[]> positions = new ArrayList<>();
        DLNAManager manager = new DLNAManager(RuntimeEnvironment.getApplication(), new DefaultRegistryListener());
        manager.initConnection();
        // no device, no control point: every call returns before touching either
        manager.playRemoteUrl(null, "http://127.0.0.1/a.m3u8", "", (c, r, d) -> positions.add(new int[]{c, r, d}));
        manager.seek(10, null);
        manager.changeVolume(10, null);
        manager.stop(null);
        // Idling runs anything the calls posted to the main thread, so the empty check below is
        // not defeated by timing.
        shadowOf(getMainLooper()).idle();
        assertTrue(positions.isEmpty());
        assertNull(manager.getControlPoint());
    }

    @Test
    public void positionsCarryTheRemainingTimeAndSeekTakesATimeString() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The nanoTime suffix makes the name unique, so the listener's name filter ignores any
        // other renderer on the network.
        String name = "Stand-in TV " + System.nanoTime();
        // deviceAdded may be called off the test thread while await reads the list, so the list is
        // synchronized.
        List<Device> renderers = java.util.Collections.synchronizedList(new ArrayList<>());
        DLNAManager manager = new DLNAManager(context, new DefaultRegistryListener() {
            @Override
            public void deviceAdded(Registry registry, Device device) {
                if (name.equals(device.getDetails().getFriendlyName())) {
                    renderers.add(device);
                }
            }
        });
        manager.initConnection();
        Intent intent = new Intent(context, AndroidUpnpServiceImpl.class);
        upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class, intent).create();
        // The test delivers the binder itself by calling the manager's connection with the result
        // of onBind.
        manager.getServiceConnection().onServiceConnected(new ComponentName(context, AndroidUpnpServiceImpl.class),
                upnp.get().onBind(intent));
        renderer = StandInRenderer.start(name);
        // If no device with the name appears within await's limit, get(0) throws.
        await(() -> !renderers.isEmpty());
        Device tv = renderers.get(0);

        // A 6000 s VOD the renderer can read: each poll gives elapsed, remaining and duration.
        List<int[]> positions = java.util.Collections.synchronizedList(new ArrayList<>());
        manager.playRemoteUrl(tv, StandInServer.getBaseUrl() + "hls/vod/vod-1002/index.m3u8", "", (c, r, d) -> positions.add(new int[]{c, r, d}));
        await(() -> positions.size() >= 2);
        int[] last = positions.get(positions.size() - 1);
        // The renderer's toString serves as the failure message, so its state shows when the check
        // fails.
        assertEquals(renderer.toString(), 6000, last[2]);
        assertEquals(6000 - last[0], last[1]);

        // 3725 s is 1 h 2 min 5 s, which the renderer records as "Seek 01:02:05".
        manager.seek(3725, tv);
        await(() -> renderer.actions.contains("Seek 01:02:05"));
        assertTrue(renderer.toString(), renderer.actions.contains("Seek 01:02:05"));

    }
}
