/* Stand-in for Facebook's LoginResult (sign-in service): never made, as sign-in never succeeds here. */
package com.facebook.login;

public final class LoginResult {

    private LoginResult() {
    }
}
