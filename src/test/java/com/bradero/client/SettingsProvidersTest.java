package com.bradero.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradero.client.factory.ConnectionFactory;
import com.bradero.client.factory.FileGlobalSettingsProvider;
import com.bradero.client.factory.ParametrizedGlobalSettingsProvider;
import com.bradero.client.factory.SystemPropertiesGlobalSettingsProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsProvidersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theFactoryTakesItsEndpointsFromEachProvider() throws Exception {
        assertEndpoints(new ConnectionFactory(new SystemPropertiesGlobalSettingsProvider()),
                "http://127.0.0.1/classpath", "classpath-client", "classpath-local-client");

        String base = "http://127.0.0.1/file";
        Properties remote = new Properties();
        remote.setProperty("endpoint.oauth", base + "/system/oauth/authorize");
        remote.setProperty("endpoint.oauth.token", base + "/system/oauth/token");
        remote.setProperty("endpoint.remote", base + "/remote/json-rpc");
        remote.setProperty("endpoint.backend", base + "/backend/json-rpc");
        remote.setProperty("endpoint.websockets", "ws://127.0.0.1/file/remote/events/");
        remote.setProperty("client.id", "file-client");
        // The local file holds only client.id, because the local login URL is checked only for
        // that id.
        Properties local = new Properties();
        local.setProperty("client.id", "file-local-client");
        assertEndpoints(new ConnectionFactory(new FileGlobalSettingsProvider(write(remote), write(local))), base,
                "file-client", "file-local-client");

        base = "http://127.0.0.1/parametrized";
        // As the assertions check, the first five arguments become the authorize, token, remote,
        // backend and websocket endpoints, and the local client id goes to the local login URL.
        assertEndpoints(new ConnectionFactory(new ParametrizedGlobalSettingsProvider(base + "/system/oauth/authorize",
                base + "/system/oauth/token", base + "/remote/json-rpc", base + "/backend/json-rpc",
                "ws://127.0.0.1/parametrized/remote/events/", "http://127.0.0.1/oauth/callback", null,
                "parametrized-client", "secret", false, null, 0, "http://127.0.0.1/oauth/callback",
                "parametrized-local-client", "local-secret")), base, "parametrized-client",
                "parametrized-local-client");
    }

    /**
     * Stores the properties in a new file of the temporary folder, which is deleted after the
     * test; closing the writer flushes the content before a provider reads it.
     */
    private File write(Properties properties) throws Exception {
        File file = folder.newFile();
        try (Writer w = new FileWriter(file)) {
            properties.store(w, null);
        }
        return file;
    }

    private static void assertEndpoints(ConnectionFactory factory, String base, String clientId,
            String localClientId) {
        GlobalSettings remote = factory.getBackendConnection().getConnectionSettings();
        assertEquals(base + "/system/oauth/token", remote.getOAuthTokenEndpoint());
        assertEquals(base + "/backend/json-rpc", remote.getBackendURL());
        assertEquals(base + "/remote/json-rpc", remote.getRemoteAccessURL());
        // The client id has to follow response_type=code right after the authorize endpoint, so a
        // wrong endpoint or id breaks the prefix.
        assertTrue(factory.getBackendConnection().getLoginURL()
                .startsWith(base + "/system/oauth/authorize?response_type=code&client_id=" + clientId));
        assertEquals(base.replace("http:", "ws:") + "/remote/events/",
                factory.getRemoteGatewayConnection(BackendStandInRule.GATEWAY).getWebSocketUrl());
        // The local login URL is only checked to contain the local client id.
        assertTrue(factory.getLocalGatewayConnection(InetAddress.getLoopbackAddress()).getLoginURL()
                .contains("client_id=" + localClientId));
    }
}
