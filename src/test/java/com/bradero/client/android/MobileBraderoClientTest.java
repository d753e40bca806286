/*
 * Runs the Android client under Robolectric against the backend rule and, in one test, a local
 * gateway server. Setup builds a MobileBraderoClient that reads both remote and local settings
 * from the rule's settings file and keeps tokens in the rule's storage. The tests go through its
 * ConnectionFactory: backend calls and their HTTP pool, error mapping, expired tokens, event
 * fallback to long polling, and when a token storage takes effect. One test checks that a client
 * built without a provider uses the app's asset property files. Another expects an impostor
 * gateway's certificate to fail the handshake while the right one answers.
 */
package com.bradero.client.android;

import static com.bradero.client.BackendStandInRule.GATEWAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.conn.routing.HttpRoute;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;

import com.bradero.client.BackendConnection;
import com.bradero.client.BackendStandInRule;
import com.bradero.client.GlobalSettings;
import com.bradero.client.LocalServiceGatewayConnection;
import com.bradero.client.PushMethod;
import com.bradero.client.ServiceGatewayConnection;
import com.bradero.client.ServiceGatewayEvent;
import com.bradero.client.ServiceGatewayEventConnection;
import com.bradero.client.ServiceGatewayEventListener;
import com.bradero.client.android.http.AndroidHttpClientConnectionManager;
import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.RemoteInvocationException;
import com.bradero.client.factory.ConnectionFactory;
import com.bradero.client.factory.FileGlobalSettingsProvider;
import com.bradero.client.factory.ParametrizedGlobalSettingsProvider;

import de.vattenfall.smarthome.stubs.gateway.ServiceGatewayStandIn;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
public class MobileBraderoClientTest {

    @Rule
    public BackendStandInRule standIn = new BackendStandInRule();

    private MobileBraderoClient client;

    @Before
    public void clientOnTheStandInsSettings() {
        // The same file serves as both the remote and the local settings.
        client = new MobileBraderoClient(RuntimeEnvironment.getApplication(),
                new FileGlobalSettingsProvider(standIn.settings, standIn.settings));
        client.setTokenStorage(standIn.tokenStorage);
    }

    @Test
    public void takesItsSettingsFromTheAppsAssets() throws Exception {
        // Paths are relative to the working directory, and the client built from the application
        // alone must yield exactly these values.
        Properties remote = load("src/main/assets/bradero.connector.properties");
        Properties local = load("src/main/assets/bradero.local.connector.properties");
        ConnectionFactory factory = new MobileBraderoClient(RuntimeEnvironment.getApplication()).getConnectionFactory();

        BackendConnection backend = factory.getBackendConnection();
        // The login URL is the oauth endpoint, then response_type=code, the client id and a
        // redirect_uri parameter, in that order.
        assertTrue(backend.getLoginURL().startsWith(remote.getProperty("endpoint.oauth")
                + "?response_type=code&client_id=" + remote.getProperty("client.id") + "&redirect_uri="));
        GlobalSettings settings = backend.getConnectionSettings();
        assertEquals(remote.getProperty("endpoint.oauth.token"), settings.getOAuthTokenEndpoint());
        assertEquals(remote.getProperty("endpoint.backend"), settings.getBackendURL());
        assertEquals(remote.getProperty("endpoint.remote"), settings.getRemoteAccessURL());
        assertEquals(remote.getProperty("endpoint.websockets"), factory.getRemoteGatewayConnection(GATEWAY).getWebSocketUrl());
        assertTrue(factory.getLocalGatewayConnection(InetAddress.getLoopbackAddress()).getLoginURL()
                .contains("client_id=" + local.getProperty("client.id") + "&"));
    }

    @Test
    public void backendCallsGoThroughTheRelocatedHttpClient() throws Exception {
        BackendConnection conn = client.getConnectionFactory().getBackendConnection();
        conn.authorize(standIn.newCode());
        // Reads the second entry of the result array, so the check depends on the order in which
        // the backend lists its methods.
        assertEquals("ch_usergateways/getUserGateways",
                conn.call("system.listMethods").getAsJsonObject().getAsJsonArray("result").get(1).getAsString());
        assertEquals("Cellar", conn.getUserGateways().get(1).getGwNAME());

        // the connections to this run's stand-in wait in the Android manager's pool
        URI backend = URI.create(standIn.backend.httpUrl("/"));
        // Assumes the singleton manager's default client is a DefaultHttpClient with a pooling
        // manager; anything else fails the test with a ClassCastException.
        PoolingClientConnectionManager pool = (PoolingClientConnectionManager) ((DefaultHttpClient) AndroidHttpClientConnectionManager
                .getInstance().getDefaultHttpClient()).getConnectionManager();
        // The route is built from the backend URL's host and port, and available connections in it
        // show that the calls above used this pool and returned their connections.
        assertTrue(pool.getStats(new HttpRoute(new HttpHost(backend.getHost(), backend.getPort()))).getAvailable() > 0);
    }

    @Test
    public void errorRepliesMapAsInThePlainJavaContext() throws Exception {
        BackendConnection conn = client.getConnectionFactory().getBackendConnection();
        conn.authorize(standIn.newCode());
        try {
            conn.call(Object.class, "no.such/method");
            fail("unknown method answered");
        } catch (RemoteInvocationException e) {
            // The JSON-RPC error code for an unknown method arrives as a
            // RemoteInvocationException.
            assertEquals(-32601, e.getJsonErrorCode());
        }
        // Once the backend expires the access tokens, the next call still returns both gateways,
        // so the expiry does not surface to the caller.
        standIn.backend.expireAccessTokens();
        assertEquals(2, conn.getUserGateways().size());
        standIn.assertRevokedTokensRefusedWithTheOAuth2Error(conn);
    }

    @Test
    public void eventsFallBackToLongPollingForWantOfAWebSocketFactory() throws Exception {
        client.getConnectionFactory().getBackendConnection().authorize(standIn.newCode());
        ServiceGatewayConnection gateway = client.getConnectionFactory().getRemoteGatewayConnection(GATEWAY);
        gateway.authorize();
        // No push method is given; with no websocket factory in this context, the connection ends
        // up on long polling, as the assertion below checks.
        ServiceGatewayEventConnection events = client.getConnectionFactory().getGatewayEventConnection(gateway);
        BlockingQueue<ServiceGatewayEvent> received = new LinkedBlockingQueue<>();
        // The topic name is outside Latin-1 and must reach the backend unchanged for the publish
        // to match.
        events.addEventListener("sensors/ruch-łazienka", null, new ServiceGatewayEventListener() {
            public void onEvent(ServiceGatewayEventConnection connection, ServiceGatewayEvent event) {
                received.add(event);
            }

            // Errors and lost events are ignored here; only the delivered content is checked.
            public void onError(ServiceGatewayEventConnection connection, String message, Throwable throwable) {
            }

            public void onEventsLost(ServiceGatewayEventConnection connection, int numLostEvents) {
            }
        });
        assertEquals(PushMethod.LONG_POLLING, events.getPushMethodType());
        standIn.backend.publish(GATEWAY, "sensors/ruch-łazienka", Map.of("moving", true));
        ServiceGatewayEvent event = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no event came", event);
        assertEquals(Boolean.TRUE, event.getContent("moving"));
    }

    @Test
    public void setTokenStorageHandsTheStorageToConnectionsMadeAfterwards() throws Exception {
        // The first connection is made while no storage is set.
        client.setTokenStorage(null);
        BackendConnection before = client.getConnectionFactory().getBackendConnection();
        client.setTokenStorage(standIn.tokenStorage);
        before.authorize(standIn.newCode());
        // Storage set after a connection is made is not used by it: authorizing that connection
        // stores nothing under BACKEND.
        assertNull(standIn.storedTokens.get("BACKEND"));

        BackendConnection after = client.getConnectionFactory().getBackendConnection();
        after.authorize(standIn.newCode());
        // A connection made after setTokenStorage stores its refresh token under BACKEND.
        assertEquals(after.getRefreshToken(), standIn.storedTokens.get("BACKEND"));
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt has no SSLv3
    public void aLocalGatewayAuthorizesAndAnswersOverThePinnedSslV3ClientAndAnImpostorIsRefused() throws Exception {
        // Only the local settings are given (redirect URL, client id and secret that the gateway
        // server expects), because this test never reaches the remote endpoints.
        ConnectionFactory factory = new MobileBraderoClient(RuntimeEnvironment.getApplication(),
                new ParametrizedGlobalSettingsProvider(null, null, null, null, null, null, null, null, null, false, null, 0,
                        "https://app.example/oauth/callback", ServiceGatewayStandIn.CLIENT_ID,
                        ServiceGatewayStandIn.CLIENT_SECRET)).getConnectionFactory();
        // This server uses a different key store from the gateway below, so its certificate is not
        // the one the client trusts.
        ServiceGatewayStandIn impostor = new ServiceGatewayStandIn(ServiceGatewayStandIn.OTHER_KEY_STORE, "3693000000001", "Hall");
        impostor.start(0);
        try {
            // The failure must be an AuthException with an SSLHandshakeException somewhere in its
            // cause chain; indexOfType searches that chain and returns -1 if none is found.
            factory.getLocalGatewayConnection(InetAddress.getLoopbackAddress()).authorize(impostor.issueAuthCode());
            fail("unpinned certificate accepted");
        } catch (AuthException e) {
            assertTrue(ExceptionUtils.indexOfType(e, SSLHandshakeException.class) >= 0);
        } finally {
            // Stopped in finally so the server is shut down even when an assertion fails, before
            // the real gateway starts.
            impostor.stop();
        }
        ServiceGatewayStandIn gateway = new ServiceGatewayStandIn(ServiceGatewayStandIn.KEY_STORE, "3693000000001", "Hall");
        gateway.start(0);
        try {
            LocalServiceGatewayConnection conn = factory.getLocalGatewayConnection(InetAddress.getLoopbackAddress());
            conn.authorize(gateway.issueAuthCode());
            // Once authorized over the pinned connection, the gateway answers with exactly its own
            // method list.
            assertEquals(ServiceGatewayStandIn.METHODS, conn.getAllMethods());
        } finally {
            gateway.stop();
        }
    }

    /**
     * Reads a properties file by path into new Properties; the stream is closed even if loading
     * fails.
     */
    private static Properties load(String file) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }
}
