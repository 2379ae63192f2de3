/*
 * Exposes printer control to a Weex JavaScript layer. JS calls connect printers over Bluetooth,
 * USB, network or serial port; send TSC, ESC, CPCL, PDF or raw byte jobs; and manage the list of
 * connected printers. Each connected printer is a JSON entry in the static listDevice array that
 * holds its live PortManager under portManager, and JS addresses it by its position, printerIndex.
 * A copy without portManager is saved in SharedPreferences under ListConnect, so the list can
 * later be restored with every entry marked disconnected. Steps that need the user (permissions,
 * enabling Bluetooth, USB grant, location settings) save the request and replay it from
 * onRequestPermissionsResult, onActivityResult, onActivityResume or a broadcast, while receivers
 * for Bluetooth, IP and USB events mark matching entries as disconnected.
 */
package com.quanovex.gprintnew;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.command.CpclCommand;
import com.gprinter.io.PortManager;
import com.quanovex.gprintnew.utils.CodeUtils;
import com.quanovex.gprintnew.view.BluetoothDeviceList;
import com.quanovex.gprintnew.view.CPCLPrint;
import com.quanovex.gprintnew.view.DeviceConnectManager;
import com.quanovex.gprintnew.view.Hex16String;
import com.quanovex.gprintnew.view.UsbDeviceList;
import com.quanovex.gprintnew.view.WifiParameterConfigDialog;
import com.quanovex.gprintnew.zxing.CustomAlertDialog;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Most fields are per-instance saved requests and callbacks kept for replay. listDevice is the
 * exception: it is static, so every instance of the module reads and mutates the same printer
 * list.
 */
public class GPrint2Pug extends WXModule {
    /**
     * Keeps the polling loop started by printerEventCallback running. It is volatile because the
     * loop thread reads it while removePrinterEventCallback and onActivityDestroy clear it from
     * other threads.
     */
    private volatile boolean isPrinterEventCallback = false;
    /**
     * Each entry holds type, deviceName, address, remark, printId, state (0 connected, 1
     * disconnected), stateMSg and portManager, plus ip/port or path/baudRate for those connection
     * types. Entries restored by getPrinterList carry no portManager until the printer is
     * connected again.
     */
    private static JSONArray listDevice = new JSONArray();
    /**
     * The last options given to connectPrinter. connectDevice is replayed with them after
     * Bluetooth is enabled (request 20023), after permission request 1001 is granted, and after a
     * USB permission broadcast.
     */
    private JSONObject printerJson;
    /**
     * Set by pairedDevices and read by getDev, which may run later from onRequestPermissionsResult
     * with request code 1003.
     */
    private JSCallback pairedDevicesCallback;
    /**
     * Replaced on every getDev and searchDev call, so cancelSearch and the discovery-finished
     * branch act on the most recent instance only.
     */
    private BluetoothServer bluetoothServer;
    /**
     * Kept alive across the several discovery events, and reused by onActivityResume when it
     * replays searchDevices after the location settings screen.
     */
    private JSCallback searchDevicesCallback;
    /**
     * Accumulates every new device found in the current discovery. The whole array is sent to JS
     * each time one device is added.
     */
    private JSONArray addDevices;
    /**
     * Device names already reported in the current discovery; searchDev resets it before each
     * search.
     */
    private JSONArray iscontains;

    /**
     * Created lazily on the first connectDevice run with the Weex context. It then builds the
     * PortManager for every connection type.
     */
    private DeviceConnectManager deviceConnectManager;
    private JSCallback connectCallback;
    /**
     * Replaced on each printerEventCallback call. The polling thread reads this field on every
     * message, so the newest callback receives later data.
     */
    private JSCallback mPrinterEventCallback;

    /**
     * printIds whose openPort call is still in progress. A second connect for the same printer
     * during that time gets code 2 instead of opening another port.
     */
    private JSONArray connectStateArray = new JSONArray();

    /**
     * One throttle flag shared by writePDFToCpcl, writePDFToEsc and writePDFToTsc. Any of them
     * called within 500 ms of another is ignored.
     */
    private boolean isprint = false;
    /**
     * Together with BluetoothOpt, this holds the openBluetoothSelect request. It is replayed after
     * the enable-Bluetooth activity, after permission request REQUEST_PE, or after returning from
     * location settings, and it receives the chosen device.
     */
    private JSCallback bluetoothCallback;
    /**
     * Registered at most once by setConfig, and unregistered in onActivityDestroy.
     */
    private BleListenerReceiver bleListenerReceiver;
    private JSONObject BluetoothOpt;
    /**
     * Set by setDisableDialog. When true and location is off, no dialog is shown; JS gets code
     * "-101" and the Bluetooth operation still goes on.
     */
    private boolean locationShow = false;
    /**
     * Tells onActivityResume which call to replay after location settings: 0 replays
     * searchDevices, 1 replays openBluetoothSelect.
     */
    private int showType = 0;
    //注册广播搜索蓝牙设备
    private final BroadcastReceiver mFindBlueToothReceiver = new BroadcastReceiver() {
        // Turns discovery broadcasts into JS events on searchDevicesCallback. Codes here are
        // strings: "1" when discovery starts, "0" with the growing device list while searching,
        // and "2" when it ends.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only devices that are not bonded, have a name, and whose name is not yet in
                // iscontains are reported; pairedDevices lists bonded ones. iscontains is seeded
                // with "a" by searchDev, so a device named exactly "a" is treated as already seen.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED
                        && null != device.getName() && (!iscontains.contains(device.getName()))) {
                    iscontains.add(device.getName());
                    JSONObject deviceInfo = new JSONObject();
                    deviceInfo.put("deviceName", device.getName());
                    deviceInfo.put("address", device.getAddress());
                    device.getUuids();
                    addDevices.add(deviceInfo);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", "0");
                    jsonObject.put("msg", "搜索中");
                    jsonObject.put("list", addDevices);
                    // invokeAndKeepAlive keeps the callback usable, so each newly found device
                    // produces another message carrying the full list so far.
                    searchDevicesCallback.invokeAndKeepAlive(jsonObject);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "2");
                jsonObject.put("msg", "搜索结束");
                // The receiver is unregistered before the final message, so nothing else from this
                // discovery reaches JS.
                bluetoothServer.unregisterReceiver();
                searchDevicesCallback.invokeAndKeepAlive(jsonObject);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "1");
                jsonObject.put("msg", "开始搜索");
                searchDevicesCallback.invokeAndKeepAlive(jsonObject);
            }
        }
    };

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_PRIVILEGED,
            Manifest.permission.BLUETOOTH_ADVERTISE
    };

    /**
     * checkPermissions requests this whole group, although it only checks BLUETOOTH_SCAN (or
     * BLUETOOTH below Android 12) and ACCESS_COARSE_LOCATION to decide whether to ask.
     */
    private static String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_PRIVILEGED,
            Manifest.permission.BLUETOOTH_ADVERTISE

    };

    /**
     * Saves the options and callback so later events can replay the connection. It also stores the
     * context in the static mContext, which the static UdbPermissionReceiver needs to send its
     * relay broadcast.
     */
    @JSMethod(uiThread = false)
    public void connectPrinter(JSONObject options, JSCallback callback) {
        this.printerJson = options;
        this.connectCallback = callback;
        mContext = mWXSDKInstance.getContext();
        connectDevice(printerJson, connectCallback);
    }

    /**
     * Runs one connection attempt on the ThreadPool. It chooses a transport from opt.type, derives
     * a printId hash that identifies the printer, opens the port, then inserts or replaces the
     * listDevice entry and saves the list. Results use invokeAndKeepAlive: 0 connected, 1 failed,
     * 2 already connecting, 3 bad options, 4 Bluetooth permission missing.
     */
    private void connectDevice(final JSONObject opt, final JSCallback callback) {
        ThreadPool threadPool = ThreadPool.getInstantiation();
        threadPool.addTask(new Runnable() {
            @Override
            public void run() {
                String type = opt.getString("type");
                // Empty or missing deviceName and remark become "" so the stored entry never holds
                // null for them; port and baudRate default to 0 when absent.
                String deviceName = TextUtils.isEmpty(opt.getString("deviceName")) ? "" : opt.getString("deviceName");
                String address = opt.getString("address");
                String ip = opt.getString("ip");
                int port = opt.getIntValue("port");
                String path = opt.getString("path");
                int baudRate = opt.getIntValue("baudRate");
                String remark = TextUtils.isEmpty(opt.getString("remark")) ? "" : opt.getString("remark");
                PortManager ptManager = null;
                if (deviceConnectManager == null) {
                    deviceConnectManager = new DeviceConnectManager(mWXSDKInstance.getContext());
                }
                JSONObject deviceInfo = new JSONObject();
                String printId = "";
                deviceInfo.put("type", type);
                deviceInfo.put("deviceName", deviceName);
                deviceInfo.put("address", address);
                deviceInfo.put("remark", remark);
                // The Bluetooth branch needs a non-empty address. A missing type would fail here
                // on the equals call before any callback.
                if (type.equals("bluetooth") && !TextUtils.isEmpty(address)) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // With no adapter or Bluetooth off, the user is asked to enable it under
                    // request 20023 and the task ends without a callback. onActivityResult replays
                    // connectDevice with the saved options if the user agrees.
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(enableBluetooth, 20023);
                        return;
                    }
                    if (bluetoothAdapter.isEnabled()) {
                        // On Android 10+ a missing permission returns code 4, and checkPermissions
                        // has already asked for it with code 1001; a later grant replays
                        // connectDevice from onRequestPermissionsResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            boolean result = checkPermissions(1001);
                            if (!result) {
                                JSONObject errorInfo = new JSONObject();
                                errorInfo.put("code", 4);
                                errorInfo.put("msg", "蓝牙权限受限,无法连接打印机,请检查是否允许了相关权限");
                                callback.invokeAndKeepAlive(errorInfo);
                                return;
                            }
                        }
                        // The Bluetooth state listener is registered before connecting, so an
                        // adapter-off or ACL disconnect can mark this entry disconnected later.
                        setConfig();
                        // Bluetooth printers are identified by the MD5 of their MAC address, so
                        // reconnecting the same device yields the same printId and replaces its
                        // entry.
                        printId = getMD5String(address);
                        ptManager = deviceConnectManager.BluetoothConnect(address);
                    }
                } else if (type.equals("usb") && !TextUtils.isEmpty(address)) {
                    // Both the relay actions sent by UdbPermissionReceiver and the system detach
                    // action are handled by usbReceiver.
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("com.android.example.USB_PERMISSION");
                    intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                    intentFilter.addAction("android.hardware.usb.action.USB_STATE");
                    intentFilter.addAction("android.hardware.usb.action.UdbPermissionReceiver");
                    // Registered once per module instance; onActivityDestroy unregisters it and
                    // clears the field.
                    if (usbreceiver == null) {
                        usbreceiver = new usbReceiver();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mWXSDKInstance.getContext().registerReceiver(usbreceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            mWXSDKInstance.getContext().registerReceiver(usbreceiver, intentFilter);
                        }
                    }
                    // For USB the address is the device name. The detach handler hashes
                    // UsbDevice.getDeviceName() and compares it with this printId.
                    printId = getMD5String(address);
                    usbDevice = Utils.getUsbDeviceFromName(mWXSDKInstance.getContext(), address);
                    usbManager = (UsbManager) mWXSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
                    // An unknown device name or no USB service gives code 1 straight away.
                    if (usbManager == null || usbDevice == null) {
                        JSONObject usbObject = new JSONObject();
                        usbObject.put("code", 1);
                        usbObject.put("msg", "打印机连接失败");
                        callback.invokeAndKeepAlive(usbObject);
                        return;
                    }
                    // Without permission the connect runs in two passes. This pass asks the user
                    // and returns. When permission is granted, usbReceiver calls connectDevice
                    // again with the saved options, and that pass takes the USBConnect branch.
                    if (!usbManager.hasPermission(usbDevice)) {
                        // The PendingIntent targets the static receiver. FLAG_MUTABLE lets the
                        // system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the intent.
                        Intent permissionIntent = new Intent(mWXSDKInstance.getContext(), GPrint2Pug.UdbPermissionReceiver.class);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(mWXSDKInstance.getContext(), 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
                        usbManager.requestPermission(usbDevice, pendingIntent);
                        return;
                    } else {
                        ptManager = deviceConnectManager.USBConnect(usbDevice, usbManager);
                    }
                } else if (type.equals("ip") && !TextUtils.isEmpty(ip) && port > 0) {
                    setConfig();
                    printId = getMD5String(ip + port);
                    deviceInfo.put("ip", ip);
                    deviceInfo.put("port", port);
                    ptManager = deviceConnectManager.WIFIConnect(ip, port);
                } else if (type.equals("serialport") && !TextUtils.isEmpty(path) && baudRate > 0) {
                    printId = getMD5String(path + baudRate);
                    deviceInfo.put("path", path);
                    deviceInfo.put("baudRate", baudRate);
                    ptManager = deviceConnectManager.SerialPortConnect(path, baudRate);
                } else {
                    JSONObject errorInfo = new JSONObject();
                    errorInfo.put("code", 3);
                    errorInfo.put("msg", "传入的参数有误,请检查每项参数是否填写正确");
                    callback.invokeAndKeepAlive(errorInfo);
                    return;
                }
                // printId is added before the blocking openPort and removed right after it, so
                // this guard only covers attempts that overlap in time.
                if (connectStateArray.contains(printId)) {
                    JSONObject connectInfo = new JSONObject();
                    connectInfo.put("code", 2);
                    connectInfo.put("msg", "打印机连接中请稍等,不要重复操作");
                    callback.invokeAndKeepAlive(connectInfo);
                    return;
                }
                connectStateArray.add(printId);

                // openPort blocks this pool thread until the port opens or fails. The in-progress
                // mark is dropped whatever the outcome.
                boolean openPort = ptManager.openPort();
                connectStateArray.remove(printId);
                if (openPort) {
                    deviceInfo.put("state", 0);
                    deviceInfo.put("stateMSg", "已连接");
                    // Looks for an existing entry with the same printId. Reconnecting replaces
                    // that entry in place, so the printer keeps its printerIndex; for example, a
                    // restored disconnected entry at index 2 stays at 2.
                    boolean isPort = false;
                    int portIndex = 0;
                    for (int v = 0; v < listDevice.size(); v++) {
                        JSONObject printer = listDevice.getJSONObject(v);
                        if (printer.getString("printId").equals(printId)) {
                            portIndex = v;
                            isPort = true;
                        }
                    }
                    deviceInfo.put("printId", printId);
                    // The live PortManager is stored in the JSON entry itself; every later print,
                    // close and poll call fetches it from here.
                    deviceInfo.put("portManager", ptManager);
                    if (!isPort) {
                        listDevice.add(deviceInfo);
                    } else {
                        listDevice.set(portIndex, deviceInfo);
                    }
                    JSONObject info = new JSONObject();
                    info.put("code", 0);
                    info.put("msg", "打印机连接成功");
                    callback.invokeAndKeepAlive(info);
                    // For network connections the port is cast to IpPort and started, after JS has
                    // been told the connection succeeded.
                    if (type.equals("ip")) {
                        ((IpPort) ptManager).start();
                    }
                    // Copies every entry without its portManager key and saves the copy as
                    // ListConnect, which getPrinterList reads back when listDevice is empty.
                    JSONArray listArray = new JSONArray();
                    for (int i = 0; i < listDevice.size(); i++) {
                        JSONObject jsonObject = listDevice.getJSONObject(i);
                        Set<String> str = jsonObject.keySet();
                        Iterator<String> it = str.iterator();
                        JSONObject obj = new JSONObject();
                        while (it.hasNext()) {
                            String key = it.next().toString();
                            if (!key.equals("portManager")) {
                                obj.put(key, jsonObject.get(key));
                            }
                        }
                        listArray.add(obj);
                    }
                    SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).putString(listArray.toJSONString(), "ListConnect");
                } else {
                    JSONObject info = new JSONObject();
                    info.put("code", 1);
                    info.put("msg", "打印机连接失败");
                    callback.invokeAndKeepAlive(info);
                }
            }
        });
    }

    /**
     * Hex MD5 of the string's default-charset bytes, used as printId. BigInteger drops leading
     * zero digits, so a digest starting with byte 0x0A gives 31 characters; every caller hashes
     * the same way, so comparisons still line up. It returns null if hashing throws.
     */
    private static String getMD5String(String str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str.getBytes());
            return new BigInteger(1, messageDigest.digest()).toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends a structured job built from opt to the printer at printerIndex. A non-empty TSC field
     * selects the TSC builder; ESC is used only when TSC is empty. When both are empty nothing
     * runs and no callback is made.
     */
    @JSMethod(uiThread = false)
    public void printer(final JSONObject opt, final JSCallback callback) {
        final int printerIndex = opt.getIntValue("printerIndex");
        final String ESC = opt.getString("ESC");
        final String TSC = opt.getString("TSC");
        if (!TextUtils.isEmpty(TSC)) {
            ThreadPool threadPool = ThreadPool.getInstantiation();
            threadPool.addTask(new Runnable() {
                @Override
                public void run() {
                    if (opt != null) {
                        PortManager ptManager = null;
                        JSONObject printerObj = new JSONObject();
                        // An entry without a live PortManager, such as one restored from storage,
                        // is reported as disconnected with code 2.
                        if (listDevice.size() > 0 && printerIndex < listDevice.size()) {// 当前连接列表大于0
                            printerObj = listDevice.getJSONObject(printerIndex);
                            Object obj = printerObj.get("portManager");
                            if (obj instanceof PortManager) {
                                ptManager = (PortManager) printerObj.get("portManager");
                            } else {
                                JSONObject printObj = new JSONObject();
                                printObj.put("code", 2);
                                printObj.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                                callback.invokeAndKeepAlive(printObj);
                                return;
                            }
                        }
                        // If printerIndex is out of range, ptManager stays null and this TSC task
                        // finishes without any callback.
                        if (ptManager != null) {
                            // Bluetooth entries are checked through the live port status. Other
                            // types rely on the stored state, which the close methods and the IP
                            // and USB receivers set to 1.
                            if (printerObj.getString("type").equals("bluetooth")) {
                                if (!ptManager.getConnectStatus()) {
                                    JSONObject printObj = new JSONObject();
                                    printObj.put("code", 2);
                                    printObj.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                                    callback.invokeAndKeepAlive(printObj);
                                    return;
                                }
                            } else {
                                if (printerObj.getIntValue("state") == 1) {
                                    JSONObject printObj = new JSONObject();
                                    printObj.put("code", 2);
                                    printObj.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                                    callback.invokeAndKeepAlive(printObj);
                                    return;
                                }
                            }
                            // TSCPrint.setPrinter turns opt into a list of complete byte jobs,
                            // each a Vector<Byte>, which are written in order.
                            JSONArray messageArray = TSCPrint.setPrinter(opt);
                            for (int i = 0; i < messageArray.size(); i++) {
                                Vector<Byte> messVector = (Vector<Byte>) messageArray.get(i);
                                JSONObject printObj = new JSONObject();
                                if (ptManager != null) {
                                    try {
                                        // Each job that is accepted gets its own code 0 message. A
                                        // false write gives code 1 and stops the remaining jobs;
                                        // an IOException gives code 3 and moves on to the next
                                        // job.
                                        boolean isConnect = ptManager.writeDataImmediately(messVector);
                                        if (isConnect) {
                                            printObj.put("code", 0);
                                            printObj.put("msg", "打印完成");
                                            callback.invokeAndKeepAlive(printObj);
                                        } else {
                                            printObj.put("code", 1);
                                            printObj.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                                            callback.invokeAndKeepAlive(printObj);
                                            return;
                                        }
                                    } catch (IOException e) {
                                        printObj.put("code", 3);
                                        printObj.put("msg", "打印失败,检查打印机是否断开了");
                                        callback.invokeAndKeepAlive(printObj);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        } else if (!TextUtils.isEmpty(ESC)) {
            // The ESC path follows the same lookup and state checks as the TSC path, except that
            // an out-of-range index here reports code 2 instead of staying silent.
            ThreadPool threadPool = ThreadPool.getInstantiation();
            threadPool.addTask(new Runnable() {
                @Override
                public void run() {
                    if (opt != null) {
                        PortManager ptManager = null;
                        JSONObject printerObj = new JSONObject();
                        if (listDevice.size() > 0 && printerIndex < listDevice.size()) {// 当前连接列表大于0
                            printerObj = listDevice.getJSONObject(printerIndex);
                            Object obj = printerObj.get("portManager");
                            if (obj instanceof PortManager) {
                                ptManager = (PortManager) printerObj.get("portManager");
                            } else {
                                JSONObject printObj = new JSONObject();
                                printObj.put("code", 2);
                                printObj.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                                callback.invokeAndKeepAlive(printObj);
                                return;
                            }
                        }
                        if (ptManager == null) {
                            JSONObject printObj = new JSONObject();
                            printObj.put("code", 2);
                            printObj.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                            callback.invokeAndKeepAlive(printObj);
                            return;
                        }
                        if (printerObj.getString("type").equals("bluetooth")) {
                            if (!ptManager.getConnectStatus()) {
                                JSONObject printObj = new JSONObject();
                                printObj.put("code", 2);
                                printObj.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                                callback.invokeAndKeepAlive(printObj);
                                return;
                            }
                        } else {
                            if (printerObj.getIntValue("state") == 1) {
                                JSONObject printObj = new JSONObject();
                                printObj.put("code", 2);
                                printObj.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                                callback.invokeAndKeepAlive(printObj);
                                return;
                            }
                        }
                        // POSXPrint.setPrinter returns groups; each group is a Vector of byte[]
                        // chunks written one after another.
                        JSONArray msgArray = POSXPrint.setPrinter(opt, mWXSDKInstance.getContext());
                        for (int i = 0; i < msgArray.size(); i++) {
                            Vector vector = (Vector) msgArray.get(i);
                            JSONObject printObj = new JSONObject();
                            try {
                                // A group reports code 0 only after its last chunk is accepted. A
                                // refused chunk reports code 1 and ends the whole job; for
                                // example, with 3 chunks, success is sent once at j == 2.
                                for (int j = 0; j < vector.size(); j++) {
                                    boolean isConnect = ptManager.writeDataImmediately((byte[]) vector.get(j));
                                    if (isConnect && j == (vector.size() - 1)) {
                                        printObj.put("code", 0);
                                        printObj.put("msg", "打印完成");
                                        callback.invokeAndKeepAlive(printObj);
                                    } else {
                                        if (!isConnect) {
                                            printObj.put("code", 1);
                                            printObj.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                                            callback.invokeAndKeepAlive(printObj);
                                            return;
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                // An IOException abandons the rest of this group with code 3, and
                                // the loop continues with the next group.
                                printObj.put("code", 3);
                                printObj.put("msg", "打印失败,检查打印机是否断开了");
                                callback.invokeAndKeepAlive(printObj);
                            }
                        }

                    }
                }
            });
        }

    }

    /**
     * 从连接列表中移除所有打印机
     */
    @JSMethod(uiThread = false)
    public void removeAllPrinter(JSCallback callback) {
        // Closes every live port, empties listDevice and saves an empty ListConnect, so
        // getPrinterList has nothing to restore afterwards. Uses invoke, so the callback gets
        // exactly one message.
        if (listDevice.size() > 0) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < listDevice.size(); i++) {
                JSONObject printer = listDevice.getJSONObject(i);
                Object obj = printer.get("portManager");
                if (obj instanceof PortManager) {
                    ((PortManager) printer.get("portManager")).closePort();
                }
            }
            listDevice.clear();
            JSONObject msg = new JSONObject();
            msg.put("code", 0);
            // list is never filled, so JS always receives an empty array here.
            msg.put("list", list);
            msg.put("msg", "打印机已全部移除");
            callback.invoke(msg);

            SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).putString(new JSONArray().toJSONString(), "ListConnect");
        } else {
            JSONObject msg = new JSONObject();
            msg.put("code", 1);
            msg.put("msg", "没有可用的打印设备");
            callback.invoke(msg);
        }

    }

    /**
     * 从连接列表中移除某台打印机
     */
    @JSMethod(uiThread = false)
    public void removePrinter(JSONObject opt, JSCallback callback) {
        // Closes and removes one printer. Entries after it shift down by one: removing index 1
        // from three printers moves the old index 2 to index 1, so JS must refresh the indexes it
        // holds.
        int printerIndex = opt.getIntValue("printerIndex");
        if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
            JSONObject printer = listDevice.getJSONObject(printerIndex);
            Object obj = printer.get("portManager");
            if (obj instanceof PortManager) {
                ((PortManager) printer.get("portManager")).closePort();
            }
            listDevice.remove(printerIndex);
            JSONObject msg = new JSONObject();
            msg.put("code", 0);
            msg.put("printerIndex", printerIndex);
            msg.put("msg", "打印机移除成功");
            callback.invoke(msg);
            // Saves the shortened list without portManager objects, so a later restore matches
            // what is in memory now.
            JSONArray listArray = new JSONArray();
            for (int i = 0; i < listDevice.size(); i++) {
                JSONObject jsonObject = listDevice.getJSONObject(i);
                Set<String> str = jsonObject.keySet();
                Iterator<String> it = str.iterator();
                JSONObject obj1 = new JSONObject();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    if (!key.equals("portManager")) {
                        obj1.put(key, jsonObject.get(key));
                    }
                }
                listArray.add(obj1);
            }
            SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).putString(listArray.toJSONString(), "ListConnect");
        } else {
            JSONObject msg = new JSONObject();
            msg.put("code", 1);
            msg.put("msg", "没有可用的打印设备");
            callback.invoke(msg);
        }
    }

    /**
     * 更新某台打印机备注
     */
    @JSMethod(uiThread = false)
    public void updateRemark(JSONObject opt, JSCallback callback) {
        // Changes only the remark of one entry in memory and in the saved list; the connection
        // itself is not touched.
        int printerIndex = opt.getIntValue("printerIndex");
        String remark = opt.getString("remark");
        if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
            JSONObject printer = listDevice.getJSONObject(printerIndex);
            printer.put("remark", remark);
            JSONObject msg = new JSONObject();
            msg.put("code", 0);
            msg.put("printerIndex", printerIndex);
            msg.put("msg", "更新备注成功");
            callback.invoke(msg);
            JSONArray listArray = new JSONArray();
            for (int i = 0; i < listDevice.size(); i++) {
                JSONObject jsonObject = listDevice.getJSONObject(i);
                Set<String> str = jsonObject.keySet();
                Iterator<String> it = str.iterator();
                JSONObject obj1 = new JSONObject();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    if (!key.equals("portManager")) {
                        obj1.put(key, jsonObject.get(key));
                    }
                }
                listArray.add(obj1);
            }
            SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).putString(listArray.toJSONString(), "ListConnect");
        } else {
            JSONObject msg = new JSONObject();
            msg.put("code", 1);
            msg.put("msg", "没有可用的打印设备");
            callback.invoke(msg);
        }
    }

    /**
     * 断开全部打印机
     */
    @JSMethod(uiThread = false)
    public void closeAllPrinter(JSCallback callback) {
        // Closes every port but keeps all entries and their PortManager objects, marking them
        // state 1. Nothing is saved, and printers can be reconnected by connectPrinter at the same
        // index.
        if (listDevice.size() > 0) {
            for (int i = 0; i < listDevice.size(); i++) {
                JSONObject printer = listDevice.getJSONObject(i);
                Object obj = printer.get("portManager");
                if (obj instanceof PortManager) {
                    ((PortManager) printer.get("portManager")).closePort();
                }
                // State 1 makes the print methods refuse non-Bluetooth entries with code 2;
                // Bluetooth entries are judged by the closed port's own status.
                printer.put("state", 1);
                printer.put("stateMSg", "已断开");
            }
            JSONObject msg = new JSONObject();
            msg.put("code", 0);
            msg.put("msg", "打印机已全部断开");
            callback.invoke(msg);
        } else {
            JSONObject msg = new JSONObject();
            msg.put("code", 1);
            msg.put("msg", "没有可用的打印设备");
            callback.invoke(msg);
        }

    }

    /**
     * 断开某台打印机
     */
    @JSMethod(uiThread = false)
    public void closePrinter(JSONObject opt, JSCallback callback) {
        // Same as closeAllPrinter for a single index: the port is closed and the entry stays,
        // marked state 1.
        int printerIndex = opt.getIntValue("printerIndex");
        if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
            JSONObject printer = listDevice.getJSONObject(printerIndex);
            Object obj = printer.get("portManager");
            if (obj instanceof PortManager) {
                ((PortManager) printer.get("portManager")).closePort();
            }
            printer.put("state", 1);
            printer.put("stateMSg", "已断开");
            JSONObject msg = new JSONObject();
            msg.put("code", 0);
            msg.put("printerIndex", printerIndex);
            msg.put("msg", "打印机断开成功");
            callback.invoke(msg);
        } else {
            JSONObject msg = new JSONObject();
            msg.put("code", 1);
            msg.put("msg", "没有可用的打印设备");
            callback.invoke(msg);
        }
    }

    /**
     * 查询打印机连接状态
     */
    @JSMethod(uiThread = false)
    public void getPrinterState(JSONObject opt, JSCallback callback) {
        // Reports code 0 (connected) or 1 (disconnected) for one printer. An out-of-range
        // printerIndex produces no callback at all.
        int printerIndex = opt.getIntValue("printerIndex");
        boolean printerState = false;
        if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
            JSONObject printer = listDevice.getJSONObject(printerIndex);
            Object obj = printer.get("portManager");
            if (obj instanceof PortManager) {
                printerState = ((PortManager) printer.get("portManager")).getConnectStatus();
            }
            // USB and IP entries are judged by the stored state flag. Bluetooth and serial-port
            // entries use the PortManager status, which is false when no PortManager is stored.
            if (printer.getString("type").equals("usb") || printer.getString("type").equals("ip")) {
                if (printer.getIntValue("state") == 0) {
                    JSONObject msg = new JSONObject();
                    msg.put("code", 0);
                    msg.put("printerIndex", printerIndex);
                    msg.put("msg", "打印机已连接");
                    callback.invoke(msg);
                } else {
                    JSONObject msg = new JSONObject();
                    msg.put("code", 1);
                    msg.put("printerIndex", printerIndex);
                    msg.put("msg", "打印机已断开");
                    callback.invoke(msg);
                }
            } else {
                if (printerState) {
                    JSONObject msg = new JSONObject();
                    msg.put("code", 0);
                    msg.put("printerIndex", printerIndex);
                    msg.put("msg", "打印机已连接");
                    callback.invoke(msg);
                } else {
                    JSONObject msg = new JSONObject();
                    msg.put("code", 1);
                    msg.put("printerIndex", printerIndex);
                    msg.put("msg", "打印机已断开");
                    callback.invoke(msg);
                }
            }

        }

    }

    /**
     * 查询已连接的打印机列表
     */
    @JSMethod(uiThread = false)
    public void getPrinterList(JSCallback callback) {
        // Returns a plain copy of each entry with a freshly computed state. When the in-memory
        // list is empty, it rebuilds the list from the saved ListConnect data instead.
        if (listDevice.size() > 0) {
            JSONArray connectList = new JSONArray();
            for (int i = 0; i < listDevice.size(); i++) {
                JSONObject printer = listDevice.getJSONObject(i);
                JSONObject json = new JSONObject();
                // All fields are read as strings, so port and baudRate reach JS as text, and keys
                // missing for a transport come out null.
                json.put("type", printer.getString("type"));
                json.put("deviceName", printer.getString("deviceName"));
                json.put("address", printer.getString("address"));
                json.put("ip", printer.getString("ip"));
                json.put("port", printer.getString("port"));
                json.put("path", printer.getString("path"));
                json.put("baudRate", printer.getString("baudRate"));
                json.put("printId", printer.getString("printId"));
                json.put("printerIndex", i);
                json.put("remark", printer.getString("remark"));
                boolean printerState = false;
                // Only Bluetooth entries use the live port status here; every other type uses the
                // stored state flag.
                if (printer.getString("type").equals("bluetooth")) {
                    Object obj = printer.get("portManager");
                    if (obj != null && obj instanceof PortManager) {
                        printerState = ((PortManager) printer.get("portManager")).getConnectStatus();
                    }
                } else {
                    if (printer.getIntValue("state") == 0) {
                        printerState = true;
                    }
                }
                if (printerState) {
                    json.put("state", 0);
                    json.put("stateMSg", "已连接");
                } else {
                    json.put("state", 1);
                    json.put("stateMSg", "已断开");
                }
                connectList.add(json);
            }
            if (connectList.size() > 0) {
                JSONObject msg = new JSONObject();
                msg.put("code", 0);
                msg.put("list", connectList);
                msg.put("msg", "打印设备列表");
                callback.invoke(msg);
            } else {
                JSONObject msg = new JSONObject();
                msg.put("code", 1);
                msg.put("list", connectList);
                msg.put("msg", "列表中没有可用的打印设备");
                callback.invoke(msg);
            }
        } else {
            // With nothing in memory, the saved list is parsed and every entry is marked state 1,
            // since no ports exist yet.
            String list = SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).getString("", "ListConnect");
            if (!TextUtils.isEmpty(list)) {
                JSONArray listLocal = JSONArray.parseArray(list);
                JSONArray connectList = new JSONArray();
                for (int i = 0; i < listLocal.size(); i++) {
                    JSONObject printer = listLocal.getJSONObject(i);
                    JSONObject json = new JSONObject();
                    json.put("type", printer.getString("type"));
                    json.put("deviceName", printer.getString("deviceName"));
                    json.put("address", printer.getString("address"));
                    json.put("ip", printer.getString("ip"));
                    json.put("port", printer.getString("port"));
                    json.put("path", printer.getString("path"));
                    json.put("baudRate", printer.getString("baudRate"));
                    json.put("printId", printer.getString("printId"));
                    json.put("printerIndex", i);
                    json.put("state", 1);
                    json.put("stateMSg", "已断开");
                    json.put("remark", printer.getString("remark"));
                    connectList.add(json);
                }
                // The restored copies replace listDevice without any PortManager, so printing to
                // them gives code 2 until connectPrinter reconnects the same printId and replaces
                // the entry at its index.
                listDevice = connectList;
                if (connectList.size() > 0) {

                    JSONObject msg = new JSONObject();
                    msg.put("code", 0);
                    msg.put("list", connectList);
                    msg.put("msg", "打印设备列表");
                    callback.invoke(msg);
                } else {
                    JSONObject msg = new JSONObject();
                    msg.put("code", 1);
                    msg.put("list", new JSONArray());
                    msg.put("msg", "列表中没有可用的打印设备");
                    callback.invoke(msg);
                }
            } else {
                JSONObject msg = new JSONObject();
                msg.put("code", 1);
                msg.put("list", new JSONArray());
                msg.put("msg", "列表中没有可用的打印设备");
                callback.invoke(msg);
            }
        }

    }

    /**
     * 打印机返回监听事件
     */
    @JSMethod(uiThread = false)
    public void printerEventCallback(JSCallback callback) {
        // Starts one background loop that reads from every stored port and forwards any reply to
        // JS. Later calls only swap the callback; removePrinterEventCallback stops the loop.
        this.mPrinterEventCallback = callback;
        // 监听线程已在运行时只更新回调
        if (isPrinterEventCallback) {
            return;
        }
        // Set before the thread starts, so an immediate second call sees the loop as running and
        // only swaps the callback.
        isPrinterEventCallback = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Keeps cycling through all entries until the flag is cleared, reading each port
                // in turn.
                while (isPrinterEventCallback) {
                    if (listDevice.size() > 0) {
                        for (int i = 0; i < listDevice.size(); i++) {
                            JSONObject printer = listDevice.getJSONObject(i);
                            if (printer.get("portManager") != null && printer.get("portManager") instanceof PortManager) {
                                PortManager ptManager = (PortManager) printer.get("portManager");
                                // 监听读取
                                try {
                                    byte[] buffer = new byte[1024];
                                    int length = ptManager.readData(buffer);
                                    // Only reads of 1 to 1023 bytes are forwarded. A read that
                                    // fills all 1024 bytes, or returns 0 or less, sends nothing.
                                    if (length > 0 && length < 1024) {
                                        // Bytes are decoded with the platform default charset and
                                        // sent with the index of the printer they came from.
                                        String value = new String(buffer, 0, length);
                                        JSONObject msg = new JSONObject();
                                        msg.put("printerIndex", i);
                                        msg.put("msg", value);
                                        if (mPrinterEventCallback != null) {
                                            mPrinterEventCallback.invokeAndKeepAlive(msg);
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }

    @JSMethod(uiThread = false)
    public void removePrinterEventCallback() {
        // The loop thread ends after finishing its current pass. A later printerEventCallback call
        // then starts a new thread.
        isPrinterEventCallback = false;
    }

    @JSMethod(uiThread = false)
    public void writeCommand(final JSONObject opt, final JSCallback callback) {
        // Sends raw bytes on a new thread. cmdList is an array of number arrays, and each inner
        // array becomes one write; for example, [[1,2],[3]] writes 2 bytes and then 1 byte.
        final int printerIndex = opt.getIntValue("printerIndex");
        final JSONArray cmdList = opt.getJSONArray("cmdList");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
                    JSONObject printer = listDevice.getJSONObject(printerIndex);
                    if (printer.get("portManager") != null && printer.get("portManager") instanceof PortManager) {
                        PortManager ptManager = (PortManager) printer.get("portManager");
                        try {
                            for (int i = 0; i < cmdList.size(); i++) {
                                JSONArray cmdArray = cmdList.getJSONArray(i);
                                byte[] cmd = new byte[cmdArray.size()];
                                for (int j = 0; j < cmdArray.size(); j++) {
                                    cmd[j] = cmdArray.getByteValue(j);
                                }
                                // The boolean result of each write is not checked; only an
                                // IOException turns the outcome into the failure string.
                                ptManager.writeDataImmediately(cmd);
                            }
                            // A single success string is sent after all commands. An entry without
                            // a PortManager produces no callback.
                            callback.invokeAndKeepAlive("命令发送成功:OK");
                        } catch (IOException e) {
                            e.printStackTrace();
                            callback.invokeAndKeepAlive("命令发送失败:Erorr");
                        }
                    }
                } else {
                    callback.invokeAndKeepAlive("命令发送失败:Erorr");
                }
            }
        }).start();
    }

    /**
     * 获取获取USB设备列表
     */
    @JSMethod(uiThread = false)
    public void getUsbDeviceList(JSCallback callback) {
        // Lists every attached USB device, not only printers, with name, product name, vendor,
        // device and product ids. deviceName is the value connectPrinter expects as address for
        // type usb.
        UsbManager usbManager = (UsbManager) mWXSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = usbList.values().iterator();

        if (usbList.size() > 0) {
            JSONObject msg = new JSONObject();
            msg.put("code", 0);
            msg.put("msg", "USB设备列表");
            JSONArray jsonArray = new JSONArray();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                String deviceName = device.getDeviceName();
                String productName = TextUtils.isEmpty(device.getProductName()) ? "" : device.getProductName();
                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("deviceName", deviceName);
                deviceInfo.put("productName", productName);
                deviceInfo.put("vendorId", device.getVendorId());
                deviceInfo.put("deviceId", device.getDeviceId());
                deviceInfo.put("productId", device.getProductId());
                // UsbDevice.getVersion exists from API 23 only, so older devices omit the version
                // key.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String version = TextUtils.isEmpty(device.getVersion()) ? "" : device.getVersion();
                    deviceInfo.put("version", version);
                }
                jsonArray.add(deviceInfo);
            }
            msg.put("list", jsonArray);
            callback.invoke(msg);
        } else {
            JSONObject msg = new JSONObject();
            msg.put("code", 1);
            msg.put("msg", "没有USB设备");
            callback.invoke(msg);
        }

    }

    /**
     * 获取已配对的设备列表
     */
    @JSMethod(uiThread = false)
    public void pairedDevices(JSCallback callback) {
        // Reports bonded Bluetooth devices. On Android 10+ a missing permission returns without a
        // callback; getDev runs later from onRequestPermissionsResult with code 1003 if the user
        // grants it.
        this.pairedDevicesCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean result = checkPermissions(1003);
            if (!result) {
                return;
            }
            getDev();
        } else {
            getDev();
        }

    }

    /**
     * Asks BluetoothServer for the bonded list. The string "no" in the first slot marks an empty
     * result, and a null list ends with no callback.
     */
    private void getDev() {
        bluetoothServer = new BluetoothServer();
        JSONArray bluetoothList = bluetoothServer.getBluetoothList(mWXSDKInstance.getContext());
        JSONObject json = new JSONObject();
        if (bluetoothList == null) {
            return;
        }
        if (bluetoothList.size() > 0 && !bluetoothList.get(0).equals("no")) {
            json.put("code", 0);
            json.put("msg", "已配对的蓝牙设备");
            json.put("list", bluetoothList);
        } else {
            if (bluetoothList.get(0).equals("no")) {
                json.put("code", 1);
                json.put("msg", "未有已配对的设备");
            }
        }
        pairedDevicesCallback.invoke(json);
    }

    /**
     * Chooses between the location dialog (false) and a code "-101" notice (true) when location is
     * off on Android 10+.
     */
    @JSMethod(uiThread = false)
    public void setDisableDialog(boolean value) {
        locationShow = value;
    }

    // 搜索蓝牙设备
    @JSMethod(uiThread = true)
    public void searchDevices(JSCallback callback) {
        // Starts Bluetooth discovery. On Android 10+ it first requires the location service and
        // the scan permission, otherwise it defers the search to onActivityResume or
        // onRequestPermissionsResult (code 1004).
        this.searchDevicesCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean locationEnabled = CodeUtils.isLocationEnabled(mWXSDKInstance.getContext());
            if (!locationEnabled) {
                if (!locationShow) {
                    // issettings is cleared first and set only if the user taps the dialog's
                    // settings button. onActivityResume then replays this search once location is
                    // on.
                    issettings = false;
                    CustomAlertDialog.showLocationDialog(mWXSDKInstance.getContext(), new CustomAlertDialog.BackClick() {
                        @Override
                        public void onSettingsClick() {
                            showType = 0;
                            issettings = true;
                        }
                    });
                    // Nothing is sent to JS here; the search only continues via onActivityResume.
                    return;
                } else {
                    // When the dialog is disabled, JS is told location is off and the search still
                    // goes ahead.
                    JSONObject locationObj = new JSONObject();
                    locationObj.put("code", "-101");
                    locationObj.put("msg", "位置开关,已关闭，需要提示用户开启位置服务才能搜索到蓝牙设备");
                    callback.invokeAndKeepAlive(locationObj);
                }
            }
            boolean result = checkPermissions(1004);
            if (!result) {
                return;
            }
            searchDev();
        } else {
            searchDev();
        }
    }

    private void searchDev() {
        // Resets the de-duplication state so each search reports devices from scratch. The
        // placeholder "a" is seeded into iscontains.
        iscontains = new JSONArray();
        iscontains.add("a");
        addDevices = new JSONArray();
        bluetoothServer = new BluetoothServer();
        // The receiver is handed to BluetoothServer; the discovery-finished branch later asks the
        // same instance to unregister it.
        bluetoothServer.searchDevicesList(mWXSDKInstance.getContext(), mFindBlueToothReceiver);
    }

    // 取消搜索
    @JSMethod(uiThread = true)
    public void cancelSearch() {
        // Does nothing when no search or paired-list call has created a BluetoothServer yet.
        if (bluetoothServer != null) {
            bluetoothServer.cancelSearch();
            bluetoothServer.unregisterReceiver();
        }

    }

    /**
     * 执行CPCL指令
     */
    private boolean iscpclPrint = false;

    @JSMethod(uiThread = false)
    public void writeCPCL(final JSONObject opt, final JSCallback callback) {
        // Accepts either one cpcl string or a cpclList of strings; cpclList wins when both are
        // present. charsetName is passed to the CPCL encoder.
        String cpcl = opt.getString("cpcl");
        JSONArray cpclList = opt.getJSONArray("cpclList");
        final String charsetName = opt.getString("charsetName");
        final int printerIndex = opt.getIntValue("printerIndex");
        // With neither input, the call returns and no callback is made.
        if (TextUtils.isEmpty(cpcl) && cpclList == null) {
            return;
        }
        if (cpclList == null && !TextUtils.isEmpty(cpcl)) {
            cpclList = new JSONArray();
            cpclList.add(cpcl);
        }
        final JSONArray finalCpclList = cpclList;

        // Throttle: the first call sets the flag and a Handler clears it 500 ms later. Any
        // writeCPCL call inside that window is dropped without a callback.
        if (!iscpclPrint) {
            iscpclPrint = true;
            // new Handler() binds to the Looper of the thread that runs this method, and the reset
            // runs there.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    iscpclPrint = false;
                }
            }, 500);
            JSONObject codeMsg = new JSONObject();
            codeMsg.put("code", 3);
            codeMsg.put("msg", "打印数据提交中..");
            // Code 3 acknowledges the job before any bytes are sent; further messages follow on
            // the same kept-alive callback.
            callback.invokeAndKeepAlive(codeMsg);
            ThreadPool threadPool = ThreadPool.getInstantiation();
            threadPool.addTask(new Runnable() {
                @Override
                public void run() {
                    JSONObject printObj = new JSONObject();
                    PortManager ptManager = null;
                    if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
                        printObj = listDevice.getJSONObject(printerIndex);
                        Object obj = printObj.get("portManager");
                        if (obj instanceof PortManager) {
                            ptManager = (PortManager) printObj.get("portManager");
                        }
                    }
                    // An out-of-range index or an entry without a PortManager gives code 2.
                    if (ptManager == null) {
                        JSONObject printstate = new JSONObject();
                        printstate.put("code", 2);
                        printstate.put("msg", "打印机已断开,请检查打印机是否断开了");
                        callback.invokeAndKeepAlive(printstate);
                        return;
                    }
                    if (printObj.getString("type").equals("bluetooth")) {
                        if (!ptManager.getConnectStatus()) {
                            JSONObject printstate = new JSONObject();
                            printstate.put("code", 2);
                            printstate.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                            callback.invokeAndKeepAlive(printstate);
                            return;
                        }
                    } else {
                        if (printObj.getIntValue("state") == 1) {
                            JSONObject printstate = new JSONObject();
                            printstate.put("code", 2);
                            printstate.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                            callback.invokeAndKeepAlive(printstate);
                            return;
                        }
                    }
                    // Each string is encoded and sent as its own job, with one result per item. A
                    // null encoding stops the remaining items silently. A refused or failed write
                    // reports -1 and continues with the next item.
                    for (int i = 0; i < finalCpclList.size(); i++) {
                        String printText = finalCpclList.getString(i);
                        Vector<Byte> vector = CPCLPrint.writeCPCL(printText, charsetName);
                        if (vector == null) {
                            break;
                        }
                        JSONObject printstate = new JSONObject();
                        try {
                            boolean isPrintFinish = ptManager.writeDataImmediately(vector);
                            if (isPrintFinish) {
                                printstate.put("code", 0);
                                printstate.put("msg", "打印成功");
                                callback.invokeAndKeepAlive(printstate);
                            } else {
                                printstate.put("code", -1);
                                printstate.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                                callback.invokeAndKeepAlive(printstate);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            printstate.put("code", -1);
                            printstate.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                            callback.invokeAndKeepAlive(printstate);
                        }
                    }

                }
            });
        }
    }

    /**
     * 执行Tsc指令
     */
    private boolean istscPrint = false;

    @JSMethod(uiThread = false)
    public void writeTSC(final JSONObject opt, final JSCallback callback) {
        // Same flow as writeCPCL but for TSC text, with its own istscPrint throttle, so a CPCL
        // call and a TSC call do not block each other.
        String tsc = opt.getString("tsc");
        final String charsetName = opt.getString("charsetName");
        final int printerIndex = opt.getIntValue("printerIndex");
        JSONArray tscList = opt.getJSONArray("tscList");
        if (TextUtils.isEmpty(tsc) && tscList == null) {
            return;
        }
        if (tscList == null && !TextUtils.isEmpty(tsc)) {
            tscList = new JSONArray();
            tscList.add(tsc);
        }
        final JSONArray finalTscList = tscList;

        if (!istscPrint) {
            istscPrint = true;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    istscPrint = false;
                }
            }, 500);

            JSONObject codeMsg = new JSONObject();
            codeMsg.put("code", 3);
            codeMsg.put("msg", "打印数据提交中..");
            callback.invokeAndKeepAlive(codeMsg);
            ThreadPool threadPool = ThreadPool.getInstantiation();
            threadPool.addTask(new Runnable() {
                @Override
                public void run() {
                    JSONObject printObj = new JSONObject();
                    PortManager ptManager = null;
                    if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
                        printObj = listDevice.getJSONObject(printerIndex);
                        Object obj = printObj.get("portManager");
                        if (obj instanceof PortManager) {
                            ptManager = (PortManager) printObj.get("portManager");
                        }
                    }
                    if (ptManager == null) {
                        JSONObject printstate = new JSONObject();
                        printstate.put("code", 2);
                        printstate.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                        callback.invokeAndKeepAlive(printstate);
                        return;
                    }
                    if (printObj.getString("type").equals("bluetooth")) {
                        if (!ptManager.getConnectStatus()) {
                            JSONObject printstate = new JSONObject();
                            printstate.put("code", 2);
                            printstate.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                            callback.invokeAndKeepAlive(printstate);
                            return;
                        }
                    } else {
                        if (printObj.getIntValue("state") == 1) {
                            JSONObject printstate = new JSONObject();
                            printstate.put("code", 2);
                            printstate.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                            callback.invokeAndKeepAlive(printstate);
                            return;
                        }
                    }
                    for (int i = 0; i < finalTscList.size(); i++) {
                        String printText = finalTscList.getString(i);
                        // There is no null check after encoding here, unlike the CPCL loop.
                        Vector<Byte> vector = TSCPrint.writeTSC(printText, charsetName);
                        JSONObject printstate = new JSONObject();
                        try {
                            boolean isPrintFinish = ptManager.writeDataImmediately(vector);
                            if (isPrintFinish) {
                                printstate.put("code", 0);
                                printstate.put("msg", "打印成功");
                                callback.invokeAndKeepAlive(printstate);
                            } else {
                                printstate.put("code", -1);
                                printstate.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                                callback.invokeAndKeepAlive(printstate);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            printstate.put("code", -1);
                            printstate.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                            callback.invokeAndKeepAlive(printstate);
                        }
                    }

                }
            });
        }
    }

    @JSMethod(uiThread = false)
    public void writePDFToCpcl(final JSONObject opt, final JSCallback callback) {
        // Renders every page of a local PDF to a bitmap width pixels wide, then sends each page as
        // one CPCL label on a new thread. pageHeight, page (copies), imageType and pageWidth shape
        // each label.
        final int width = opt.getIntValue("width");
        String filePath = opt.getString("filePath");
        int pageHeight = opt.getIntValue("pageHeight");
        int qty = opt.getIntValue("page");
        String imageType = opt.getString("imageType");
        int pageWidth = opt.getIntValue("pageWidth");
        final int printerIndex = opt.getIntValue("printerIndex");

        JSONObject json = new JSONObject();
        // Shares isprint with the ESC and TSC PDF methods, so only one PDF call is accepted per
        // 500 ms.
        if (isprint) {
            return;
        }
        isprint = true;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                isprint = false;
            }
        }, 500);

        json.put("code", 3);
        json.put("msg", "打印数据提交中..");
        callback.invokeAndKeepAlive(json);
        // Rendering runs on the calling thread before any printer lookup, so a long PDF is fully
        // rendered even if the printer turns out to be disconnected.
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        File tempFile = new File(filePath);
        // invoke, unlike invokeAndKeepAlive, lets Weex release the callback, so this is the last
        // message it delivers.
        if (!tempFile.exists()) {// 判断路径是否存在
            JSONObject tempJson = new JSONObject();
            tempJson.put("code", 4);
            tempJson.put("msg", "pdf文件路径不存在");
            callback.invoke(tempJson);
            return;
        }
        try {
            PdfRenderer pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY));
            int pageCount = pdfRenderer.getPageCount();
            for (int i = 0; i < pageCount; i++) {
                PdfRenderer.Page page = pdfRenderer.openPage(i);
                // Keeps the page aspect ratio at the requested width. For example, width 576 on a
                // 595x842 page gives 576 * (842 / 595) = 815.1, stored as 815.
                int targetHeight = (int) (width * ((float) page.getHeight() / page.getWidth()));
                Bitmap bitmap = Bitmap.createBitmap(width, targetHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The bitmap is filled white first, because render draws the page over whatever
                // the bitmap already holds.
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bitmap, 0, 0, null);
                Rect rect = new Rect(0, 0, width, targetHeight);
                page.render(bitmap, rect, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                bitmaps.add(bitmap);
                page.close();
            }
            pdfRenderer.close();
        } catch (Exception e) {
            // A failure part-way through keeps the pages rendered so far; only a result with no
            // pages is reported as an error.
            e.printStackTrace();
        }
        if (bitmaps.size() == 0) {
            json.put("code", -2);
            json.put("msg", "pdf 文档出错,打印出错！");
            callback.invokeAndKeepAlive(json);
            return;
        }
        // A missing or zero copy count becomes 1.
        if (qty == 0) {
            qty = 1;
        }

        // A label height of 0 becomes 210, and an empty imageType becomes "CG".
        int labelHeight = pageHeight == 0 ? 210 : pageHeight;
        String graphicsType = !TextUtils.isEmpty(imageType) ? imageType : "CG";
        int finalQty = qty;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject printObj = new JSONObject();
                PortManager ptManager = null;
                if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
                    printObj = listDevice.getJSONObject(printerIndex);
                    Object obj = printObj.get("portManager");
                    if (obj instanceof PortManager) {
                        ptManager = (PortManager) printObj.get("portManager");
                    }
                }
                if (ptManager == null) {
                    JSONObject printstate = new JSONObject();
                    printstate.put("code", 2);
                    printstate.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                    callback.invokeAndKeepAlive(printstate);
                    return;
                }
                if (printObj.getString("type").equals("bluetooth")) {
                    if (!ptManager.getConnectStatus()) {
                        JSONObject printstate = new JSONObject();
                        printstate.put("code", 2);
                        printstate.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                        callback.invokeAndKeepAlive(printstate);
                        return;
                    }
                } else {
                    if (printObj.getIntValue("state") == 1) {
                        JSONObject printstate = new JSONObject();
                        printstate.put("code", 2);
                        printstate.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                        callback.invokeAndKeepAlive(printstate);
                        return;
                    }
                }
                // One complete CPCL job is built and written per page, and each page gets its own
                // result message.
                for (Bitmap bitmap : bitmaps) {
                    CpclCommand command = new CpclCommand();

                    command.addInitializePrinter(labelHeight, finalQty);
                    if (pageWidth > 0) {
                        command.addPagewidth(pageWidth);
                    }
                    // Exactly "CG" selects addCGraphics; any other imageType uses addEGraphics.
                    if (graphicsType.equals("CG")) {
                        command.addCGraphics(0, 0, width, bitmap);
                    } else {
                        command.addEGraphics(0, 0, width, bitmap);
                    }

                    command.addPrint();
                    Vector<Byte> data = command.getCommand();
                    try {
                        boolean isconnect = ptManager.writeDataImmediately(data);
                        if (isconnect) {
                            JSONObject printstate = new JSONObject();
                            printstate.put("code", 0);
                            printstate.put("msg", "打印数据已提交成功");
                            callback.invokeAndKeepAlive(printstate);
                        } else {
                            JSONObject printstate = new JSONObject();
                            printstate.put("code", -1);
                            printstate.put("msg", "打印机无应响,或应响超时,检查打印机是否开盖/卡纸、无纸,断开的情况");
                            callback.invokeAndKeepAlive(printstate);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        JSONObject printstate = new JSONObject();
                        printstate.put("code", -1);
                        printstate.put("msg", "打印机无应响,或应响超时,检查打印机是否开盖/卡纸、无纸,断开的情况");
                        callback.invokeAndKeepAlive(printstate);
                    }
                    // Each page bitmap is recycled after its write, whether the write succeeded or
                    // failed.
                    bitmap.recycle();
                }

            }
        }).start();
    }

    //pdf转esc指令
    @JSMethod(uiThread = false)
    public void writePDFToEsc(final JSONObject opt, final JSCallback callback) {
        // Converts a PDF to ESC data inside the port itself. Both filePath and a non-zero width
        // are required, and a missing value returns without any callback.
        String filePath = opt.getString("filePath");
        final int printerIndex = opt.getIntValue("printerIndex");
        int width = opt.getIntValue("width");
        if (TextUtils.isEmpty(filePath) || width == 0) {
            return;
        }
        final String filePaths = filePath.replace("file://", "");
        JSONObject json = new JSONObject();
        if (isprint) {
            return;
        }
        isprint = true;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                isprint = false;
            }
        }, 500);
        json.put("code", 3);
        json.put("msg", "打印数据提交中..");
        callback.invokeAndKeepAlive(json);

        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePaths);
                // The missing-file message is posted to the UI thread. This needs the Weex context
                // to be an Activity.
                if (!file.exists()) {
                    ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject isPath = new JSONObject();
                            isPath.put("code", 1);
                            isPath.put("msg", "pdf文档不存在,请检查路径是否正确!");
                            callback.invokeAndKeepAlive(isPath);
                        }
                    });
                    return;
                }

                JSONObject msg = new JSONObject();
                try {
                    JSONObject printObj = new JSONObject();
                    PortManager ptManager = null;
                    if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
                        printObj = listDevice.getJSONObject(printerIndex);
                        Object obj = printObj.get("portManager");
                        if (obj instanceof PortManager) {
                            ptManager = (PortManager) printObj.get("portManager");
                        }
                    }
                    if (ptManager == null) {
                        JSONObject printstate = new JSONObject();
                        printstate.put("code", 2);
                        printstate.put("msg", "打印机已断开,请检查打印机是否断开了");
                        callback.invokeAndKeepAlive(printstate);
                        return;
                    }
                    if (printObj.getString("type").equals("bluetooth")) {
                        if (!ptManager.getConnectStatus()) {
                            JSONObject printstate = new JSONObject();
                            printstate.put("code", 2);
                            printstate.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                            callback.invokeAndKeepAlive(printstate);
                            return;
                        }
                    } else {
                        if (printObj.getIntValue("state") == 1) {
                            JSONObject printstate = new JSONObject();
                            printstate.put("code", 2);
                            printstate.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                            callback.invokeAndKeepAlive(printstate);
                            return;
                        }
                    }
                    // PortManager.writePDFToEsc does both the conversion and the write; its
                    // boolean decides between code 0 and -1.
                    boolean isSuccess = ptManager.writePDFToEsc(file, width);
                    if (isSuccess) {
                        msg.put("code", 0);
                        msg.put("msg", "提交打印成功");
                        callback.invokeAndKeepAlive(msg);
                    } else {
                        msg.put("code", -1);
                        msg.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                        callback.invokeAndKeepAlive(msg);
                        return;
                    }

                } catch (Exception e) {
                    // Any exception from the lookup, conversion or write becomes code -2.
                    e.printStackTrace();
                    msg.put("code", -2);
                    msg.put("msg", "pdf 文档出错,打印出错！");
                    callback.invokeAndKeepAlive(msg);
                }
            }
        }).start();
    }

    //pdf转tsc指令
    @JSMethod(uiThread = false)
    public void writePDFToTsc(final JSONObject opt, final JSCallback callback) {
        // TSC twin of writePDFToEsc. The only difference is that the missing-file message is sent
        // directly from the worker thread.
        String filePath = opt.getString("filePath");
        final int width = opt.getIntValue("width");
        final int printerIndex = opt.getIntValue("printerIndex");
        if (TextUtils.isEmpty(filePath) || width == 0) {
            return;
        }

        final String filePaths = filePath.replace("file://", "");
        JSONObject json = new JSONObject();
        if (isprint) {
            return;
        }
        isprint = true;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                isprint = false;
            }
        }, 500);
        json.put("code", 3);
        json.put("msg", "打印数据提交中..");
        callback.invokeAndKeepAlive(json);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject msg = new JSONObject();
                File file = new File(filePaths);
                if (!file.exists()) {// 判断路径是否存在
                    JSONObject tempJson = new JSONObject();
                    tempJson.put("code", 1);
                    tempJson.put("msg", "pdf文档不存在,请检查路径是否正确!");
                    callback.invokeAndKeepAlive(tempJson);
                    return;
                }
                try {
                    JSONObject printObj = new JSONObject();
                    PortManager ptManager = null;
                    if (listDevice.size() > 0 && printerIndex < listDevice.size()) {
                        printObj = listDevice.getJSONObject(printerIndex);
                        Object obj = printObj.get("portManager");
                        if (obj instanceof PortManager) {
                            ptManager = (PortManager) printObj.get("portManager");
                        }
                    }
                    if (ptManager == null) {
                        JSONObject printstate = new JSONObject();
                        printstate.put("code", 2);
                        printstate.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                        callback.invokeAndKeepAlive(printstate);
                        return;
                    }
                    if (printObj.getString("type").equals("bluetooth")) {
                        if (!ptManager.getConnectStatus()) {
                            JSONObject printstate = new JSONObject();
                            printstate.put("code", 2);
                            printstate.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                            callback.invokeAndKeepAlive(printstate);
                            return;
                        }
                    } else {
                        if (printObj.getIntValue("state") == 1) {
                            JSONObject printstate = new JSONObject();
                            printstate.put("code", 2);
                            printstate.put("msg", "打印机已断开,请检查打印机是否断开了,尝试重新连接打印试下");
                            callback.invokeAndKeepAlive(printstate);
                            return;
                        }
                    }
                    // PortManager.writePDFToTsc converts and writes the PDF; its boolean result
                    // picks code 0 or -1.
                    boolean isSuccess = ptManager.writePDFToTsc(file, width);
                    if (isSuccess) {
                        msg.put("code", 0);
                        msg.put("msg", "提交打印成功");
                        callback.invokeAndKeepAlive(msg);
                    } else {
                        msg.put("code", -1);
                        msg.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                        callback.invokeAndKeepAlive(msg);
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    msg.put("code", -2);
                    msg.put("msg", "pdf 文档出错,打印出错！");
                    callback.invokeAndKeepAlive(msg);
                }
            }
        }).start();
    }

    /**
     * Registers the shared connection listener once, for Bluetooth and network connections. It
     * covers adapter state, ACL connect and disconnect, and the app's own IPConnect broadcast.
     */
    private void setConfig() {
        if (bleListenerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            // IPConnect is an app-defined action; BleListenerReceiver marks the matching network
            // printer disconnected when it arrives.
            intentFilter.addAction("IPConnect");
            bleListenerReceiver = new BleListenerReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mWXSDKInstance.getContext().registerReceiver(bleListenerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mWXSDKInstance.getContext().registerReceiver(bleListenerReceiver, intentFilter);
            }
        }
    }

    //调起蓝牙选择列表
    @JSMethod(uiThread = false)
    public void openBluetoothSelect(JSONObject opt, JSCallback callback) {
        // Opens the Bluetooth device picker activity; the chosen address and name come back in
        // onActivityResult. The options and callback are saved so the call can be replayed after
        // location settings, enabling Bluetooth, or a permission grant.
        this.BluetoothOpt = opt;
        this.bluetoothCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean locationEnabled = CodeUtils.isLocationEnabled(mWXSDKInstance.getContext());
            if (!locationEnabled) {
                if (!locationShow) {
                    issettings = false;
                    CustomAlertDialog.showLocationDialog(mWXSDKInstance.getContext(), new CustomAlertDialog.BackClick() {
                        @Override
                        public void onSettingsClick() {
                            // showType 1 makes onActivityResume replay openBluetoothSelect instead
                            // of searchDevices.
                            issettings = true;
                            showType = 1;
                        }
                    });
                    return;
                } else {
                    JSONObject locationObj = new JSONObject();
                    locationObj.put("code", "-101");
                    locationObj.put("msg", "位置开关,已关闭，需要提示用户开启位置服务才能搜索到蓝牙设备");
                    callback.invokeAndKeepAlive(locationObj);
                }
            }

            // Uses REQUEST_PE as the request code, so onRequestPermissionsResult replays
            // openBluetoothSelect when both permissions end up granted.
            boolean result = checkPermissions(REQUEST_PE);
            if (!result) {
                return;
            }
            openBle(opt, callback);
        } else {
            openBle(opt, callback);
        }
    }

    @JSMethod(uiThread = false)
    public void openLocationSettings() {
        // Opens the system location settings screen, using the Weex context to start it.
        mWXSDKInstance.getContext().startActivity(
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * True only between a tap on the location dialog's settings button and the next
     * onActivityResume.
     */
    private boolean issettings = false;

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if (issettings) {
            issettings = false;
            boolean locationEnabled = CodeUtils.isLocationEnabled(mWXSDKInstance.getContext());
            if (locationEnabled) {
                if (showType == 1) {
                    openBluetoothSelect(BluetoothOpt, bluetoothCallback);
                } else {
                    if (showType==0){
                        searchDevices(searchDevicesCallback);
                    }

                }
            }
        }
    }

    /**
     * If Bluetooth is off or absent, the user is asked to enable it under REQUEST_ENABLE_BT, and
     * onActivityResult restarts openBluetoothSelect on success. Otherwise the device list opens
     * under REQUEST_ENABLE_BCODE, with the page's background colour passed through.
     */
    private void openBle(JSONObject opt, JSCallback callback) {
        String setBackgroundColor = opt.getString("setBackgroundColor");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(enableBluetooth, REQUEST_ENABLE_BT);
        } else {
            if (bluetoothAdapter.isEnabled()) {
                final Intent intent = new Intent(mWXSDKInstance.getContext(), BluetoothDeviceList.class);
                intent.putExtra("setBackgroundColor", setBackgroundColor);
                ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_ENABLE_BCODE);
            }
        }
    }

    /**
     * On Android 9+ it checks fine location and, if missing, requests coarse and fine location
     * under REQUEST_PE and returns false.
     */
    private boolean checkpermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PE);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when the scan permission (BLUETOOTH below Android 12) and coarse location
     * are both granted. Otherwise it starts a request for PERMISSIONS_LOCATION with the caller's
     * code and returns false; the caller then stops, and onRequestPermissionsResult resumes the
     * work for that code.
     */
    private boolean checkPermissions(int requestPermissions) {
        int Location = PackageManager.PERMISSION_GRANTED;
        int Connect = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Connect = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN);
        } else {
            Connect = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.BLUETOOTH);
        }
        Location = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Connect != PackageManager.PERMISSION_GRANTED || Location != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(),
                    PERMISSIONS_LOCATION,
                    requestPermissions);
            return false;
        }
        return true;
    }

    //调起USB选择列表
    @JSMethod(uiThread = false)
    public void openUsbSelect(JSONObject opt, JSCallback callback) {
        // Opens the USB device picker activity with the page's background colour; the result
        // reaches UsbCallback through onActivityResult.
        UsbOpt = opt;
        UsbCallback = callback;
        String setBackgroundColor = opt.getString("setBackgroundColor");
        Intent intent = new Intent(mWXSDKInstance.getContext(), UsbDeviceList.class);
        intent.putExtra("setBackgroundColor", setBackgroundColor);
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, USB_REQUEST_CODE);
    }

    /**
     * Receives the IP and port entered in the network dialog; mHandler delivers them.
     */
    private JSCallback IpCallback;

    //调起IP对话框
    @JSMethod(uiThread = false)
    public void openIpSelect(JSCallback callback) {
        IpCallback = callback;
        // The dialog posts its result to mHandler with what set to MSG_WIFI.
        WifiParameterConfigDialog alertDialog = new WifiParameterConfigDialog(((Activity) mWXSDKInstance.getContext()), mHandler);
        alertDialog.show();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == WifiParameterConfigDialog.MSG_WIFI) {//wifi
                String ipAddress = msg.getData().getString("Ip");
                String port = msg.getData().getString("Port");
                if (IpCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("ip", ipAddress);
                    json.put("port", port);
                    IpCallback.invoke(json);
                }
            }
        }
    };

    //生成16进制字符
    @JSMethod(uiThread = false)
    public void getHexString(JSONObject opt, JSCallback callback) {
        // Converts a local image to a hex string for a given print width. An empty path returns
        // without a callback; a missing file gives -1.
        int printWidth = opt.getIntValue("width");
        String imgSrc = opt.getString("imagePath");
        if (TextUtils.isEmpty(imgSrc)) {
            return;
        }
        File file = new File(imgSrc);
        if (!file.exists()) {// 判断路径是否存在
            JSONObject msg = new JSONObject();
            msg.put("code", -1);
            msg.put("msg", "图片不存在");
            callback.invoke(msg);
            return;
        }
        // Hex16String returns data, width and height at indexes 0, 1 and 2, or null on failure,
        // which gives code -2.
        String[] strings = Hex16String.getHexString(imgSrc, printWidth);
        if (strings != null) {
            JSONObject msg = new JSONObject();
            msg.put("code", 0);
            msg.put("msg", "图片生成16进制字符成功");
            msg.put("data", strings[0]);
            msg.put("width", strings[1]);
            msg.put("height", strings[2]);
            callback.invoke(msg);
        } else {
            JSONObject msg = new JSONObject();
            msg.put("code", -2);
            msg.put("msg", "图片处理失败");
            callback.invoke(msg);
        }
    }

    /**
     * Static so the static UdbPermissionReceiver can send its relay broadcast; connectPrinter sets
     * it, so a USB permission result needs connectPrinter to have run first.
     */
    private static Context mContext;
    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult. They must stay
     * distinct from each other and from 20023, 1001, 1003 and 1004.
     */
    private final int REQUEST_ENABLE_BT = 10023;
    private final int REQUEST_PE = 10024;
    private final int REQUEST_ENABLE_BCODE = 10025;
    private JSONObject UsbOpt;
    private JSCallback UsbCallback;
    private final int USB_REQUEST_CODE = 10026;
    private usbReceiver usbreceiver;
    private UsbDevice usbDevice;
    private UsbManager usbManager;
    /**
     * Static so the receiver action names built in openLableEdit and checked in LableEditReceiver
     * use the same app package.
     */
    private static String packageName = "";
    private LableEditReceiver lableEditReceiver;
    private JSCallback lableEditcallback;

    //调起标签编辑组件
    @JSMethod(uiThread = false)
    public void openLableEdit(JSONObject opt, JSCallback callback) {
        // Opens the label editor activity with width, height and template JSON. Results come back
        // as package-qualified broadcasts on lableEditReceiver, and each one is forwarded to the
        // kept-alive callback.
        this.lableEditcallback = callback;
        packageName = mWXSDKInstance.getContext().getPackageName();
        int width = opt.getIntValue("width");
        int height = opt.getIntValue("height");
        JSONArray templateData = opt.getJSONArray("templateData");
        if (templateData == null) {
            templateData = new JSONArray();
        }
        // Registered only when absent. The editor's end broadcast unregisters it and clears the
        // field, so the next openLableEdit registers it again.
        if (lableEditReceiver == null) {
            lableEditReceiver = new LableEditReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("LableEdit-" + packageName);
            intentFilter.addAction("LableEditEed-" + packageName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mWXSDKInstance.getContext().registerReceiver(lableEditReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mWXSDKInstance.getContext().registerReceiver(lableEditReceiver, intentFilter);
            }
        }

        Intent intent = new Intent(mWXSDKInstance.getContext(), CustomizeActivity.class);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("templateData", templateData.toJSONString());
        mWXSDKInstance.getContext().startActivity(intent);
    }

    /**
     * Forwards editor results to JS and tears itself down when the editor signals the end. Both
     * actions carry the package name, so they match what openLableEdit registered.
     */
    public class LableEditReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getAction();
            if (("LableEdit-" + packageName).equals(type)) {
                String json = intent.getStringExtra("data");
                if (!TextUtils.isEmpty(json)) {
                    if (lableEditcallback != null) {
                        lableEditcallback.invokeAndKeepAlive(JSONObject.parse(json));
                    }
                }
            } else if (("LableEditEed-" + packageName).equals(type)) {
                // After unregistering, the field is cleared so openLableEdit knows to register a
                // fresh receiver next time.
                if (lableEditReceiver != null) {
                    mWXSDKInstance.getContext().unregisterReceiver(lableEditReceiver);
                    lableEditReceiver = null;
                }
            }

        }
    }

    /**
     * Marks printers disconnected when the Bluetooth adapter turns off, a device's ACL link drops,
     * or the app broadcasts IPConnect. ACL connected is registered but falls through to default
     * and changes nothing.
     */
    public class BleListenerReceiver extends BroadcastReceiver {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The remote address is "" when the intent carries no device, as is usual for adapter
            // state changes.
            String remoteAddress = (remoteDevice != null && !TextUtils.isEmpty(remoteDevice.getAddress())) ? remoteDevice.getAddress() : "";
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        // Only the STATE_OFF state acts; every other adapter state is ignored.
                        case BluetoothAdapter.STATE_OFF: {
                            if (listDevice.size() > 0) {
                                for (int i = 0; i < listDevice.size(); i++) {
                                    JSONObject printer = listDevice.getJSONObject(i);
                                    // With no device in the intent, every Bluetooth entry is
                                    // closed and marked state 1. With a device, only the entry
                                    // with that address is.
                                    if (TextUtils.isEmpty(remoteAddress) && printer.getString("type").equals("bluetooth")) {
                                        Object obj = printer.get("portManager");
                                        if (obj instanceof PortManager) {
                                            ((PortManager) printer.get("portManager")).closePort();
                                        }
                                        printer.put("state", 1);
                                        printer.put("stateMSg", "已断开");
                                    } else {
                                        if (printer.getString("type").equals("bluetooth")) {
                                            if (printer.getString("address").equals(remoteAddress)) {
                                                Object obj = printer.get("portManager");
                                                if (obj instanceof PortManager) {
                                                    ((PortManager) printer.get("portManager")).closePort();
                                                }
                                                printer.put("state", 1);
                                                printer.put("stateMSg", "已断开");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    break;
                // Closes and marks disconnected only the Bluetooth entry whose stored address
                // equals the disconnected device's address.
                case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                    if (listDevice.size() > 0) {
                        for (int i = 0; i < listDevice.size(); i++) {
                            JSONObject printer = listDevice.getJSONObject(i);
                            if (printer.getString("type").equals("bluetooth")) {
                                if (printer.getString("address").equals(remoteAddress)) {
                                    Object obj = printer.get("portManager");
                                    if (obj instanceof PortManager) {
                                        ((PortManager) printer.get("portManager")).closePort();
                                    }
                                    printer.put("state", 1);
                                    printer.put("stateMSg", "已断开");
                                }
                            }
                        }
                    }
                }
                break;
                case "IPConnect":
                    if (listDevice.size() > 0) {
                        for (int i = 0; i < listDevice.size(); i++) {
                            JSONObject printer = listDevice.getJSONObject(i);
                            if (printer.getString("type").equals("ip")) {
                                String printId = getMD5String(intent.getStringExtra("printId").replace("/", ""));
                                if (printer.getString("printId").equals(printId)) {
                                    Object obj = printer.get("portManager");
                                    if (obj instanceof PortManager) {
                                        ((PortManager) printer.get("portManager")).closePort();
                                    }
                                    printer.put("state", 1);
                                    printer.put("stateMSg", "已断开");
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the relay broadcasts from UdbPermissionReceiver and USB detach events for
     * connectDevice's USB branch.
     */
    public class usbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getAction();
            Log.e("USB_PERMISSION", "===========type===" + type);
            // 接收到自定义广播
            if ("com.android.example.USB_PERMISSION".equals(type)) {
                // On a grant, connectDevice is run again with the saved options; this time the
                // permission check passes and the port is opened.
                synchronized (this) {
                    if (usbManager.hasPermission(usbDevice)) {
                        connectDevice(printerJson, connectCallback);
                    }
                }
            } else if ("android.hardware.usb.action.UdbPermissionReceiver".equals(type)) {
                // A denied permission ends the saved connect callback with code -1, using invoke,
                // so it receives no further messages.
                JSONObject msg = new JSONObject();
                msg.put("code", -1);
                msg.put("msg", "用户已取消USB授权");
                connectCallback.invoke(msg);
            }
            // 接收到USB拔出广播
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(type)) {
                // A detached device is matched by the MD5 of its device name, the same hash
                // connectDevice stored as printId.
                if (listDevice.size() > 0) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    for (int i = 0; i < listDevice.size(); i++) {
                        JSONObject printer = listDevice.getJSONObject(i);
                        if (printer.getString("type").equals("usb")) {
                            if (usbDevice != null) {
                                String printId = getMD5String(usbDevice.getDeviceName());
                                if (printer.getString("printId").equals(printId)) {
                                    Object obj = printer.get("portManager");
                                    if (obj instanceof PortManager) {
                                        ((PortManager) printer.get("portManager")).closePort();
                                    }
                                    printer.put("state", 1);
                                    printer.put("stateMSg", "已断开");

                                    //本地缓存打印机列表
                                    JSONArray listArray = new JSONArray();
                                    // After marking the printer disconnected, the list is saved
                                    // without portManager objects so the saved copy shows the new
                                    // state.
                                    for (int j = 0; j < listDevice.size(); j++) {
                                        JSONObject jsonObject = listDevice.getJSONObject(j);
                                        Set<String> str = jsonObject.keySet();
                                        Iterator<String> it = str.iterator();
                                        JSONObject obj1 = new JSONObject();
                                        while (it.hasNext()) {
                                            String key = it.next().toString();
                                            if (!key.equals("portManager")) {
                                                obj1.put(key, jsonObject.get(key));
                                            }
                                        }
                                        listArray.add(obj1);
                                    }
                                    SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).putString(listArray.toJSONString(), "ListConnect");
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Static so the system can deliver the USB permission result through the PendingIntent. It
     * relays the outcome as an in-app broadcast to usbReceiver, which holds the module state.
     */
    public static class UdbPermissionReceiver extends BroadcastReceiver {

        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice != null) {
                // 是否被用户允许
                boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (permission) {
                    Intent ini = new Intent("com.android.example.USB_PERMISSION");
                    // setPackage limits the relay to this app, matching the NOT_EXPORTED
                    // registration of usbReceiver.
                    ini.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(ini);
                } else {
                    Intent ini = new Intent("android.hardware.usb.action.UdbPermissionReceiver");
                    ini.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(ini);
                }
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        isPrinterEventCallback = false;
        if (bleListenerReceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(bleListenerReceiver);
            bleListenerReceiver = null;
        }
        if (usbreceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(usbreceiver);
            usbreceiver = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BCODE) {
            if (resultCode == Activity.RESULT_OK) {
                String backBluetoothAddress = data.getStringExtra("address");
                String backBluetoothName = data.getStringExtra("deviceName");
                if (bluetoothCallback != null) {
                    JSONObject msg = new JSONObject();
                    msg.put("address", backBluetoothAddress);
                    msg.put("deviceName", backBluetoothName);
                    bluetoothCallback.invoke(msg);
                }
            }
        } else if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                openBluetoothSelect(BluetoothOpt, bluetoothCallback);
            }
        } else if (requestCode == USB_REQUEST_CODE) {
            // The USB picker result is forwarded whatever resultCode is; a null data intent sends
            // nulls for both fields.
            String backUsbName = data == null ? null : data.getStringExtra("usb_name");
            String backUsbAddress = data == null ? null : data.getStringExtra("usb_address");
            if (UsbCallback != null) {
                JSONObject msg = new JSONObject();
                msg.put("address", backUsbName);
                msg.put("deviceName", backUsbAddress);
                UsbCallback.invoke(msg);
            }
        } else if (requestCode == 20023) {
            // Replays the Bluetooth connection that stopped because the adapter was off.
            if (resultCode == Activity.RESULT_OK) {
                connectDevice(printerJson, connectCallback);
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001 || requestCode == 1003 || requestCode == 1004 || requestCode == REQUEST_PE) {
            int Connect = PackageManager.PERMISSION_GRANTED;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Connect = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN);
            } else {
                Connect = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.BLUETOOTH);
            }
            int Location = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);

            // If either permission is still missing, nothing is replayed and JS gets no further
            // message for that call.
            if (Connect == PackageManager.PERMISSION_GRANTED && Location == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 1003) {
                    getDev();
                }
                if (requestCode == 1004) {
                    searchDev();
                }
                if (requestCode == 1001) {
                    connectDevice(printerJson, connectCallback);
                }
                if (requestCode == REQUEST_PE) {
                    openBluetoothSelect(BluetoothOpt, bluetoothCallback);
                }
            }
        }
    }

}
