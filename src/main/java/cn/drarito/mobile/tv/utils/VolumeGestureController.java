/*
 * Turns vertical drags on the right half of the screen into music-stream volume changes. One
 * shared instance owns a GestureDetector whose listener records the start volume and x position on
 * each touch-down, and on each scroll sets the volume from the vertical distance travelled since
 * that touch, reporting the level to the listener as a 0 to 100 percentage. Touch events must be
 * passed in through handleTouch; setListener and clearListener attach and detach the view that
 * shows the level, and notifyHideVolume asks it to hide.
 */
package cn.drarito.mobile.tv.utils;

import android.content.Context;
import android.media.AudioManager;
import android.view.GestureDetector;
import android.view.MotionEvent;

import cn.drarito.framework.base.util.Logger;

public class VolumeGestureController {
    public final GestureDetector gestureDetector;
    public static volatile VolumeGestureController sInstance=null;
    /**
     * halfScreen is half the longer screen side and touchRange four fifths of the shorter, both
     * fixed at construction.
     */
    public final int halfScreen,touchRange;
    public final AudioManager  audioManager ;
    public int maxVolume,startVolume=0;
    public VolumeListener listener;
    public float downX;
    public interface VolumeListener{
        void showVolumeProgress(int progress);
        void hideVolume();
    }


    public VolumeGestureController(Context context){
        gestureDetector = new GestureDetector(context,new VolumeGestureListener());
        // Long press is off so a finger held still before dragging still produces scroll events.
        gestureDetector.setIsLongpressEnabled(false);
        int w= SizeUtil.getScreenWidth(context);
        int h= SizeUtil.getScreenHeight(context);
        int sw  = Math.min(w, h);
        halfScreen = Math.max(w, h)/2;
        // Dragging about touchRange pixels moves through the whole volume range.
        touchRange =  sw*4/5;

        Logger.debugOnly("---------mTouchRange="+touchRange);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Double-checked locking on a volatile field; only the first context is used, so the screen
     * sizes and AudioManager come from it.
     */
    public static VolumeGestureController getInstance(Context context){
        if(sInstance == null){
            synchronized (VolumeGestureController.class){
                if(sInstance == null){
                    sInstance = new VolumeGestureController(context);
                }
            }
        }

        return sInstance;
    }

    public void setListener(VolumeListener listener){
        this.listener = listener;
    }

    public void notifyHideVolume(){
        if(listener!=null)
            listener.hideVolume();
    }

    public boolean handleTouch(MotionEvent event){
        return gestureDetector.onTouchEvent(event);
    }

    public class VolumeGestureListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onDown(MotionEvent e)
        {
            Logger.debugOnly("---------onDown----------");
            // Scrolls compute from these values, so the volume follows the finger's total travel
            // since touch-down, not each small step.
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            downX = e.getX();
            return super.onDown(e);
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            Logger.debugOnly("---------onSingleTapUp----------");
            return super.onSingleTapUp(e);
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            Logger.debugOnly("---------onSingleTapConfirmed----------");
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if (touchRange > 0 && Math.abs(distanceY) > Math.abs(distanceX)) // 垂直滑动调节音量
            {
                // Compared with half the longer side, so the right half of a landscape screen;
                // drags starting left of it change nothing but are still consumed.
                if(downX>halfScreen)
                {
                    // Example: touchRange 864 and maxVolume 15 give gap 57; dragging up 200 px
                    // from volume 5 gives 200/57 + 5, about 8.5, truncated to 8, and progress 8/15
                    // of 100, 53.
                    int gap = touchRange / maxVolume;
                    int v = (int) ((e1.getY() - e2.getY()) / gap + startVolume);
                    // v is passed unclamped and may be below 0 or above maxVolume; only the
                    // reported progress is clamped to 0 to 100.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, AudioManager.FLAG_PLAY_SOUND);
                    int progress = (int) ((float) (v < 0 ? 0 : v) / maxVolume * 100);
                    if (progress > 100)
                        progress = 100;
                    if(listener!=null)
                        listener.showVolumeProgress(progress);
                }
            }
            // Every scroll is reported as consumed, horizontal ones and those on the left half
            // included.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
            super.onShowPress(e);
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            Logger.debugOnly("---------onFling----------");
            return super.onFling(e1, e2, velocityX, velocityY);
        }

    }

    public void clearListener() {
        listener = null;
    }
}
