/*
 * Names the anchor corner that an overlay's x/y offset is measured from.
 */
package com.mathworks.desktop.overlay;

public enum AnchorPosition {
    NORTHWEST,
    NORTHEAST,
    SOUTHEAST,
    SOUTHWEST,
}
