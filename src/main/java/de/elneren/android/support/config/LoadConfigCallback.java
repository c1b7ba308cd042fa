/*
 * Reports whether a default or web config is held once loading ends.
 */
package de.elneren.android.support.config;

public interface LoadConfigCallback{
    public void configLoaded(boolean success);
}
