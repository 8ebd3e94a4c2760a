/*
 * Names five update events, each carrying a lowercase string value; all() returns them in
 * declaration order.
 */
package app.update.text;

public enum UpgradeEvent {

    D_BEGIN("d_begin"),
    D_END("d_end"),
    U_BEGIN("u_begin"),
    U_END("u_end"),
    LATER("later");

    public String value;

    UpgradeEvent(String value) {
        this.value = value;
    }

    public static UpgradeEvent[] all() {
        return new UpgradeEvent[] { D_BEGIN, D_END, U_BEGIN, U_END, LATER };
    }
}
