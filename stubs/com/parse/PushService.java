/* Stand-in for Parse's PushService (push service SDK): the installation's subscribed channels. */
package com.parse;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public final class PushService {

    private PushService() {
    }

    public static Set<String> getSubscriptions(Context context) {
        Set<String> subscriptions = new HashSet<String>();
        JSONArray channels = ParseInstallation.getCurrentInstallation().getChannels();
        for (int i = 0; i < channels.length(); i++) {
            subscriptions.add(channels.optString(i));
        }
        return subscriptions;
    }
}
