// Stand-in for Facebook Audience Network's AdError (com.facebook.ads). A plain stand-in, not the
// SDK.
package com.facebook.ads;

/**
 * The code is stored but cannot be read here, while the SDK's AdError has getErrorCode.
 */
public class AdError {
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
