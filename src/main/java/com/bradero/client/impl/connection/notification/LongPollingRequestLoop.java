/*
 * Runs one subscription's poll cycle until the thread is interrupted, the server answers abort, a
 * call fails, or resynchronisation gives up. Each round calls the poll method with the
 * subscription id, timeout and an acknowledgement number, then delivers the returned events to the
 * listener in order. Events with a sequence number are checked against the expected one. A gap
 * ends the batch and uses up one resync attempt, and an event that arrives in order restores the
 * full count. Listener exceptions are passed to handleError, so they never end the loop.
 */
package com.bradero.client.impl.connection.notification;

import com.bradero.client.ServiceGatewayConnection;
import com.bradero.client.ServiceGatewayEvent;
import com.bradero.client.ServiceGatewayEventConnection;
import com.bradero.client.ServiceGatewayEventListener;
import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.ConnectorException;
import com.bradero.client.exceptions.RemoteInvocationException;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Long polling request loop. Currently it stops in case of an authentication error.
 */
public class LongPollingRequestLoop implements Runnable
{

    private static final int NUM_TRY_RESYNC = 3;

    private Logger logger = LoggerFactory.getLogger(LongPollingRequestLoop.class);

    private ServiceGatewayEventListener listener;

    private ServiceGatewayConnection conn;

    private String subscriptionId;

    private int timeout;

    private ServiceGatewayEventConnection eventConn;

    private String filter;

    public LongPollingRequestLoop(ServiceGatewayEventConnection eventConn, ServiceGatewayConnection conn, String id,
			int timeout, String filter, ServiceGatewayEventListener listener)
    {
	this.listener = listener;
	this.eventConn = eventConn;
	this.conn = conn;
	this.subscriptionId = id;
	this.filter = filter;
	this.timeout = timeout;
    }

    @SuppressWarnings("unchecked")
	public void run()
    {
	boolean leaveLoop = false;
	// -1 means no sequenced event has been seen yet. Otherwise this holds the next expected
	// sequence number.
	int seqNr = -1;
	int numLostEvents = 0;
	int resync = NUM_TRY_RESYNC;
	do
	{
	    // The poll below acknowledges the last delivered number, seqNr - 1. Before any sequenced
	    // event, or while seqNr is 0, it sends 0. After delivering event 5, seqNr is 6 and the ack
	    // is 5.
	    try
	    {
		// send ack for the next request order number
		LongPollingEvent ev = this.conn.call(LongPollingEvent.class, LongPollingImpl.POLL, this.subscriptionId,
			this.timeout, seqNr < 1 ? 0 : seqNr - 1);
		String gwId = this.conn.getId();
		for (Iterator<Event> iter = ev.iterator() ; iter.hasNext();)
		{
			Event e = iter.next();
			// The cast is to Double because Gson reads JSON numbers inside a Map<String, Object>
			// as Double. intValue then drops any fraction.
			Double curSeqNrL = (Double) e.getProperties().get("com.bradero.services.remote.event.sequence.number");
			// Events without a sequence number are delivered without touching seqNr or the resync
			// count.
			if (curSeqNrL == null)
			{
				ServiceGatewayEvent event = new ServiceGatewayEventImpl(gwId, e.getTopic(), filter, e.getProperties());
				try {
					listener.onEvent(eventConn, event);
				} catch (RuntimeException ex) {
					handleError("Listener error during onEvent", ex, listener);
				}	
				continue;
			}
			int curSeqNr = curSeqNrL.intValue();
			// The first sequenced event sets the baseline, so any starting number is accepted.
			if (seqNr == -1)
			{
				seqNr = curSeqNr;
			}
			if (seqNr == curSeqNr)
			{
				// calculate n+1 as next sequence order number
				seqNr++;
				resync = NUM_TRY_RESYNC;
				ServiceGatewayEvent event = new ServiceGatewayEventImpl(gwId, e.getTopic(), filter, e.getProperties());
				try {
					listener.onEvent(eventConn, event);
				} catch (RuntimeException ex) {
					handleError("Listener error during onEvent", ex, listener);
				}	
			}
			else
			{
				// Expecting 7 and receiving 10 gives 3. A lower number than expected gives a
				// negative count.
				numLostEvents = curSeqNr - seqNr;
				logger.warn("{} events have been lost.", numLostEvents);
				logger.warn("Expected sequence number was {} but received is {}. Try to resync.", seqNr, curSeqNr);
				resync--;
				// The rest of this batch is skipped, and the next poll sends the same
				// acknowledgement as before the gap.
				break;
			}
		}
		// The interruption set by cancel(true) is checked only after the current poll has returned
		// and its batch has been handled.
		leaveLoop = Thread.currentThread().isInterrupted();
		// resync starts at 3 and drops by one per gap, so the loop aborts on the fourth gap with
		// no in-order event in between (3, 2, 1, 0, then -1).
		if (resync < 0)
		{
			logger.error("{} events have been lost. Resync failed. Event loop will be aborted.", numLostEvents);
			try {
				listener.onEventsLost(eventConn, numLostEvents);
			} catch (RuntimeException ex) {
				handleError("Listener error during onEventsLost", ex, listener);
			}	
			leaveLoop = true;
		}
	    }
	    catch (RemoteInvocationException e)
	    {
		String msg = e.getJsonErrorMessage();
		// A "timeout" error keeps polling, "abort" ends the loop without reporting, and any other
		// message is reported and ends it.
		if ("timeout".equals(msg))
		{
		    logger.debug("Timeout, continuing...");
		}
		else if ("abort".equals(msg))
		{
		    leaveLoop = true;
		}
		else
		{
		    handleError("Error during long polling: " + e.getJsonErrorCode() + " - " + msg, e, this.listener);
		    leaveLoop = true;
		}
	    }
	    catch (AuthException e)
	    {
		handleError("Long polling failed!", e, this.listener);
		leaveLoop = true;
	    }
	    catch (ConnectorException e)
	    {
		handleError("Long polling failed!", e, this.listener);
		leaveLoop = true;
	    }
	}
	while (!leaveLoop);
    }

    /**
     * Logs the message, with the throwable when present, then forwards it to the listener.
     * Exceptions from onError are only logged.
     */
    private void handleError(String message, Throwable t, ServiceGatewayEventListener listener)
    {
	if (t != null)
	{
	    logger.error(message, t);
	}
	else
	{
	    logger.error(message);
	}
	try
	{
	    listener.onError(this.eventConn, message, t);
	}
	catch (RuntimeException e)
	{
	    logger.error("Listener error during onError", e);
	}
    }

}
