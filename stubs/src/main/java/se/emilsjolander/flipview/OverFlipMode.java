/*
 * Stand-in for the FlipView library (se.emilsjolander.flipview), which no registry serves: the
 * effect shown when flipping past either end.
 */
package se.emilsjolander.flipview;

public enum OverFlipMode {
    GLOW, RUBBER_BAND
}
