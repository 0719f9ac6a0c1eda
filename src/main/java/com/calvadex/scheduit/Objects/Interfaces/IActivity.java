/*
 * Three setup steps an implementer supplies: find views, set their display, attach listeners.
 */
package com.calvadex.scheduit.Objects.Interfaces;

public interface IActivity {
    void getElementsReferences();
    void setElementsDisplays();
    void setElementsListeners();
}
