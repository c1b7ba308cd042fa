/* Stand-in for Facebook's AppInviteDialog (sign-in service): records each invite it is given. */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

import java.util.ArrayList;
import java.util.List;

public final class AppInviteDialog {

    public static final List<AppInviteContent> SHOWN = new ArrayList<AppInviteContent>();

    private AppInviteDialog() {
    }

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        SHOWN.add(content);
    }
}
