/*
 * Runs the splash screen: it shows a server-supplied cover or the local logo with a countdown,
 * refreshes server configuration in the background, and turns the launching intent into reading
 * targets. start() fetches the init config on a pool thread and, one second later, runs
 * setupLogo(). A successful cover download can also run setupLogo(), and the shared logoShown flag
 * lets only the first of the two run it. The countdown goes to the main screen when it ends,
 * unless a logo click or goMain() cancels it first. handleIntent() fills bookId, chapterId, pos,
 * target, fromStore and mode, which the getters and finishWithResult() then expose.
 */
package app.logo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.dzbook.AppConst;
import com.dzbook.activity.BookDetailActivity;
import com.dzbook.activity.CenterDetailActivity;
import com.dzbook.activity.SpecialTopicActivity;
import com.dzbook.bean.AwardAcountBeanInfo;
import com.dzbook.bean.BookInfo;
import com.dzbook.bean.CatelogInfo;
import com.dzbook.bean.GeXinResBeanInfo;
import com.dzbook.bean.LogoPictureBean;
import com.dzbook.bean.MakeUp230BeanInfo;
import com.dzbook.bean.PayDexBeanInfo;
import com.dzbook.bean.RegisterBean;
import com.dzbook.bean.TaskInfo;
import com.dzbook.bean.UpdateAppBean;
import com.dzbook.downloadManage.download.Task;
import com.dzbook.event.EventBus;
import com.dzbook.event.EventBusUtils;
import com.dzbook.event.EventMessage;
import com.dzbook.lib.utils.alog;
import com.dzbook.model.ErrorHandler;
import com.dzbook.net.NetApi;
import com.dzbook.net.ServerConfig;
import com.dzbook.pay.mapping.UtilDzpay;
import com.dzbook.pay.ui.CmRewardActivity;
import com.dzbook.service.ServiceHelper;
import com.dzbook.utils.BookUtils;
import com.dzbook.utils.ChannelUtils;
import com.dzbook.utils.DeviceUtils;
import com.dzbook.utils.FileUtils;
import com.dzbook.utils.NetworkUtils;
import com.dzbook.utils.SpUtils;
import com.dzbook.utils.StatisticsUtils;
import com.dzbook.utils.StorageUtils;
import com.dzbook.utils.UserModeUtils;
import com.iss.httpclient.core.HttpRequestException;
import com.iss.view.common.ToastUtils;
import com.qbxsb.R;
import cn.wifitransfer.WifiTransferHelper;
import screen.LogoScreen;
import download.DownloadManager;
import router.IntentFactory;
import runner.TaskRunner;
import scheduler.ScheduledPool;
import pool.ThreadPools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoPresenter implements LogoController {

    public static final String LOG_TAG = "LogoActivity";
    private Activity activity;

    /**
     * Set by whichever of the one-second scheduled task or the download-success callback runs
     * first, so setupLogo() is entered once per start().
     */
    private boolean logoShown;
    /**
     * Created once, in the first setupLogo() call; onLogoClick() and goMain() cancel it so that
     * its onFinish() does not also move to the main screen.
     */
    private LogoCountdown timer;

    private LogoScreen view;
    private String callFrom = null;
    private String bookId = null;
    private String chapterId = null;

    /**
     * Reading position from an "openbook" link; -1 when the link has no chapterId or its pos value
     * does not parse as a long.
     */
    private long pos = -1;
    /**
     * Destination chosen by handleIntent(): 1, 2 or 3 depending on the link form; it stays -1 when
     * no branch matches.
     */
    private int target = -1;
    private boolean fromStore = false;
    /**
     * Written by both loadMode() and handleIntent() (set to 2 for any intent carrying a data URI),
     * so whichever of the two runs last decides what getMode() returns.
     */
    private int mode;

    public LogoPresenter(Activity activity, LogoScreen view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void start() {
        // Reset here so the scheduled task and the download callback can each compete again to
        // show the logo.
        logoShown = false;
        // With no network the config request is skipped. A device that has never been initialized
        // then gets the "-1" init JSON, the same value loadInitConfig() writes when no built-in
        // book data arrives.
        if (NetworkUtils.isNetworkConnected(activity)) {
            uploadPushClientId(activity);
            ThreadPools.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    loadInitConfig();
                }
            });
        } else {
            if (!SpUtils.getInstance(AppConst.appContext).getBoolean("isAppInitialized")) {
                SpUtils.getInstance(AppConst.appContext).setInitJson("-1");
            }
        }


        // The logo always appears after one second, even when the config request is still running
        // or has failed. If a cover download finishes first, its callback has already set
        // logoShown and this task does nothing.
        ScheduledPool.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                if (!logoShown) {
                    logoShown = true;
                    setupLogo();
                }
            }
        }, 1L, TimeUnit.SECONDS);
    }

    /**
     * Shows the downloaded cover only when the current time lies strictly inside the stored
     * start/end window, storage is ready and the cover file exists; otherwise it shows the local
     * logo. It then starts the countdown, which lasts three seconds unless the stored action gives
     * a positive count_down_time.
     */
    private void setupLogo() {
        alog.e("setLogo");
        // last_id is cleared first so that only the id that parseCountDown() sets on this run is
        // present when reportAdShow() runs.
        UtilDzpay.getDefault().setPrefString(AppConst.appContext, "last_id", "");
        boolean showLogo = false;
        long logoStart = SpUtils.getInstance(AppConst.appContext).getLong("sp.logo.time.start", -1L);
        long logoEnd = SpUtils.getInstance(AppConst.appContext).getLong("sp.logo.time.end", -1L);
        int turnTime = 3;
        long curTime = System.currentTimeMillis();
        // The stored window defaults to -1/-1, so before any successful download no time can
        // satisfy both bounds and the local logo is used.
        if (curTime > logoStart && curTime < logoEnd) {
            if (StorageUtils.isStorageReady()) {
                String path = getCoverDir() + getCoverFileName();
                File localCover = new File(path);
                if (localCover.exists()) {
                    String imageUri = "file:///" + localCover.getAbsolutePath();
                    alog.a(LOG_TAG + " imageUri:" + imageUri);
                    if (!TextUtils.isEmpty(imageUri)) {
                        view.setLogoFromUrl(imageUri);
                        showLogo = true;
                    }
                    // Also registers the click handler and may set last_id and report an ad action
                    // as a side effect, so it must run before reportAdShow().
                    turnTime = parseCountDown();
                    alog.a("turnTime:" + turnTime);
                    // A missing, zero or negative count_down_time (parseCountDown returns 0 for
                    // empty, unparsable or typeless actions) falls back to three seconds.
                    if (turnTime <= 0) {
                        turnTime = 3;
                    }
                }
            }
        }

        // Runs on every setupLogo() call, whether the cover or the local logo is shown.
        reportAdShow();

        alog.e("imgView_imgLogo setFile=" + showLogo);
        if (!showLogo) {
            view.setLogoFromLocal();
        }
        // The duration is turnTime seconds with a one-second tick. For example, turnTime 5 gives
        // 5000 ms, which LogoCountdown extends to 5100 ms.
        if (timer == null) {
            timer = new LogoCountdown(TimeUnit.SECONDS.toMillis(turnTime), TimeUnit.SECONDS.toMillis(1L));
            timer.start();
        }
    }

    /**
     * Runs on a pool thread. It requests the combined startup payload and, only when its public
     * status is "0", stores the registration, built-in book data, update notice, logo settings,
     * award amounts and pay configuration, in that order. An exception inside that block is logged
     * and skips the remaining steps. Network failures are passed to ErrorHandler; all other
     * failures are only logged.
     */
    private void loadInitConfig() {
        try {
            SpUtils spUtils = SpUtils.getInstance(AppConst.appContext);
            String flag = spUtils.getInitFlag();
            // The request is marked as initial while the init flag is not "1" and built-in books
            // have not been set up. The second argument is true when no login token is stored.
            boolean isInit = !TextUtils.equals(flag, "1") && !spUtils.getBoolean("is.book.init");
            MakeUp230BeanInfo makeUpBeanInfo = NetApi.getInstance(AppConst.appContext)
                    .getMakeUpInfo(isInit, TextUtils.isEmpty(spUtils.getToken()));
            boolean logoInit = false;
            if (makeUpBeanInfo != null && makeUpBeanInfo.publicBean != null
                    && !TextUtils.isEmpty(makeUpBeanInfo.publicBean.getStatus())
                    && "0".equals(makeUpBeanInfo.publicBean.getStatus())) {
                try {
                    LogoPictureBean logoPictureBean = null;
                    if (makeUpBeanInfo.registerBean != null) {
                        saveRegisterInfo(activity, makeUpBeanInfo.registerBean);
                    }

                    // Built-in book JSON is taken only while the init flag is exactly "0" and the
                    // build payload reports status 0. logoInit records that this happened.
                    if ("0".equals(SpUtils.getInstance(AppConst.appContext).getInitFlag())
                            && makeUpBeanInfo.buildInfoBeanInfo != null
                            && makeUpBeanInfo.buildInfoBeanInfo.status == 0) {
                        alog.m("loading页面设置内置书籍数据");
                        SpUtils.getInstance(AppConst.appContext).setInitJson(makeUpBeanInfo.buildInfoBeanInfo.buildJson);
                        logoInit = true;
                    }

                    if (makeUpBeanInfo.updateAppBean != null) {
                        postUpdateEvent(makeUpBeanInfo.updateAppBean);
                    }

                    if (makeUpBeanInfo.logoPictureBean != null) {
                        logoPictureBean = makeUpBeanInfo.logoPictureBean;
                        saveLogoConfig(activity, logoPictureBean);
                    }

                    if (makeUpBeanInfo.awardAcountBeanInfo != null) {
                        saveAwardAmounts(activity, makeUpBeanInfo.awardAcountBeanInfo);
                    }

                    if (makeUpBeanInfo.payDexBeanInfo != null) {
                        applyPayDexConfig(activity, makeUpBeanInfo.payDexBeanInfo);
                    }

                } catch (Exception e) {
                    alog.a(e);
                }
            }
            // If built-in data was not stored on this run and init has not completed (flag not
            // "1"), the init JSON becomes "-1". This covers a failed request, a non-zero status
            // and a missing build payload alike.
            if (!logoInit && !TextUtils.equals(SpUtils.getInstance(AppConst.appContext).getInitFlag(), "1")) {
                SpUtils.getInstance(AppConst.appContext).setInitJson("-1");
            }

        } catch (HttpRequestException e) {
            ErrorHandler.handleNetworkError(activity);
            alog.a(e);
        } catch (JSONException e) {
            alog.a(e);
        } catch (Exception e) {
            alog.a(e);
        }
    }

    /**
     * Reads the saved actionString JSON and returns its count_down_time, or 0 when the string is
     * empty, is not valid JSON or has an empty "type". For a non-empty type it also wires the logo
     * click to that action.
     */
    private int parseCountDown() {
        int time = 0;
        String actionString = SpUtils.getInstance(AppConst.appContext).getString("actionString");
        if (!TextUtils.isEmpty(actionString)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(actionString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject != null) {
                String type = jsonObject.optString("type");
                String pType = jsonObject.optString("p_type");
                alog.a("count_down_time:" + jsonObject.optInt("count_down_time", 0));
                if (!TextUtils.isEmpty(type)) {
                    // The ad-specific path needs type "10" with p_type "11". The id is recorded
                    // and the action is reported only once the app is initialized, but setAdInfo()
                    // is called in either case.
                    if ("10".equals(type) && "11".equals(pType)) {
                        if (SpUtils.getInstance(activity).getBoolean("isAppInitialized")) {
                            String id = jsonObject.optString("id");
                            if (!TextUtils.isEmpty(id)) {
                                UtilDzpay.getDefault().setPrefString(AppConst.appContext, "last_id", id);
                            }
                            reportAdAction(jsonObject);
                        }
                        view.setAdInfo();
                    }

                    // The listener receives the raw string, the parsed object and the type, which
                    // onLogoClick() later uses to choose a destination.
                    view.setLogoOnClickListener(actionString, jsonObject, type);

                    // For example {"type":"1","count_down_time":5} yields 5, and {"type":"1"}
                    // yields the default 0.
                    time = jsonObject.optInt("count_down_time", 0);
                }
            }
        }

        return time;
    }


    /**
     * Sends the show report off the UI thread. The log line reads last_id as setupLogo() and
     * parseCountDown() left it just before.
     */
    private void reportAdShow() {
        ThreadPools.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                alog.a("---广告--:" + UtilDzpay.getDefault().getPrefString(AppConst.appContext, "last_id"));
                UtilDzpay.getDefault().operation(AppConst.appContext, 2, null, null);
            }
        });
    }

    /**
     * The JSON object is captured by the pool task and read there, after parseCountDown() has
     * returned.
     */
    private void reportAdAction(final JSONObject jsonObject) {
        ThreadPools.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String subLogUrl = jsonObject.optString("sub_log_url");
                if (!TextUtils.isEmpty(subLogUrl)) {
                    alog.a("sub_log_url:" + subLogUrl);
                    Map<String, Object> map = new HashMap<>();
                    map.put("sub_log_url", subLogUrl);
                    UtilDzpay.getDefault().operation(AppConst.appContext, 3, map, null);
                }

                // This second report is sent whether or not a sub_log_url was present, and its
                // "adid" is "" when the action has no id.
                HashMap<String, Object> map = new HashMap<>();
                map.put("adid", jsonObject.optString("id"));
                map.put("mode", "1");
                map.put("action", "1");
                UtilDzpay.getDefault().operation(AppConst.appContext, 4, map, null);
            }
        });
    }


    @Override
    public void onLogoClick(String actionString, JSONObject jsonObject, String type) {
        if (jsonObject == null || TextUtils.isEmpty(type)) {
            return;
        }
        StatisticsUtils.recordClick(activity, "a002");
        // Without this cancel the timer's onFinish() would still call view.toMain() after the
        // chosen screen has been opened.
        if (timer != null) {
            timer.cancel();
        }
        if ("1".equals(type)) {
            EventBusUtils.getInstance().sendMessage(30030, LOG_TAG, null);
            String bookid = jsonObject.optString("id");
            Intent intent = new Intent(activity, BookDetailActivity.class);
            intent.putExtra("bookId", bookid);
            activity.startActivity(intent);
            activity.finish();
        } else if ("2".equals(type)) {
            EventBusUtils.getInstance().sendMessage(30030, LOG_TAG, null);
            String title = jsonObject.optString("title");
            String id = jsonObject.optString("id");
            Intent intent = new Intent(activity, SpecialTopicActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("title", title);
            activity.startActivity(intent);
            activity.finish();
        } else if ("3".equals(type) || "9".equals(type)) {
            EventBusUtils.getInstance().sendMessage(30030, LOG_TAG, null);
            String url = jsonObject.optString("url");
            String title = jsonObject.optString("title");
            Intent intent = new Intent(activity, CenterDetailActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("notiTitle", title);
            intent.putExtra("operatefrom", activity.getClass().getSimpleName());
            intent.putExtra("partfrom", "3");
            activity.startActivity(intent);
            activity.finish();
        } else if ("5".equals(type)) {
            EventBusUtils.getInstance().sendMessage(30030, LOG_TAG, null);
            Intent intent = new Intent(activity, CmRewardActivity.class);
            intent.putExtra("tips", jsonObject.optString("title"));
            intent.putExtra("desc", jsonObject.optString("desc"));
            intent.putExtra("url", jsonObject.optString("url"));
            activity.startActivity(intent);
            activity.finish();
        } else if ("6".equals(type)) {
            // Type 6 needs a login token. Without one it shows a toast and goes to the main screen
            // instead, and it does not send the 30030 message that the other branches send.
            String token = SpUtils.getInstance(AppConst.appContext).getToken();
            if (TextUtils.isEmpty(token)) {
                ToastUtils.show("您还没登录，请先登录");
                goMain();
                return;
            }
            EventBusUtils.getInstance().sendMessage(30030, LOG_TAG, null);
            String url = jsonObject.optString("url");
            String title = jsonObject.optString("title");
            Intent intent = new Intent(activity, CenterDetailActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("notiTitle", title);
            intent.putExtra("operatefrom", activity.getClass().getSimpleName());
            intent.putExtra("partfrom", "3");
            HashMap<String, Object> priMap = new HashMap<>();
            priMap.put("phoneNum", DeviceUtils.getPhoneNum(activity));
            intent.putExtra("priMap", priMap);
            activity.startActivity(intent);
            activity.finish();

        } else if ("10".equals(type)) {
            EventBusUtils.getInstance().sendMessage(30030, LOG_TAG, null);
            final String title = jsonObject.optString("title");
            // IntentFactory builds the intent from the full action string. A null result falls
            // back to the main screen, so a type-10 click always leaves this screen.
            Intent intent = IntentFactory.getInstance().createIntent(activity, 2, actionString, title, "51");
            if (intent != null) {
                activity.startActivity(intent);
                activity.finish();
            } else {
                goMain();
            }
        }
    }

    @Override
    public void initAppConfig() {
        final String channel = SpUtils.getInstance(AppConst.appContext).getChannel();
        // A null channel also takes this branch. The trim() call then throws inside the thread,
        // where the catch prints it and nothing else is initialized for the channel.
        if (!"sys".equals(channel)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ChannelUtils.initChannel(AppConst.appContext, channel.trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        ChannelUtils.initAppData(AppConst.appContext);
        SpUtils.getInstance(AppConst.appContext).setCheckAppUpdate(false);
        AppConst.initConstants();
        ServiceHelper.startPushService(AppConst.appContext, (String) null);
        SpUtils.getInstance(AppConst.appContext).setFirstLaunch(true);
        SpUtils.getInstance(AppConst.appContext).setShowRecommendDot(true);
        SpUtils.getInstance(AppConst.appContext).clearFlag("sp.main.recommend.dot.boolean");

        if (SpUtils.getInstance(AppConst.appContext).isAppSwitchOpen()) {
            StatisticsUtils.recordEvent(AppConst.appContext, "app_switch_dz_open", (Map) null, 1);
        }
        UtilDzpay.getDefault().setRequestPubParams(AppConst.appContext, NetApi.getInstance(AppConst.appContext).getPubParams());

        alog.m("Android Project BuildConfig.DEBUG = false");
        ServiceHelper.setAppStatus(0);
        view.gxbShowTips();
    }

    /**
     * Copies non-empty server fields into preferences and starts the cover download when the start
     * time, end time and url are all present.
     */
    private void saveLogoConfig(Activity activity, final LogoPictureBean logoPictureBean) {
        if (logoPictureBean != null) {
            SpUtils spUtils = SpUtils.getInstance(activity);

            if (!TextUtils.isEmpty(logoPictureBean.loginWayListStr)) {
                spUtils.put("sp.login.ways.json.array", logoPictureBean.loginWayListStr);
            }

            String serverIp = logoPictureBean.severIp;
            // Only null is skipped here, so an empty IP string is still stored and passed to
            // ServerConfig.setHost().
            if (serverIp != null) {
                spUtils.put("available_ip_v1", serverIp);
                ServerConfig.setHost(activity, serverIp);
            }

            alog.a("103接口返回内容,支付方式:appPayWay=%s", logoPictureBean.appPayWay);
            // A pay way of zero or less leaves the stored one unchanged.
            if (logoPictureBean.appPayWay > 0) {
                spUtils.setPayWay(logoPictureBean.appPayWay);
            }

            if (!TextUtils.isEmpty(logoPictureBean.rechargetip)) {
                spUtils.put("sp.dz.recharge.tip.info", logoPictureBean.rechargetip);
            }

            if (!TextUtils.isEmpty(logoPictureBean.levelNo)) {
                SpUtils.getInstance(activity).setLevelNo(logoPictureBean.levelNo);
            }

            if (!TextUtils.isEmpty(logoPictureBean.levelName)) {
                SpUtils.getInstance(activity).setLevelName(logoPictureBean.levelName);
            }

            if (!TextUtils.isEmpty(logoPictureBean.user_avater)) {
                SpUtils.getInstance(activity).setUserAvatar(logoPictureBean.user_avater);
            }

            String lastModify = logoPictureBean.activityLastModify;
            if (!TextUtils.isEmpty(lastModify)) {
                String savedLastModify = SpUtils.getInstance(AppConst.appContext).getActivityLastModify();
                // The value is written only when it differs from the one already stored.
                if (!lastModify.equals(savedLastModify)) {
                    SpUtils.getInstance(AppConst.appContext).setActivityLastModify(lastModify);
                }
            }

            if (!TextUtils.isEmpty(logoPictureBean.awardStatus)) {
                SpUtils.getInstance(AppConst.appContext).put("user.award.status", logoPictureBean.awardStatus);
            }

            // beginTime and endTime are parsed as epoch milliseconds. A non-numeric value throws
            // out of this method into loadInitConfig's inner catch, which skips the rest of this
            // bean and the award and pay-config steps.
            if (!TextUtils.isEmpty(logoPictureBean.beginTime)
                    && !TextUtils.isEmpty(logoPictureBean.endTime)
                    && !TextUtils.isEmpty(logoPictureBean.url)) {
                downloadLogoImage(activity, Long.parseLong(logoPictureBean.beginTime), Long.parseLong(logoPictureBean.endTime),
                        logoPictureBean.url, logoPictureBean.action);
            }

            if (!TextUtils.isEmpty(logoPictureBean.isOpenSign)) {
                SpUtils.getInstance(activity).setOpenSign(logoPictureBean.isOpenSign);
            }
            // A sign-today value of "2" clears the stored today-sign key; any other value leaves
            // it alone.
            if (TextUtils.equals(logoPictureBean.isSignTody, "2")) {
                SpUtils.getInstance(activity).removeKey("user.today.sign");
            }

            if (!TextUtils.isEmpty(logoPictureBean.classifyUrl)) {
                UtilDzpay.getDefault().setPrefString(activity, "url_classifyurl", logoPictureBean.classifyUrl);
            }

            if (!TextUtils.isEmpty(logoPictureBean.featuredUrl)) {
                UtilDzpay.getDefault().setPrefString(activity, "url_featuredurl", logoPictureBean.featuredUrl);
            }

            if (!TextUtils.isEmpty(logoPictureBean.urls)) {
                UtilDzpay.getDefault().setPrefString(activity, "urls_readpref", logoPictureBean.urls);
            }

            if (!TextUtils.isEmpty(logoPictureBean.infoFlowUrl)) {
                UtilDzpay.getDefault().setPrefString(activity, "url_info_flow_url", logoPictureBean.infoFlowUrl);
            }
            alog.a("接口响应的分类Url：" + logoPictureBean.classifyUrl + "精选url：" + logoPictureBean.featuredUrl + " 阅读偏好urls：" + logoPictureBean.urls
                    + " 信息流url：" + logoPictureBean.infoFlowUrl);

            if (!TextUtils.isEmpty(logoPictureBean.secretUrl)) {
                SpUtils.getInstance(activity).put("dz.own.secret.url", logoPictureBean.secretUrl);
            }

            if (!TextUtils.isEmpty(logoPictureBean.agreementUrl)) {
                SpUtils.getInstance(activity).put("dz.own.agreement.url", logoPictureBean.agreementUrl);
            }
            if (!TextUtils.isEmpty(logoPictureBean.isRechargeSucLogin)) {
                SpUtils.getInstance(activity).put("dz.own.is.recharge.success.login", logoPictureBean.isRechargeSucLogin);
            }
        }

    }

    /**
     * Stores the registration fields that are present. An empty basicUrl is first filled in on the
     * bean itself with ServerConfig's base URL.
     */
    private void saveRegisterInfo(Activity activity, RegisterBean registerBean) {
        if (registerBean != null) {
            if (TextUtils.isEmpty(registerBean.basicUrl)) {
                registerBean.basicUrl = ServerConfig.getBaseUrl();
            }

            SpUtils spUtils = SpUtils.getInstance(activity);
            final String userId = registerBean.userId;
            if (!TextUtils.isEmpty(userId)) {
                SpUtils.getInstance(activity).setUserId(userId);
                // Reads the stored pay way and writes the same value back once a user id has been
                // saved.
                spUtils.setPayWay(spUtils.getPayWay());
                StatisticsUtils.recordLogin(activity);
            }

            if (!TextUtils.isEmpty(registerBean.user_avater)) {
                SpUtils.getInstance(activity).setUserAvatar(registerBean.user_avater);
            }

            if (!TextUtils.isEmpty(registerBean.channelFee)) {
                SpUtils.getInstance(activity).setChannelFee(registerBean.channelFee);
            }

            // The remaining balance is saved only when both the amount and its unit are non-empty.
            if (!TextUtils.isEmpty(registerBean.remainSum)
                    && !TextUtils.isEmpty(registerBean.pirceUnit)) {
                SpUtils.getInstance(activity).setRemainSum(registerBean.remainSum,
                        registerBean.pirceUnit);
            }

            if (!TextUtils.isEmpty(registerBean.phoneNum)) {
                SpUtils.getInstance(activity).put("user.bind.phone.num", registerBean.phoneNum);
            }
        }
    }

    /**
     * Stores the award amounts shown elsewhere in the app.
     */
    private void saveAwardAmounts(Activity activity, AwardAcountBeanInfo awardAcountBeanInfo) {
        if (awardAcountBeanInfo != null) {
            SpUtils spUtils = SpUtils.getInstance(activity);

            String appraisalAmount = awardAcountBeanInfo.appraisalAmount;

            String dzTicketAmount = awardAcountBeanInfo.dzTicketAmount;

            String ownAmount = awardAcountBeanInfo.ownAmount;

            String doTaskAmount = awardAcountBeanInfo.doTaskAmount;

            // These four are written as received, with no empty check, so a missing amount
            // overwrites any earlier value.
            spUtils.put("dz.show.appraisal.amount", appraisalAmount);
            spUtils.put("dz.show.mobile.base.dzticket.amount", dzTicketAmount);
            spUtils.put("dz.show.own.amount", ownAmount);
            spUtils.put("dz.do.task.share.amount", doTaskAmount);

            // Each login award is stored only when it is zero or more, so a negative value keeps
            // the previously stored number.
            if (awardAcountBeanInfo.loginWxAward.intValue() >= 0) {
                spUtils.put("dz.login.wx.award", awardAcountBeanInfo.loginWxAward.intValue());
            }
            if (awardAcountBeanInfo.loginQQAward.intValue() >= 0) {
                spUtils.put("dz.login.qq.award", awardAcountBeanInfo.loginQQAward.intValue());
            }
            if (awardAcountBeanInfo.loginSinaAward.intValue() >= 0) {
                spUtils.put("dz.login.sina.award", awardAcountBeanInfo.loginSinaAward.intValue());
            }
            if (awardAcountBeanInfo.loginPhoneAward.intValue() >= 0) {
                spUtils.put("dz.login.phone.award", awardAcountBeanInfo.loginPhoneAward.intValue());
            }
        }

    }


    /**
     * Downloads a new cover only when the server's time window differs from the stored one or the
     * cover file is missing, and only while the current time lies strictly inside the new window
     * and downloads are allowed. On the first run the stored window is -1/-1, so any real window
     * counts as changed.
     */
    private void downloadLogoImage(Activity activity, final long beginTime, final long endTime, String url, final String action) {

        final long startTime = SpUtils.getInstance(AppConst.appContext).getLong("sp.logo.time.start", -1L);
        final long stopTime = SpUtils.getInstance(AppConst.appContext).getLong("sp.logo.time.end", -1L);
        final String path = getCoverDir() + getCoverFileName();
        File localCover = new File(path);

        // An unchanged window with the file present skips the download, so each cover is fetched
        // only once per window.
        if (beginTime != startTime || endTime != stopTime || !localCover.exists()) {
            long curTime = System.currentTimeMillis();

            if (curTime > beginTime && curTime < endTime) {
                if (StorageUtils.isDownloadAllowed()) {
                    boolean exists = FileUtils.fileExists(path);
                    if (exists) {
                        // The old cover is deleted before the download starts. If the download
                        // then fails, setupLogo() finds no file and falls back to the local logo.
                        FileUtils.deleteFile(path);
                    }
                    DownloadManager.getInstance().download(this.activity, false, url, path,
                            new DownloadManager.DownloadListener() {

                                @Override
                                public void onStart(TaskInfo taskInfo) {
                                }

                                @Override
                                public void onPause(TaskInfo taskInfo) {

                                }

                                @Override
                                public void onCancel(TaskInfo taskInfo) {

                                }

                                @Override
                                public void onSuccess(String url, String path, Object data) {
                                    SpUtils spUtils = SpUtils.getInstance(activity);
                                    spUtils.put("sp.logo.time.start", beginTime);
                                    spUtils.put("sp.logo.time.end", endTime);

                                    if (!TextUtils.isEmpty(action)) {
                                        spUtils.put("actionString", action);
                                    }

                                    // If the one-second task has not yet shown the logo, it is
                                    // shown now with the fresh cover; otherwise the new cover
                                    // first appears on a later launch.
                                    ScheduledPool.getInstance().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!logoShown) {
                                                logoShown = true;
                                                setupLogo();
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onError(TaskInfo taskInfo, Task.DownloadError error) {

                                }

                            });
                }
            }
        }
    }


    @Override
    public void handleIntent(Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            String openFrom = intent.getStringExtra("openFrom");
            try {
                // This path takes the book and chapter ids from extras and always sets target 1,
                // without looking at the data URI.
                if (activity.getResources().getString(R.string.single_scheme).equals(openFrom)) {
                    target = 1;
                    bookId = intent.getStringExtra("goBookId");
                    chapterId = intent.getStringExtra("goChapterId");
                } else if (uri != null) {
                    // Any data URI sets mode 2, even when none of the branches below matches.
                    mode = 2;
                    String scheme = uri.getScheme();
                    String host = uri.getHost();
                    String path = uri.toString();

                    String realPath = uri.getPath();
                    String encodedPath = uri.getEncodedPath();

                    File bookFile = null;
                    fromStore = false;
                    if ("books".equals(scheme) && !TextUtils.isEmpty(host)) {
                        bookId = host;
                        target = 2;
                    } else if (activity.getResources().getString(R.string.single_scheme).equals(scheme)
                            && !TextUtils.isEmpty(host)
                            && DeviceUtils.getSchemes(activity).contains(activity.getResources().getString(R.string.single_scheme))) {
                        // This branch also needs the device's registered schemes to contain the
                        // app scheme. isSchemeIntent() checks the scheme and host but not this
                        // condition.
                        alog.m("cmt---readerbox");
                        WifiTransferHelper.init();
                        final String bookIdParam = uri.getQueryParameter("bookId");
                        if (!TextUtils.isEmpty(bookIdParam)) {
                            // The per-book flag is set before the statistics task runs; that task
                            // appends the local book name to the id when the book is known.
                            SpUtils.getInstance(AppConst.appContext).setBoolean("from.h5uri.book.will.open" + bookIdParam, true);
                            TaskRunner.execute(new Runnable() {
                                @Override
                                public void run() {
                                    BookInfo bookInfo = BookUtils.getBookInfo(AppConst.appContext, bookIdParam);
                                    String bookAndName = bookIdParam;
                                    if (bookInfo != null && !TextUtils.isEmpty(bookInfo.bookname)) {
                                        bookAndName += bookInfo.bookname;
                                    }
                                    StatisticsUtils.recordEvent(AppConst.appContext, "sb_01", bookAndName, 1);
                                }
                            });

                        }
                        // Android's getQueryParameter returns "" for "?bookId=" and null when the
                        // parameter is absent. So only an explicitly empty bookId in first mode
                        // stops here; an absent one takes the else branch and leaves bookId null.
                        if (UserModeUtils.getInstance().isFirstMode(AppConst.appContext) && "".equals(bookIdParam)) {
                            alog.o("cmt--a-3");
                        } else {
                            alog.o("cmt--a-4");

                            bookId = uri.getQueryParameter("bookId");
                            chapterId = uri.getQueryParameter("chapterId");
                            if ("goto.reader".equalsIgnoreCase(host)) {
                                target = 1;
                            }
                        }
                    } else if ("openbook".equals(scheme) && !TextUtils.isEmpty(host)) {
                        callFrom = uri.getQueryParameter("callFrom");
                        bookId = uri.getQueryParameter("bookId");
                        chapterId = uri.getQueryParameter("chapterId");
                        if (!TextUtils.isEmpty(chapterId)) {
                            // The position is parsed only when a chapterId is present. A missing
                            // or non-numeric pos gives -1.
                            String posStr = uri.getQueryParameter("pos");
                            try {
                                pos = Long.parseLong(posStr);
                            } catch (Exception e) {
                                pos = -1L;
                            }
                        } else {
                            pos = -1;
                        }

                        if ("lstore".equalsIgnoreCase(callFrom)) {
                            fromStore = true;
                        }

                        // Host names are compared ignoring case, and any unrecognized host falls
                        // back to target 2.
                        if ("action.reader".equalsIgnoreCase(host)) {
                            target = 2;
                        } else if ("action.bookdetail".equalsIgnoreCase(host)) {
                            target = 3;
                        } else if ("action.goto.reader".equalsIgnoreCase(host)) {
                            target = 1;
                        } else {
                            target = 2;
                        }
                    } else {
                        // Three paths are tried in turn: the full URI string, the decoded path,
                        // then the encoded path. Only the last one is used without checking that
                        // it exists before the final exists() test.
                        bookFile = new File(path);
                        File realFile = new File(realPath);
                        if (!bookFile.exists()) {
                            if (realFile.exists()) {
                                bookFile = realFile;
                            } else {
                                bookFile = new File(encodedPath);
                            }
                        }

                        if (bookFile != null && bookFile.exists()) {
                            String bookPath = bookFile.getPath();
                            BookInfo bookInfo = BookUtils.getBookInfo(AppConst.appContext, bookPath);
                            // A file not yet in the library is registered, with its path as both
                            // the book id and the single catalog entry id, so later lookups by
                            // bookId find it.
                            if (bookInfo == null) {
                                bookInfo = new BookInfo();
                                bookInfo.bookid = bookPath;
                                bookInfo.time = System.currentTimeMillis() + "";
                                bookInfo.bookfrom = 2;
                                bookInfo.bookname = stripExtension(bookFile.getName());
                                bookInfo.coverurl = "drawable://2130837512";
                                bookInfo.format = 2;
                                bookInfo.isdefautbook = 1;
                                bookInfo.isAddBook = 2;
                                bookInfo.currentCatelogId = bookPath;

                                BookUtils.saveBook(AppConst.appContext, bookInfo);
                                // The catalog entry's id, book id and path all equal the file
                                // path, matching currentCatelogId above.
                                CatelogInfo catelogInfo = new CatelogInfo(bookPath, bookPath);
                                catelogInfo.path = bookPath;
                                catelogInfo.catelogname = "";
                                catelogInfo.isdownload = "0";
                                BookUtils.saveCatelog(AppConst.appContext, catelogInfo);
                            }
                            bookId = bookPath;
                            target = 1;
                        }
                    }
                }
            } catch (Exception e) {
                // A failure here leaves target and bookId as set before the exception, which may
                // be their defaults.
                alog.a(e);
            }
        }
    }

    /**
     * Removes the text from the last dot onward: "story.txt" becomes "story", "notes" is returned
     * unchanged, and ".cover" becomes an empty string.
     */
    public static String stripExtension(String str) {
        if (str == null) {
            return null;
        }
        int pos = str.lastIndexOf(".");
        if (pos == -1) {
            return str;
        }
        if (pos >= str.length()) {
            return str;
        }
        return str.substring(0, pos);
    }

    @Override
    public boolean isSchemeIntent(Intent intent) {
        boolean result = false;
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                String scheme = uri.getScheme();
                String host = uri.getHost();
                if (activity.getResources().getString(R.string.single_scheme).equals(scheme) && !TextUtils.isEmpty(host)) {
                    String bookIdParam = uri.getQueryParameter("bookId");
                    // For example "<scheme>://goto.reader" with no query returns true even in
                    // first mode, because getQueryParameter gives null, not "".
                    if (!UserModeUtils.getInstance().isFirstMode(AppConst.appContext) || !"".equals(bookIdParam)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }


    @Override
    public void finishWithResult() {
        Intent intent = new Intent();

        if (!TextUtils.isEmpty(callFrom)) {
            intent.putExtra("callFrom", callFrom);
        }

        if (!TextUtils.isEmpty(bookId)) {
            BookInfo bookInfo = BookUtils.getBookInfo(AppConst.appContext, bookId);
            if (bookInfo != null) {
                // The chapter comes from the book's saved current catalog id, not from the
                // chapterId parsed out of the intent.
                CatelogInfo catelogInfo = BookUtils.getCatelogInfo(AppConst.appContext, bookInfo.bookid, bookInfo.currentCatelogId);
                if (catelogInfo != null && catelogInfo.isAvailable()) {
                    intent.putExtra("ChapterId", bookInfo.currentCatelogId);
                    intent.putExtra("pos", catelogInfo.currentPos);
                }
                intent.putExtra("bookId", bookId);
            }
        }

        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    public void loadMode() {
        mode = UserModeUtils.getInstance().getMode(AppConst.appContext);
    }

    @Override
    public String getBookId() {
        return bookId;
    }

    @Override
    public String getChapterId() {
        return chapterId;
    }

    @Override
    public long getPos() {
        return pos;
    }

    @Override
    public int getTarget() {
        return target;
    }

    @Override
    public boolean getFromStore() {
        return fromStore;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public void goMain() {
        if (timer != null) {
            timer.cancel();
        }
        view.toMain();
    }

    /**
     * Countdown that updates the skip label every tick and goes to the main screen when it ends.
     * canSkip is false for runs under four seconds: a three-second run becomes 3100 ms and cannot
     * be skipped, while four seconds becomes 4100 ms and can.
     */
    public class LogoCountdown extends CountDownTimer {
        public boolean canSkip = true;

        public LogoCountdown(long millisInFuture, long countDownInterval) {
            // The extra 100 ms makes the first tick show the full number of seconds; 3100 / 1000
            // shows "3s" instead of "2s".
            super(millisInFuture + 100, countDownInterval);
            if (millisInFuture + 100 < 4000) {
                canSkip = false;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            alog.a("onTick:" + millisUntilFinished);
            // Integer division truncates, so 2950 ms remaining is shown as "2s".
            view.setCountTime(millisUntilFinished / 1000 + "s | 跳过",canSkip);
        }

        @Override
        public void onFinish() {
            alog.a("onFinish");
            // Reached only when the countdown was not cancelled by a click or goMain().
            view.toMain();
        }
    }

    /**
     * setupLogo() and downloadLogoImage() both build the cover path from this directory plus the
     * device-id file name, so the two must stay in step.
     */
    private String getCoverDir() {
        return StorageUtils.getExternalDir() + "/.readerbox/cover/";
    }

    private String getCoverFileName() {
        return DeviceUtils.getDeviceId(AppConst.appContext) + ".cover";
    }

    /**
     * Reports the push client id to the server, retrying up to three times until it is accepted.
     */
    public void uploadPushClientId(final Context context) {
        if (context != null) {
            ThreadPools.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Context applicationContext = context.getApplicationContext();
                        String flag = SpUtils.getInstance(applicationContext).getString("gexin.client.id.upflag");
                        // Uploads only when the flag is "ready" and a client id is stored; after
                        // success the flag becomes "ok", so later launches skip the upload.
                        if ("ready".equals(flag)) {
                            String clientID = SpUtils.getInstance(applicationContext).getString("gexin.client.id");
                            if (!TextUtils.isEmpty(clientID)) {
                                for (int i = 0; i < 3; i++) {
                                    GeXinResBeanInfo gexinResBeanInfo = NetApi.getInstance(applicationContext).getGexinStatus(clientID);
                                    String code = "unKnown";
                                    try {
                                        code = gexinResBeanInfo.getPublicBean().getStatus();
                                    } catch (Exception e) {
                                        alog.a(e);
                                    }
                                    alog.a("GexinSdkDemo: Got ClientID::" + clientID + " status=" + code);
                                    // Status "0" or "5016" counts as done. A null response leaves
                                    // the code as "unKnown" and is retried like any other failure.
                                    if ("0".equals(code) || "5016".equals(code)) {
                                        SpUtils.getInstance(applicationContext).put("gexin.client.id.upflag", "ok");
                                        return;
                                    }
                                    try {
                                        // Each failed attempt waits ten minutes, including the
                                        // third, so this pool thread can stay busy for about
                                        // thirty minutes.
                                        Thread.sleep(10 * 60 * 1000);
                                    } catch (InterruptedException e) {
                                        alog.a(e);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        alog.a(e);
                    }
                }
            });
        }
    }

    /**
     * Hands the pay configuration, serialized to JSON, to UtilDzpay, and then calls its check with
     * the activity and the value 10.
     */
    private void applyPayDexConfig(Activity activity, PayDexBeanInfo payDexBeanInfo) {
        if (payDexBeanInfo != null) {
            UtilDzpay utilDzpay = UtilDzpay.getDefault();
            alog.a("PayDexBeanInfo info:" + payDexBeanInfo.toJSONString());

            utilDzpay.confMarkSetInfo(payDexBeanInfo.toJSONString());
            utilDzpay.confCheckElseDown(activity, 10L);
        }
    }

    /**
     * Wraps the update data in a Bundle under "updateData" and posts it with postSticky as event
     * 50001, addressed to "MainShelfFragment".
     */
    private void postUpdateEvent(UpdateAppBean updateAppBean) {
        Bundle data = new Bundle();
        data.putSerializable("updateData", updateAppBean);
        EventBus.getDefault().postSticky(new EventMessage(50001, "MainShelfFragment", data));
    }
}
