package com.bradero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.ConnectorException;
import com.bradero.client.factory.ConnectionFactory;
import com.bradero.client.factory.FileGlobalSettingsProvider;

import de.vattenfall.smarthome.stubs.backend.BackendStandIn;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.rules.ExternalResource;

/**
 * Starts the backend stand-in with two gateways and builds a ConnectionFactory as a caller does: from the
 * settings file the stand-in writes, with a token storage.
 */
public class BackendStandInRule extends ExternalResource {

    public static final String GATEWAY = "3693000000000001";
    static final String OTHER_GATEWAY = "3647000000000002";

    public BackendStandIn backend;
    ConnectionFactory factory;
    public final Map<String, String> storedTokens = new ConcurrentHashMap<>();
    public final PersistentTokenStorage tokenStorage = new PersistentTokenStorage() {
        public void storeToken(String key, String token) {
            storedTokens.put(key, token);
        }

        public String loadToken(String key) {
            return storedTokens.get(key);
        }

        public void deleteToken(String key) {
            storedTokens.remove(key);
        }

        public void deleteAllTokens() {
            storedTokens.clear();
        }
    };
    /** The settings file the stand-in wrote, for the remote and the local settings alike. */
    public File settings;
    private int codes;

    @Override
    protected void before() throws Throwable {
        backend = new BackendStandIn("test-client", "test-secret");
        backend.giveGateway(GATEWAY, "Living room");
        backend.giveGateway(OTHER_GATEWAY, "Cellar");
        settings = File.createTempFile("bradero", ".properties");
        backend.writeSettings(settings.toPath());
        factory = new ConnectionFactory(new FileGlobalSettingsProvider(settings, settings));
        factory.setTokenStorage(tokenStorage);
    }

    @Override
    protected void after() {
        backend.close();
        settings.delete();
    }

    /** A code the stand-in accepts once, as the login page would hand it to the redirect URL. */
    public String newCode() {
        String code = "code-" + ++codes;
        backend.giveCode(code);
        return code;
    }

    /**
     * After the stand-in revokes all tokens, a call's refresh is refused: AuthException caused by the
     * ConnectorException carrying the token endpoint's 400 and its OAuth2 error.
     */
    public void assertRevokedTokensRefusedWithTheOAuth2Error(BackendConnection conn) throws Exception {
        backend.revokeTokens();
        try {
            conn.getUserGateways();
            fail("called with revoked tokens");
        } catch (AuthException e) {
            ConnectorException refused = (ConnectorException) e.getCause();
            assertEquals(400, refused.getHttpStatusCode());
            assertTrue(refused.getMessage(), refused.getMessage().contains("Cause: invalid_grant"));
        }
    }

    BackendConnection authorizedBackend() throws Exception {
        BackendConnection conn = factory.getBackendConnection();
        conn.authorize(newCode());
        return conn;
    }

    /** A remote gateway connection authorized from the refresh token a backend login stored. */
    ServiceGatewayConnection authorizedGateway(String serial) throws Exception {
        authorizedBackend();
        ServiceGatewayConnection conn = factory.getRemoteGatewayConnection(serial);
        conn.authorize();
        return conn;
    }
}
