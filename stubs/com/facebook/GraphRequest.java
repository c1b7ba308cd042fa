/*
 * Stand-in for Facebook's GraphRequest (sign-in service): the friends request answers, on the
 * main thread, from a list that only a test's own call fills, and with an error when signed out.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

public final class GraphRequest {

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private static JSONArray sMyFriends = new JSONArray();

    private final AccessToken mAccessToken;
    private final GraphJSONArrayCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static void setMyFriends(JSONArray friends) {
        sMyFriends = friends;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return mParameters;
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Parameters are ignored: every signed-in request answers the same sMyFriends list whatever
     * fields or limit were set, while Facebook's request sends them to the Graph API.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAccessToken == null) {
                    mCallback.onCompleted(null, new GraphResponse(
                            new FacebookRequestError(new FacebookException("An active access token must be used"))));
                } else {
                    mCallback.onCompleted(sMyFriends, new GraphResponse(null));
                }
            }
        });
    }
}
