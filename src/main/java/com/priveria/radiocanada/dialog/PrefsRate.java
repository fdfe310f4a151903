/*
 * Names one SharedPreferences file and the keys kept in it for launch count, first launch date,
 * version code, a crash flag and two don't-show flags.
 */
package com.priveria.radiocanada.dialog;

class PrefsRate {
    final static String SHARED_PREFS_NAME = "prefs_rate_app";
    final static String PREF_APP_VERSION_CODE = "pref_app_version_code";
    final static String PREF_APP_HAS_CRASHED = "app_has_crashed";
    final static String PREF_DATE_FIRST_LAUNCH = "date_firstlaunch";
    final static String PREF_LAUNCH_COUNT = "launch_count";
    final static String PREF_DONT_SHOW_AGAIN = "dont_show_again";
    final static String PREF_DONT_SHOW_LIKE_AGAIN = "dont_show_like_again";
}
