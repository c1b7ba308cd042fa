package de.elneren.android.support.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import de.elneren.android.support.R;
import de.elneren.android.support.util.Language;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.danlew.android.joda.JodaTimeAndroid;

import org.apache.http.Header;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides 2 main functionalities:
 * <p/>
 *     1. Central config:
 *         You can define a json in your website. It is loaded again when the stored config is outdated.
 *         The package includes always a default config, so no internet connection is needed.
 *     2. Interstitial management:
 *         You can show interstitials only after a configured time span has passed.
 *
 */
public class ConfigManager {

    /**
     * Tag passed to android.util.Log; errors and events are only logged when showDebug() is true.
     */
    public static final String LOG = "de.elneren.orlyTools.ConfigManager";
    public static final String updateidentifier = "de.elneren.orlyTools.ConfigManager.lastupdate";
    /**
     * shouldReload divides by 1000 * 3600 = 3,600,000 ms, so the difference is counted in whole
     * hours.
     */
    protected static final long HOURSECONDS = 3600;
    private static final String appStartsIdentifier = "de.elneren.orlyTools.ConfigManager.appstarts";
    private static final String crossPromoLastIdentifier = "de.elneren.orlyTools.ConfigManager.crosspromo.last";
    private static final String interstitialLastIdentifier = "de.elneren.orlyTools.ConfigManager.interstitial.last";
    /**
     * Eager singleton. All config and preference state is static; only intLoaded and
     * crossPromoIsVisible live on the instance.
     */
    private static ConfigManager ourInstance = new ConfigManager();
    private static Context mainContext;
    private static JSONObject config;
    private static JSONObject webConfig;
    private static AsyncHttpClient client;
    protected static boolean premium;
    protected static String configUrl;
    protected static SharedPreferences prefs;
    protected static SharedPreferences.Editor editor;
    private boolean intLoaded = false;
    private boolean crossPromoIsVisible = false;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return ourInstance;
    }

    /**
     * Load the config. You can also override the premium state.
     *
     * @param c       The context.
     * @param premium Whether you want to set the premium state or not.
     * @param call    You will get a callback, if your config is loaded.
     */
    public static void loadConfig(Context c, boolean premium, LoadConfigCallback call) {
        ConfigManager.premium = premium;
        mainContext = c;

        prefs = PreferenceManager.getDefaultSharedPreferences(mainContext);
        editor = prefs.edit();

        client = new AsyncHttpClient();

        // shouldReload() reads prefs and mainContext, so both must be assigned above before this
        // call.
        if (shouldReload()) {
            loadConfigFromFileSystem(call);
        } else {
            // The stored config is still current, so the callback fires synchronously with true.
            call.configLoaded(true);
        }


    }

    /**
     * Load the config. The premium state won't be changed here.
     *
     * @param c    The context.
     * @param call You will get a callback, if your config is loaded.
     */
    public static void loadConfig(Context c, LoadConfigCallback call) {
        loadConfig(c, false, call);
    }

    /**
     * The request is asynchronous. Both outcomes report configLoaded(), which is already true
     * because the bundled config was parsed first; on failure webConfig keeps its previous value.
     */
    protected static void loadConfigFromWeb(final LoadConfigCallback callback) {
        client.get(configUrl, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // From now on configHas() prefers values from this object over the bundled config.
                webConfig = response;
                callback.configLoaded(configLoaded());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.configLoaded(configLoaded());
            }
        });
    }

    /**
     * Parses the bundled asset, then starts the optional web load. If anything here throws, the
     * error is only logged and the callback is never called.
     */
    protected static void loadConfigFromFileSystem(LoadConfigCallback callback) {

        try {


            BufferedReader reader = null;
            try {
                // The first two characters of the locale select the asset, e.g. "de_DE" opens
                // "DefaultConfig_de". If that open fails, the generic "DefaultConfig" is used.
                reader = new BufferedReader(
                        new InputStreamReader(mainContext.getAssets()
                                .open(String.format("DefaultConfig_%s",
                                        Locale.getDefault().toString().substring(0, 2)))));
            }catch (Exception exc){
                reader = new BufferedReader(
                        new InputStreamReader(mainContext.getAssets()
                                .open("DefaultConfig")));
            }

            StringBuilder content = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                content.append(line + "\n");
            }
            reader.close();

            String config = content.toString();
            ConfigManager.config = new JSONObject(config);
            // configHas() returns "" for a missing key, so without "web_config_url" this is "" and
            // the web load is skipped.
            configUrl = String.valueOf(configHas("web_config_url"));

            // With only the bundled config, the callback fires synchronously from here.
            if (configUrl == null || configUrl.equals("")) {
                callback.configLoaded(configLoaded());
            } else {
                loadConfigFromWeb(callback);
            }
            // This can log because config is set and showDebug() reads it. The timestamp below is
            // written right after the web request starts, not when it finishes.
            logEvent("\nConfig loaded successfully from disk: \n" + config);
            //update last time
            editor.putLong(ConfigManager.updateidentifier, new DateTime().getMillis()).commit();

        } catch (Exception e) {
            logError(e.getMessage());
        }
    }

    /**
     * With no stored timestamp the default is now, so the difference becomes 0.
     */
    private static long lastTimeUpdated() {
        return prefs.getLong(ConfigManager.updateidentifier, new DateTime().getMillis());
    }

    /**
     * You should not use this or only if you know what you do.
     * It is just for testing and debugging reasons.
     *
     * @return Time to reload
     */
    public static boolean shouldReload() {

        // Joda-Time must be initialised before any DateTime is created; this needs mainContext to
        // be set.
        JodaTimeAndroid.init(mainContext);
        long diff = new DateTime().getMillis() - lastTimeUpdated();
        // Integer division, e.g. 7,199,999 ms gives 1 (no reload) and 7,200,000 ms gives 2
        // (reload).
        long diffHours = diff / (1000 * HOURSECONDS);
        // The config lives only in memory, so in a fresh process configLoaded() is false and a
        // reload always happens.
        return !configLoaded() || diffHours > 1;
    }

    /**
     * You should not use this or only if you know what you do.
     * It is just for testing and debugging reasons.
     *
     * @return config loaded
     */
    public static boolean configLoaded() {
        // True as soon as either the bundled or the web config has been set.
        return !(config == null && webConfig == null);
    }

    /**
     * You should not use this or only if you know what you do.
     * It is just for testing and debugging reasons.
     *
     * @return Whether debug mode is enabled in the config
     */
    public static boolean showDebug() {

        // A missing key yields "", so debug is on only for a value whose text is "true" in any
        // case.
        String debug = String.valueOf(configHas("debug"));

        boolean result = debug.equalsIgnoreCase("true");

        if (debug == null || debug.equals("")) {
            result = false;
        }

        return result;
    }

    /**
     * This counts the appstarts of a user.
     * You can use this number to decide whether you want to show a rate dialog
     * or maybe an in app purchase if the user tried your app 10 times already.
     */
    public static void increaseAppstart(Context c) {
        // Reassigns the static prefs and editor, so this works before loadConfig() has run.
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        editor = prefs.edit();

        // The first call stores 1.
        int newInt = prefs.getInt(appStartsIdentifier, 0) + 1;

        editor.putInt(appStartsIdentifier, newInt).commit();

        logEvent(String.format("Appstarts: %d", newInt));
    }

    /**
     * Uses the static prefs, which loadConfig(), increaseAppstart() or getAppstarts(Context) must
     * have set.
     */
    private static int getAppstarts() {
        return prefs.getInt(appStartsIdentifier, 0);
    }

    /**
     * @return returns the current appstarts
     */
    public static int getAppstarts(Context context) {
        // Replaces mainContext with the given context.
        mainContext = context;

        prefs = PreferenceManager.getDefaultSharedPreferences(mainContext);
        return prefs.getInt(appStartsIdentifier, 0);
    }

    /**
     * Central log function for errors.
     */
    public static void logError(String str) {
        // Before a config is loaded showDebug() is false, so nothing is logged.
        if (showDebug()) {
            Log.e(ConfigManager.LOG, str);
        }
    }

    /**
     * Central log function for events.
     */
    public static void logEvent(String str) {
        if (showDebug()) {
            Log.i(ConfigManager.LOG, str);
        }
    }

    /**
     * Requires a loaded config. If "id" is absent, the empty object is returned.
     */
    private static JSONObject getConfigIds() {
        JSONObject ids = new JSONObject();
        try {
            ids = config.getJSONObject("id");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ids;
    }

    public static JSONObject getConfigUrls() {
        JSONObject ids = new JSONObject();
        try {
            ids = config.getJSONObject("url");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ids;
    }

    public static JSONObject getConfigMail() {
        JSONObject ids = new JSONObject();
        try {
            ids = config.getJSONObject("mail");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ids;
    }

    public static JSONArray getConfigLanguages() {
        JSONArray ids = new JSONArray();
        try {

            // A missing key returns "" from configHas(); the cast then throws and the empty array
            // is kept.
            ids = (JSONArray) configHas("language");

        } catch (Exception e) {
        }
        return ids;
    }

    public static JSONArray getConfigSupportedLanguages() {
        JSONArray ids = new JSONArray();
        try {
            // A missing key returns "" from configHas(); the cast then throws and the empty array
            // is kept.
            ids = (JSONArray) configHas("supported_languages");
        } catch (Exception e) {
        }
        return ids;
    }

    public static ArrayList<String> getSupportedLanguages() {

        JSONArray languages = getConfigSupportedLanguages();
        ArrayList<String> supportedLanguages = new ArrayList<>();

        for (int i = 0; i < languages.length(); i++) {

            try {
                supportedLanguages.add(languages.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return supportedLanguages;

    }

    /**
     * Returns the "crosspromotion" of the entry whose "lang" matches the app language. Otherwise
     * it uses the "en" entry, or the first entry when there is none. With no entries it returns
     * null.
     */
    public static JSONObject getCrossForLanguage() {
        JSONObject res = null;
        JSONArray langs = getConfigLanguages();
        //try to get user language in config

        //store the english alternative as default
        int defaultPos = 0;

        for (int i = 0; i < langs.length(); i++) {

            try {
                JSONObject lang = langs.getJSONObject(i);
                if (lang.getString("lang").equals(Language.getAppLanguage())) {

                    return lang.getJSONObject("crosspromotion");
                }
                if (lang.getString("lang").equals("en")) {
                    // If several entries have "en", the last one wins.
                    defaultPos = i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //ups, there was no cross for the user language. Getting the english cross
        try {
            res = langs.getJSONObject(defaultPos).getJSONObject("crosspromotion");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    public static boolean getLocalPushActive() {
        // Boolean.valueOf(String) is true only for "true" in any case; a missing key gives false.
        return Boolean.valueOf(String.valueOf(configHas("local_push_active")));
    }

    public static boolean getFacebookRequest() {
        return Boolean.valueOf(String.valueOf(configHas("facebook_request_active")));
    }

    public static int getFacebookRequestInvervall() {
        // The key must hold a number; a missing key gives "" and Integer.valueOf throws
        // NumberFormatException.
        return Integer.valueOf(String.valueOf(configHas("frequency_capping_selectall")));
    }

    private static JSONArray getConfigPurchases() {
        JSONArray ids = new JSONArray();
        try {
            ids = config.getJSONArray("purchaseSKU");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ids;
    }

    public static ArrayList<String> getPurchaseSKU() {
        JSONArray purchases = getConfigPurchases();
        ArrayList<String> skus = new ArrayList<>();

        for (int i = 0; i < purchases.length(); i++) {

            try {
                skus.add(purchases.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return skus;

    }

    public static JSONArray getConfigFacebookPermissions() {
        JSONArray ids = new JSONArray();
        try {
            ids = config.getJSONArray("facebookPermissions");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ids;
    }

    public static String getInterstitialID() {
        JSONObject ids = getConfigIds();
        String id = "";
        try {
            id = ids.getString("google_interstitial");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    public static String getBannerID() {
        JSONObject ids = getConfigIds();

        String id = "";
        try {
            id = ids.getString("google_adMob");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    public static String getFacebookAppId() {
        JSONObject ids = getConfigIds();

        String id = "";
        try {
            id = ids.getString("facebook_appID");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    public static String getFlurryId() {
        JSONObject ids = getConfigIds();
        String id = "";
        try {
            id = ids.getString("flurryID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    public static String getSupportMail() {
        JSONObject ids = getConfigMail();
        String id = "";
        try {
            id = ids.getString("support");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    public static String getAppName() {
        return (String) configHas("name");
    }

    public static String getAppVersion() {
        return String.valueOf(configHas("version"));
    }

    public static int getDefaultReminderHour() {
        // The value must be a JSON string such as "9". A JSON number fails the cast, and a missing
        // key gives "", which fails parsing.
        return Integer.valueOf((String) configHas("capping_notification_default"));
    }

    public static int getDefaultReminderMinute() {
        return Integer.valueOf((String) configHas("capping_notification_frequency"));
    }

    public static int getPremiumFrequency() {
        return Integer.valueOf((String) configHas("capping_premium_frequency"));
    }

    public static int getPremiumStarts() {
        return Integer.valueOf((String) configHas("capping_premium_starts"));
    }

    public static int getPremiumDaysTill() {
        return Integer.valueOf((String) configHas("capping_premium_days_till"));
    }

    public static int getRateFrequency() {
        return Integer.valueOf((String) configHas("capping_rate_frequency"));
    }

    public static int getRateStarts() {
        String cappingrates = (String) configHas("capping_rate_starts");
        // A missing key falls back to 3 app starts.
        if (cappingrates.equals("")) {
            return 3;
        }

        return Integer.valueOf(cappingrates);
    }

    public static int getRateDaysTill() {
        String cappingrates = (String) configHas("capping_rate_premium_days_till");
        // A missing key falls back to 1.
        if (cappingrates.equals("")) {
            return 1;
        }

        return Integer.valueOf(cappingrates);
    }

    public static boolean getFacebookRequestAll() {

        // The value must be a JSON boolean; a missing key gives "", which fails the cast.
        return (Boolean) configHas("facebook_request_selectall_active");
    }

    public static JSONObject getConfigCrosspromotions() {
        return (JSONObject) configHas("crosspromotion");
    }

    /**
     * Get a config value by its JSON identifier.
     *
     * Depending on your web configuration you will get an Integer, String or Boolean value.
     *
     * @param value
     * @return Value for the given JSON identifier. If value wasn't found you'll get an empty String.
     */
    private static Object configHas(String value) {
        // "" is returned for a missing key or any error. The web config takes precedence over the
        // bundled one.
        Object res = "";
        try {
            //first try to get it from the web config
            //if not exists, then try from the default config
            if (webConfig != null && webConfig.has(value) && webConfig.get(value) != null) {
                res = webConfig.get(value);
            } else if (config != null && config.has(value) && config.get(value) != null) {
                res = config.get(value);
            }

        } catch (Exception e) {
            logError(e.getMessage());
        }

        return res;
    }

    public static boolean shouldShowBanner() {
        //banners are currently disabled
        return configHas("ad_network") != null && false;

    }


    /**
     * Check if device is connected to the net.
     *
     * @return boolean
     */
    public static boolean isNetworkConnected(Context c) {
        // Only the first non-null context is kept; later arguments are ignored once mainContext is
        // set.
        if (mainContext == null) {
            mainContext = c;
        }
        ConnectivityManager connManager = (ConnectivityManager) mainContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mUMTS = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Only the Wi-Fi and mobile network types are checked.
        return ((mWifi != null && mWifi.isConnected()) || (mUMTS != null && mUMTS.isConnected()));
    }

    /**
     * Requires a loaded config; it reads the static field directly.
     */
    public String getConfigAsString() {
        return config.toString();
    }

    /**
     * Wrapper method for showing interstitials.
     *
     * @param startActivity The activity to send the intent.
     * @param interstitialId ID of the interstitial.
     * @param callback Will fire after completing the interstitial to continue the workflow of the app.
     */
    public void shouldShowInterstitial(final Activity startActivity, final String interstitialId, final InterstitialCompleteCallback callback) {

        String freqIdentifier = "frequency_capping_interstital";
        // The frequency must be a JSON string of hours, e.g. "48".
        int freq = Integer.valueOf((String) ConfigManager.configHas(freqIdentifier));
        //get the last time an interstitial was shown
        long lastTimeReminded = PreferenceManager.getDefaultSharedPreferences(mainContext).getLong(interstitialLastIdentifier, 0);

        // A never-shown interstitial reads 0, which is the epoch, so next is long past. For
        // example, freq 47 adds 1 day and anything under 24 adds 0 days.
        DateTime lastDate = new DateTime(lastTimeReminded);

        //frequency is given in hours, only full days count
        DateTime next = lastDate.plusDays(freq / 24);

        //show it for debugging every time
        if ((next.isBeforeNow() && !isPremium())
                ||
                showDebug()
                ) {
            //remember when the interstitial was shown

            editor.putLong(interstitialLastIdentifier, System.currentTimeMillis()).commit();

            // The last-shown time is already saved above, so a failed load still counts. intLoaded
            // is cleared when the ad closes or fails, so only one ad loads at a time.
            if (!ConfigManager.getInstance().intLoaded) {
                ConfigManager.getInstance().intLoaded = true;

                // Create an ad request.
                final AdRequest adRequest = new AdRequest.Builder().build();

                // Start loading the ad in the background.
                final InterstitialAd interstitial = new InterstitialAd(startActivity);
                interstitial.setAdUnitId(interstitialId);
                interstitial.loadAd(adRequest);

                // The listener is attached right after loadAd(). callback.complete() fires only
                // when the ad closes or fails to load.
                interstitial.setAdListener(new AdListener() {

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        ConfigManager.getInstance().intLoaded = false;
                        callback.complete();
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // The ad is shown as soon as it arrives, over whatever activity is
                        // current.
                        interstitial.show();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        logError("ad failed to load: " + errorCode);
                        ConfigManager.getInstance().intLoaded = false;
                        // A failed load still lets the app continue its workflow.
                        callback.complete();
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                    }
                });


            }
        } else {
            // Not due yet, so continue immediately.
            callback.complete();
        }
    }

    public boolean isPremium() {
        return true;
    }

    public void setPremium(boolean pre) {
        premium = pre;
        // Persists the flag; editor must already exist from loadConfig() or increaseAppstart().
        editor.putBoolean("isPremium", pre).commit();
    }

    public boolean isCrossPromotionVisible() {
        return crossPromoIsVisible;
    }

    public void setCrossPromoIsVisible(boolean visible) {
        this.crossPromoIsVisible = visible;
    }

    /**
     * Shows a crosspromotion for other apps.
     * It will be shown at the given date, at most once per day.
     *
     * @param activity On which activity to show the dialog.
     */
    public void shouldShowCrossPromotion(final Activity activity, final CrosspromotionRdyCallback callback) {
        //First check when was the last time the dialog was shown
        crossPromoIsVisible = false;

        // The default of the epoch date means a never-shown promotion is never "shown today".
        String lastTimeShown = prefs.getString(crossPromoLastIdentifier, "1970-01-01");

        // A null result makes config.getString throw inside the try below. That is caught and
        // reported through rdy().
        final JSONObject config = getCrossForLanguage();

        // Dates are parsed and compared in the device's default time zone, as DateUtils.isToday
        // also uses local time.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        final Date triggerDate;
        Date lastShownDate;
        boolean notNull = false;

        try {
            triggerDate = formatter.parse(config.getString("date"));

            lastShownDate = formatter.parse(lastTimeShown);
            notNull = triggerDate != null;


        } catch (Exception e) {
            callback.rdy(e.toString());
            return;
        }

        // The dialog appears only on the exact trigger day, and at most once that day.
        boolean isToday = DateUtils.isToday(triggerDate.getTime());
        boolean notShownToday = !DateUtils.isToday(lastShownDate.getTime());

        boolean deb = showDebug();

        // "all" or a missing key targets everyone, "old" needs more than one app start, and "new"
        // needs exactly one. These are substring checks made in this order, so any other value
        // gives false.
        String newPromotion = String.valueOf(configHas("cross_promotion_for_users"));
        boolean promoBool = false;
        // getAppstarts() reads the static prefs set earlier.
        if(newPromotion.contains("all") || newPromotion.equals("")){
            promoBool = true;
        }else if(newPromotion.contains("old")){
            if(getAppstarts()>1){
                promoBool = true;
            }else{
                promoBool = false;
            }
        }else if(newPromotion.contains("new")){
            if(getAppstarts()==1){
                promoBool = true;
            }else{
                promoBool = false;
            }
        }

        Log.d("Crosspromo", "notNull: "+notNull+"   isToday: "+isToday+"notShownToday: "+notShownToday+"   newPromotion:"+newPromotion+"    debug: "+deb);

        //in debug mode show it every time
        if ((notNull && isToday && notShownToday && promoBool) || deb) {

            final Dialog dialog = new Dialog(activity);

            //Todo style it so it looks nice
            dialog.setContentView(R.layout.configmanager_alert_crosspromotion);
            ImageView image = (ImageView) dialog.findViewById(R.id.crosspromotion_image);

            TextView message = (TextView) dialog.findViewById(R.id.crosspromotion_text);

            Button pos = (Button) dialog.findViewById(R.id.crosspromotion_positive);
            pos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // If "link" is missing, getString throws; the dialog stays open and no
                        // callback fires.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(config.getString("link"))));
                        callback.rdyPosButtonPressed();
                        dialog.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            Button neg = (Button) dialog.findViewById(R.id.crosspromotion_negative);
            neg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.rdyNegButtonPressed();
                    dialog.dismiss();
                }
            });


            try {

                dialog.setTitle(config.getString("title"));
                message.setText(config.getString("description"));
                getInstance().loadImageInImageView(image, config.getString("image"));
                //save the current date
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                // The date is saved when the dialog is built, so it counts as shown today even if
                // the user dismisses it.
                String dateString = df.format(new Date());
                //last time shown
                editor.putString(crossPromoLastIdentifier, dateString).commit();

                //no link -> no positive button
                if (config.getString("link") == null || config.getString("link").equals("")) {
                    pos.setVisibility(View.GONE);
                    // mainContext must be set, as it is by loadConfig().
                    neg.setText(mainContext.getString(R.string.crosspromotion_general_cancel));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The flag stays true after dismissal; it is cleared only at the next call or through
            // the setter.
            crossPromoIsVisible = true;
            dialog.show();
        }else{
            // The reason string carries the flags that blocked the dialog.
            callback.rdy(
            "notNull: "+String.valueOf(notNull)
                    +"   isToday: "+String.valueOf(isToday)
                    +" notShownToday: "+String.valueOf(notShownToday)
                    +"   newPromotion:"+newPromotion
                    +"    debug: "+String.valueOf(deb));
        }
    }

    public void loadImageInImageView(ImageView imageView, String url) {
        // Downloads off the UI thread; the bitmap is applied on the UI thread in onPostExecute.
        new DownloadImageTask(imageView).execute(url);
    }

    class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                // Any failure leaves the result null.
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result clears the image.
            bmImage.setImageBitmap(result);
        }
    }
}
