package screen;

import org.json.JSONObject;

/**
 * The splash screen's view: what LogoPresenter shows on it.
 */
public interface LogoScreen {
    void setLogoFromUrl(String url);

    void setLogoFromLocal();

    void setAdInfo();

    void setLogoOnClickListener(String actionString, JSONObject jsonObject, String type);

    /**
     * text is shown as given; canSkip tells whether skipping is offered.
     */
    void setCountTime(String text, boolean canSkip);

    void toMain();

    void gxbShowTips();
}
