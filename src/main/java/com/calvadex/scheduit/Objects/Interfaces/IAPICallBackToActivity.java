package com.calvadex.scheduit.Objects.Interfaces;

/**
 * One callback for both outcomes: result flag, the caller's request code and the raw response
 * text.
 */
public interface IAPICallBackToActivity {
    void APICallback(boolean result, int reqCode, String result_data);
}
