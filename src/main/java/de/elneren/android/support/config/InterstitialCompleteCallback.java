/*
 * Tells the app that the interstitial closed, failed to load or was skipped.
 */
package de.elneren.android.support.config;

public interface InterstitialCompleteCallback {
    public void complete();
}
