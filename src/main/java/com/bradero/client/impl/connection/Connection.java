package com.bradero.client.impl.connection;

import com.bradero.client.GlobalSettings;
import com.bradero.client.HttpConnectionContext;

/**
 * Base class for implementing <code>Connection</code>s.
 * 
 * 
 */
public abstract class Connection {

  private HttpConnectionContext ctx;

  private GlobalSettings gbl;

  /**
   * Default constructor.
   * 
   * @param connCtx : The {@link HttpConnectionContext}
   */
  public Connection(HttpConnectionContext connCtx) {
    this.ctx = connCtx;
    // connCtx must not be null. Settings are fetched once, so if the context later returns a
    // different settings object, this connection does not follow it.
    gbl = connCtx.getGlobalSettings();
  }

  /**
   * Gets the <code>GlobalSettings</code>.
   * 
   * @return the <code>GlobalSettings</code>
   */
  protected GlobalSettings getGlobalSettings() {
    return gbl;
  }

  /**
   * Gets the <code>HttpConnectionContext</code>.
   * 
   * @return the <code>HttpConnectionContext</code>
   */
  protected HttpConnectionContext getConnectionContext() {
    return ctx;
  }
}
