package com.jaltato.dayangek.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * The renewal screen of the bound device's network service (SIM): the device and the renewal
 * payment.
 * <p>
 * Payment is a billing service, which is not rebuilt here: {@link #pay} stands in for it and
 * always answers unpaid, so a renewal never goes through and the expiry state stays as it is.
 */
public class XufeiActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout body = buildPage("设备续费");
        addText(body, "设备号：" + (app.session.deviceNumber == null ? "" : app.session.deviceNumber));
        Button payButton = new Button(this);
        payButton.setText("续费");
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!pay(app.session.deviceNumber)) {
                    Toast.makeText(XufeiActivity.this, "支付未完成，续费失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        body.addView(payButton);
    }

    /** Stand-in for the billing service: the payment is never made. */
    private boolean pay(String deviceNumber) {
        return false;
    }
}
