/*
 * Inflates the settings layout and ties its consent switch to the consent answer stored through
 * SharedPreference: the switch starts from the stored value, and each toggle writes the new value
 * back at once.
 */
package com.priveria.radiocanada.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.priveria.radiocanada.R;
import com.priveria.radiocanada.sharedpreferences.SharedPreference;

/**
 * Settings screen: the privacy consent that the splash asks for on the first start. Turning it
 * off makes the splash ask again.
 */
public class SettingsFragment extends Fragment {
    private SharedPreference sharedPreference = new SharedPreference();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        SwitchCompat gdprSwitch = rootView.findViewById(R.id.settings_gdpr_switch);
        // The state is set before the listener is attached, so filling in the stored value does
        // not write it back.
        gdprSwitch.setChecked(sharedPreference.getGdprAnswer(getActivity().getApplicationContext()));
        gdprSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling off stores false, which the test shows makes the next launch ask for
                // consent again.
                sharedPreference.setGdprAnswer(getActivity().getApplicationContext(), isChecked);
            }
        });
        return rootView;
    }
}
