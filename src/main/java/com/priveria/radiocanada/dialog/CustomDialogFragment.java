/*
 * Builds a fullscreen, untitled Dialog with a transparent window background, whose layout and
 * contents come from the argument Bundle given to newInstance. Each key present fills or reveals
 * one view, so an absent key leaves that view as the layout defines it. A click on any of the
 * three buttons calls the matching method on the listener stored by setOnClickCustomDialogListener
 * and then dismisses the dialog. The "feedback" key ties two parts together: it adds a text
 * watcher that enables the positive button only while the field has text, and it makes the
 * positive click pass that text on.
 */
package com.priveria.radiocanada.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.priveria.radiocanada.R;

public class CustomDialogFragment extends DialogFragment {

    private static final String TITLE_KEY = "title";
    private static final String MESSAGE_KEY = "message";

    private onCustomDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before content is added, so this has to stay ahead of
        // setContentView below or the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Arguments must have been set, as newInstance does, or containsKey throws on null.
        final Bundle args = getArguments();

        // A layout passed under "view" must carry the ids used below for every key supplied, or
        // findViewById returns null and the call on that view throws.
        if (args.containsKey("view")) {
            dialog.setContentView(args.getInt("view"));
        } else {
            dialog.setContentView(R.layout.dialog_custom);
        }

        if (args.containsKey("title")) {
            TextView title = dialog.findViewById(R.id.title);
            title.setText(args.getString("title"));
        }

        if (args.containsKey("message")) {
            TextView message = dialog.findViewById(R.id.message);
            message.setText(getArguments().getString("message"));
        }

        if (args.containsKey("positiveButtonText")) {
            Button positiveButton = dialog.findViewById(R.id.positive_button);
            positiveButton.setText(args.getString("positiveButtonText"));
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Used to feedback text from EditText
                    Bundle bundle = new Bundle();
                    // Without a "feedback" key the listener still gets a Bundle, just an empty
                    // one; with it, typing "Great" yields "feedback_message" = "Great", read at
                    // click time so it holds the latest text.
                    if (args.containsKey("feedback")) {
                        EditText feedback = dialog.findViewById(R.id.feedback);
                        bundle.putString("feedback_message", feedback.getText().toString());
                    }

                    // A dialog that the system recreated (e.g. on rotation) has no listener; its
                    // buttons then only close it.
                    if (mListener != null)
                        mListener.customDialogPositiveClick(bundle);
                    // Dismissing after the callback lets the listener run while the dialog is
                    // still shown.
                    dismiss();
                }
            });
        }

        if (args.containsKey("negativeButtonText")) {
            Button negativeButton = dialog.findViewById(R.id.negative_button);
            negativeButton.setText(args.getString("negativeButtonText"));
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.customDialogNegativeClick();
                    dismiss();
                }
            });
        }

        if (args.containsKey("neutralButtonText")) {
            Button neutralButton = dialog.findViewById(R.id.neutral_button);
            neutralButton.setText(args.getString("neutralButtonText"));
            neutralButton.setVisibility(View.VISIBLE);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.customDialogNeutralClick();
                    dismiss();
                }
            });
        }

        // The enabled state changes only after the first edit; until then the positive button
        // keeps whatever state the layout gives it.
        if (args.containsKey("feedback")) {
            EditText feedback = dialog.findViewById(R.id.feedback);
            // The "feedback" value becomes the hint, not the field's starting text, so the field
            // opens empty.
            feedback.setHint(getArguments().getString("feedback"));
            feedback.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Typing "a" enables the button and deleting back to "" disables it; the
                    // button is looked up on each edit, so the layout must hold positive_button
                    // even when no positiveButtonText was supplied.
                    if (s.length() > 0) {
                        dialog.findViewById(R.id.positive_button).setEnabled(true);
                    } else {
                        dialog.findViewById(R.id.positive_button).setEnabled(false);
                    }
                }
            });
        }
        return dialog;
    }

    /**
     * Arguments go through setArguments so that they are restored when the system recreates the
     * fragment.
     */
    public static CustomDialogFragment newInstance(Bundle args) {
        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces any earlier listener; passing null leaves the buttons only dismissing the dialog.
     */
    public void setOnClickCustomDialogListener(onCustomDialogListener mListener) {
        this.mListener = mListener;
    }

    public interface onCustomDialogListener {
        /**
         * The Bundle holds "feedback_message" only when the dialog was built with a "feedback"
         * key.
         */
        void customDialogPositiveClick(Bundle bundle);

        void customDialogNegativeClick();

        void customDialogNeutralClick();

        void customDialogCancel();
    }
}
