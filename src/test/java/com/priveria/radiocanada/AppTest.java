package com.priveria.radiocanada;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import webapi.ApiServer;

/**
 * A phone with the web API stand-in serving its shipped data, for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Phone phone;
    protected ApiServer api;

    @Before
    public void setUp() throws Exception {
        // Set up before the phone is created.
        api = Phone.api(Phone.DATA);
        phone = new Phone();
    }

    @After
    public void tearDown() {
        // Shuts down whichever phone is current, also one that restart replaced.
        phone.shutdown();
    }

    /** A later start of the app on the same phone, up to its main screen. */
    protected MainActivity restart() {
        // The old phone is shut down first; the new one keeps the same stored data, so this is a
        // later start and not a new user.
        phone.shutdown();
        phone = new Phone();
        phone.launch();
        return phone.waitForMain();
    }

    /** Picks an item of the drawer. */
    protected void drawer(int itemId) {
        NavigationView navigation = phone.main.get().findViewById(R.id.navigation_view);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        phone.idle();
    }

    /** Taps a row of a list. */
    protected void tap(int listId, int position) {
        ListView list = phone.main.get().findViewById(listId);
        // performItemClick runs the click handler directly, without touch events, so the row must
        // already be laid out.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        phone.idle();
    }

    protected View row(int listId, int position) {
        return ((ListView) phone.main.get().findViewById(listId)).getChildAt(position);
    }

    /** The dialog that shows now. */
    protected View dialog() {
        // Idling first lets a dialog shown by posted work appear; the assertion fails if the
        // latest dialog has already closed.
        phone.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    protected void click(View root, int id) {
        root.findViewById(id).performClick();
        phone.idle();
    }

    /** Waits until the stand-in got a report or count change that starts so. */
    protected boolean received(String event) {
        // Gives up after 5 seconds and returns false.
        return phone.waitFor(() -> {
            // Reads a snapshot of the events, so events arriving during the loop do not disturb
            // it.
            for (String e : api.events.toArray(new String[0]))
                if (e.startsWith(event))
                    return true;
            return false;
        }, 5000);
    }
}
