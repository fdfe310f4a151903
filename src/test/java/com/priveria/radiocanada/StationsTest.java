package com.priveria.radiocanada;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.priveria.radiocanada.sharedpreferences.SharedPreference;
import com.priveria.radiocanada.stations.Station;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StationsTest extends AppTest {
    private final SharedPreference preference = new SharedPreference();

    /**
     * Top 20 rows use their own description view id, so the list id decides which view is read.
     */
    private String description(int listId, int position) {
        return Phone.text(row(listId, position), listId == R.id.topemisorasListView
                ? R.id.TopTextViewEmisorasListDescription : R.id.TextViewEmisorasListDescription);
    }

    @Test
    public void theListShowsEveryStationAndHighlightsThePlayingOne() {
        MainActivity main = phone.start();
        ListView list = main.findViewById(R.id.emisorasListView);
        // Row 0 shows frequency and city joined by ", ", while rows 3 and 5 show only the city or
        // only the frequency.
        assertEquals(6, list.getCount());
        assertEquals("Radio Montréal", Phone.text(row(R.id.emisorasListView, 0), R.id.TextViewEmisorasList));
        assertEquals("95.1 FM, Montréal", description(R.id.emisorasListView, 0));
        assertEquals("Lévis", description(R.id.emisorasListView, 3));
        assertEquals("99.9 FM", description(R.id.emisorasListView, 5));

        // After tapping row 1, only that row has a ColorDrawable background in the activated
        // colour, and row 0 has none.
        tap(R.id.emisorasListView, 1);
        int activated = ContextCompat.getColor(main, R.color.list_view_background_activated);
        assertEquals(activated, ((ColorDrawable) row(R.id.emisorasListView, 1).getBackground()).getColor());
        assertFalse(row(R.id.emisorasListView, 0).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void searchFiltersByNameCityOrFrequencyOnTheStationsScreenOnly() {
        MainActivity main = phone.start();
        ListView list = main.findViewById(R.id.emisorasListView);
        MenuItem search = ((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(R.id.menu_search);
        assertTrue(search.isVisible());
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();

        // Each case pairs a query with the one station it must leave: "montreal" finds a name
        // written with an accent, "SHERBROOKE" matches in upper case, and "99.9" matches a
        // frequency.
        String[][] cases = {{"montreal", "Radio Montréal"}, {"SHERBROOKE", "Estrie Sport"}, {"99.9", "Gatineau Jazz"}};
        for (String[] c : cases) {
            searchView.setQuery(c[0], false);
            // The filter may not apply at once, so this polls for up to 5000 ms for exactly one
            // row with that name, and the query labels any failure.
            assertTrue(c[0], phone.waitFor(() -> list.getCount() == 1
                    && c[1].equals(((Station) list.getItemAtPosition(0)).getName()), 5000));
        }
        search.collapseActionView();
        assertTrue(phone.waitFor(() -> list.getCount() == 6, 5000));

        // On the favourites screen the search item is hidden.
        drawer(R.id.favorites_id);
        assertFalse(((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void aFavouriteIsStoredReportedAndListedAfterARestart() {
        phone.start();
        // The heart image in row 1 toggles the favourite: station 2 is stored, and its server
        // count goes from 420 to 421.
        row(R.id.emisorasListView, 1).findViewById(R.id.ImageEmisorasFavList).performClick();
        assertEquals(2, preference.getFavorites(phone.app).get(0).getId());
        assertTrue(received("favorita 2 true -> 421"));

        // A second click removes it again, and the count goes back from 421 to 420.
        row(R.id.emisorasListView, 1).findViewById(R.id.ImageEmisorasFavList).performClick();
        assertTrue(preference.getFavorites(phone.app).isEmpty());
        assertTrue(received("favorita 2 false -> 420"));

        // A third click adds it once more, so after the restart the favourites list holds only
        // that station, read from storage.
        row(R.id.emisorasListView, 1).findViewById(R.id.ImageEmisorasFavList).performClick();
        restart();
        drawer(R.id.favorites_id);
        assertEquals(1, ((ListView) phone.main.get().findViewById(R.id.emisorasfavListView)).getCount());
        assertEquals("Québec Musique", Phone.text(row(R.id.emisorasfavListView, 0), R.id.TextViewEmisorasList));
    }

    @Test
    public void top20ShowsTheRankingWithItsCounts() {
        phone.start();
        drawer(R.id.top20_id);
        // Counts are shown abbreviated with K in the first row and in full, as "420", in the
        // second.
        assertEquals("Top 20", phone.main.get().getSupportActionBar().getTitle());
        assertEquals("Radio Montréal", Phone.text(row(R.id.topemisorasListView, 0), R.id.TopTextViewEmisorasList));
        assertEquals("12K", Phone.text(row(R.id.topemisorasListView, 0), R.id.TopemisorasNumFav));
        assertEquals("420", Phone.text(row(R.id.topemisorasListView, 1), R.id.TopemisorasNumFav));
        assertEquals("88.3 FM, Québec", description(R.id.topemisorasListView, 1));

        // Row 5 is the last of six ranked rows, and its count goes from 3 to 4 when it is added.
        row(R.id.topemisorasListView, 5).findViewById(R.id.ImageEmisorasFavList).performClick();
        assertTrue(received("favorita 6 true -> 4"));
        assertEquals(6, preference.getFavorites(phone.app).get(0).getId());
    }

    @Test
    public void aGeoblockedStationWarnsAndAPlayedOneReportsTheListen() throws Exception {
        // The country lookup places this machine in France.
        api = Phone.api(Phone.data("countries.tsv", "127.0.0.1\tFR\n"));
        // launch is used instead of start so the test can wait for the stored code, which is "fr"
        // in lower case from the lookup's "FR", before the consent step.
        phone.launch();
        assertTrue(phone.waitFor(() -> "fr".equals(preference.getCountryCode(phone.app)), 5000));
        phone.consent();
        phone.waitForMain();
        // Outside Canada, geoblocked row 4 gets a warning text and a left drawable on its
        // description.
        assertEquals("Only available in Canada", description(R.id.emisorasListView, 4));
        assertNotNull(((TextView) row(R.id.emisorasListView, 4).findViewById(R.id.TextViewEmisorasListDescription)).getCompoundDrawables()[0]);

        // Tapping the blocked row shows a warning toast. Only the listen for station 1 follows, as
        // the events list on the last line shows.
        tap(R.id.emisorasListView, 4);
        assertEquals("This station can only be played from its own country",
                Phone.text(ShadowToast.getLatestToast().getView(), R.id.warningToast));
        tap(R.id.emisorasListView, 0);
        assertTrue(received("listen 1 -> 1"));
        assertEquals("[country 127.0.0.1 -> FR, listen 1 -> 1]", api.events.toString());
    }

    @Test
    public void aFailedCountryLookupIsReportedAndFallsBackToTheAppsCountry() throws Exception {
        // An empty countries.tsv makes the lookup answer with a failed status. Storing "fr" first
        // means the fallback to "ca" is a change the test can see.
        api = Phone.api(Phone.data("countries.tsv", ""));
        preference.setCountryCode(phone.app, "fr");
        phone.launch();
        assertTrue(phone.waitFor(() -> api.events.toString().contains("UtilData.jsonToCountryCode.Invalid code in jsonfail"), 5000));
        assertTrue(phone.waitFor(() -> "ca".equals(preference.getCountryCode(phone.app)), 5000));
    }
}
