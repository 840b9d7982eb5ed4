/*
 * Turns an action JSON into an explicit Intent: p_type picks the Activity, and id, url, title and
 * desc fill its extras. Any other p_type still opens the web page when url is non-empty. Malformed
 * JSON, or an unmatched p_type with no url, gives null, and every Intent returned carries from.
 */
package router;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.dzbook.activity.BookDetailActivity;
import com.dzbook.activity.CenterDetailActivity;
import com.dzbook.activity.SpecialTopicActivity;
import com.dzbook.pay.ui.CmRewardActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the Intent for an action JSON: its p_type picks the screen as the logo click's type does
 * (1 book detail, 2 special topic, 5 the reward page), any other with a url a web page.
 */
public class IntentFactory {
    private static final IntentFactory INSTANCE = new IntentFactory();

    public static IntentFactory getInstance() {
        return INSTANCE;
    }

    public Intent createIntent(Activity activity, int from, String actionString, String title, String partFrom) {
        JSONObject action;
        try {
            action = new JSONObject(actionString);
        } catch (JSONException e) {
            return null;
        }
        // optString gives "" for a missing key and turns a numeric p_type of 1 into "1", so that
        // value still matches.
        String type = action.optString("p_type");
        String id = action.optString("id");
        String url = action.optString("url");
        Intent intent;
        if ("1".equals(type)) {
            intent = new Intent(activity, BookDetailActivity.class).putExtra("bookId", id);
        } else if ("2".equals(type)) {
            intent = new Intent(activity, SpecialTopicActivity.class).putExtra("id", id).putExtra("title", title);
        } else if ("5".equals(type)) {
            intent = new Intent(activity, CmRewardActivity.class).putExtra("tips", title)
                    .putExtra("desc", action.optString("desc")).putExtra("url", url);
        } else if (!TextUtils.isEmpty(url)) {
            // For example, {"p_type":"3","url":"u"} reaches this branch and opens the web page;
            // the same JSON without a url gives null.
            intent = new Intent(activity, CenterDetailActivity.class).putExtra("url", url).putExtra("notiTitle", title)
                    .putExtra("operatefrom", activity.getClass().getSimpleName()).putExtra("partfrom", partFrom);
        } else {
            return null;
        }
        return intent.putExtra("from", from);
    }
}
