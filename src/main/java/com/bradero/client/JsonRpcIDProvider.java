package com.bradero.client;

/**
 * Provides unique ID for json rpc calls
 * 
 */
public class JsonRpcIDProvider {

    private int nextId;

    private JsonRpcIDProvider() {
        this.nextId = 1;
    }

    public static JsonRpcIDProvider getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Provides a new id. It is guaranteed that this provider never returns the same value twice as long as it is not
     * reset (e.g. via an class loader). Additionally the method will be blocked until the id is retrieved (synchronized
     * method).
     * 
     * @return a unique id
     */
    public synchronized int getNextid() {
        return nextId++;
    }

    private static class SingletonHolder {
        public static JsonRpcIDProvider INSTANCE = new JsonRpcIDProvider();
    }
}
