package com.netease.npnssdk.client;

public class NotificationIdBounds {
    // the range of generated notification ids
    public static int idRangeMin = 1895825407; // 0x70FFFFFF
    public static int idRangeMax = Integer.MAX_VALUE;
}
