/*
 * Two suggestion kinds, Home and Nearby, with ordinals 0 and 1.
 */
package com.calvadex.scheduit.Objects.Enums;

public enum SuggestionType {
    Home, Nearby
}
