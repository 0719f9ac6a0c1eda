/*
 * Callback pair for an API call: one for success, one for error, neither with data.
 */
package com.calvadex.scheduit.Objects.Interfaces;

public interface IAPICall {
    void APIResultSuccess();
    void APIResultError();
}
