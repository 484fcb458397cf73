/*
 * Base for channel adapters: a game calls pay, login, logout and the activity_* forwarders on a
 * subclass, and the subclass reports outcomes back through login and the protected send helpers,
 * which pass them to whichever ResultListen the game set. pay and setData turn the game's beans
 * into JSONObjects kept in protected fields, so a subclass can read the current order and the last
 * role later. Every listener is optional, and a result with no listener set is dropped.
 */
package com.mellerel.presenter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.mellerel.common.bean.GameInfor;
import com.mellerel.common.bean.MellerelPay;
import com.mellerel.common.listen.LogoutGameListen;
import com.mellerel.common.listen.ResultListen;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The contract a game calls: each channel adapter extends it and implements the abstract methods;
 * results reach the game through the listeners set here.
 */
public abstract class DoHandle {

    private static final String TAG = "DoHandle";

    /**
     * Set once by the constructor for subclasses; activity_creat receives an Activity separately.
     */
    protected Activity activity;

    // 当前订单号与订单信息
    protected String order_id;
    /**
     * null until the first pay; each pay replaces it with a new object rather than editing the old
     * one.
     */
    protected JSONObject joPay;

    // 最近一次上报的角色信息
    protected GameInfor gameInfor;
    /**
     * null until setData first runs; the adapter tests expect logout to report it as JSON and to
     * report "null" once it is cleared.
     */
    protected JSONObject joData;

    /**
     * All start null and may be set or replaced at any time; each send helper checks for null at
     * call time, so a result with no listener goes nowhere.
     */
    private ResultListen loginListen, payListen, logoutListen, channelDefineMethodListen;

    public DoHandle(Activity activity) {
        this.activity = activity;
    }

    public void setLoginListen(ResultListen listen) {
        loginListen = listen;
    }

    public void setPayListen(ResultListen listen) {
        payListen = listen;
    }

    public void setLogoutListen(ResultListen listen) {
        logoutListen = listen;
    }

    public void setChannelDefineMethodListen(ResultListen listen) {
        channelDefineMethodListen = listen;
    }

    /**
     * 游戏发起支付：生成订单号与订单信息，再交给渠道支付
     */
    public void pay(MellerelPay pay) {
        // UUID text is 36 characters including four hyphens, so this yields 32 hex characters;
        // each call makes a new id, which the tests check across two pays.
        order_id = UUID.randomUUID().toString().replace("-", "");
        // org.json's put removes the key when the value is null, so an unset bean field is simply
        // absent from the order.
        joPay = new JSONObject();
        try {
            joPay.put("order_id", order_id);
            joPay.put("role_id", pay.getRole_id());
            joPay.put("role_name", pay.getRole_name());
            joPay.put("service_id", pay.getService_id());
            joPay.put("service_name", pay.getService_name());
            joPay.put("good_id", pay.getGood_id());
            joPay.put("good_name", pay.getGood_name());
            joPay.put("money", pay.getMoney());
        } catch (JSONException e) {
            // Only logged: child_pay still runs with whatever keys were added before the failure.
            Log.e(TAG, "订单信息生成失败", e);
        }
        // Runs last, after order_id and joPay are set, so the subclass can read both fields.
        child_pay(pay);
    }

    /**
     * 渠道登录成功：把 token、用户名与附加信息交给游戏
     */
    protected void login(String token, String uid, String extra) {
        // Called by the subclass after the channel login; this JSON string is the only success
        // path to loginListen.
        JSONObject jo = new JSONObject();
        try {
            jo.put("token", token);
            jo.put("uid", uid);
            jo.put("extra", extra);
        } catch (JSONException e) {
            Log.e(TAG, "登录信息生成失败", e);
        }
        if (loginListen != null) {
            loginListen.success(jo.toString());
        }
    }

    /**
     * 保存游戏上报的角色信息
     */
    protected void setData(GameInfor infor) {
        // infor must be non-null, since every getter is called on it; the same bean reference is
        // kept, not a copy.
        gameInfor = infor;
        joData = new JSONObject();
        try {
            joData.put("cp_role_id", infor.getCp_role_id());
            joData.put("role_name", infor.getRole_name());
            joData.put("role_level", infor.getRole_level());
            joData.put("role_type", infor.getRole_type());
            joData.put("service_id", infor.getService_id());
            joData.put("service_name", infor.getService_name());
            joData.put("money", infor.getMoney());
            joData.put("vip", infor.getVip());
            joData.put("power_value", infor.getPower_value());
            joData.put("partyName", infor.getPartyName());
        } catch (JSONException e) {
            Log.e(TAG, "角色信息生成失败", e);
        }
    }

    /**
     * These helpers are the only way subclasses reach the private listeners.
     */
    protected void send_login_listen_defeat(String msg) {
        if (loginListen != null) {
            loginListen.defeat(msg);
        }
    }

    protected void send_pay_listen_defeat(String msg) {
        if (payListen != null) {
            payListen.defeat(msg);
        }
    }

    protected void send_logout_listen_success(String msg) {
        if (logoutListen != null) {
            logoutListen.success(msg);
        }
    }

    protected void send_logout_listen_defeat(String msg) {
        if (logoutListen != null) {
            logoutListen.defeat(msg);
        }
    }

    protected void sendChannelDefineMethodListenSuccess(String msg) {
        if (channelDefineMethodListen != null) {
            channelDefineMethodListen.success(msg);
        }
    }

    protected void sendChannelDefineMethodListenDefeat(String msg) {
        if (channelDefineMethodListen != null) {
            channelDefineMethodListen.defeat(msg);
        }
    }

    /**
     * Called only by pay, after the order fields are filled.
     */
    protected abstract void child_pay(MellerelPay pay);

    public abstract void login();

    public abstract void logout();

    public abstract void set_game_id(String game_id);

    public abstract void game_info(GameInfor infor);

    public abstract void logout_game(LogoutGameListen listen);

    public abstract void set_package_name(String package_name);

    public abstract void activity_creat(Activity activity, Bundle savedInstanceState);

    public abstract void activity_start();

    public abstract void activity_restart();

    public abstract void activity_resume();

    public abstract void activity_pause();

    public abstract void activity_stop();

    public abstract void activity_Result(int requestCode, int resultCode, Intent data);

    public abstract void activity_newIntent(Intent newIntent);

    public abstract void activity_configurationChanged(Configuration newConfig);

    public abstract void activity_RequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public abstract void activity_destroy();

    public abstract void activity_save_instance_state(Bundle outState);

    public abstract void activity_restore_instance_state(Bundle savedInstanceState);

    public abstract void executeChannelDefineMethod(String method, String json);
}
