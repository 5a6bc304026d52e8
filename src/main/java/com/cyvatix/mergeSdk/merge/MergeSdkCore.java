/*
 * Runs a single shared SDK core that sits between the game and its login and pay backends. init2
 * loads config and developer info, initWithActivity binds the activity and, after optional runtime
 * permissions, initSdk fetches the init response in the background and initializes the plugins.
 * Activity lifecycle calls are queued as tasks and replayed once onInitSuccess sets initSuccess,
 * so events that arrive before init are kept. Login, pay, logout and extra-data calls are routed
 * to the channel helpers or to plgUser/plgPay depending on sdkChannelId and channelId, with
 * checkAccountPwd selecting a saved-account flow. Results reach the game through the one
 * registered IListener.
 */
package com.cyvatix.mergeSdk.merge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.cyvatix.mergeSdk.merge.channel.ChannelLoginHelper;
import com.cyvatix.mergeSdk.merge.channel.ChannelPayHelper;
import com.cyvatix.mergeSdk.merge.task.TaskCallback;
import com.cyvatix.mergeSdk.merge.task.TaskQueue;
import com.cyvatix.mergeSdk.merge.log.LogUtil;
import com.cyvatix.mergeSdk.merge.login.LoginDialog;
import com.cyvatix.mergeSdk.merge.login.LoginInfo;
import com.cyvatix.mergeSdk.merge.param.OrderParams;
import com.cyvatix.mergeSdk.merge.param.PayParams;
import com.cyvatix.mergeSdk.merge.param.SDKParams;
import com.cyvatix.mergeSdk.merge.param.ShareParams;
import com.cyvatix.mergeSdk.merge.param.UserExtraData;
import com.cyvatix.mergeSdk.merge.plugin.PluginManager;
import com.cyvatix.mergeSdk.merge.plugin.ShareManager;
import com.cyvatix.mergeSdk.merge.plugin.plgPay;
import com.cyvatix.mergeSdk.merge.plugin.plgUser;
import com.cyvatix.mergeSdk.merge.utils.AdTracker;
import com.cyvatix.mergeSdk.merge.verify.SDKToken;
import com.cyvatix.mergeSdk.merge.verify.VerifyApi;
import com.cyvatix.sdk.pay.CyvaTixPayListener;
import com.cyvatix.sdk.pay.CyvaTixPaySDK;
import com.cyvatix.sdk.pay.inner.base.LoginResult;
import com.cyvatix.sdk.permission.Action;
import com.cyvatix.sdk.permission.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MergeSdkCore {
    private Activity activity;
    private Bundle metaBundle;
    private String appId;
    private String appKey;
    private String channelId;
    /**
     * Both ids stay "0" until a successful login; userId is parsed with Integer.parseInt when
     * orders are built, so it must always hold a decimal integer.
     */
    private String sdkUserId = "0";
    private String userId = "0";
    private SDKToken sdkToken = null;
    private SDKParams sdkParams;
    private static MergeSdkCore instance;
    private List<IListener> listeners;
    private String initResponse; // 初始化响应数据
    private String lastOrderSign = null; // 最后一笔下单结果
    /**
     * Holds the order id from the last successful order response in pay2; onPaySuccess reports
     * this value, so it stays empty when no order was requested.
     */
    private String orderId = "";
    /**
     * These three values are filled from the login token extension in saveAccount and from the pay
     * extension in startPay; when all three are empty, the saved-account pay path uses the plugin
     * instead of the external pay SDK.
     */
    private String cpAppId = "";
    private String cpLoginKey = "";
    private String cpPayKey = "";
    /**
     * Value 2 combined with a channelId other than "2" routes calls to channelLogin and
     * channelPay; it is set from the init response and overwritten by doPluginLogin and by the
     * quick login in onInitSuccess.
     */
    private int sdkChannelId = 0;
    private String sdkVersion = "";
    private boolean initSuccess = false; // 是否已经初始化成功
    private boolean loggedIn = false;
    /**
     * Set by an explicit logout or a failed saved-account login; login2 then skips the saved
     * credentials and goes to the login dialog or the channel login.
     */
    private boolean loggedOut = false;
    /**
     * Decides in payByPlugin whether plgPay or channelPay takes the payment; it becomes true only
     * in doPluginLogin and is cleared by handleLogout.
     */
    private boolean pluginLoggedIn = false;
    /**
     * Nothing in this class sets it back to false, so once an update URL is seen, login2 keeps
     * showing the update dialog instead of logging in.
     */
    private boolean hasUpdate = false;
    /**
     * "1" switches login, logout and pay to the saved-account flow; it comes from the init
     * response only for channel "15" or from the quick login, and doPluginLogin resets it to "0".
     */
    private String checkAccountPwd = "0";
    private boolean showLog = false;
    /**
     * Saved credentials used by loginWithSavedAccount; they come from the init response, the login
     * token extension or shared preferences.
     */
    String username = "";
    String password = "";
    private String updateUrl;
    String initErrorMsg = "初始化错误";

    /**
     * Holds lifecycle callbacks; each forwarder adds its task and runs the queue only when
     * initSuccess is true, and onInitSuccess runs it once more, so calls made before init are
     * replayed in order.
     */
    TaskQueue taskQueue = new TaskQueue();
    private ChannelLoginHelper channelLogin;
    private ChannelPayHelper channelPay;
    private LoginDialog loginDialog;
    private UpdateDialog updateDialog;
    /**
     * Bound to the main looper, so anything posted through runOnMainThread runs on the UI thread
     * whatever thread calls in.
     */
    private Handler mainHandler;

    private MergeSdkCore() {
        this.listeners = new ArrayList<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates the shared instance lazily on the first call; every piece of SDK state lives on that
     * one object.
     */
    public static MergeSdkCore getInstance() {
        if (instance == null) {
            instance = new MergeSdkCore();
        }
        return instance;
    }


    /**
     * Reuses one dialog and shows it only if it is not already visible, so repeated calls from
     * login2 and parseInitResponse do not stack dialogs.
     */
    private void showUpdateDialog() {
        if (updateDialog == null) updateDialog = new UpdateDialog(activity, updateUrl);
        if (!updateDialog.isShowing()) updateDialog.show();
    }

    /**
     * Shown by every guarded entry point while init has not succeeded; retry restarts initSdk and
     * exit finishes the activity and ends the process, and it needs a non-null activity as the
     * dialog context.
     */
    private void showInitErrorDialog() {
        LogUtil.e("context:" + activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("错误");
        builder.setMessage("未初始化成功:" + initErrorMsg);
        builder.setCancelable(true);
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                initSdk();
            }
        });
        builder.setNeutralButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
                System.exit(0);
            }
        });
        builder.show();
    }

    /**
     * plgUser and plgPay are always initialized, the channel helpers only on the channel path
     * (sdkChannelId 2 and channelId not "2"); any exception is caught and printed so a failing
     * plugin does not escape the init callback.
     */
    private void initPlugins() {
        try {
            plgUser.getInstance(this.activity).init(this.activity);
            plgPay.getInstance(this.activity).init(this.activity);
            if ((sdkChannelId == 2) && !"2".equals(channelId)) {
                LogUtil.i("initPlg......");
                channelLogin.init(this.activity);
                channelPay.init(this.activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * init2 must run first, because metaBundle is read here without a null check. A different,
     * previously bound activity is finished before being replaced, and onCreate2 then queues the
     * plugin onCreate until init succeeds.
     */
    public void initWithActivity(Activity act, Boolean showlog) {

        if ((this.activity != null) && !this.activity.equals(act)) {
            Log.d("MergeSDK",
                    "Warning!Reduplicate game activity was detected.Activity will finish immediately!");
            this.activity.finish();// 结束重复的游戏activity
        }
        this.activity = act;
        this.onCreate2(this.activity);

        // 是否输出日志
        showLog = metaBundle.getBoolean("SHOW_LOG", showlog);
        Log.e("MergeSDK", showLog + "");
        // 是否启动权限申请
        boolean requestPermission = metaBundle.getBoolean("REQUEST_PERMISSION",
                true);
        Log.e("MergeSDK", requestPermission + "");
        // Init starts at once when the permission request is turned off or both permissions are
        // already held; a denial or a rationale finishes the activity and ends the process, so
        // init never runs without them.
        if (!requestPermission) {
            initSdk();
        } else {
            // 进行权限申请操作
            final String[] permissions = { android.Manifest.permission.READ_PHONE_STATE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
            if (PermissionUtils.hasPermissions(act, permissions)) {
                initSdk();
            } else {
                PermissionUtils.with(act).runtime().permission(permissions)
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                LogUtil.d("onGranted");
                                for (String permission : permissions) {
                                    // CP中添加需要进行被赋予权限后的操作
                                }
                                initSdk();
                            }
                        }).onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> permissions) {
                                LogUtil.d("onDenied");
                                for (String permission : permissions) {
                                    // CP中添加被拒绝赋予权限后的提示和操作
                                }
                                activity.finish();
                                System.exit(0);
                            }
                        }).onRationale(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> data) {
                                LogUtil.d("onRationale");
                                for (String permission : data) {
                                    // CP中添加需要被赋予权限时的提示和操作
                                }

                                activity.finish();
                                System.exit(0);
                            }
                        }).start();
            }
        }

    }

    /**
     * Loads the config, sets appId, appKey and channelId through setDeveloperInfo, reads the meta
     * bundle and builds both channel helpers; the context must be an Activity because of the
     * casts.
     */
    public void init2(Context context, String appId, String appKey) {
        SdkConfigHelper.getInstance().load(context);
        this.sdkParams = SdkConfigHelper.getInstance().getSdkParams(context);
        this.setDeveloperInfo(appId, appKey, this.sdkParams);
        this.metaBundle = SdkConfigHelper.getInstance().getMetaBundle(context);
        // sdkParams is assigned above before setDeveloperInfo runs, which matters because
        // setDeveloperInfo reads channelId from the field rather than from its argument.
        this.channelLogin = new ChannelLoginHelper((Activity) context);
        this.channelPay = new ChannelPayHelper((Activity) context);
    }

    public void onNewIntent2(final Intent intent) {
        // Intents are dropped when no activity is bound yet; otherwise the plugin call waits in
        // the queue until init succeeds.
        if (activity != null) {
            this.taskQueue.add(new TaskCallback() {
                @Override
                public void run() {
                    LogUtil.d("onNewIntent!!!");
                    plgUser.getInstance(activity).onNewIntent(intent);
                }
            });
            if (this.initSuccess) {
                this.taskQueue.runAll();
            }
        }
    }

    public void onConfigurationChanged2(final Configuration newConfig) {
        this.taskQueue.add(new TaskCallback() {
            @Override
            public void run() {
                LogUtil.d("wdonConfigurationChanged!!!");
                plgUser.getInstance(activity).onConfigurationChanged(newConfig);
            }
        });
        if (this.initSuccess) {
            this.taskQueue.runAll();
        }
    }

    public void onSaveInstanceState2(final Bundle outState) {
        this.taskQueue.add(new TaskCallback() {
            @Override
            public void run() {
                LogUtil.d("wdonSaveInstanceState!!!");
                plgUser.getInstance(activity).onSaveInstanceState(outState);
            }
        });
        if (this.initSuccess) {
            this.taskQueue.runAll();
        }
    }

    /**
     * Keeps only the first non-null listener: once the list holds one entry, every later listener
     * is ignored, even a different one.
     */
    public void addListener(IListener listener) {
        if (!this.listeners.contains(listener) && (this.listeners.size() == 0)
                && (listener != null)) {
            this.listeners.add(listener);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public String signOrder(OrderParams data) {
        String result = null;
        if (!this.initSuccess) {
            showInitErrorDialog();
        } else {
            data.setUid(Integer.parseInt(this.userId));
            lastOrderSign = VerifyApi.requestOrder(data);
            result = lastOrderSign;
        }
        return result;
    }

    @SuppressLint("StaticFieldLeak")
    public void initSdk() {
        LogUtil.d("GameVersion:" + this.getGameVersion());
        LogUtil.d("initSDK:" + this.initSuccess);
        if (!this.initSuccess) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return VerifyApi.requestInit();
                }

                @Override
                protected void onPostExecute(Object result) {
                    String response = (String) result;
                    // A failed check goes through onResult2 with -10, which stores initErrorMsg
                    // for the error dialog and tells the listener.
                    if (!checkInitResult(response)) {
                        LogUtil.e("init faile." + initErrorMsg);
                        initSuccess = false;
                        onResult2(-10, initErrorMsg);
                    } else {
                        initResponse = response;
                        // parseInitResponse may also show the update dialog and start the ad
                        // tracker before the plugins are initialized.
                        sdkChannelId = parseInitResponse(response);

                        // 初始化插件
                        initPlugins();
                    }
                }
            }.execute();
        }
    }

    public void onActivityResult2(final int requestCode, final int resultCode, final Intent data) {
        if (activity != null) {
            this.taskQueue.add(new TaskCallback() {
                @Override
                public void run() {
                    LogUtil.d("onActivityResult!!!");
                    plgUser.getInstance(activity)
                            .onActivityResult(requestCode, resultCode, data);
                }
            });
            if (this.initSuccess) {
                this.taskQueue.runAll();
            }
        }
    }

    /**
     * Every result is toasted and forwarded to the listener; code -10 additionally marks init as
     * failed and keeps the message that showInitErrorDialog displays on the next guarded call.
     */
    public void onResult2(int code, String msg) {
        showToast(msg);
        if (code == -10) {
            this.initSuccess = false;
            this.initErrorMsg = msg;
            LogUtil.e("init faile!!!" + initErrorMsg);
        }
        for (IListener listener : this.listeners) {
            listener.onResult(code, msg);
        }
    }

    public void onRequestPermissionsResult2(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        this.taskQueue.add(new TaskCallback() {
            @Override
            public void run() {
                LogUtil.d("wdonRequestPermissionsResult!!!");
                plgUser.getInstance(activity).onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        });
        if (this.initSuccess) {
            this.taskQueue.runAll();
        }
    }

    /**
     * Called from initWithActivity, so the plugin onCreate is queued before init starts and
     * replayed when onInitSuccess runs the queue.
     */
    public void onCreate2(final Activity activity) {
        Log.d("MergeSDK", "onCreate:" + activity);
        this.taskQueue.add(new TaskCallback() {
            @Override
            public void run() {
                LogUtil.d("onCreate!!!");
                plgUser.getInstance(activity).onCreate(activity);
            }
        });
        if (this.initSuccess) {
            this.taskQueue.runAll();
        }
    }

    public void realNameRegister2() {
        if (!this.initSuccess) {
            showInitErrorDialog();
        } else {
            this.runOnMainThread(new Runnable() {
                public void run() {
                    plgUser.getInstance(activity).realNameRegister();
                }
            });
        }
    }


    public SDKParams getSdkParams() {
        return sdkParams;
    }

    public void onRestart2(final Activity activity) {
        this.taskQueue.add(new TaskCallback() {
            @Override
            public void run() {
                LogUtil.d("onRestart!!!");
                plgUser.getInstance(activity).onRestart(activity);
            }
        });
        if (this.initSuccess) {
            this.taskQueue.runAll();
        }
    }

    /**
     * The ad tracker resumes only after init. On the channel path the helper is called directly
     * and the queue is bypassed; otherwise the plugin onResume is queued like the other lifecycle
     * calls.
     */
    public void onResume2(final Activity activity) {
        if (this.activity != null) {
            if (initSuccess) {
                AdTracker.getInstance().onResume();
            }
            if ((this.sdkChannelId == 2) && !"2".equals(this.channelId)) {
                this.channelLogin.onResume(activity);
            } else {
                this.taskQueue.add(new TaskCallback() {
                    @Override
                    public void run() {
                        LogUtil.d("onResume!!!");
                        plgUser.getInstance(activity).onResume(activity);
                    }
                });
                if (this.initSuccess) {
                    this.taskQueue.runAll();
                }
            }
        }
    }

    /**
     * Guard order is init, then login, then a non-zero ratio; the first failing guard reports and
     * stops. With needOrder, the server order id and extension are copied into params before
     * startPay, and without it the params go to startPay as given.
     */
    public void pay2(final PayParams params, boolean needOrder) {
        if (!this.initSuccess) {
            showInitErrorDialog();
        } else if (!this.loggedIn) {
            this.onResult2(-40, "用户未登录");
        } else if (params.getRatio() == 0) {
            this.onResult2(-40, "ratio不能是0");
        } else {
            if (needOrder) {
                // On the main thread it restarts itself on a new thread and returns, so the order
                // request and its parsing happen off the UI thread and the outcome reaches the
                // caller only through the listener.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            pay2(params, true);
                        }
                    }).start();
                    return;
                }
                // 获取订单
                String result = this.signOrder(this.buildOrderParams(params));

                // signOrder returns null only when init has not succeeded, since it otherwise
                // returns whatever requestOrder gave back.
                if (result == null) {
                    LogUtil.e("获取订单失败,result:" + result);
                    this.onResult2(-50, "获取订单失败,result:" + result);
                    return;
                }

                try {
                    JSONObject jo = new JSONObject(result);

                    JSONObject state = jo.optJSONObject("state");
                    JSONObject data = jo.optJSONObject("data");

                    // Success needs state.code equal to 1; a missing code reads as 0 and, like any
                    // other value, is reported to the listener as -50.
                    int code = state.optInt("code", 0);

                    if (code != 1) {
                        String msg = state.optString("msg", "获取订单失败");
                        this.onResult2(-50, "获取订单失败");
                        LogUtil.e("获取订单失败. state = " + code + "; msg = " + msg);
                        return;
                    } else {
                        LogUtil.e("获取订单成功,result:" + result);
                        // orderId is also kept on this object so that onPaySuccess can report it
                        // once the payment completes.
                        this.orderId = data.optString("orderID");
                        String extension = data.optString("extension");
                        params.setOrderID(orderId);
                        params.setExtension(extension);
                    }
                } catch (JSONException e) {
                    LogUtil.e("获取订单异常,result:" + result);
                    e.printStackTrace();
                    this.onResult2(-50, "获取订单失败");
                    return;
                }
            }

            this.startPay(params);
        }
    }


    public void share(final ShareParams shareParams) {
        if (!this.initSuccess) {
            showInitErrorDialog();
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ShareManager.getInstance().share(shareParams);
                }
            });
        }
    }

    /**
     * mainHandler is created in the constructor and never cleared, so posting to it is the path
     * taken; the activity fallback would apply only if it were null.
     */
    public void runOnMainThread(Runnable runnable) {
        if (mainHandler != null) {
            mainHandler.post(runnable);
        } else if (activity != null) {
            this.activity.runOnUiThread(runnable);
        }
    }

    /**
     * Strips every backslash and unwraps objects that were sent as quoted strings, for example
     * {"data":"{\"a\":1}"} becomes {"data":{"a":1}}, so nested data can be read with
     * optJSONObject. When the code is not 1 or parsing fails, it returns sdkChannelId unchanged.
     */
    private int parseInitResponse(String result) {
        String fixedJson = result.replaceAll("\\\\", "").replaceAll("\"\\{", "\\{")
                .replaceAll("\\}\"", "\\}");
        try {
            JSONObject root = new JSONObject(fixedJson);
            int code = root.optJSONObject("state").optInt("code", 0);
            if (code == 1) {
                JSONObject data = root.optJSONObject("data");
                sdkChannelId = data.optInt("sdkChannelID", 0);
                // The saved-account flag is taken from the response only for channel "15"; other
                // channels keep "0".
                if("15".equals(channelId)){
                    checkAccountPwd=data.optString("isCheckAccountPwd","0");
                }
                updateUrl = data.optString("updateURL", "");
                username = data.optString("user", "");
                password = data.optString("pwd", "");


                JSONObject ad = data.optJSONObject("adExtension");
                // The ad tracker is initialized only when the response carries adExtension, using
                // the bound activity.
                if (ad != null) {
                    String actionSetId = ad.optString("gdt_user_action_set_id", "");
                    String key = ad.optString("gdt_key", "");
                    AdTracker.getInstance().init(activity, actionSetId, key);
                }

                // 有更新地址时提示更新
                if (!TextUtils.isEmpty(updateUrl)) hasUpdate = true;
                if (hasUpdate) {
                    showUpdateDialog();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sdkChannelId;
    }


    /**
     * Does nothing when a user is already logged in; the plugin login runs on the main thread.
     */
    public void loginWith(final String loginType) {
        if (!this.initSuccess) {
            showInitErrorDialog();
        } else if (!this.loggedIn) {
            this.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    plgUser.getInstance(activity).login(loginType);
                }
            });
        }
    }

    /**
     * channelId defaults to "2" when MERGE_CHANNEL is missing, and "2" turns off every
     * channel-helper branch in this class.
     */
    public void setDeveloperInfo(String devAppId, String devAppKey, SDKParams sdkParams) {
        appId = devAppId;
        appKey = devAppKey;
        channelId = (this.sdkParams != null && this.sdkParams.contains("MERGE_CHANNEL")) ? this.sdkParams
                .getString("MERGE_CHANNEL") : "2";
        Log.i("MergeSDK", "developInfo:" + sdkParams.toJSONString());
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getChannel() {
        return channelId;
    }

    /**
     * Unlike onResume2 and onDestroy2, the channel helper is called and the plugin task is queued
     * as well.
     */
    public void onPause2(final Activity activity) {
        if ((this.sdkChannelId == 2) && !"2".equals(this.channelId)) {
            this.channelLogin.onPause(activity);
        }
        this.taskQueue.add(new TaskCallback() {
            @Override
            public void run() {
                LogUtil.d("onPause!!!");
                plgUser.getInstance(activity).onPause(activity);
            }
        });
        if (this.initSuccess) {
            this.taskQueue.runAll();
        }
    }

    public void onStart2(final Activity activity) {
        this.taskQueue.add(new TaskCallback() {
            @Override
            public void run() {
                LogUtil.d("onStart!!!");
                plgUser.getInstance(activity).onStart(activity);
            }
        });
        if (this.initSuccess) {
            this.taskQueue.runAll();
        }
    }

    /**
     * Guarded by init only; the gift code is handed to the plugin on the main thread.
     */
    public void postGiftCode2(final String giftCode) {
        if (!this.initSuccess) {
            showInitErrorDialog();
        } else {
            this.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    plgUser.getInstance(activity).postGiftCode(giftCode);
                }
            });
        }
    }

    public boolean isShowLog() {
        return showLog;
    }

    public Bundle getSdkBundle() {
        return this.metaBundle;
    }

    /**
     * Runs on the calling thread, so callers on the main thread wait for VerifyApi.report to
     * return.
     */
    public void reportVerifyData(String roleId) {
        VerifyApi.report(roleId);
    }

    public String getUuid() {
        return SDKTools.creatUUID(this.activity);
    }

    public String getLastOrderSign() {
        return lastOrderSign;
    }

    /**
     * Re-read from the manifest meta data on every call, falling back to "1.0.0" when the value is
     * absent or empty.
     */
    public String getSdkVersion() {
        this.sdkVersion = SDKTools.getMetaData(this.activity, "MERGE_SDK_VERSION");
        if (TextUtils.isEmpty(this.sdkVersion))
            this.sdkVersion = "1.0.0";
        return this.sdkVersion;
    }

    /**
     * Falls back to "2.3.3" when GAME_VERSION is not in the SDK params.
     */
    public String getGameVersion() {
        return ((sdkParams != null) && sdkParams.contains("GAME_VERSION")) ? sdkParams.getString("GAME_VERSION")
                : "2.3.3";
    }

    public String getSdkUserId() {
        return sdkUserId;
    }

    public String getUserId() {
        return userId;
    }

    public SDKToken getSdkToken() {
        return this.sdkToken;
    }

    /**
     * The token check runs in the background and its result goes through handleLoginResult on the
     * main thread.
     */
    public void verifyTokenAsync(String accessToken) {
        new SdkTokenVerifyTask().execute(accessToken);
    }

    /**
     * Takes JSON text holding user and pwd, as built by loginWithSavedAccount, waits three
     * seconds, then logs in with it; the result is handled on the main thread.
     */
    public class SdkTokenLoginTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            String account = (String) objects[0];
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return VerifyApi.loginWithAccount(account);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((SDKToken) o);
        }

        protected void handleResult(SDKToken result) {
            handleLoginResult(result);
        }
    }

    class SdkTokenVerifyTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            String accessToken = (String) objects[0];
            return VerifyApi.verifyToken(accessToken);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((SDKToken) o);
        }

        protected void handleResult(SDKToken result) {
            handleLoginResult(result);
        }
    }

    public String getInitResponse() {
        return initResponse;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Forwards straight to the plugin with no init check, so it works even when init failed.
     */
    public void exit2() {
        plgUser.getInstance(activity).exit();
    }

    public void switchAccount() {
        if (!this.initSuccess)
            showInitErrorDialog();
        else {
            this.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    plgUser.getInstance(activity).switchLogin();
                }
            });
        }
    }

    public void queryAntiAddiction2() {
        if (!this.initSuccess)
            this.showInitErrorDialog();
        else {
            this.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    plgUser.getInstance(activity).queryAntiAddiction();
                }
            });
        }
    }

    /**
     * Clears token and login flags and resets PluginManager; setting loggedOut makes the next
     * login2 skip the saved credentials, and the listener gets onLogout.
     */
    public void handleLogout() {
        this.loggedIn = false;
        this.sdkToken = null;
        PluginManager.getInstance().reset();
        this.loggedOut = true;
        this.pluginLoggedIn = false;
        this.showToast("登出成功");
        for (IListener listener : this.listeners) {
            listener.onLogout();
        }
    }

    /**
     * In saved-account mode the logout is done locally without calling any plugin; otherwise the
     * channel helper or the plugin logs out, and those paths are expected to report back by
     * calling handleLogout.
     */
    public void logout2() {
        LogUtil.d("logout start");
        if (!this.initSuccess)
            this.showInitErrorDialog();
        else if (!this.loggedIn)
            this.onResult2(-40, "用户未登录");
        else {
            if ("1".equals(checkAccountPwd)) {
                handleLogout();
            } else if ((this.sdkChannelId == 2) && !"2".equals(this.channelId)) {
                this.channelLogin.logout();
            } else {
                this.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        plgUser.getInstance(activity).logout();
                    }
                });
            }

        }
    }

    /**
     * Waits 500 ms on the main handler and then starts a plugin login.
     */
    public void retryLogin() {
        this.mainHandler.postDelayed(new Runnable() {
            public void run() {
                doPluginLogin();
            }
        }, 500L);
    }

    /**
     * Resets checkAccountPwd so later logout and pay take the plugin paths. After login,
     * sdkChannelId becomes the numeric channelId (for example "15" gives 15), so checks against 2
     * stop choosing the channel helpers; a non-numeric channelId makes parseInt throw on the main
     * thread.
     */
    private void doPluginLogin() {
        LogUtil.d("doLogin start");
        this.checkAccountPwd = "0";
        this.runOnMainThread(new Runnable() {
            public void run() {
                plgUser.getInstance(activity).login();
                pluginLoggedIn = true;
                sdkChannelId = Integer.parseInt(channelId);
            }
        });
    }

    private void showLoginDialog() {
        if (loginDialog == null) loginDialog = new LoginDialog(activity);
        if (!loginDialog.isShowing()) loginDialog.show();
    }

    /**
     * Packs the saved credentials as JSON text and logs in with them in the background.
     */
    private void loginWithSavedAccount() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("user", username);
            jo.put("pwd", password);
            new SdkTokenLoginTask().execute(jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The channel helper handles login on the channel path; every other case goes to the plugin
     * login.
     */
    private void loginWithChannel() {
        if ((sdkChannelId == 2) && (!"2".equals(channelId))) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    channelLogin.login();
                }
            });
        } else  doPluginLogin();
    }

    /**
     * Branch order: a pending update shows the update dialog, failed init shows the error dialog,
     * an existing session re-delivers its token, and only then does a new login start.
     */
    public void login2() {
        LogUtil.d("login start");
        if (hasUpdate) {
            showUpdateDialog();
        } else if (!this.initSuccess) {
            showInitErrorDialog();
        } else if (this.loggedIn && (this.sdkToken != null)) {
            // Re-sends the stored token without a network call, so the listener is notified again
            // and saveAccount runs again.
            handleLoginResult(sdkToken);
        } else {
            // The game_emergency meta flag offers the local login dialog instead of the channel
            // login when no saved account can be used.
            boolean emergency = metaBundle.getBoolean("game_emergency", false);
            if (emergency) {
                LogUtil.d("game_emergency");
                // When memory holds no username, the credentials are read back from shared
                // preferences, which saveAccount and the quick login fill.
                if (TextUtils.isEmpty(username)) {
                    username = SDKTools.getStringKeyForValue(activity, "user");
                    password = SDKTools.getStringKeyForValue(activity, "pwd");
                }
                if (loggedOut) {
                    showLoginDialog();
                } else if (TextUtils.isEmpty(username)) {
                    showLoginDialog();
                } else {
                    loginWithSavedAccount();
                }
            } else {
                LogUtil.d("isCheckAccountPwd:" + checkAccountPwd);
                if ("1".equals(checkAccountPwd)) {
                    if (TextUtils.isEmpty(username)) {
                        username = SDKTools.getStringKeyForValue(activity, "user");
                        password = SDKTools.getStringKeyForValue(activity, "pwd");
                    }
                    if (loggedOut) {
                        loginWithChannel();
                    } else if (TextUtils.isEmpty(username)) {
                        loginWithChannel();
                    } else {
                        loginWithSavedAccount();
                    }
                } else {
                    loginWithChannel();
                }
            }
        }
    }

    /**
     * On success, ids and token are stored, loggedOut is cleared, the listener is told and the
     * account is saved. A failure in saved-account mode sets loggedOut and runs login2 again,
     * which then goes to the channel login or the dialog instead of retrying the same password;
     * otherwise the failure is reported as -60.
     */
    public void handleLoginResult(SDKToken result) {
        if (result.isSuc()) {
            this.sdkUserId = result.getSdkUserID();
            this.userId = result.getUserID();
            this.sdkToken = result;
            this.loggedIn = true;
            this.loggedOut = false;
            for (IListener listener : this.listeners) {
                listener.onLoginResult(result);
            }

            saveAccount(sdkToken);
            this.showToast("登录成功!");
        } else {
            if ("1".equals(this.checkAccountPwd)) {
                this.showToast("登录失败:" + result.getErrorMsg());
                this.loggedOut = true;
                this.login2();
            } else {
                LogUtil.e("验证失败:" + result.getErrorMsg());
                this.onResult2(-60, "msg:" + result.getErrorMsg());
                this.showToast("登录失败!");
            }
        }
    }

    /**
     * Chooses one of three pay routes: the external pay SDK when the extension asks for
     * cooperation, the saved-account route when checkAccountPwd is "1", or the plugin or channel
     * pay otherwise.
     */
    private void startPay(final PayParams params) {
        // Runs first so the cp values from the login token are in place; a JSON pay extension
        // below may then overwrite them.
        saveAccount(sdkToken);
        int cooperation = 0;
        try {
            String str = params.getExtension();
            // The extension is parsed only when it is non-empty, not the text null and contains a
            // brace, so plain extensions pass through untouched.
            if (!TextUtils.isEmpty(str)  && !"null".equalsIgnoreCase(str) && str.contains("{")) {
                JSONObject jo = new JSONObject(str);
                cooperation = jo.optInt("payCooperation", 0);
                this.cpAppId = jo.optString("appid");
                this.cpLoginKey = jo.optString("cpLoginKey");
                this.cpPayKey = jo.optString("cpPayKey");
                if (TextUtils.isEmpty(sdkToken.getSdkUsername())) {
                    jo.put("userName", sdkToken.getSdkUserID());
                } else {
                    jo.put("userName", sdkToken.getSdkUsername());
                }
                // payCooperation is read as a number first and then overwritten with channelId, so
                // the value sent on differs from the one used to pick the route.
                jo.put("payCooperation", channelId);
                params.setExtension(jo.toString());
            }
            if (cooperation > 0) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        payWithSdk(params, cpAppId, cpLoginKey, cpPayKey);
                    }
                });
            } else if ("1".equals(checkAccountPwd)) {
                // Builds a fresh extension with only userName and payCooperation, dropping any
                // other keys the game had set.
                JSONObject jo = new JSONObject();
                if(TextUtils.isEmpty(sdkToken.getSdkUsername())){
                    jo.put("userName", sdkToken.getSdkUserID());
                }else{
                    jo.put("userName", sdkToken.getSdkUsername());
                }
                jo.put("payCooperation", channelId);
                params.setExtension(jo.toString());
                if(TextUtils.isEmpty(this.cpAppId) && TextUtils.isEmpty(this.cpLoginKey) && TextUtils.isEmpty(this.cpPayKey)){
                    payByPlugin(params);
                } else {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            payWithSdk(params, cpAppId, cpLoginKey, cpPayKey);
                        }
                    });
                }
            } else {
                payByPlugin(params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The amount is buyNum times price as text, and the product id must be a decimal integer or
     * parseInt throws. The pay SDK is started with the cp app id and login key, and its callbacks
     * go back to the shared instance.
     */
    private void payWithSdk(final PayParams params, String appId, String loginKey, String payKey) {
        LogUtil.d("PayParams:" + params);
        String payMoney = params.getBuyNum() * params.getPrice() + "";
        String payServerName = params.getServerName();
        String payServerId = params.getServerID() + "";
        String payRoleName = params.getRoleName();
        String payRoleId = params.getRoleID();
        String payRoleLevel = params.getRoleLevel() + "";
        String payProductName = params.getProductName();
        int payProductId = Integer.parseInt(params.getProductID());
        String gameOrderId = params.getOrderID();
        String extension = params.getExtension();

        CyvaTixPaySDK wdpay = CyvaTixPaySDK.getInstance();

        wdpay.wdInital(this.activity, appId, loginKey);

        wdpay.wdSetListener(new CyvaTixPayListener() {

            @Override
            public void onEnterGameResult() {
            }

            @Override
            public void onInit() {
            }

            @Override
            public void onLoginResult(LoginResult result) {
            }

            @Override
            public void onPayResult(String orderId) {
                instance.onPaySuccess();
            }

            // 将支付SDK的错误码转换为本SDK的错误码
            @Override
            public void onResult(int error, String msg) {
                // For example pay SDK error -1 becomes -10, which onResult2 also treats as an init
                // failure and so clears initSuccess; unmapped codes pass through unchanged.
                switch (error) {
                    case -4:
                        instance.onResult2(-70, msg);
                        break;
                    case -3:
                        instance.onResult2(-50, msg);
                        break;
                    case -2:
                        instance.onResult2(-30, msg);
                        break;
                    case -1:
                        instance.onResult2(-10, msg);
                        break;
                    default:
                        instance.onResult2(error, msg);
                }
            }

            @Override
            public void onLogout() {
            }

            @Override
            public void onIDVerification() {
                LogUtil.e("onIDVerification......");
            }
        });

        wdpay.wdPay(payMoney, payServerName, payServerId, payRoleName, payRoleId, payRoleLevel,
                payProductName, payProductId, gameOrderId, extension);
    }

    private void payByPlugin(final PayParams params) {
        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                // Plugin pay is used only after a plugin login; otherwise the channel pay helper
                // takes the payment.
                if (pluginLoggedIn) {
                    plgPay.getInstance(MergeSdkCore.this.activity).pay(params);
                } else {
                    channelPay.pay(params);
                }

            }
        });
    }

    /**
     * Requires login but not init; user id and name come from the token. The channel helper also
     * gets the data on the channel path, the plugin always gets it on the main thread, and
     * VerifyApi is called on the calling thread.
     */
    public void submitExtraData2(final UserExtraData data) {
        LogUtil.d("submitExtraData start");
        if (!this.loggedIn) {
            this.onResult2(-40, "用户未登录");
        } else {
            data.setUserID(this.sdkToken.getUserID());
            data.setUserName(this.sdkToken.getSdkUsername());
            if ((this.sdkChannelId == 2) && (!"2".equals(channelId))) {
                this.channelLogin.submitExtraData(data);
            }
            this.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    plgUser.getInstance(activity).submitExtraData(data);
                }
            });
            VerifyApi.submitExtraData(data);
        }
    }

    /**
     * Empty input gives false, a code of 0 or a missing code gives false, and any other code gives
     * true, for example 1 or 2. The server msg becomes initErrorMsg even when the check passes.
     */
    private boolean checkInitResult(String result) {
        boolean success = false;
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject root = new JSONObject(result);

                JSONObject stateObj = root.optJSONObject("state");
                int code = stateObj.optInt("code", 0);
                this.initErrorMsg = stateObj.optString("msg");
                if (code == 0) return success;
                success = true;
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }
        return success;
    }

    /**
     * Reports orderId, so the listener gets the id from the most recent order request, or an empty
     * string if none was made.
     */
    public void onPaySuccess() {
        this.showToast("充值成功");
        for (IListener listener : this.listeners) {
            listener.onPayResult(orderId);
        }
    }

    /**
     * Runs the queued lifecycle calls before setting initSuccess, shows the success toast only on
     * the first success and notifies the listener; a pending update takes priority over the quick
     * login.
     */
    public void onInitSuccess() {
        this.taskQueue.runAll();
        if (!this.initSuccess) {
            showToast("初始化成功");
        }
        this.initSuccess = true;
        for (IListener listener : this.listeners) {
            listener.onInit();
            LogUtil.e("init success!!!");
        }
        if (hasUpdate) {
            showUpdateDialog();
        } else {
            // 快速登录
            if ("15".equals(channelId) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SDKTools.setSharePreferences(activity, "user", username);
                        SDKTools.setSharePreferences(activity, "pwd", password);
                        checkAccountPwd = "1";
                        sdkChannelId = 2;
                        login2();
                    }
                }, 800);
            }

        }
    }

    public void notifyExit() {
        for (IListener listener : this.listeners) {
            listener.onExit();
        }
    }

    public void onStop2(final Activity activity) {
        this.taskQueue.add(new TaskCallback() {
            @Override
            public void run() {
                LogUtil.d("onStop!!!");
                plgUser.getInstance(activity).onStop(activity);
            }
        });
        if (this.initSuccess) {
            this.taskQueue.runAll();
        }
    }

    /**
     * Every message is logged; the toast appears only with a bound activity and when the
     * SHOW_TOAST meta value is true (true if absent), which needs metaBundle to be set.
     */
    public void showToast(final String message) {
        LogUtil.e("" + message);
        if (activity != null && metaBundle.getBoolean("SHOW_TOAST", true)) {
            this.runOnMainThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * On the channel path only the helper is told; otherwise the plugin onDestroy is queued and
     * runs once init has succeeded.
     */
    public void onDestroy2(final Activity activity) {
        if ((this.sdkChannelId == 2) && !"2".equals(this.channelId)) {
            this.channelLogin.onDestroy(activity);
        } else {
            this.taskQueue.add(new TaskCallback() {
                @Override
                public void run() {
                    LogUtil.d("onDestroy!!!");
                    plgUser.getInstance(activity).onDestroy(activity);
                }
            });
            if (this.initSuccess) {
                this.taskQueue.runAll();
            }
        }
    }

    public int getSdkChannelId() {
        return sdkChannelId;
    }

    /**
     * Works only when the token extension contains a brace. The cp values are always overwritten,
     * possibly with empty strings, while credentials are persisted and the saved login list
     * updated only when both user and pwd are non-empty.
     */
    private void saveAccount(SDKToken result) {
        String extension = result.getExtension();
        if(extension.contains("{")){
            try {
                JSONObject jo = new JSONObject(extension);
                username = jo.optString("user", "");
                password = jo.optString("pwd", "");
                cpAppId = jo.optString("appid", "");
                cpLoginKey = jo.optString("cpLoginKey", "");
                cpPayKey = jo.optString("cpPayKey", "");
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {

                    SDKTools.setSharePreferences(activity, "user", username);
                    SDKTools.setSharePreferences(activity, "pwd", password);

                    ArrayList<LoginInfo> loginInfos = SDKTools.getLoginListFromSharePreferences(activity, false);
                    SDKTools.update_loginList(activity, loginInfos, username, password, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Amounts are scaled by 100, for example price 6 and buyNum 2 give money 600.0 and total
     * 1200.0; userId must be a decimal integer, and isClientPay is always "1".
     */
    private OrderParams buildOrderParams(PayParams params) {
        OrderParams data = new OrderParams();

        data.setIsClientPay("1");
        data.setUid(Integer.parseInt(this.userId));
        data.setNums(params.getBuyNum());
        data.setMoney(params.getPrice() * 100.0F);
        data.setTotal(params.getPrice() * params.getBuyNum() * 100.0F);
        data.setGameOrder(params.getOrderID());
        data.setProductID(params.getProductID());
        data.setProductName(params.getProductName());
        data.setRoleID(params.getRoleID());
        data.setRoleName(params.getRoleName());
        data.setRoleLevel(params.getRoleLevel());
        data.setServerID(params.getServerID());
        data.setServerName(params.getServerName());
        data.setNotifyUrl(params.getPayNotifyUrl());
        data.setExtension(params.getExtension());
        return data;
    }
}
