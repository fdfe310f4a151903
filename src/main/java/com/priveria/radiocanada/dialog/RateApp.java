/*
 * Decides on each app start whether to ask for a rating, keeping its launch count, first-launch
 * time, version code and two suppress flags in the SharedPreferences file named by PrefsRate.
 * Callers chain the setters, then call init once per launch. init restarts the counts after a
 * version change if asked, counts the launch, and stops unless both minimums are met and the
 * prompt was never suppressed. It then shows either the like question or the rating dialog through
 * CustomDialogFragment, whose button listeners move on to the next dialog or write the suppress
 * flag or fresh counts.
 */
package com.priveria.radiocanada.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.priveria.radiocanada.MainActivity;
import com.priveria.radiocanada.R;
import com.priveria.radiocanada.util.UtilData;

/**
 * Rate prompt: counts launches and days since the first one and, past both minimums, asks for a
 * rating (optionally asking first whether the user likes the app). Its state lives in PrefsRate.
 */
public class RateApp {
    private static final String LOG_TAG = "RateApp";
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private final MainActivity activity;
    private final SharedPreferences prefs;
    /**
     * Zero minimums let the very first launch qualify, since launches starts at 1 and any elapsed
     * time is at least zero days.
     */
    private int minLaunches = 0;
    private int minDays = 0;
    private boolean doYouLikeFlow = false;
    private boolean resetOnAppUpgrade = false;

    public RateApp(MainActivity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PrefsRate.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public RateApp setMinLaunchesUntilShow(int minLaunches) {
        this.minLaunches = minLaunches;
        return this;
    }

    public RateApp setMinDaysUntilShow(int minDays) {
        this.minDays = minDays;
        return this;
    }

    public RateApp showDoYouLikeTheAppFlow() {
        this.doYouLikeFlow = true;
        return this;
    }

    public RateApp setResetOnAppUpgrade(boolean resetOnAppUpgrade) {
        this.resetOnAppUpgrade = resetOnAppUpgrade;
        return this;
    }

    /**
     * Counts this launch and shows the prompt when it is due.
     */
    public void init() {
        int versionCode = UtilData.getApplicationVersionCode(activity);
        // A missing version reads as -1, so with reset on, a fresh install also resets once; the
        // reset's count of 0 then becomes 1 for this launch.
        if (resetOnAppUpgrade && prefs.getInt(PrefsRate.PREF_APP_VERSION_CODE, -1) != versionCode) {
            resetCounts();
            prefs.edit().putInt(PrefsRate.PREF_APP_VERSION_CODE, versionCode).apply();
        }
        int launches = prefs.getInt(PrefsRate.PREF_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(PrefsRate.PREF_DATE_FIRST_LAUNCH, 0);
        // Zero stands for no recorded first launch; the current time is taken and written back
        // with the count.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        prefs.edit().putInt(PrefsRate.PREF_LAUNCH_COUNT, launches)
                .putLong(PrefsRate.PREF_DATE_FIRST_LAUNCH, firstLaunch).apply();
        Log.d(LOG_TAG, "Launches " + launches + " since " + firstLaunch);

        // minDays is widened to long before multiplying. With minLaunches 5 and minDays 3, a fifth
        // launch two days in returns here; a sixth launch three days in goes on.
        if (prefs.getBoolean(PrefsRate.PREF_DONT_SHOW_AGAIN, false) || launches < minLaunches
                || System.currentTimeMillis() - firstLaunch < minDays * DAY_MILLIS) {
            return;
        }
        if (doYouLikeFlow && !prefs.getBoolean(PrefsRate.PREF_DONT_SHOW_LIKE_AGAIN, false)) {
            // The flag is written before the dialog shows, so the like question comes at most once
            // even if it is dismissed unanswered; later due launches go straight to the rating
            // dialog.
            prefs.edit().putBoolean(PrefsRate.PREF_DONT_SHOW_LIKE_AGAIN, true).apply();
            showLikeDialog();
        } else {
            showRateDialog();
        }
    }

    private void resetCounts() {
        // First launch becomes now rather than zero, so the day wait starts over from this moment.
        prefs.edit().putInt(PrefsRate.PREF_LAUNCH_COUNT, 0)
                .putLong(PrefsRate.PREF_DATE_FIRST_LAUNCH, System.currentTimeMillis()).apply();
    }

    private void dontShowAgain() {
        prefs.edit().putBoolean(PrefsRate.PREF_DONT_SHOW_AGAIN, true).apply();
    }

    private void showLikeDialog() {
        Bundle data = new Bundle();
        data.putString("title", activity.getString(R.string.app_name));
        data.putString("message", activity.getString(R.string.rate_like_message));
        data.putString("positiveButtonText", activity.getString(R.string.rate_like_yes));
        data.putString("negativeButtonText", activity.getString(R.string.rate_like_no));
        show(data, new Listener() {
            @Override
            public void customDialogPositiveClick(Bundle bundle) {
                // A yes does not suppress anything; only the rating dialog's buttons end the
                // prompt.
                showRateDialog();
            }

            @Override
            public void customDialogNegativeClick() {
                dontShowAgain();
                showFeedbackDialog();
            }
        }, "RateLike");
    }

    private void showRateDialog() {
        Bundle data = new Bundle();
        data.putString("title", activity.getString(R.string.rate_title));
        data.putString("message", activity.getString(R.string.rate_message));
        data.putString("positiveButtonText", activity.getString(R.string.rate_now));
        data.putString("neutralButtonText", activity.getString(R.string.rate_later));
        data.putString("negativeButtonText", activity.getString(R.string.rate_never));
        show(data, new Listener() {
            @Override
            public void customDialogPositiveClick(Bundle bundle) {
                // The flag is set before the activity's valorarApp runs, so the prompt does not
                // return afterwards.
                dontShowAgain();
                activity.valorarApp();
            }

            @Override
            public void customDialogNeutralClick() {
                // Later restarts both counters, so the prompt returns only once both minimums pass
                // again from now.
                resetCounts();
            }

            @Override
            public void customDialogNegativeClick() {
                dontShowAgain();
            }
        }, "Rate");
    }

    private void showFeedbackDialog() {
        Bundle data = new Bundle();
        data.putInt("view", R.layout.dialog_feedback);
        data.putString("title", activity.getString(R.string.feedback_title));
        data.putString("feedback", activity.getString(R.string.feedback_hint));
        data.putString("positiveButtonText", activity.getString(R.string.feedback_send));
        data.putString("negativeButtonText", activity.getString(R.string.feedback_cancel));
        show(data, new Listener() {
            @Override
            public void customDialogPositiveClick(Bundle bundle) {
                // The typed text comes back in the bundle under "feedback_message".
                UtilData.sendErrorEmail(activity, "RateApp.feedback: ", bundle.getString("feedback_message"));
            }
        }, "Feedback");
    }

    private void show(Bundle data, Listener listener, String tag) {
        CustomDialogFragment dialog = CustomDialogFragment.newInstance(data);
        dialog.setOnClickCustomDialogListener(listener);
        dialog.show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Buttons that a dialog leaves out do nothing.
     */
    private static class Listener implements CustomDialogFragment.onCustomDialogListener {
        @Override
        public void customDialogPositiveClick(Bundle bundle) {
        }

        @Override
        public void customDialogNegativeClick() {
        }

        @Override
        public void customDialogNeutralClick() {
        }

        /**
         * No subclass overrides cancel, so dismissing a dialog writes nothing.
         */
        @Override
        public void customDialogCancel() {
        }
    }
}
