/*
 * Opens one web socket per event subscription over a gateway connection that must already be
 * authorized, and keeps each open socket in a map under the id handed back to the caller.
 * addEventListener builds the topic URL, opens the socket through the shared local or remote async
 * HTTP client, attaches a listener that forwards incoming messages, and records the socket.
 * removeEventListener and removeAllEventListeners close sockets and drop them from the map. Every
 * method that touches the map is synchronized on the instance, so adds and removals do not
 * interleave.
 */
package com.bradero.client.impl.connection.notification;

import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.websocket.WebSocket;
import com.ning.http.client.websocket.WebSocketUpgradeHandler;
import com.bradero.client.AHCConnectionManager;
import com.bradero.client.ConnectionType;
import com.bradero.client.HttpConnectionContext;
import com.bradero.client.PushMethod;
import com.bradero.client.ServiceGatewayConnection;
import com.bradero.client.ServiceGatewayEventConnection;
import com.bradero.client.ServiceGatewayEventListener;
import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.EventConnectionException;
import com.bradero.client.impl.connection.Connection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServiceGatewayEventConnection implementation based on web sockets.
 * 
 */
public class AHCWebSocketConnection extends Connection implements ServiceGatewayEventConnection
{

	private static final String CANNOT_CREATE_WEB_SOCKET_CONNECTION = "Cannot create web socket connection";

	private static Logger logger = LoggerFactory.getLogger(AHCWebSocketConnection.class);

	private ServiceGatewayConnection conn;

	private String websocketURL;

	/**
	 * Maps the id returned by addEventListener to its open socket, and is only read or changed
	 * inside synchronized methods.
	 */
	private Map<String, WebSocket> websockets;

	/**
	 * Instantiates a new web socket connection for a {@link ServiceGatewayEventListener}.
	 * 
	 * @param connectionContext
	 *            the connection
	 * @param connection
	 *            the {@link ServiceGatewayConnection}
	 * @throws AuthException
	 */
	protected AHCWebSocketConnection(HttpConnectionContext connectionContext, ServiceGatewayConnection connection,String websocketURL) throws AuthException
	{
		super(connectionContext);
		conn = connection;
		// The URL check runs before the authorization check, so a null URL is reported even when
		// the connection is also unauthorized.
		if (websocketURL == null)
		{
			throw new IllegalArgumentException("Web Socket URL must not be null.");
		}
		this.websocketURL = websocketURL;
		if (!conn.isAuthorized())
		{
			throw new AuthException("Provided connection must be authorized!");
		}
		websockets = new HashMap<>();
	}

	@Override
	public synchronized String addEventListener(String topic, String filter, ServiceGatewayEventListener listener)
			throws EventConnectionException
	{
		if (StringUtils.isBlank(topic))
			throw new IllegalArgumentException("Topic must not be null or empty!");
		if (listener == null)
			throw new IllegalArgumentException("Listener must not be null!");
		String url = createUrl(topic, filter);
		logger.debug("WebSocket url: {}", url);
		try
		{
			WebSocket websocket;
			// A local gateway connection is opened without the gateway id header, and any other
			// connection type goes through the remote client and sends the id. Both send the
			// access token.
			if (conn.getConnectionType() == ConnectionType.SERVICE_GATEWAY_LOCAL)
			{
                // use local connection to service gateway
                AsyncHttpClient asyncHttpClient = AHCConnectionManager.getInstance().getLocalAsyncHttpClient();
				websocket = createWebSocket(url,asyncHttpClient,null,conn.getAccessToken());
			}
			else
			{
                // use remote connection to service gateway via portal
                AsyncHttpClient asyncHttpClient = AHCConnectionManager.getInstance().getRemoteAsyncHttpClient();
				websocket = createWebSocket(url,asyncHttpClient,conn.getId(),conn.getAccessToken());
			}
			// The listener is attached only after the upgrade has completed, because
			// createWebSocket blocks on the response future.
			AHCWebSocketConnectionListener wsListener = new AHCWebSocketConnectionListener(websocket, this,getServiceGatewayId(), filter, listener);
			websocket.addWebSocketListener(wsListener);
			// The id is the decimal form of the socket's hashCode, so a socket whose hash is 12345
			// is stored and returned as "12345".
			String ret = websocket.hashCode() + "";
			websockets.put(ret, websocket);
			return ret;
		}
		catch (AuthException e)
		{
			throw new EventConnectionException(CANNOT_CREATE_WEB_SOCKET_CONNECTION, e);
		}
		catch (InterruptedException e)
		{
			throw new EventConnectionException(CANNOT_CREATE_WEB_SOCKET_CONNECTION, e);
		}
		catch (ExecutionException e)
		{
			throw new EventConnectionException(CANNOT_CREATE_WEB_SOCKET_CONNECTION, e);
		}
		catch (IOException e)
		{
			throw new EventConnectionException(CANNOT_CREATE_WEB_SOCKET_CONNECTION, e);
		}
	}

	/**
	 * Opens a web socket to the given url, adding the gateway id and bearer token headers when present.
	 */
	protected WebSocket createWebSocket(String url, AsyncHttpClient asyncHttpClient, String gwId, String accessToken)
			throws InterruptedException, ExecutionException, IOException, AuthException
	{
		AsyncHttpClient.BoundRequestBuilder builder = asyncHttpClient.prepareGet(url);
		// Each header is added only when its value is not blank, so a null or empty gateway id or
		// token leaves that header out entirely.
		if(StringUtils.isNotBlank(gwId))
		{
			builder.addHeader("BRADERO-ServiceGatewayId", gwId);
		}
		if(StringUtils.isNotBlank(accessToken))
		{
			builder.addHeader("Authorization","Bearer " + accessToken);
		}
		// get() blocks the calling thread until the web socket upgrade completes or fails, and a
		// failure surfaces as ExecutionException.
		return builder.execute(new WebSocketUpgradeHandler.Builder().build()).get();
	}

	public synchronized void removeEventListener(String id) throws EventConnectionException
	{
		// An unknown id finds no socket and is ignored, and removing a missing key leaves the map
		// unchanged.
		WebSocket websocket = websockets.get(id);
		if (websocket != null)
		{
			websocket.close();
		}
		websockets.remove(id);

	}

	public synchronized void removeAllEventListeners() throws EventConnectionException
	{
		// Each socket is closed before the map is cleared, and clearing happens outside the loop
		// so the key set is never modified while it is being iterated.
		for (String id : websockets.keySet())
		{
			WebSocket websocket = websockets.get(id);
			if (websocket != null)
			{
				websocket.close();
			}
		}
		websockets.clear();
	}

	public String getServiceGatewayId()
	{
		return this.conn.getId();
	}

	private String createUrl(String topic, String filter)
	{
		String ret = websocketURL;
		if (!ret.endsWith("/"))
		{
			ret = ret + "/";
		}
		ret = ret + topic;
		if (StringUtils.isNotBlank(filter))
		{
			try
			{
				// Only the filter is URL encoded, so the filter "(x=1)" becomes
				// "?filter=%28x%3D1%29".
				ret = ret + "/?filter=" + URLEncoder.encode(filter, "UTF-8");

			}
			catch (UnsupportedEncodingException e)
			{
				// UTF-8 is required on every Java platform, so this branch is not expected to run.
				// If it did, the URL would be returned without a filter.
				logger.warn("Filter cannot be encoded and will be not used.", e);
			}
		}
		return ret;
	}

	@Override
	public PushMethod getPushMethodType()
	{
		return PushMethod.WEBSOCKET;
	}

}
