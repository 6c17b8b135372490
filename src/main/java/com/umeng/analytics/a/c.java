package com.umeng.analytics.a;

/**
 * Unchecked, so callers need not declare it; getMessage returns the text given at construction.
 */
public class c extends RuntimeException{
	protected int a = 5000;
	private String b = "";
	public c(String string) {
		super(string);
		this.b = string;
	}


	public c(String paramString, Throwable paramThrowable) {
		super(paramString, paramThrowable);
		this.b = paramString;
	}


	public String getMessage() {
		return this.b;
	}
}
