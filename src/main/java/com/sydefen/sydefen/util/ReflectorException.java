package com.sydefen.sydefen.util;

/**
 * Unchecked, so reflection failures pass through call without a throws clause.
 */
public class ReflectorException extends RuntimeException {
	/**
	 * Constructs a ReflectorException
	 * 
	 * @param cause
	 */
	public ReflectorException(Throwable cause) {
		super(cause);
	}
}
