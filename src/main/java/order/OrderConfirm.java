package order;

import java.io.Serializable;

/**
 * The user's answer to a purchase or confirmation prompt. It may travel in a Bundle, so it is
 * Serializable.
 */
public interface OrderConfirm extends Serializable {

    /** The user accepted. */
    void yes();

    /** The user declined. */
    void no();
}
