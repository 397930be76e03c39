/*
 * Declares an empty public class with no fields or methods.
 */
package com.netease.npnssdk.client;

public class Placeholder {

}
