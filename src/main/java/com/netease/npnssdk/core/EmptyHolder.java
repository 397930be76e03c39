/*
 * Class with no members; its instances carry no state.
 */
package com.netease.npnssdk.core;

public class EmptyHolder {}
