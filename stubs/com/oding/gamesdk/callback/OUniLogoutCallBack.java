// Stand-in for the OUni channel SDK's OUniLogoutCallBack (outside code, a sign-in and billing service).
package com.oding.gamesdk.callback;

public interface OUniLogoutCallBack {

    void onSwitch();

    void onLogoutSuccess();

    void onLogoutFail();
}
