/*
 * Holds a request result: a status code plus an optional message, data and exception. toString
 * prints status, message and data on lines separated by CRLF.
 */
package com.umeng.analytics.a;

public class e {
	private int status = -1;
	private String msg = "";
	private String data = "";
	private Exception exception = null;

	public e(int status){
		this.status = status;
	}
	public e(int status, Exception exception){
		this.status = status;
		this.exception = exception;
	}
	public void a(String msg) {
		this.msg = msg;
	}
	public void b(String data) {
		this.data = data;
	}
	
	public String toString(){
		return "status=" + status + "\r\n" + "msg:  " + msg + "\r\n" + "data:  " + data;
	}
}
