package com.netease.npnssdk.core;

/**
 * 系统配置
 *
 */
public class ConfigValues {

	/**
	 * 默认 300000
	 */
	public int heartbeatInterval = 300000;	
	
	/**
	 * 默认 3
	 */
	public int heartbeatExpiryCount = 3;	
	
	/**
	 * 默认 1.0
	 */
	public double launchProbability = 1.0;	
	
	/**
	 * 默认 100
	 */
	public int maxReconnectPerDay = 100;		
	
	/**
	 * 默认 80
	 */
	public int maxRegisterPerDay = 80;	
}
