/*
 * Lets the user pick a Bluetooth device and returns the choice as the activity result. It lists
 * the bonded devices from BluetoothServer first, then appends devices found by the search
 * BluetoothServer starts with this activity's receiver. A tap stops the search and finishes with
 * RESULT_OK, carrying the row's address and deviceName extras. The names and addresses lists stay
 * aligned with the adapter rows, so a row position indexes all three.
 */
package com.quanovex.gprintnew.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.gprintnew.BluetoothServer;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙设备选择列表：先显示已配对设备，再追加搜索到的设备
 */
@SuppressLint("MissingPermission")
public class BluetoothDeviceList extends Activity {

    private BluetoothServer bluetoothServer;
    private ArrayAdapter<String> adapter;
    /**
     * addDevice appends to names, addresses and the adapter together; onItemClick relies on these
     * positions matching.
     */
    private final List<String> names = new ArrayList<>();
    private final List<String> addresses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = showList(this, "选择蓝牙设备");
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stops the search before leaving, so no more results arrive while the activity
                // finishes.
                bluetoothServer.cancelSearch();
                Intent intent = new Intent();
                intent.putExtra("address", addresses.get(position));
                // A device that reported no name comes back as an empty string, not null.
                intent.putExtra("deviceName", names.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        bluetoothServer = new BluetoothServer();
        // 已配对设备
        JSONArray bonded = bluetoothServer.getBluetoothList(this);
        // Bonded entries that are not JSON objects, or that have no address, are skipped.
        if (bonded != null) {
            for (Object item : bonded) {
                if (item instanceof JSONObject) {
                    JSONObject device = (JSONObject) item;
                    addDevice(device.getString("deviceName"), device.getString("address"));
                }
            }
        }
        // 搜索新设备
        bluetoothServer.searchDevicesList(this, receiver);
    }

    /**
     * 选择列表界面: 标题栏(颜色取自 setBackgroundColor, 默认 #2088d2)和设备列表
     */
    static ListView showList(Activity activity, String titleText) {
        // The colour comes from the launching intent's setBackgroundColor extra and goes to
        // Color.parseColor, so it must be a string that method accepts, such as #2088d2.
        String color = activity.getIntent().getStringExtra("setBackgroundColor");
        if (TextUtils.isEmpty(color)) color = "#2088d2";

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // 12 dp converted to pixels, e.g. 36 px at density 3.0.
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);

        TextView title = new TextView(activity);
        title.setText(titleText);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setPadding(pad, pad, pad, pad);
        title.setBackgroundColor(Color.parseColor(color));
        root.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ListView listView = new ListView(activity);
        root.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The built layout replaces the activity's whole content, and the list is returned for the
        // caller to fill.
        activity.setContentView(root);
        return listView;
    }

    private void addDevice(String name, String address) {
        // A device with no address is ignored, and a repeated address keeps the name that was
        // first seen.
        if (TextUtils.isEmpty(address) || addresses.contains(address)) return;
        names.add(name == null ? "" : name);
        addresses.add(address);
        // 无名称时显示地址
        adapter.add((TextUtils.isEmpty(name) ? address : name) + "\n" + address);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_FOUND is handled; any other action is ignored.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) addDevice(device.getName(), device.getAddress());
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also runs when the user leaves without choosing, so the search started in onCreate is
        // cancelled either way.
        if (bluetoothServer != null) {
            bluetoothServer.cancelSearch();
            bluetoothServer.unregisterReceiver();
        }
    }
}
