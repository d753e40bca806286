package com.bradero.client.types;

import com.google.gson.annotations.SerializedName;

/**
 * The reply of an OAuth2 token endpoint (RFC 6749, section 5.1), read by Gson.
 */
public class OAuth2Token {

    @SerializedName("access_token")
    private String accessToken;

    /**
     * Optional in the reply. When a refresh reply carries none, the connection puts back the refresh
     * token it used.
     */
    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("token_type")
    private String tokenType;

    /**
     * Lifetime of the access token in seconds, 0 when the reply does not say.
     */
    @SerializedName("expires_in")
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
