/* Stand-in for Google Analytics' hit builders (an analytics service, not rebuilt here). */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * EventBuilder omits the "&t"="event" hit type that Google Analytics' own builder adds.
 */
public final class HitBuilders {

    private HitBuilders() {
    }

    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<String, String>();

        public EventBuilder setCategory(String category) {
            mHit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mHit);
        }
    }
}
