package com.bradero.client;

public interface PersistentTokenStorage {

	/** store refresh token on local device */
	void storeToken(String key, String authToken);

	/** read refresh token from local device */
	String loadToken(String key);

	/** delete refresh token from local device */
	void deleteToken(String key);

	/** delete all token from local device */
	void deleteAllTokens();
}
