package com.dzbook.bean;

import org.json.JSONObject;

/**
 * The server's answer to the push client id report.
 */
public class GeXinResBeanInfo {
    private PublicBean publicBean;

    public GeXinResBeanInfo(JSONObject json) {
        // Null when the answer has no publicBean member.
        publicBean = MakeUp230BeanInfo.fill(json.optJSONObject("publicBean"), new PublicBean());
    }

    public PublicBean getPublicBean() {
        return publicBean;
    }
}
