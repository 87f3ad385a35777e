/*
 * Acts as the process-wide entry point for a game. init builds a single instance holding the game
 * credentials, a request cache, the purchase manager, the user manager and a login-continue timer,
 * then fetches remote settings. Later callers reach that instance through get(), which throws
 * until init has run. Login, binding, customer support and policy pages are screens of
 * WGLoginActivity, opened with different intent extras, and that activity calls back here for the
 * bind listener, retryBind and activity results. Request and response log lines go through an
 * optional Handler, and release drops the activity, callbacks and timer.
 */
package com.obmevio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.annotation.VisibleForTesting;

import com.obmevio.android.api.a.ApiCallback;
import com.obmevio.android.api.b.RequestCache;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.CdnResponse;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.api.services.OnRequestListener;
import com.obmevio.android.auth.GuestIdCallback;
import com.obmevio.android.auth.account.LoginType;
import com.obmevio.android.auth.account.UserManager;
import com.obmevio.android.billing.BeforePurchaseCallback;
import com.obmevio.android.billing.PurchaseCallback;
import com.obmevio.android.event.AppEvent;
import com.obmevio.android.event.EventCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.event.LoginContinueEvent;
import com.obmevio.android.home.bind.BindResultListener;
import com.obmevio.android.utility.StringUtils;
import com.obmevio.android.widget.AlertDialogBuilder;

import okhttp3.Request;

public class WGSDK implements GuestIdCallback {

  public static final String TAG = "WGSDK";
  /**
   * The single instance: init replaces it, and get and isInit check it.
   */
  private static WGSDK instance;
  /**
   * The empty-string defaults keep these fields non-null; the test constructor never sets them.
   */
  private String gameCode = "";
  private String gameSecret = "";
  /**
   * The last server code passed to setRoleInfo, sent when the login-continue timer ends.
   */
  private String serverCode = "";
  private boolean logEnabled = false;
  private String backgroundUrl = "";
  private String startButtonBg = "";
  /**
   * The activity given to init; every screen and dialog here is started from it, and release sets
   * it to null.
   */
  private Activity activity;
  private Context appContext;
  private RequestCache requestCache;
  /**
   * Receives purchase calls and every activity result other than PLAY_SIGN_IN.
   */
  private FragmentHost purchaseManager;
  private UserManager userContext;
  private SimpleTimer loginContinueTimer;
  private EventCallback loginContinueCallback;
  private Handler requestHandler;
  /**
   * Set by openBind or by the customer-support dialog before a bind screen opens. WGLoginActivity
   * calls onBindCancel when the root bind screen is backed out.
   */
  private BindResultListener accountBindListener;
  /**
   * While false, toServerCode hands its input straight back.
   */
  private boolean multiRoleEnabled;
  /**
   * Both versions stay 0 until fetchSettings succeeds.
   */
  private int policyVersion;
  private int bulletinVersion;

  private WGSDK(Activity context,
      String gameCode,
      String gameSecret,
      String webClientId,
      int billingType,
      String publicKey) {
    // Both credentials are required, and TextUtils.isEmpty rejects null as well as empty, before
    // any state is built.
    if (TextUtils.isEmpty(gameCode)
        || TextUtils.isEmpty(gameSecret)) {
      throw new IllegalArgumentException("WGSDK require args to run");
    }
    if (context == null) {
      throw new NullPointerException("WGSDK require context to run");
    }
    Log.d(TAG, "version en.1.0.1-");
    this.activity = context;
    this.gameCode = gameCode;
    this.gameSecret = gameSecret;
    // The cache, API client and user manager get the application context; only the purchase
    // manager receives the activity itself.
    appContext = context.getApplicationContext();
    requestCache = new RequestCache(appContext);
    ApiClient.init(appContext);
    purchaseManager = new FragmentHost(context, billingType, publicKey);
    userContext = new UserManager(appContext, webClientId);
    // Runs only after startLoginTimer finds a daily login due; setLoginContinue can change when it
    // ends.
    loginContinueTimer = new SimpleTimer(600L);
    // When the timer ends, a LoginContinueEvent is sent for the server code last given to
    // setRoleInfo.
    loginContinueTimer.setOnEndListener(new SimpleTimer.OnEndListener() {
      @Override
      public void onEnd() {
        // Stored only when the event succeeds, so a failed send keeps the previous value.
        final String today = StringUtils.getTodayDate();
        new LoginContinueEvent(serverCode, today)
            .execute(new EventCallback() {
              @Override
              public void onEventResponse(EventError error) {
                if (error == null) {
                  userContext.setLoginContinue(today);
                }
                // The game's callback, when set, sees the result whether it is a success or a
                // failure.
                if (loginContinueCallback != null) {
                  loginContinueCallback.onEventResponse(error);
                }
              }
            });
      }
    });
    // Settings load asynchronously, so debug mode, the log flag and both versions keep their
    // defaults until the response arrives.
    fetchSettings();
  }

  /**
   * Test-only: sets just the context and ApiClient, leaving every other field null or default.
   */
  private WGSDK(Context context) {
    appContext = context;
    ApiClient.init(appContext);
  }

  public static WGSDK init(Activity context,
      String gameCode,
      String gameSecret,
      String webClientId) {
    // Defaults: billingType 0 and an empty publicKey.
    return init(context, gameCode, gameSecret, webClientId, 0, "");
  }

  public static WGSDK init(Activity context,
      String gameCode,
      String gameSecret,
      String webClientId,
      int billingType,
      String publicKey) {
    // Re-initialising releases the previous purchase manager first; the rest of the old instance,
    // including its timer and listeners, is simply replaced.
    if (instance != null) {
      instance.purchaseManager.release();
    }
    instance = new WGSDK(context, gameCode, gameSecret, webClientId, billingType, publicKey);
    return instance;
  }

  @VisibleForTesting
  public static WGSDK init(Context context) {
    // Replaces any existing instance without releasing it.
    instance = new WGSDK(context);
    return instance;
  }

  public static WGSDK get() {
    if (instance == null) {
      throw new NullPointerException("WGSDK need init");
    }
    return instance;
  }

  public static boolean isInit() {
    // Unlike get(), this logs and returns false instead of throwing.
    if (instance == null) {
      Log.e(TAG, "WGSDK need init, please init ");
      return false;
    } else {
      return true;
    }
  }

  @VisibleForTesting
  public WGSDK setRequestCache(RequestCache requestCache) {
    this.requestCache = requestCache;
    return this;
  }

  @VisibleForTesting
  public WGSDK setWgActivity(FragmentHost purchaseManager) {
    this.purchaseManager = purchaseManager;
    return this;
  }

  public String getGameCode() {
    return gameCode;
  }

  public String getGameSecret() {
    return gameSecret;
  }

  public UserManager getUserContext() {
    return userContext;
  }

  /**
   * The shorter overloads fill the missing account, password and start-button background with
   * empty strings.
   */
  public void login(String background, int requestCode) {
    login(background, requestCode, "", "", "");
  }

  public void login(String background, int requestCode, String startButtonBg) {
    login(background, requestCode, "", "", startButtonBg);
  }

  public void login(String background, int requestCode, String account, String password) {
    login(background, requestCode, account, password, "");
  }

  public void login(String background, int requestCode, String account, String password,
      String startButtonBg) {
    // backgroundUrl is kept so later bind and web screens reuse the same background.
    this.backgroundUrl = background;
    Intent intent = new Intent(activity, WGLoginActivity.class);
    intent.putExtra(WGLoginActivity.EXTRA_BACKGROUND, background);
    this.startButtonBg = startButtonBg;
    // A non-empty account makes WGLoginActivity open the e-mail form, prefilled, over quick login.
    intent.putExtra(WGLoginActivity.EXTRA_ACCOUNT, account);
    intent.putExtra(WGLoginActivity.EXTRA_PASSWORD, password);
    // The caller's activity receives the result under requestCode, with the ApiResponse stored
    // under EXTRA_RESPONSE.
    activity.startActivityForResult(intent, requestCode);
  }

  public void logout() {
    userContext.logout();
  }

  public void logEvent(AppEvent event, EventCallback callback) {
    event.execute(callback);
  }

  public void useMultiRole() {
    Log.d(TAG, "use multi role");
    multiRoleEnabled = true;
  }

  @Override
  public void setGuestId(String guestId) {
    // Stores the guest ID as the current Guest user, with an empty third value.
    userContext.setUser(LoginType.Guest, guestId, "");
  }

  @SuppressLint("NewApi")
  void handleActivityResult(int requestCode, int resultCode, Intent intent) {
    // Receives every result WGLoginActivity gets except PLAY_SIGN_IN.
    purchaseManager.handleActivityResult(requestCode, resultCode, intent);
  }

  void startLoginTimer() {
    // The timer starts only when the user manager reports that a daily login is still required.
    if (userContext.isDailyLoginRequired()) {
      loginContinueTimer.start();
    }
  }

  void stopLoginTimer() {
    loginContinueTimer.stop();
  }

  public void setLoginContinue(long seconds) {
    loginContinueTimer.setFinishSeconds(seconds);
  }

  public void setOnTickListener(SimpleTimer.OnTickListener listener) {
    loginContinueTimer.setOnTickListener(listener);
  }

  public void setLoginContinueCallback(EventCallback loginContinueCallback) {
    this.loginContinueCallback = loginContinueCallback;
  }

  public void setOnRequestListener(OnRequestListener listener) {
    // A new Handler binds to the calling thread's looper, so the listener runs on that thread; a
    // later call replaces the previous listener.
    this.requestHandler = new RequestLogHandler(listener);
  }

  public void logRequest(String message) {
    if (requestHandler != null) {
      // what 0 marks a request and 1 a response; messages are dropped while no listener is set.
      requestHandler.sendMessage(requestHandler.obtainMessage(0, message));
    }
  }

  public void logResponse(String message) {
    if (requestHandler != null) {
      requestHandler.sendMessage(requestHandler.obtainMessage(1, message));
    }
  }

  public void toServerCode(final String serverCodeOrIp, final String roleId,
      final ApiCallback<String> callback) {
    // The lookup happens only in multi-role mode with a non-empty role ID. For example, with
    // multi-role on and the pair ("s1", "r9") already mapped, the stored code is returned without
    // a request.
    if (multiRoleEnabled && !TextUtils.isEmpty(roleId)) {
      final Pair<String, String> roleKey = new Pair<>(serverCodeOrIp, roleId);
      // A cache hit calls back before toServerCode returns; a miss calls back later, from the
      // request.
      if (userContext.getRoleIdMap().containsKey(roleKey)) {
        Log.d(TAG, "toServerCode containsKey");
        callback.onSuccess(userContext.getRoleIdMap().get(roleKey));
        return;
      }
      ApiCallback<ApiResponse> serverCodeCallback = new ApiCallback<ApiResponse>() {
        @Override
        public void onSuccess(ApiResponse response) {
          handleResponse(response);
        }

        public void handleResponse(ApiResponse response) {
          String code = response.getData().getServerCode();
          // The fetched code is stored under the (server, role) pair, so later calls hit the
          // cache.
          userContext.putRoleId(roleKey, code);
          Log.d(TAG, "toServerCode getKey");
          callback.onSuccess(code);
        }

        @Override
        public void onFailed(EventError error) {
          callback.onFailed(error);
        }
      };
      ApiClient.getInstance()
          .getAccountApi()
          .getServerCode("", serverCodeOrIp, roleId)
          .enqueue(serverCodeCallback);
    } else {
      callback.onSuccess(serverCodeOrIp);
    }
  }

  public void retryBind() {
    // Reopens the bind screen without openBind's isAccountBound check and keeps the current bind
    // listener.
    startBindActivity();
  }

  public String getStartButtonBg() {
    return startButtonBg;
  }

  public void openBind() {
    // When isAccountBound is true, only the already-bound notice is shown and no bind screen
    // opens.
    if (userContext.isAccountBound()) {
      new AlertDialogBuilder(activity)
          .setLayout(R.layout.alert_dialog_vertical_btn_layout)
          .setTitle(getString(R.string.wgstring_reminder))
          .setMessage(getString(R.string.wgstring_already_bind))
          .setPositiveButton(getString(R.string.wgstring_close), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
          })
          .show();
    } else {
      // A successful bind does nothing here; a cancelled bind shows a short failure toast.
      accountBindListener = new BindResultListener() {
        @Override
        public void onBindSuccess() {

        }

        @Override
        public void onBindCancel() {
          Toast.makeText(appContext, "bind account failed", Toast.LENGTH_SHORT).show();
        }
      };
      startBindActivity();
    }
  }

  public void setStartButtonBg(String startButtonBg) {
    this.startButtonBg = startButtonBg;
  }

  public void setBeforePurchaseCallback(final BeforePurchaseCallback beforePurchaseCallback) {
    purchaseManager.setBeforePurchaseCallback(beforePurchaseCallback);
  }

  public void setPurchaseCallback(final PurchaseCallback callback) {
    purchaseManager.setPurchaseCallback(callback);
  }

  public void initialPurchaseFlow(final String serverCode,
      final String roleId,
      final String roleName,
      String sku) {
    // Without an explicit type, purchases use "inapp".
    initialPurchaseFlow(serverCode, roleId, roleName, sku, "inapp");
  }

  public void initialPurchaseFlow(final String serverCode,
      final String roleId,
      final String roleName,
      String sku,
      final String type) {
    purchaseManager.launchPurchase(serverCode, roleId, roleName, sku, type);
  }

  public void initialPurchaseFlow(final String serverCode,
      final String roleId,
      final String roleName,
      String sku,
      final String type,
      String gameInfo) {
    purchaseManager.launchPurchase(serverCode, roleId, roleName, sku, type, gameInfo);
  }

  /**
   * Thin pass-throughs to the request cache: store, remove by tag, schedule its run, or clear it.
   */
  public void storeCache(Request request) {
    requestCache.store(request);
  }

  public void deleteCache(Object tag) {
    requestCache.remove(tag);
  }

  public void loadCache() {
    requestCache.scheduleRun();
  }

  public void clearCache() {
    requestCache.clearCache();
  }

  public boolean isEnableLog() {
    return logEnabled;
  }

  /**
   * Static, so it can run before init; a later fetchSettings response overrides it with the
   * server's env.
   */
  public static void useDebugMode(boolean useDebug) {
    ApiClient.setDebugMode(useDebug);
  }

  private void fetchSettings() {
    // Requests the version config for this game code; the response drives debug mode, cache
    // clearing, the log flag and both versions.
    ApiClient.getInstance()
        .getCdnApi()
        .getVersionConfig(gameCode, "en.1.0.1")
        .enqueue(new ApiCallback<CdnResponse>() {
          @Override
          public void onSuccess(CdnResponse response) {
            handleSettings(response);
          }

          public void handleSettings(CdnResponse response) {
            // A missing env, or any env other than the expected hash, forces release mode.
            if (response.getEnv() != null && isDebugEnv(response.getEnv())) {
              ApiClient.setDebugMode(true);
              Log.e(TAG, "with debug");
            } else {
              Log.e(TAG, "with release");
              ApiClient.setDebugMode(false);
            }
            // The server's role-ID map is handed to the user manager to clear stale entries.
            userContext.clearStaleRoleIds(response.getCache().getRoleIdMap());
            // The cache is cleared only when the server's purchase value is newer: 200 against a
            // last purchase time of 150 clears it, and equal values keep it.
            if (response.getCache().getPurchase() > userContext.getLastPurchaseTime()) {
              clearCache();
            }
            logEnabled = response.isLog();
            policyVersion = response.getPolicyVersion();
            bulletinVersion = response.getBulletinVersion();
          }

          @Override
          public void onFailed(EventError error) {
            // On failure every setting keeps its current value: the debug mode already set,
            // logging off, and both versions at 0.
            Log.e(TAG, "Settings of gameCode not found.");
          }
        });
  }

  // The environment is debug when it matches the MD5 of the version and game secret
  private boolean isDebugEnv(String env) {
    return StringUtils.md5("en.1.0.1." + gameSecret + ".dev").equals(env);
  }

  public int getPolicyVersion() {
    return policyVersion;
  }

  public int getBulletinVersion() {
    return bulletinVersion;
  }

  public String getString(@StringRes int id) {
    return appContext.getString(id);
  }

  public boolean hasPurchaseCache() {
    return requestCache.hasPending();
  }

  /**
   * Offers to bind first. A successful bind calls openCSWeb again, which re-checks the account
   * before opening the page; "next time" opens the page without binding.
   */
  private void showCustomerSupportDialog(final String serverCodeOrIp, final String roleId,
      final String roleName) {
    new AlertDialogBuilder(activity)
        .setLayout(R.layout.alert_dialog_vertical_btn_layout)
        .setTitle(getString(R.string.wgstring_reminder))
        .setMessage(getString(R.string.wgstring_customer_support))
        .setPositiveButton(getString(R.string.wgstring_bind_account),
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                accountBindListener = new BindResultListener() {
                  @Override
                  public void onBindSuccess() {
                    openCSWeb(serverCodeOrIp, roleId, roleName);
                  }

                  @Override
                  public void onBindCancel() {
                    Toast.makeText(appContext, "bind account failed", Toast.LENGTH_SHORT).show();
                  }
                };
                startBindActivity();
              }
            })
        .setNegativeButton(getString(R.string.wgstring_bind_next_time),
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                openCSActivity(serverCodeOrIp, roleId, roleName);
              }
            })
        .show();
  }

  /**
   * Started with startActivity, so no result returns here; outcomes arrive through
   * accountBindListener and the activity's setBindResult.
   */
  private void startBindActivity() {
    Intent intent = new Intent(activity, WGLoginActivity.class);
    intent.putExtra(WGLoginActivity.EXTRA_BACKGROUND, backgroundUrl);
    intent.putExtra(WGLoginActivity.EXTRA_BIND, true);
    activity.startActivity(intent);
  }

  public void openCSWeb(final String serverCodeOrIp, final String roleId, final String roleName) {

    // isObmeVioAccount or already-bound accounts go straight to the page; all others are asked to
    // bind first.
    if (getUserContext().isObmeVioAccount() || getUserContext().isAccountBound()) {
      openCSActivity(serverCodeOrIp, roleId, roleName);
    } else {
      showCustomerSupportDialog(serverCodeOrIp, roleId, roleName);
    }
  }

  private void openCSActivity(final String serverCodeOrIp, final String roleId,
      final String roleName) {
    // The role details travel as extras that WGLoginActivity passes to WebViewFragment.
    Intent intent = new Intent(activity, WGLoginActivity.class);
    intent.putExtra(WGLoginActivity.EXTRA_BACKGROUND, backgroundUrl);
    intent.putExtra(WGLoginActivity.EXTRA_CS, true);
    intent.putExtra("role_name", roleName);
    intent.putExtra("role_id", roleId);
    intent.putExtra("server_code", serverCodeOrIp);
    activity.startActivity(intent);
  }

  public void openPrivacyPolicy() {
    // Uses the cs-mode web screen; exit_action and type are passed on to WebViewFragment.
    Intent intent = new Intent(activity, WGLoginActivity.class);
    intent.putExtra(WGLoginActivity.EXTRA_BACKGROUND, backgroundUrl);
    intent.putExtra(WGLoginActivity.EXTRA_CS, true);
    intent.putExtra("exit_action", true);
    intent.putExtra("type", "Privacy Policy");
    activity.startActivity(intent);
  }

  public void openTermsOfService() {
    Intent intent = new Intent(activity, WGLoginActivity.class);
    intent.putExtra(WGLoginActivity.EXTRA_BACKGROUND, backgroundUrl);
    intent.putExtra(WGLoginActivity.EXTRA_CS, true);
    intent.putExtra("exit_action", true);
    intent.putExtra("type", "Terms of Service");
    activity.startActivity(intent);
  }

  public void setRoleInfo(String serverCode, String roleId, String roleName) {
    // Only the server code is kept; the login-continue event sends it.
    this.serverCode = serverCode;
  }

  public boolean isBulletin() {
    return false;
  }

  /**
   * The instance itself is kept, so get() still succeeds; calls that need the activity or the
   * timer require a fresh init.
   */
  public void release() {
    if (purchaseManager != null) {
      purchaseManager.release();
    }
    activity = null;
    loginContinueCallback = null;
    loginContinueTimer = null;
    requestHandler = null;
  }

  public BindResultListener getAccountBindListener() {
    return accountBindListener;
  }

  public void setAccountBindListener(BindResultListener accountBindListener) {
    this.accountBindListener = accountBindListener;
  }

  /**
   * Passes request and response log lines to the listener on the handler's looper thread.
   */
  private static class RequestLogHandler extends Handler {

    private OnRequestListener listener;

    RequestLogHandler(OnRequestListener listener) {
      this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
      // Any other what value is ignored.
      switch (msg.what) {
        case 0:
          listener.onRequest((String) msg.obj);
          break;
        case 1:
          listener.onResponse((String) msg.obj);
          break;
      }
    }
  }
}
