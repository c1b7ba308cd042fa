package de.telneto.BirthdayCalendar.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.AccessToken;
import com.facebook.internal.WebDialog;
import com.google.android.gms.analytics.HitBuilders;

import de.elneren.android.support.config.ConfigManager;
import de.elneren.android.support.util.Language;
import de.telneto.BirthdayCalendar.BirthdayCalendarApplication;
import de.telneto.BirthdayCalendar.R;
import de.telneto.BirthdayCalendar.models.Birthday;

import java.util.ArrayList;
import java.util.Date;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class Helper {

	/**
	 * Told when the premium state has been read from the billing service.
	 */
	public interface HelperListener {
		void onPremiumChanged();
	}

	private static ArrayList<HelperListener> mListener = new ArrayList<HelperListener>();

	public static void addListener(HelperListener listener) {
		if(!mListener.contains(listener)) mListener.add(listener);
	}

	public static void removeListener(HelperListener listener) {
		mListener.remove(listener);
	}

	/**
	 * Asks the bound billing service for owned purchases of the configured SKUs, stores the
	 * premium state and tells the listeners. Does nothing while the service is not bound.
	 */
	public static void checkPremium() {
		IInAppBillingService service = BirthdayCalendarApplication.getService();
		if (service == null) {
			return;
		}
		try {
			Bundle owned = service.getPurchases(3, BirthdayCalendarApplication.getContext().getPackageName(), "inapp", null);
			ArrayList<String> ownedSkus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			boolean premium = false;
			if (owned.getInt("RESPONSE_CODE") == 0 && ownedSkus != null) {
				for (String sku : ConfigManager.getPurchaseSKU()) {
					premium = premium || ownedSkus.contains(sku);
				}
			}
			ConfigManager.getInstance().setPremium(premium);
			for (HelperListener listener : new ArrayList<HelperListener>(mListener)) {
				listener.onPremiumChanged();
			}
		} catch (RemoteException e) {
			Log.e("Helper", "billing service failed", e);
		}
	}

	/**
	 * Shows the ad area of the given view only when banners are enabled and the user is not
	 * premium.
	 */
	public static void displayAd(View view) {
		View ad = view.findViewById(R.id.adView);
		if (ad != null) {
			ad.setVisibility(ConfigManager.shouldShowBanner() && !ConfigManager.getInstance().isPremium() ? View.VISIBLE : View.GONE);
		}
	}

	public static int getDifferenceInDays(Date from, Date to) {
		return Days.daysBetween(new LocalDate(from.getTime()), new LocalDate(to.getTime())).getDays();
	}

	public static boolean isFacebookConnected() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	public static boolean isNetworkConnected() {
		return ConfigManager.isNetworkConnected(BirthdayCalendarApplication.getContext());
	}

	/**
	 * Opens the Facebook feed dialog that posts the greeting and the app link to the friend's wall.
	 */
	public static void publishFeedDialog(Context context, Birthday birthday, Activity activity) {
		String greeting = String.format(context.getString(R.string.sms_congratulate), birthday.firstname);
		if (birthday.getAge() != 0) {
			greeting = String.format(context.getString(R.string.sms_congratulate_withAge), birthday.firstname, birthday.getAge());
		}
		Bundle params = new Bundle();
		params.putString("to", birthday.facebookId);
		params.putString("description", greeting);
		params.putString("link", String.format(context.getString(R.string.additionalURL), Language.getAppLanguage()));
		new WebDialog.Builder(activity, "feed", params).build().show();
	}

	public static void sendEventToAnalytics(String category, String action, String label) {
		BirthdayCalendarApplication.getTracker().send(new HitBuilders.EventBuilder()
				.setCategory(category).setAction(action).setLabel(label).build());
	}

	/**
	 * Gives a list inside a scroll view the height of all its rows.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}

	public static void showNetworkError(Context context, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
		.setTitle(R.string.general_error)
		.setMessage(R.string.network_error)
		.setPositiveButton(R.string.general_okay, listener)
		.show();
	}
}
