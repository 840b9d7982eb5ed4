/*
 * A mutable holder for the fields an auth or payment request may carry; all are strings and stay
 * null until set.
 */
package com.elbebex.sdk.openapi;

public class AuthParams {
    public String type;
    public String callbackTarget;
    public String appId;
    public String scope;
    public String appName;
    public String appIcon;
    public String openId;
    public String sign;
    public String goodsName;
    public String orderAmount;
    public String merchantNo;
    public String merchantOrderNo;
    public String notifyUrl;
    public String paramsJson;
}
