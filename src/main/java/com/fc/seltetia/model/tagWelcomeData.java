/*
 * Holds a list of WelcomeConfig entries, reusing the nested type from tagLoginInfor.
 */
package com.fc.seltetia.model;

import java.util.List;

/**
 * 专门用于存放欢迎图片数据的 POJO
 */
public class tagWelcomeData {

    public List<tagLoginInfor.WelcomeConfig> welcomeCfgList;

}
