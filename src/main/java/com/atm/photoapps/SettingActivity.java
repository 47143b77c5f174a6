/*
 * Shows two switches that act as a pair of mutually exclusive options stored in PreferenceStore.
 * On start, one of them is checked according to isFirstOptionEnabled. This happens before any
 * listener is attached, so the initial setup writes nothing to the store.
 */
package com.atm.photoapps;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.atm.photoapps.base.BaseActivity;
import com.atm.photoapps.utils.PreferenceStore;

public class SettingActivity extends BaseActivity {

    Switch firstSwitch,secondSwitch;

    PreferenceStore preferenceStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        preferenceStore = new PreferenceStore(this);

        titleText.setText(R.string.setting);

        rightButton.setVisibility(View.INVISIBLE);

        firstSwitch = (Switch)findViewById(R.id.first_switch);

        secondSwitch = (Switch)findViewById(R.id.second_switch);

        if (preferenceStore.isFirstOptionEnabled())
            firstSwitch.setChecked(true);
        else
            secondSwitch.setChecked(true);

        // Changing one switch sets the other to the opposite state, which fires the other listener
        // in turn. Example: turning the first switch on stores first=true and unchecks the second.
        // The second's listener then stores second=false and calls setChecked(true) on the first.
        // The first is already on, so no further callback fires and the chain stops.
        firstSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    preferenceStore.setFirstOptionEnabled(true);
                    secondSwitch.setChecked(false);
                }else{
                    preferenceStore.setFirstOptionEnabled(false);
                    secondSwitch.setChecked(true);
                }

            }
        });

        secondSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    preferenceStore.setSecondOptionEnabled(true);
                    firstSwitch.setChecked(false);
                }else{
                    preferenceStore.setSecondOptionEnabled(false);
                    firstSwitch.setChecked(true);
                }

            }
        });

        // The inherited back button behaves like the system back key.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });

    }
}
