/*
 * Stand-in for Facebook's WebDialog (sign-in service), used for the app-request ("apprequests")
 * and feed ("feed") dialogs: records what it was given and reports, on the main thread, to the
 * listener that the code registers, as a dialog the user sent.
 */
package com.facebook.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.List;

public final class WebDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static final List<WebDialog> SHOWN = new ArrayList<WebDialog>();

    private final String mAction;
    private final Bundle mParameters;
    private final OnCompleteListener mListener;

    private WebDialog(Builder builder) {
        mAction = builder.mAction;
        mParameters = builder.mParameters;
        mListener = builder.mListener;
    }

    public String getAction() {
        return mAction;
    }

    public Bundle getParameters() {
        return mParameters;
    }

    public void show() {
        SHOWN.add(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    Bundle values = new Bundle(mParameters);
                    values.putString("request", String.valueOf(SHOWN.size()));
                    mListener.onComplete(values, null);
                }
            }
        });
    }

    public static class Builder {
        private final String mAction;
        private final Bundle mParameters;
        private OnCompleteListener mListener;

        public Builder(Context context, String action, Bundle parameters) {
            mAction = action;
            mParameters = parameters;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(this);
        }
    }
}
