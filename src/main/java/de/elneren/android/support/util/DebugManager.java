/*
 * Logs, at info level, the Base64 of a SHA-1 digest of each certificate that the app package is
 * signed with. The singleton holds no state; printHashKey is static and needs only a context.
 */
package de.elneren.android.support.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DebugManager {
	
	public final static String LOG = "de.elneren.orlyTools.DebugManager";

	private static DebugManager ourInstance = new DebugManager();

	public static DebugManager getInstance() {
		return ourInstance;
	}

	private DebugManager() {

	}

	public static void printHashKey(Context pContext) {
	    try {
	        PackageInfo info = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(),
	                PackageManager.GET_SIGNATURES);

	        for (Signature signature : info.signatures) {

	            // A fresh digest for each signature keeps each logged hash separate.
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            // Base64.DEFAULT adds a trailing newline to the logged value.
	            String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
	            Log.i(LOG, "printHashKey() Hash Key: " + hashKey);

	        }
	    } catch (NoSuchAlgorithmException e) {
	        // Any failure is only logged; nothing is thrown to the caller.
	        Log.e(LOG, "printHashKey()", e);
	    } catch (Exception e) {
	        Log.e(LOG, "printHashKey()", e);
	    }
	}

}
