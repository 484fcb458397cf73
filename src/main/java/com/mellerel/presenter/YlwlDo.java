/*
 * Adapts the OUniApi channel SDK to the DoHandle contract. Activity lifecycle hooks are forwarded
 * one to one. Login and pay results become the inherited success or defeat callbacks, and role
 * data is reported to the SDK. activity_creat must run first: it initialises the SDK, registers
 * the logout listener only after auth succeeds, and fills roleSubmitType, which game_info reads.
 * login stores token and uid, child_pay later sends uid as the user id, and the logout callback
 * clears both. Channel-specific extras arrive by name through executeChannelDefineMethod and
 * answer with hand-built JSON strings.
 */
package com.mellerel.presenter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.oding.gamesdk.api.OUniApi;
import com.oding.gamesdk.callback.OUniAuthCallBack;
import com.oding.gamesdk.callback.OUniExitCallBack;
import com.oding.gamesdk.callback.OUniLoginCallBack;
import com.oding.gamesdk.callback.OUniLogoutCallBack;
import com.oding.gamesdk.callback.OUniPayCallBack;
import com.oding.gamesdk.model.params.OUniPayParams;
import com.oding.gamesdk.model.params.OUniRoleInfo;
import com.oding.gamesdk.model.params.OUniUserInfo;
import com.mellerel.common.bean.GameInfor;
import com.mellerel.common.bean.MellerelPay;
import com.mellerel.common.listen.LogoutGameListen;
import com.mellerel.superutil.Constant;
import com.mellerel.superutil.LogUtil;
import com.mellerel.superutil.XHLog;
import com.ylmix.layout.main.MixSDK;

import java.util.HashMap;
import java.util.Map;

public class YlwlDo extends DoHandle {

    private static final String TAG = "YlwlDo";

    // 登录返回的 token 与用户名
    private String token,uid;

    /**
     * Built anew on every game_info call and kept, so it holds the last reported role.
     */
    OUniRoleInfo roleInfo;

    /**
     * Set by logout_game and read only inside its exit callback, so it holds the listener of the
     * latest exit request.
     */
    private LogoutGameListen logoutGameListen;

    public YlwlDo(Activity activity) {
        super(activity);
    }

    /**
     * Copies the inherited order_id and the role, server and goods fields of pay into the SDK's
     * pay parameters, and the goods name doubles as the description. Only failure and cancel
     * report back, each as a defeat carrying joPay. Success and checking only log.
     */
    @Override
    protected void child_pay(MellerelPay pay) {
        OUniPayParams mOUniPayParams = new OUniPayParams();
        mOUniPayParams.setOrderId(order_id);//订单号
        mOUniPayParams.setUserName(OUniApi.getUserName());//用户名
        mOUniPayParams.setGameServerId(pay.getService_id());// 服务器ID
        mOUniPayParams.setGameServerName(pay.getService_name()); // 区服名称
        mOUniPayParams.setRoleId(pay.getRole_id());// 角色ID
        mOUniPayParams.setRoleName(pay.getRole_name());// 角色名称
        mOUniPayParams.setProductName(pay.getGood_name()); // 道具名称
        mOUniPayParams.setProductDesc(pay.getGood_name()); //道具描述
        mOUniPayParams.setAmount(pay.getMoney());// 购买金额
        mOUniPayParams.setExtra("extra"); //自定义透传字段
        mOUniPayParams.setGameName(OUniApi.getGameName()); //游戏名称
        // uid is null before a successful login and after logout, and the SDK then gets a null
        // user id.
        mOUniPayParams.setUserId(uid); // 用户id
        mOUniPayParams.setProductId(pay.getGood_id()); // 道具id
        OUniApi.pay(activity, mOUniPayParams, new OUniPayCallBack() {
            @Override
            public void onPaySuccess() {
                LogUtil.w(Constant.tagWarn,"游龙渠道支付成功");
            }

            @Override
            public void onPayFailed() {
                LogUtil.w(Constant.tagWarn,"游龙渠道支付失败");
                send_pay_listen_defeat(joPay+"");
            }

            @Override
            public void onPayCancel() {
                LogUtil.w(Constant.tagWarn,"游龙渠道支付取消");
                send_pay_listen_defeat(joPay+"");
            }

            @Override
            public void onPayChecking() {
                LogUtil.w(Constant.tagWarn,"游龙渠道支付检查中");
            }
        });

    }

    /**
     * On success, the SDK token and user name are stored and passed to the inherited
     * three-argument login with an empty third value. Failure and cancel each report a defeat with
     * its own message.
     */
    @Override
    public void login() {
        OUniApi.login(activity, new OUniLoginCallBack() {

            @Override
            public void onLoginSuccess(OUniUserInfo userInfo) {
                LogUtil.w(Constant.tagWarn,"游龙渠道登录成功");
                token = userInfo.getToken();
                uid = userInfo.getUserName();
                login(token,uid,"");
            }

            @Override
            public void onLoginFailed() {
                LogUtil.w(Constant.tagWarn,"游龙渠道登录失败");
                send_login_listen_defeat("登录失败");
            }

            @Override
            public void onLoginCanceled() {
                System.out.println("退出登录");
                send_login_listen_defeat("取消登录");
            }
        });
    }

    /**
     * logoutAccount runs only while the SDK reports a logged-in user. The result arrives through
     * the logout callback registered in activity_creat.
     */
    @Override
    public void logout() {
        if (OUniApi.isLogin()) {
            OUniApi.logoutAccount();
        }
    }

    @Override
    public void set_game_id(String game_id) {

    }

    /**
     * Passes infor to setData first, then maps it onto a fresh role record and submits it under
     * the SDK's current user name.
     */
    @Override
    public void game_info(GameInfor infor) {
        setData(infor);
        roleInfo = new OUniRoleInfo(); //实例化roleInfo
        roleInfo.setRoleId(infor.getCp_role_id()); //设置角色Id
        roleInfo.setRoleName(infor.getRole_name()); //设置角色名字
        // Role level must be a decimal integer string, or the parse exception leaves game_info
        // before the role is submitted.
        roleInfo.setRoleLevel(Integer.parseInt(infor.getRole_level())); //设置当前等级
        roleInfo.setServiceName(infor.getService_name());//设置所在服务器名称
        roleInfo.setServiceId(infor.getService_id());//设置所在服务器ID
        // Money falls back to 0 when it is not a valid long. For example, "300" is sent as "300",
        // while "12.5" or null is sent as "0".
        long money = 0L;
        try{
            money = Long.parseLong(infor.getMoney());
        }catch (Exception e){
            XHLog.e(TAG,"角色金钱不是合法数值",e);
        }
        roleInfo.setBalance(String.valueOf(money)); //游戏币余额
        roleInfo.setVipLevel(infor.getVip());   //vip等级
        // Same fallback for power: "1500" stays "1500", and an unparsable value becomes "0".
        int rolePower = 0;
        try{
            rolePower = Integer.parseInt(infor.getPower_value());
        }catch (Exception e){
            XHLog.e(TAG,"角色战力不是整数",e);
        }
        roleInfo.setRolePower(String.valueOf(rolePower)); //战力值
        // Gender, profession and every party field except the party name are sent as empty
        // strings.
        roleInfo.setRoleGender(""); //玩家角色性别
        roleInfo.setProfessionId(""); //玩家角色职业Id
        roleInfo.setProfession("");   //玩家角色职业名称
        roleInfo.setPartyId("");  //帮派Id
        roleInfo.setPartyName(infor.getPartyName());  //帮派名称
        roleInfo.setPartyRoleId(""); //帮派角色Id
        roleInfo.setPartyRoleName(""); //帮派角色名称
        // Role type maps through roleSubmitType, so "levelup" gives 3. An unknown type, or a
        // lookup before activity_creat filled the map, leaves 0.
        int submitType = 0;
        if(roleSubmitType.get(infor.getRole_type())!=null){
            submitType = roleSubmitType.get(infor.getRole_type());
        }
        roleInfo.setSubmitType(submitType);//提交角色类型，未知类型提交0
        OUniApi.setUserGameRole(activity, OUniApi.getUserName(), roleInfo);
    }

    /**
     * Maps role type to submitType and stays empty until setRoleSubmitTypeMap runs.
     */
    public Map<String,Integer> roleSubmitType = new HashMap<>();
    // 角色上报类型与渠道 submitType 的对应关系
    void setRoleSubmitTypeMap(Map<String,Integer> roleSubmitType){
        // Writes into the map passed in, and activity_creat passes this field itself.
        roleSubmitType.put("createrole", 1);
        roleSubmitType.put("enterserver", 2);
        roleSubmitType.put("levelup", 3);
    }

    /**
     * Stores the listener, forwards a back press to the SDK, then starts the SDK's exit flow. When
     * onExit fires, the listener is confirmed first, then the activity is finished and the process
     * is killed. The listener hears nothing unless the SDK calls onExit.
     */
    @Override
    public void logout_game(LogoutGameListen listen) {
        logoutGameListen = listen;
        LogUtil.w(Constant.tagWarn,"GameOut");
        OUniApi.onBackPressed();
        // Uses the context from MixSDK rather than the stored activity.
        OUniApi.exit(MixSDK.getContext(), new OUniExitCallBack() {
            @Override
            public void onExit() {
                System.out.println("游戏退出了");
                logoutGameListen.confirm();
                activity.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
    }

    @Override
    public void set_package_name(String package_name) {

    }

    /**
     * Initialises the SDK with the given activity, then authenticates. The logout callbacks are
     * registered only inside onAuthSuccess, so after a failed auth no switch or logout event
     * reaches the game. The submit-type map is filled right after auth is requested, without
     * waiting for its result.
     */
    @Override
    public void activity_creat(Activity activity, Bundle savedInstanceState) {
        // 游龙sdk初始化
        OUniApi.onCreate(activity);
        OUniApi.auth(activity,null, new OUniAuthCallBack() {
            /**
             * 认证成功
             */
            @Override
            public void onAuthSuccess() {
                XHLog.i(TAG,"onAuthSuccess");
                // onSwitch reports a logout success with the current joData but keeps token and
                // uid. onLogoutSuccess clears the credentials and reports, and only after that
                // drops joData and gameInfor, so its report still carries the old data.
                OUniApi.registerLogoutCallBack(new OUniLogoutCallBack() {
                    @Override
                    public void onSwitch() {
                        //切换帐号回调
                        send_logout_listen_success(joData+"");
                    }
                    @Override
                    public void onLogoutSuccess() {
                        //注销成功 回调
                        token = null;
                        uid = null;
                        send_logout_listen_success(joData+"");
                        XHLog.i(TAG,"监听到注销成功回调");
                        joData = null;
                        gameInfor = null;
                    }

                    @Override
                    public void onLogoutFail() {
                        //注销失败 回调
                        send_logout_listen_defeat(joData+"");
                    }
                });
            }

            /**
             * 认证失败
             */
            @Override
            public void onAuthFailed() {
                XHLog.i(TAG,"onAuthFailed");
            }
        });
        setRoleSubmitTypeMap(roleSubmitType);
    }

    /**
     * This hook and the lifecycle hooks below pass the stored activity, not one supplied by the
     * caller, to the matching SDK call.
     */
    @Override
    public void activity_start() {
        //在activity onStart 调用
        OUniApi.onStart(activity);
    }

    @Override
    public void activity_restart() {
        //在activity onRestart 调用
        OUniApi.onRestart(activity);
    }

    @Override
    public void activity_resume() {
        //在activity onResume 调用
        OUniApi.onResume(activity);
    }

    @Override
    public void activity_pause() {
        //在activity onPause 调用
        OUniApi.onPause(activity);
    }

    @Override
    public void activity_stop() {
        //在activity onStop 调用
        OUniApi.onStop(activity);
    }

    @Override
    public void activity_Result(int requestCode, int resultCode, Intent data) {
        //在activity onActivityResult 调用
        OUniApi.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void activity_newIntent(Intent newIntent) {
        //在activity onNewIntent 调用
        OUniApi.onNewIntent(activity, newIntent);
    }

    /**
     * Configuration changes and instance-state saves and restores are not forwarded to the SDK.
     */
    @Override
    public void activity_configurationChanged(Configuration newConfig) {

    }

    @Override
    public void activity_RequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //在activity onRequestPermissionsResult 调用
        OUniApi.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);

    }

    @Override
    public void activity_destroy() {
        //在activity onDestroy 调用
        OUniApi.onDestroy(activity);
    }

    @Override
    public void activity_save_instance_state(Bundle outState) {

    }

    @Override
    public void activity_restore_instance_state(Bundle savedInstanceState) {

    }

    /**
     * Dispatches by method name, and json is not read. Each branch checks the SDK capability first
     * and reports a "not supported" defeat when it is absent. Any Throwable becomes a failure
     * defeat. A name matching no case gets no callback at all.
     */
    @Override
    public void executeChannelDefineMethod(String method, String json) {
        Log.d(TAG, "executing " + method + "...");
        switch (method){
            case "isAppInstalled":{
                try{
                    final int OUNI_FUNCTION_LAUNCH_OR_DOWNLOAD_APP = 107;
                    if(OUniApi.isFunctionSupported(OUNI_FUNCTION_LAUNCH_OR_DOWNLOAD_APP)){
                        // The SDK's string is spliced raw between braces. It must already be JSON
                        // members such as "key":value, or the response will not parse.
                        String result = OUniApi.callFunction(activity, OUNI_FUNCTION_LAUNCH_OR_DOWNLOAD_APP);
                        sendChannelDefineMethodListenSuccess(
                                "{\"data\":{" + result +
                                "},\"method\":\"isAppInstalled\",\"msg\":\"执行方法成功\"}");
                        Log.d(TAG, "execution of " + method + " 方法返回 " + result);
                    }else{
                        sendChannelDefineMethodListenDefeat("{\"msg\":\"不支持的渠道方法\"}");
                        Log.e(TAG, "不支持的渠道方法" + method);
                    }
                }catch (Throwable t){
                    sendChannelDefineMethodListenDefeat("{\"msg\":\"执行方法失败\"}");
                    Log.e(TAG, "execution of " + method + " 方法失败：" + t);
                }
                break;
            }
            case "launchOrDownloadApp":{
                try{
                    final int OUNI_FUNCTION_LAUNCH_OR_DOWNLOAD_APP = 107;
                    if(OUniApi.isFunctionSupported(OUNI_FUNCTION_LAUNCH_OR_DOWNLOAD_APP)){
                        // Called with empty params. Success is reported as soon as the call
                        // returns.
                        OUniApi.callFunctionWithParams(activity, OUNI_FUNCTION_LAUNCH_OR_DOWNLOAD_APP, "");
                        sendChannelDefineMethodListenSuccess("{\"data\":{},\"method\":\"launchOrDownloadApp\",\"msg\":\"执行方法成功\"}");
                        Log.d(TAG, "执行" + method + "方法成功");
                    }else{
                        sendChannelDefineMethodListenDefeat("{\"msg\":\"不支持的渠道方法\"}");
                    }
                }catch (Throwable t){
                    sendChannelDefineMethodListenDefeat("{\"msg\":\"执行方法失败\"}");
                    Log.e(TAG, "execution of " + method + " 方法失败：" + t);
                }
                break;
            }
            case "openCommunity":{
                try{
                    // Uses its own capability id, with the same empty-params call and immediate
                    // success report as launchOrDownloadApp.
                    final int OUNI_FUNCTION_OPEN_SOCIAL = 106;
                    if(OUniApi.isFunctionSupported(OUNI_FUNCTION_OPEN_SOCIAL)){
                        OUniApi.callFunctionWithParams(activity, OUNI_FUNCTION_OPEN_SOCIAL, "");
                        sendChannelDefineMethodListenSuccess("{\"data\":{},\"method\":\"openCommunity\",\"msg\":\"执行方法成功\"}");
                        Log.d(TAG, "执行" + method + "方法成功");
                    }else{
                        sendChannelDefineMethodListenDefeat("{\"msg\":\"不支持的渠道方法\"}");
                    }
                }catch (Throwable t){
                    sendChannelDefineMethodListenDefeat("{\"msg\":\"执行方法失败\"}");
                    Log.e(TAG, "execution of " + method + " 方法失败：" + t);
                }
                break;
            }
        }
    }
}
