/*
 * Holds its own copy of the entries given to setData and renders each one as a padded black
 * TextView showing its name. A row tap looks the entry up by position, closes the popup and passes
 * the entry to onWindClikeMsg. Nothing in this class calls onWindowClike.
 */
package com.jaltato.dayangek.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jaltato.dayangek.bean.LampMessage;

import java.util.ArrayList;

/**
 * A popup list of LampMessage entries; tapping one hands it to the listener and closes the popup.
 */
public class CommonInfoWindow extends PopupWindow {

    public interface CastomPopWindowClikeLisenner {
        void onWindowClike(int operate, int item);

        void onWindClikeMsg(LampMessage msg);
    }

    private final Context context;
    /**
     * Backs the adapter and is replaced as a whole by setData.
     */
    private final ArrayList<LampMessage> items = new ArrayList<>();
    private final ItemAdapter adapter = new ItemAdapter();
    private CastomPopWindowClikeLisenner listener;

    public CommonInfoWindow(Context context, int width, int height) {
        super(width, height);
        this.context = context;
        ListView list = new ListView(context);
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes items directly because the adapter's count and rows both
                // come from this list.
                LampMessage msg = items.get(position);
                dismiss();
                if (listener != null) {
                    listener.onWindClikeMsg(msg);
                }
            }
        });
        setContentView(list);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setListener(CastomPopWindowClikeLisenner listener) {
        this.listener = listener;
    }

    /**
     * Copies the entries, so later changes to the caller's list do not show until setData runs
     * again; a null list throws.
     */
    public void setData(ArrayList<LampMessage> data) {
        items.clear();
        items.addAll(data);
        // Without this call the ListView keeps drawing the old rows.
        adapter.notifyDataSetChanged();
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not stay stable across setData calls.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when it is a TextView, otherwise creates one. Padding, colour
            // and size are reapplied each time because a recycled view keeps its old settings.
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            // 12 dp in pixels, e.g. 24 px at density 2.0.
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
            view.setTextColor(Color.BLACK);
            view.setTextSize(16);
            view.setText(items.get(position).name);
            return view;
        }
    }
}
