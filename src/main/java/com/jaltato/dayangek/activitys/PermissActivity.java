package com.jaltato.dayangek.activitys;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.jaltato.dayangek.views.CustomPromissDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The permission settings: one row per permission group that the app checks (location, and
 * Bluetooth scan and connect from Android 12), with its state. Tapping a row that is not granted
 * asks Android for its group with the same request codes as the main screen (32 location, 35
 * Bluetooth).
 */
public class PermissActivity extends BaseActivity {

    private final List<TextView> rows = new ArrayList<>();
    private final List<String[]> permissions = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout body = buildPage("权限设置");
        addRow(body, "位置权限", Manifest.permission.ACCESS_FINE_LOCATION, 32);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            addRow(body, "蓝牙扫描和连接", Manifest.permission.BLUETOOTH_SCAN, 35);
        }
    }

    private void addRow(LinearLayout body, String name, String permission, final int code) {
        final String[] group = CustomPromissDialog.permissionGroup(permission);
        TextView row = addText(body, "");
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CustomPromissDialog.isGranted(PermissActivity.this, group)) {
                    ActivityCompat.requestPermissions(PermissActivity.this, group, code);
                }
            }
        });
        rows.add(row);
        permissions.add(group);
        names.add(name);
    }

    /** Rows show the current grants, also after a change in the system settings. */
    private void refreshRows() {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).setText(names.get(i) + "：" + (CustomPromissDialog.isGranted(this, permissions.get(i)) ? "已允许" : "未允许，点击授权"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshRows();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        refreshRows();
    }
}
