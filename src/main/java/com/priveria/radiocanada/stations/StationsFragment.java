/*
 * Lists every station from the local database through a StationsAdapter. Tapping a row either
 * warns that the station is geoblocked or hands it to the IStationsClick given by
 * setEmisorasClient and reports the listen to the server. The adapter lives in a field, so a
 * recreated view reuses it instead of reading the database again. filter forwards a search query
 * to that adapter and so only works after onCreateView has built it.
 */
package com.priveria.radiocanada.stations;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.priveria.radiocanada.R;
import com.priveria.radiocanada.database.DBController;
import com.priveria.radiocanada.httprequest.HttpRequestOk;
import com.priveria.radiocanada.sharedpreferences.SharedPreference;
import com.priveria.radiocanada.toast.CustomToast;

import java.util.ArrayList;

public class StationsFragment extends Fragment {
    private static final String LOG_TAG = "StationsFragment";
    private SharedPreference sharedPreference = new SharedPreference();
    private StationsAdapter adapterEmisoras;
    private IStationsClick emisorasClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.emisoras_tab, container, false);
        final ListView emisorasListView = rootView.findViewById(R.id.emisorasListView);
        ProgressBar progressBar = rootView.findViewById(R.id.emisoras_progress);
        // adapterEmisoras outlives the view, so when onCreateView runs again on the same fragment
        // instance, the existing adapter is reattached without a database read.
        if (getAdapter() == null) {
            DBController dbController = DBController.getInstance(getActivity().getApplicationContext());
            // Stations are read synchronously, which is why the progress bar can be hidden at
            // once; the database is closed only after the adapter has taken the list.
            ArrayList<Station> emisorasLista = dbController.getAllStations();
            adapterEmisoras = new StationsAdapter(getActivity().getApplicationContext(), R.id.emisorasListView, emisorasLista);
            emisorasListView.setAdapter(adapterEmisoras);
            progressBar.setVisibility(View.GONE);
            emisorasListView.setVisibility(View.VISIBLE);
            dbController.closeDatabase();
        } else {
            rootView.findViewById(R.id.emisoras_progress).setVisibility(View.GONE);
            emisorasListView.setAdapter(getAdapter());
            emisorasListView.setVisibility(View.VISIBLE);
        }


        emisorasListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                adapterEmisoras.notifyDataSetChanged();
                // A station is treated as blocked when its flag is 1 and the stored country code,
                // trimmed, differs from api_pais; a blocked station gets a warning toast and is
                // neither played nor reported.
                if (getAdapter().getItem(i).isGeoblocked() == 1 &&
                        !sharedPreference.getCountryCode(getContext()).trim().equals(getContext().getResources().getString(R.string.api_pais).trim())) {
                    Log.d("Pais", sharedPreference.getCountryCode(getContext()) + "-" + getContext().getResources().getString(R.string.api_pais));
                    new CustomToast(getContext()).Warning(
                            getResources().getString(R.string.geoblocked_toast),
                            CustomToast.CENTER,
                            CustomToast.LONG
                    );
                } else {
                    Station e = adapterEmisoras.getItem(i);
                    // emisorasClient must have been set through setEmisorasClient before a tap
                    // reaches this point.
                    emisorasClient.onClickEmisora(e);
                    try {
                        HttpRequestOk httpRequestOk = new HttpRequestOk(getActivity().getApplicationContext());
                        // Sends a PUT to api_domain/api_version/pais/api_pais/listen/ followed by
                        // the station id; any exception is only logged, so playback is not
                        // affected.
                        httpRequestOk.runPutListenRequest(getActivity().getApplicationContext().getResources().getString(R.string.api_domain) + "/" + getActivity().getApplicationContext().getResources().getString(R.string.api_version) + "/pais/" + getActivity().getApplicationContext().getResources().getString(R.string.api_pais) + "/listen/" + Integer.toString(adapterEmisoras.getItem(i).getId()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
                    }
                }
            }
        });

        return rootView;
    }

    public void setEmisorasClient(IStationsClick emisorasClient) {
        this.emisorasClient = emisorasClient;
    }

    private StationsAdapter getAdapter() {
        return adapterEmisoras;
    }

    public void filter(String query) {
        // Android's Filter runs asynchronously and updates the adapter when done; adapterEmisoras
        // stays null until onCreateView has run.
        adapterEmisoras.getFilter().filter(query);
    }
}
