/*
 * Drives YlwlDo through a whole session under Robolectric and prints every callback instead of
 * asserting, so it fails only when a call throws; the order of calls follows what the adapter
 * tests require.
 */
package com.mellerel.presenter;

import android.app.Activity;

import com.mellerel.common.bean.GameInfor;
import com.mellerel.common.bean.MellerelPay;
import com.mellerel.common.listen.ResultListen;
import com.oding.gamesdk.api.OUniApi;
import com.oding.gamesdk.model.params.OUniRoleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A game's use of the channel adapter: start-up, login, role report, pay, a channel-defined method
 * and logout, printing what comes back. Exit (logout_game) ends the process, so it is left out.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {

    /**
     * Builds a listener that tags each result with the given name, so interleaved output stays
     * readable.
     */
    static ResultListen printer(final String name) {
        return new ResultListen() {
            @Override
            public void success(String result) {
                System.out.println(name + " success: " + result);
            }

            @Override
            public void defeat(String result) {
                System.out.println(name + " defeat: " + result);
            }
        };
    }

    @Test
    public void run() {
        // setup() takes the Activity through create, start and resume before the adapter sees it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YlwlDo handle = new YlwlDo(activity);
        handle.setLoginListen(printer("login"));
        handle.setPayListen(printer("pay"));
        handle.setLogoutListen(printer("logout"));
        handle.setChannelDefineMethodListen(printer("channel method"));

        // activity_creat comes first: the adapter tests show it registers the logout callback and
        // fills the role submit types that game_info needs.
        handle.activity_creat(activity, null);
        handle.activity_start();
        handle.activity_resume();
        handle.login();

        GameInfor infor = new GameInfor();
        infor.setCp_role_id("10001");
        infor.setRole_name("hero");
        infor.setRole_level("12");
        infor.setRole_type("enterserver");
        infor.setService_id("1");
        infor.setService_name("server one");
        infor.setMoney("500");
        infor.setVip("2");
        infor.setPower_value("3400");
        infor.setPartyName("guild");
        handle.game_info(infor);
        // Reads back the role OUniApi last received, to show the string fields after conversion,
        // such as level 12 as a number and enterserver as submit type 2.
        OUniRoleInfo sent = OUniApi.getLastRole();
        System.out.println("role sent: id " + sent.getRoleId() + ", level " + sent.getRoleLevel()
                + ", balance " + sent.getBalance() + ", power " + sent.getRolePower()
                + ", submit type " + sent.getSubmitType());

        MellerelPay pay = new MellerelPay();
        pay.setRole_id("10001");
        pay.setRole_name("hero");
        pay.setService_id("1");
        pay.setService_name("server one");
        pay.setGood_id("gem60");
        pay.setGood_name("60 gems");
        pay.setMoney("6");
        // pay makes a new order id before handing the order to the channel; the outcome reaches
        // the pay printer.
        handle.pay(pay);

        handle.executeChannelDefineMethod("isAppInstalled", "{}");
        handle.logout();
        handle.activity_pause();
        handle.activity_stop();
        handle.activity_destroy();
    }
}
