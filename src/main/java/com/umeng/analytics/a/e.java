package com.umeng.analytics.a;

/**
 * Result of a request: status code, optional message, data string and exception; message and data
 * default to empty.
 */
public class e {
	private int a = -1;
	private String b = "";
	private String c = "";
	private Exception d = null;

	public e(int st){
		a = st;
	}
	public e(int staCode, Exception exception){
		a = staCode;
		d = exception;
	}
	public void a(String msg) {
		this.b = msg;
	}
	public void b(String data) {
		this.c = data;
	}
	
	/**
	 * Lines are separated by CRLF.
	 */
	public String toString(){
		return "status=" + a + "\r\n" + "msg:  " + b + "\r\n" + "data:  " + c;
	}
}
