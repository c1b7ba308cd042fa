/*
 * Shows a Play Store publisher search in a JavaScript-enabled `WebView` with ads drawn through
 * `Helper`. When a resource URL containing "details" loads, it reloads the search page and hands
 * that URL to an `ACTION_VIEW` intent. The `redirected` flag limits this to once per resume.
 * `onResume` resets the flag.
 */
package de.telneto.BirthdayCalendar.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;

import de.elneren.android.support.util.Language;
import de.telneto.BirthdayCalendar.R;
import de.telneto.BirthdayCalendar.util.Helper;

@SuppressLint("SetJavaScriptEnabled") 
public class WebFragment extends SherlockFragment implements Helper.HelperListener {
	private WebView mWebview;
	
	/**
	 * Set on the first "details" load and cleared in `onResume`, so one hand-off happens per
	 * visit.
	 */
	private boolean redirected = false;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Helper.addListener(this);
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Helper.removeListener(this);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_web, null);
		// Assigned here and used in `onActivityCreated`, which runs after `onCreateView`.
		mWebview = (WebView) v.findViewById(R.id.webView);
		Helper.displayAd(v);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		redirected = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Load errors are only logged; the page is not reloaded.
				Log.e("webview error", description);
			}
			
			@Override
			public void onLoadResource(WebView view, String url) {
				// The flag is set before reloading, so resources fetched by the reload do not
				// start another hand-off.
				if(!redirected && url != null && url.contains("details")) {
					redirected = true;
					// `%%` yields a literal percent sign, keeping `%20` in the URL, and `%s`
					// receives the app language.
					mWebview.loadUrl(String.format("http://play.google.com/store/search?q=pub:Example%%20Publisher&hl=%s", Language.getAppLanguage()));
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
		});
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setSupportZoom(false);
		mWebview.getSettings().setUseWideViewPort(true);
		// With wide viewport on, a scale of 1 percent starts the page zoomed out as far as the
		// `WebView` allows.
		mWebview.setInitialScale(1);
		mWebview.loadUrl(String.format("http://play.google.com/store/search?q=pub:Example%%20Publisher&hl=%s", Language.getAppLanguage()));
	}

	@Override
	public void onPremiumChanged() {
		if(getView() != null) {
			Helper.displayAd(getView());
		}
	}
}
