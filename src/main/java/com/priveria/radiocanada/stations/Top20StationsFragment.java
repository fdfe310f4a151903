/*
 * Shows the top stations list in a tab. On first view creation it reads the stations from
 * DBController, wraps them in a Top20StationsAdapter and closes the database. Later view
 * recreations reuse the adapter held in the field. A row click either warns that the station is
 * geoblocked, or passes the station to the IStationsClick set through setEmisorasClient and then
 * reports the listen to the server.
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

public class Top20StationsFragment extends Fragment {

    private static final String LOG_TAG = "Top20StationsFragment";
    private IStationsClick emisorasClient;
    private Top20StationsAdapter topAdapterEmisoras;
    private SharedPreference sharedPreference = new SharedPreference();

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Declares that this fragment takes part in the options menu.
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.top20emisoras_tab, viewGroup, false);
        final ListView topListEmisoras = view.findViewById(R.id.topemisorasListView);
        ProgressBar progessEmisoras = view.findViewById(R.id.topemisoras_progress);

        // The adapter field outlives view recreation while the fragment instance lives, so the
        // database is read only once per fragment instance.
        if (getAdapter() == null) {
            DBController dbManager = DBController.getInstance(getActivity().getApplicationContext());
            ArrayList<StationFav> arrayEmisoras = dbManager.getTopStations();

            topAdapterEmisoras = new Top20StationsAdapter(getActivity(), R.id.topemisorasListView, arrayEmisoras);
            topListEmisoras.setAdapter(topAdapterEmisoras);
            progessEmisoras.setVisibility(View.GONE);
            topListEmisoras.setVisibility(View.VISIBLE);
            // The returned ArrayList is held by the adapter, so the database can be closed right
            // after the list is built.
            dbManager.closeDatabase();
        } else {
            view.findViewById(R.id.topemisoras_progress).setVisibility(View.GONE);
            topListEmisoras.setAdapter(getAdapter());
            topListEmisoras.setVisibility(View.VISIBLE);
        }

        topListEmisoras.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // Redraws every row, which re-reads the stored current station id for the
                // background highlight.
                topAdapterEmisoras.notifyDataSetChanged();

                //Se revisa el GeoBlocking de la estación que se eligió
                if (getAdapter().getItem(i).isGeoblocked() == 1 && !sharedPreference.getCountryCode(getContext()).trim().equals(getContext().getResources().getString(R.string.api_pais).trim())) {
                    // Uses the same geoblock test as the adapter. A flag of 1 together with a
                    // stored country code that differs from api_pais blocks playback and shows a
                    // long centred warning instead.
                    Log.d("Pais", sharedPreference.getCountryCode(getContext()) + "-" + getContext().getResources().getString(R.string.api_pais));
                    new CustomToast(getContext()).Warning(getResources().getString(R.string.geoblocked_toast), CustomToast.CENTER, CustomToast.LONG);
                } else {
                    // emisorasClient must be set through setEmisorasClient before the first
                    // permitted click. The listen request is sent only after the client is told,
                    // and a failure is just logged, with String.valueOf covering a null message.
                    emisorasClient.onClickEmisora(topAdapterEmisoras.getItem(i));
                    try {
                        HttpRequestOk httpRequestOk = new HttpRequestOk(getActivity().getApplicationContext());
                        httpRequestOk.runPutListenRequest(getActivity().getApplicationContext().getResources().getString(R.string.api_domain) + "/" + getActivity().getApplicationContext().getResources().getString(R.string.api_version) + "/pais/" + getActivity().getApplicationContext().getResources().getString(R.string.api_pais) + "/listen/" + Integer.toString(topAdapterEmisoras.getItem(i).getId()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, String.valueOf(e.getMessage()));
                    }
                }
            }
        });

        return view;
    }

    public void setEmisorasClient(IStationsClick emisorasClient) {
        this.emisorasClient = emisorasClient;
    }


    public Top20StationsAdapter getAdapter() {
        return topAdapterEmisoras;
    }

}
