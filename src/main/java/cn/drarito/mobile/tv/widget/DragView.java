/*
 * Implements a slide-to-act control: a lock bitmap rests at the drag region's left edge and is
 * dragged sideways toward a target zone. Touch-down claims the gesture only over the bitmap. Moves
 * go through drag(), which reports target crossings, and release decides on a drop and snaps the
 * image back. setDragRegion, setTargetRegion and setDragListener must be called before any touch,
 * because the handlers dereference all three.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.drarito.mobile.tv.R;

public class DragView extends View {

    /**
     * Pixels cut from the right of the touch-down area and added to the target's left edge.
     */
    public final float edgeMargin = 30;

    public DragListener listener;

    public Rect dragRect;

    public Rect imageRect;
    public Rect targetRect;

    public int halfWidth;

    public Bitmap lockBitmap;

    public Paint paint;

    /**
     * Becomes true only after drag() has moved the image, so a touch that never moves draws at
     * rest and fires no end callback.
     */
    public boolean dragging = false;

    /**
     * Left and right x of the moving image, both -1 whenever no drag is active.
     */
    public float dragX = -1, dragEnd = -1;

    public boolean dragStarted = false;


    public DragView(Context context) {
        super(context);
        init(context);
    }

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DragView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        Resources res = context.getResources();
        lockBitmap = BitmapFactory.decodeResource(res, R.drawable.lock_noraml);
        imageRect = new Rect(0, 0, lockBitmap.getWidth(), lockBitmap.getHeight());
        halfWidth = imageRect.right / 2;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (dragging) {
            canvas.drawBitmap(lockBitmap, dragX, dragRect.top, paint);
        } else {
            if (dragRect != null) {
                canvas.drawBitmap(lockBitmap, dragRect.left, dragRect.top, paint);
            } else {
                canvas.drawBitmap(lockBitmap, 0, 0, paint);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                int startLimit = dragRect.left;
                int endLimit = imageRect.right;
                endLimit += startLimit;
                // With left 100 and bitmap width 200, x must lie between 100 and 270. Returning
                // false otherwise means no further events of this gesture arrive.
                if ((x > startLimit) && (x < endLimit - edgeMargin)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                x = event.getX();
                if (x > dragRect.left) {
                    drag(x);
                    dragging = dragStarted;
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // After clamping, the right-edge check always passes, so a drop needs only an
                    // UP whose image edge reached targetRect.left. onDrop then fires before
                    // onDragEnd(true), and CANCEL never hits.
                    float end = dragEnd > targetRect.right ? targetRect.right : dragEnd;
                    boolean hit = false;
                    if ((event.getAction() == MotionEvent.ACTION_UP)
                            && (end >= targetRect.left) && (end <= targetRect.right)) {
                        listener.onDrop();
                        hit = true;
                    }
                    listener.onDragEnd(hit);
                }

                // Resetting and redrawing snaps the image back to the drag region's left edge.
                dragging = false;
                dragStarted = false;
                dragX = -1;
                dragEnd = -1;
                invalidate();
                break;
            default:
                break;
        }

        return false;
    }

    public void setDragListener(DragListener listener) {
        this.listener = listener;
    }

    public void setDragRegion(Rect region) {
        this.dragRect = region;
        // Mutates the caller's Rect, giving it the bitmap's height.
        this.dragRect.bottom = region.top + imageRect.bottom;
    }

    public void setTargetRegion(Rect region) {
        this.targetRect = region;
        // Edits the passed Rect itself, so passing the same Rect twice shifts its left edge by 60.
        this.targetRect.left += edgeMargin;
        invalidate();
    }

    public interface DragListener {
        void onDragStart();

        void onMove(float x, float y);

        void onEnterTarget();

        void onLeaveTarget();

        void onDragEnd(boolean hitTarget);

        void onDrop();
    }

    public void drag(float x) {
        float start = x - halfWidth;

        if (start != dragX) {
            // The image's left edge must stay within dragRect's left and right, and moves outside
            // that range are ignored.
            if ((start < dragRect.left) || (start > dragRect.right)) {
                return;
            }

            float end = start + imageRect.width();
            // Crossings compare the old and new right edges with targetRect.left. With halfWidth
            // 100 and width 200, x 250 puts the edge at 350, which fires onEnterTarget for a
            // target starting at 330 if the last edge lay before it.
            if ((dragEnd < targetRect.left) && (end >= targetRect.left)) {
                listener.onEnterTarget();
            } else if ((dragEnd >= targetRect.left) && (end < targetRect.left)) {
                listener.onLeaveTarget();
            }

            if (!dragStarted) {
                listener.onDragStart();
                dragStarted = true;
            }

            dragX = start;
            dragEnd = end;
            invalidate();
        }
    }
}
