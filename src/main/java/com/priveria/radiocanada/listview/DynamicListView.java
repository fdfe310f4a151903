package com.priveria.radiocanada.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.priveria.radiocanada.sharedpreferences.SharedPreference;
import com.priveria.radiocanada.stations.Station;

import java.util.List;

/**
 * A list whose rows can be dragged into a new order: a long press picks a row up, moving over
 * another row moves it there in the list that the adapter shows, and the release stores the new
 * order as the favourites.
 */
public class DynamicListView extends ListView {
    /**
     * The adapter's own list: changing it here changes what the adapter shows, which is why
     * notifyDataSetChanged is enough.
     */
    private List<Station> mCheeseList;
    private int mDragPosition = INVALID_POSITION;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a list there is nothing to reorder.
                if (mCheeseList == null)
                    return false;
                // Returning true consumes the long press, so no item click follows, and the touch
                // events after it drag this row.
                mDragPosition = position;
                return true;
            }
        });
    }

    /**
     * The same list object as the adapter's, or null when there are no favourites.
     */
    public void setCheeseList(List<Station> cheeseList) {
        mCheeseList = cheeseList;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDragPosition != INVALID_POSITION) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    int position = pointToPosition((int) event.getX(), (int) event.getY());
                    if (position != INVALID_POSITION && position != mDragPosition) {
                        // Removing and inserting moves the row; dragging index 0 over index 2 in
                        // [1, 2, 3] gives [2, 3, 1].
                        mCheeseList.add(position, mCheeseList.remove(mDragPosition));
                        // The dragged row now sits at the new position, so the next move starts
                        // from there.
                        mDragPosition = position;
                        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                    }
                    // Consumed so the list does not scroll while a row is dragged.
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mDragPosition = INVALID_POSITION;
                    // The order is stored on release or cancel, and the event still reaches the
                    // list below so its own touch handling ends.
                    new SharedPreference().saveFavorites(getContext(), mCheeseList);
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
