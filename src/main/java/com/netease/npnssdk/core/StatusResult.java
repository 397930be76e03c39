/*
 * Status code paired with a message; both constructors turn a missing message into the text
 * "null".
 */
package com.netease.npnssdk.core;

public class StatusResult {
	
	public int code;
	public String message;
	
	public StatusResult(int code) {
		this.code = code;
		this.message = "null";
	}
	
	public StatusResult(int code, String message) {
		this.code = code;
		this.message = message;
		if(this.message == null) {
			this.message = "null";
		}
	}

}
