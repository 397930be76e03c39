/*
 * Frame record holding a byte type, a short count and a raw body, with no behavior.
 */
package com.netease.npnssdk.core;

public class ShortFrame {

	/**
	 * 类型字段
	 */
	public byte type;
	
	/**
	 * 字节数字段
	 */
	public short count;
	
	/**
	 * 负载字段
	 */
	public byte[] body;
}
