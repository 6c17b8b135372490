/*
 * Unchecked exception that keeps its own copy of the message and a code field defaulting to 5000.
 */
package com.umeng.analytics.a;

public class c extends RuntimeException{
	protected int a = 5000;
	private String message = "";
	public c(String message) {
		super(message);
		this.message = message;
	}


	public c(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}


	public String getMessage() {
		return this.message;
	}
}
