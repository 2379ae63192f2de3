/*
 * Replacement for the printer SDK's serial port: opens the device path (e.g. /dev/ttyS1) for
 * reading and writing. Its limits, both because a tty's settings cannot be changed without
 * native code: the baud rate cannot be set, so the line keeps the speed the device already has;
 * and raw mode cannot be set, so on a tty left in its default (cooked) mode every 0x0A goes out
 * as 0D 0A, which corrupts raster images and length bytes.
 */
package com.gprinter.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort extends PortManager {
    private final String path;
    private final int baudRate;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    public SerialPort(String path, int baudRate) {
        this.path = path;
        this.baudRate = baudRate;
    }

    @Override
    public boolean openPort() {
        File device = new File(path);
        if (!device.canRead() || !device.canWrite() || baudRate <= 0) {
            return false;
        }
        try {
            outputStream = new FileOutputStream(device);
            inputStream = new FileInputStream(device);
            return true;
        } catch (IOException e) {
            closePort();
            return false;
        }
    }

    @Override
    public boolean closePort() {
        boolean wasOpen = outputStream != null;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        inputStream = null;
        outputStream = null;
        return wasOpen;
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
        return outputStream != null;
    }
}
