package com.calvadex.scheduit.Objects.Interfaces;

/**
 * Same parameters as the activity callback: flag, error code and raw response text.
 */
public interface IAPICallWithData {
    void APIResultWithResponse(boolean success, int errorCode, String jsonData);
}
