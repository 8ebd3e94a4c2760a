/*
 * Type codes written as binary literals. Some overlap, for example TYPE_TEXT equals TYPE_AUDIO |
 * TYPE_VIDEO, so they act as whole values rather than independent bit flags.
 */
package app.flags;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface TypeFlags {
    int TYPE_AUDIO = 0b00000001;
    int TYPE_VIDEO = 0b00000010;
    int TYPE_DATA = 0b00001011;
    int TYPE_TEXT = 0b00000011;
    int TYPE_META = 0b00000100;
    int TYPE_PRIVATE = 0b00000101;
    int TYPE_OTHER = 0b00000110;
    int TYPE_NONE = 0b00000000;
    @Deprecated
    int TYPE_RESERVED = 0b00001010;
}
