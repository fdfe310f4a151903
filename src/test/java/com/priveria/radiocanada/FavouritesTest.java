/*
 * Tests the favourites tab on a started app: dragging rows, deleting with two taps, and the
 * one-time drag hint. favourites stores the first stations of the database through
 * SharedPreference before opening the tab, so the tab loads them. shown reads ids in adapter
 * order, and touch sends synthetic events to a row's centre so pointToPosition finds that row.
 * Expected ids 1, 2 and 3 rely on the database listing those stations first.
 */
package com.priveria.radiocanada;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.priveria.radiocanada.database.DBController;
import com.priveria.radiocanada.sharedpreferences.SharedPreference;
import com.priveria.radiocanada.stations.Station;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class FavouritesTest extends AppTest {
    private final SharedPreference preference = new SharedPreference();

    /** The favourites tab with the first stations of the list as favourites. */
    private ListView favourites(int count) {
        phone.start();
        List<Station> stations = DBController.getInstance(phone.app).getAllStations();
        for (int i = 0; i < count; i++)
            preference.addFavorite(phone.app, stations.get(i));
        drawer(R.id.favorites_id);
        return phone.main.get().findViewById(R.id.emisorasfavListView);
    }

    private List<Integer> ids(List<Station> stations) {
        List<Integer> ids = new ArrayList<>();
        for (Station station : stations)
            ids.add(station.getId());
        return ids;
    }

    private List<Integer> shown() {
        ListView list = phone.main.get().findViewById(R.id.emisorasfavListView);
        List<Station> stations = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            stations.add((Station) list.getItemAtPosition(i));
        return ids(stations);
    }

    private static void touch(ListView list, int action, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, row.getWidth() / 2f, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aDraggedRowKeepsItsNewPlace() {
        ListView list = favourites(3);
        assertEquals("[1, 2, 3]", shown().toString());
        View first = list.getChildAt(0);
        View third = list.getChildAt(2);
        touch(list, MotionEvent.ACTION_DOWN, first);
        // Holding a second without moving lets the long press fire, which starts the drag in
        // DynamicListView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Over the third row, index 0 is removed and reinserted at 2: [1, 2, 3] becomes [2, 3]
        // then [2, 3, 1].
        touch(list, MotionEvent.ACTION_MOVE, third);
        touch(list, MotionEvent.ACTION_UP, third);
        phone.idle();
        assertEquals("[2, 3, 1]", shown().toString());
        assertEquals("[2, 3, 1]", ids(preference.getFavorites(phone.app)).toString());

        // Leaving the tab and coming back reloads it from the stored order.
        drawer(R.id.stations_id);
        drawer(R.id.favorites_id);
        assertEquals("[2, 3, 1]", shown().toString());
    }

    @Test
    public void deletingTakesTwoTapsAndCanBeCancelled() {
        favourites(2);
        // The first tap only arms the delete, showing the cancel icon.
        row(R.id.emisorasfavListView, 0).findViewById(R.id.ImageEmisorasFavList).performClick();
        phone.idle();
        View cancel = row(R.id.emisorasfavListView, 0).findViewById(R.id.ImageCancelDelete);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        phone.idle();
        assertEquals(View.GONE, row(R.id.emisorasfavListView, 0).findViewById(R.id.ImageCancelDelete).getVisibility());
        assertEquals("[1, 2]", shown().toString());

        row(R.id.emisorasfavListView, 0).findViewById(R.id.ImageEmisorasFavList).performClick();
        phone.idle();
        // The second tap deletes; station 2 then moves up to row 0.
        row(R.id.emisorasfavListView, 0).findViewById(R.id.ImageEmisorasFavList).performClick();
        phone.idle();
        assertEquals("[2]", shown().toString());
        assertEquals("[2]", ids(preference.getFavorites(phone.app)).toString());
        // The removal is reported to the web API as an event starting "favorita 1 false".
        assertTrue(received("favorita 1 false"));
    }

    @Test
    public void theDragHintShowsOnceOnAClickWithTwoFavourites() {
        favourites(2);
        View decor = phone.main.get().getWindow().getDecorView();
        tap(R.id.emisorasfavListView, 0);
        // The first tap with two favourites shows one hint and clears the first-run flag, so the
        // second tap adds none.
        assertEquals(1, Phone.showcases(decor));
        assertFalse(preference.getFirstRun(phone.app));
        assertTrue(received("listen 1 -> 1"));
        tap(R.id.emisorasfavListView, 1);
        assertEquals(1, Phone.showcases(decor));
    }
}
