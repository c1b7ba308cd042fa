/*
 * Stand-in for Facebook's AccessToken (sign-in service): signed out (null) unless a test's own
 * call sets a token.
 */
package com.facebook;

public final class AccessToken {

    private static AccessToken sCurrent = null;

    public AccessToken(String token) {
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }
}
