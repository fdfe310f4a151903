/*
 * Drives the player service through the main screen, the notification's buttons and system events.
 * phone.start() brings a first-time user to the main screen, and a tap on the station list makes
 * the app start PlayerService. phone.idle or phone.waitFor then hand that start to the one service
 * instance and run the main looper. Assertions compare the bar's view visibilities, the service's
 * state, the notification and the events the web API records.
 */
package com.priveria.radiocanada;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.priveria.radiocanada.player.PlayerService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

public class PlayerTest extends AppTest {

    /**
     * Reads from the main activity, so it only works once phone.main has been set by reaching the
     * main screen.
     */
    private int visibility(int id) {
        return phone.main.get().findViewById(id).getVisibility();
    }

    /**
     * This is the very PlayerService object that Phone binds and feeds starts to, so raising
     * onError on it acts on the service the app uses.
     */
    private PlayerService service() {
        return phone.player.get();
    }

    /** Chooses a station of the list and waits until it plays. */
    private void play(int position) {
        phone.start();
        tap(R.id.emisorasListView, position);
        // The pause button showing is the sign playback began; up to ten seconds of real time may
        // pass while the stream loads.
        assertTrue(phone.waitFor(() -> visibility(R.id.ac_botonpause) == View.VISIBLE, 10000));
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null until the service has posted under this id, in which case press fails on it.
        return shadowOf(manager).getNotification(6969);
    }

    private void press(int action) throws PendingIntent.CanceledException {
        // Index 0 is the Pause or Play button and 1 is Stop; the idle then hands whatever the
        // intent started to the service before its state is read.
        notification().actions[action].actionIntent.send();
        phone.idle();
    }

    @Test
    public void aStationGoesFromLoadingToPauseWithItsNotification() {
        phone.start();
        android.widget.ListView list = phone.main.get().findViewById(R.id.emisorasListView);
        // Clicked directly, without idling, so the loading state is seen before the service gets
        // its start: progress shown, both buttons hidden.
        list.performItemClick(list.getChildAt(0), 0, 1);
        assertEquals(View.VISIBLE, visibility(R.id.layout_playback_controls));
        assertEquals("Radio Montréal", Phone.text(phone.main.get().getWindow().getDecorView(), R.id.station_name));
        assertEquals("95.1 FM, Montréal", Phone.text(phone.main.get().getWindow().getDecorView(), R.id.station_description));
        assertEquals(View.VISIBLE, visibility(R.id.ac_progressBar));
        assertEquals(View.GONE, visibility(R.id.ac_botonpause));
        assertEquals(View.GONE, visibility(R.id.ac_botonplay));
        // Only after this idle has the service been created and started, and its foreground
        // notification carries the loading action.
        phone.idle();
        assertEquals("Loading…", shadowOf(service()).getLastForegroundNotification().actions[0].title.toString());

        assertTrue(phone.waitFor(() -> visibility(R.id.ac_botonpause) == View.VISIBLE, 10000));
        assertEquals(View.GONE, visibility(R.id.ac_progressBar));
        assertTrue(service().isStarted());
        Notification notification = notification();
        assertEquals("Radio Montréal", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification joins the description with " - " while the bar shows it with a comma,
        // so both forms are checked.
        assertEquals("95.1 FM - Montréal", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pause", notification.actions[0].title.toString());
        assertEquals("Stop", notification.actions[1].title.toString());
    }

    @Test
    public void aStationWhoseFirstUrlFailsPlaysItsSecond() {
        play(2);
        assertTrue(service().isStarted());
        assertTrue(received("listen 3 -> 1"));
        // Once it played, a later loss of the stream is retried again.
        service().onError(new IOException("stream lost"));
        assertTrue(service().isStarted());
        // The whole event log is the assertion message, so a failure prints what the server saw.
        assertFalse(api.events.toString(), api.events.toString().contains("error"));
    }

    @Test
    public void aStationChosenAfterOneThatFailedStartsOnItsFirstUrl() throws Exception {
        // The result goes into api so that api.events reads the new server's log; each replace
        // changes every occurrence of that stream path in the shipped list.
        api = Phone.api(Phone.data("stations.tsv", Phone.shipped("stations.tsv").replace("streams/montreal", "streams/dead0").replace("streams/dead1", "streams/quebec")));
        phone.start();
        tap(R.id.emisorasListView, 0);
        assertTrue(received("error id_emisora=1"));
        tap(R.id.emisorasListView, 3);
        assertTrue(phone.waitFor(() -> visibility(R.id.ac_botonpause) == View.VISIBLE, 10000));
        assertFalse(api.events.toString(), api.events.toString().contains("error id_emisora=4"));
    }

    @Test
    public void aStationWhoseEveryUrlFailsWarnsReportsAndStopsLoading() {
        phone.start();
        tap(R.id.emisorasListView, 3);
        // The report names the URL tried last, and the warning text sits in the toast's own view.
        assertTrue(received("error id_emisora=4 message=Cannot play http://localhost:8765/streams/dead3"));
        assertEquals("This station cannot be played right now", Phone.text(ShadowToast.getLatestToast().getView(), R.id.warningToast));
        assertEquals(View.GONE, visibility(R.id.ac_progressBar));
        assertFalse(service().isStarted());
    }

    @Test
    public void anErrorWithoutAMessageIsStillReported() {
        play(0);
        // A single loss after playing is retried without a report, as the second-URL test shows,
        // so a second one is raised; its missing message is reported as null.
        service().onError(new IOException());
        service().onError(new IOException());
        assertTrue(received("error id_emisora=1 message=null"));
        assertEquals(View.GONE, visibility(R.id.ac_progressBar));
    }

    @Test
    public void theBarsButtonsPauseAndPlay() {
        play(0);
        phone.main.get().findViewById(R.id.ac_botonpause).performClick();
        // The click only sends a command; the idle delivers it before the service's state is read.
        phone.idle();
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.ac_botonplay));
        assertEquals(View.GONE, visibility(R.id.ac_botonpause));

        phone.main.get().findViewById(R.id.ac_botonplay).performClick();
        phone.idle();
        assertTrue(service().isStarted());
        assertEquals(View.VISIBLE, visibility(R.id.ac_botonpause));
    }

    @Test
    public void theNotificationsActionsReachTheServiceAndStopClosesTheApp() throws Exception {
        play(0);
        press(0);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.ac_botonplay));
        assertEquals("Play", notification().actions[0].title.toString());

        press(0);
        assertTrue(service().isStarted());
        assertEquals("Pause", notification().actions[0].title.toString());

        press(1);
        assertTrue(phone.main.get().isFinishing());
        // Stop also releases the media player and clears the stored current station, which then
        // reads back as -1.
        assertNull(service().getMediaPlayer());
        assertEquals(-1, new com.priveria.radiocanada.sharedpreferences.SharedPreference().getCurrentStationId(phone.app));
    }

    @Test
    public void aCallPausesUntilItEndsAndUnpluggedHeadphonesPause() {
        play(0);
        TelephonyManager telephony = (TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the call state through the shadow notifies the app's listener: ringing pauses,
        // and idle resumes what the call paused.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.idle();
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.ac_botonplay));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        phone.idle();
        assertTrue(service().isStarted());

        // This broadcast is what the system sends when headphones are unplugged.
        phone.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        phone.idle();
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.ac_botonplay));
        // Unplugging counts as the user's pause: the end of a call does not resume.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        phone.idle();
        assertTrue(service().isPaused());
    }
}
