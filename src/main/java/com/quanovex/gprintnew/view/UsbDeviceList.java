/*
 * Activity that lists the attached USB devices and returns the one the user picks. Each row shows
 * the product name, or a placeholder, above the device path. A tap returns usb_name (the device
 * path) and usb_address (the product name, or empty) with RESULT_OK and closes. The list view
 * itself comes from BluetoothDeviceList.showList.
 */
package com.quanovex.gprintnew.view;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * USB 设备选择列表
 */
public class UsbDeviceList extends Activity {

    /**
     * Kept in the same order as the adapter rows, so a row position indexes the matching device.
     */
    private final List<UsbDevice> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 返回键也交回一个(空的)结果, 模块读取 usb_name 时不会遇到 null
        setResult(RESULT_CANCELED, new Intent());
        List<String> rows = new ArrayList<>();
        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                devices.add(device);
                String productName = device.getProductName();
                // getProductName may be null, so a placeholder label is shown instead.
                rows.add((productName == null ? "未知设备" : productName) + "\n" + device.getDeviceName());
            }
        }

        ListView listView = BluetoothDeviceList.showList(this, "选择USB设备");
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position matches the devices index because both lists were filled in the same
                // loop.
                UsbDevice device = devices.get(position);
                String productName = device.getProductName();
                Intent intent = new Intent();
                intent.putExtra("usb_name", device.getDeviceName());
                intent.putExtra("usb_address", productName == null ? "" : productName);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
