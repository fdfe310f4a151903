/*
 * Shows a sleep-timer dialog with a list of minute choices. When a sleep time is already running,
 * it also shows a countdown of the remaining time and a button to stop it. newInstance keeps the
 * callback client in a static field and copies the title and remaining seconds into the fragment
 * arguments, which onCreateDialog then reads to build the view. Picking an item reports
 * sleepActivado, the stop button reports sleepDesactivado, and the negative button or a cancel
 * reports sleepDrawerCheck. Each path closes the dialog, and dismissing or cancelling stops the
 * countdown.
 */
package com.priveria.radiocanada.sleep;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.priveria.radiocanada.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class SleepDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "SleepDialog";
    private static final String TITLE_KEY = "title";
    private static final String SLEEP_TIME_KEY = "sleepTime";
    private ListView listView;
    /**
     * Static, so the client set by the latest newInstance call is shared by every instance and
     * receives all list and button callbacks.
     */
    private static ISleepDialogFragment mClient;
    /**
     * Updates the remaining-time text each second; it stays null unless a nonzero sleep time
     * starts one.
     */
    private CountDownTimer timer = null;



    /**
     * bundle must not be null. A missing sleepTime reads as 0, which hides the countdown and the
     * stop button. The value is in seconds, since onCreateDialog multiplies it by 1000.
     */
    public static SleepDialogFragment newInstance(ISleepDialogFragment client, Bundle bundle) {
        mClient = client;
        SleepDialogFragment f = new SleepDialogFragment();
        // Supply title and sleep time as arguments.
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, bundle.getString(TITLE_KEY));
        args.putInt(SLEEP_TIME_KEY,bundle.getInt(SLEEP_TIME_KEY));
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each label is the minute count, a space, then the minutes word; the item click handler
        // relies on that first space to parse the number back.
        String[] sleepListItems = {"15 "+getActivity().getApplicationContext().getString(R.string.sleep_dialog_minutos), "30 "+getActivity().getApplicationContext().getString(R.string.sleep_dialog_minutos), "45 "+getActivity().getApplicationContext().getString(R.string.sleep_dialog_minutos), "60 "+getActivity().getApplicationContext().getString(R.string.sleep_dialog_minutos), "90 "+getActivity().getApplicationContext().getString(R.string.sleep_dialog_minutos), "120 "+getActivity().getApplicationContext().getString(R.string.sleep_dialog_minutos),"150 "+getActivity().getApplicationContext().getString(R.string.sleep_dialog_minutos)};
        //Creamos un nuevo dialogo y lo configuramos
        final Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_sleep);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView)dialog.findViewById(R.id.title)).setText(getArguments().getString(TITLE_KEY));

        final TextView sleepTimeText = dialog.findViewById(R.id.sleepTime);
        // A nonzero value means a sleep timer is running, so the stop button and the remaining
        // time are shown.
        if(getArguments().getInt(SLEEP_TIME_KEY)!=0){
            dialog.findViewById(R.id.positive_button).setVisibility(View.VISIBLE);
            sleepTimeText.setVisibility(View.VISIBLE);
            if(timer==null){
                // Counts the given seconds down in one-second ticks. For example, 300 becomes
                // 300000 ms, and the text starts near 00:05:00. The null check keeps a second
                // countdown from starting on this instance.
                timer = new CountDownTimer(getArguments().getInt(SLEEP_TIME_KEY)*1000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        String dateTime = getDateFromMillis(millisUntilFinished);
                        sleepTimeText.setText(dateTime);
                    }

                    // Reaching zero only logs; this countdown drives nothing but the displayed
                    // text.
                    public void onFinish() {
                        Log.d(LOG_TAG, "Sleep counter is 0");
                    }
                }.start();
            }
        }else{
            sleepTimeText.setVisibility(View.GONE);
            dialog.findViewById(R.id.positive_button).setVisibility(View.GONE);
        }

        listView = dialog.findViewById(R.id.list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity().getApplicationContext(),
                R.layout.textview_sleep, android.R.id.text1, sleepListItems);
        // asignamos nuestro adaptador al listview
        listView.setAdapter(adapter);
        // agregamos un listener al listview para saber que posicion se selecciono
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                //enviamos al cliente los minutos seleccionados
                String itemSelected = (String) listView.getItemAtPosition(position);
                //ponemos solo el valor del numero, sin ' min.'
                int sleepMinutes = Integer.parseInt(itemSelected.substring(0, itemSelected.indexOf(' ')));
                // The label text before its first space is parsed, so "45 " plus the minutes word
                // gives 45. That number is sent to the client before the dialog closes.
                mClient.sleepActivado(sleepMinutes);
                dismiss();
            }
        });
        dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button is visible only while a sleep time is running, so it stops the
                // active timer.
                mClient.sleepDesactivado();
                dismiss();
            }
        });

        dialog.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mClient.sleepDrawerCheck();
                dismiss();

            }
        });

        return dialog;
    }




    @Override
    public void onResume(){
        // Integer math truncates the width: on a 1080-pixel-wide screen the dialog is 6480 / 7 =
        // 925 pixels wide.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        super.onResume();

        // Store access variable for window
        Window window = getDialog().getWindow();

        // Set the width of the dialog proportional to 6/7 of the screen width
        window.setLayout(6 * screenWidth / 7, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
        Log.d(LOG_TAG,"OnDimiss called");
        if(timer!=null){
            // Stops the ticks so the countdown no longer writes into the closed dialog's text
            // view.
            timer.cancel();
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.d(LOG_TAG,"OnCancel called");
        // Back or outside-touch cancellation reports the same sleepDrawerCheck as the negative
        // button.
        mClient.sleepDrawerCheck();
        if(timer!=null){
            timer.cancel();
        }
    }

    /**
     * Formats a duration as a GMT time of day so no zone offset is added. For example, 5400000 ms
     * gives 01:30:00.
     */
    public static String getDateFromMillis(long millis){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(millis);
    }

}
