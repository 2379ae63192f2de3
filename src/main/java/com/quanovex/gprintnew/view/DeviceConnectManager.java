/*
 * Factory that maps each connection type to a Gprinter PortManager subtype without opening the
 * port. The USB and network ports get the stored context; the Bluetooth and serial ports do not.
 */
package com.quanovex.gprintnew.view;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.gprinter.io.BluetoothPort;
import com.gprinter.io.PortManager;
import com.gprinter.io.SerialPort;
import com.quanovex.gprintnew.IpPort;
import com.quanovex.gprintnew.UsbPortManager;

/**
 * 按连接方式创建打印机端口(未打开)
 */
public class DeviceConnectManager {
    private final Context mContext;

    public DeviceConnectManager(Context context) {
        mContext = context;
    }

    /**
     * mac is the device address, in the same form as the address field of the bonded-device list.
     */
    public PortManager BluetoothConnect(String mac) {
        return new BluetoothPort(mac);
    }

    public PortManager USBConnect(UsbDevice usbDevice, UsbManager usbManager) {
        return new UsbPortManager(mContext, usbDevice, usbManager);
    }

    public PortManager WIFIConnect(String ip, int port) {
        return new IpPort(mContext, ip, port);
    }

    public PortManager SerialPortConnect(String path, int baudRate) {
        return new SerialPort(path, baudRate);
    }
}
