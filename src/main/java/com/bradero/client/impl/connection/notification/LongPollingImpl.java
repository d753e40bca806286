/*
 * Subscribes to topics with remote calls on an authorized gateway connection and runs one
 * LongPollingRequestLoop per subscription on a cached thread pool. addEventListener calls the
 * subscribe method with the topic and filter and uses the returned subscription id as the listener
 * id. It then wraps the loop in a FutureTask, stores the task under that id and starts it. Removal
 * cancels the task with interruption and then calls unsubscribe on the gateway with the same id.
 * The poll method name has package visibility because the loop calls it.
 */
package com.bradero.client.impl.connection.notification;

import com.google.gson.reflect.TypeToken;
import com.bradero.client.HttpConnectionContext;
import com.bradero.client.PushMethod;
import com.bradero.client.ServiceGatewayConnection;
import com.bradero.client.ServiceGatewayEventConnection;
import com.bradero.client.ServiceGatewayEventListener;
import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.ConnectorException;
import com.bradero.client.exceptions.EventConnectionException;
import com.bradero.client.exceptions.RemoteInvocationException;
import com.bradero.client.impl.connection.Connection;
import com.bradero.client.types.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServiceGatewayEventConnection implementation based on Long polling.
 * 
 */
public class LongPollingImpl extends Connection implements ServiceGatewayEventConnection
{
	private static final String UNSUBSCRIBE = "RE/unsubscribe";

	private static final String SUBSCRIBE = "RE/subscribe";

	static final String POLL = "RE/longPoll";

	/**
	 * Passed unchanged as the timeout argument of every poll call made by the loops.
	 */
	private static final int TIMEOUT = 20;

	private static Logger logger = LoggerFactory.getLogger(LongPollingImpl.class);

	private ServiceGatewayConnection conn;

	private Map<String, FutureTask<Void>> listeners;

	/**
	 * A cached pool starts a new thread whenever no idle one is free, so each running subscription
	 * loop holds its own thread.
	 */
	private ExecutorService executor;

	LongPollingImpl(HttpConnectionContext connectionContext, ServiceGatewayConnection connection) throws AuthException
	{
		super(connectionContext);
		this.conn = connection;
		if (!conn.isAuthorized())
		{
			throw new AuthException("Provided connection must be authorized!");
		}
		listeners = new HashMap<>();
		executor = Executors.newCachedThreadPool();
	}

	public String addEventListener(String topic, String filter, ServiceGatewayEventListener listener)
			throws EventConnectionException
	{
		if (StringUtils.isBlank(topic))
			throw new IllegalArgumentException("Topic must not be null or empty!");
		if (listener == null)
			throw new IllegalArgumentException("Listener must not be null!");
		try
		{
			// The anonymous TypeToken subclass keeps the generic type Result<String> so the reply
			// can be deserialized with its type argument. A null filter is passed as is.
			Result<String> elem = conn.call(new TypeToken<Result<String>>()
			{
			}.getType(), SUBSCRIBE, topic, filter);
			String id = elem.getResult();
			logger.debug("Subscription id: {}", id);
			// FutureTask wraps the loop so that cancel(true) can interrupt its thread, and the
			// loop checks that flag after each poll.
			FutureTask<Void> f = new FutureTask<>(new LongPollingRequestLoop(this, conn, id, TIMEOUT, filter, listener), null);
			// The task is stored before it is started, so removal can find it even if it has not
			// begun running.
			listeners.put(id, f);
			executor.execute(f);
			return id;
		}
		catch (ConnectorException e)
		{
			throw new EventConnectionException("Cannot subscribe to topic " + topic + " using filter " + filter, e);
		}
		catch (AuthException e)
		{
			throw new EventConnectionException("Cannot subscribe to topic " + topic + " using filter " + filter, e);
		}
		catch (RemoteInvocationException e)
		{
			throw new EventConnectionException("Cannot subscribe to topic " + topic + " due to " + e.getJsonErrorCode()
					+ " - " + e.getJsonErrorMessage(), e);
		}

	}

	public void removeEventListener(String id) throws EventConnectionException
	{
		// The map entry is dropped only after cancellation and unsubscribe succeed, so a failed
		// removal leaves the id registered.
		removeEventListenerImpl(id);
		listeners.remove(id);
	}

	private void removeEventListenerImpl(String id) throws EventConnectionException
	{
		try
		{
			logger.debug("Removing id: {}", id);
			FutureTask<Void> f = listeners.get(id);
			if (f == null)
			{
				logger.warn("No listener thread found for id: " + id);
			}
			else
			{
				// cancel returns false when the task has already finished, for example after the
				// loop left on an error. Unsubscribe is still sent.
				if (!f.cancel(true))
				{
					logger.warn("Listener thread could not be cancelled!");
				}
			}
			// Unsubscribe is sent even when no local task was found for the id.
			conn.call(UNSUBSCRIBE, id);
		}
		catch (ConnectorException e)
		{
			throw new EventConnectionException("Cannot remove listener with id " + id, e);
		}
		catch (AuthException e)
		{
			throw new EventConnectionException("Cannot remove listener with id " + id, e);
		}
	}

	public synchronized void removeAllEventListeners() throws EventConnectionException
	{
		// removeEventListenerImpl does not change the map, so iterating its keys here is not
		// disturbed. If one removal throws, the loop stops and nothing is cleared.
		for (String id : listeners.keySet())
		{
			removeEventListenerImpl(id);
		}
		listeners.clear();
	}

	public String getServiceGatewayId()
	{
		return this.conn.getId();
	}

	@Override
	public PushMethod getPushMethodType()
	{
		return PushMethod.LONG_POLLING;
	}
}
