/*
 * Integer error codes: zero means no error and every failure code is negative, except the
 * deprecated generic code, which is the only positive one.
 */
package app.flags;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface ErrorFlags {
    int ERR_NONE = 0;
    @Deprecated
    int ERR_GENERIC = 1;
    int ERR_TIMEOUT = -2;
    int ERR_NETWORK = -3;
    int ERR_PARSE = -4;
    int ERR_IO = -5;
    int ERR_AUTH = -6;
    int ERR_LIMIT = -7;
    int ERR_FORMAT = -9;
    int ERR_PROTOCOL = -10;
    int ERR_FATAL = -100;
}
