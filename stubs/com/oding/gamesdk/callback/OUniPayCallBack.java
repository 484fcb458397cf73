// Stand-in for the OUni channel SDK's OUniPayCallBack (outside code, a sign-in and billing service).
package com.oding.gamesdk.callback;

public interface OUniPayCallBack {

    void onPaySuccess();

    void onPayFailed();

    void onPayCancel();

    void onPayChecking();
}
