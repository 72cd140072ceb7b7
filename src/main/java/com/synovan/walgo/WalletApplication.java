/*
 * Builds and owns the app-wide services (config, settings, session, database, HTTP client, stats
 * and the user profile), then starts and binds TaskManagerService, and shutdown tears these down
 * again. It tracks the visible activities through soft references so it can find the top screen
 * and send the user to a lock-out screen while the session's display is locked. It also acts as an
 * in-app event bus: each event is an intent on one action, limited to this package, that carries a
 * source, an event id, a numeric extra id and a serializable object. Card, profile and
 * notification work runs as tasks registered with the bound service, which lets a request be
 * skipped when a matching task already exists.
 */
package com.synovan.walgo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.bugsense.trace.BugSenseHandler;
import com.crashlytics.android.Crashlytics;
import com.synovan.walgo.dao.DbContext;
import com.synovan.walgo.domain.BaseInfoField;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.IssuedCard;
import com.synovan.walgo.domain.Profile;
import com.synovan.walgo.http.CardInfoSyncTask;
import com.synovan.walgo.http.ProfileInfoSync;
import com.synovan.walgo.http.SettleNotificationTask;
import com.synovan.walgo.http.SyncTask;
import com.synovan.walgo.utils.ActivityUtil;
import com.synovan.walgo.utils.FontUtil;
import com.synovan.walgo.utils.StringUtils;
import com.synovan.walgo.utils.SyncResult;
import com.synovan.walgo.utils.WalletStats;

import io.fabric.sdk.android.Fabric;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class WalletApplication extends Application {
    /**
     * Intent extra keys that broadcast() fills and subscribers read back from each received event.
     */
    public static final String EVENT_EXTRA_ID = "extraId";
    public static final String EVENT_ID = "eventId";
    public static final String EVENT_SOURCE = "source";


    /**
     * Values sent in the EVENT_ID extra so receivers can tell events apart, because every
     * subscriber gets every event on the shared action.
     */
    public static final int EVID_SYNC_STARTED = 1;
    public static final int EVID_SYNC_COMPLETED = 2;
    public static final int EVID_INFO_FIELDS_UPDATED = 3;
    public static final int EVID_PROFILE_UPDATED = 4;
    public static final int EVID_PROFILE_INFO_FIELDS_UPDATED = 5;
    public static final int EVID_BANNER_DOWNLOADED = 6;

    public static final String EVENT_EXTRA_OBJECT = "extra";

    /**
     * Used both as the IntentFilter action in subscribe() and as the Intent action in broadcast(),
     * which is how events reach subscribers.
     */
    public static final String INTENT_FILTER = "com.synovan.notification";

    /**
     * Newest entries sit at the end, and lookups scan from the end backwards. Soft references keep
     * this list from holding an activity in memory, so each lookup must skip entries whose
     * referent was cleared.
     */
    private final List<SoftReference<Activity>> visibleActivities = Collections.synchronizedList(new ArrayList<SoftReference<Activity>>());
    private ApplicationSettings applicationSettings;
    private SessionManager sessionManager;
    private DbContext dbContext;
    private HttpClient httpClient;
    private WalletStats walletStats;
    /**
     * Set when a lock-out launch is requested and cleared only when an activity becomes visible
     * while the display is not locked, so one lock period launches LockOutActivity at most once.
     */
    private boolean isLockoutStarted;
    /**
     * A non-null config marks the instance as initialized: initialize() returns early while it is
     * set, and shutdown() clears it so initialize() can run again.
     */
    private Config config;

    /**
     * Holds an activity's incoming or outcoming bitmap parameter
     */
    private Bitmap tmpBitmapHolder;
    /**
     * Single slot for a picture handed between screens; each set replaces the previous bitmap.
     */
    private Bitmap searchPicture;

    private static final String LOGTAG = "WalletApplication";

    //TODO: move to appropriate place
    private Profile profile;

    /**
     * Uses the profile JSON stored in the settings when it is non-empty, and otherwise the bundled
     * profile.json asset. ApplicationSettings must already have its context, which is why
     * initialize() calls this last.
     */
    private void loadProfile() {
        String profileStr = ApplicationSettings.getInstance().getProfile();
        if (StringUtils.hasLength(profileStr)) {
            this.profile = new Profile(profileStr);
        } else {
            this.profile = new Profile(StringUtils.assetAsString(this.getResources().getAssets(), "profile.json"));
        }
    }

    /**
     * Uses HTTP/1.1 with ISO-8859-1 as the default content charset and expect-continue enabled. It
     * allows at most 2 pooled connections in total and registers http on port 80 and https on port
     * 443. The thread-safe connection manager lets tasks on different threads share the one
     * client.
     */
    private HttpClient createHttpClient() {
        Log.d(LOGTAG, "createHttpClient()...");
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
        HttpProtocolParams.setUseExpectContinue(params, true);
        ConnManagerParams.setMaxTotalConnections(params, 2);   // Only 2 connections used at a time by this application.
        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
        return new DefaultHttpClient(conMgr, params);
    }

    /**
     * Crashlytics starts before initialize() so failures during initialization can be reported.
     * BugSense starts only when Config, which initialize() loads, supplies a key.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOGTAG, "onCreate()");
        Fabric.with(this, new Crashlytics());
        initialize();

        if(Config.instance().getBugsenseKey() != null) {
            BugSenseHandler.initAndStartSession(this, Config.instance().getBugsenseKey());
            BugSenseHandler.leaveBreadcrumb("Application start - " + getMemStatsString());
        }
    }

    /**
     * The order matters: Config is read from the assets before anything logs its host URL, and
     * settings are set before loadProfile() reads them. The service is started explicitly so it
     * keeps running beyond this binding, then bound with BIND_AUTO_CREATE. Binding is
     * asynchronous, so taskManagerService stays null until onServiceConnected runs.
     */
    public void initialize() {
        if (this.config != null) {
            Log.d(LOGTAG, "initialize invoked, but instane already initialized/being initialized");
            return;
        }
        ActivityUtil.init(this);
        FontUtil.init(this);
        this.config = Config.initialize(this.getResources().getAssets());
        applicationSettings = ApplicationSettings.setContext(this);
        sessionManager = SessionManager.setContext(this);
        dbContext = DbContext.init(this);
        walletStats = new WalletStats();
        httpClient = createHttpClient();
        loadProfile();

        Log.d(LOGTAG, "hosturl = " + this.config.getHostUrl());
        startService(new Intent(getApplicationContext(), TaskManagerService.class));
        boolean isBound = bindService(new Intent(getApplicationContext(), TaskManagerService.class), mConnection, Context.BIND_AUTO_CREATE);
        Log.d(LOGTAG, "TaskManagerService bound=" + isBound);
    }

    /**
     * Runs roughly in reverse order of initialize(): it unbinds before stopping the service, then
     * clears cards, the HTTP pool, the database and the session. Any exception ends the remaining
     * steps, including the field resets, and is only logged.
     */
    public void shutdown() {
        try {
            unbindService(mConnection);
            stopService(new Intent(getApplicationContext(), TaskManagerService.class));

            CardManager.clear();
            shutdownHttpClient();
            DbContext.close();
            SessionManager.getInstance().logout();

            this.config = null;

            profile = null;
            applicationSettings = null;
            sessionManager = null;
            dbContext = null;
        } catch (Exception ex) {
            Log.e(LOGTAG, "Failed to shutdown", ex);
        }
    }

    /**
     * Shutting down the connection manager closes its pooled connections. The null checks let this
     * run even when no client was ever built.
     */
    private void shutdownHttpClient() {
        HttpClient httpClient = ((WalletApplication) getApplicationContext()).getHttpClient();
        if (httpClient != null) {
            if (httpClient.getConnectionManager() != null)
                httpClient.getConnectionManager().shutdown();
        }
    }

    public ApplicationSettings getApplicationSettings() {
        return applicationSettings;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public DbContext getDbContext() {
        return dbContext;
    }

    @Override
    public void onLowMemory() {
        if(Config.instance().getBugsenseKey() != null) {
            BugSenseHandler.leaveBreadcrumb("onLowMemory - " + getMemStatsString());
        }
        super.onLowMemory();
    }

    /**
     * Produces one line of the form "memoryInfo.availMem 52428800, memoryInfo.lowMemory false,
     * memoryInfo.threshold 16777216", which the breadcrumbs include.
     */
    public String getMemStatsString() {
        String memoryStatsString = "";
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        memoryStatsString += "memoryInfo.availMem " + memoryInfo.availMem + ",";
        memoryStatsString += " memoryInfo.lowMemory " + memoryInfo.lowMemory + ",";
        memoryStatsString += " memoryInfo.threshold " + memoryInfo.threshold;
        return memoryStatsString;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(LOGTAG, "onTerminate()");
        shutdown();
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public HttpClient getHttpClient() {
        return this.httpClient;
    }

    public WalletStats getWalletStats() {
        return walletStats;
    }

    public void setWalletStats(WalletStats walletStats) {
        this.walletStats = walletStats;
    }

    /**
     * Records the activity, then, if a session is open and its display is locked, redirects to the
     * lock-out screen. Exempt screens are LockOutActivity, CheckPasswordActivity,
     * ExternalAuthPreRegistrationActivity and WalletMain, matched by exact class, plus any
     * RegistrationBaseActivity subclass. Without the exemption, LockOutActivity would try to
     * relaunch itself when it appears. While unlocked, the flag resets so the next lock can start
     * the lock-out again.
     */
    public void addVisibleActivity(Activity activity) {
        Log.d(LOGTAG, "addVisibleActivity() " + visibleActivities.size() + " :" + activity.getClass().getName());

        visibleActivities.add(new SoftReference<Activity>(activity));

        boolean displayLocked;
        if (!SessionManager.isSessionClosed()) {
            displayLocked = SessionManager.getInstance().isDisplayLocked();
        } else {
            displayLocked = false;
        }

        if (displayLocked) {
            Class<? extends Activity> clazz = activity.getClass();

            if (!clazz.equals(LockOutActivity.class) &&
                    !clazz.equals(CheckPasswordActivity.class) &&
                    !clazz.equals(ExternalAuthPreRegistrationActivity.class) &&
                    !(activity instanceof RegistrationBaseActivity) &&
                    !clazz.equals(WalletMain.class)) {

                doStartLockoutActivity(activity);
            }
        } else {
            isLockoutStarted = false;
        }
    }

    /**
     * Returns the most recently added activity that has not been collected, or null when the list
     * is empty or every reference is cleared.
     */
    public Activity getTopActivity() {
        Activity activity;
        for (int idx = visibleActivities.size() - 1; idx >= 0; idx--) {
            SoftReference<Activity> ref = visibleActivities.get(idx);
            activity = ref.get();
            if (activity != null)
                return activity;
        }
        return null;
    }

    /**
     * Matches on exact class equality, so a subclass of clazz does not match. It returns the
     * newest such activity.
     */
    public Activity getActivityByType(Class clazz) {
        Activity activity;
        for (int idx = visibleActivities.size() - 1; idx >= 0; idx--) {
            SoftReference<Activity> ref = visibleActivities.get(idx);
            activity = ref.get();
            if (activity != null && activity.getClass().equals(clazz))
                return activity;
        }
        return null;
    }

    /**
     * Removes the entry whose referent is this same instance, compared by identity, and stops
     * after the first match.
     */
    public void removeVisibleActivity(Activity activity) {
        Log.d(LOGTAG, "removeVisibleActivity() " + visibleActivities.size() + " :" + activity.getClass().getName());

        for (SoftReference<Activity> ref : visibleActivities) {
            if (activity == null) {
                visibleActivities.remove(ref);
            } else if (activity == ref.get()) {
                visibleActivities.remove(ref);
                break;
            }
        }
    }

    /**
     * Calls finish() on each activity that is still referenced; cleared entries are skipped.
     */
    public void finishVisibleActivities() {
        for (SoftReference<Activity> ref : visibleActivities) {
            Activity visibleActivity = ref.get();
            if (visibleActivity != null) visibleActivity.finish();
        }
    }

    /**
     * Acts only while some activity is listed, and passes null so the launch comes from the
     * application context.
     */
    public void startLockoutActivity() {
        if (visibleActivities.size() > 0) {
            doStartLockoutActivity(null);
        }
    }

    /**
     * True while a SecurityQuestionsSetupActivity instance is listed and not yet collected.
     */
    public boolean areSecurityQuestionsBeingSetup() {
        Activity existing = getActivityByType(SecurityQuestionsSetupActivity.class);
        return (existing != null);
    }

    /**
     * Sets the flag before launching, so calls made during the delay are ignored. With no
     * activity, it starts from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
     * With an activity, a background thread waits 500 ms and then starts the intent from that
     * activity on its UI thread. An interrupt only shortens the wait.
     */
    private void doStartLockoutActivity(final Activity activity) {
        if (!isLockoutStarted) {
            isLockoutStarted = true;
            final Intent intent = new Intent(this, LockOutActivity.class);

            if (activity == null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                activity.startActivity(intent);
                            }
                        });
                    }
                }.start();
            }

        } else {
            Log.d(LOGTAG, "doStartLockoutActivity(): Lock-out is already started. Ignoring...");
        }
    }

    private TaskManagerService taskManagerService;

    /**
     * The cast to LocalBinder means the service runs in this process. The connection fills
     * taskManagerService on connect and clears it on disconnect.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(LOGTAG, "TaskManagerService connected");
            TaskManagerService.LocalBinder binder = (TaskManagerService.LocalBinder) service;
            taskManagerService = binder.getService();
            if(Config.instance().getBugsenseKey() != null) {
                BugSenseHandler.leaveBreadcrumb("TaskManagerService connected - " + getMemStatsString());
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(LOGTAG, "TaskManagerService disconnected");
            taskManagerService = null;
            if(Config.instance().getBugsenseKey() != null) {
                BugSenseHandler.leaveBreadcrumb("TaskManagerService disconnected - " + getMemStatsString());
            }
        }
    };

    /**
     * Returns null before the service connects or after it disconnects.
     */
    public TaskManagerService getTaskManagerService() {
        return taskManagerService;
    }

    /**
     * Shared holder for a bitmap passed between activities; the holder keeps the reference until
     * it is replaced.
     */
    public Bitmap getTmpBitmap() {
        return tmpBitmapHolder;
    }

    public void setTmpBitmap(Bitmap tmpBitmap) {
        this.tmpBitmapHolder = tmpBitmap;
    }

    public Bitmap getSearchPicture() {
        return searchPicture;
    }

    public void setSearchPicture(Bitmap picture) {
        this.searchPicture = picture;
    }

    // Simple notification mechanism
    public void subscribe(BroadcastReceiver receiver) {
        // This registers with the INTENT_FILTER action, not exported (from API 33 on), so other apps
        // can't send these events. Every subscriber gets every event sent by broadcast().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.registerReceiver(receiver, new IntentFilter(INTENT_FILTER), RECEIVER_NOT_EXPORTED);
        } else {
            super.registerReceiver(receiver, new IntentFilter(INTENT_FILTER));
        }
    }

    /**
     * The receiver must have been registered through subscribe(); Android throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    public void unsubscribe(BroadcastReceiver receiver) {
        super.unregisterReceiver(receiver);
    }

    /**
     * setPackage limits delivery to receivers in this app. Callers pass -1 as extraId when they
     * have no id, and extraObject may be null.
     */
    public void broadcast(String source, int eventId, long extraId, Serializable extraObject) {
        Intent intent = new Intent(INTENT_FILTER);
        intent.setPackage(getPackageName());
        intent.putExtra(EVENT_SOURCE, source);
        intent.putExtra(EVENT_ID, eventId);
        intent.putExtra(EVENT_EXTRA_ID, extraId);
        intent.putExtra(EVENT_EXTRA_OBJECT, extraObject);
        super.sendBroadcast(intent);
    }

    public void broadcastSyncStarted() {
        broadcast(LOGTAG, EVID_SYNC_STARTED, -1, null);
    }

    /**
     * Notifies subscribers and then picks the follow-up step. For example, 0 new and 3 accepted
     * artifacts start another sync(). A result of 2 new, or of 0 new and 0 accepted, runs the
     * profile info-field sync instead. syncResult must not be null.
     */
    public void broadcastSyncCompleted(SyncResult syncResult) {
        broadcast(LOGTAG, EVID_SYNC_COMPLETED, -1, null);

        if( syncResult.nNewArtifacts == 0 && syncResult.nAcceptedArtifacts != 0 ) { // nothing new but some accepted: request another sync
            sync();
        }
        else
            syncProfileInfoFields();
    }

    /**
     * Builds the task first so the service can look for a matching one. It registers and executes
     * the task only when no match exists, and it uses taskManagerService directly.
     */
    public void syncInfoFields(IssuedCard card) {
        CardInfoSyncTask task = new CardInfoSyncTask(this, card);
        if (taskManagerService.findTask(task) == null) {
            taskManagerService.addTask(task);
            task.execute();
        }
    }

    /**
     * Same register-then-execute pattern as syncInfoFields, applied to the current in-memory
     * profile.
     */
    public void syncProfileInfoFields() {
        ProfileInfoSync task = new ProfileInfoSync(this, profile);
        if (taskManagerService.findTask(task) == null) {
            taskManagerService.addTask(task);
            task.execute();
        }
    }

    /**
     * The card's host id travels as the extra id, so receivers can find the card without an extra
     * object.
     */
    public void broadcastInfoFieldsUpdated(Card card) {
        broadcast(LOGTAG, EVID_INFO_FIELDS_UPDATED, card.getHostId(), null);
    }
    public void broadcastWeblinkBannerDownloaded(Card card) {
        broadcast(LOGTAG, EVID_BANNER_DOWNLOADED, card.getHostId(), null);
    }

    /**
     * Start sync with server for fresh cards and transactions. If sync task is already running, do nothing
     */
    public void sync() {
        Log.d(LOGTAG, "sync requested");

        // addTaskIfNotExists returns a positive id only when it added this task. Any other value
        // means a sync task is already registered, and the new one is dropped without executing.
        if (taskManagerService != null) {
            SyncTask syncTask = new SyncTask(this);
            int taskId = taskManagerService.addTaskIfNotExists(syncTask);
            if (taskId > 0) {
                syncTask.execute();
                Log.d(LOGTAG, "sync executed");
            } else {
                Log.d(LOGTAG, "sync is already running");
            }
        } else {
            Log.d(LOGTAG, "Skipping sync attempt: task service is not yet running");
        }
    }

    /**
     * Bundles the settlement details into one task and runs it only when the service holds no
     * matching task.
     */
    public void settleNotification(String notificationId, String transactionId, String fundsSourceType, String lastFourDigits, String settlementDateString, double paidAmount) {
        SettleNotificationTask task = new SettleNotificationTask(this, notificationId, transactionId, fundsSourceType, lastFourDigits, settlementDateString, paidAmount);
        if (taskManagerService.findTask(task) == null) {
            taskManagerService.addTask(task);
            task.execute();
        }
    }

    public Profile getProfile() {
        return this.profile;
    }

    /**
     * Persists the profile as JSON before replacing the in-memory copy, so loadProfile() restores
     * it on the next start. The broadcast carries the profile id as its extra object.
     */
    public void updateProfile(Profile profile) {
        // TODO: validate json before save
        ApplicationSettings.getInstance().setProfile(profile.toJSON().toString());
        this.profile = profile;

        broadcast(LOGTAG, EVID_PROFILE_UPDATED, -1, profile.getId());
    }

    /**
     * Applies fields only when they belong to the profile currently held, so results for another
     * profile are logged and dropped. On a match, it updates, persists and broadcasts, in that
     * order.
     */
    public void updateProfileInfoFields(Profile profile, BaseInfoField[] infoFields) {
        if (this.profile.getId() != profile.getId()) {
            Log.d(LOGTAG, "profile info fields updated, but profile id is not current.");
        } else {
            this.profile.setInfoFields(infoFields);
            ApplicationSettings.getInstance().setProfile(this.profile.toJSON().toString());
            Log.d(LOGTAG, "Profile info fields updated");
            broadcast(LOGTAG, EVID_PROFILE_INFO_FIELDS_UPDATED, -1, this.profile.getId());
        }
    }

    /**
     * The width is the shorter screen side in pixels, so it stays the same in both orientations.
     * The height converts dp to pixels with rounding: for example, 100 dp at density 1.5 gives 150
     * + 0.5 = 150.5, which truncates to 150.
     */
    public int[] getInfoFieldsDimensions() {
        int[] rc = new int[2];
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        float scale = this.getResources().getDisplayMetrics().density;
        rc[0] = Math.min(display.getWidth(), display.getHeight());
        rc[1] = (int) (AppConstants.INFO_VIEW_HEIGHT_DIP * scale + 0.5f);
        return rc;
    }

    /**
     * Retrieve application version
     */
    public String getAppVersion() {
        // Returns the manifest versionName, or null when the package info lookup fails.
        String rc = null;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            rc = packageInfo.versionName;
            Log.d(LOGTAG, "versionName=" + rc);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOGTAG, "Could not get PackageInfo");
        }
        return rc;
    }

}
