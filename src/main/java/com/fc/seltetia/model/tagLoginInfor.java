/*
 * Bundles a login response's user fields, several URLs, update settings, exit tips, bar flags,
 * welcome-page configs, home keys and an install prompt. Only the nested WelcomeConfig has
 * behavior: printf writes its own fields to the log.
 */
package com.fc.seltetia.model;

import com.lingku.apploadlib.log.LogUtil;

import java.util.List;

public class tagLoginInfor {
    public int status;//返回的状态
    public String balance;
    public String userId;
    public String encryptId;//后台用来加密的一个id
    public String nick;
    public String tokenWeb;//web服务器授权码
    public String PUrl;
    public String mainUrl;
    public String hugeUrl;
    public tagUpdate updateInfo;//更新
    public String[] exitTips;//退出提示语
    public int statusBar;//状态栏
    public int noticeBar;//顶部状态栏
    public int viewFreshTime;//列表页，向复圈动作的间隔时间
    public String headUrl; //头像


    public List<WelcomeConfig> welcomePicConfig;//欢迎页面配置
    public List<String> HomeKey;
    public tagInstallConfig HoldInstall;

    public static class tagInstallConfig {
        public String name;
        public String Content;
        public String Pic;
    }

    /**
     * One welcome-page entry; begintime and endtime are longs, and nothing here compares them or
     * checks their order.
     */
    public static class WelcomeConfig {
        public int id;  //配置文件id
        public long begintime;
        public long endtime;
        public String[] pic;
        public int stay;
        /**
         * Joins the pictures with commas inside brackets and logs them together with id, the two
         * times and stay. For example, pic {a, b} logs as [a,b], while a null or empty array logs
         * as [].
         */
        public void printf(){
            String picUrl = "";
            if(pic != null){
                int length = pic.length;
                for(int i = 0; i < length;i++){
                    // The first element starts the string, so no leading comma appears.
                    if(i == 0){
                        picUrl = pic[i];
                    }else{
                        picUrl = picUrl + "," + pic[i];
                    }
                }
            }
            picUrl = "[" + picUrl + "]";
            LogUtil.log("tag", "id："+id + "beginTime："+begintime
                    +"   endTime："+ endtime
                    +"   picUrl："+picUrl
                    +"   stay："+stay);
        }
    }

    /**
     * Update settings; delayTime is a long and apkSize stays as text.
     */
    public static class tagUpdate {
        public int updateType;
        public String versionName;
        public String apkUrl;
        public String updateContent;
        public String apkSize;
        public long delayTime;
    }
}
