package com.dzbook.bean;

/**
 * The logo config: the logo image with its time window and action, and other settings of the server.
 */
public class LogoPictureBean {
    public String loginWayListStr;
    public String severIp;
    /**
     * Filled by MakeUp230BeanInfo.fill: appPayWay by optInt, 0 when not a number; every other
     * field as a string.
     */
    public int appPayWay;
    public String rechargetip;
    public String levelNo;
    public String levelName;
    public String user_avater;
    public String activityLastModify;
    public String awardStatus;
    public String beginTime;
    public String endTime;
    public String url;
    public String action;
    public String isOpenSign;
    public String isSignTody;
    public String classifyUrl;
    public String featuredUrl;
    public String urls;
    public String infoFlowUrl;
    public String secretUrl;
    public String agreementUrl;
    public String isRechargeSucLogin;
}
