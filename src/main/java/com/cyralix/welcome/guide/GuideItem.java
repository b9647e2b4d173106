package com.cyralix.welcome.guide;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * 引导项：图文组合单元，可持有若干子项 {@link #children}。
 */
public class GuideItem {

    /** 子项。 */
    public List<GuideItem> children;

    /** 引导项 id。 */
    public String id;

    /** 标题，支持多语言。 */
    public Map<String, String> title;

    /** 描述，支持多语言。 */
    public Map<String, String> desc;

    /** 附注，支持多语言。 */
    public Map<String, String> note;

    /** 截图或 GIF 列表。 */
    public List<GuideMedia> media;

    /** 轮播间隔（毫秒）。 */
    public int carouselMs;

    /** 没有可用媒体时显示的占位内容。 */
    public String placeholder;

    /** 可选操作。 */
    public Action action;

    /** 操作元数据。 */
    public static class Action {

        /** Eclipse 插件 id。 */
        public String pluginId;

        /** 操作类名（JSON 中的键为 "class"）。 */
        @SerializedName("class")
        public String className;

        /** 操作按钮标签，支持多语言。 */
        public Map<String, String> label;
    }
}
