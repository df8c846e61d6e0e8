/*
 * Mixed-list entry holding a type code and up to four payload fields; nothing here ties any type
 * value to a particular field.
 */
package com.fc.seltetia.model;

public class tagNewPlayTaskListItem {

    public static final int TYPE_OTHER = 0; //其他类型
    public static final int TYPE_EMPTY = 1; //空布局，文本间隔布局
    public static final int TYPE_APP_TASK = 2; //试玩列表项
    public static final int TYPE_RECOMMEND_TASK = 3; //第三方推广任务列表项


    public tagHighTaskListItem highTaskListItem;
    public tagHighTaskListData.tagJTInfo jtInfo;
    public tagHighTaskListData.tagVerifyInfo verifyInfo;
    /**
     * Defaults to 0, which equals TYPE_OTHER.
     */
    public int type;


    public tagRecommendTaskItem recommendTaskItemData;

}
