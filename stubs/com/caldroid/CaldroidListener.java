/* Variant of Caldroid's listener (the com.caldroid variant is not served): Roomorama's listener as it is. */
package com.caldroid;

public abstract class CaldroidListener extends com.roomorama.caldroid.CaldroidListener {
}
