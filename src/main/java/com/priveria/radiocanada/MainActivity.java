/*
 * Runs the app's main screen: a drawer switches between station lists, favorites, a top list and
 * settings, while a bottom panel controls playback through a bound PlayerService. A station tap
 * stores the station, starts or binds the service and shows a loading state. When the connection
 * arrives, onServiceConnected registers this activity as the service's client, restores the panel
 * from the service's station and initializes playback if nothing is playing yet. The service then
 * reports back through onInitializePlayerSuccess, onError and OnNotificationCerrar. A sleep
 * countdown, a doze receiver that sends the user to the home screen, and the exit dialog all end
 * in cerrarAplicacion, which relies on the shared salir, mediaPlayer and mBound state.
 */
package com.priveria.radiocanada;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.material.navigation.NavigationView;
import com.priveria.radiocanada.dialog.CustomDialogFragment;
import com.priveria.radiocanada.dialog.RateApp;
import com.priveria.radiocanada.player.IPlayerServiceClient;
import com.priveria.radiocanada.player.PlayerService;
import com.priveria.radiocanada.settings.SettingsFragment;
import com.priveria.radiocanada.sharedpreferences.SharedPreference;
import com.priveria.radiocanada.sleep.ISleepDialogFragment;
import com.priveria.radiocanada.sleep.SleepDialogFragment;
import com.priveria.radiocanada.stations.IStationsClick;
import com.priveria.radiocanada.stations.Station;
import com.priveria.radiocanada.stations.StationsFavFragment;
import com.priveria.radiocanada.stations.StationsFragment;
import com.priveria.radiocanada.stations.Top20StationsFragment;
import com.priveria.radiocanada.util.CustomShowcaseView;
import com.squareup.picasso.Picasso;

/**
 * Acts as the player service's client, the station lists' click target, the sleep dialog's
 * listener, the drawer menu listener and the listener for the sleep switch in the drawer.
 */
public class MainActivity extends AppCompatActivity implements
        IPlayerServiceClient, IStationsClick, ISleepDialogFragment,
        NavigationView.OnNavigationItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    /*----------Static Fields----------*/
    private static final String LOG_TAG = "MainActivity.class";

    /*----------Fragments----*/
    private StationsFragment stationsFragment = new StationsFragment();
    /**
     * Each screen fragment is created once with the activity and reused by displayView, so
     * switching screens puts these same instances back into the container; the three station lists
     * get this activity as click client in onCreate.
     */
    private StationsFavFragment stationsFavFragment = new StationsFavFragment();
    private Top20StationsFragment top20StationsFragment = new Top20StationsFragment();
    private SettingsFragment settingsFragment = new SettingsFragment();

    /*-----------------------------------------------------------------*/
    /*--------------------------Others Fields---------------------------*/
    /*-----------------------------------------------------------------*/

    private Boolean salir = false;

    /**
     * Last station tapped; onServiceConnected uses it to initialize playback when the service is
     * neither started nor paused, so it must be set before the first bind completes.
     */
    private Station currentStation;

    /**
     * Null until onServiceConnected runs and set back to null in cerrarAplicacion; the play and
     * pause handlers and mRunnable dereference it without a check.
     */
    private PlayerService mediaPlayer = null;

    /**
     * True only after onServiceConnected has finished its setup; cerrarAplicacion reads it to
     * decide whether unbindService is called.
     */
    private boolean mBound = false;

    /**
     * Drives whether the sleep item appears in the action bar and which way sleepDrawerCheck moves
     * the drawer switch.
     */
    private boolean sleepEnabled = false;

    /**
     * Recreated on every sleepActivadoProcess call; the same reference is what removeCallbacks
     * cancels, so it must hold the runnable that was last posted.
     */
    private Runnable mRunnableSleep;

    /**
     * Seconds left in the sleep countdown, 0 when none runs; both sleep dialogs receive it as
     * "sleepTime".
     */
    private int tiempoRestante = 0;

    /**
     * Built during construction on the main thread, so each countdown tick runs on the main thread
     * alongside the UI callbacks it triggers.
     */
    private final Handler mHandlerSleep = new Handler();

    /**
     * Sends the user to the home screen when the device is in doze with the screen off; it is
     * registered in onCreate only from Android 6, where the idle-mode action and isDeviceIdleMode
     * exist.
     */
    private BroadcastReceiver idleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //Api >= 6
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            // Broadcasts without an action are ignored, which also keeps the equals calls below
            // from failing.
            if (intent.getAction() != null) {

                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                    Log.i(LOG_TAG, "ACTION_SCREEN_OFF");
                    // At screen-off the move only happens if the device is already idle; otherwise
                    // the later idle-mode broadcast handles it.
                    if (pm.isDeviceIdleMode()) {

                        //Open springboard
                        Log.i(LOG_TAG, "ACTION_SCREEN_OFF device in Idle mode. Move to back");
                        // Launching the home category moves this task behind the launcher without
                        // finishing the activity.
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }

                }

                if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {

                    Log.i(LOG_TAG, "ACTION_DEVICE_IDLE_MODE_CHANGED");
                    // An idle-mode change counts only when the device entered idle and the screen
                    // is not interactive, so leaving doze or using the device does nothing.
                    if (pm.isDeviceIdleMode() && !pm.isInteractive()) {

                        //Open springboard
                        Log.i(LOG_TAG, "ACTION_IDLE_MODE_CHANGED device in Idle mode. Move to back");
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                }
            }
        }
    };

    /**
     * Posts and cancels mRunnable; onInitializePlayerSuccess and cerrarAplicacion remove its
     * pending callbacks.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Handler mHandler = new Handler();

    // Re-schedules itself every second while the player is started or paused
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick does nothing but repost itself; the loop ends the first time the player is
            // neither started nor paused, and mediaPlayer must be non-null when it runs.
            if (mediaPlayer.isStarted())
                mHandler.postDelayed(mRunnable, 1000);
            else if (mediaPlayer.isPaused())
                mHandler.postDelayed(mRunnable, 1000);
        }
    };


    /*
     * Funcionalidad del media player
     */

    private ServiceConnection mConnection = new ServiceConnection() {
        // Casts the binder to reach the service, registers this activity as its client, syncs the
        // sleep switch, restores the player panel if something is loaded, and only then marks the
        // connection as bound.
        public void onServiceConnected(ComponentName className, IBinder service) {

            Log.d("MainActivity", "Media Player service connected");

            //Se bindea
            PlayerService.PlayerBinder playerBinder = (PlayerService.PlayerBinder) service;
            mediaPlayer = playerBinder.getService();

            //Se establecen los parametros
            mediaPlayer.setClient(MainActivity.this);

            //Set switchcompact on click listener
            switchcompat.setOnCheckedChangeListener(null);
            // The listener is detached around setChecked so restoring the switch does not fire
            // onCheckedChanged, which would open the sleep dialog or cancel the countdown.
            switchcompat.setChecked(isSleepEnabled());
            switchcompat.setOnCheckedChangeListener(MainActivity.this);

            //Si corresponde se actualiza la layout
            if (mediaPlayer.isPaused() || mediaPlayer.isStarted()) {
                // The service can outlive the activity, so a recreated activity rebuilds the panel
                // from the service's own station instead of currentStation.
                Station station = mediaPlayer.getStation();
                //Image station
                ImageView image = findViewById(R.id.station_image);
                //Name station
                TextView name = findViewById(R.id.station_name);
                //Description station
                TextView description = findViewById(R.id.station_description);

                // Image address is api_domain + "/images/stations/" + api_pais + "/" + image name;
                // with domain D, country P and image s.png it becomes D/images/stations/P/s.png.
                String uri = getApplicationContext().getResources().getString(R.string.api_domain) +
                        "/images/stations/" +
                        getApplicationContext().getResources().getString(R.string.api_pais) +
                        "/" + station.getImagen();

                // Picasso loads asynchronously, shows the drawer icon until the image arrives, and
                // fit scales the bitmap to the ImageView's measured size.
                Picasso.get()
                        .load(uri)
                        .placeholder(R.drawable.ic_drawer)
                        .fit()
                        .into(image);

                name.setText(mediaPlayer.getStation().getName());

                // The subtitle joins whichever of frequency and city exist: both give "101.5,
                // Toronto", one gives that value alone, and neither hides the view.
                if (station.getFrecuencia() != null && station.getCiudad() != null) {
                    description.setVisibility(View.VISIBLE);
                    description.setText(station.getFrecuencia() + ", " + station.getCiudad());
                } else if (station.getFrecuencia() == null && station.getCiudad() != null) {
                    description.setVisibility(View.VISIBLE);
                    description.setText(station.getCiudad());
                } else if (station.getFrecuencia() != null && station.getCiudad() == null) {
                    description.setVisibility(View.VISIBLE);
                    description.setText(station.getFrecuencia());
                } else
                    description.setVisibility(View.GONE);
            }

            // Started shows the pause button, paused shows the play button; otherwise the service
            // is idle and the station tapped before the connection arrived is initialized here.
            if (mediaPlayer.isStarted())
                updateButtons(false, false);

            else if (mediaPlayer.isPaused())
                updateButtons(false, true);

            else
                mediaPlayer.initializePlayer(currentStation);


            mBound = true;
        }

        // Clears mBound so cerrarAplicacion skips unbindService for this connection, and shows a
        // short toast.
        public void onServiceDisconnected(ComponentName arg0) {

            mBound = false;
            Log.d("MainActivity", "Servicio media player desconectado");
            Toast.makeText(getApplicationContext(), "Servicio MediaPlayer desconectado", Toast.LENGTH_SHORT).show();
        }
    };


    //------------------------------------------------------
    //-----------METODOS ON DEL CICLO DE VIDA DE LA APP-----
    //------------------------------------------------------


    /*
     * APP INICIO
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        // The station fragments get their click client before displayView can attach any of them.
        stationsFragment.setEmisorasClient(this);
        top20StationsFragment.setEmisorasClient(this);
        stationsFavFragment.setEmisorasClient(this);

        setContentView(R.layout.main_fragment);

        // Custom Action Bar en la parte superior
        toolbar = findViewById(R.id.my_awesome_toolbar);
        // Makes the toolbar the support action bar, so setTitle and the options menu act on it.
        setSupportActionBar(toolbar);

        // Navigation Drawer
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);

        navigationView.setNavigationItemSelectedListener(this);

        // Links the drawer to the toolbar's navigation icon; syncState sets the icon to match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle actionBarDrawerToggle =
                new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer,
                        R.string.close_drawer);

        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        //Cargamos la pantalla inicial guardada en preferences
        preference = new SharedPreference();
        // The saved value is a screen index (0, 1 or 2) written by displayView; for example a
        // stored 1 reopens favorites.
        int currentScreen = preference.getCurrentScreen(getApplicationContext());

        // displayView reads preference and drawerLayout, so both must be assigned before this
        // call.
        displayView(currentScreen);

        //SWITCH DEL MENU DE SLEEP
        //Se obtiene el elemento del menu
        MenuItem sleepItem = navigationView.getMenu().findItem(R.id.sleep_id);
        // The sleep switch lives inside the sleep menu item's action view, not in the main layout.
        View view = sleepItem.getActionView();
        switchcompat = view.findViewById(R.id.drawer_switch);

        switchcompat.setOnCheckedChangeListener(this);

        // Se verifica status de battery saver
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // isPowerSaveMode exists from Lollipop; when battery saver is on, a showcase overlay that
        // blocks all touches explains it over the content view.
        if (pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (pm.isPowerSaveMode()) {
                new ShowcaseView.Builder(this)
                        .setContentTitle(getApplicationContext().getResources().getString(R.string.batterysaver_title))
                        .setContentText(getApplicationContext().getResources().getString(R.string.batterysaver_description))
                        .setShowcaseDrawer(new CustomShowcaseView(getApplicationContext().getResources(),
                                getWindow().getDecorView().findViewById(android.R.id.content)))
                        .blockAllTouches()
                        .build();
            }
        }

        //REGISTRAMOS RECEIVER PARA MANEJO DE DOZE MODE Y HACER APP.BACKGROUND
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // onDestroy unregisters under the same version check, so registration and
            // unregistration always pair.
            IntentFilter idleModeFilter = new IntentFilter();
            idleModeFilter.addAction(Intent.ACTION_SCREEN_OFF);
            idleModeFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

            registerReceiver(idleReceiver, idleModeFilter);
            Log.i(LOG_TAG, "Android 6 or greater detected. Registering idleReceiver");
        }

        //LOAD AD
        app = (App) getApplication();
        layAd = findViewById(R.id.ad_view_container);
        // The App instance fills the ad container once the layout is set.
        app.loadAd(layAd);


        playButton = findViewById(R.id.ac_botonplay);
        pauseButton = findViewById(R.id.ac_botonpause);

        // Both buttons swap visibility at once rather than waiting for a service callback, and
        // both need mediaPlayer to be connected.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The paused-by-user flag is cleared before starting and set before pausing, so
                // the service sees the user's choice before the playback state changes.
                mediaPlayer.setPausedByUser(false);
                mediaPlayer.startMediaPlayer();
                view.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mediaPlayer.setPausedByUser(true);
                mediaPlayer.pauseMediaPlayer();
                view.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        });

    }

    /*
     * APP EN PAUSA
     */

    @Override
    protected void onPause() {
        super.onPause();

        // salir is true only once exit was chosen, so the pause is logged only for an ordinary
        // pause.
        if (!salir)
            Log.i(LOG_TAG, "En pausa");

    }

    // Se llama cuando la aplicación ya no es visible.
    @Override
    protected void onStop() {
        super.onStop();

        Log.i(LOG_TAG, "OnStop Called");
    }


    // Método al volver al foreground.
    @Override
    protected void onResume() {
        super.onResume();

        Log.i(LOG_TAG, "onResume called");
    }

    /*
     * APP CERRAR MANUAL
     */

    @Override
    public void onBackPressed() {

        //Si esta abierto el drawer se cierra
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);

        else {

            // The dialog reads its title, message and three button labels from these bundle keys.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Bundle data = new Bundle();
            data.putString("title", getResources().getString(R.string.exit_dialog_title));
            data.putString("message", getResources().getString(R.string.exit_dialog_message));
            data.putString("positiveButtonText", getResources().getString(R.string.exit_dialog_boton_exit));
            data.putString("negativeButtonText", getResources().getString(R.string.exit_dialog_boton_negative));
            data.putString("neutralButtonText", getResources().getString(R.string.exit_dialog_boton_run_background));

            CustomDialogFragment customDialogFragment = CustomDialogFragment.newInstance(data);
            // Positive exits the app, neutral keeps it running in the background, and negative and
            // cancel leave the activity as it is.
            customDialogFragment.setOnClickCustomDialogListener(new CustomDialogFragment.onCustomDialogListener() {
                @Override
                public void customDialogPositiveClick(Bundle info) {

                    // salir is set before closing so a late onInitializePlayerSuccess releases the
                    // player instead of updating buttons.
                    MainActivity.this.salir = true;
                    cerrarAplicacion();
                }

                @Override
                public void customDialogNegativeClick() {
                    //empty
                }

                // moveTaskToBack(true) sends the whole task to the back even when this activity is
                // not the task root.
                @Override
                public void customDialogNeutralClick() {

                    //Move to back
                    moveTaskToBack(true);
                }

                @Override
                public void customDialogCancel() {
                    //empty
                }
            });

            // Show the dialog.
            customDialogFragment.show(ft, "Salir");
        }
    }

    /*----------------------------------------------*/
    /*-------------FUNCIONES DE SERVICIOS-----------*/
    /*----------------------------------------------*/

    @Override
    public void onInitializePlayerStart(String message) {

    }

    /**
     * Stops the mRunnable loop, then either shows the pause button or, when exit has already been
     * chosen, releases the player that just finished initializing.
     */
    @Override
    public void onInitializePlayerSuccess() {

        mHandler.removeCallbacks(mRunnable);

        if (!salir)
            updateButtons(false, false);

        else {

            if (mediaPlayer != null)
                mediaPlayer.releaseMediaPlayer();
        }
    }

    @Override
    public void onError() {
        // Only the spinner is hidden; the play and pause buttons keep the visibility the loading
        // state left them with.
        findViewById(R.id.ac_progressBar).setVisibility(View.GONE);
    }

    /**
     * Only this app's PlayerService is counted as running. Otherwise this returns false, and
     * bindToService starts the service before binding.
     */
    private boolean MediaPlayerServiceRunning() {

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        if (manager != null) {

            // Matches by fully qualified class name; Integer.MAX_VALUE asks for the list without a
            // size limit.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

                if (PlayerService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When the service is not running it is started first, as a foreground service from Android 8,
     * which requires the service to call startForeground soon, so it can outlive this binding; it
     * is bound in both cases.
     */
    public void bindToService() {

        Intent intent = new Intent(getApplicationContext(), PlayerService.class);

        if (MediaPlayerServiceRunning()) {

            // BIND_AUTO_CREATE creates the service if needed and BIND_IMPORTANT raises the
            // priority of the service's process.
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(LOG_TAG, "startForegroundService will be called");
                startForegroundService(intent);
            } else {
                Log.d(LOG_TAG, "startService will be called");
                startService(intent);
            }
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
    }

    /*----------------------------------------------*/
    /*-------------FUNCIONES DE MENU----------------*/
    /*----------------------------------------------*/

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // The menu item id goes straight to displayView, and returning true marks the item as
        // selected in the drawer.
        int menuPressed = item.getItemId();

        //Ejecutamos metodo display view
        displayView(menuPressed);

        return true;

    }

    //ACTION BAR buttons
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Sleep pressed in Action Bar menu
        if (item.getItemId() == R.id.menu_sleep) {

            // Opens the same sleep dialog as the drawer switch, with the same bundle keys.
            Log.d(LOG_TAG, "Sleep selected in action bar");

            Bundle data = new Bundle();
            data.putString("title", getResources().getString(R.string.sleep_dialog_tittle));
            // The remaining seconds let the dialog show a countdown that is already running.
            data.putInt("sleepTime", getTiempoRestante());
            SleepDialogFragment dialogFragment = SleepDialogFragment.newInstance(this, data);

            dialogFragment.show(getSupportFragmentManager(), "Sleep");

            return true;
        }

        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);

    }


    //Search action bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //Inflate menu action bar
        getMenuInflater().inflate(R.menu.menu_search, menu);

        //Search
        MenuItem item = menu.findItem(R.id.menu_search);

        // Search is offered only while the station list is showing; sleepActivado and
        // sleepDesactivado call invalidateOptionsMenu, which runs this method again.
        if (stationsFragment.isVisible()) {

            item.setVisible(true);

            final SearchView searchView = (SearchView) item.getActionView();
            searchView.setQueryHint(getResources().getString(R.string.actionbar_station_search));

            //Foco teclado
            searchView.requestFocusFromTouch();

            item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    // Collapsing hides the keyboard, clears focus and resets the query with submit
                    // set, so onQueryTextChange passes the empty text on to
                    // stationsFragment.filter.
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (getCurrentFocus() != null && imm != null)
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

                    menuItem.getActionView().clearFocus();
                    searchView.setQuery("", true);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {

                    // Expanding focuses the search field and forces the soft keyboard open.
                    searchView.onActionViewExpanded();
                    menuItem.getActionView().setFocusable(true);
                    menuItem.getActionView().requestFocus();
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null)
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                                InputMethodManager.HIDE_IMPLICIT_ONLY);
                    return true;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submission to SearchView's default handling; the list
                    // is filtered on each text change instead.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    // Every keystroke, and the reset on collapse, goes to the fragment's filter.
                    stationsFragment.filter(newText);
                    return false;
                }
            });

        } else
            item.setVisible(false);

        //Sleep
        if (isSleepEnabled())
            menu.findItem(R.id.menu_sleep).setVisible(true);

        // The sleep item is made visible only while a countdown runs; otherwise it keeps the
        // visibility given by the menu resource.
        return super.onCreateOptionsMenu(menu);
    }

    //Display Fragment
    private void displayView(int viewId) {

        Fragment fragment = null;

        // Each screen accepts either a saved index (0, 1, 2 or 6) or its drawer menu id; rate and
        // share launch other activities, and sleep does nothing because its switch handles it.
        switch (viewId) {

            case 0:
            case R.id.stations_id:
                fragment = stationsFragment;

                //Save current fragment
                preference.saveCurrentScreen(getApplicationContext(), 0);

                // Settings saves no index, so the next launch reopens the last list screen instead
                // of settings.
                drawerLayout.closeDrawer(GravityCompat.START);
                // set the toolbar title
                setTitle(R.string.nav_stations);

                break;

            case 1:
            case R.id.favorites_id:

                fragment = stationsFavFragment;

                //Save current fragment
                preference.saveCurrentScreen(getApplicationContext(), 1);

                drawerLayout.closeDrawer(GravityCompat.START);
                // set the toolbar title
                setTitle(R.string.nav_favorites);
                break;

            case 2:
            case R.id.top20_id:
                fragment = top20StationsFragment;

                //Save current fragment
                preference.saveCurrentScreen(getApplicationContext(), 2);

                drawerLayout.closeDrawer(GravityCompat.START);
                // set the toolbar title
                setTitle(R.string.nav_top20);
                break;

            case 6:
            case R.id.settings_id:
                fragment = settingsFragment;

                drawerLayout.closeDrawer(GravityCompat.START);

                // set the toolbar title
                setTitle(R.string.nav_settings);

                break;

            case R.id.rate_id:
                valorarApp();
                break;

            case R.id.share_id:
                compartirApp();
                break;

            case R.id.sleep_id:
                break;
        }

        // Rate, share, sleep and unknown ids leave fragment null, so the current screen stays.
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // replace removes whatever fragment is in the container; commit runs the change
            // asynchronously.
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment).commit();
        }
    }

    /**
     * Activity's setTitle(int) resolves the string and calls this overload, so every title ends up
     * on the support action bar when there is one.
     */
    @Override
    public void setTitle(CharSequence title) {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /*----------------------------------------------*/
    /*-------------FUNCIONES DE BOTONES-------------*/
    /*----------------------------------------------*/

    // Emisora clickeada
    @Override
    public void onClickEmisora(Station station) {

        // Stored before binding because onServiceConnected reads it when the service has nothing
        // loaded yet.
        currentStation = station;
        // The id stays saved until cerrarAplicacion sets it to -1.
        preference.saveCurrentStationId(this, station.getId());

        // Binding is asynchronous, so on the first tap mediaPlayer is still null here and playback
        // starts in onServiceConnected instead.
        bindToService();

        // Once connected, the current stream is released and the new station is initialized
        // directly.
        if (mediaPlayer != null) {
            mediaPlayer.releaseMediaPlayer();
            mediaPlayer.initializePlayer(station);
        }

        // Shows only the spinner until onInitializePlayerSuccess or onError changes it.
        updateButtons(true, false);

        /*-------------- Actualizacion
         * Layout de
         * Reproductor-----------*/

        ImageView image = findViewById(R.id.station_image);
        TextView name = findViewById(R.id.station_name);
        TextView description = findViewById(R.id.station_description);

        // Same image address as in onServiceConnected: domain, "/images/stations/", country, then
        // the image name.
        String uri = getResources().getString(R.string.api_domain) + "/images/stations/" +
                getResources().getString(R.string.api_pais) + "/" + station.getImagen();

        Picasso.get()
                .load(uri)
                .placeholder(R.drawable.ic_drawer)
                .fit()
                .into(image);

        name.setText(station.getName());

        if (station.getFrecuencia() != null && station.getCiudad() != null) {
            description.setVisibility(View.VISIBLE);
            description.setText(station.getFrecuencia() + ", " + station.getCiudad());
        } else if (station.getFrecuencia() == null && station.getCiudad() != null) {
            description.setVisibility(View.VISIBLE);
            description.setText(station.getCiudad());
        } else if (station.getFrecuencia() != null && station.getCiudad() == null) {
            description.setVisibility(View.VISIBLE);
            description.setText(station.getFrecuencia());
        } else
            description.setVisibility(View.GONE);

        // The playback panel is made visible once a station has been picked.
        RelativeLayout relativeLayout = findViewById(R.id.layout_playback_controls);
        relativeLayout.setVisibility(View.VISIBLE);

        /*----------------------------------------*/

        //Do you like the app
        new RateApp(this)
                .setMinLaunchesUntilShow(60)
                .setMinDaysUntilShow(7)
                .showDoYouLikeTheAppFlow()
                .setResetOnAppUpgrade(true)
                .init();

    }

    // SI APP SE MANTIENE EN SEGUNDO PLANO (NOTIFICACION), PRESIONA SALIR
    @Override
    public void OnNotificationCerrar() {

        // Marks the exit first so later service callbacks release the player rather than touch the
        // UI.
        this.salir = true;
        cerrarAplicacion();

    }

    // SLEEP ACTIVADO
    @Override
    public void sleepActivado(int minutos) {

        // Called by the sleep dialog with a duration in minutes; it starts the countdown, closes
        // the drawer, checks the switch without firing its listener and rebuilds the menu so the
        // sleep item appears.
        Log.d("MainActivity", "Sleep activado");

        sleepActivadoProcess(minutos);

        drawerLayout.closeDrawer(GravityCompat.START);

        switchcompat.setOnCheckedChangeListener(null);
        switchcompat.setChecked(true);
        switchcompat.setOnCheckedChangeListener(this);

        invalidateOptionsMenu();
    }

    // SLEEP DESACTIVADO
    @Override
    public void sleepDesactivado() {

        Log.d("MainActivity", "Sleep desactivado");

        // Also reached from onCheckedChanged when the switch is unchecked; setting it to false
        // below is then already its state.
        sleepDisabled();

        drawerLayout.closeDrawer(GravityCompat.START);

        switchcompat.setOnCheckedChangeListener(null);
        switchcompat.setChecked(false);
        switchcompat.setOnCheckedChangeListener(this);

        invalidateOptionsMenu();
    }

    // Sincroniza el switch del drawer con el estado del sleep
    @Override
    public void sleepDrawerCheck() {

        // Changes the switch only when it disagrees with sleepEnabled, each time with the listener
        // detached so no dialog opens.
        if (isSleepEnabled() && !switchcompat.isChecked()) {
            switchcompat.setOnCheckedChangeListener(null);
            switchcompat.setChecked(true);
            switchcompat.setOnCheckedChangeListener(this);
        } else if (!isSleepEnabled() && switchcompat.isChecked()) {
            switchcompat.setOnCheckedChangeListener(null);
            switchcompat.setChecked(false);
            switchcompat.setOnCheckedChangeListener(this);
        }
    }

    // ------METODOS PUBLICOS-------

    public int getTiempoRestante() {
        return tiempoRestante;
    }

    public boolean isSleepEnabled() {
        return sleepEnabled;
    }

    /**
     * Starts the sleep countdown, counting seconds rather than minutes. For example, 30 minutes
     * gives tiempoRestante = 1800, and the app closes after about 1800 one-second ticks. Calling
     * this again replaces the running countdown.
     */
    public void sleepActivadoProcess(int minutos) {

        mHandlerSleep.removeCallbacks(mRunnableSleep);
        tiempoRestante = minutos * 60;
        sleepEnabled = true;
        mRunnableSleep = new Runnable() {
            @Override
            public void run() {


                // The count drops before the check, so one minute gives 60, then 59 ticks that
                // reach 1, and the 60th tick reaches 0 and closes the app.
                tiempoRestante--;

                // A duration of 0 minutes also closes the app, on the first tick one second later,
                // because the count goes to -1.
                if (tiempoRestante < 1) {
                    mHandlerSleep.removeCallbacks(mRunnableSleep);
                    OnNotificationCerrar();

                } else {
                    // The next tick is posted before the UI update, one second after this one
                    // runs.
                    mHandlerSleep.postDelayed(mRunnableSleep, 1000);
                    // Update UI
                    updateSleepTime(tiempoRestante);

                }
            }
        };
        mHandlerSleep.postDelayed(mRunnableSleep, 1000);
    }

    /**
     * Cancels the pending tick and resets the state, so the next sleep dialog receives 0 seconds.
     */
    public void sleepDisabled() {
        mHandlerSleep.removeCallbacks(mRunnableSleep);
        sleepEnabled = false;
        tiempoRestante = 0;
    }

    /**
     * Receives the remaining seconds on every tick; the body is empty, so nothing on screen
     * changes.
     */
    @Override
    public void updateSleepTime(int segundos) {
    }

    /**
     * Closes in a fixed order: clear the saved station, stop both handlers, release the player and
     * stop the service if connected, unbind if bound, then finish.
     */
    private void cerrarAplicacion() {

        //Current station id set to -1 on shared preferences
        preference.saveCurrentStationId(getApplicationContext(), -1);
        final Intent intent = new Intent(this, PlayerService.class);

        mHandler.removeCallbacks(mRunnable);
        mHandlerSleep.removeCallbacks(mRunnableSleep);

        if (mediaPlayer != null) {

            //Nullifying the media player
            mediaPlayer.releaseMediaPlayer();
            // Nulling it makes a second call, such as from onDestroy after an exit, skip the
            // release and stopService.
            mediaPlayer = null;

            //Asking the the service to stop
            stopService(intent);
        }

        // mBound is cleared so a repeated call does not unbind twice.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }

        finish();
    }


    /**
     * After unregistering the receiver it runs cerrarAplicacion, so destroying the activity stops
     * the service whenever a connection is held.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        Log.i(LOG_TAG, "onDestroy is called");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Mirrors the version check used when registering.
            unregisterReceiver(idleReceiver);
        }

        cerrarAplicacion();
    }

    /**
     * Opens this package's store listing page; with no app to handle the view intent it only logs
     * an error.
     */
    public void valorarApp() {

        Uri uri;
        final String appPackageName = getPackageName();

        try {
            uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));

        } catch (ActivityNotFoundException e) {

            Log.e("MainActivity", "Error en método valorarApp");
        }
    }

    /**
     * Shares the store listing link for this package as plain text through the system chooser.
     */
    private void compartirApp() {

        //Variables
        String url = "https://play.google.com/store/apps/details?id=" + getPackageName();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(shareIntent, "Compartir con "));

    }

    // ------METODOS---------
    // Manejo UI Botones (Loading, play, stop)
    @Override
    public void updateButtons(boolean isLoading, boolean isPaused) {

        // Three states: loading shows only the spinner; not loading and paused shows play; not
        // loading and playing shows pause, for example (false, false) gives pause.
        if (!isLoading) {
            if (isPaused) {
                findViewById(R.id.ac_progressBar).setVisibility(View.GONE);
                findViewById(R.id.ac_botonpause).setVisibility(View.GONE);
                findViewById(R.id.ac_botonplay).setVisibility(View.VISIBLE);

            } else {
                findViewById(R.id.ac_progressBar).setVisibility(View.GONE);
                findViewById(R.id.ac_botonpause).setVisibility(View.VISIBLE);
                findViewById(R.id.ac_botonplay).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.ac_progressBar).setVisibility(View.VISIBLE);
            findViewById(R.id.ac_botonpause).setVisibility(View.GONE);
            findViewById(R.id.ac_botonplay).setVisibility(View.GONE);
        }

    }

    /*
     * OnCheckedChangeListener
     */

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Checking only opens the sleep dialog, and the countdown starts when the dialog calls
        // sleepActivado; unchecking cancels the countdown at once.
        if (isChecked) {
            Log.d(LOG_TAG, "Sleep enabled in drawer layout");

            Bundle data = new Bundle();
            data.putString("title", getResources().getString(R.string.sleep_dialog_tittle));
            data.putInt("sleepTime", getTiempoRestante());
            SleepDialogFragment dialogFragment = SleepDialogFragment.newInstance(this, data);

            dialogFragment.show(getSupportFragmentManager(), "Sleep");
        } else {

            Log.d(LOG_TAG, "Sleep disabled in drawer layout");
            sleepDesactivado();
        }

    }

    /**
     * The view and helper fields below are assigned in onCreate and read throughout the activity.
     */
    App app;
    private Button playButton;
    private Button pauseButton;
    /**
     * Taken from the sleep menu item's action view in onCreate; every programmatic change detaches
     * its listener first.
     */
    SwitchCompat switchcompat;
    private SharedPreference preference;
    FrameLayout layAd;
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
}
