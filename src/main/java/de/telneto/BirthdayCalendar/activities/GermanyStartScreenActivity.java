/*
 * Shows a start screen whose label can contain clickable links, and waits for the user to accept.
 * Accepting stores germanyAccept = true in the default shared preferences, opens StartActivity and
 * closes this screen.
 */
package de.telneto.BirthdayCalendar.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.telneto.BirthdayCalendar.BirthdayCalendarApplication;
import de.telneto.BirthdayCalendar.R;

/**
 * Start-Activity for Germany Users
 * <p/>
 * Opens the StartActivity once the user has accepted
 */
public class GermanyStartScreenActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_germany_startscreen);
        TextView top = (TextView) findViewById(R.id.startlabel);
        // Without LinkMovementMethod, links in the label text would render but would not react to
        // taps.
        top.setMovementMethod(LinkMovementMethod.getInstance());
        Button acceptButton = (Button) findViewById(R.id.germanyAcceptButton);
        acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // accept status and start app
                SharedPreferences pref =
                        PreferenceManager.getDefaultSharedPreferences(BirthdayCalendarApplication.getContext());
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("germanyAccept", true);
                // commit writes synchronously, so the flag is already stored when StartActivity is
                // created.
                editor.commit();

                // go to next activity
                Intent intent = new Intent(GermanyStartScreenActivity.this, StartActivity.class);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from StartActivity
                // does not return here.
                finish();
            }
        });

    }
}
