/*
 * Single no-argument callback invoked when a popup message is dismissed.
 */
package com.calvadex.scheduit.Objects.Interfaces;

public interface IPopupMessageOK {
    void dismissed();
}
