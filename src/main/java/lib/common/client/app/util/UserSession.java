package lib.common.client.app.util;

/**
 * Holds the object the user is currently working with. Screens that open the remote control
 * clear it first, so the remote starts without a preselected target.
 */
public class UserSession {

    private static final UserSession INSTANCE = new UserSession();

    private Object current;

    public static UserSession getInstance() {
        return INSTANCE;
    }

    public void setCurrent(Object current) {
        this.current = current;
    }
}
