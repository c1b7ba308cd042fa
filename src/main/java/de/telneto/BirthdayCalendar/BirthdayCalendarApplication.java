/*
 * Sets up process-wide services once when the app starts and exposes them through static getters:
 * ActiveAndroid storage, Crashlytics, Parse push channels, the Facebook SDK, an image loader, a
 * lazily built analytics tracker and the in-app billing service. The static fields are filled in
 * onCreate, so the getters return null before it runs. getService stays null until the
 * asynchronous billing connection completes. Parse channel and installation updates happen in the
 * config-loaded callback. onTerminate disposes ActiveAndroid and unbinds billing.
 */
package de.telneto.BirthdayCalendar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.app.Application;
import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.fedorvlasov.lazylist.ImageLoader;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.PushService;

import de.elneren.android.support.config.ConfigManager;
import de.elneren.android.support.config.LoadConfigCallback;
import de.elneren.android.support.reminder.ReminderManager;
import de.elneren.android.support.util.Language;
import de.telneto.BirthdayCalendar.util.BootReceiver;
import de.telneto.BirthdayCalendar.util.Helper;
import de.telneto.BirthdayCalendar.util.InviteFriendsReminder;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class BirthdayCalendarApplication extends Application {
	
	/**
	 * True on API level 11 and above.
	 */
	public static final boolean POST_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB; 
		
	private static Context mContext;
	private static ImageLoader imageLoader;
	private static IInAppBillingService mService;
	private static ServiceConnection mServiceConn;
	
	public static Context getContext() {return mContext;} 
	public static ImageLoader getImageLoader() {return imageLoader;}
	public static IInAppBillingService getService() {return mService;}
	
	public enum TrackerName {
		APP_TRACKER	
	}
	
	private static HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	/**
	 * Creates the tracker on the first call and caches it; synchronized so that concurrent first
	 * calls build only one. It needs mContext, so it only works after onCreate.
	 */
	public synchronized static Tracker getTracker() {					
		 if (!mTrackers.containsKey(TrackerName.APP_TRACKER)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
			Tracker t = analytics.newTracker(mContext.getString(R.string.id_ga_tracking));
			mTrackers.put(TrackerName.APP_TRACKER, t);
		}
		return mTrackers.get(TrackerName.APP_TRACKER);
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		// Initialize the Active Android Framework
		ActiveAndroid.initialize(this);		
		
		super.onCreate();
		
		Fabric.with(this, new Crashlytics());
		
		setUpParse();
		
		//Initialize Facebook
		FacebookSdk.sdkInitialize(getApplicationContext());
		
		// The static context is set here, after the Parse and Facebook setup; getContext,
		// getTracker and the boot receiver code below depend on it.
		mContext = this;		
		imageLoader = new ImageLoader(mContext);
		// The invite reminder is registered once per process, and each StartActivity asks it.
		ReminderManager.getInstance().registerReminder(new InviteFriendsReminder());
		
		
		mServiceConn = new ServiceConnection() {
			   @Override
			   public void onServiceDisconnected(ComponentName name) {
			       // Cleared so that getService returns null while the billing service is gone;
			       // the binding stays, so onServiceConnected runs again if the service comes
			       // back.
			       mService = null;
			   }

			   @Override
			   public void onServiceConnected(ComponentName name, 
			      IBinder service) {
			       mService = IInAppBillingService.Stub.asInterface(service);
			       // premium comes from the purchases the service owns
			       Helper.checkPremium();
			   }
		};
		
		
		// Broadcast receiver on boot
		ComponentName receiver = new ComponentName(getContext(), BootReceiver.class);
		PackageManager pm = getContext().getPackageManager();
		// Enabled on every start; DONT_KILL_APP keeps the running process alive while the
		// component state changes.
		pm.setComponentEnabledSetting(receiver,
		        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
		        PackageManager.DONT_KILL_APP);
		
		
		// BIND_AUTO_CREATE starts the billing service if it is not running. mService is filled in
		// asynchronously in onServiceConnected.
		// The billing service is bound by its package, as bindService refuses implicit intents.
		bindService(new
                Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                mServiceConn, Context.BIND_AUTO_CREATE);		
		
	}	
	
	/**
	 * Parse must be initialized with the resource ids before loadConfig runs; its callback
	 * subscribes this device to a push channel named by the app language.
	 */
	public void setUpParse() {
		
		Parse.initialize(this, getString(R.string.parse_appID), getString(R.string.parse_clientID));
		
		ConfigManager.loadConfig(this, new LoadConfigCallback() {
			
			@Override
			public void configLoaded(boolean success) {
				Log.v("PARSE1", "config loaded");

				// app language
				String appLanguage = Language.getAppLanguage();
					
				// Read once before subscribing, so the size check below sees the channels as they
				// were before this call.
				Set<String> subscribedChannels = PushService.getSubscriptions(getApplicationContext());
				
				if (!subscribedChannels.contains(appLanguage)) {		
					ParsePush.subscribeInBackground(appLanguage);
				}				
								
				
				// channels back to default to save updates on parse
				if (subscribedChannels.size() > 1) {									
					// Example: subscriptions {en, de} with language de become the single channel
					// list [de].
					ArrayList<String> channelArray = new ArrayList<String>();
					channelArray.add(appLanguage);
					ParseInstallation.getCurrentInstallation().put("channels", channelArray);
					ParseInstallation.getCurrentInstallation().saveInBackground();
				}
				
				// store the device id on the installation once
				String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
				// Written only when absent, so the first stored id is kept.
				if (ParseInstallation.getCurrentInstallation().getString("uniqueId") == null) {					
					ParseInstallation.getCurrentInstallation().put("uniqueId", android_id);
					ParseInstallation.getCurrentInstallation().saveInBackground();
				}
				
			}
		});	
	}
	
	@Override
	public void onTerminate() {
	    super.onTerminate();

	    // Dispose of the Active Android Framework
	    ActiveAndroid.dispose();
	 
		// Unbinds only when onCreate created the connection.
		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}
	}	
}
