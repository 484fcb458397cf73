// Stand-in for the OUni channel SDK's OUniAuthCallBack (outside code, a sign-in and billing service).
package com.oding.gamesdk.callback;

public interface OUniAuthCallBack {

    void onAuthSuccess();

    void onAuthFailed();
}
