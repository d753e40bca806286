package com.bradero.client.types;

/**
 * The BatchResultElement class represents an element of a batch response object received from the API.
 * It basically wraps the result as a Object, id of the JSON RPC ID and error as well as the error code.
 */
public class BatchResultElement {

	private GenericError error;

	private Object result;

	private int id;



	/**
	 * The no-argument constructor leaves result null and id at 1; error stays null, so hasError()
	 * is false.
	 */
	public BatchResultElement() {
		super();
		this.result = null;
		this.id = 1;
	}

	public BatchResultElement(Object result, int id) {
		super();
		this.result = result;
		this.id = id;
	}

	/**
	 * The cast is unchecked: a wrong T only fails with ClassCastException where the caller uses
	 * the value.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getResult() {
		return (T)this.result;
	}

	public int getId() {
		return this.id;
	}

	public GenericError getError() {
		return this.error;
	}

	public boolean hasError() {
		return (this.error != null);
	}

	@Override
	public String toString() {
		return this.hasError() ? "Error: " + this.error : "<ID:" + this.id + "> " + this.result;
	}
}
