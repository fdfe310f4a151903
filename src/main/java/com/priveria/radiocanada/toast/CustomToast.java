package com.priveria.radiocanada.toast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.priveria.radiocanada.R;

public class CustomToast {

    /**
     * These match the Android Gravity values for center and bottom-centered, and Toast's short and
     * long durations.
     */
    public static final int CENTER = 17;
    public static final int BOTTOM = 81;

    public static final int SHORT = 0;
    public static final int LONG = 1;

    private Context context;

    public CustomToast(Context context) {
        this.context = context;
    }

    /**
     * Shows a warning toast with the custom layout; gravity and duration take the constants above.
     */
    public void Warning(String message, int gravity, int duration) {

        LayoutInflater inflater;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_toast_warning, null);

        TextView textPlayPause = layout.findViewById(R.id.warningToast);
        textPlayPause.setText(message);

        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setGravity(gravity, 0, 0);
        toast.setDuration(duration);
        toast.show();

    }
}
