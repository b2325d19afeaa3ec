package com.jaltato.dayangek.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the permissions the app still needs, one row each (name, purpose, state). Tapping a row
 * that is not granted asks Android for the row's group (see permissionGroup) with the row's
 * request code; the activity's result comes back through updatePermissionState. State 1 is
 * granted, 0 not yet asked, any other value (e.g. -2) refused before.
 */
public class CustomPromissDialog extends CustomDialog {

    private static class PermissionRow {
        String[] permissions;
        int requestCode;
        int state;
        TextView nameText;
        TextView descText;
        TextView stateText;
    }

    /**
     * The permissions that are asked for together with the one a row names: Bluetooth scan with
     * connect and advertise, fine location with coarse. The app checks each group whole.
     */
    public static String[] permissionGroup(String permission) {
        if (Manifest.permission.BLUETOOTH_SCAN.equals(permission)) {
            return new String[]{permission, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE};
        }
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            return new String[]{permission, Manifest.permission.ACCESS_COARSE_LOCATION};
        }
        return new String[]{permission};
    }

    /** True when every permission of the group is granted. */
    public static boolean isGranted(Context context, String[] group) {
        for (String permission : group) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private final List<PermissionRow> rows = new ArrayList<>();
    private final LinearLayout rowList;

    public CustomPromissDialog(Context context) {
        super(context);
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        rowList = new LinearLayout(context);
        rowList.setOrientation(LinearLayout.VERTICAL);
        addBodyView(rowList);
        setCancelVisible(false);
        setConfirmText("关闭");
    }

    /** Adds a row, or refreshes the row that already has this request code. */
    public void addPermissionItem(String name, String desc, String permission, int requestCode, int state) {
        PermissionRow row = findRow(requestCode);
        if (row == null) {
            row = newRow(requestCode);
        }
        row.permissions = permissionGroup(permission);
        row.nameText.setText(name);
        row.descText.setText(desc);
        setRowState(row, state);
    }

    /** Shows the dialog when a listed permission is still missing. */
    public void showPermissions() {
        refreshPermissions();
        for (PermissionRow row : rows) {
            if (row.state != 1) {
                if (!isShowing()) {
                    show();
                }
                return;
            }
        }
    }

    public void updatePermissionState(int requestCode, int state) {
        PermissionRow row = findRow(requestCode);
        if (row != null) {
            setRowState(row, state);
        }
    }

    /** Marks the rows whose permission was granted meanwhile (e.g. in the system settings). */
    public void refreshPermissions() {
        for (PermissionRow row : rows) {
            if (isGranted(getContext(), row.permissions)) {
                setRowState(row, 1);
            }
        }
    }

    private PermissionRow findRow(int requestCode) {
        for (PermissionRow row : rows) {
            if (row.requestCode == requestCode) {
                return row;
            }
        }
        return null;
    }

    private PermissionRow newRow(int requestCode) {
        final PermissionRow row = new PermissionRow();
        row.requestCode = requestCode;
        Context context = getContext();
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, dp(8), 0, dp(8));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        row.nameText = new TextView(context);
        row.nameText.setTextColor(0xFF333333);
        row.nameText.setTypeface(Typeface.DEFAULT_BOLD);
        row.descText = new TextView(context);
        row.descText.setTextColor(0xFF777777);
        row.descText.setTextSize(12);
        texts.addView(row.nameText);
        texts.addView(row.descText);
        line.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.stateText = new TextView(context);
        row.stateText.setPadding(dp(8), 0, 0, 0);
        line.addView(row.stateText);
        line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getOwnerActivity();
                if (row.state != 1 && activity != null) {
                    ActivityCompat.requestPermissions(activity, row.permissions, row.requestCode);
                }
            }
        });
        rows.add(row);
        rowList.addView(line);
        return row;
    }

    private void setRowState(PermissionRow row, int state) {
        row.state = state;
        if (state == 1) {
            row.stateText.setText("已授权");
            row.stateText.setTextColor(0xFF43A047);
        } else if (state == 0) {
            row.stateText.setText("去授权");
            row.stateText.setTextColor(0xFF1E88E5);
        } else {
            row.stateText.setText("已拒绝,去授权");
            row.stateText.setTextColor(Color.RED);
        }
    }
}
