/* Stand-in for Facebook's GraphResponse (sign-in service): null error on success. */
package com.facebook;

public final class GraphResponse {

    private final FacebookRequestError mError;

    public GraphResponse(FacebookRequestError error) {
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}
