package com.calvadex.scheduit.Objects.Interfaces;

/**
 * One callback for both outcomes: success flag, error code (the HTTP status on success) and the
 * raw response text.
 */
public interface IAPICallBackToActivity {
    void APICallback(boolean success, int errorCode, String jsonData);
}
