/*
 * Holds four strings fixed in the constructor: app id, scope, app name and app icon. Being
 * Serializable, it can be put into Intent extras.
 */
package com.elbebex.auth.model;

import java.io.Serializable;

public class WkParamsConfig implements Serializable {
    public final String appId;
    public final String scope;
    public final String appName;
    public final String appIcon;

    public WkParamsConfig(String appId, String scope, String appName, String appIcon) {
        this.appId = appId;
        this.scope = scope;
        this.appName = appName;
        this.appIcon = appIcon;
    }
}
