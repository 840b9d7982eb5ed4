package com.dzbook.bean;

/**
 * The device's registration, as the server answers it.
 */
public class RegisterBean {
    /**
     * Filled by MakeUp230BeanInfo.fill; every field is a string.
     */
    public String basicUrl;
    public String userId;
    public String user_avater;
    public String channelFee;
    public String remainSum;
    public String pirceUnit;
    public String phoneNum;
}
