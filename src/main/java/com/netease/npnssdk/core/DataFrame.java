/*
 * Frame record holding a byte type, an int length and a raw body, with no behavior.
 */
package com.netease.npnssdk.core;

public class DataFrame {

	/**
	 * 类型字段
	 */
	public byte type;
	
	/**
	 * 长度字段
	 */
	public int length;
	
	/**
	 * 负载字段
	 */
	public byte[] body;
}
