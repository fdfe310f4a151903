/*
 * Renders radio stations in a list and lets the user mark favorites and search. getView fills each
 * row with a logo loaded by Picasso, the name, frequency and city, a favorite heart, a highlight
 * for the current station and a geoblock notice. Tapping the heart saves the change through
 * SharedPreference and sends a request to the server. The filter narrows the rows by case- and
 * accent-insensitive matches on name, city or frequency. It replaces emisorasList, while
 * emisorasListFiltered keeps the full list from the first run, so each search starts from all
 * stations.
 */
package com.priveria.radiocanada.stations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.priveria.radiocanada.R;
import com.priveria.radiocanada.httprequest.HttpRequestOk;
import com.priveria.radiocanada.sharedpreferences.SharedPreference;
import com.squareup.picasso.Picasso;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class StationsAdapter extends ArrayAdapter<Station> implements Filterable, IStationFav {

    private static final String LOG_TAG= "StationsAdapter";
    private final static String NOTIFY_ADD_FAV = "addFavorite";
    private final static String NOTIFY_DEL_FAV = "deleteFavorite";
    /**
     * The stations currently shown. getCount, getItem and getView all read it, and publishResults
     * swaps it for the filter result.
     */
    private ArrayList<Station> emisorasList;
    /**
     * Set to the full list on the first filter run and never reassigned after that, so later
     * searches run over all stations rather than the previous result.
     */
    private ArrayList<Station> emisorasListFiltered;
    private SharedPreference sharedPreference;

    /**
     * The given list becomes both the superclass data and the shown list.
     */
    StationsAdapter(Context context, int textViewResourceId, ArrayList<Station> emisorasList) {
        super(context, textViewResourceId, emisorasList);
        this.emisorasList=emisorasList;
        sharedPreference = new SharedPreference();

    }

    @Override
    public @NonNull View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
        View v = convertView;
        // Reads from emisorasList rather than the superclass data, so each row shows the filtered
        // stations.
        final Station station = emisorasList.get(position);
        // A row is inflated only when no recycled view is offered.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.emi_rowlistview, parent, false);
        }
        TextView nombre = v.findViewById(R.id.TextViewEmisorasList);
        TextView description = v.findViewById(R.id.TextViewEmisorasListDescription);
        ImageView imagen = v.findViewById(R.id.ImageEmisorasList);

        // The logo URL is api_domain, then /images/stations/, then api_pais, a slash and the
        // station's image name. The drawer icon shows while it loads.
        Picasso.get().load(getContext().getResources().getString(R.string.api_domain)+"/images/stations/"+getContext().getResources().getString(R.string.api_pais)+"/"+station.getImagen())
                .placeholder(R.drawable.ic_drawer).fit().centerInside()
                .into(imagen);

        Log.i("Picasso",getContext().getResources().getString(R.string.api_domain)+"/images/stations/"+getContext().getResources().getString(R.string.api_pais)+"/"+station.getImagen());
        final ImageView favorita = v.findViewById(R.id.ImageEmisorasFavList);

        // is this station a user favorite
        if (checkFavoriteItem(station)) {
            // The view tag records "red" for a favorite and "grey" for not; the click handler
            // reads the tag to decide which way to toggle.
            favorita.setImageResource(R.drawable.ic_action_favorite_ok);
            favorita.setTag("red");
            favorita.setColorFilter(ContextCompat.getColor(getContext(), R.color.list_view_favorite_ok), PorterDuff.Mode.SRC_IN);
        } else {
            favorita.setImageResource(R.drawable.ic_action_favorite);
            favorita.setTag("grey");
            favorita.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary_alpha), PorterDuff.Mode.SRC_IN);
        }

        // Each redraw sets a fresh listener bound to this row's station, because a recycled view
        // still holds the listener for its previous station.
        favorita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if station is not yet a favorite
                if (v.getTag().toString().equalsIgnoreCase("grey")) {
                    // The favorite is saved locally first, then the icon switches and the server
                    // is told true. Any exception from the request is logged, and the local change
                    // stays.
                    addFavorita(station);
                    v.setTag("red");

                    favorita.setColorFilter(ContextCompat.getColor(getContext(), R.color.list_view_favorite_ok), PorterDuff.Mode.SRC_IN);
                    favorita.setImageResource(R.drawable.ic_action_favorite_ok);
                    try {
                        HttpRequestOk httpRequest = new HttpRequestOk(getContext());
                        // The target is api_domain/api_version/pais/api_pais/favorita/ followed by
                        // the id, so station 42 ends in /favorita/42. The boolean says whether to
                        // add or remove.
                        httpRequest.runPutFavoritaRequest(
                                getContext().getResources().getString(R.string.api_domain)+"/"+getContext().getResources().getString(R.string.api_version)+"/pais/"+getContext().getResources().getString(R.string.api_pais)
                                        +"/favorita/"+Integer.toString(station.getId()),true);
                    }catch(Exception ex){
                        ex.printStackTrace();
                        Log.e(LOG_TAG,ex.getMessage());
                    }

                } else {

                    // Mirrors the add path: it removes the favorite locally, restores the grey
                    // icon and sends false to the same URL.
                    deleteFavorita(station);
                    v.setTag("grey");

                    favorita.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary_alpha), PorterDuff.Mode.SRC_IN);
                    favorita.setImageResource(R.drawable.ic_action_favorite);
                    try {
                        HttpRequestOk httpRequest = new HttpRequestOk(getContext());
                        httpRequest.runPutFavoritaRequest(
                                getContext().getResources().getString(R.string.api_domain)+"/"+getContext().getResources().getString(R.string.api_version)+"/pais/"+getContext().getResources().getString(R.string.api_pais)
                                        +"/favorita/"+Integer.toString(station.getId()),false);
                    }catch(Exception ex){
                        ex.printStackTrace();
                        Log.e(LOG_TAG,ex.getMessage());
                    }
                }

            }

        });

        // The row whose id matches the stored current station gets the activated color. Other rows
        // get the selector back, which recycled rows need.
        if(sharedPreference.getCurrentStationId(getContext())==station.getId() ){
            Log.i(LOG_TAG, "sharedPreference.getCurrentStationId." + station.getId());
            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.list_view_background_activated));
        }else{
            v.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.list_view_selector));
        }
        nombre.setText(station.getName());

        // Shows whichever of frequency and city exist, as "frequency, city" when both do, and
        // hides the description when neither does.
        if(station.getFrecuencia()!=null && station.getCiudad()!=null){
            description.setVisibility(View.VISIBLE);
            description.setText(station.getFrecuencia()+", "+station.getCiudad());
        }else if(station.getFrecuencia()==null && station.getCiudad()!=null){
            description.setVisibility(View.VISIBLE);
            description.setText(station.getCiudad());
        }else if(station.getFrecuencia()!=null && station.getCiudad()==null) {
            description.setVisibility(View.VISIBLE);
            description.setText(station.getFrecuencia());
        }else{
            description.setVisibility(View.GONE);
        }

        // For a station flagged 1 while the trimmed stored country code differs from api_pais, the
        // description is overwritten with the geoblock message and a block icon, and is shown even
        // if hidden above.
        if(station.isGeoblocked()==1 && !sharedPreference.getCountryCode(getContext()).trim().equals(getContext().getResources().getString(R.string.api_pais).trim())){
            Resources res =  getContext().getResources();
            description.setText(res.getString(R.string.geoblocked_desc,res.getString(R.string.pais_name)));
            description.setVisibility(View.VISIBLE);
            description.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_block), null, null, null);
        }else{
            // Clears any block icon a recycled row still carries.
            description.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        return v;
    }

    @Override
    public @NonNull Filter getFilter() {
        // A new Filter is built on each call; performFiltering runs off the UI thread and
        // publishResults runs on it.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<Station> filteredStations = new ArrayList<>();

                // The first run captures the full list, so every later run searches all stations.
                if (emisorasListFiltered == null) {
                    emisorasListFiltered = emisorasList;
                }

                if(constraint != null) {
                    if(emisorasListFiltered != null && emisorasListFiltered.size()>0) {
                        // A station is added at most once. Its name is tried first, then its city,
                        // then its frequency, each lowercased and stripped of accents, so the
                        // query "Québec" matches the city "Quebec".
                        for (Station s : emisorasListFiltered) {
                            if((s.getName()!=null) && (s.getName().length()>0) && (removeDiacriticalMarks(s.getName().toLowerCase()).contains(removeDiacriticalMarks(constraint.toString().toLowerCase())))){
                                filteredStations.add(s);
                            }else if((s.getCiudad()!=null) && (s.getCiudad().length()>0) && (removeDiacriticalMarks(s.getCiudad().toLowerCase()).contains(removeDiacriticalMarks(constraint.toString().toLowerCase())))) {
                                filteredStations.add(s);
                            }else if((s.getFrecuencia()!=null) && (s.getFrecuencia().length()>0) && (removeDiacriticalMarks(s.getFrecuencia().toLowerCase()).contains(removeDiacriticalMarks(constraint.toString().toLowerCase())))){
                                filteredStations.add(s);
                            }
                        }
                    }
                    results.values = filteredStations;
                    results.count = filteredStations.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shown list becomes the result; no matches invalidates the data, and any
                // match redraws the list.
                emisorasList = (ArrayList<Station>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }


    /**
     * Scans the stored favorites with Station.equals and stops at the first match. It also writes
     * the answer into the station's favorite flag, and no stored favorites counts as false.
     */
    public boolean checkFavoriteItem(Station checkFavItem) {
        boolean check = false;
        List<Station> favorites = sharedPreference.getFavorites(getContext());
        if (favorites != null) {
            for (Station favorite : favorites) {
                if (favorite.equals(checkFavItem)) {
                    check = true;
                    break;
                }
            }
        }
        checkFavItem.setFavorite(check);
        return check;
    }


    /** Elimina símbolos diacríticos de un string */
    public static String removeDiacriticalMarks(String string) {
        // NFD splits an accented letter into a base letter plus a combining mark, and the regex
        // drops the marks, so é becomes e.
        return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }


    /**
     * These three overrides read emisorasList so the ListView sees the filtered list; the item id
     * is the station id.
     */
    @Override
    public int getCount() {
        return emisorasList.size();
    }

    @Override
    public Station getItem(int position) {
        return emisorasList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return emisorasList.get(position).getId();
    }

    /**
     * Only sets the flag and saves the change locally; the server request is sent by the row's
     * click handler.
     */
    @Override
    public void addFavorita(Station station) {
        station.setFavorite(true);
        sharedPreference.addFavorite(getContext(), station);

    }

    /**
     * Same as addFavorita, in reverse: clears the flag and removes the stored favorite.
     */
    @Override
    public void deleteFavorita(Station station) {
        station.setFavorite(false);
        sharedPreference.removeFavorite(getContext(), station);
    }

}
