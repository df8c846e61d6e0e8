/*
 * Show and click switches as ints, plus an icon link.
 */
package com.fc.seltetia.model;

public class tagWeChatService {
    public int isShow;
    public String iconUrl;
    public int isClick;       //是否可以点击
}
