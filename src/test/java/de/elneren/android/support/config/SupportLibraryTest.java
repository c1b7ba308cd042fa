package de.elneren.android.support.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.parse.ParseInstallation;
import com.parse.PushService;
import com.sun.net.httpserver.HttpServer;

import de.elneren.android.support.R;
import de.elneren.android.support.reminder.Reminder;
import de.elneren.android.support.reminder.ReminderManager;
import de.elneren.android.support.util.DebugManager;
import de.elneren.android.support.util.Language;
import de.telneto.BirthdayCalendar.BirthdayCalendarApplication;
import de.telneto.BirthdayCalendar.TestData;
import de.telneto.BirthdayCalendar.activities.StartActivity;
import de.telneto.BirthdayCalendar.util.Helper;
import de.telneto.BirthdayCalendar.util.NaNTracker;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SupportLibraryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicReference<String> served = new AtomicReference<String>("{}");
    private final AtomicReference<String> requested = new AtomicReference<String>();
    private HttpServer server;

    @Before
    public void serveOnThisMachine() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.set(exchange.getRequestURI().toString());
            byte[] body = served.get().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void backToTheBundledConfig() {
        webConfig("{}");
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/config";
    }

    private boolean webConfig(String json) {
        served.set(json);
        ConfigManager.configUrl = url();
        AtomicReference<Boolean> loaded = new AtomicReference<Boolean>();
        ConfigManager.loadConfigFromWeb(success -> loaded.set(success));
        TestData.waitFor(() -> loaded.get() != null);
        return loaded.get();
    }

    private static String crossPromotion(String date, String users, String link) {
        return "{\"cross_promotion_for_users\":\"" + users + "\",\"language\":[{\"lang\":\"en\",\"crosspromotion\":"
                + "{\"date\":\"" + date + "\",\"title\":\"New app\",\"description\":\"Try it\",\"image\":\"\",\"link\":\"" + link + "\"}}]}";
    }

    @Test
    public void configIsBundledThenWebValuesWinAndAFailedLoadKeepsThem() {
        assertEquals("Birthday Calendar", ConfigManager.getAppName());
        assertEquals(List.of("premium"), ConfigManager.getPurchaseSKU());

        assertTrue(webConfig("{\"name\":\"Web name\"}"));
        assertEquals("Web name", ConfigManager.getAppName());
        assertEquals(List.of("en", "de"), ConfigManager.getSupportedLanguages());

        ConfigManager.configUrl = "http://127.0.0.1:1/config";
        AtomicReference<Boolean> loaded = new AtomicReference<Boolean>();
        ConfigManager.loadConfigFromWeb(success -> loaded.set(success));
        TestData.waitFor(() -> loaded.get() != null);
        assertEquals("Web name", ConfigManager.getAppName());
    }

    @Test
    public void reloadOnlyAfterTwoHoursAndLanguageFallsBackToEnglish() {
        long hour = 3600 * 1000L;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(ConfigManager.updateidentifier, System.currentTimeMillis() - hour - 1).commit();
        assertFalse(ConfigManager.shouldReload());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(ConfigManager.updateidentifier, System.currentTimeMillis() - 2 * hour - 1).commit();
        assertTrue(ConfigManager.shouldReload());

        Locale locale = Locale.getDefault();
        Object bundled = ReflectionHelpers.getStaticField(ConfigManager.class, "config");
        try {
            Locale.setDefault(Locale.GERMANY);
            assertEquals("de", Language.getAppLanguage());
            Locale.setDefault(Locale.FRANCE);
            assertEquals("en", Language.getAppLanguage());
            Locale.setDefault(Locale.GERMANY);
            ReflectionHelpers.setStaticField(ConfigManager.class, "config", null);
            assertEquals("en", Language.getAppLanguage());
        } finally {
            Locale.setDefault(locale);
            ReflectionHelpers.setStaticField(ConfigManager.class, "config", bundled);
        }
    }

    @Test
    public void pushChannelIsTheAppLanguageAndTheDeviceIdIsStored() {
        assertEquals(Set.of("en"), PushService.getSubscriptions(app));
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID),
                ParseInstallation.getCurrentInstallation().getString("uniqueId"));

        ParseInstallation.getCurrentInstallation().put("channels", List.of("de", "fr"));
        ParseInstallation.getCurrentInstallation().saveInBackground();
        ((BirthdayCalendarApplication) app).setUpParse();
        assertEquals(Set.of("en"), PushService.getSubscriptions(app));
    }

    @Test
    public void crossPromotionShowsOnItsDateOncePerDayForItsUsers() {
        // Android's clock here starts at the epoch: DateUtils.isToday reads it
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<String> reason = new AtomicReference<String>();
        AtomicInteger pressed = new AtomicInteger();
        CrosspromotionRdyCallback callback = new CrosspromotionRdyCallback() {
            @Override
            public void rdy(String why) {
                reason.set(why);
            }

            @Override
            public void rdyNegButtonPressed() {
            }

            @Override
            public void rdyPosButtonPressed() {
                pressed.incrementAndGet();
            }
        };
        ConfigManager.increaseAppstart(app);
        ConfigManager.increaseAppstart(app);

        webConfig(crossPromotion(today, "new", "http://127.0.0.1/app"));
        ConfigManager.getInstance().shouldShowCrossPromotion(activity, callback);
        assertTrue(reason.get().contains("newPromotion:new"));

        webConfig(crossPromotion("2020-01-01", "old", "http://127.0.0.1/app"));
        ConfigManager.getInstance().shouldShowCrossPromotion(activity, callback);
        assertTrue(reason.get().contains("isToday: false"));

        reason.set(null);
        webConfig(crossPromotion(today, "old", "http://127.0.0.1/app"));
        ConfigManager.getInstance().shouldShowCrossPromotion(activity, callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New app", shadowOf(dialog).getTitle());
        assertEquals("Try it", ((TextView) dialog.findViewById(R.id.crosspromotion_text)).getText().toString());
        dialog.findViewById(R.id.crosspromotion_positive).performClick();
        assertEquals(1, pressed.get());
        assertEquals("http://127.0.0.1/app", shadowOf(activity).getNextStartedActivity().getDataString());

        ConfigManager.getInstance().shouldShowCrossPromotion(activity, callback);
        assertTrue(reason.get().contains("notShownToday: false"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        ConfigManager.increaseAppstart(app);
        webConfig(crossPromotion(today, "all", ""));
        ConfigManager.getInstance().shouldShowCrossPromotion(activity, callback);
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.crosspromotion_positive).isShown());
    }

    @Test
    public void interstitialContinuesAtOnceWhenNotDueAndAfterTheAdFailsWhenDue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger completed = new AtomicInteger();
        ConfigManager.getInstance().shouldShowInterstitial(activity, "ad-unit", completed::incrementAndGet);
        assertEquals(1, completed.get());

        webConfig("{\"debug\":\"true\"}");
        ConfigManager.getInstance().shouldShowInterstitial(activity, "ad-unit", completed::incrementAndGet);
        assertEquals(1, completed.get());
        TestData.waitFor(() -> completed.get() == 2);
        ConfigManager.getInstance().shouldShowInterstitial(activity, "ad-unit", completed::incrementAndGet);
        TestData.waitFor(() -> completed.get() == 3);
    }

    @Test
    public void appStartsAreCountedAndRemindersFollowTheirIntervals() {
        int starts = ConfigManager.getAppstarts(app);
        ConfigManager.increaseAppstart(app);
        assertEquals(starts + 1, ConfigManager.getAppstarts(app));

        AtomicInteger shown = new AtomicInteger();
        Reminder reminder = new Reminder() {
            {
                REMINDER_IDENTIFIER = "testReminder";
                title = "Test reminder";
                days_intervall = 3;
            }

            @Override
            public boolean yourTurn(int appstarts, Context context) {
                return toTimeRemind();
            }

            @Override
            public void showAlert() {
                super.showAlert();
                shown.incrementAndGet();
            }
        };
        ReminderManager manager = ReminderManager.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        manager.registerReminder(reminder);
        int counter = PreferenceManager.getDefaultSharedPreferences(app).getInt("appStartCounter", 0);
        manager.appStart();
        assertEquals(counter + 1, PreferenceManager.getDefaultSharedPreferences(app).getInt("appStartCounter", 0));
        assertEquals(0, shown.get());

        int fourDaysAgo = (int) (System.currentTimeMillis() / 1000L) - 4 * 86400;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("testReminder", fourDaysAgo).commit();
        manager.askSpecificReminder("Test reminder");
        assertEquals(1, shown.get());
        manager.askReminders();
        assertEquals(1, shown.get());
        manager.triggerReminder("testReminder");
        assertEquals(2, shown.get());
    }

    @Test
    public void ownedPurchaseMakesThePremiumStateAndTellsTheListeners() {
        Robolectric.buildActivity(StartActivity.class).setup();
        AtomicInteger told = new AtomicInteger();
        Helper.HelperListener listener = told::incrementAndGet;
        Helper.addListener(listener);
        BillingServiceStandIn billing = new BillingServiceStandIn();
        shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(new ComponentName("com.android.vending", "Billing"), billing);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isPremium", true));

        billing.addPurchase("premium");
        shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(new ComponentName("com.android.vending", "Billing"), billing);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isPremium", false));
        assertEquals(2, told.get());
        Helper.removeListener(listener);
    }

    @Test
    public void trackingBuildsTheEventRequestAndNeedsATypeAndName() throws Exception {
        try {
            // The tracking endpoint is answered by this machine's server.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws java.io.IOException {
                    return new URL("http://127.0.0.1:" + server.getAddress().getPort() + u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // one factory per JVM
        }
        NaNTracker tracker = new NaNTracker();
        assertEquals(null, tracker.trackNanigansEvent("u1", "purchase", "", "9.99").get());

        String sent = tracker.trackNanigansEvent("u1", "purchase", "main", "9.99").get();
        assertTrue(sent.startsWith("https://api.nanigans.com/mobile.php?value=9.99&unique="));
        assertTrue(sent.contains("&type=purchase&fb_app_id=0&user_id=u1&name=main&nan_hash="));
        assertEquals(sent.substring(sent.indexOf("/mobile.php")), requested.get());

        Signature signature = new Signature(new byte[] { 1, 2, 3 });
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { signature };
        DebugManager.printHashKey(app);
        String hash = new String(Base64.encode(MessageDigest.getInstance("SHA").digest(signature.toByteArray()), 0));
        assertEquals("printHashKey() Hash Key: " + hash, ShadowLog.getLogsForTag(DebugManager.LOG).get(0).msg);
    }
}
