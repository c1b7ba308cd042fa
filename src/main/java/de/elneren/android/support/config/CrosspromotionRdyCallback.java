/*
 * Receives the cross-promotion outcome: a skip reason, or which dialog button was pressed.
 */
package de.elneren.android.support.config;

public interface CrosspromotionRdyCallback {
    public void rdy(String reason);
    public void rdyNegButtonPressed();
    public void rdyPosButtonPressed();
}
