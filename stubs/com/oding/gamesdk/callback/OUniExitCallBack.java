// Stand-in for the OUni channel SDK's OUniExitCallBack (outside code, a sign-in and billing service).
package com.oding.gamesdk.callback;

public interface OUniExitCallBack {

    void onExit();
}
