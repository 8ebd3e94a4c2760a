/*
 * Draws the scanning overlay above the camera preview: each onDraw reads the framing rectangle
 * from CameraManager and shades everything outside it. Inside it, onDraw paints either the held
 * result bitmap or a border, a pulsing laser line and detected points. Points arrive through
 * addPossibleResultPoint and stay on screen for two frames, first large and opaque, then small and
 * faded. While no result bitmap is set, each draw schedules a redraw of the frame area 100 ms
 * later, so setResultBitmap stops the animation and clearResultBitmap starts it again.
 */
package cn.drarito.mobile.tv.zxing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.drarito.mobile.tv.R;

import java.util.Collection;
import java.util.HashSet;

import com.google.zxing.ResultPoint;

import camera.CameraManager;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder
 * rectangle and partial transparency outside it, as well as the laser scanner
 * animation and result points.
 */
public final class ViewfinderView extends View {

    /**
     * Laser alpha steps, rising to opaque and falling again; at one step per 100 ms redraw, a full
     * pulse of these 8 values takes 800 ms.
     */
    public static final int[] SCANNER_ALPHAS = {0, 64, 128, 192, 255, 192, 128, 64};
    public static final long INVALIDATE_DELAY = 100L;
    public static final int FULL_ALPHA = 255;

    public final Paint paint;
    public final int maskColor;
    public final int resultColor;
    public final int frameColor;
    public int cornerColor;
    public final int laserColor;
    public final int pointColor;
    public final float strokeWidth = 4.0f;
    /**
     * Corner thickness is 8 dp turned into pixels for the current screen, so at a density of 2.0
     * it is 16 px.
     */
    public float cornerOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, getResources().getDisplayMetrics());
    /**
     * Share of the frame's width or height that each corner arm covers; a 500 px wide frame gets
     * 50 px arms.
     */
    public float cornerRatio = 0.1f;
    public int scannerAlphaIndex;
    /**
     * When non-null, onDraw shows this image inside the frame in place of the border, laser and
     * points, and schedules no further redraws.
     */
    public Bitmap resultBitmap;
    /**
     * Points collected since the last draw; onDraw swaps in a fresh set and moves this one to
     * lastPossibleResultPoints.
     */
    public Collection<ResultPoint> possibleResultPoints;
    public Collection<ResultPoint> lastPossibleResultPoints;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        maskColor = ContextCompat.getColor(context, R.color.viewfinder_mask);
        resultColor = ContextCompat.getColor(context, R.color.result_view);
        frameColor = ContextCompat.getColor(context, R.color.viewfinder_frame);
        cornerColor = ContextCompat.getColor(context, R.color.viewfinder_four_corner);
        laserColor = ContextCompat.getColor(context, R.color.viewfinder_laser);
        pointColor = ContextCompat.getColor(context, R.color.possible_result_points);
        scannerAlphaIndex = 0;
        possibleResultPoints = new HashSet<>(5);
    }

    public void setResultBitmap(Bitmap bitmap) {
        this.resultBitmap = bitmap;
        invalidate();
    }

    public void clearResultBitmap() {
        resultBitmap = null;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = CameraManager.get().getFramingRect();
        // With no framing rectangle nothing is drawn and no redraw is scheduled.
        if (frame == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw four corner
        paint.setColor(cornerColor);
        canvas.drawRect(frame.left - cornerOffset, frame.top, frame.left + frame.width() * cornerRatio, frame.top - cornerOffset, paint);
        canvas.drawRect(frame.left, frame.top, frame.left - cornerOffset, frame.top + frame.height() * cornerRatio, paint);
        canvas.drawRect(frame.right - frame.width() * cornerRatio, frame.top - cornerOffset, frame.right + cornerOffset, frame.top, paint);
        canvas.drawRect(frame.right + cornerOffset, frame.top, frame.right, frame.top + frame.height() * cornerRatio, paint);
        canvas.drawRect(frame.left - cornerOffset, frame.bottom + cornerOffset, frame.left + frame.width() * cornerRatio, frame.bottom, paint);
        canvas.drawRect(frame.left - cornerOffset, frame.bottom - frame.height() * cornerRatio, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right - frame.width() * cornerRatio, frame.bottom + cornerOffset, frame.right + cornerOffset, frame.bottom, paint);
        canvas.drawRect(frame.right + cornerOffset, frame.bottom - frame.height() * cornerRatio, frame.right, frame.bottom, paint);

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Four mask strips: full-width bands above and below the frame, and side bands between
        // them. The side bands run to frame.bottom + 1 so they meet the lower band, which starts
        // at that row.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(FULL_ALPHA);
            canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
        } else {
            // Draw a frame
            paint.setColor(frameColor);
            canvas.drawRect(frame.left, frame.top, frame.right + 2, frame.top + 4, paint);
            canvas.drawRect(frame.left, frame.top + 4, frame.left + 4, frame.bottom - 2, paint);
            canvas.drawRect(frame.right - 2, frame.top, frame.right + 4, frame.bottom - 2, paint);
            canvas.drawRect(frame.left, frame.bottom - 2, frame.right + 2, frame.bottom + 2, paint);

            // Draw a red "laser scanner" line
            paint.setColor(laserColor);
            paint.setAlpha(SCANNER_ALPHAS[scannerAlphaIndex]);
            // Advances and wraps, so after index 7 the next draw uses index 0.
            scannerAlphaIndex = (scannerAlphaIndex + 1) % SCANNER_ALPHAS.length;
            // The laser sits at the vertical middle: a frame with top 100 and height 300 puts it
            // at 250, drawn from row 249 to 252.
            int middle = frame.height() / 2 + frame.top;
            canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

            // Both sets are copied to locals first, so this frame draws the points it started with
            // even though the fields are replaced below.
            Collection<ResultPoint> currentPossible = possibleResultPoints;
            Collection<ResultPoint> currentLast = lastPossibleResultPoints;
            if (currentPossible.isEmpty()) {
                // With no new points the previous generation is dropped, so old points vanish
                // after their one faded frame.
                lastPossibleResultPoints = null;
            } else {
                // A fresh set takes later addPossibleResultPoint calls, and the set drawn now
                // becomes the faded generation for the next frame.
                possibleResultPoints = new HashSet<>(5);
                lastPossibleResultPoints = currentPossible;
                paint.setAlpha(FULL_ALPHA);
                paint.setColor(pointColor);
                for (ResultPoint point : currentPossible) {
                    // Point coordinates are relative to the frame, so they are offset by its
                    // top-left corner.
                    canvas.drawCircle(frame.left + point.getX(), frame.top
                            + point.getY(), 6.0f, paint);
                }
            }
            if (currentLast != null) {
                // The previous generation is drawn smaller, at alpha 127 (255 / 2 in integer
                // division).
                paint.setAlpha(FULL_ALPHA / 2);
                paint.setColor(pointColor);
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle(frame.left + point.getX(), frame.top
                            + point.getY(), 3.0f, paint);
                }
            }

            // Request another update at the animation interval, repainting
            // only the framing rect, not the entire viewfinder mask.
            postInvalidateDelayed(INVALIDATE_DELAY, frame.left, frame.top,
                    frame.right, frame.bottom);
        }
    }

    /**
     * Queues a point for the next onDraw; it does not appear until the view redraws.
     */
    public void addPossibleResultPoint(ResultPoint point) {
        possibleResultPoints.add(point);
    }
}
