/*
 * Lists bonded Bluetooth devices as JSON and runs device discovery through a receiver the caller
 * supplies. Both entry points first check the default adapter. When it is missing or off, they
 * launch the system enable request on the context, which must be an Activity, and stop.
 * searchDevicesList keeps the registered receiver and its context in fields. unregisterReceiver,
 * called at the start of each search and also open to callers, uses them to drop the previous
 * receiver before a new one is registered.
 */
package com.quanovex.gprintnew;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 蓝牙: 已配对设备列表、搜索设备
 */
@SuppressLint("MissingPermission")
public class BluetoothServer {
    /**
     * Context and receiver from the last registration. Both are set together, and a null mReceiver
     * means nothing is registered.
     */
    private Context mContext;
    private BroadcastReceiver mReceiver;

    /**
     * @return 已配对设备 {deviceName, address}; 没有时为 ["no"]; 蓝牙未打开时请求打开并返回 null
     */
    public JSONArray getBluetoothList(Context context) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            ((Activity) context).startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 10015);
            // Null tells the caller that the enable prompt was shown instead of a list. The
            // outcome reaches the Activity's onActivityResult with request code 10015.
            return null;
        }
        JSONArray list = new JSONArray();
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            JSONObject item = new JSONObject();
            item.put("deviceName", device.getName());
            item.put("address", device.getAddress());
            list.add(item);
        }
        // An empty bonded set yields ["no"], so callers can tell "none paired" apart from the null
        // returned for a disabled adapter.
        if (list.isEmpty()) {
            list.add("no");
        }
        return list;
    }

    public void searchDevicesList(Context context, BroadcastReceiver receiver) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            ((Activity) context).startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 10016);
            return;
        }
        // Drops any earlier receiver first, so repeated searches do not register a second receiver
        // on the old context.
        unregisterReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The flags overload of registerReceiver exists from API 26, and there the receiver is
        // registered as not exported; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        mContext = context;
        mReceiver = receiver;
        // A running discovery is cancelled before starting again, so the new receiver sees a fresh
        // scan from its start.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    public void cancelSearch() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Does nothing when no receiver is held. Clearing mReceiver makes a second call a no-op
     * instead of a second unregister, which Android rejects with IllegalArgumentException.
     */
    public void unregisterReceiver() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
