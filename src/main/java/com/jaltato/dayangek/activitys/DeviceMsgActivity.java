package com.jaltato.dayangek.activitys;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.jaltato.dayangek.common.UserConfig;

/**
 * The bound device's information, as the session holds it.
 */
public class DeviceMsgActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout body = buildPage("设备信息");
        UserConfig session = app.session;
        addText(body, "设备名称：" + text(session.deviceNick));
        addText(body, "设备号：" + text(session.deviceNumber));
        addText(body, "车型：" + text(session.carTypeName));
        addText(body, "蓝牙地址：" + text(session.btMac));
        addText(body, "设备版本：" + text(session.deviceVersion));
        addText(body, "IMEI：" + text(session.deviceImei));
        addText(body, "ICCID：" + text(session.deviceIccid));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
