/*
 * The calls the splash screen makes on its presenter: setup before start, the Intent and the
 * target it names, the logo click and leaving the splash; LogoActivity shows the order it needs.
 */
package app.logo;

import android.content.Intent;

import org.json.JSONObject;

/**
 * What the splash screen asks of its presenter.
 */
public interface LogoController {
    void start();

    void onLogoClick(String actionString, JSONObject jsonObject, String type);

    void initAppConfig();

    void handleIntent(Intent intent);

    boolean isSchemeIntent(Intent intent);

    void finishWithResult();

    void loadMode();

    String getBookId();

    String getChapterId();

    long getPos();

    int getTarget();

    boolean getFromStore();

    int getMode();

    void goMain();
}
