/*
 * Stand-in for Facebook's AccessToken (sign-in service): signed out (null) unless a test's own
 * call sets a token.
 */
package com.facebook;

public final class AccessToken {

    private static AccessToken sCurrent = null;

    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }
}
