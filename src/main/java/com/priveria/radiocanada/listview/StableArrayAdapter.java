/*
 * Gives each Station a list id equal to its index at construction. The ids stay with the stations
 * as rows move, so the adapter reports them as stable.
 */
package com.priveria.radiocanada.listview;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.priveria.radiocanada.stations.Station;

import java.util.HashMap;
import java.util.List;

public class StableArrayAdapter extends ArrayAdapter<Station> {

    final private int INVALID_ID = -1;

    HashMap<Station, Integer> mIdMap = new HashMap<>();

    public StableArrayAdapter(Context context, int textViewResourceId,
                              List<Station> objects) {
        super(context, textViewResourceId, objects);
        // Stations that are equal share one key, so the later index overwrites the earlier one.
        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
        // The bound is the number of distinct stations in the map, not the adapter's current
        // count.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        Station item = getItem(position);
        return mIdMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
