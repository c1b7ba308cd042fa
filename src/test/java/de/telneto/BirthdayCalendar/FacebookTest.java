package de.telneto.BirthdayCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.AppInviteDialog;

import de.elneren.android.support.reminder.ReminderManager;
import de.telneto.BirthdayCalendar.activities.DetailActivity;
import de.telneto.BirthdayCalendar.activities.InviteActivity;
import de.telneto.BirthdayCalendar.activities.StartActivity;
import de.telneto.BirthdayCalendar.models.Birthday;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    @Before
    public void signIn() {
        AccessToken.setCurrentAccessToken(new AccessToken("test-token"));
        WebDialog.SHOWN.clear();
        AppInviteDialog.SHOWN.clear();
    }

    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
        GraphRequest.setMyFriends(new JSONArray());
    }

    private static JSONObject friend(String id, String birthday) throws Exception {
        JSONObject friend = new JSONObject().put("id", id).put("name", "Friend " + id)
                .put("first_name", "Friend").put("last_name", id);
        return birthday == null ? friend : friend.put("birthday", birthday);
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void importStoresFriendsWithBirthdaysOnceFromTheMenu() throws Exception {
        LocalDate later = new LocalDate().plusMonths(4);
        Birthday known = TestData.birthday("Known", "", "1970-01-01");
        known.facebookId = "4";
        known.save();
        GraphRequest.setMyFriends(new JSONArray().put(friend("1", later.toString("MM/dd/yyyy")))
                .put(friend("2", later.toString("MM/dd"))).put(friend("3", null)).put(friend("4", "01/01/1970")));
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.menu_import_facebook);
        TestData.waitFor(() -> new Select().from(Birthday.class).execute().size() == 3);

        List<Birthday> rows = new Select().from(Birthday.class).where("facebook_id IN ('1', '2')").orderBy("facebook_id").execute();
        assertEquals(later.toString("yyyy-MM-dd"), rows.get(0).birthday);
        assertEquals(later.withYear(1900).toString("yyyy-MM-dd"), rows.get(1).birthday);
        assertEquals("Friend 1", rows.get(0).getFullname());
    }

    @Test
    public void signedOutTheMenuSignsInFirstAndAFailedSignInShowsAnError() {
        AccessToken.setCurrentAccessToken(null);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.menu_import_facebook);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("public_profile", "user_friends", "user_birthday"), LoginManager.getInstance().getRequestedPermissions());
        assertEquals(activity.getString(R.string.facebook_login_error), alertMessage());
    }

    @Test
    public void anErrorResponseReachesOnError() {
        AccessToken.setCurrentAccessToken(null);
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        Birthday.addFacebookFriends(new Birthday.BirthdayCallback() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Exception e) {
                error.set(e);
            }
        });
        TestData.waitFor(() -> error.get() != null);
        assertEquals(0, new Select().from(Birthday.class).execute().size());
    }

    @Test
    public void inviteSendsTheSelectedFriendsInPagesOfFifty() throws Exception {
        JSONArray friends = new JSONArray();
        for (int i = 0; i < 120; i++) {
            friends.put(friend("f" + i, null));
        }
        GraphRequest.setMyFriends(friends);
        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Button next = (Button) activity.findViewById(R.id.button_continue);
        assertEquals(120, activity.getListView().getAdapter().getCount());
        assertEquals("Invite (1/1)", next.getText().toString());

        next.performClick();
        assertEquals(activity.getString(R.string.invite_alert_no_contacts_text), alertMessage());

        shadowOf((ListView) activity.getListView()).performItemClick(0);
        assertTrue(activity.mFriends.get(0).isSelected());
        activity.findViewById(R.id.button_select_all).performClick();
        assertEquals("Invite (1/3)", next.getText().toString());
        int[] sizes = { 50, 50, 20 };
        for (int page = 0; page < 3; page++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            WebDialog sent = WebDialog.SHOWN.get(page);
            assertEquals("apprequests", sent.getAction());
            assertEquals(activity.getString(R.string.invite_facebook), sent.getParameters().getString("message"));
            String[] to = sent.getParameters().getString("to").split(",");
            assertEquals(sizes[page], to.length);
            assertEquals("f" + (page * 50), to[0]);
        }
        assertEquals("Invite (3/3)", next.getText().toString());

        activity.findViewById(R.id.button_deselect).performClick();
        assertEquals(false, activity.mFriends.get(0).isSelected());
        for (int i = 0; i < 5; i++) {
            shadowOf((ListView) activity.getListView()).performItemClick(i);
        }
        assertEquals("Invite (1/1)", next.getText().toString());
        next.performClick();
        assertEquals("f0,f1,f2,f3,f4", WebDialog.SHOWN.get(3).getParameters().getString("to"));
    }

    @Test
    public void inviteReminderShowsTheAppInviteEverySevenDaysWhileSignedIn() {
        Context app = RuntimeEnvironment.getApplication();
        int eightDaysAgo = (int) (System.currentTimeMillis() / 1000L) - 8 * 86400;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("friendsIntervall", eightDaysAgo).commit();
        AccessToken.setCurrentAccessToken(null);
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals(0, AppInviteDialog.SHOWN.size());

        AccessToken.setCurrentAccessToken(new AccessToken("test-token"));
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals(1, AppInviteDialog.SHOWN.size());
        assertEquals(app.getString(R.string.facebook_app_link_url), AppInviteDialog.SHOWN.get(0).getApplinkUrl());
        assertEquals(app.getString(R.string.facebook_app_link_preview_image_url), AppInviteDialog.SHOWN.get(0).getPreviewImageUrl());

        int sixDaysAgo = (int) (System.currentTimeMillis() / 1000L) - 6 * 86400;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("friendsIntervall", sixDaysAgo).commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals(1, AppInviteDialog.SHOWN.size());

        // Robolectric keeps the shared ReminderManager from test to test, so each test's application
        // has registered one reminder: a further start must add none.
        int[] shown = new int[2];
        for (int ask = 0; ask < 2; ask++) {
            Robolectric.buildActivity(StartActivity.class).setup();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("friendsIntervall", eightDaysAgo).commit();
            ReminderManager.getInstance().askSpecificReminder(app.getString(R.string.reminder_invite_title));
            shown[ask] = AppInviteDialog.SHOWN.size();
        }
        assertEquals(shown[0] - 1, shown[1] - shown[0]);
    }

    @Test
    public void wallPostGoesToTheFriendWithTheGreetingAndIsTracked() {
        Birthday b = TestData.birthday("Anna", "Berg", new LocalDate().plusMonths(4).withYear(1900).toString());
        b.facebookId = "42";
        b.photo = "file:///nonexistent/anna.png";
        b.save();
        int hits = BirthdayCalendarApplication.getTracker().getHits().size();
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("id", b.getId())).setup().get();

        activity.findViewById(R.id.facebookbutton).performClick();
        assertEquals("feed", WebDialog.SHOWN.get(0).getAction());
        assertEquals("42", WebDialog.SHOWN.get(0).getParameters().getString("to"));
        assertEquals("Happy birthday, Anna!", WebDialog.SHOWN.get(0).getParameters().getString("description"));
        assertEquals(hits + 1, BirthdayCalendarApplication.getTracker().getHits().size());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        activity.findViewById(R.id.facebookbutton).performClick();
        assertEquals(activity.getString(R.string.network_error), alertMessage());
        assertEquals(1, WebDialog.SHOWN.size());
        assertEquals(hits + 1, BirthdayCalendarApplication.getTracker().getHits().size());
    }
}
