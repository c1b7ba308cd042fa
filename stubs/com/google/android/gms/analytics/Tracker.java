/* Stand-in for Google Analytics' tracker (an analytics service, not rebuilt here): keeps the hits it is sent. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Tracker {

    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    public void send(Map<String, String> hit) {
        mHits.add(hit);
    }

    public List<Map<String, String>> getHits() {
        return mHits;
    }
}
