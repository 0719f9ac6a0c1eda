package com.calvadex.scheduit.Objects.Interfaces;

/**
 * Same parameters as the activity callback: flag, request code and raw response text.
 */
public interface IAPICallWithData {
    void APIResultWithResponse(boolean result, int reqCode, String result_data);
}
