package com.bradero.client.impl.connection.notification;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Object used as GSON serialization result in long polling
 */
public class LongPollingEvent
{

    private Event[] result;

    public Iterator<Event> iterator()
    {
	// Fails with NullPointerException when the response carries no result array.
	return Arrays.asList(this.result).iterator();
    }

}
