package com.cyralix.welcome.guide;

/** 一处点击光点：在媒体内的坐标与延迟。 */
public class GuideHotspot {

    /** 媒体内的横坐标。 */
    public int x;

    /** 媒体内的纵坐标。 */
    public int y;

    /** 延迟。 */
    public int delay;
}
