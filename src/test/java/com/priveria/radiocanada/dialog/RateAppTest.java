/*
 * Checks the rate-the-app prompt that shows when a station is chosen, using counters kept in the
 * PrefsRate shared preferences. counted writes those counters directly: 59 launches, a first
 * launch 8 days back, and a version code. choose taps the first station and returns a dialog only
 * if a new one appeared. The tests follow each answer: liking leads to the store page, not liking
 * sends feedback to the server, and both end the prompts. "Later" resets the counts, and so does a
 * stored version older than 203.
 */
package com.priveria.radiocanada.dialog;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.priveria.radiocanada.AppTest;
import com.priveria.radiocanada.Phone;
import com.priveria.radiocanada.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RateAppTest extends AppTest {
    /**
     * One day in milliseconds, used to date the first launch 8 days back.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** The counts as stored after 59 launches over 8 days, by the given version of the app. */
    private SharedPreferences counted(int versionCode) {
        SharedPreferences prefs = phone.app.getSharedPreferences(PrefsRate.SHARED_PREFS_NAME, 0);
        prefs.edit().putInt(PrefsRate.PREF_LAUNCH_COUNT, 59)
                .putLong(PrefsRate.PREF_DATE_FIRST_LAUNCH, System.currentTimeMillis() - 8 * DAY)
                .putInt(PrefsRate.PREF_APP_VERSION_CODE, versionCode).apply();
        return prefs;
    }

    /** Chooses the first station and returns the dialog that then shows, if a new one does. */
    private View choose() {
        // Comparing dialog counts before and after the tap tells a new prompt from one already
        // shown; no new dialog gives null.
        int shown = ShadowDialog.getShownDialogs().size();
        tap(R.id.emisorasListView, 0);
        return ShadowDialog.getShownDialogs().size() == shown ? null : dialog();
    }

    @Test
    public void likingTheAppLeadsToTheStoreAndEndsThePrompts() {
        phone.start();
        counted(203);
        View like = choose();
        assertEquals("Do you like the app?", Phone.text(like, R.id.message));
        click(like, R.id.positive_button);
        View rate = dialog();
        assertEquals("Rate the app", Phone.text(rate, R.id.title));
        click(rate, R.id.positive_button);
        Intent store = phone.others.get(0);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.priveria.radiocanada", store.getDataString());
        // Once the user has rated, choosing a station again shows no prompt.
        assertNull(choose());
    }

    @Test
    public void notLikingItSendsTheFeedbackToTheServer() {
        phone.start();
        counted(203);
        click(choose(), R.id.negative_button);
        View feedback = dialog();
        // The send button stays disabled until feedback text is entered.
        assertFalse(feedback.findViewById(R.id.positive_button).isEnabled());
        ((EditText) feedback.findViewById(R.id.feedback)).setText("More jazz please");
        assertTrue(feedback.findViewById(R.id.positive_button).isEnabled());
        click(feedback, R.id.positive_button);
        assertTrue(received("inframail 4.9.103_OB - "));
        assertTrue(api.events.toString().contains("RateApp.feedback: More jazz please"));
        assertNull(choose());
    }

    @Test
    public void laterAndANewVersionStartTheCountsAfresh() {
        phone.start();
        SharedPreferences prefs = counted(203);
        click(choose(), R.id.positive_button);
        click(dialog(), R.id.neutral_button);
        // "Later" resets the launch count to 0.
        assertEquals(0, prefs.getInt(PrefsRate.PREF_LAUNCH_COUNT, -1));

        // With stored version 202, choosing shows no prompt: the count restarts at 1 and the
        // stored version becomes 203.
        counted(202);
        assertNull(choose());
        assertEquals(1, prefs.getInt(PrefsRate.PREF_LAUNCH_COUNT, -1));
        assertEquals(203, prefs.getInt(PrefsRate.PREF_APP_VERSION_CODE, -1));
    }
}
