package com.dzbook.bean;

import java.io.Serializable;

/**
 * A newer version of the app that the server offers.
 */
public class UpdateAppBean implements Serializable {
    /**
     * Serializable, so it can travel in an Intent extra or Bundle.
     */
    public String version;
    public String url;
    public String desc;
}
