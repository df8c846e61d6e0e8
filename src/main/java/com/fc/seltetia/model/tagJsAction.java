/*
 * Page-action settings that nest a tagJsJump, which itself holds another tagJsAction, so the two
 * can chain to any depth.
 */
package com.fc.seltetia.model;

public class tagJsAction {
    public String url;
    public String title;
    /**
     * Like most switches here, this is an int rather than a boolean.
     */
    public int canGoBack;
    public int autoTitle;     //是否使用H5的TITLE
    public int isCloseSelf;     //是否关闭当前页面
    public int unableBack;
    public String rightTopBtnText;     //标题栏右上角按钮文本
    public tagJsJump rightTopBtn;     //label点击事件
    public tagLargeTaskDetaileInfo largeTask; //大任务tag
    public int refreshFlag; //刷新标志位
    public int noTitleBar;//是否显示标题栏
    public int titleBgColor;//标题栏背景颜色
}
