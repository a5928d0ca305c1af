/*
 * Holds the BLEDevice objects reported by a scan, in the order they arrive, and shows each in a
 * two-line row with the name above the address. addItem and clearItems only change the list and
 * leave redrawing to the caller.
 */
package com.zendeza.cloud.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.stukid.penwrapper.BLEDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Pens found by a scan: name and address, each pen once.
 */
public class PenAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<BLEDevice> mItems = new ArrayList<>();

    public PenAdapter(Context context) {
        mContext = context;
    }

    /**
     * Adds a found pen; one already listed (same address) is not added again.
     */
    public void addItem(BLEDevice device) {
        // A linear scan by address, so each add costs O(n). The address alone decides duplicates:
        // if the same pen is reported again with a new name, the first entry and its name are
        // kept.
        for (BLEDevice item : mItems) {
            if (item.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        mItems.add(device);
    }

    public void clearItems() {
        mItems.clear();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public BLEDevice getItem(int position) {
        // Declared to return BLEDevice rather than Object, so callers get the device without a
        // cast.
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BLEDevice device = mItems.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
        return convertView;
    }
}
