/*
 * Models one JSON-RPC call as a method name, an id and an ordered parameter list, with the
 * protocol version held in jsonrpc. The full constructor rejects a blank name and copies the
 * varargs into a new list. The two shorter constructors draw the id from
 * JsonRpcIDProvider.getInstance().getNextid() and delegate to it. equals and hashCode both use
 * name, id and parameters, so two calls that differ only by id are not equal.
 */
package com.bradero.client.types;

import com.bradero.client.JsonRpcIDProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The RemoteMethod class represents a method that can be executed on the remote instance.
 * It follows the structure shown below:
 * {"jsonrpc":"2.0", "method":"subtract", "params":[42, 23], "id":1}
 */
public class RemoteMethod {

	private final String jsonrpc = "2.0";

	private int id;

	private String method;

	private List<Object> params;



	public RemoteMethod(int id, String method, Object... params) {
		super();
		if (StringUtils.isBlank(method)) {
			throw new IllegalArgumentException("Method must not be null or empty!");
		}
		this.id = id;
		this.method = method;
		this.params = new ArrayList<>();
		for (Object param : params) {
			this.params.add(param);
		}
	}

	public RemoteMethod(String method) {
		this(JsonRpcIDProvider.getInstance().getNextid(), method, new Object[0]);
	}

	public RemoteMethod(String method, Object... params) {
		this(JsonRpcIDProvider.getInstance().getNextid(), method, params);
	}

	@Override
	public String toString() {
		return this.method + "(" + (this.params != null ? this.params.toString() : null) + ")";
	}

	public int getId() {
		return this.id;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null) {
			try {
				// Any object that is not a RemoteMethod fails this cast, lands in the catch and
				// yields false.
				RemoteMethod r = (RemoteMethod)obj;
				if (r.method.equals(this.method) && (r.id == this.id)
						&& (this.params.equals(r.params))) {
					return true;
				}
			}
			catch (ClassCastException e) {

			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return (this.method.hashCode() + this.id + this.params.hashCode());
	}
}
