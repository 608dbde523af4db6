package com.galletia.zamap;

/**
 * 定位状态，Sports 只创建它
 */
public class MapLocation {
}
