/* Stand-in for Parse's push channels (push service SDK): subscribing adds the channel to the installation. */
package com.parse;

public final class ParsePush {

    private ParsePush() {
    }

    public static void subscribeInBackground(String channel) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if (!PushService.getSubscriptions(Parse.sContext).contains(channel)) {
            installation.put("channels", installation.getChannels().put(channel));
            installation.saveInBackground();
        }
    }
}
