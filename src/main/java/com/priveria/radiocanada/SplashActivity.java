/*
 * Shows the splash screen while four independent conditions settle: the interstitial loads or
 * fails, the station data syncs, the redirect check is answered, and consent is given. Each
 * callback sets its own Boolean flag and then re-checks the others, so whichever finishes last
 * either shows the ad or, after an ad failure, starts MainActivity. Closing the ad also leads to
 * MainActivity. A 20-second timer starts once consent exists and is dropped in onPause and
 * restarted in onResume. When it fires, it forces the move to MainActivity or shows the connection
 * error. The retry button relaunches the whole sequence.
 */
package com.priveria.radiocanada;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.FirebaseApp;
import com.priveria.radiocanada.database.DBController;
import com.priveria.radiocanada.database.IDBController;
import com.priveria.radiocanada.dialog.CustomDialogFragment;
import com.priveria.radiocanada.httprequest.HttpRequestOk;
import com.priveria.radiocanada.sharedpreferences.SharedPreference;
import com.priveria.radiocanada.stations.Station;
import com.priveria.radiocanada.stations.StationFav;
import com.priveria.radiocanada.util.Redirect;
import com.priveria.radiocanada.util.UtilData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {
    private static final String LOG_TAG = "SplashActivity";
    //Timer para controlar si no se ha cargado la aplicación en 20 segundos
    private Timer waitTimer;

    /**
     * These flags are written from the ad, sync, redirect and consent callbacks. Because every
     * callback re-checks the other flags, the order in which they arrive does not decide the
     * outcome.
     */
    private Boolean adLoaded = false;
    private Boolean dataLoaded = false;
    private Boolean redirectLoaded = false;
    /**
     * showInterstitial is cleared in onPause and set again in onResume, so the callbacks show the
     * ad only while the activity is in front.
     */
    private Boolean showInterstitial = true;
    private Boolean gdprAccepted = false;
    private Boolean adfailedtoLoad = false;
    /**
     * Set by startMainActivity; the paths taken after an ad failure test it so they do not launch
     * MainActivity a second time.
     */
    private Boolean startMainActivityLoaded = false;

    App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the launcher starts this activity while the task already holds other activities,
        // finishing here returns the user to that task instead of stacking a second splash.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                Log.w(LOG_TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.splash_screen);
        /*Call for getting firebase instance*/
        FirebaseApp.initializeApp(this);
        FirebaseApp.getInstance().setDataCollectionDefaultEnabled(true);
        //Listener for some callback when loading the Interstitial Ad
        final AdListener adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i(LOG_TAG,"onAdLoaded");
                adLoaded = true;
                // The ad is shown only when data, redirect and consent are all ready; otherwise a
                // later callback sees adLoaded and shows it. Cancelling the timer first keeps the
                // 20-second fallback from launching MainActivity over the ad.
                if(dataLoaded && showInterstitial && redirectLoaded && gdprAccepted) {
                    cancelTimer();
                    ad.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.i(LOG_TAG,"onAdFailedToLoad");
                adfailedtoLoad = true;
                adLoaded = false;

                // On failure the ad is skipped and MainActivity starts at once, but only if data,
                // redirect and consent already hold. Otherwise the consent click or the station
                // sync checks adfailedtoLoad later, and the timer remains the fallback.
                if (dataLoaded && redirectLoaded &  gdprAccepted & !startMainActivityLoaded){
                    cancelTimer();
                    startMainActivity();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.i(LOG_TAG,"onAdClosed");
                // Dismissing the interstitial is the normal exit after an ad has been shown.
                startMainActivity();
            }
        };
        // The cast succeeds only when App is the application class of this process.
        app = (App) getApplication();

        //Initialize the GoogleMobileAds library, identifying your app.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Map<String,AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for(String adapterClass: statusMap.keySet()){
                    AdapterStatus status = statusMap.get(adapterClass);
                    Log.d(getResources().getString(R.string.app_name),String.format(
                            "Adapter name: %s, Description: %s, Latency: %d",adapterClass,status.getDescription(),status.getLatency()));
                }

                // The interstitial is created only after SDK initialization completes, so ad stays
                // null until then. adLoaded can only become true through this listener, so the
                // paths that test adLoaded never reach a null ad. The banner in App starts loading
                // at the same moment.
                new AdManager().createAd(getApplicationContext());
                ad = AdManager.getAd();

                ad.setAdListener(adListener);
                app.loadBanner();
            }
        });

        // Consent is asked only once. When an answer is already stored, the dialog is skipped, the
        // timer starts immediately and gdprAccepted is set.
        if(!sharedPreference.getGdprAnswer(getApplicationContext())){
            //Creating the GDPR Message
            AlertDialog.Builder gdprBuilder = new AlertDialog.Builder(SplashActivity.this);
            View gdprView = getLayoutInflater().inflate(R.layout.dialog_gdpr, null);

            Resources resources = getResources();
            String gdprBody1 = resources.getString(R.string.gdpr_dialog_body_1, resources.getString(R.string.app_name));
            TextView gdpr_txt1 = gdprView.findViewById(R.id.gdpr_dialog_txt_body_1);
            gdpr_txt1.setText(gdprBody1);

            String gdprBody2 = String.format(resources.getString(R.string.gdpr_dialog_body_2),resources.getString(R.string.gdpr_dialog_body_href), resources.getString(R.string.app_name));
            TextView gdpr_txt2 = gdprView.findViewById(R.id.gdpr_dialog_txt_body_2);
            gdpr_txt2.setMovementMethod(LinkMovementMethod.getInstance());
            gdpr_txt2.setText(Html.fromHtml(gdprBody2));

            Button gdpr_btn = gdprView.findViewById(R.id.gdpr_dialog_btn);

            gdprBuilder.setView(gdprView);
            final AlertDialog gdpr_dialog = gdprBuilder.create();
            // Aquí inhabilitamos la cancelación del diálogo para que no se pueda cancelar
            gdpr_dialog.setCancelable(false);

            gdpr_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Storing the answer keeps the dialog from appearing on later launches.
                    // Starting the timer only now means the 20 seconds are counted from consent,
                    // not from launch.
                    sharedPreference.setGdprAnswer(getApplicationContext(), true);
                    gdprAccepted=true;

                    startTimer();

                    // This handles the case where every other step finished while the dialog was
                    // open, so no other callback is left to show the ad or start MainActivity.
                    if (dataLoaded && showInterstitial && redirectLoaded && adLoaded) {
                        cancelTimer();
                        ad.show();
                    } else {
                        if (adfailedtoLoad & redirectLoaded && dataLoaded & !startMainActivityLoaded) {
                            cancelTimer();
                            startMainActivity();
                        }
                    }
                    gdpr_dialog.dismiss();
                }
            });
            gdpr_dialog.show();
        } else {
            startTimer();
            gdprAccepted = true;
        }

        // The launching intent is kept so the retry button can restart this same screen.
        final Intent relaunchIntent = getIntent();

        //Objetos de la pantalla
        internetError = findViewById(R.id.SplashTextView);
        reintentarButton = findViewById(R.id.SplashButton);
        progressLoading = findViewById(R.id.SplashProgress);
        //Listener para cuando se pulse el boton de reintentar
        reintentarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing and restarting with the original intent reruns onCreate from scratch,
                // so every flag resets and the sync and redirect checks run again.
                finish();
                startActivity(relaunchIntent);
            }
        });

        //Cargamos el objeto para realizar las peticiones a través de la interfaz de llamadas asíncronas
        HttpRequestOk httpRequestOk = new HttpRequestOk(this);
        httpRequestOk.setGetRedirectListener(new HttpRequestOk.onGetRedirectListener() {
            @Override
            public void onGetRedirectActive(final Redirect redirect) {
                Log.d(LOG_TAG, "onGetRedirectActive()");
                // Creación del bundle con información sobre el tipo de diálogo y su información
                Bundle bundle = new Bundle();
                // The dialog receives its texts through a Bundle under the keys title, message,
                // positiveButtonText and negativeButtonText.
                String title = redirect.getTittle();
                String message = redirect.getMessage();
                String positiveButtonText = getResources().getString(R.string.redirect_dialog_positive);
                String negativeButtonText = getResources().getString(R.string.redirect_dialog_negative);
                bundle.putString("title", title);
                bundle.putString("message", message);
                bundle.putString("positiveButtonText", positiveButtonText);
                bundle.putString("negativeButtonText", negativeButtonText);

                // Creación y configuración del fragmento.
                final CustomDialogFragment newFragment = CustomDialogFragment.newInstance(bundle);
                newFragment.setOnClickCustomDialogListener(new CustomDialogFragment.onCustomDialogListener() {
                    @Override
                    public void customDialogPositiveClick(Bundle args) {
                        Log.d(LOG_TAG, "Redirect.Update");
                        // Choosing update marks the redirect step done and opens the redirect URL
                        // in another app. If no app can handle it, only an error is logged and the
                        // splash stays.
                        redirectLoaded = true;
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(redirect.getUrl()))));
                        } catch (ActivityNotFoundException a) {
                            Log.e(LOG_TAG, "Redirect.Update.Error");
                        }
                    }

                    @Override
                    public void customDialogNeutralClick() {
                    }

                    @Override
                    public void customDialogNegativeClick() {
                        // Continue marks the redirect step done and shows the ad when it is
                        // already loaded and data and consent are ready.
                        Log.d(LOG_TAG, "Redirect.Continuar");
                        redirectLoaded = true;
                        if (adLoaded && dataLoaded && gdprAccepted) {
                            cancelTimer();
                            if (showInterstitial)
                                ad.show();
                        }
                    }

                    @Override
                    public void customDialogCancel() {
                    }
                });
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                // The dialog cannot be cancelled, so the user must press a button, and a button
                // press is the only way this path sets redirectLoaded.
                newFragment.setCancelable(false);

                newFragment.show(ft, "Update");
            }

            @Override
            public void onGetRedirectDisable() {
                Log.d(LOG_TAG, "onGetRedirectDisable");
                redirectLoaded = true;
                // ad is null until Mobile Ads initialization finishes, hence the check. The show
                // call is posted to the UI thread.
                if (ad != null) {
                    if(adLoaded && dataLoaded && gdprAccepted && showInterstitial) {
                        cancelTimer();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ad.show();
                            }
                        });
                    }

                }
            }
        });

        // A failure while starting the redirect request is only printed. redirectLoaded then stays
        // false, so the ad waits and the timer decides.
        try {
            httpRequestOk.runGetRedirect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Comprobar si tenemos internet
        if (UtilData.isConnectingToInternet(SplashActivity.this)) {
            //Comprobar si hay que actualizar la base de datos
            UtilData.getCountry(getApplicationContext());
            final DBController db = DBController.getInstance(this);
            // The listener is registered before the sync starts so that the result of that sync
            // reaches this activity.
            db.setListener(new IDBController() {

                @Override
                public void onUpdateSqlLite() {
                    emisorasList = db.getAllStations();
                    topEmisorasList = db.getTopStations();

                    // Data counts as loaded only when both the full list and the top list are
                    // non-empty. If either is empty, nothing happens here and the timer later
                    // shows the connection error.
                    if (emisorasList.size() > 0 && topEmisorasList.size() > 0) {
                        //Comprobar favoritos actualizados
                        deleteOlderFavoriteItem(emisorasList);
                        Log.i(LOG_TAG, "Stations Loaded");
                        dataLoaded = true;
                        if (adLoaded && showInterstitial && redirectLoaded && gdprAccepted) {
                            cancelTimer();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ad.show();
                                }
                            });
                        } else if (dataLoaded && redirectLoaded && gdprAccepted) {
                            if (adfailedtoLoad & !startMainActivityLoaded) {
                                cancelTimer();
                                startMainActivity();
                            }
                        }
                    }
                }

                @Override
                public void onUpdateFailure() {
                    // The error is shown on the UI thread because the views may only be touched
                    // there.
                    dataLoaded = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInternetError();
                        }
                    });
                }
            });
            db.syncSQLiteMySQLDB();
        } else {
            showInternetError();
        }

    }


    private TextView internetError;
    private Button reintentarButton;
    private ProgressBar progressLoading;
    private InterstitialAd ad;

    /**
     * Función para mostrar el error de conexión
     */
    private void showInternetError() {
        // The spinner is hidden and the retry button and error text are shown, leaving the retry
        // button as the way forward.
        progressLoading.setVisibility(View.GONE);
        reintentarButton.setVisibility(View.VISIBLE);
        internetError.setVisibility(View.VISIBLE);
    }

    /**
     * Funcion para arrancar la actividad principal y destruir la actividad de splash
     */
    private void startMainActivity() {
        Log.d(LOG_TAG, "startMainActivity() called");
        // The flag is set before launching so the ad-failure paths see it and skip a second
        // launch.
        startMainActivityLoaded= true;
        startActivity(new Intent(SplashActivity.this, MainActivity.class));

        // The shared database instance is closed as the splash finishes.
        DBController db = DBController.getInstance(getApplicationContext());
        db.closeDatabase();
        finish();
    }


    @Override
    public void onResume(){
        super.onResume();
        Log.i(LOG_TAG, "onResume");
        showInterstitial = true;
        // The timer that onPause dropped starts again once the consent is given.
        if (gdprAccepted)
            startTimer();
        // On return, a loaded ad is shown as soon as data and consent are ready; this check does
        // not test the redirect flag.
        if(ad!=null && ad.isLoaded() && dataLoaded && gdprAccepted) {
            ad.show();
        }
    }

    public void startTimer(){
        Log.d(LOG_TAG, "startTimer() called");

        // Only one timer exists at a time. A call while one is pending is ignored, so the 20
        // seconds are not restarted.
        if(waitTimer == null) {
            waitTimer = new Timer();
            // The task runs on the Timer's own thread after 20000 ms, that is 20 seconds, and then
            // hops to the UI thread.
            waitTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With stations present, MainActivity starts even if the ad, redirect
                            // or consent is still pending. With either list empty, the error is
                            // shown instead.
                            if (!emisorasList.isEmpty() && !topEmisorasList.isEmpty()) {
                                Log.d(LOG_TAG, "Timer 20 seconds");
                                startMainActivity();
                            } else {
                                showInternetError();
                            }

                        }
                    });
                }
            }, 20000);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Prevents the ad from being shown while paused; the timer is dropped too and restarts
        // in onResume.
        showInterstitial = false;
        Log.i(LOG_TAG, "onPause");
        if(waitTimer !=null){
            waitTimer.cancel();
            waitTimer.purge();
            waitTimer = null;
        }
    }
    /**
     * Called before each ad show or launch so the 20-second fallback cannot fire on top of the ad
     * or start MainActivity again. Setting the field to null lets startTimer create a new timer
     * later.
     */
    public void cancelTimer(){
        Log.d(LOG_TAG, "cancelTimer() called");
        if(waitTimer !=null){
            waitTimer.cancel();
            waitTimer.purge();
            waitTimer = null;
        }
    }

    /**
     * Each saved favourite is looked up in the synced list with contains and indexOf, so matching
     * follows Station.equals. Favourites missing from the list are only logged. Those whose image,
     * any of the three URLs, name, geoblocking, frequency, city or website differ are replaced by
     * removing the old entry and adding the new station. A null favourites list leaves everything
     * as it is.
     */
    public void deleteOlderFavoriteItem(List<Station> emisorasList){
        List<Station> favoriteEmisoras = sharedPreference.getFavorites(getApplicationContext());
        if(favoriteEmisoras!=null) {

            for(Station emisora: favoriteEmisoras){
                if(!emisorasList.contains(emisora)){
                    Log.i(LOG_TAG, "Se ha eliminado de favorito la emisora " + emisora.getId() + " - " + emisora.getName());
                } else {
                    // indexOf returns the first element equal to the favourite, so that element
                    // supplies the fresh values.
                    Station newStation = emisorasList.get(emisorasList.indexOf(emisora));
                    if(!UtilData.compare(emisora.getImagen(), newStation.getImagen()) || !UtilData.compare(emisora.getUrl(), newStation.getUrl()) || !UtilData.compare(emisora.getUrl3(), newStation.getUrl3()) || !UtilData.compare(emisora.getUrl2(), newStation.getUrl2()) || !UtilData.compare(emisora.getName(), newStation.getName()) || emisora.isGeoblocked()!= newStation.isGeoblocked() || !UtilData.compare(emisora.getFrecuencia(), newStation.getFrecuencia()) || !UtilData.compare(emisora.getCiudad(), newStation.getCiudad()) || !UtilData.compare(emisora.getWww(), newStation.getWww())){
                        Log.i(LOG_TAG, "Se ha modificado la emisora" + emisora.getName());
                        sharedPreference.removeFavorite(getApplicationContext(), emisora);
                        sharedPreference.addFavorite(getApplicationContext(), newStation);
                    }
                }
            }
        }
    }
    //Definimos la lista de emisoras
    private ArrayList<Station> emisorasList = new ArrayList<Station>();
    /**
     * Both lists start empty rather than null, so the timer's isEmpty checks work even before the
     * sync replaces them.
     */
    private ArrayList<StationFav> topEmisorasList = new ArrayList<StationFav>();

    /**
     * Created with the activity, so it is ready when onCreate reads the consent answer.
     */
    private SharedPreference sharedPreference = new SharedPreference();
}
