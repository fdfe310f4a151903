/*
 * Shows the user's favourite stations as list rows and handles removing them in two taps. getView
 * loads each logo with Picasso, shows frequency and city or a geoblock notice, and highlights the
 * station currently selected in shared preferences. A first tap on a row's delete icon only marks
 * the station in deletableList, tints the icon red and shows a cancel icon. A second tap removes
 * the station from stored favourites, sends a PUT to the server's favorita endpoint and drops the
 * station from the adapter. Rows are recycled, so every bind rebuilds the pending-delete look from
 * deletableList, while mIdMap keeps item ids fixed.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.priveria.radiocanada.R;
import com.priveria.radiocanada.httprequest.HttpRequestOk;
import com.priveria.radiocanada.sharedpreferences.SharedPreference;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StationsFavAdapter extends ArrayAdapter<Station> implements IStationFav {
    private static final String LOG_TAG = "StationsFavAdapter";
    /**
     * Maps each station to its index in the list given to the constructor, and getItemId returns
     * these values, so a station keeps the same id when others are removed.
     */
    private HashMap<Station, Integer> mIdMap;

    private SharedPreference sharedPreference;
    private Context mcontext;
    /**
     * Stations whose delete icon has been tapped once and that await a confirming second tap;
     * lookups and removals go through Station.equals.
     */
    private ArrayList<Station> deletableList = null;

    StationsFavAdapter(Context context, int textViewResourceId, List<Station> objects) {
        super(context, textViewResourceId, objects);
        mIdMap = new HashMap<>();
        // For the list [A, B, C] this gives A→0, B→1, C→2; if two stations are equal, the later
        // index overwrites the earlier one.
        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }
        sharedPreference = new SharedPreference();
        mcontext = context;
        deletableList = new ArrayList<>();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // The bound is the size of mIdMap rather than getCount, and any position outside it yields
        // -1.
        if (position < 0 || position >= mIdMap.size()) {
            return -1;
        }
        Station item = getItem(position);
        return mIdMap.get(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Station station = getItem(position);

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.emi_rowlistview_fav, parent, false);
        }

        final TextView txtName = convertView.findViewById(R.id.TextViewEmisorasList);
        final TextView txtDescription = convertView.findViewById(R.id.TextViewEmisorasListDescription);
        final ImageView imagen = convertView.findViewById(R.id.ImageEmisorasList);
        // Builds the URL as api_domain + "/images/stations/" + api_pais + "/" + the station's
        // image name, showing the placeholder until the logo loads and scaling it to fit inside
        // the view.
        Picasso.get().load(mcontext.getResources().getString(R.string.api_domain) + "/images/stations/" + mcontext.getResources().getString(R.string.api_pais) + "/" + station.getImagen())
                .placeholder(R.drawable.ic_drawer)
                .fit()
                .centerInside()
                .into(imagen);
        Log.w("Picasso", mcontext.getResources().getString(R.string.api_domain) + "/images/stations/" + mcontext.getResources().getString(R.string.api_pais) + "/" + station.getImagen());
        final ImageView deleteFavorita = convertView.findViewById(R.id.ImageEmisorasFavList);
        final ImageView cancelDelete = convertView.findViewById(R.id.ImageCancelDelete);
        // A recycled row can carry another station's state, so the tag, tint and cancel icon are
        // set on every bind; the tag "grey" or "red" is what the click listener later reads to
        // decide which step to take.
        if(isDeletable(station)){
            deleteFavorita.setTag("red");
            deleteFavorita.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorDelete), PorterDuff.Mode.SRC_IN);
            cancelDelete.setVisibility(View.VISIBLE);
        } else {
            deleteFavorita.setTag("grey");
            deleteFavorita.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary_alpha), PorterDuff.Mode.SRC_IN);
            cancelDelete.setVisibility(View.GONE);
        }
        deleteFavorita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On a grey icon, the first tap only marks the station as pending and shows the
                // cancel icon; on a red icon, the tap confirms and performs the removal.
                if(view.getTag().toString().equalsIgnoreCase("grey")) {
                    view.setTag("red");
                    deleteFavorita.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorDelete), PorterDuff.Mode.SRC_IN);
                    cancelDelete.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary_alpha), PorterDuff.Mode.SRC_IN);
                    cancelDelete.setVisibility(View.VISIBLE);
                    addDeletable(station);
                    notifyDataSetChanged();
                } else {
                    view.setTag("grey");
                    // The station is dropped from stored favourites and from the pending list
                    // first; a failed request to the server is only logged, so the local removal
                    // still goes ahead.
                    deleteFavorita(station);
                    deletableList.remove(station);
                    try {
                        HttpRequestOk httpRequestOk = new HttpRequestOk(mcontext);
                        httpRequestOk.runPutFavoritaRequest(mcontext.getResources().getString(R.string.api_domain) + "/" + mcontext.getResources().getString(R.string.api_version) + "/pais/" + mcontext.getResources().getString(R.string.api_pais) + "/favorita/" + Integer.toString(station.getId()), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, e.getMessage());
                    }
                    // The station leaves both the adapter and mIdMap, while the remaining stations
                    // keep their original ids.
                    remove(station);
                    mIdMap.remove(station);
                    notifyDataSetChanged();
                }
            }
        });
        cancelDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undoes the first tap by returning the icon to grey, hiding the cancel icon and
                // dropping the station from the pending list.
                cancelDelete.setVisibility(View.GONE);
                deleteFavorita.setTag("grey");
                StationsFavAdapter.this.deleteDeletable(station);
                deleteFavorita.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary_alpha), PorterDuff.Mode.SRC_IN);
                notifyDataSetChanged();
            }
        });

        // Highlights the row whose station id equals the current station id stored in shared
        // preferences.
        if (sharedPreference.getCurrentStationId(mcontext) == station.getId()) {
            convertView.setBackgroundColor(ContextCompat.getColor(mcontext, R.color.list_view_background_activated));
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(mcontext, R.color.list_view_background_normal));
        }

        txtName.setText(station.getName());
        // Joins frequency and city with ", " when both are present, shows whichever one exists
        // otherwise, and hides the line when both are null.
        if ((station.getFrecuencia() != null) && station.getCiudad() != null) {
            txtDescription.setVisibility(View.VISIBLE);
            txtDescription.setText(station.getFrecuencia() + ", " + station.getCiudad());
        } else if ((station.getFrecuencia() == null) && station.getCiudad() != null) {
            txtDescription.setVisibility(View.VISIBLE);
            txtDescription.setText(station.getCiudad());
        } else if ((station.getFrecuencia() != null) && station.getCiudad() == null) {
            txtDescription.setVisibility(View.VISIBLE);
            txtDescription.setText(station.getFrecuencia());
        } else txtDescription.setVisibility(View.GONE);

        // Applies when the station's geoblock flag is 1 and the stored country code, trimmed,
        // differs from api_pais; the description is then replaced by the geoblock text with a
        // block icon.
        if (station.isGeoblocked() == 1 &&
                !sharedPreference.getCountryCode(getContext()).trim().equals(getContext().getResources().getString(R.string.api_pais).trim())) {
            Resources res = getContext().getResources();
            txtDescription.setText(res.getString(R.string.geoblocked_desc, res.getString(R.string.pais_name)));
            txtDescription.setVisibility(View.VISIBLE);
            txtDescription.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_block), null, null, null);
        } else {
            // Clears any block icon left on a recycled row.
            txtDescription.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        return convertView;
    }

    @Override
    public void addFavorita(Station station){}

    @Override
    public void deleteFavorita(Station station) {
        // Only clears the station's flag and its stored entry; the caller removes the station from
        // the adapter's list.
        station.setFavorite(false);
        sharedPreference.removeFavorite(mcontext, station);
    }

    private void addDeletable(Station station) {
        deletableList.add(station);
    }

    private boolean isDeletable(Station station){
        // Checks the station by a linear scan using equals, and returns false when nothing is
        // pending.
        if(deletableList.size()==0){
            return false;
        }
        for(int i=0;i<deletableList.size();i++){
            if(deletableList.get(i).equals(station)){
                return true;
            }
        }
        return false;
    }

    private void deleteDeletable(Station station){
        deletableList.remove(station);
    }
}
