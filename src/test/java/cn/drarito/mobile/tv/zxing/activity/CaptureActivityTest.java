/*
 * Drives the QR scanner end to end. A page or native bridge call starts CaptureActivity for a
 * result, and the test fires the preview surface callbacks so the camera opens. It then builds a
 * YUV preview frame whose luminance plane holds an encrypted QR payload, hands the frame to the
 * camera's preview callback and passes the scanner's result back to the host. Two tests check the
 * order page's QRLogin call and the QR_VALID_TIME expiry rule; the third checks the native
 * screens' two-hour default and their login broadcast.
 */
package cn.drarito.mobile.tv.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import camera.CameraManager;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.LandWebFrameActivity;
import cn.drarito.mobile.tv.activity.WebOrderActivity;
import cn.drarito.mobile.tv.shorts.web.OrderJsInterface;
import config2.ConfigKeys;
import crypto.CryptoUtil;
import hashing.CodeHasher;
import standin.StandInRule;

/**
 * The order page asks for a scan; the scanner decodes the preview frame the camera stand-in hands it (an
 * image holding the QR code) and the page gets QRLogin, unless the code is older than QR_VALID_TIME. The native
 * screens' decoder (BaseActivity) passes the user on by broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private WebOrderActivity order;
    private WebView page;

    @Before
    public void setUp() {
        // Granted up front so the scanner built later can open the camera without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        order = Robolectric.buildActivity(WebOrderActivity.class,
                new Intent().putExtra("orderUrl", "http://o.example/order")).setup().get();
        page = order.findViewById(R.id.order_webview);
    }

    /**
     * The page asks for a scan; the scanner opens the camera once its surface exists, and the camera (Robolectric's
     * stand-in) hands it a preview frame holding user a, password b and the code's time ct encrypted with key, as a
     * QR code. A few codes in a hundred do not read with the scanner's hints: ct is moved back by milliseconds until
     * the frame reads.
     */
    private static void scan(Activity host, Runnable pageCall, String key, long ct) throws Exception {
        pageCall.run();
        shadowOf(Looper.getMainLooper()).idle();
        // The page call only records a started-for-result intent. The scanner is built from that
        // same intent so its extras reach it, and the intent is handed back to receiveResult later
        // to match the request.
        Intent toScanner = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), toScanner.getComponent().getClassName());
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, toScanner).setup().get();
        SurfaceView preview = scanner.findViewById(R.id.preview_view);
        // Robolectric creates no surface by itself, so each registered callback is told the
        // surface exists; this is what makes the scanner open the camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }

        Camera camera = CameraManager.get().getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV420 frame is a full-size luminance plane plus half as many chroma bytes; for
        // example, a 640x480 preview gives 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Repeats until the scanner's own static decodeFrame reads the image, so the preview
        // callback is only ever handed a frame it can decode.
        do {
            // ct is used and then decremented, so each retry encodes a time one millisecond
            // earlier and the QR image changes.
            String payload = "{\"ct\":" + ct-- + ",\"u\":\"a\",\"p\":\"b\"}";
            // The payload is encrypted with the key the host decrypts with and drawn at exactly
            // the preview size, so each matrix cell maps onto one frame pixel.
            BitMatrix code = new QRCodeWriter().encode(CryptoUtil.encrypt(key, payload), BarcodeFormat.QR_CODE,
                    size.width, size.height);
            // Sets the chroma bytes after the luminance plane to the neutral value 128; the loop
            // below overwrites the luminance part.
            Arrays.fill(frame, (byte) 128);
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    // Dark modules become luminance 0 and light ones 255, row by row.
                    frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
                }
            }
        } while (CaptureActivity.decodeFrame(new PlanarYUVLuminanceSource(frame, size.width, size.height, 0, 0,
                size.width, size.height, false)) == null);
        // Delivers the frame as the camera would. The test then waits until the scanner is
        // finishing before it reads the scanner's result.
        shadowOf(camera).invokePreviewCallback(frame);
        StandInRule.await(scanner::isFinishing);
        // Feeds the scanner's result code and intent to the host as its activity result, which is
        // where the host acts on the scan.
        shadowOf(host).receiveResult(toScanner, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private void scanOnOrderPage(long ct) throws Exception {
        OrderJsInterface client = (OrderJsInterface) shadowOf(page).getJavascriptInterface("order_client");
        // The order page and the native screens decrypt with different keys, so each scan call
        // names the key its host uses.
        scan(order, () -> client.sCallClient("{\"action\":\"scan_qr\"}"), "YOUR_QR_DECRYPT_KEY", ct);
    }

    @Test
    public void aFreshCodeLogsInOnThePage() throws Exception {
        scanOnOrderPage(System.currentTimeMillis());
        // The third argument is the first four characters of the hash, exactly as the page is
        // expected to receive it.
        assertEquals("QRLogin(\"a\",\"b\",\"" + CodeHasher.hash("bMeTVa").substring(0, 4) + "\")",
                shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void aCodeOlderThanTheValidTimeHasExpiredUnlessNoTimeIsSet() throws Exception {
        // 61000 ms is one second past a QR_VALID_TIME of 60 read as seconds, so this code is
        // expired.
        long old = System.currentTimeMillis() - 61_000;
        ItvContext.setParam(ConfigKeys.ParamKeys.QR_VALID_TIME, "60");
        scanOnOrderPage(old);
        assertEquals(order.getString(R.string.qrcode_expired), ShadowToast.getTextOfLatestToast());
        // An expired code only shows the toast: the page keeps its order address and loads nothing
        // after it.
        assertEquals("http://o.example/order", shadowOf(page).getLastLoadedUrl());

        // A valid time of 0 turns the age check off, so the same old code now logs in.
        ItvContext.setParam(ConfigKeys.ParamKeys.QR_VALID_TIME, "0");
        scanOnOrderPage(old);
        assertEquals("QRLogin(\"a\",\"b\",\"" + CodeHasher.hash("bMeTVa").substring(0, 4) + "\")",
                shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void theNativeScreensHoldACodeForTwoHoursByDefaultThenPassItsUser() throws Exception {
        LandWebFrameActivity community = Robolectric.buildActivity(LandWebFrameActivity.class).setup().get();
        Object client = shadowOf(community.webView).getJavascriptInterface("client");
        // The method is looked up on the bridge object's own class by name; the annotation check
        // confirms the page is allowed to call it.
        Method scanQr = client.getClass().getMethod("n_scanQR");
        assertTrue(scanQr.isAnnotationPresent(JavascriptInterface.class));
        // Lets invoke reach the method even if its declaring class is not public.
        scanQr.setAccessible(true);
        Runnable pageCall = () -> {
            try {
                scanQr.invoke(client);
            } catch (Exception e) {
                // Turns a reflective failure into a test failure, because Runnable cannot throw
                // checked exceptions.
                throw new AssertionError(e);
            }
        };
        long now = System.currentTimeMillis();

        // 7,201,000 ms is one second past two hours (7,200,000). With no QR_VALID_TIME set the
        // code counts as expired, and the host stays open.
        scan(community, pageCall, "QR_DECRYPT_KEY_PLACEHOLDER", now - 7_201_000);
        assertEquals(community.getString(R.string.qrcode_expired), ShadowToast.getTextOfLatestToast());
        assertFalse(community.isFinishing());

        // 7,100,000 ms is within two hours, so this scan passes: the screen broadcasts the login
        // and finishes.
        scan(community, pageCall, "QR_DECRYPT_KEY_PLACEHOLDER", now - 7_100_000);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast is the one this scan sent.
        Intent login = sent.get(sent.size() - 1);
        assertEquals("cn.drarito.action.LOGIN", login.getAction());
        assertEquals("a", login.getStringExtra(ConfigKeys.AuthKeys.USER_ID));
        assertEquals("b", login.getStringExtra("cn.drarito.api.config.auth.USER_PWD"));
        assertTrue(community.isFinishing());
    }
}
