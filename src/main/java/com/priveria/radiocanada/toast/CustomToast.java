/*
 * Shows a toast built from the custom_toast_warning layout with the caller's message, position and
 * duration.
 */
package com.priveria.radiocanada.toast;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.priveria.radiocanada.R;

public class CustomToast {

    /**
     * The gravities and durations that Warning takes.
     */
    public static final int CENTER = Gravity.CENTER;
    /**
     * Bottom edge, centred horizontally.
     */
    public static final int BOTTOM = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

    public static final int SHORT = Toast.LENGTH_SHORT;
    public static final int LONG = Toast.LENGTH_LONG;

    private Context context;

    public CustomToast(Context context) {
        this.context = context;
    }

    /**
     * Inflates a fresh layout on every call with no parent view. The gravity offsets are zero, so
     * the toast sits exactly at the given gravity.
     */
    public void Warning(String message, int gravity, int duration) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_toast_warning, null);

        TextView textWarning = layout.findViewById(R.id.warningToast);
        textWarning.setText(message);

        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setGravity(gravity, 0, 0);
        toast.setDuration(duration);
        toast.show();

    }
}
