/*
 * The camera opens in two places: surfaceCreated when the preview surface first appears, and
 * onResume when the surface outlived a pause. onPause interrupts the decode thread and closes the
 * camera driver. Frames form a loop with one frame in flight: initCamera asks for a frame,
 * onPreviewFrame decodes it on a new thread, and a miss asks for the next frame from the UI
 * thread. hasSurface is the shared state that decides which of the two paths opens the camera.
 */
package cn.drarito.mobile.tv.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import camera.CameraManager;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.zxing.view.ViewfinderView;
import scan.ScanCodes;

/**
 * QR scanner. Once its preview surface exists it opens the camera and decodes preview frames one
 * at a time until one holds a QR code; the text is returned in the extra "result" with
 * ScanCodes.Request.RESULT_CODE. The back button leaves without a result.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";

    public static final String EXTRA_RESULT = "result";

    public ViewfinderView viewfinderView;
    public boolean hasSurface;
    public Thread decodeThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        // Has to run before any CameraManager.get() below; it is given the application rather than
        // the activity.
        CameraManager.init(getApplication());

        viewfinderView = findViewById(R.id.viewfinder_view);
        SurfaceView surfaceView = findViewById(R.id.preview_view);
        surfaceView.getHolder().addCallback(this);
        findViewById(R.id.capture_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first start the surface does not exist yet, so the camera waits for surfaceCreated
        // instead.
        if (hasSurface) {
            initCamera(((SurfaceView) findViewById(R.id.preview_view)).getHolder());
        }
    }

    @Override
    protected void onPause() {
        // Only sets the flag; a decode already running finishes, and the check after it drops that
        // result.
        if (decodeThread != null) {
            decodeThread.interrupt();
        }
        CameraManager.get().stopPreview();
        CameraManager.get().closeDriver();
        super.onPause();
    }

    /**
     * Opens the camera on the preview surface and asks for the first frame.
     */
    public void initCamera(SurfaceHolder holder) {
        try {
            CameraManager.get().openDriver(holder);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "camera not available", e);
            finish();
            return;
        }
        CameraManager.get().startPreview();
        // One frame only; further frames are requested solely after a failed decode.
        CameraManager.get().requestPreviewFrame(this);
    }

    /**
     * A preview frame (NV21): decoded off the main thread; a miss asks for the next frame.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Covers the whole frame, unmirrored, using the first width*height bytes of NV21 data, its
        // luminance plane; a 1280x720 preview gives 921600 bytes.
        final PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Result result = decodeFrame(source);
                // Decoding cannot be stopped midway, so an interrupt from onPause is noticed only
                // here.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the loop after finish(), from the back button or a result, so no
                        // frame is requested from a closed camera.
                        if (isFinishing()) {
                            return;
                        }
                        if (result == null) {
                            CameraManager.get().requestPreviewFrame(CaptureActivity.this);
                        } else {
                            handleDecode(result, source);
                        }
                    }
                });
            }
        }, "decode");
        decodeThread.start();
    }

    /**
     * A new reader is built per frame, limited to QR codes, with the harder search and UTF-8 text;
     * a frame without a code gives null instead of an exception.
     */
    public static Result decodeFrame(PlanarYUVLuminanceSource source) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /**
     * Shows the scanned frame and the code's points on the viewfinder and returns the text.
     */
    public void handleDecode(Result result, PlanarYUVLuminanceSource source) {
        // With no framing rectangle the viewfinder is left alone, but the text is still returned.
        Rect rect = CameraManager.get().getFramingRect();
        if (rect != null) {
            // The thumbnail is the grayscale frame at half size, e.g. 640x360 for a 1280x720
            // frame, then stretched to the rectangle's size.
            Bitmap thumbnail = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            viewfinderView.setResultBitmap(Bitmap.createScaledBitmap(thumbnail, rect.width(), rect.height(), true));
            if (result.getResultPoints() != null) {
                // Maps frame coordinates to the rectangle's size: a 1280-wide frame in a 640-wide
                // rectangle gives 0.5, so a point at x 800 is drawn at 400.
                float scaleX = (float) rect.width() / source.getWidth();
                float scaleY = (float) rect.height() / source.getHeight();
                for (ResultPoint point : result.getResultPoints()) {
                    viewfinderView.addPossibleResultPoint(new ResultPoint(point.getX() * scaleX, point.getY() * scaleY));
                }
            }
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, result.getText());
        setResult(ScanCodes.Request.RESULT_CODE, data);
        finish();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // Keeps the camera from being opened twice while the flag is still set.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Cleared so that the next surfaceCreated opens the camera again; onResume skips it
        // meanwhile.
        hasSurface = false;
    }
}
