/*
 * Dialog settings with title, content, int layout and back flags, a type, and up to three button
 * records.
 */
package com.fc.seltetia.model;

public class tagJsDialog
{
    public String title;
    public String content;
    public int contentGravity;
    public int backEnable;
    public int type;
    public DialogBtn oneBtn;  //单个按钮
    public DialogBtn leftBtn; //左边按钮
    public DialogBtn rightBtn; //右边按钮

    /**
     * One button's background, text, text color, a callback string and an optional tagJsJump
     * action.
     */
    public static class DialogBtn
    {
        public int btnBg;   //按钮背景
        public String btnText; //按钮标题
        public String btnTextColor; //按钮文本颜色
        public String callback;
        public tagJsJump btnAction; //按钮跳转事件

    }
}
