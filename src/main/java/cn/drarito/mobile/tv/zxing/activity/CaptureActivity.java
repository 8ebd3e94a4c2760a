package cn.drarito.mobile.tv.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import camera.CameraManager;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.zxing.view.ViewfinderView;
import scan.ScanCodes;

/**
 * QR scanner. It decodes the frame it is handed and returns the text in the extra "result" with
 * ScanCodes.Request.RESULT_CODE. This build has no camera driver: the frame is a still image,
 * given as the intent data (a file or content Uri) or as the path in the extra "frame". With no
 * frame, or no code in it, the viewfinder stays open until the user goes back.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

    public static final String EXTRA_FRAME = "frame";
    public static final String EXTRA_RESULT = "result";

    public ViewfinderView viewfinderView;
    public Bitmap frame;
    public Thread decodeThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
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

        frame = loadFrame(getIntent());
        if (frame != null) {
            decode(frame);
        }
    }

    @Override
    public void onDestroy() {
        if (decodeThread != null) {
            decodeThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * The still image handed over as the camera frame, or null.
     */
    public Bitmap loadFrame(Intent intent) {
        Uri uri = intent.getData();
        String path = intent.getStringExtra(EXTRA_FRAME);
        if (uri == null && path != null) {
            uri = path.contains("://") ? Uri.parse(path) : Uri.fromFile(new java.io.File(path));
        }
        if (uri == null) {
            return null;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes off the main thread; a hit is shown on the viewfinder and returned.
     */
    public void decode(final Bitmap bitmap) {
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Result result = decodeFrame(bitmap);
                if (result == null || Thread.currentThread().isInterrupted()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            handleDecode(result, bitmap);
                        }
                    }
                });
            }
        }, "decode");
        decodeThread.start();
    }

    public static Result decodeFrame(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    public void handleDecode(Result result, Bitmap bitmap) {
        Rect rect = CameraManager.get().getFramingRect();
        if (rect != null) {
            viewfinderView.setResultBitmap(Bitmap.createScaledBitmap(bitmap, rect.width(), rect.height(), true));
            if (result.getResultPoints() != null) {
                float scaleX = (float) rect.width() / bitmap.getWidth();
                float scaleY = (float) rect.height() / bitmap.getHeight();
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

    /**
     * The preview shows the frame being scanned.
     */
    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        if (frame == null) {
            return;
        }
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
    }
}
