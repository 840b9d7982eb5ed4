/*
 * Drives the splash activity under Robolectric through its start-up jobs: reporting to and loading
 * config from a local server, showing a stored cover with a countdown, routing a click on the
 * cover by its action type, skip timing, opening books from links or files, handing a saved
 * position back to a caller, and first-launch setup. Helpers seed prefs and a cover file, build
 * the activity with an optional VIEW intent, and advance the main looper by whole seconds so
 * countdowns and delayed navigation run. Most tests first drop the network so the activity works
 * from local state alone.
 */
package app.logo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.dzbook.AppConst;
import com.dzbook.activity.BookDetailActivity;
import com.dzbook.activity.CenterDetailActivity;
import com.dzbook.activity.ReaderActivity;
import com.dzbook.activity.SpecialTopicActivity;
import com.dzbook.bean.BookInfo;
import com.dzbook.bean.CatelogInfo;
import com.dzbook.bean.UpdateAppBean;
import com.dzbook.event.EventBus;
import com.dzbook.event.EventMessage;
import com.dzbook.net.ServerConfig;
import com.dzbook.pay.ui.CmRewardActivity;
import com.dzbook.utils.BookUtils;
import com.dzbook.utils.DeviceUtils;
import com.dzbook.utils.SpUtils;
import com.dzbook.utils.StorageUtils;
import com.qbxsb.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoActivityTest {
    /**
     * The prefs helper is built once per test instance from the Robolectric application; tests
     * both seed it before launch and read back what the activity stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SpUtils sp = SpUtils.getInstance(app);
    /**
     * Codes of the EventMessages delivered while this object is registered on the bus; only the
     * click test registers, so only it fills this list.
     */
    private final List<Integer> events = new ArrayList<>();

    /**
     * Called by the bus for each EventMessage once the test registers itself; keeping just the
     * code lets a test compare the whole sequence with List.of.
     */
    @Subscribe
    public void onEvent(EventMessage message) {
        events.add(message.code);
    }

    @Before
    public void setUp() {
        // External storage is marked mounted before each test because the cover file is written
        // under the external directory, and AppConst.appContext is pointed at this application for
        // app code that reads it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppConst.appContext = app;
    }

    private void offline() {
        // A null active network makes the device look offline, so the init config is not fetched;
        // the cover test then finds sp.init.json still "-1".
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private static void idle(long seconds) {
        // Moves the main looper clock forward by whole seconds, running each task posted within
        // that span; countdown steps and delayed finishes only happen through this.
        shadowOf(getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    private static LogoActivity launch(String uri) {
        // A null uri launches with no intent, otherwise with an ACTION_VIEW intent for the parsed
        // uri; setup() runs the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(LogoActivity.class, uri == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
    }

    /** The downloaded 7x5 logo cover, inside its time window, with this action. */
    private void cover(String action) throws Exception {
        // A start of 0 and an end of Long.MAX_VALUE put any current time inside the window; the
        // cover test later sets the end to 1 to push the window into the past.
        sp.put("sp.logo.time.start", 0L);
        sp.put("sp.logo.time.end", Long.MAX_VALUE);
        sp.put("actionString", action);
        // The image goes to the external dir under .readerbox/cover, named by the device id with a
        // .cover suffix; its 7-pixel width is how logoWidth tells it from the 320-wide logo shown
        // otherwise.
        File file = new File(StorageUtils.getExternalDir() + "/.readerbox/cover/" + DeviceUtils.getDeviceId(app) + ".cover");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 7x5 PNG; only its size matters to the assertions.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static int logoWidth(Activity activity) {
        // Reads the width of the bitmap in the logo view; a drawable that is not a BitmapDrawable
        // would throw ClassCastException here.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.logo)).getDrawable()).getBitmap().getWidth();
    }

    private static String countText(Activity activity) {
        // Text of the countdown view, for example "5s | 跳过" when count_down_time is 5.
        return ((TextView) activity.findViewById(R.id.count_time)).getText().toString();
    }

    @Test
    public void startReportsPushIdAndLoadsInitConfigFromServer() throws Exception {
        // Port 0 is passed and the actual port is read back with getPort() to build the host URL
        // the app calls.
        AppServer server = new AppServer(0);
        try {
            ServerConfig.setHost(app, "http://127.0.0.1:" + server.getPort());
            LogoActivity activity = launch(null);
            // Replies arrive off the main thread, so the test polls for up to 15 s, idling the
            // main looper every 50 ms, until actionString, the push-id upload flag and the phone
            // login award are all filled.
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && (sp.getString("actionString").isEmpty()
                    || !"ok".equals(sp.getString("gexin.client.id.upflag")) || sp.getInt("dz.login.phone.award", 0) == 0)) {
                Thread.sleep(50);
                shadowOf(getMainLooper()).idle();
            }
            assertEquals("ok", sp.getString("gexin.client.id.upflag"));
            // The expected user id is "u" plus the hex of the device id's String hashCode; a
            // hashCode of 255 would give "uff".
            assertEquals("u" + Integer.toHexString(DeviceUtils.getDeviceId(app).hashCode()), sp.getUserId());
            // The stored init JSON must match the stub file exactly, read as UTF-8 from
            // stubs/appserver/books.json relative to the working directory.
            assertEquals(new String(Files.readAllBytes(Paths.get("stubs/appserver/books.json")), StandardCharsets.UTF_8),
                    sp.getString("sp.init.json"));
            assertEquals(1, sp.getPayWay());
            assertEquals("5", sp.getString("dz.show.own.amount"));
            assertEquals(100, sp.getInt("dz.login.phone.award", 0));
            assertEquals(0, sp.getInt("dz.login.sina.award", 0));
            assertTrue(sp.getString("actionString").contains("\"p_type\":\"11\""));
            // The update check leaves a sticky event with code 50001 whose bundle carries an
            // UpdateAppBean under "updateData".
            EventMessage update = EventBus.getDefault().getStickyEvent(EventMessage.class);
            assertEquals(50001, update.code);
            assertEquals("1.1", ((UpdateAppBean) update.bundle.getSerializable("updateData")).version);
            // One more second lets the fetched cover come up, and its ad marker must then be
            // visible.
            idle(1);
            assertTrue(activity.findViewById(R.id.ad_marker).isShown());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void logoShowsCoverWithAdInItsWindowElseLocalThenGoesOn() throws Exception {
        offline();
        cover("{\"type\":\"10\",\"p_type\":\"11\",\"id\":\"ad1\",\"count_down_time\":5}");
        LogoActivity activity = launch(null);
        assertEquals("-1", sp.getString("sp.init.json"));
        // After one second the 7-pixel cover is up with the ad marker, and the countdown starts
        // from its count_down_time of 5.
        idle(1);
        assertEquals(7, logoWidth(activity));
        assertTrue(activity.findViewById(R.id.ad_marker).isShown());
        assertEquals("5s | 跳过", countText(activity));
        // At 5 s in all the activity is still open and by 7 s it has finished, so the countdown
        // ends somewhere in that span.
        idle(4);
        assertFalse(activity.isFinishing());
        idle(2);
        assertTrue(activity.isFinishing());

        // An end time of 1 ms puts the window in the past, so the next launch shows the 320-wide
        // logo with no ad marker and a 3-second count.
        sp.put("sp.logo.time.end", 1L);
        activity = launch(null);
        idle(1);
        assertEquals(320, logoWidth(activity));
        assertFalse(activity.findViewById(R.id.ad_marker).isShown());
        assertEquals("3s | 跳过", countText(activity));
    }

    @Test
    public void logoClickOpensTheScreenOfItsActionType() throws Exception {
        offline();
        EventBus.getDefault().register(this);
        try {
            // Each row is an action type, the screen a click must open, and the extra that must
            // carry "b9"; type 6 is the case without a user token, handled inside the loop.
            Object[][] cases = {{"1", BookDetailActivity.class, "bookId"}, {"2", SpecialTopicActivity.class, "id"},
                    {"3", CenterDetailActivity.class, "url"}, {"5", CmRewardActivity.class, "url"},
                    {"6", null, null}, {"10", BookDetailActivity.class, "bookId"}};
            for (Object[] c : cases) {
                // id and url are both "b9", so whichever extra a type fills reads the same value.
                cover("{\"type\":\"" + c[0] + "\",\"p_type\":\"1\",\"id\":\"b9\",\"url\":\"b9\",\"count_down_time\":5}");
                // Cleared per case so each case must post exactly one event, code 30030.
                events.clear();
                LogoActivity activity = launch(null);
                idle(1);
                activity.findViewById(R.id.logo).performClick();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (c[1] == null) {
                    // idle(0) runs the tasks already due so the login toast is posted before it is
                    // read.
                    idle(0);
                    assertEquals("您还没登录，请先登录", ShadowToast.getTextOfLatestToast());
                    assertNull(next);
                    assertTrue(events.isEmpty());
                    assertTrue(activity.isFinishing());
                    // With a token saved, a second click on the same activity must open
                    // CenterDetailActivity with url; the row is rewritten so the shared checks
                    // below cover it.
                    sp.put("user.token", "t1");
                    activity.findViewById(R.id.logo).performClick();
                    next = shadowOf(activity).getNextStartedActivity();
                    c[1] = CenterDetailActivity.class;
                    c[2] = "url";
                }
                assertEquals(((Class<?>) c[1]).getName(), next.getComponent().getClassName());
                assertEquals("b9", next.getStringExtra((String) c[2]));
                // In the type 6 case the first click posted nothing, so the single 30030 comes
                // from the logged-in click.
                assertEquals(List.of(30030), events);
                assertTrue(activity.isFinishing());
            }
            // A cover with type 10, p_type 7 and no id still finishes the activity on click; no
            // started screen is checked.
            cover("{\"type\":\"10\",\"p_type\":\"7\"}");
            LogoActivity activity = launch(null);
            idle(1);
            activity.findViewById(R.id.logo).performClick();
            assertTrue(activity.isFinishing());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void skipGoesOnOnlyFromFourSeconds() throws Exception {
        offline();
        cover("{\"type\":\"1\",\"id\":\"b9\",\"count_down_time\":5}");
        LogoActivity activity = launch(null);
        idle(1);
        // After one second, a skip click finishes the activity when the count began at 5.
        activity.findViewById(R.id.count_time).performClick();
        assertTrue(activity.isFinishing());

        cover("{\"type\":\"1\",\"id\":\"b9\",\"count_down_time\":3}");
        activity = launch(null);
        idle(1);
        // The same click one second into a count that began at 3 leaves the activity open.
        activity.findViewById(R.id.count_time).performClick();
        assertFalse(activity.isFinishing());
    }

    /**
     * Builds and sets up the activity with the given intent, advances five seconds so delayed
     * navigation runs, and returns the next activity intent it started, or null.
     */
    private static Intent opened(Intent intent) {
        LogoActivity activity = Robolectric.buildActivity(LogoActivity.class, intent).setup().get();
        idle(5);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Only the target class and bookId are always checked; ChapterId and pos are compared for the
     * reader alone, and pos reads 0 when absent, so an expected -1 means the extra was set.
     */
    private static void assertOpens(Class<?> screen, String bookId, String chapterId, long pos, Intent next) {
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(bookId, next.getStringExtra("bookId"));
        if (screen == ReaderActivity.class) {
            assertEquals(chapterId, next.getStringExtra("ChapterId"));
            assertEquals(pos, next.getLongExtra("pos", 0));
        }
    }

    @Test
    public void linksAndFilesOpenTheirBook() throws Exception {
        offline();
        // A temp .txt file opened by file uri reaches the reader with its path as bookId, and is
        // stored as a book titled by the file name minus ".txt" with an available current chapter.
        File text = File.createTempFile("garden", ".txt");
        String path = text.getPath();
        assertOpens(ReaderActivity.class, path, null, -1, opened(new Intent(Intent.ACTION_VIEW, Uri.fromFile(text))));
        BookInfo book = BookUtils.getBookInfo(app, path);
        assertEquals(text.getName().replace(".txt", ""), book.bookname);
        assertTrue(BookUtils.getCatelogInfo(app, path, book.currentCatelogId).isAvailable());

        assertOpens(ReaderActivity.class, "b2", null, -1, opened(new Intent(Intent.ACTION_VIEW, Uri.parse("books://b2"))));
        assertOpens(ReaderActivity.class, "b3", "c3", -1,
                opened(new Intent(Intent.ACTION_VIEW, Uri.parse("qbxsb://goto.reader?bookId=b3&chapterId=c3"))));
        assertOpens(ReaderActivity.class, "b4", "c4", 12,
                opened(new Intent(Intent.ACTION_VIEW, Uri.parse("openbook://action.reader?bookId=b4&chapterId=c4&pos=12"))));
        assertOpens(BookDetailActivity.class, "b5", null, -1,
                opened(new Intent(Intent.ACTION_VIEW, Uri.parse("openbook://action.bookdetail?bookId=b5"))));
        assertOpens(ReaderActivity.class, "b6", "c6", -1,
                opened(new Intent().putExtra("openFrom", "qbxsb").putExtra("goBookId", "b6").putExtra("goChapterId", "c6")));

        // Two new intents arrive before the looper runs; the next started activity must be the
        // reader for b8 from the first of them.
        ActivityController<LogoActivity> running = Robolectric.buildActivity(LogoActivity.class).setup();
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qbxsb://goto.reader?bookId=b8")));
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("books://b7")));
        idle(5);
        assertOpens(ReaderActivity.class, "b8", null, -1, shadowOf(running.get()).getNextStartedActivity());
    }

    @Test
    public void startedForResultHandsBackTheSavedPosition() throws Exception {
        offline();
        // A saved book whose current chapter c8 is a local temp file at position 77, so the reader
        // link can resolve its place offline.
        BookInfo book = new BookInfo();
        book.bookid = "b8";
        book.currentCatelogId = "c8";
        BookUtils.saveBook(app, book);
        CatelogInfo chapter = new CatelogInfo("b8", "c8");
        chapter.path = File.createTempFile("chapter", ".txt").getPath();
        chapter.isdownload = "0";
        chapter.currentPos = 77;
        BookUtils.saveCatelog(app, chapter);
        ActivityController<LogoActivity> controller = Robolectric.buildActivity(LogoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("openbook://action.reader?bookId=b8&callFrom=lstore")));
        // The calling activity is set before setup so it is already known while the activity is
        // being created.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, ReaderActivity.class));
        controller.setup();
        idle(5);
        // Started for result, the activity returns RESULT_OK with callFrom, bookId, ChapterId and
        // pos taken from the saved chapter, and starts no screen.
        Intent result = shadowOf(controller.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals("lstore", result.getStringExtra("callFrom"));
        assertEquals("b8", result.getStringExtra("bookId"));
        assertEquals("c8", result.getStringExtra("ChapterId"));
        assertEquals(77L, result.getLongExtra("pos", 0));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void firstLaunchSetsUpTheAppOnceAndLoadsTheMode() {
        offline();
        // Mode 2 is stored before launch and must be what the presenter reports.
        sp.put("user.mode", 2);
        LogoActivity activity = launch(null);
        // The first launch sets both flags and shows the logo_tips toast.
        assertTrue(sp.getBoolean("isAppInitialized"));
        assertTrue(sp.getBoolean("app.first.launch"));
        assertEquals(app.getString(R.string.logo_tips), ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.presenter.getMode());

        // With the first-launch flag cleared, a second launch must leave it false, so the setup
        // runs only once.
        sp.setFirstLaunch(false);
        launch(null);
        assertFalse(sp.getBoolean("app.first.launch"));
    }
}
