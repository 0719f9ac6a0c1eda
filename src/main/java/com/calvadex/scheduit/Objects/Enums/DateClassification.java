/*
 * Names four date categories: Future, Present, Past and Unclassified, in that order.
 */
package com.calvadex.scheduit.Objects.Enums;

public enum DateClassification {
    Future, Present, Past, Unclassified
}
