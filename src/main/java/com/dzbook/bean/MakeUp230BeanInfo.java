package com.dzbook.bean;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * The server's init config: each part filled from the member of the same name.
 */
public class MakeUp230BeanInfo {
    public PublicBean publicBean;
    public RegisterBean registerBean;
    public BuildInfoBeanInfo buildInfoBeanInfo;
    public UpdateAppBean updateAppBean;
    public LogoPictureBean logoPictureBean;
    public AwardAcountBeanInfo awardAcountBeanInfo;
    public PayDexBeanInfo payDexBeanInfo;

    /** The built-in books: buildJson is their JSON, status 0 when it is given. */
    public static class BuildInfoBeanInfo {
        /**
         * -1 until the server sends a status.
         */
        public int status = -1;
        public String buildJson;
    }

    public MakeUp230BeanInfo(JSONObject json) {
        publicBean = fill(json.optJSONObject("publicBean"), new PublicBean());
        registerBean = fill(json.optJSONObject("registerBean"), new RegisterBean());
        buildInfoBeanInfo = fill(json.optJSONObject("buildInfoBeanInfo"), new BuildInfoBeanInfo());
        updateAppBean = fill(json.optJSONObject("updateAppBean"), new UpdateAppBean());
        logoPictureBean = fill(json.optJSONObject("logoPictureBean"), new LogoPictureBean());
        awardAcountBeanInfo = fill(json.optJSONObject("awardAcountBeanInfo"), new AwardAcountBeanInfo());
        // Kept as raw JSON, not filled into fields; null when the member is absent.
        JSONObject payDex = json.optJSONObject("payDexBeanInfo");
        if (payDex != null) {
            payDexBeanInfo = new PayDexBeanInfo(payDex);
        }
    }

    /** Sets each public field of bean from json's member of its name; null when json is. */
    static <T> T fill(JSONObject json, T bean) {
        if (json == null) {
            return null;
        }
        try {
            // getFields gives public fields only, inherited ones included.
            for (Field field : bean.getClass().getFields()) {
                String name = field.getName();
                Class<?> type = field.getType();
                // Absent members keep the bean's defaults, e.g. loginWxAward stays -1.
                if (json.has(name)) {
                    // int and Integer get optInt, 0 for a non-number; every other field gets a
                    // string, so only String fields of other types can be filled.
                    field.set(bean, type == int.class || type == Integer.class ? (Object) json.optInt(name) : json.optString(name));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return bean;
    }
}
