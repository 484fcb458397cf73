// Stand-in for MixSDK, the channel's own SDK under OUni (outside code, a sign-in and billing service).
package com.ylmix.layout.main;

import android.content.Context;

/**
 * Keeps the context that OUni was created with.
 */
public class MixSDK {

    private static Context context;

    public static void setContext(Context context) {
        MixSDK.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
