// Stand-in for the OUni channel SDK (outside code, a sign-in and billing service). It signs in a local
// account, answers every payment unpaid unless a test's own call says otherwise, and keeps what it was
// given so a run can read it.
package com.oding.gamesdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.oding.gamesdk.callback.OUniAuthCallBack;
import com.oding.gamesdk.callback.OUniExitCallBack;
import com.oding.gamesdk.callback.OUniLoginCallBack;
import com.oding.gamesdk.callback.OUniLogoutCallBack;
import com.oding.gamesdk.callback.OUniPayCallBack;
import com.oding.gamesdk.model.params.OUniPayParams;
import com.oding.gamesdk.model.params.OUniRoleInfo;
import com.oding.gamesdk.model.params.OUniUserInfo;
import com.ylmix.layout.main.MixSDK;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class OUniApi {

    private static final String TAG = "OUniApi";

    public enum LoginResult { SUCCESS, FAILED, CANCEL }

    public enum PayResult { SUCCESS, FAILED, CANCEL, CHECKING }

    private static Activity activity;
    private static OUniLogoutCallBack logoutCallBack;
    private static String account;
    private static LoginResult loginResult;
    private static String userName;
    private static PayResult payResult;
    private static OUniPayParams lastPayParams;
    private static OUniRoleInfo lastRole;
    private static final Set<Integer> unsupported = new HashSet<>();

    static {
        reset();
    }

    /** Back to a new install: nobody signed in, every payment unpaid, 106 and 107 supported. */
    public static void reset() {
        activity = null;
        MixSDK.setContext(null);
        logoutCallBack = null;
        account = null;
        loginResult = LoginResult.SUCCESS;
        userName = null;
        payResult = PayResult.FAILED;
        lastPayParams = null;
        lastRole = null;
        unsupported.clear();
    }

    public static void setAccount(String name) {
        account = name;
    }

    public static void setLoginResult(LoginResult result) {
        loginResult = result;
    }

    public static void setPayResult(PayResult result) {
        payResult = result;
    }

    public static void setFunctionSupported(int function, boolean supported) {
        if (supported) {
            unsupported.remove(function);
        } else {
            unsupported.add(function);
        }
    }

    public static OUniLogoutCallBack getLogoutCallBack() {
        return logoutCallBack;
    }

    public static OUniPayParams getLastPayParams() {
        return lastPayParams;
    }

    public static OUniRoleInfo getLastRole() {
        return lastRole;
    }

    public static void onCreate(Activity act) {
        activity = act;
        MixSDK.setContext(act);
        Log.i(TAG, "onCreate");
    }

    public static void auth(Activity act, String params, OUniAuthCallBack callBack) {
        callBack.onAuthSuccess();
    }

    public static void registerLogoutCallBack(OUniLogoutCallBack callBack) {
        logoutCallBack = callBack;
    }

    public static void login(Activity act, OUniLoginCallBack callBack) {
        if (loginResult == LoginResult.FAILED) {
            callBack.onLoginFailed();
            return;
        }
        if (loginResult == LoginResult.CANCEL) {
            callBack.onLoginCanceled();
            return;
        }
        userName = account != null ? account : "guest";
        callBack.onLoginSuccess(new OUniUserInfo(UUID.randomUUID().toString(), userName));
    }

    public static boolean isLogin() {
        return userName != null;
    }

    public static String getUserName() {
        return userName;
    }

    public static void logoutAccount() {
        userName = null;
        if (logoutCallBack != null) {
            logoutCallBack.onLogoutSuccess();
        }
    }

    public static String getGameName() {
        return activity == null ? null
                : activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    public static void pay(Activity act, OUniPayParams params, OUniPayCallBack callBack) {
        lastPayParams = params;
        switch (payResult) {
            case SUCCESS:
                callBack.onPaySuccess();
                break;
            case CANCEL:
                callBack.onPayCancel();
                break;
            case CHECKING:
                callBack.onPayChecking();
                break;
            default:
                callBack.onPayFailed();
                break;
        }
    }

    public static void setUserGameRole(Activity act, String name, OUniRoleInfo roleInfo) {
        lastRole = roleInfo;
    }

    public static void onBackPressed() {
        Log.i(TAG, "onBackPressed");
    }

    public static void exit(Context context, OUniExitCallBack callBack) {
        callBack.onExit();
    }

    public static boolean isFunctionSupported(int function) {
        return (function == 106 || function == 107) && !unsupported.contains(function);
    }

    /** 107 tells whether the channel's app is on the device; it is not here. */
    public static String callFunction(Activity act, int function) {
        if (activity == null) {
            throw new IllegalStateException("OUni is not created");
        }
        return "\"installed\":false";
    }

    public static void callFunctionWithParams(Activity act, int function, String params) {
        Log.i(TAG, "callFunctionWithParams " + function);
    }

    public static void onStart(Activity act) {
        Log.i(TAG, "onStart");
    }

    public static void onRestart(Activity act) {
        Log.i(TAG, "onRestart");
    }

    public static void onResume(Activity act) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Activity act) {
        Log.i(TAG, "onPause");
    }

    public static void onStop(Activity act) {
        Log.i(TAG, "onStop");
    }

    public static void onDestroy(Activity act) {
        Log.i(TAG, "onDestroy");
    }

    public static void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
    }

    public static void onNewIntent(Activity act, Intent intent) {
        Log.i(TAG, "onNewIntent");
    }

    public static void onRequestPermissionsResult(Activity act, int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult");
    }
}
