package orientation;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.OrientationEventListener;

/**
 * Turns the activity with the phone: when the sensor reports a new position (portrait, landscape
 * or reverse landscape), that orientation is requested. Only changes of position are applied, so
 * an orientation set by the app (e.g. the full-screen button) stays until the phone is turned.
 * Listening starts with enable() and stops with disable().
 */
public class OrientationDetector extends OrientationEventListener {

    private static final int POSITION_UNKNOWN = -1;

    private final Activity activity;
    /**
     * When true, the phone is followed only while the system's auto-rotate setting is on.
     */
    private boolean autoRotate = true;
    /**
     * True while orientation changes must not be applied (the app holds the orientation).
     */
    private boolean detecting = false;
    private int lastOrientation = POSITION_UNKNOWN;

    public OrientationDetector(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * true: follow the phone only while the system's auto-rotate setting is on; false: follow it
     * regardless of that setting.
     */
    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
    }

    /**
     * true while the app holds the orientation itself (e.g. landscape while pushing to the box):
     * turning the phone changes nothing; false applies the phone's position again.
     */
    public void setDetecting(boolean detecting) {
        this.detecting = detecting;
        // Forget the last position so the next one reported is applied.
        lastOrientation = POSITION_UNKNOWN;
    }

    @Override
    public void onOrientationChanged(int angle) {
        if (angle == ORIENTATION_UNKNOWN || detecting) {
            return;
        }
        if (autoRotate && Settings.System.getInt(activity.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
            return;
        }
        int orientation;
        if (angle <= 30 || angle >= 330) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (angle >= 240 && angle <= 300) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (angle >= 60 && angle <= 120) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
            return;
        }
        if (orientation != lastOrientation) {
            lastOrientation = orientation;
            activity.setRequestedOrientation(orientation);
        }
    }
}
