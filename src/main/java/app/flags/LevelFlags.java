/*
 * Four ascending level values, from LEVEL_LOW at 0 to LEVEL_MAX at 3.
 */
package app.flags;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface LevelFlags {
    int LEVEL_LOW = 0;
    int LEVEL_MID = 1;
    int LEVEL_HIGH = 2;
    int LEVEL_MAX = 3;
}
