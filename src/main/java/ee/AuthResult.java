/*
 * Carries an authorization result between Activities as a Serializable extra under the key
 * auth_result. sendResult starts the named Activity with the result attached, and handleIntent
 * reads it back, giving null when the extra is absent.
 */
package ee;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;

public class AuthResult implements Serializable {
    public final String type;
    public String data;
    public String message;
    public int code;

    public AuthResult(String type) {
        this.type = type;
    }

    public static void sendResult(Activity activity, String callbackTarget, AuthResult result) {
        Intent intent = new Intent();
        // The class name is resolved inside the calling Activity's own package.
        intent.setClassName(activity, callbackTarget);
        intent.putExtra("auth_result", result);
        activity.startActivity(intent);
    }

    public static AuthResult handleIntent(Intent intent) {
        return (AuthResult) intent.getSerializableExtra("auth_result");
    }
}
