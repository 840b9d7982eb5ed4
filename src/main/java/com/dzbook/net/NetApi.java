package com.dzbook.net;

import android.content.Context;

import com.dzbook.AppConst;
import com.dzbook.bean.GeXinResBeanInfo;
import com.dzbook.bean.MakeUp230BeanInfo;
import com.dzbook.utils.DeviceUtils;
import com.dzbook.utils.SpUtils;
import com.iss.httpclient.core.HttpRequestException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's requests to its server: form posts that carry the public params, answered with JSON.
 */
public class NetApi {
    private final Context context;

    private NetApi(Context context) {
        // The application context is kept, so an Activity passed in is not held.
        this.context = context.getApplicationContext();
    }

    public static NetApi getInstance(Context context) {
        // A new object on each call; it holds nothing but the context.
        return new NetApi(context);
    }

    public MakeUp230BeanInfo getMakeUpInfo(boolean isInit, boolean noToken) throws HttpRequestException, JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("isInit", isInit ? "1" : "0");
        params.put("noToken", noToken ? "1" : "0");
        // isInit and noToken go as "1" or "0", and the JSON answer fills each part of
        // MakeUp230BeanInfo.
        return new MakeUp230BeanInfo(new JSONObject(post("makeup", params)));
    }

    public GeXinResBeanInfo getGexinStatus(String clientId) throws HttpRequestException, JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("clientId", clientId);
        return new GeXinResBeanInfo(new JSONObject(post("gexin", params)));
    }

    public void uploadBookmark(String bookId, String chapterId, long pos) throws HttpRequestException {
        Map<String, String> params = new HashMap<>();
        params.put("bookId", bookId);
        params.put("chapterId", chapterId);
        params.put("pos", String.valueOf(pos));
        // The answer body is read and dropped; only a failure, as HttpRequestException, reaches
        // the caller.
        post("bookmark", params);
    }

    public Map<String, String> getPubParams() {
        SpUtils spUtils = SpUtils.getInstance(context);
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", DeviceUtils.getDeviceId(context));
        params.put("userId", spUtils.getUserId());
        params.put("channel", spUtils.getChannel());
        // versionName stays null until AppConst.initConstants runs; post then leaves this param
        // out.
        params.put("version", AppConst.versionName);
        return params;
    }

    private String post(String api, Map<String, String> params) throws HttpRequestException {
        // The public params go in after the caller's, so a caller's value under a public name such
        // as userId is replaced; the caller's map itself gains them.
        params.putAll(getPubParams());
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Params with null values are left out rather than sent empty: {isInit=1,
                // userId=null} gives "isInit=1". Their order follows the HashMap, so it is not
                // fixed.
                if (param.getValue() != null) {
                    body.append(body.length() > 0 ? "&" : "").append(param.getKey()).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(ServerConfig.getBaseUrl() + api).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Turning on output makes HttpURLConnection send the request as a POST.
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Any status other than 200 fails, with the api name and the status in the message.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new HttpRequestException(api + ": HTTP " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                return text.toString("UTF-8");
            }
        } catch (IOException e) {
            // Timeouts, malformed URLs and other I/O failures are all wrapped with the api name,
            // so callers only handle HttpRequestException.
            throw new HttpRequestException(api + ": " + e);
        }
    }
}
