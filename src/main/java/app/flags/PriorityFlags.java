/*
 * Priorities 0 to 5; source retention drops the annotation after compiling, but the constants
 * remain usable.
 */
package app.flags;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PriorityFlags {
    int PRIO_0 = 0;
    int PRIO_1 = 1;
    int PRIO_2 = 2;
    int PRIO_3 = 3;
    int PRIO_4 = 4;
    int PRIO_5 = 5;
}
