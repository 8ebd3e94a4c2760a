/*
 * Two block flag values, low 0 and high 1, as class-retention annotation constants.
 */
package app.flags;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface BlockFlags {
    int FLAG_LOW = 0x00;  // 0000 0000
    int FLAG_HIGH = 0x01; // 0000 0001
}
