package com.jaltato.dayangek.activitys;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * The car's settings: the battery type, which picks the voltage thresholds of the battery level
 * (PhoneApplication.getLevelFromValue). It is kept in sp_beterry_type, which the app loads into
 * the Bluetooth tools at start.
 */
public class CarSetActivity extends BaseActivity {

    private static final String[] BATTERY_TYPES = {"48V 电池(一)", "48V 电池(二)", "60V 电池(一)",
            "60V 电池(二)", "72V 电池(一)", "72V 电池(二)"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout body = buildPage("车辆设置");
        addText(body, "电池类型");
        RadioGroup group = new RadioGroup(this);
        for (int i = 0; i < BATTERY_TYPES.length; i++) {
            RadioButton button = new RadioButton(this);
            button.setId(i + 1);
            button.setText(BATTERY_TYPES[i]);
            group.addView(button);
        }
        group.check(app.getBleTools().batteryType + 1);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                app.getBleTools().batteryType = checkedId - 1;
                app.getSpHelper().putInt("sp_beterry_type", checkedId - 1);
            }
        });
        body.addView(group);
    }
}
