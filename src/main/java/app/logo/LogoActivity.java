/*
 * Runs the splash screen, with LogoPresenter deciding what it shows. onCreate wires the views,
 * runs the first-launch config once, loads the mode, reads the launch Intent and starts the
 * presenter. The presenter then calls back through the LogoScreen methods to set the logo, the ad
 * marker, the countdown and the logo's click action. toMain ends the splash in one of two ways: it
 * returns a result to a calling Activity, or it opens the reader or the book detail for the
 * presenter's target.
 */
package app.logo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dzbook.AppConst;
import com.dzbook.activity.BookDetailActivity;
import com.dzbook.activity.ReaderActivity;
import com.dzbook.utils.SpUtils;
import com.qbxsb.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

import screen.LogoScreen;

/**
 * The splash screen, the app's launcher: shows the logo that LogoPresenter picks, counts down, then
 * opens the book that the launch Intent named, or hands it back to the Activity that asked for it.
 */
public class LogoActivity extends Activity implements LogoScreen {
    LogoPresenter presenter;
    private ImageView logo;
    private TextView countTime;
    private boolean canSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the presenter is built, so that anything reaching the process-wide context
        // through AppConst.appContext finds one.
        AppConst.appContext = getApplicationContext();
        setContentView(R.layout.activity_logo);
        logo = findViewById(R.id.logo);
        countTime = findViewById(R.id.count_time);
        countTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The countdown text works as a skip button only after setCountTime has passed
                // canSkip as true.
                if (canSkip) {
                    presenter.goMain();
                }
            }
        });
        presenter = new LogoPresenter(this, this);
        SpUtils spUtils = SpUtils.getInstance(this);
        // The flag is read before initAppConfig and written only after start returns, so a launch
        // that throws before then runs the first-launch config again next time.
        boolean firstLaunch = !spUtils.getBoolean("isAppInitialized");
        if (firstLaunch) {
            presenter.initAppConfig();
        }
        presenter.loadMode();
        // The launch Intent is read before start; Intents that arrive while the splash is running
        // reach handleIntent through onNewIntent instead.
        presenter.handleIntent(getIntent());
        presenter.start();
        if (firstLaunch) {
            spUtils.setBoolean("isAppInitialized", true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only scheme Intents replace what the presenter holds; any other Intent delivered to the
        // running splash is ignored.
        if (presenter.isSchemeIntent(intent)) {
            presenter.handleIntent(intent);
        }
    }

    @Override
    public void setLogoFromUrl(String url) {
        // The url is taken as a URI and only its path is opened, so the image has to be a file on
        // the device; when it can't be opened, the built-in logo is shown.
        try (InputStream in = new FileInputStream(Uri.parse(url).getPath())) {
            logo.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            setLogoFromLocal();
        }
    }

    @Override
    public void setLogoFromLocal() {
        logo.setImageResource(R.drawable.logo);
    }

    @Override
    public void setAdInfo() {
        findViewById(R.id.ad_marker).setVisibility(View.VISIBLE);
    }

    @Override
    public void setLogoOnClickListener(final String actionString, final JSONObject jsonObject, final String type) {
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values captured at the last setLogoOnClickListener call are the ones passed
                // on; a new call replaces the listener.
                presenter.onLogoClick(actionString, jsonObject, type);
            }
        });
    }

    @Override
    public void setCountTime(String text, boolean canSkip) {
        // Kept for the countdown's click listener, which checks it on every tap.
        this.canSkip = canSkip;
        countTime.setText(text);
        countTime.setVisibility(View.VISIBLE);
    }

    @Override
    public void toMain() {
        // When the splash was started for a result, it hands the result back and opens no book.
        if (getCallingActivity() != null) {
            presenter.finishWithResult();
            return;
        }
        int target = presenter.getTarget();
        // Targets 1 and 2 open the reader at the presenter's book, chapter and position, 3 opens
        // the book's detail, and any other target only closes the splash.
        if (target == 1 || target == 2) {
            startActivity(new Intent(this, ReaderActivity.class).putExtra("bookId", presenter.getBookId())
                    .putExtra("ChapterId", presenter.getChapterId()).putExtra("pos", presenter.getPos()));
        } else if (target == 3) {
            startActivity(new Intent(this, BookDetailActivity.class).putExtra("bookId", presenter.getBookId()));
        }
        // The splash is closed whatever the target, so Back does not return to it.
        finish();
    }

    @Override
    public void gxbShowTips() {
        Toast.makeText(this, R.string.logo_tips, Toast.LENGTH_SHORT).show();
    }
}
