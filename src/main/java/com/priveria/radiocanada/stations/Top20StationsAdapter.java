/*
 * Binds a list of StationFav rows for a list view. Each row shows the station logo loaded over the
 * network, its name, a frequency/city line, a favourite-count badge, a favourite toggle and a
 * geoblock notice. getView reads favourite state from SharedPreference through checkFavoriteItem.
 * The toggle's click handler writes that state back through addFavorita or deleteFavorita, then
 * reports the change to the server through HttpRequestOk. The list passed to the constructor is
 * kept in a field and read directly by getCount, getItem, getItemId and getView.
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
import java.util.List;

@SuppressWarnings("ALL")
public class Top20StationsAdapter extends ArrayAdapter<StationFav> implements IStationFav {
    private static final String LOG_TAG = "Top20StationsAdapter";
    /**
     * The overrides below index this field directly rather than going through the superclass.
     */
    private ArrayList<StationFav> topEmisorasList;
    private SharedPreference sharedPreference;

    Top20StationsAdapter(Context context, int textViewResourceId, ArrayList<StationFav> topEmisorasList) {
        super(context, textViewResourceId, topEmisorasList);
        this.topEmisorasList = topEmisorasList;
        this.sharedPreference = new SharedPreference();
    }

    public List<StationFav> getEmisoras() {
        return this.topEmisorasList;
    }

    @Override
    public int getCount() {
        return this.topEmisorasList.size();
    }

    @Override
    public StationFav getItem(int i) {
        return this.topEmisorasList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the station's own id as the row id, so ids follow stations rather than positions.
        return this.topEmisorasList.get(i).getId();
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        final StationFav station = this.topEmisorasList.get(i);

        final Context context = this.getContext();
        // A recycled row is reused as it is and only a null view is inflated, so every widget
        // below must be reset on each call.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.top20_rowlistview, viewGroup, false);
        }

        TextView name = view.findViewById(R.id.TopTextViewEmisorasList);
        TextView description = view.findViewById(R.id.TopTextViewEmisorasListDescription);
        ImageView image = view.findViewById(R.id.TopImageEmisorasList);
        // The URL is api_domain + "/images/stations/" + api_pais + "/" + the station's image name.
        // The placeholder shows until the load finishes, and fit plus centerInside scale the image
        // to the ImageView bounds.
        Picasso.get()
                .load(context.getResources().getString(R.string.api_domain) + "/images/stations/" + context.getResources().getString(R.string.api_pais) + "/" + station.getImagen())
                .placeholder(R.drawable.ic_drawer)
                .fit()
                .centerInside()
                .into(image);
        Log.w("Picasso", context.getResources().getString(R.string.api_domain) + "/images/stations/" + context.getResources().getString(R.string.api_pais) + "/" + station.getImagen());
        final ImageView imageFavorita = view.findViewById(R.id.ImageEmisorasFavList);

        // The tag records the toggle state on the view itself. It is set on every bind because a
        // recycled row may still carry the previous station's tag.
        if (this.checkFavoriteItem(station)) {
            imageFavorita.setImageResource(R.drawable.ic_action_favorite_ok);
            imageFavorita.setTag("red");
            imageFavorita.setColorFilter(ContextCompat.getColor(context, R.color.list_view_favorite_ok), PorterDuff.Mode.SRC_IN);
        } else {
            imageFavorita.setImageResource(R.drawable.ic_action_favorite);
            imageFavorita.setTag("grey");
            imageFavorita.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary_alpha), PorterDuff.Mode.SRC_IN);
        }

        // The listener is replaced on each bind so it captures this position's station, not one
        // from an earlier use of the row.
        imageFavorita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String status = v.getTag().toString();
                Context context = getContext();

                // Grey means not a favourite, so a click adds it: first local storage, then the
                // icon and tag, then the server call with true. The else branch mirrors this with
                // false. A failed request is only logged, so the local change stays in place.
                if (status.equalsIgnoreCase("grey")) {
                    addFavorita(station);
                    v.setTag("red");
                    imageFavorita.setColorFilter(ContextCompat.getColor(context, R.color.list_view_favorite_ok), PorterDuff.Mode.SRC_IN);
                    imageFavorita.setImageResource(R.drawable.ic_action_favorite_ok);
                    try {
                        HttpRequestOk httpRequest = new HttpRequestOk(context);
                        httpRequest.runPutFavoritaRequest(context.getResources().getString(R.string.api_domain) + "/" + context.getResources().getString(R.string.api_version) + "/pais/" + context.getResources().getString(R.string.api_pais) + "/favorita/" + Integer.toString(station.getId()), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, e.getMessage());
                    }


                } else {
                    deleteFavorita(station);
                    v.setTag("grey");
                    imageFavorita.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary_alpha), PorterDuff.Mode.SRC_IN);
                    imageFavorita.setImageResource(R.drawable.ic_action_favorite);
                    try {
                        HttpRequestOk httpRequest = new HttpRequestOk(context);
                        httpRequest.runPutFavoritaRequest(context.getResources().getString(R.string.api_domain) + "/" + context.getResources().getString(R.string.api_version) + "/pais/" + context.getResources().getString(R.string.api_pais) + "/favorita/" + Integer.toString(station.getId()), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, e.getMessage());
                    }
                }
            }
        });

        TextView textNumFavorita = view.findViewById(R.id.TopemisorasNumFav);
        int numFav = station.getNumFavoritos();
        // Counts above 9999 are shown in thousands using integer division, e.g. 12345 -> 12 ->
        // "12K"; 9999 is shown in full.
        if (numFav > 9999) {
            numFav = numFav / 1000;
            textNumFavorita.setText(Integer.toString(numFav).concat("K"));
        } else {
            textNumFavorita.setText(Integer.toString(numFav));
        }

        // Highlights the row whose station id matches the stored current station id and resets the
        // colour on all other rows.
        if (new SharedPreference().getCurrentStationId(context) == station.getId())
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.list_view_background_activated));
        else
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.list_view_background_normal));

        //Se adiciona el nombre de la estación
        name.setText(station.getName());

        // Joins frequency and city with ", " when both exist and shows whichever one exists
        // otherwise. The line is hidden when both are null.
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

        //Se evalua el GeoBlocking de la emisora
        if (station.isGeoblocked() == 1 && !sharedPreference.getCountryCode(context).trim().equals(context.getResources().getString(R.string.api_pais).trim())) {
            // Reached when the station is flagged geoblocked (value 1) and the trimmed stored
            // country code differs from api_pais. The notice then replaces any frequency/city text
            // and forces the line visible, even if it was just hidden.
            Resources resources = context.getResources();
            description.setText(resources.getString(R.string.geoblocked_desc, resources.getString(R.string.pais_name)));
            description.setVisibility(View.VISIBLE);
            description.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_block), null, null, null);
        } else
            description.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        return view;
    }

    /**
     * Scans the stored favourites with Station.equals and stops at the first match; a null list
     * counts as no favourites. The result is also written into the station's favourite flag, so
     * the check changes the station object.
     */
    public boolean checkFavoriteItem(Station checkStation) {
        boolean check = false;
        List<Station> favorites = sharedPreference.getFavorites(getContext());
        if (favorites != null) {
            for (Station station : favorites) {
                if (station.equals(checkStation)) {
                    check = true;
                    break;
                }
            }
        }
        checkStation.setFavorite(check);
        return check;
    }

    @Override
    public void addFavorita(Station station) {
        // Sets the in-memory flag before handing the station to storage, so the object and the
        // stored list agree.
        station.setFavorite(true);
        sharedPreference.addFavorite(getContext(), station);
    }

    @Override
    public void deleteFavorita(Station station) {
        station.setFavorite(false);
        sharedPreference.removeFavorite(getContext(), station);
    }

}
