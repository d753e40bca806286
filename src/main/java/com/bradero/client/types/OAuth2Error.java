package com.bradero.client.types;

import com.google.gson.annotations.SerializedName;

/**
 * The error reply of an OAuth2 endpoint (RFC 6749, section 5.2), read by Gson.
 */
public class OAuth2Error {

    /**
     * The error code, e.g. "invalid_grant".
     */
    @SerializedName("error")
    private String error;

    /**
     * Optional human readable description.
     */
    @SerializedName("error_description")
    private String errorDescription;

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
