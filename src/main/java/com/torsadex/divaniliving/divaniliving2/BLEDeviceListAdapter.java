/*
 * Keeps the BLE devices a scan reports as rows for a ListView. addDevice appends a device only
 * when no listed device has the same address, and only then asks the ListView to redraw. getView
 * fills a two-line Android row with the device's name and address.
 */
package com.torsadex.divaniliving.divaniliving2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

//Adapter della ListView: i dispositivi BLE trovati dalla scansione, una volta ciascuno per indirizzo, in ordine
public class BLEDeviceListAdapter extends BaseAdapter {

    public static class Item {
        public final BluetoothDevice device;

        Item(BluetoothDevice device) {
            this.device = device;
        }
    }

    private final LayoutInflater inflater;
    private final ArrayList<Item> items = new ArrayList<>();

    public BLEDeviceListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    //Aggiungo un dispositivo trovato, se il suo indirizzo non è già nella lista
    public void addDevice(BluetoothDevice device) {
        // This is a linear search by address, so the same device reported again by a later
        // advertisement leaves both the list and the ListView untouched.
        for (Item item : items) {
            if (item.device.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        items.add(new Item(device));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, which stays tied to one device because items are only ever
        // appended.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // A recycled row is reused as it is, and only its two texts are set again.
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BluetoothDevice device = items.get(i).device;
        ((TextView) view.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress());
        return view;
    }
}
