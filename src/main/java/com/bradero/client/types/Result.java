package com.bradero.client.types;

/**
 * The Result class represents a JSON RPC result object that is received from a JSON RPC endpoint
 * such as the BRADERO API.
 *</br>
 * @param <T> The type of the result.
 */
public class Result<T> {

	private T result;

	private int id;



	/**
	 * Both constructors set id to 1; only setId, reachable from subclasses and this package,
	 * changes it.
	 */
	public Result() {
		super();
		this.result = null;
		this.id = 1;
	}

	public Result(T result) {
		super();
		this.result = result;
		this.id = 1;
	}

	public T getResult() {
		return this.result;
	}

	protected void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	@Override
	public String toString() {
		return "<ID:" + this.id + "> " + this.result;
	}
}
