/*
 * Checks YlwlDo, the channel adapter over OUniApi, under Robolectric: each test builds a fresh
 * adapter with four Recorder listeners and asserts exactly which success or defeat strings arrive
 * and what OUniApi received. OUniApi keeps static state, such as the last role, the last pay
 * params, the results to return and the login state, so setUp resets it first. Most tests call
 * activity_creat before anything else because submit types and logout registration depend on it; a
 * few skip it on purpose to test the uncreated case.
 */
package com.mellerel.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.mellerel.common.bean.GameInfor;
import com.mellerel.common.bean.MellerelPay;
import com.mellerel.common.listen.ResultListen;
import com.oding.gamesdk.api.OUniApi;
import com.oding.gamesdk.model.params.OUniRoleInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YlwlDoTest {

    /** Records each result as "success:..." or "defeat:...". */
    static class Recorder implements ResultListen {
        /**
         * Kept in arrival order, so a test can compare whole sequences.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void success(String result) {
            results.add("success:" + result);
        }

        @Override
        public void defeat(String result) {
            results.add("defeat:" + result);
        }
    }

    private Activity activity;
    private YlwlDo handle;
    private final Recorder login = new Recorder(), pay = new Recorder(), logout = new Recorder(),
            method = new Recorder();

    @Before
    public void setUp() {
        // Must run first; otherwise OUniApi's static results and recorded calls would carry over
        // from the previous test.
        OUniApi.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        handle = new YlwlDo(activity);
        handle.setLoginListen(login);
        handle.setPayListen(pay);
        handle.setLogoutListen(logout);
        handle.setChannelDefineMethodListen(method);
    }

    private static GameInfor role(String type, String level, String money, String power) {
        GameInfor infor = new GameInfor();
        infor.setCp_role_id("r1");
        infor.setRole_name("hero");
        infor.setRole_level(level);
        infor.setRole_type(type);
        infor.setService_id("s1");
        infor.setService_name("server one");
        infor.setMoney(money);
        infor.setVip("3");
        infor.setPower_value(power);
        infor.setPartyName("guild");
        return infor;
    }

    private static MellerelPay order() {
        MellerelPay p = new MellerelPay();
        p.setRole_id("r1");
        p.setRole_name("hero");
        p.setService_id("s1");
        p.setService_name("server one");
        p.setGood_id("g6");
        p.setGood_name("gems");
        p.setMoney("6");
        return p;
    }

    @Test
    public void startUpRegistersLogoutAndFillsSubmitTypes() {
        handle.activity_creat(activity, null);
        assertNotNull(OUniApi.getLogoutCallBack());
        // The three role_type strings map to 1, 2 and 3; later tests expect 0 for any other value.
        assertEquals(Integer.valueOf(1), handle.roleSubmitType.get("createrole"));
        assertEquals(Integer.valueOf(2), handle.roleSubmitType.get("enterserver"));
        assertEquals(Integer.valueOf(3), handle.roleSubmitType.get("levelup"));
    }

    @Test
    public void loginGivesTokenAndUserName() throws Exception {
        handle.activity_creat(activity, null);
        OUniApi.setAccount("alice");
        handle.login();
        assertEquals(1, login.results.size());
        // Strips the "success:" prefix and parses the rest; with account alice, uid is alice,
        // extra is the empty string, and token only needs to be non-empty.
        JSONObject jo = new JSONObject(login.results.get(0).substring("success:".length()));
        assertEquals("alice", jo.getString("uid"));
        assertEquals("", jo.getString("extra"));
        assertTrue(jo.getString("token").length() > 0);
    }

    @Test
    public void loginFailedOrCanceledGivesDefeat() {
        // No activity_creat here: login failure and cancel still give defeat, with distinct
        // messages, in call order.
        OUniApi.setLoginResult(OUniApi.LoginResult.FAILED);
        handle.login();
        OUniApi.setLoginResult(OUniApi.LoginResult.CANCEL);
        handle.login();
        assertEquals(Arrays.asList("defeat:登录失败", "defeat:取消登录"), login.results);
    }

    @Test
    public void payMakesOrderAndReportsDefeatWhenUnpaid() throws Exception {
        handle.activity_creat(activity, null);
        handle.login();
        handle.pay(order());
        assertEquals(1, pay.results.size());
        // With the default pay result the test expects a defeat whose message is the order JSON,
        // so its order_id must equal the one passed to OUniApi.
        JSONObject jo = new JSONObject(pay.results.get(0).substring("defeat:".length()));
        String orderId = OUniApi.getLastPayParams().getOrderId();
        assertEquals(orderId, jo.getString("order_id"));
        assertEquals("gems", jo.getString("good_name"));
        assertEquals("6", OUniApi.getLastPayParams().getAmount());
        // Login ran with no account set, and the expected channel user id is guest.
        assertEquals("guest", OUniApi.getLastPayParams().getUserId());

        handle.pay(order());
        // A second pay must produce a new order id, since DoHandle.pay generates one per call.
        assertTrue(!orderId.equals(OUniApi.getLastPayParams().getOrderId()));
    }

    @Test
    public void payCancelReachesListenerButSuccessAndCheckingOnlyLog() throws Exception {
        handle.activity_creat(activity, null);
        OUniApi.setPayResult(OUniApi.PayResult.CANCEL);
        handle.pay(order());
        assertEquals(1, pay.results.size());
        assertEquals(OUniApi.getLastPayParams().getOrderId(),
                new JSONObject(pay.results.get(0).substring("defeat:".length())).getString("order_id"));

        OUniApi.setPayResult(OUniApi.PayResult.SUCCESS);
        handle.pay(order());
        OUniApi.setPayResult(OUniApi.PayResult.CHECKING);
        handle.pay(order());
        // Still one result: success and checking are expected not to reach the pay listener.
        assertEquals(1, pay.results.size());
    }

    @Test
    public void roleReportSubmitsRoleWithType() {
        handle.activity_creat(activity, null);
        handle.login();
        handle.game_info(role("enterserver", "12", "500", "1200"));
        OUniRoleInfo sent = OUniApi.getLastRole();
        assertEquals("r1", sent.getRoleId());
        // Level arrives as the int 12, while balance and power pass on as the original strings;
        // enterserver gives submit type 2.
        assertEquals(12, sent.getRoleLevel());
        assertEquals("500", sent.getBalance());
        assertEquals("1200", sent.getRolePower());
        assertEquals(2, sent.getSubmitType());
    }

    @Test
    public void roleReportFallbacks() {
        // Money 12abc is not a number and 3000000000 exceeds Integer.MAX_VALUE (2147483647), so
        // both are expected to become "0"; level 1 parses fine.
        handle.game_info(role("createrole", "1", "12abc", "3000000000"));
        OUniRoleInfo sent = OUniApi.getLastRole();
        assertEquals("0", sent.getBalance());
        assertEquals("0", sent.getRolePower());
        // before activity_creat no type is mapped
        assertEquals(0, sent.getSubmitType());

        handle.activity_creat(activity, null);
        handle.game_info(role("dance", "1", "1", "1"));
        assertEquals(0, OUniApi.getLastRole().getSubmitType());
        // A null role_type is expected to give 0, like an unknown one, rather than throw.
        handle.game_info(role(null, "1", "1", "1"));
        assertEquals(0, OUniApi.getLastRole().getSubmitType());

        try {
            // Level, unlike money and power, has no fallback: a non-numeric value must throw.
            handle.game_info(role("levelup", "ten", "1", "1"));
            fail("a non-numeric level must throw");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void logoutGivesLastRoleDataThenClearsIt() throws Exception {
        handle.activity_creat(activity, null);
        handle.login();
        handle.game_info(role("enterserver", "12", "500", "1200"));
        // Logout success carries the last reported role as JSON and must leave OUniApi logged out.
        handle.logout();
        assertEquals(1, logout.results.size());
        assertEquals("r1", new JSONObject(logout.results.get(0).substring("success:".length()))
                .getString("cp_role_id"));
        assertTrue(!OUniApi.isLogin());

        handle.login();
        handle.logout();
        // After a fresh login with no new role report, the message is the string null, so logout
        // cleared the stored role data.
        assertEquals("success:null", logout.results.get(1));
    }

    @Test
    public void logoutBranches() {
        // nobody logged in: nothing
        handle.activity_creat(activity, null);
        handle.logout();
        assertTrue(logout.results.isEmpty());

        handle.game_info(role("enterserver", "12", "500", "1200"));
        // Fires the registered callback directly: a switch-account event counts as logout success
        // and a failed logout as defeat, both carrying the role JSON reported just before.
        OUniApi.getLogoutCallBack().onSwitch();
        assertTrue(logout.results.get(0).startsWith("success:{"));
        OUniApi.getLogoutCallBack().onLogoutFail();
        assertTrue(logout.results.get(1).startsWith("defeat:{"));
    }

    @Test
    public void exitConfirmsFinishesAndEndsProcess() {
        handle.activity_creat(activity, null);
        final boolean[] confirmed = {false};
        SecurityManager before = System.getSecurityManager();
        // Turns System.exit into a SecurityException so the test JVM survives; checkPermission is
        // overridden to allow everything else, including restoring the old manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handle.logout_game(() -> confirmed[0] = true);
            fail("System.exit must be reached");
        } catch (SecurityException expected) {
            // The message carries the exit status, so this proves System.exit(0) was reached.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // By the time exit is reached, confirm has run, the activity is finishing and the process
        // has been killed.
        assertTrue(confirmed[0]);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void lifecycleReachesOUni() {
        handle.activity_creat(activity, null);
        handle.activity_start();
        handle.activity_restart();
        handle.activity_resume();
        handle.activity_pause();
        handle.activity_stop();
        handle.activity_Result(1, Activity.RESULT_OK, new Intent());
        handle.activity_newIntent(new Intent());
        handle.activity_configurationChanged(new Configuration());
        handle.activity_RequestPermissionsResult(1, new String[0], new int[0]);
        handle.activity_save_instance_state(new Bundle());
        handle.activity_restore_instance_state(new Bundle());
        handle.activity_destroy();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OUniApi")) {
            calls.add(item.msg);
        }
        // Only ten of the thirteen calls are expected in OUniApi's log, in call order;
        // configuration change and the save and restore of instance state leave no entry.
        assertEquals(Arrays.asList("onCreate", "onStart", "onRestart", "onResume", "onPause", "onStop",
                "onActivityResult", "onNewIntent", "onRequestPermissionsResult", "onDestroy"), calls);
    }

    @Test
    public void channelDefinedMethodsSucceed() throws Exception {
        handle.activity_creat(activity, null);
        handle.executeChannelDefineMethod("isAppInstalled", "{}");
        handle.executeChannelDefineMethod("launchOrDownloadApp", "{}");
        handle.executeChannelDefineMethod("openCommunity", "{}");
        assertEquals(3, method.results.size());
        JSONObject installed = new JSONObject(method.results.get(0).substring("success:".length()));
        // Each success message is JSON with data, msg and method; here installed must be false.
        assertTrue(!installed.getJSONObject("data").getBoolean("installed"));
        assertEquals("执行方法成功", installed.getString("msg"));
        assertEquals("isAppInstalled", installed.getString("method"));
        assertEquals("openCommunity",
                new JSONObject(method.results.get(2).substring("success:".length())).getString("method"));
    }

    @Test
    public void channelDefinedMethodFailures() {
        // not created yet: the SDK throws
        handle.executeChannelDefineMethod("isAppInstalled", "{}");
        // Before activity_creat the call fails with a generic message instead of throwing out of
        // executeChannelDefineMethod.
        assertEquals("defeat:{\"msg\":\"执行方法失败\"}", method.results.get(0));

        handle.activity_creat(activity, null);
        // With functions 107 and 106 switched off, the three known methods each give the
        // unsupported defeat, and shareToFriends gives no result at all, since the total stays at
        // four.
        OUniApi.setFunctionSupported(107, false);
        OUniApi.setFunctionSupported(106, false);
        handle.executeChannelDefineMethod("isAppInstalled", "{}");
        handle.executeChannelDefineMethod("launchOrDownloadApp", "{}");
        handle.executeChannelDefineMethod("openCommunity", "{}");
        handle.executeChannelDefineMethod("shareToFriends", "{}");
        assertEquals(4, method.results.size());
        for (String result : method.results.subList(1, 4)) {
            assertEquals("defeat:{\"msg\":\"不支持的渠道方法\"}", result);
        }
    }
}
