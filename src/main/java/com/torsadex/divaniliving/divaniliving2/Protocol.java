/*
 * Ends the receive chain of BluetoothHandler, Transmitter and Protocol. Constructing it registers
 * it on the given Transmitter, replacing that Transmitter's earlier listener. Each packet goes
 * unchanged to the listener set here, and that listener's int result is discarded.
 */
package com.torsadex.divaniliving.divaniliving2;

import android.content.Context;

//Passa ogni pacchetto del Transmitter al listener dell'Activity
public class Protocol implements BluetoothHandler.OnReceivedDataListener {

    public interface OnReceivedRightDataListener {
        int onReceivedData(byte[] data);
    }

    private OnReceivedRightDataListener onReceivedRightDataListener;

    public Protocol(Context context, Transmitter transmitter) {
        transmitter.setOnReceivedDataListener(this);
    }

    public void setOnReceivedDataListener(OnReceivedRightDataListener onReceivedRightDataListener) {
        this.onReceivedRightDataListener = onReceivedRightDataListener;
    }

    @Override
    public void onReceivedData(byte[] data) {
        onReceivedRightDataListener.onReceivedData(data);
    }
}
