/*
 * Pairs an error code with a message. The no-argument form fills in NO_ERROR_CODE and
 * NO_ERROR_MESSAGE, and isFaulty is true for any code but -1, so GenericError(-1, "x") is not
 * faulty.
 */
package com.bradero.client.types;

public class GenericError {

	public static final String NO_ERROR_MESSAGE = "No error message available.";

	public static final int NO_ERROR_CODE = -1;

	private int code;

	private String message;



	public GenericError() {
		super();
		this.code = NO_ERROR_CODE;
		this.message = NO_ERROR_MESSAGE;
	}

	public GenericError(int code, String message) {
		super();
		this.code = code;
		this.message = message;
	}

	public String getMessage() {
		return this.message;
	}

	public int getCode() {
		return this.code;
	}

	public boolean isFaulty() {
		return (this.code != NO_ERROR_CODE);
	}

	@Override
	public String toString() {
		return this.code + ": " + this.message;
	}
}
