/*
 * Reads and writes one private SharedPreferences file, reopened through prefs on each call, with a
 * getter and setter per key. Instances hold no state, so callers create them freely. Favourites
 * are one JSON array string via Gson: addFavorite and removeFavorite read the whole list, change
 * it and write it all back. Getters supply a default when a key is absent.
 */
package com.priveria.radiocanada.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.priveria.radiocanada.R;
import com.priveria.radiocanada.stations.Station;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's stored settings: favourite stations (as JSON), the last screen and station, the
 * consent answer, the country code and the first-run flag of the drag hint.
 */
public class SharedPreference {
    private static final String PREFS_NAME = "RADIO_APP";
    private static final String FAVORITES = "Emisora_Favorite";
    private static final String CURRENT_SCREEN = "current_screen";
    private static final String CURRENT_STATION = "current_station_id";
    private static final String GDPR_ANSWER = "gdpr_answer";
    private static final String COUNTRY_CODE = "country_code";
    private static final String FIRST_RUN = "first_run";

    public SharedPreference() {
        super();
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the whole list in the given order, as the favourites tab shows it.
     */
    public void saveFavorites(Context context, List<Station> favorites) {
        // The array keeps the list's order, which is how a dragged order survives.
        prefs(context).edit().putString(FAVORITES, new Gson().toJson(favorites)).apply();
    }

    public void addFavorite(Context context, Station station) {
        List<Station> favorites = getFavorites(context);
        // Nothing stored yet reads as null, so the first favourite starts a new list; no duplicate
        // check is made.
        if (favorites == null)
            favorites = new ArrayList<Station>();
        favorites.add(station);
        saveFavorites(context, favorites);
    }

    public void removeFavorite(Context context, Station station) {
        List<Station> favorites = getFavorites(context);
        if (favorites != null) {
            // remove goes by Station.equals, so the first entry with the same id goes even if its
            // other fields differ.
            favorites.remove(station);
            saveFavorites(context, favorites);
        }
    }

    /**
     * Null while no favourite was ever stored.
     */
    public List<Station> getFavorites(Context context) {
        String json = prefs(context).getString(FAVORITES, null);
        if (json == null)
            return null;
        // Arrays.asList is fixed-size; the copy lets callers add and remove, as the drag does.
        return new ArrayList<Station>(Arrays.asList(new Gson().fromJson(json, Station[].class)));
    }

    public void saveCurrentScreen(Context context, int screen) {
        prefs(context).edit().putInt(CURRENT_SCREEN, screen).apply();
    }

    public int getCurrentScreen(Context context) {
        return prefs(context).getInt(CURRENT_SCREEN, 0);
    }

    public void saveCurrentStationId(Context context, int id) {
        prefs(context).edit().putInt(CURRENT_STATION, id).apply();
    }

    public int getCurrentStationId(Context context) {
        // -1 is returned while no station id was ever saved.
        return prefs(context).getInt(CURRENT_STATION, -1);
    }

    public void setGdprAnswer(Context context, boolean answer) {
        prefs(context).edit().putBoolean(GDPR_ANSWER, answer).apply();
    }

    public boolean getGdprAnswer(Context context) {
        return prefs(context).getBoolean(GDPR_ANSWER, false);
    }

    public void setCountryCode(Context context, String code) {
        prefs(context).edit().putString(COUNTRY_CODE, code).apply();
    }

    public String getCountryCode(Context context) {
        // The api_pais resource is the country until one is set.
        return prefs(context).getString(COUNTRY_CODE, context.getResources().getString(R.string.api_pais));
    }

    public void setFirstRun(Context context) {
        prefs(context).edit().putBoolean(FIRST_RUN, false).apply();
    }

    public boolean getFirstRun(Context context) {
        // True until setFirstRun, which only ever stores false.
        return prefs(context).getBoolean(FIRST_RUN, true);
    }
}
