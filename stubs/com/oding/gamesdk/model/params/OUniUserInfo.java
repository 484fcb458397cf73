// Stand-in for the OUni channel SDK's OUniUserInfo (outside code, a sign-in and billing service).
package com.oding.gamesdk.model.params;

/**
 * The account that a login signed in.
 */
public class OUniUserInfo {

    private final String token;
    private final String userName;

    public OUniUserInfo(String token, String userName) {
        this.token = token;
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }
}
