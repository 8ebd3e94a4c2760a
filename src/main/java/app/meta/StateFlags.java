/*
 * Deprecated, source-only state codes: -1 for none, then idle, active and done as 0 to 2.
 */
package app.meta;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Deprecated
@Retention(RetentionPolicy.SOURCE)
public @interface StateFlags {
    int STATE_NONE = -1;
    int STATE_IDLE = 0;
    int STATE_ACTIVE = 1;
    int STATE_DONE = 2;
}
