/*
 * Replacement for the printer SDK's Bluetooth port: an RFCOMM socket (serial-port profile)
 * to a bonded printer.
 */
package com.gprinter.io;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPort extends PortManager {
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final String mac;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    public BluetoothPort(String mac) {
        this.mac = mac;
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean openPort() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return false;
        }
        try {
            adapter.cancelDiscovery();
            socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            return true;
        } catch (IOException e) {
            closePort();
            return false;
        }
    }

    @Override
    public boolean closePort() {
        if (socket == null) {
            return false;
        }
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
        inputStream = null;
        outputStream = null;
        return true;
    }

    @Override
    public int readData(byte[] buffer) throws IOException {
        return readWithin(inputStream, buffer);
    }

    @Override
    public boolean writeDataImmediately(byte[] data) throws IOException {
        return writeTo(outputStream, data);
    }

    @Override
    public boolean getConnectStatus() {
        BluetoothSocket s = socket;
        return s != null && s.isConnected();
    }
}
