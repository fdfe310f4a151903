/*
 * Shows the stored favourite stations in a DynamicListView through StationsFavAdapter. The list
 * view receives the same list object that the adapter wraps. A tap on a row may first show a
 * one-time drag-and-drop showcase, then either warns that the station is geoblocked or hands the
 * station to the IStationsClick given by setEmisorasClient and reports the listen to the server.
 * setEmisorasClient must be called before a playable row is tapped.
 */
package com.priveria.radiocanada.stations;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.priveria.radiocanada.R;
import com.priveria.radiocanada.httprequest.HttpRequestOk;
import com.priveria.radiocanada.listview.DynamicListView;
import com.priveria.radiocanada.sharedpreferences.SharedPreference;
import com.priveria.radiocanada.toast.CustomToast;
import com.priveria.radiocanada.util.CustomShowcaseView;

import java.util.List;

public class StationsFavFragment extends Fragment  {
    private static final String LOG_TAG = "StationsFavFragment";
    private SharedPreference sharedPreference = new SharedPreference();
    private StationsFavAdapter adapterFavEmisoras;
    DynamicListView list;
    private IStationsClick emisorasClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.emisorasfav_tab, container, false);
        list = rootView.findViewById(R.id.emisorasfavListView);
        List<Station> emisorasList = sharedPreference.getFavorites(getActivity().getApplicationContext());
        // The same list instance goes to the list view and, below, to the adapter, so both work on
        // one list.
        list.setCheeseList(emisorasList);

        // The adapter is built only when shared preferences return a favourites list, and its ids
        // follow the stored order.
        if(emisorasList != null) {
            adapterFavEmisoras = new StationsFavAdapter(getActivity().getApplicationContext(), R.layout.emi_rowlistview, emisorasList);
            list.setAdapter(adapterFavEmisoras);
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The showcase appears when there are at least two favourites and getFirstRun is
                // true, pointing at the tapped row and blocking touches; setFirstRun is then
                // called to record that first run.
                if (adapterFavEmisoras.getCount() >= 2 && sharedPreference.getFirstRun(getActivity().getApplicationContext())) {
                    new ShowcaseView.Builder(getActivity())
                            .setContentTitle(getActivity().getApplicationContext().getResources().getString(R.string.draganddrop_title))
                            .setContentText(getActivity().getApplicationContext().getResources().getString(R.string.draganddrop_description))
                            .setShowcaseDrawer(new CustomShowcaseView(getActivity().getApplicationContext().getResources(), view))
                            .blockAllTouches()
                            .build();
                    sharedPreference.setFirstRun(getActivity().getApplicationContext());
                }
                adapterFavEmisoras.notifyDataSetChanged();
                // Uses the same geoblock rule as the adapter's rows; a blocked station gets a
                // toast and is neither played nor reported.
                if (adapterFavEmisoras.getItem(i).isGeoblocked() == 1 &&
                        !sharedPreference.getCountryCode(getContext()).trim().equals(getContext().getResources().getString(R.string.api_pais).trim())) {
                    Log.d("Pais", sharedPreference.getCountryCode(getContext()) + "-" + getContext().getResources().getString(R.string.api_pais));
                    new CustomToast(getContext()).Warning(
                            getResources().getString(R.string.geoblocked_toast),
                            CustomToast.CENTER,
                            CustomToast.LONG
                    );
                } else {
                    Station e = adapterFavEmisoras.getItem(i);
                    // The station is handed to the click listener before the listen request is
                    // sent, so a failed request, which is only logged, does not stop playback.
                    emisorasClient.onClickEmisora(e);
                    try {
                        HttpRequestOk httpRequestOk = new HttpRequestOk(getActivity().getApplicationContext());
                        // The URL has the form api_domain/api_version/pais/api_pais/listen/
                        // followed by the station id.
                        httpRequestOk.runPutListenRequest(getActivity().getApplicationContext().getResources().getString(R.string.api_domain) + "/" + getActivity().getApplicationContext().getResources().getString(R.string.api_version) + "/pais/" + getActivity().getApplicationContext().getResources().getString(R.string.api_pais) + "/listen/" + Integer.toString(adapterFavEmisoras.getItem(i).getId()));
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
}
