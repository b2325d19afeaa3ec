/*
 * Each drop-down reloads the car_type table, sorted by name, into two lists that stay
 * index-aligned: raw rows here and display names in the adapter. A tap maps the list position back
 * to its row. The row's fields go into the application session and are saved with the user's
 * record. The popup then closes and the caller's listener receives the position.
 */
package com.jaltato.dayangek.views;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jaltato.dayangek.PhoneApplication;
import com.jaltato.dayangek.db.AppDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The car model picker: a popup list of the car types stored in the app's database. The chosen
 * model becomes the session's car type (name, id, logo) and is stored in the bound device's row;
 * then the click listener is told its position.
 */
public class CarXHInfoWindow extends PopupWindow {

    public interface PopWindowClikeLisenner {
        void onWindowClike(int position);
    }

    private final Activity activity;
    /**
     * Each entry is {id, name, logo} at the same index as its name in the adapter; the placeholder
     * entry has no counterpart here.
     */
    private final List<String[]> carTypes = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private PopWindowClikeLisenner clickListener;

    public CarXHInfoWindow(Activity activity, int width, int height) {
        super(width, height);
        this.activity = activity;
        ListView list = new ListView(activity);
        list.setBackgroundColor(Color.WHITE);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(position);
            }
        });
        setContentView(list);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setClickListener(PopWindowClikeLisenner listener) {
        clickListener = listener;
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        // Loading on every show means types written to the database since the last show are
        // listed.
        loadCarTypes();
        super.showAsDropDown(anchor, xoff, yoff);
    }

    private void loadCarTypes() {
        carTypes.clear();
        adapter.clear();
        // try-with-resources closes the cursor even when reading throws.
        try (Cursor c = AppDatabase.getInstance(activity).getReadableDatabase().query("car_type",
                new String[]{"id", "name", "logo"}, null, null, null, null, "name")) {
            while (c.moveToNext()) {
                carTypes.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
                adapter.add(c.getString(1));
            }
        }
        // With no types, one placeholder row is shown; choose() recognises it because its position
        // lies past the end of carTypes.
        if (carTypes.isEmpty()) {
            adapter.add("暂无车型");
        }
    }

    private void choose(int position) {
        // Example: an empty table shows the placeholder at position 0 while carTypes.size() is 0,
        // so the tap only closes the popup.
        if (position >= carTypes.size()) {
            dismiss();
            return;
        }
        String[] carType = carTypes.get(position);
        PhoneApplication app = (PhoneApplication) activity.getApplication();
        app.session.carTypeName = carType[1];
        // Integer.valueOf throws NumberFormatException when the id column is null or not numeric.
        app.session.carTypeId = Integer.valueOf(carType[0]);
        app.session.carTypeLogo = carType[2];
        // Passes the session's user name, login id and device number with the new type's name and
        // id; the remaining arguments are null, false or 0.
        AppDatabase.getInstance(activity).saveUserMessage(app.session.userName, app.session.loginId, null, null,
                null, carType[1], false, 0, app.session.deviceNumber, app.session.carTypeId, null, null, null,
                null, null, null);
        // The popup is already dismissed when the listener runs. The position it gets equals the
        // index into carTypes.
        dismiss();
        if (clickListener != null) {
            clickListener.onWindowClike(position);
        }
    }
}
