/*
 * Checks the splash screen's start: the consent dialog, the station sync from the web API into
 * DBController, the redirect dialog, and the connection and sync errors. Most tests run on the
 * shipped data through Phone; others swap it with Phone.api(Phone.data(...)) or, through serve,
 * with a server of the test's own on the same port. That server gives one answer to every path and
 * records the reports the app posts. Preferences and the database stay in the same application
 * across restart and newPhone, which is what lets a later start be compared with an earlier one.
 */
package com.priveria.radiocanada;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.priveria.radiocanada.database.DBController;
import com.priveria.radiocanada.database.IDBController;
import com.priveria.radiocanada.sharedpreferences.SharedPreference;
import com.priveria.radiocanada.stations.Station;
import com.priveria.radiocanada.util.UtilData;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class SplashTest extends AppTest {
    /**
     * Static so serve can replace it; stopServer frees the port after each test so the next one
     * can bind it.
     */
    private static HttpServer server;
    private final SharedPreference preference = new SharedPreference();

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    /** The same phone, the app not started yet. */
    private void newPhone() {
        // The old phone's activities are destroyed first; the new Phone clears the DBController
        // singleton and binds a new service, while the application's stored data stays.
        phone.shutdown();
        phone = new Phone();
    }

    private static String stationsWith(String from, String to, String lastUpdate) throws Exception {
        // String.replace acts on every occurrence; the second replacement swaps the shipped
        // last-update date, which decides whether the app downloads the list again.
        return Phone.shipped("stations.tsv").replace(from, to).replace("2026-12-01 10:00:00", lastUpdate);
    }

    @Test
    public void consentIsAskedOnTheFirstStartOnly() {
        phone.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Phone.text(dialog.getWindow().getDecorView(), R.id.gdpr_dialog_txt_body_1).startsWith("Canada Radio "));
        Spanned body2 = (Spanned) ((TextView) dialog.findViewById(R.id.gdpr_dialog_txt_body_2)).getText();
        URLSpan[] links = body2.getSpans(0, body2.length(), URLSpan.class);
        assertEquals("http://localhost:8765/privacy", links[0].getURL());
        // The answer stays false until the consent button is tapped.
        assertFalse(preference.getGdprAnswer(phone.app));
        // Nothing goes on to the main screen while the consent is open.
        assertFalse(phone.waitFor(() -> phone.main != null, 1500));

        phone.consent();
        assertTrue(preference.getGdprAnswer(phone.app));
        assertNotNull(phone.waitForMain());

        assertNotNull(restart());
        // One shown dialog after a restart means the consent was not asked again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void syncStoresTheStationsAndOpensTheMainScreenWithTheBanner() {
        MainActivity main = phone.start();
        DBController db = DBController.getInstance(phone.app);
        List<Station> stations = db.getAllStations();
        assertEquals(6, stations.size());
        assertEquals("Trois-Rivières Info", stations.get(2).getName());
        // Stream URLs are stored encrypted; UtilData.decrypt turns the third station's second URL
        // back into text.
        assertEquals("http://localhost:8765/streams/trois", UtilData.decrypt(stations.get(2).getUrl2()));
        assertEquals(6, db.getTopStations().size());
        // The top list holds all six stations, the first one's favourite count read back as 12345.
        assertEquals(12345, db.getTopStations().get(0).getNumFavoritos());
        assertEquals("2026-12-01 10:00:00", DBController.getDateTime(db.getLastUpdate()));
        // The interstitial failed, so the main screen opened at once; the banner sits in its place.
        assertTrue(((android.view.ViewGroup) main.findViewById(R.id.ad_view_container)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void aChangedFavouriteIsRefreshedWhenTheListIsNewer() throws Exception {
        phone.start();
        // The favourite is a copy of the second station kept in the preferences, so its name is
        // checked apart from the database's.
        preference.addFavorite(phone.app, DBController.getInstance(phone.app).getAllStations().get(1));

        // The same date: the list is not downloaded again.
        Phone.api(Phone.data("stations.tsv", stationsWith("Québec Musique", "Québec Classique", "2026-12-01 10:00:00")));
        restart();
        assertEquals("Québec Musique", DBController.getInstance(phone.app).getAllStations().get(1).getName());
        assertEquals("Québec Musique", preference.getFavorites(phone.app).get(0).getName());

        Phone.api(Phone.data("stations.tsv", stationsWith("Québec Musique", "Québec Classique", "2026-12-02 08:00:00")));
        restart();
        assertEquals("Québec Classique", DBController.getInstance(phone.app).getAllStations().get(1).getName());
        // The database has the new name right after restart, but the favourite's refresh can come
        // later, so it is waited for.
        assertTrue(phone.waitFor(() -> "Québec Classique".equals(preference.getFavorites(phone.app).get(0).getName()), 5000));
    }

    @Test
    public void noConnectionShowsTheErrorAndRetryStartsTheSplashAgain() {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both Wi-Fi and mobile are set disconnected, so the splash sees no network at all.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        SplashActivity splash = phone.launch();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.SplashTextView).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.SplashProgress).getVisibility());
        splash.findViewById(R.id.SplashButton).performClick();
        phone.idle();
        assertTrue(splash.isFinishing());
        // Retry finishes this splash and starts a new SplashActivity, which Phone.idle builds into
        // phone.splash, hence a different object.
        assertNotSame(splash, phone.splash.get());
    }

    @Test
    public void aFailedSyncShowsTheError() throws Exception {
        // Stopping the server leaves nothing on the port, so the sync fails after consent, the
        // retry button appears and no main screen is built.
        Phone.api(null);
        phone.launch();
        phone.consent();
        assertTrue(phone.waitFor(() -> phone.splash.get().findViewById(R.id.SplashButton).getVisibility() == View.VISIBLE, 10000));
        assertNull(phone.main);
    }

    @Test
    public void anActiveRedirectAsksToUpdateOrContinue() throws Exception {
        Phone.api(Phone.data("redirect.properties", "active=true\ntittle=New version\nmessage=Please update\nurl=http://localhost:8765/update\n"));
        // Consent is stored beforehand, so the first dialog shown is the redirect.
        preference.setGdprAnswer(phone.app, true);
        phone.launch();
        assertTrue(phone.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000));
        View dialog = dialog();
        assertEquals("New version", Phone.text(dialog, R.id.title));
        assertEquals("Please update", Phone.text(dialog, R.id.message));
        dialog.findViewById(R.id.positive_button).performClick();
        phone.idle();
        // The view intent names no activity of the app, so Phone.idle keeps it in others instead
        // of building a screen.
        Intent update = phone.others.get(0);
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("http://localhost:8765/update", update.getDataString());
        // Back from the browser, the timer runs again and opens the main screen.
        phone.splash.pause().resume();
        assertNotNull(phone.waitForMain());

        newPhone();
        phone.launch();
        assertTrue(phone.waitFor(() -> ShadowDialog.getLatestDialog().isShowing(), 5000));
        // The negative button goes straight on; waitForMain idles for the click's effects.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        assertNotNull(phone.waitForMain());
    }

    @Test
    public void syncErrorPathsKeepTheStoredStationsAndReportToTheServer() throws Exception {
        phone.start();
        // An unparseable date counts as not newer.
        Phone.api(Phone.data("stations.tsv", stationsWith("Radio Montréal", "Radio Nouveau", "yesterday")));
        restart();
        assertEquals("Radio Montréal", DBController.getInstance(phone.app).getAllStations().get(0).getName());

        // A newer date with an empty list: the date is kept, the stations stay and the main screen
        // opens with them.
        String empty = "last_update\t2026-12-03 00:00:00\nstreams\tmontreal\n";
        Phone.api(Phone.data("stations.tsv", empty));
        newPhone();
        phone.launch();
        assertNotNull(phone.waitForMain());
        DBController db = DBController.getInstance(phone.app);
        assertEquals("2026-12-03 00:00:00", DBController.getDateTime(db.getLastUpdate()));
        assertEquals(6, db.getAllStations().size());

        // Answers that are not JSON are reported to the server and change nothing: the main
        // screen opens with the stored stations.
        List<String> reports = serve(200, "{not json");
        newPhone();
        phone.launch();
        // At least two reports arrive; the first starts with a fixed prefix and together they name
        // the JSONException.
        assertTrue(phone.waitFor(() -> reports.size() >= 2, 10000));
        assertNotNull(phone.waitForMain());
        assertTrue(reports.get(0).startsWith("error=4.9.103_OB - "));
        assertTrue(String.join(" ", reports).contains("JSONException"));
        assertEquals(6, DBController.getInstance(phone.app).getAllStations().size());

        // A newer date, then a list whose own date can't be read: the stored date stays.
        server.createContext("/v1/pais/ca/last_update", exchange -> answer(exchange, 200, "{\"code\":200,\"last_update\":\"2026-12-04 00:00:00\"}"));
        newPhone();
        phone.launch();
        assertTrue(phone.waitFor(() -> String.join(" ", reports).contains("jsonToStationList.JSONException"), 10000));
        assertNotNull(phone.waitForMain());
        assertEquals("2026-12-03 00:00:00", DBController.getDateTime(DBController.getInstance(phone.app).getLastUpdate()));

        // Other codes than 200 are reported and end in the connection error.
        List<String> codes = serve(500, "down");
        newPhone();
        phone.launch();
        assertTrue(phone.waitFor(() -> phone.splash.get().findViewById(R.id.SplashButton).getVisibility() == View.VISIBLE, 10000));
        assertTrue(String.join(" ", codes).contains("Invalid code in json"));
    }

    @Test
    public void aLaterSyncInTheSameProcessWaitsForBothPartsAgain() throws Exception {
        phone.start();
        final List<String> told = new CopyOnWriteArrayList<>();
        final DBController db = DBController.getInstance(phone.app);
        // The listener records each outcome, with the first stored station's name on success, so
        // the test sees both how often and with what data it was told.
        db.setListener(new IDBController() {
            @Override
            public void onUpdateSqlLite() {
                told.add("updated " + db.getAllStations().get(0).getName());
            }

            @Override
            public void onUpdateFailure() {
                told.add("failed");
            }
        });
        // The favourites come at once, the same date a second later.
        final String favourites = "{\"code\":200,\"data\":[{\"idEmiFavorita\":1,\"nombre\":\"Radio\",\"url\":\"u\",\"imagen\":\"i\",\"favorita\":5}]}";
        // serve answers every path with this body; the date path registered next is more specific
        // and overrides it.
        serve(200, favourites);
        server.createContext("/v1/pais/ca/last_update", exchange -> {
            slow(1500);
            answer(exchange, 200, "{\"code\":200,\"last_update\":\"2026-12-01 10:00:00\"}");
        });
        db.syncSQLiteMySQLDB();
        // Nothing is told in the first second although the favourites came, since the sync also
        // waits for the date; then one call arrives, stations unchanged.
        assertFalse(phone.waitFor(() -> !told.isEmpty(), 1000));
        assertTrue(phone.waitFor(() -> told.equals(List.of("updated Radio Montréal")), 5000));

        // A newer list whose body comes after the favourites: the listener is told once, with it stored.
        told.clear();
        // createContext refuses a path already registered, so the old date handler goes first.
        server.removeContext("/v1/pais/ca/last_update");
        server.createContext("/v1/pais/ca/last_update", exchange -> answer(exchange, 200, "{\"code\":200,\"last_update\":\"2026-12-02 08:00:00\"}"));
        server.createContext("/v1/pais/ca/favorita", exchange -> {
            slow(700);
            answer(exchange, 200, favourites);
        });
        server.createContext("/v1/pais/ca/emisoras", exchange -> {
            // A length of 0 makes the response chunked: headers go out at once and the body
            // follows after 1.5 seconds, later than the favourites' 0.7.
            exchange.sendResponseHeaders(200, 0);
            slow(1500);
            exchange.getResponseBody().write("{\"code\":200,\"last_update\":\"2026-12-02 08:00:00\",\"data\":[{\"id\":1,\"nombre\":\"Radio Nouvelle\",\"url\":\"u\",\"imagen\":\"i\",\"geoblocked\":0}]}".getBytes("UTF-8"));
            exchange.close();
        });
        db.syncSQLiteMySQLDB();
        assertTrue(phone.waitFor(() -> !told.isEmpty() && db.getAllStations().size() == 1, 5000));
        assertFalse(phone.waitFor(() -> told.size() > 1, 500));
        assertEquals(List.of("updated Radio Nouvelle"), told);
    }

    /**
     * Turns an interrupt into IOException, the only checked exception an HttpHandler may throw.
     */
    private static void slow(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        // The length sent is the UTF-8 byte count, not the character count, which differ for
        // accented names.
        byte[] answer = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** A server of the test's own in the web API's place: every call gets this answer. */
    private static List<String> serve(final int code, String body) throws Exception {
        // Phone's API server and any earlier server of the test are stopped so port 8765 can be
        // bound.
        Phone.api(null);
        if (server != null)
            server.stop(0);
        final List<String> reports = new CopyOnWriteArrayList<>();
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            // Each body is read and URL-decoded as form text; only calls to a path containing
            // inframail are kept, while every call gets the same answer.
            String form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
            if (exchange.getRequestURI().getPath().contains("inframail"))
                reports.add(form);
            answer(exchange, code, body);
        });
        // A thread pool lets a slow handler sleep without holding up the other calls of the same
        // sync.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Copy-on-write because handlers add on pool threads while the test reads on its own
        // thread.
        return reports;
    }
}
