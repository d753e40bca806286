/*
 * Tests BackendConnection against the backend that BackendStandInRule starts for each test. They
 * cover login by code and by stored refresh token, refresh and logout, raw, typed and batch
 * JSON-RPC calls, how a JSON-RPC error is raised, and the renewal of an expired access token.
 * Every connection comes from the rule's factory, whose token storage is the rule's storedTokens
 * map, so the tests check persistence by reading that map under the key "BACKEND".
 */
package com.bradero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.RemoteInvocationException;
import com.bradero.client.types.BatchResultElement;
import com.bradero.client.types.RemoteMethod;
import com.bradero.client.types.Result;
import com.bradero.client.types.ServiceGateway;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class BackendConnectionTest {

    /**
     * Compared with equals, so the order must match the backend's system.listMethods reply.
     */
    private static final List<String> BACKEND_METHODS = List.of("system.listMethods",
            "ch_usergateways/getUserGateways");

    /**
     * JUnit makes a new rule for each test, so every test gets its own backend, settings file and
     * empty token map.
     */
    @Rule
    public BackendStandInRule standIn = new BackendStandInRule();

    @Test
    public void authorizesWithACodeOrTheStoredRefreshTokenRefreshesAndLogsOut() throws Exception {
        BackendConnection conn = standIn.factory.getBackendConnection();
        // The login URL starts with the endpoint.oauth setting, followed by the code response type
        // and the client id.
        assertTrue(conn.getLoginURL().startsWith(standIn.backend.settings().getProperty("endpoint.oauth")
                + "?response_type=code&client_id=test-client&redirect_uri="));
        try {
            // With no token yet, a call raises AuthException instead of reaching the backend.
            conn.getUserGateways();
            fail("called before authorization");
        } catch (AuthException expected) {
        }

        conn.authorize(standIn.newCode());
        // A code login stores the connection's refresh token under "BACKEND".
        assertEquals(conn.getRefreshToken(), standIn.storedTokens.get("BACKEND"));
        assertEquals(BACKEND_METHODS, conn.getAllMethods());

        // A second connection from the same factory logs in with no code, using the stored refresh
        // token, and receives its own access token.
        BackendConnection restarted = standIn.factory.getBackendConnection();
        restarted.authorize();
        assertNotEquals(conn.getAccessToken(), restarted.getAccessToken());
        String accessToken = restarted.getAccessToken();
        restarted.refresh();
        assertNotEquals(accessToken, restarted.getAccessToken());
        // After a refresh the stored value follows the connection's current refresh token.
        assertEquals(restarted.getRefreshToken(), standIn.storedTokens.get("BACKEND"));
        assertEquals(2, restarted.getUserGateways().size());

        restarted.logout();
        assertFalse(restarted.isAuthorized());
        assertNull(standIn.storedTokens.get("BACKEND"));
    }

    @Test
    public void aRefreshThatCannotReachTheTokenEndpointKeepsTheStoredRefreshToken() throws Exception {
        BackendConnection conn = standIn.authorizedBackend();
        String refreshToken = conn.getRefreshToken();
        // Closing the backend makes the token endpoint unreachable; the failed refresh leaves the
        // connection unauthorized but keeps the stored refresh token, so a later authorize() can
        // still try it.
        standIn.backend.close();
        try {
            conn.refresh();
            fail("refreshed without a token endpoint");
        } catch (AuthException expected) {
        }
        assertFalse(conn.isAuthorized());
        assertEquals(refreshToken, standIn.storedTokens.get("BACKEND"));
    }

    @Test
    public void callsSinglyTypedAndAsBatch() throws Exception {
        BackendConnection conn = standIn.authorizedBackend();
        JsonElement raw = conn.call("system.listMethods");
        // The untyped call returns the whole JSON-RPC reply, so the list sits under "result";
        // index 1 is "ch_usergateways/getUserGateways".
        assertEquals(BACKEND_METHODS.get(1), raw.getAsJsonObject().getAsJsonArray("result").get(1).getAsString());
        Result<List<String>> typed = conn.call(new TypeToken<Result<List<String>>>() {
        }.getType(), new RemoteMethod("system.listMethods"));
        assertEquals(BACKEND_METHODS, typed.getResult());

        List<BatchResultElement> batch = conn.callAsBatch(new RemoteMethod("system.listMethods"),
                new RemoteMethod("no.such/method"));
        assertEquals(BACKEND_METHODS, batch.get(0).getResult());
        // A batch keeps its request order and reports an unknown method as that element's error
        // (-32601) rather than throwing.
        assertEquals(-32601, batch.get(1).getError().getCode());

        List<ServiceGateway> gateways = conn.getUserGateways();
        assertEquals(BackendStandInRule.GATEWAY, gateways.get(0).getGwID());
        assertEquals("Cellar", gateways.get(1).getGwNAME());
    }

    /**
     * A single call, unlike a batch, raises the JSON-RPC error as RemoteInvocationException with
     * its code and message.
     */
    @Test
    public void aJsonRpcErrorBecomesRemoteInvocationException() throws Exception {
        try {
            standIn.authorizedBackend().call(Object.class, "no.such/method");
            fail("unknown method answered");
        } catch (RemoteInvocationException e) {
            assertEquals(-32601, e.getJsonErrorCode());
            assertEquals("Method not found", e.getJsonErrorMessage());
        }
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedOnceAndARefusedRefreshCarriesTheOAuth2Error() throws Exception {
        BackendConnection conn = standIn.authorizedBackend();
        String accessToken = conn.getAccessToken();
        // After the backend expires the tokens, the next call refreshes once and then succeeds, so
        // the access token changes.
        standIn.backend.expireAccessTokens();
        assertEquals(2, conn.getUserGateways().size());
        assertNotEquals(accessToken, conn.getAccessToken());

        // Once the tokens are revoked the refresh is refused and the connection ends unauthorized.
        standIn.assertRevokedTokensRefusedWithTheOAuth2Error(conn);
        assertFalse(conn.isAuthorized());
    }
}
