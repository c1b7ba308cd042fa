/* Stand-in for Facebook's FacebookRequestError (sign-in service): the error a graph request answers. */
package com.facebook;

public final class FacebookRequestError {

    private final FacebookException mException;

    public FacebookRequestError(FacebookException exception) {
        mException = exception;
    }

    public FacebookException getException() {
        return mException;
    }
}
