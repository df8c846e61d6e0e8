package com.fc.seltetia.model;

public class tagLargeHB
{
    public int Show; //	是否显示
    public String Pic; //	人物图片路径
    /**
     * JeTime is an int with no unit given, and zero when unset.
     */
    public int JeTime; //	金额滚动时间
    public String BgImg; //	任务图片路径
}
