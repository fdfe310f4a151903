/*
 * Tests main-screen behaviour on a started app: the sleep timer from the drawer switch and the
 * action-bar item, back handling with the drawer and the exit dialog, drawer navigation with the
 * screen restored after a restart, the rate and share intents, power-state broadcasts and the
 * consent setting. Each test gets a new Phone from AppTest, and timers run by advancing the main
 * looper with idleFor.
 */
package com.priveria.radiocanada;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.priveria.radiocanada.sharedpreferences.SharedPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class MainScreenTest extends AppTest {

    /**
     * The switch sits in the action view of the drawer's sleep item, not in the menu item itself.
     */
    private SwitchCompat sleepSwitch() {
        NavigationView navigation = phone.main.get().findViewById(R.id.navigation_view);
        return navigation.getMenu().findItem(R.id.sleep_id).getActionView().findViewById(R.id.drawer_switch);
    }

    private boolean sleepItemShown() {
        return ((Toolbar) phone.main.get().findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(R.id.menu_sleep).isVisible();
    }

    @Test
    public void aChosenSleepTimeClosesTheAppWhenItRunsOut() {
        MainActivity main = phone.start();
        sleepSwitch().performClick();
        ListView times = dialog().findViewById(R.id.list);
        assertEquals("15 min.", times.getItemAtPosition(0));
        times.performItemClick(times.getChildAt(0), 0, 0);
        phone.idle();
        assertTrue(main.isSleepEnabled());
        assertTrue(sleepSwitch().isChecked());
        assertTrue(sleepItemShown());

        // Fourteen minutes leave the app open; the fifteenth finishes it, so the timer runs on the
        // main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(main.isFinishing());
    }

    @Test
    public void offAndCancelKeepTheSwitchRight() {
        MainActivity main = phone.start();
        sleepSwitch().performClick();
        ListView times = dialog().findViewById(R.id.list);
        times.performItemClick(times.getChildAt(1), 1, 1);
        phone.idle();

        // The action-bar item shows the time left; a new time there replaces the running one.
        Menu bar = ((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getMenu();
        bar.performIdentifierAction(R.id.menu_sleep, 0);
        times = dialog().findViewById(R.id.list);
        // The first entry replaces the running time: one minute later 15 minutes less one leaves
        // 840 seconds, not a sum of both.
        times.performItemClick(times.getChildAt(0), 0, 0);
        phone.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(14 * 60, main.getTiempoRestante());

        bar.performIdentifierAction(R.id.menu_sleep, 0);
        View dialog = dialog();
        // With a timer running, the dialog shows the time left and its positive button turns the
        // timer off.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.sleepTime).getVisibility());
        click(dialog, R.id.positive_button);
        assertFalse(main.isSleepEnabled());
        assertFalse(sleepSwitch().isChecked());
        assertFalse(sleepItemShown());
        // Thirty minutes later nothing finishes, so the cancelled timer no longer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertFalse(main.isFinishing());

        sleepSwitch().performClick();
        dialog = dialog();
        // Without a timer there is no off button; cancelling must leave the switch unchecked.
        assertEquals(View.GONE, dialog.findViewById(R.id.positive_button).getVisibility());
        click(dialog, R.id.negative_button);
        assertFalse(sleepSwitch().isChecked());
        assertFalse(main.isSleepEnabled());
    }

    @Test
    public void theDrawerNavigatesRestoresTheScreenRatesAndShares() {
        phone.start();
        drawer(R.id.favorites_id);
        assertEquals("Favourites", phone.main.get().getSupportActionBar().getTitle());
        drawer(R.id.settings_id);
        assertEquals("Settings", phone.main.get().getSupportActionBar().getTitle());
        restart();
        // The restart returns to Favourites, not Settings, so opening settings does not replace
        // the remembered screen.
        assertEquals("Favourites", phone.main.get().getSupportActionBar().getTitle());
        assertNotNull(phone.main.get().findViewById(R.id.emisorasfavListView));

        String store = "https://play.google.com/store/apps/details?id=com.priveria.radiocanada";
        drawer(R.id.rate_id);
        // The rate item's intent is recorded first in others and the share item's second.
        assertEquals(Intent.ACTION_VIEW, phone.others.get(0).getAction());
        assertEquals(store, phone.others.get(0).getDataString());
        drawer(R.id.share_id);
        assertEquals(Intent.ACTION_CHOOSER, phone.others.get(1).getAction());
        Intent share = phone.others.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(store, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backClosesTheDrawerFirstThenAsksToExit() {
        MainActivity main = phone.start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer's closing at the start settles first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.openDrawer(GravityCompat.START, false);
        phone.idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Counting dialogs first shows that this back press only closes the drawer.
        int dialogs = ShadowDialog.getShownDialogs().size();
        main.onBackPressed();
        // The drawer slides shut over the next frames, which the screen draws.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Each 16 ms step advances the drawer's closing animation; 60 steps cover about a
            // second.
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        main.onBackPressed();
        View dialog = dialog();
        assertEquals("Do you want to close the radio?", Phone.text(dialog, R.id.message));
        // Negative keeps the app open, neutral moves the task to the back without finishing,
        // positive finishes.
        click(dialog, R.id.negative_button);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        click(dialog(), R.id.neutral_button);
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());

        // Recreated by the system (a turned screen), the dialog has lost its listener: a tap only
        // closes it.
        main.onBackPressed();
        phone.main.recreate();
        click(dialog(), R.id.positive_button);
        // After recreation the old reference is stale; the new activity is the one to check.
        main = phone.main.get();
        assertFalse(main.isFinishing());

        main.onBackPressed();
        click(dialog(), R.id.positive_button);
        assertTrue(main.isFinishing());
    }

    @Test
    public void idleModeWithTheScreenOffGoesHomeAndBatterySaverShowsItsHint() {
        PowerManager power = (PowerManager) phone.app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsPowerSaveMode(true);
        MainActivity main = phone.start();
        // Battery saver on at start shows one showcase hint.
        assertEquals(1, Phone.showcases(main.getWindow().getDecorView()));

        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        phone.idle();
        // Screen off while not in idle mode goes nowhere; only screen off during idle mode, or
        // idle mode starting with the screen off, sends the home intent.
        assertTrue(phone.others.isEmpty());
        shadowOf(power).setIsDeviceIdleMode(true);
        shadowOf(power).setIsInteractive(true);
        phone.app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        phone.idle();
        assertTrue(phone.others.isEmpty());
        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        phone.idle();
        assertTrue(phone.others.get(0).hasCategory(Intent.CATEGORY_HOME));
        shadowOf(power).setIsInteractive(false);
        phone.app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        phone.idle();
        assertTrue(phone.others.get(1).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void settingsShowTheConsentAndTurningItOffAsksAgain() {
        phone.start();
        drawer(R.id.settings_id);
        SwitchCompat consent = phone.main.get().findViewById(R.id.settings_gdpr_switch);
        // Starting the app leaves consent given, so the switch starts checked.
        assertTrue(consent.isChecked());
        assertEquals("Settings", phone.main.get().getSupportActionBar().getTitle());
        consent.performClick();
        assertFalse(new SharedPreference().getGdprAnswer(phone.app));

        phone.shutdown();
        phone = new Phone();
        // launch alone stops before the main screen; with consent now false, the consent dialog
        // shows again.
        phone.launch();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.gdpr_dialog_btn));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
