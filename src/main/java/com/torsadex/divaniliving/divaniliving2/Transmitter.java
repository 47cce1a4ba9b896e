/*
 * Middle link of the receive chain: constructing it registers it on the BluetoothHandler,
 * replacing that handler's earlier receive listener. Each packet is forwarded unchanged to the one
 * listener set here, which a Protocol sets by being constructed on it.
 */
package com.torsadex.divaniliving.divaniliving2;

import android.content.Context;

//Riceve i pacchetti dal BluetoothHandler e li passa, così come arrivano, al Protocol che lo usa
public class Transmitter implements BluetoothHandler.OnReceivedDataListener {

    private BluetoothHandler.OnReceivedDataListener onReceivedDataListener;

    public Transmitter(Context context, BluetoothHandler bluetoothHandler) {
        bluetoothHandler.setOnReceivedDataListener(this);
    }

    public void setOnReceivedDataListener(BluetoothHandler.OnReceivedDataListener onReceivedDataListener) {
        this.onReceivedDataListener = onReceivedDataListener;
    }

    @Override
    public void onReceivedData(byte[] data) {
        onReceivedDataListener.onReceivedData(data);
    }
}
