/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.netease.npnssdk.push;

class DispatcherMarker {

}
