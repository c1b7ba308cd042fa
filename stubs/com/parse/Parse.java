/*
 * Stand-in for the Parse push service SDK (no served version has PushService.getSubscriptions):
 * the installation, its channels and fields, is kept on the device.
 */
package com.parse;

import android.content.Context;

public final class Parse {

    static Context sContext;

    private Parse() {
    }

    public static void initialize(Context context, String applicationId, String clientKey) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ParseInstallation.sCurrent = null;
    }
}
