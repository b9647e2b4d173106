package com.cyralix.welcome.guide;

import java.util.List;
import java.util.Map;

/** 引导项的分组容器：标题 + 子项列表。 */
public class GuideGroup {

    /** 分组内的引导项。 */
    public List<GuideItem> items;

    /** 分组标题，支持多语言。 */
    public Map<String, String> label;

    /** 分组 id。 */
    public String id;
}
