package com.cyralix.welcome.guide;

import java.util.List;
import java.util.Map;

/** 一张截图或 GIF，连同多语言说明与可选点击光点。 */
public class GuideMedia {

    /** 点击光点列表。 */
    public List<GuideHotspot> hotspots;

    /** 媒体文件路径。 */
    public String file;

    /** 说明文字，支持多语言。 */
    public Map<String, String> caption;
}
