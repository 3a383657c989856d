/*
 * Holds process-wide SDK state in one lazily created instance: app id, user id, API base address,
 * a Base64 device info string, a package check string and a bound local connect service. init
 * records the context and ids, derives the package check and device string, sets up log reporting,
 * and by default binds PelvadorConnectService. Once the binding delivers the service and the
 * service reports itself initialised, isEnable becomes true. From then on join, leave, setUserId,
 * setUserInfo and sendMsg forward to the service; before that they log an error and return false.
 * destory unbinds and clears the service.
 */
package com.pelvador.framework;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvador.framework.connect.IVHService;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.framework.utils.Md5Encode;
import com.pelvador.framework.utils.SignatureUtil;
import com.pelvador.logmanager.L;
import com.pelvador.logmanager.LogInfo;
import com.pelvador.logmanager.LogReporter;

import org.json.JSONException;
import org.json.JSONObject;

public final class PelvadorSDK {

    private static final String TAG = "PelvadorSDK";

    /**
     * Query-string template that getAtom fills in this order: SDK version, brand and manufacturer,
     * the fixed platform value 5, user id, a network type that is always empty, and the IMEI.
     */
    private static final String atomFormat =
            "cv=%s&dt=%s&pf=%s&uid=%s&cn=%s&imei=%s";

    // instance
    private static PelvadorSDK mInstance = null;

    /**
     * Set by init before packageCheck is derived, because getPackageCheck reads it.
     */
    protected String APP_ID = "";

    // 包名校验参数
    protected String packageCheck = "";

    // SDK版本号
    private String mVersion = "v2.0.0";

    // 第三方方传入用户id
    public String mUserId = "";

    /**
     * Raw JSON user info string; it is passed to the service as an extra at bind time and replaced
     * by setUserInfo and updateUserInfo.
     */
    private String mUserInfo = "";

    // 宿主上下文
    private Context mContext;

    /**
     * 设备信息串（Base64编码）
     */
    protected String mAtom = "";

    /**
     * Filled as a side effect of getAtom during init; it stays empty if reading the device id
     * throws.
     */
    public String mIMEI = "";

    //直播接口地址
    public String mAPIHost = "https://api.vhallyun.com/sdk/";

    //PaaS文档分享相关接口地址
    public String mDocHost = "";
    public String mLogHost = "";

    /**
     * Assigned only in onServiceConnected and cleared in destory; while it is null the message
     * service counts as unavailable.
     */
    private PelvadorConnectService mService = null;
    /**
     * Non-null while a binding made by startService is held, which tells destory whether to
     * unbind.
     */
    private BaseConnection mConnection = null;

    /**
     * 被引用时是否启动服务进程
     */
    private boolean startService = true;

    /**
     * 设置被引用模块是否需求启动服务功能
     *
     * @param startService true:启动，false:不启动
     */
    public void setStartService(boolean startService) {
        // Must be called before init to have any effect, since init reads the flag once.
        this.startService = startService;
    }

    /**
     * 支持的文档类型
     */
    public String documentExt = "[\"txt\",\"doc\",\"docx\",\"xls\",\"xlsx\",\"ppt\",\"pptx\",\"pdf\",\"gif\",\"jpeg\",\"jpg\",\"png\",\"bmp\"]";

    /**
     * 支持的文档大小
     */
    public int documentMaxSize = 50 * 1024 * 1024;

    private PelvadorSDK() {
    }

    /**
     * 获取single的Sdk对象
     *
     * @return PelvadorSDK
     */
    public static PelvadorSDK getInstance() {
        // Created on the first call and returned to every later caller, so all modules share one
        // state.
        if (mInstance == null) {
            mInstance = new PelvadorSDK();
        }
        return mInstance;
    }

    /**
     * 使用默认服务器初始化
     *
     * @param context context
     * @param appId   第三方授权的appId
     * @param userId  第三方用户id
     */
    public void init(Context context, String appId, String userId) {
        APP_ID = appId;
        mContext = context;

        // A null or empty user id is replaced by the current epoch time in milliseconds, turned
        // into a string.
        if (TextUtils.isEmpty(userId)) {
            userId = String.valueOf(System.currentTimeMillis());
        }
        mUserId = userId;
        // Order matters: getPackageCheck reads APP_ID and mContext, and getAtom reads mUserId, so
        // both must run after the assignments above.
        packageCheck = getPackageCheck();
        mAtom = getAtom();
        // Log reporting gets the final user id, including a generated one.
        LogReporter.getInstance().init(mContext, null, mVersion, 1, appId, mUserId);
        LogInfo.getInstance().setBiz("01", "11", "des01", "des02");
        // Binding is asynchronous, so isEnable stays false until onServiceConnected runs later.
        if (startService) {
            startService();
        }
    }

    /**
     * 设置日志上报的业务信息
     */
    public void setBiz(String biz_role, String biz_id, String biz_des01, String biz_des02) {
        LogInfo.getInstance().setBiz(biz_role, biz_id, biz_des01, biz_des02);
    }

    /**
     * 设置自定义服务器.
     *
     * @param context        context
     * @param appId          第三方授权的appId
     * @param userId         第三方用户id
     * @param host           服务器地址
     */
    public void init(Context context, String appId, String userId, String host) {

        if (!TextUtils.isEmpty(host)) {
            mAPIHost = "https://" + host + "/sdk/";
        }
        init(context, appId, userId);
    }

    public static interface InitCallback {
        public void onSuccess();
        public void onFailure(String msg);
    }

    private void startService() {
        // 启动服务
        Intent ai = new Intent(mContext, PelvadorConnectService.class);
        // The current user id and user info travel as intent extras, so info set through
        // setUserInfo before init reaches the service at bind time.
        ai.putExtra("third_party_user_id", mUserId);
        ai.putExtra("userInfo", mUserInfo);
        mConnection = new BaseConnection();
        // BIND_AUTO_CREATE creates the service if it is not already running.
        mContext.bindService(ai, mConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * @param service 实现IVHService的对象，加入消息服务
     */
    public boolean join(IVHService service) {
        // Nothing is queued when the service is not ready; the caller gets false and must call
        // again after binding completes.
        if (!isEnable()) {
            L.e(TAG, "SDK初始化失败，消息服务将不可用！");
            return false;
        }
        mService.join(service);
        return true;
    }

    /**
     * @param service 实现IVHService的对象，离开消息服务
     */
    public boolean leave(IVHService service) {
        if (!isEnable()) {
            L.e(TAG, "SDK初始化失败，消息服务将不可用！");
            return false;
        }
        mService.leave(service);
        return true;
    }

    /**
     * 更新userId
     *
     * @param userId
     */
    public boolean setUserId(String userId) {
        // The collection event is reported even when the update is rejected below.
        LogReporter.getInstance().onCollection("2008", null);
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        if (!isEnable()) {
            L.e(TAG, "SDK初始化失败，消息服务将不可用！");
            return false;
        }
        mUserId = userId;
        mService.setUserId(mUserId);
        return true;
    }

    /**
     * 更新用户信息
     *
     * @param userInfo
     */
    public boolean setUserInfo(String userInfo) {
        // The raw string is stored first, so it is kept even when parsing fails or the service is
        // not ready and the method returns false.
        mUserInfo = userInfo;

        try {
            JSONObject obj = new JSONObject(mUserInfo);
            // optString returns an empty string when the key is missing, and in that case the
            // method returns false without contacting the service.
            String userId = obj.optString("third_party_user_id");
            if (!TextUtils.isEmpty(userId)) {
                if (!isEnable()) {
                    L.e(TAG, "SDK初始化失败，消息服务将不可用！");
                    return false;
                }
                mUserId = userId;
                mService.setUserInfo(userInfo);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getmUserInfo() {
        return mUserInfo;
    }

    public boolean updateUserInfo(String userInfo) {
        try {
            JSONObject obj = new JSONObject(userInfo);
            String userId = obj.optString("third_party_user_id");
            // Accepts only info whose third_party_user_id equals the current user id; unlike
            // setUserInfo, it never forwards anything to the service.
            if (mUserId.equals(userId)) {
                mUserInfo = userInfo;
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getmUserId() {
        return mUserId;
    }

    /**
     * 发送消息
     *
     * @param event
     */
    public boolean sendMsg(String event) {
        if (!isEnable()) {
            L.e(TAG, "SDK初始化失败，消息服务将不可用！");
            return false;
        }
        mService.disPatchMsg(event);
        return true;
    }

    class BaseConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the binder to come from PelvadorConnectService in this process.
            PelvadorConnectService.ConnectBinder mBinder = (PelvadorConnectService.ConnectBinder) service;
            // Storing the service is only half of readiness; isEnable also requires isInited to
            // return true.
            mService = mBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

    }

    /**
     * 应用签名与包名，用于生成校验串
     */
    private String signature;
    private String packageName;

    /**
     * Package name and signature are looked up only when not already set, so values given through
     * setPackageCheck take precedence. The string "appId|signature|package" is hashed and the
     * first 16 characters of the MD5 string become the check; if hashing throws, the unhashed
     * joined string is returned instead.
     */
    private String getPackageCheck() {
        if (packageName == null) {
            packageName = SignatureUtil.getPackageName(mContext);
        }
        if (signature == null) {
            signature = SignatureUtil.getSignatureSHA1(mContext);
        }
        StringBuilder builder = new StringBuilder()
                .append(APP_ID).append("|")
                .append(signature).append("|")
                .append(packageName);
        String unSignStr = builder.toString();
        try {
            unSignStr = Md5Encode.getMD5(unSignStr).subSequence(0, 16).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unSignStr;
    }

    /**
     * 设置Package和签名，主要适用于插件方式接入的SDK
     */
    public void setPackageCheck(String packageName, String signature) {
        // Only affects a later init call, because packageCheck is computed inside init.
        this.packageName = packageName;
        this.signature = signature;
    }

    @SuppressLint("MissingPermission")
    private String getIMEI(Context context) {
        String imei = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception, such as a missing permission, leaves the result as the empty string
            // set above.
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imei;
    }

    private String getAtom() {
        String phone = Build.BRAND + "  " + Build.MANUFACTURER;
        mIMEI = getIMEI(mContext);
        String netType = "";
        String atom = String.format(atomFormat, mVersion, phone, 5, mUserId, netType, mIMEI);
        L.i(TAG, "atom:" + atom);
        // NO_WRAP keeps the Base64 output on a single line; getBytes uses the platform default
        // charset.
        return Base64.encodeToString(atom.getBytes(), Base64.NO_WRAP);
    }

    /**
     * 销毁sdk
     */
    public void destory() {
        // Releases the binding made in startService, if there is one that is not released yet.
        if (mConnection != null) {
            mContext.unbindService(mConnection);
            mConnection = null;
            // Clearing mService makes isEnable false, so later join, leave and send calls return
            // false.
            mService = null;
        }
        L.i(TAG, "SDK destory！");
    }

    /**
     * 返回版本号
     */
    public String getVersion() {
        return mVersion;
    }

    public void setLogLevel(L.LogLevel level) {
        L.setLogLevel(level);
    }

    public class PushConfig {
        public String stand;//分辨率
        public int height;//height分辨率
        public int width;//width分辨率
        public int fps;//帧率
        public int bitrate;//码率
    }

    public String getAPP_ID() {
        return APP_ID;
    }

    /**
     * True only after the binding has been delivered and the service reports itself initialised.
     */
    public boolean isEnable() {
        return mService != null && mService.isInited();
    }


}
