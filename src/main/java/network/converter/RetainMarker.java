/*
 * Empty interface carrying the Marker annotation; it declares no members.
 */
package network.converter;

import annotations.Marker;

@Marker
public interface RetainMarker {
}
