/*
 * Declares an empty marker interface annotated with TypeMarker, without members.
 */
package retrofit.gson;

import annotations.TypeMarker;

@TypeMarker
public interface ConverterMarker {
}
