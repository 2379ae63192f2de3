/*
 * Connects a printer over Bluetooth, USB, WiFi/IP or serial port and sends it raw bytes,
 * CPCL/TSC/ESC/ZPL commands or rendered PDF pages, all through JS-callable methods that report
 * progress as JSON objects with a "code" and a "msg". Every connect path ends in connectDev, which
 * builds a PortManager through DeviceConnectManager, opens it on a pool thread, and sets the
 * static manager and connectState that printerState() reads before each print. Picker activities,
 * permission grants and system broadcasts re-enter this flow: results resume the interrupted
 * request, and Bluetooth or USB loss calls dis, which closes the port and resets state. Print
 * methods share a busy flag (ispdf, or isprint for printer()) that refuses a second job, plus a
 * watchdog thread that reports a timeout if the flag stays set. The last successful connection is
 * saved as JSON in SharedPreferences for AutoConnect and for reconnecting when Bluetooth turns
 * back on.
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
import android.widget.Toast;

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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * manager, connectState, deviceConnectManager and packageName are static, so the open port and its
 * state are shared by every instance of this module in the process. Callbacks, busy flags and
 * receivers are instance fields.
 */
public class GPrintPug extends WXModule {

    /**
     * Storage permissions followed by the same location and Bluetooth permissions that
     * PERMISSIONS_LOCATION holds.
     */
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
     * Requested as a whole by checkPermissions whenever one of the two permissions it checks is
     * missing; the request code passed with it decides which action onRequestPermissionsResult
     * resumes.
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
     * Request codes matched in onActivityResult and onRequestPermissionsResult: BCODE for the
     * BluetoothDeviceList picker, REQUEST_ENABLE_BT for the system enable-Bluetooth prompt,
     * REQUEST_PE for checkpermission's location request, USB_REQUEST_CODE for the UsbDeviceList
     * picker.
     */
    private final int BCODE = 10001;
    private final int REQUEST_ENABLE_BT = 10002;
    private final int REQUEST_PE = 10003;
    private final int USB_REQUEST_CODE = 10004;
    /**
     * The port every write and read goes through; connectDev assigns it before opening and dis
     * sets it back to null.
     */
    private static PortManager manager;
    /**
     * True from a successful openPort until dis or a failed open; printerState() needs both this
     * and a non-null manager.
     */
    private static boolean connectState;
    /**
     * Replaced on every printerEventCallback call, and the reader thread reads the field each
     * time, so data goes to the most recent callback.
     */
    private JSCallback mPrinterEventCallback;
    private JSCallback lableEditcallback;


    /**
     * Kept so BluetoothPort can be called again with the same options after location settings, the
     * enable-Bluetooth prompt or a permission grant.
     */
    private JSONObject BluetoothOpt;
    /**
     * Set just before the open task is queued and cleared when that task ends, so connectDev
     * answers code 2 instead of starting a second open in the meantime.
     */
    private boolean connectIng = false;
    private static DeviceConnectManager deviceConnectManager;
    /**
     * Shared by all connect paths, and used by dis and the broadcast receivers to report a
     * disconnect; it is invoked with invokeAndKeepAlive so it can carry several statuses.
     */
    private JSCallback bluetoothCallback;
    /**
     * Set to the connect type string only after openPort succeeds; BleListenerReceiver compares it
     * with "Bluetooth" before reacting to Bluetooth loss.
     */
    private String connectType = "";
    /**
     * Busy flag for writePDFToCpcl, writePDFToEsc, writePDFToTsc, writeCPCL and writeTSC: set when
     * a job is accepted and cleared by the job or by its watchdog.
     */
    private boolean ispdf = false;
    /**
     * Busy flag for printer(), cleared by the worker after its last write, after a failed write,
     * or at once when nothing is queued.
     */
    private boolean isprint = false;
    private StatrThread statrThread;
    private BluetoothServer bluetoothServer;
    private boolean isNvue = false;
    private BleListenerReceiver bleListenerReceiver;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    /**
     * Fields of the connection being built are added here and "type" is added on success before
     * the whole object is saved; keys written by an earlier connection of another type remain in
     * it, and AutoConnect reads only the keys for the saved type.
     */
    private JSONObject savaConnect = new JSONObject();
    /**
     * MAC of the connected Bluetooth printer, matched against the device in disconnect broadcasts;
     * dis resets it to an empty string.
     */
    private String bluetoothAddress;
    private PrinterReader printerReader;
    private JSCallback searchDevicesCallback;
    /**
     * Volatile because the loop in printerEventCallback runs on its own thread while
     * removePrinterEventCallback and onActivityDestroy clear the flag from other threads.
     */
    private volatile boolean isPrinterEventCallback = false;//是否执行了监听数据回调事件回调
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the module; it receives the IP and port typed into WifiParameterConfigDialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is shown by connectIP when ip or port is missing; the port string is
            // parsed to an int later in connectDev.
            if (msg.what == WifiParameterConfigDialog.MSG_WIFI) {
                String ip = msg.getData().getString("Ip");
                String port = msg.getData().getString("Port");
                connectDev(ip, port, "WIFI");
            }
        }
    };

    /**
     * Renders the options through Utils.textToQrcodeBitmap, writes the bitmap as a JPEG at quality
     * 90 into a "qrcode" folder under the external cache dir, and returns code 0 with the absolute
     * path. The file name is the current time in milliseconds, e.g. 1700000000000.jpg, so two
     * calls in the same millisecond write the same file.
     */
    @JSMethod(uiThread = false)
    public void getQrCodeOrBarCodeImage(JSONObject opt, JSCallback callback) {
        Bitmap qrCode = Utils.textToQrcodeBitmap(opt);
        String path = mWXSDKInstance.getContext().getExternalCacheDir().getPath() + "/qrcode";
        File fileDir = new File(path);
        // mkdir creates only the last folder level, relying on the external cache dir already
        // existing.
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }
        String imageName = System.currentTimeMillis() + ".jpg";
        File imageFile = new File(path, imageName);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(imageFile);
            qrCode.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            // An IOException while flushing or closing is only logged; the method still reports
            // code 0 with the path.
            try {
                fileOutputStream.flush();
                fileOutputStream.close();
                qrCode.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", -1);
            jsonObject.put("msg", "图片保存失败");
            callback.invoke(jsonObject);
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", 0);
        jsonObject.put("imagePath", imageFile.getAbsolutePath());
        callback.invoke(jsonObject);
    }

    @JSMethod(uiThread = false)
    public void SerialPort(JSONObject opt, JSCallback callback) {
        String baudrate = opt.getString("baudrate");
        final String path = opt.getString("path");
        if (TextUtils.isEmpty(baudrate) || TextUtils.isEmpty(path)) {
            return;
        }
        bluetoothCallback = callback;
        connectDev(path, baudrate, "SerialPort");
    }

    @JSMethod(uiThread = false)
    public void connectIP(JSONObject opt, final JSCallback callback) {
        if (printerState()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "3");
            jsonObject.put("msg", "已连接,需要重新连接请先断开");
            callback.invoke(jsonObject);
            return;
        }
        // Stored before the dialog branch so the later connectDev call from mHandler reports to
        // this callback.
        bluetoothCallback = callback;
        final String ip = opt.getString("ip");
        final String port = opt.getString("port");
        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port)) {
            WifiParameterConfigDialog wifiParameterConfigDialog = new WifiParameterConfigDialog((Activity) mWXSDKInstance.getContext(), mHandler);
            wifiParameterConfigDialog.show();
            return;
        }
        connectDev(ip, port, "WIFI");
    }

    @JSMethod(uiThread = false)
    public void connectUSB(JSONObject opt, final JSCallback callback) {
        bluetoothCallback = callback;
        String setBackgroundColor = opt.getString("setBackgroundColor");
        // Picker header colour when none is given.
        if (TextUtils.isEmpty(setBackgroundColor)) setBackgroundColor = "#2088d2";
        if (printerState()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "3");
            jsonObject.put("msg", "已连接,需要重新连接请先断开");
            callback.invoke(jsonObject);
            return;
        }
        String usb_name = opt.getString("deviceName");
        if (!TextUtils.isEmpty(usb_name)) {
            USBConnect(usb_name);
            return;
        }
        Intent intent = new Intent(mWXSDKInstance.getContext(), UsbDeviceList.class);
        intent.putExtra("setBackgroundColor", setBackgroundColor);
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, USB_REQUEST_CODE);
    }

    /**
     * 获取USB设备列表
     */
    @JSMethod(uiThread = false)
    public void getUsbDeviceList(JSCallback callback) {
        UsbManager usbManager = (UsbManager) mWXSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDeviceHashMap = usbManager.getDeviceList();
        Iterator<UsbDevice> usbDeviceIterator = usbDeviceHashMap.values().iterator();
        if (usbDeviceHashMap.size() > 0) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 0);
            jsonObject.put("msg", "USB设备列表");
            JSONArray jsonArray = new JSONArray();
            while (usbDeviceIterator.hasNext()) {
                UsbDevice usbDevice = usbDeviceIterator.next();
                String deviceName = usbDevice.getDeviceName();
                // TextUtils.isEmpty is true for null too, so a device without a product name
                // reports an empty string.
                String productName = TextUtils.isEmpty(usbDevice.getProductName()) ? "" : usbDevice.getProductName();
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("deviceName", deviceName);
                jsonObject1.put("productName", productName);
                jsonObject1.put("vendorId", usbDevice.getVendorId());
                jsonObject1.put("deviceId", usbDevice.getDeviceId());
                jsonObject1.put("productId", usbDevice.getProductId());
                // UsbDevice.getVersion exists from Android 6.0, so older systems omit the
                // "version" key.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    jsonObject1.put("version", !TextUtils.isEmpty(usbDevice.getVersion()) ? usbDevice.getVersion() : "");
                }
                jsonArray.add(jsonObject1);
            }
            jsonObject.put("list", jsonArray);
            callback.invoke(jsonObject);
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("msg", "没有USB设备");
            callback.invoke(jsonObject);
        }
    }

    /**
     * USB connections carry no id; the device name travels in connectDev's name slot.
     */
    private void USBConnect(String usb_name) {
        connectDev("", usb_name, "USB");
    }

    /**
     * When true, BluetoothPort and searchDevices skip the location dialog, report code -101 and go
     * on to the permission check.
     */
    private boolean locationShow = false;

    @JSMethod(uiThread = false)
    public void setDisableDialog(boolean disableDialog) {
        locationShow = disableDialog;
    }

    @JSMethod(uiThread = false)
    public void BluetoothPort(JSONObject opt, final JSCallback callback) {
        bluetoothCallback = callback;
        BluetoothOpt = opt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!CodeUtils.isLocationEnabled(mWXSDKInstance.getContext())) {
                if (!locationShow) {
                    issettings = false;
                    CustomAlertDialog.showLocationDialog(mWXSDKInstance.getContext(), new CustomAlertDialog.BackClick() {
                        @Override
                        public void onSettingsClick() {
                            issettings = true;
                            showType = 1;
                        }
                    });
                    return;
                } else {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", "-101");
                    jsonObject.put("msg", "位置开关,已关闭，需要提示用户开启位置服务才能搜索到蓝牙设备");
                    callback.invokeAndKeepAlive(jsonObject);
                }
            }
            if (checkPermissions(1001)) {
                opneBluetooth(BluetoothOpt, bluetoothCallback);
            }
        } else {
            opneBluetooth(BluetoothOpt, bluetoothCallback);
        }
    }

    /**
     * Refuses with code 3 while connected. When the adapter is off it launches the system enable
     * prompt, and REQUEST_ENABLE_BT brings control back to BluetoothPort; when on, it checks
     * location permission and opens the device picker, whose result comes back under BCODE.
     */
    private void opneBluetooth(JSONObject opt, JSCallback callback) {
        if (printerState()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "3");
            jsonObject.put("msg", "已连接,需要重新连接请先断开");
            callback.invoke(jsonObject);
            return;
        }
        String setBackgroundColor = opt.getString("setBackgroundColor");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has a null adapter and also gets the enable intent.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else if (bluetoothAdapter.isEnabled()) {
            if (checkpermission()) {
                Intent intent = new Intent(mWXSDKInstance.getContext(), BluetoothDeviceList.class);
                intent.putExtra("setBackgroundColor", setBackgroundColor);
                ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, BCODE);
            }
        }
    }

    /**
     * Checks coarse location and the Bluetooth permission, which is BLUETOOTH_SCAN from Android 12
     * on. If either is missing it requests the whole PERMISSIONS_LOCATION set with the caller's
     * code (1001, 1003 or 1004) and returns false, and onRequestPermissionsResult resumes the
     * matching action.
     */
    private boolean checkPermissions(int code) {
        int permission = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.BLUETOOTH);
        int coarseLocation = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permission = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN);
        }
        if (permission != PackageManager.PERMISSION_GRANTED || coarseLocation != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(((Activity) mWXSDKInstance.getContext()), PERMISSIONS_LOCATION, code);
            return false;
        }
        return true;
    }

    /**
     * 自动连接
     *
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void AutoConnect(JSCallback callback) {
        // Read with the same key that connectDev's success path writes.
        String savaConnect = SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).getString("", "savaConnect");
        if (!TextUtils.isEmpty(savaConnect) && !connectState) {
            bluetoothCallback = callback;
            JSONObject jsonObject = JSONObject.parseObject(savaConnect);
            String type = jsonObject.getString("type");
            if (type.equals("Bluetooth")) {
                connectDev(jsonObject.getString("mac"), jsonObject.getString("deviceName"), "Bluetooth");
                return;
            }
            if (type.equals("USB")) {
                USBConnect(jsonObject.getString("usb"));
                return;
            }
            if (type.equals("WIFI")) {
                connectDev(jsonObject.getString("ip"), jsonObject.getString("port"), "WIFI");
                return;
            }
            if (type.equals("SerialPort")) {
                connectDev(jsonObject.getString("path"), jsonObject.getString("baudRate"), "SerialPort");
                return;
            }
        } else {
            if (connectState && callback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 0);
                jsonObject.put("msg", "已连接");
                callback.invoke(jsonObject);
            } else if (TextUtils.isEmpty(savaConnect) && callback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 5);
                jsonObject.put("msg", "不存在历史连接记录");
                callback.invoke(jsonObject);
            }
        }
    }

    /**
     * Asks for coarse and fine location on Android 10 and later when fine location is missing;
     * under REQUEST_PE, at least two grants lead back to BluetoothPort.
     */
    private boolean checkpermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(((Activity) mWXSDKInstance.getContext()), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PE);
            return false;
        }
        return true;
    }

    private void BluetoothConnect(String address, String deviceName) {
        connectDev(address, deviceName, "Bluetooth");
    }

    /**
     * The single entry point for opening a printer. id and name mean MAC and device name for
     * Bluetooth, empty string and device name for USB, IP and port for WIFI, path and baud rate
     * for SerialPort. It refuses with code 2 while an open is running and code 3 while connected;
     * otherwise it builds the port, sends code 2, and opens it on the thread pool.
     */
    private void connectDev(String id, String name, String type) {
        if (connectIng) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "2");
            jsonObject.put("msg", "连接中,请稍等...");
            if (bluetoothCallback != null) {
                bluetoothCallback.invokeAndKeepAlive(jsonObject);
            }
        } else {
            if (!connectState) {
                // The listener is registered whatever the type, because besides Bluetooth events
                // it also handles the "IPConnect" disconnect broadcast.
                setConfig();
                deviceConnectManager = new DeviceConnectManager(mWXSDKInstance.getContext());
                if (type.equals("Bluetooth")) {
                    savaConnect.put("mac", id);
                    savaConnect.put("deviceName", name);
                    manager = deviceConnectManager.BluetoothConnect(id);
                } else if (type.equals("USB")) {
                    savaConnect.put("usb", name);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ACTION_USB_PERMISSION);
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                    filter.addAction("android.hardware.usb.action.USB_STATE");
                    if (usbreceiver == null) {
                        usbreceiver = new usbReceiver();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mWXSDKInstance.getContext().registerReceiver(usbreceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            mWXSDKInstance.getContext().registerReceiver(usbreceiver, filter);
                        }
                    }

                    // The name is turned back into a UsbDevice; a name that matches no attached
                    // device leads to code 4.
                    usbDevice = Utils.getUsbDeviceFromName(mWXSDKInstance.getContext(), name);
                    usbManager = (UsbManager) mWXSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
                    if (usbManager != null && usbDevice != null) {
                        if (!usbManager.hasPermission(usbDevice)) {
                            // The broadcast uses ACTION_USB_PERMISSION, the action usbReceiver
                            // listens for; FLAG_IMMUTABLE is required for PendingIntents on recent
                            // Android versions.
                            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mWXSDKInstance.getContext(), 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                            usbManager.requestPermission(usbDevice, mPermissionIntent);
                            return;
                        }
                        manager = deviceConnectManager.USBConnect(usbDevice, usbManager);
                    } else {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", "4");
                        jsonObject.put("msg", "打印机连接失败,请检查打印机后再试");
                        if (bluetoothCallback != null) {
                            bluetoothCallback.invokeAndKeepAlive(jsonObject);
                        }
                        return;
                    }
                } else if (type.equals("WIFI")) {
                    savaConnect.put("ip", id);
                    savaConnect.put("port", name);
                    // Integer.parseInt runs here, outside the background try, so a non-numeric
                    // port or baud rate throws a NumberFormatException from connectDev itself
                    // before any status is sent.
                    manager = deviceConnectManager.WIFIConnect(id, Integer.parseInt(name));
                } else if (type.equals("SerialPort")) {
                    savaConnect.put("path", id);
                    savaConnect.put("baudRate", name);
                    manager = deviceConnectManager.SerialPortConnect(id, Integer.parseInt(name));
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "2");
                jsonObject.put("msg", "连接中,请稍等...");
                // Set before the task is queued so a connect call arriving while the port opens
                // gets code 2.
                connectIng = true;
                if (bluetoothCallback != null) {
                    bluetoothCallback.invokeAndKeepAlive(jsonObject);
                }
                // openPort runs on a pool thread so the calling JS thread is not held while the
                // port opens; the outcome arrives on bluetoothCallback as code 3 or code 4.
                ThreadPool.getInstantiation().addTask(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // On success the type is recorded and the record is saved for
                            // AutoConnect; Bluetooth replies also carry the MAC and device name
                            // when they are not empty.
                            if (manager.openPort()) {
                                connectType = type;
                                connectState = true;
                                savaConnect.put("type", type);
                                // The saved JSON holds the "type" key AutoConnect and
                                // BleListenerReceiver branch on, plus the fields of that type.
                                SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).putString(savaConnect.toJSONString(), "savaConnect");
                                jsonObject.put("code", 3);
                                if (type.equals("Bluetooth")) {
                                    bluetoothAddress = id;
                                    if (!TextUtils.isEmpty(id)) {
                                        jsonObject.put("mac", id);
                                    }
                                    if (!TextUtils.isEmpty(name)) {
                                        jsonObject.put("deviceName", name);
                                    }
                                }
                                jsonObject.put("msg", "已连接");
                                jsonObject.put("type", connectType);
                                if (bluetoothCallback != null) {
                                    bluetoothCallback.invokeAndKeepAlive(jsonObject);
                                }
                                if (type.equals("WIFI")) {
                                    ((IpPort) manager).start();
                                }
                            } else {
                                connectState = false;
                                jsonObject.put("code", "4");
                                jsonObject.put("msg", "打印机连接失败,请检查打印机后再试");
                                if (bluetoothCallback != null) {
                                    bluetoothCallback.invokeAndKeepAlive(jsonObject);
                                }
                            }
                            // Cleared on success, on failure and in the catch below, so a further
                            // connect attempt is possible whatever the outcome.
                            connectIng = false;
                        } catch (Exception e) {
                            connectIng = false;
                            e.printStackTrace();
                            connectState = false;
                            jsonObject.put("code", "4");
                            jsonObject.put("msg", "打印机连接失败,请检查打印机后再试!");
                            if (bluetoothCallback != null) {
                                bluetoothCallback.invokeAndKeepAlive(jsonObject);
                            }
                        }
                    }
                });
            } else {
                // Already connected: reported as code 3 on the stored callback.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "3");
                jsonObject.put("msg", "已连接,需要重新连接请先断开");
                if (bluetoothCallback != null) {
                    bluetoothCallback.invokeAndKeepAlive(jsonObject);
                }
            }
        }
    }

    @JSMethod(uiThread = false)
    public void printerEventCallback(JSCallback callback) {
        mPrinterEventCallback = callback;
        if (isPrinterEventCallback) {
            return;
        }
        isPrinterEventCallback = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isPrinterEventCallback) {
                    if (manager != null) {
                        try {
                            byte[] buffer = new byte[1024];
                            int len = manager.readData(buffer);
                            if (len > 0 && len < 1024) {
                                String value = new String(buffer, 0, len);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("msg", value);
                                if (mPrinterEventCallback != null) {
                                    mPrinterEventCallback.invokeAndKeepAlive(jsonObject);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }


    @JSMethod(uiThread = false)
    public void removePrinterEventCallback() {
        isPrinterEventCallback = false;
    }

    @JSMethod(uiThread = false)
    public void writeCommand(JSONObject opt, JSCallback callback) {
        JSONArray cmdList = opt.getJSONArray("cmdList");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (manager != null) {
                    try {
                        for (int i = 0; i < cmdList.size(); i++) {
                            JSONArray intArray = cmdList.getJSONArray(i);
                            byte[] cmd = new byte[intArray.size()];
                            for (int k = 0; k < intArray.size(); k++) {
                                int value = intArray.getByteValue(k);
                                cmd[k] = (byte) value;
                            }
                            manager.writeDataImmediately(cmd);
                        }
                        callback.invokeAndKeepAlive("命令发送成功:OK");
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.invokeAndKeepAlive("命令发送失败:Erorr");
                    }
                }
            }
        }).start();
    }


    @SuppressLint("MissingPermission")
    private void setConfig() {
        if (bleListenerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction("IPConnect");
            bleListenerReceiver = new BleListenerReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mWXSDKInstance.getContext().registerReceiver(bleListenerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mWXSDKInstance.getContext().registerReceiver(bleListenerReceiver, filter);
            }
        }
    }

    @JSMethod(uiThread = false)
    public void writePDFToCpcl(JSONObject opt, final JSCallback callback) {
        int width = opt.getIntValue("width");
        final String filePath = opt.getString("filePath");
        int pageHeight = opt.getIntValue("pageHeight");
        int pageQty = opt.getIntValue("page");
        int pageWidth = opt.getIntValue("pageWidth");
        if (!printerState()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "1");
            jsonObject.put("msg", "打印机已断开,请连接后再打印");
            callback.invoke(jsonObject);
            return;
        }
        JSONObject jsonObject = new JSONObject();
        // A job already holding ispdf is answered with code 2; otherwise this job takes the flag
        // and reports code 3 before any work starts.
        if (ispdf) {
            jsonObject.put("code", 2);
            jsonObject.put("msg", "已有打印任务在进行中...");
            callback.invokeAndKeepAlive(jsonObject);
            return;
        } else {
            ispdf = true;
            jsonObject.put("code", 3);
            jsonObject.put("msg", "打印数据提交中..");
            callback.invokeAndKeepAlive(jsonObject);
        }
        final ArrayList<Bitmap> bitmaps = new ArrayList<>();
        File pdfFile = new File(filePath);
        // The busy flag is released before returning so a missing file does not block later jobs.
        if (!pdfFile.exists()) {
            ispdf = false;
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("code", 4);
            jsonObject1.put("msg", "pdf文件路径不存在");
            callback.invoke(jsonObject1);
            return;
        }
        try {
            PdfRenderer pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));
            final int pageCount = pdfRenderer.getPageCount();
            for (int i = 0; i < pageCount; i++) {
                PdfRenderer.Page page = pdfRenderer.openPage(i);
                // E.g. a 612×792 page with width 576 gives ratio about 1.294 and a bitmap 745
                // pixels high.
                float ratio = (float) page.getHeight() / page.getWidth();
                int bitmapHeight = (int) (width * ratio);
                Bitmap bitmap = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bitmap, 0, 0, null);
                Rect destinationRect = new Rect(0, 0, width, bitmapHeight);
                page.render(bitmap, destinationRect, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                bitmaps.add(bitmap);
                page.close();
            }
            pdfRenderer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmaps.size() == 0) {
            ispdf = false;
            jsonObject.put("code", -2);
            jsonObject.put("msg", "pdf 文档出错,打印出错！");
            callback.invokeAndKeepAlive(jsonObject);
            return;
        }
        int labelHeight = pageHeight == 0 ? 210 : pageHeight;
        int quantity = pageQty == 0 ? 1 : pageQty;
        // Watchdog: it checks ispdf once a second and, on the 15th pass (about 14 seconds after
        // start), clears the flag and reports code -1, which also ends its loop. If the print
        // thread clears ispdf first, it stops without a report.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                while (ispdf) {
                    count++;
                    if (count >= 15) {
                        ispdf = false;
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", -1);
                        jsonObject.put("msg", "打印机无应响,或应响超时,检查打印机是否开盖/卡纸、无纸,断开的情况");
                        callback.invokeAndKeepAlive(jsonObject);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One CPCL job per page: initialise with label height and quantity, optional page
                // width, the page image at 0,0, then print. Each page reports code 0 or -1, and an
                // IOException is logged and the loop moves to the next page.
                for (Bitmap b : bitmaps) {
                    CpclCommand cpclCommand = new CpclCommand();
                    cpclCommand.addInitializePrinter(labelHeight, quantity);
                    if (pageWidth > 0) {
                        cpclCommand.addPagewidth(pageWidth);
                    }
                    cpclCommand.addCGraphics(0, 0, width, b);
                    cpclCommand.addPrint();
                    // The bitmap is recycled right after addCGraphics, since the command vector
                    // now holds the page data.
                    b.recycle();
                    Vector<Byte> data = cpclCommand.getCommand();
                    try {
                        if (manager.writeDataImmediately(data)) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", 0);
                            jsonObject.put("msg", "打印数据已提交成功");
                            callback.invokeAndKeepAlive(jsonObject);
                        } else {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", -1);
                            jsonObject.put("msg", "打印机无应响,或应响超时,检查打印机是否开盖/卡纸、无纸,断开的情况");
                            callback.invokeAndKeepAlive(jsonObject);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                ispdf = false;
            }
        }).start();
    }

    @JSMethod(uiThread = false)
    public void writePDFToEsc(JSONObject opt, final JSCallback callback) {
        if (printerState()) {
            final String filePath = opt.getString("filePath");
            int width = opt.getIntValue("width");
            if (TextUtils.isEmpty(filePath) || width == 0) {
                return;
            }
            final String filePaths = filePath.replace("file://", "");
            JSONObject printJsonObject = new JSONObject();
            if (ispdf) {
                printJsonObject.put("code", 2);
                printJsonObject.put("msg", "已有打印任务在进行中...");
                callback.invokeAndKeepAlive(printJsonObject);
                return;
            } else {
                ispdf = true;
                printJsonObject.put("code", 3);
                printJsonObject.put("msg", "打印数据提交中..");
                callback.invokeAndKeepAlive(printJsonObject);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    while (ispdf) {
                        count++;
                        if (count >= 15) {
                            ispdf = false;
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", -1);
                            jsonObject.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                            callback.invokeAndKeepAlive(jsonObject);
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();


            new Thread(new Runnable() {
                @Override
                public void run() {
                    File pdfFile = new File(filePaths);
                    // A missing file is shown as a Toast on the UI thread, since Toast needs a
                    // looper, and the callback gets no reply for it.
                    if (!pdfFile.exists()) {
                        ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mWXSDKInstance.getContext(), "pdf文档不存在!", Toast.LENGTH_LONG).show();
                            }
                        });
                        ispdf = false;
                        return;
                    }
                    JSONObject jsonObject = new JSONObject();
                    try {
                        if (manager.writePDFToEsc(pdfFile, width)) {
                            jsonObject.put("code", 0);
                            jsonObject.put("msg", "提交打印成功");
                            callback.invokeAndKeepAlive(jsonObject);
                        } else {
                            jsonObject.put("code", -1);
                            jsonObject.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                            callback.invokeAndKeepAlive(jsonObject);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        jsonObject.put("code", -2);
                        jsonObject.put("msg", "pdf 文档出错,打印出错！");
                        callback.invokeAndKeepAlive(jsonObject);
                    }
                    // Released after success, failure or exception, letting the next PDF or
                    // command job start.
                    ispdf = false;
                }
            }).start();
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "1");
            jsonObject.put("msg", "打印机已断开");
            callback.invoke(jsonObject);
        }
    }

    @JSMethod(uiThread = false)
    public void writePDFToTsc(JSONObject opt, final JSCallback callback) {
        if (printerState()) {
            final String filePath = opt.getString("filePath");
            int width = opt.getIntValue("width");
            if (TextUtils.isEmpty(filePath) || width == 0) {
                return;
            }
            final String filePaths = filePath.replace("file://", "");
            JSONObject jsonObject = new JSONObject();
            if (ispdf) {
                jsonObject.put("code", 2);
                jsonObject.put("msg", "已有打印任务在进行中...");
                callback.invokeAndKeepAlive(jsonObject);
                return;
            } else {
                ispdf = true;
                jsonObject.put("code", 3);
                jsonObject.put("msg", "打印数据提交中..");
                callback.invokeAndKeepAlive(jsonObject);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    while (ispdf) {
                        count++;
                        if (count >= 15) {
                            ispdf = false;
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", -1);
                            jsonObject.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                            callback.invokeAndKeepAlive(jsonObject);
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = new JSONObject();
                    File pdfFile = new File(filePaths);
                    if (!pdfFile.exists()) {
                        jsonObject.put("code", 4);
                        jsonObject.put("msg", "pdf文档不存在!");
                        callback.invokeAndKeepAlive(jsonObject);
                        ispdf = false;
                        return;
                    }
                    try {
                        if (manager.writePDFToTsc(pdfFile, width)) {
                            jsonObject.put("code", 0);
                            jsonObject.put("msg", "提交打印成功");
                            callback.invokeAndKeepAlive(jsonObject);
                        } else {
                            jsonObject.put("code", -1);
                            jsonObject.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                            callback.invokeAndKeepAlive(jsonObject);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        jsonObject.put("code", -2);
                        jsonObject.put("msg", "pdf 文档出错,打印出错！");
                        callback.invokeAndKeepAlive(jsonObject);
                    }
                    ispdf = false;
                }
            }).start();
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("msg", "打印机已断开");
            callback.invoke(jsonObject);
        }
    }

    @JSMethod(uiThread = false)
    public void writeData(JSONObject opt, final JSCallback callback) {
        if (printerState()) {
            JSONArray array = opt.getJSONArray("Bytes");
            byte[] dev = null;
            if (array != null) {
                dev = new byte[array.size()];
                for (int i = 0; i < array.size(); i++) {
                    int value = array.getIntValue(i);
                    dev[i] = (byte) value;
                }
            }
            String text = opt.getString("text");
            String charset = opt.getString("charsetName");
            if (!TextUtils.isEmpty(text)) {
                try {
                    if (TextUtils.isEmpty(charset)) {
                        dev = text.getBytes("GB2312");
                    } else {
                        dev = text.getBytes(charset);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (dev == null) {
                return;
            }
            final byte[] finalDev = dev;
            ThreadPool.getInstantiation().addTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        if (manager.writeDataImmediately(finalDev)) {
                            jsonObject.put("code", 0);
                            jsonObject.put("msg", "指令提交成功");
                            callback.invokeAndKeepAlive(jsonObject);
                        } else {
                            jsonObject.put("code", -1);
                            jsonObject.put("msg", "打印机无应响");
                            callback.invokeAndKeepAlive(jsonObject);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", -1);
                        jsonObject.put("msg", "打印机无应响");
                        callback.invokeAndKeepAlive(jsonObject);
                    }
                }
            });
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "1");
            jsonObject.put("msg", "打印机已断开");
            callback.invokeAndKeepAlive(jsonObject);
        }
    }

    /**
     * Reads up to 100 bytes at a time into one reused buffer and sends the length and the whole
     * buffer; bytes past len are left over from earlier reads. With manager null, len stays 0 and
     * the loop keeps checking. Any exception ends the loop through cancel.
     */
    class PrinterReader extends Thread {
        private boolean isRun = true;
        private byte[] buffer = new byte[100];
        private JSCallback callback;

        public PrinterReader(JSCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                while (isRun) {
                    int len = 0;
                    if (manager != null) {
                        len = manager.readData(buffer);
                    }
                    if (len > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("msg", "数据回调");
                        jsonObject.put("len", len);
                        jsonObject.put("buffer", buffer);
                        callback.invokeAndKeepAlive(jsonObject);
                    }

                }
            } catch (Exception e) {
                cancel();
            }

        }

        /**
         * Clears the module's printerReader so printerReaderData can start a new reader.
         */
        public void cancel() {
            isRun = false;
            printerReader = null;
        }
    }

    @JSMethod(uiThread = false)
    public void printerReaderData(JSCallback callback) {
        if (printerReader == null) {
            printerReader = new PrinterReader(callback);
            printerReader.start();
        }
    }

    @JSMethod(uiThread = false)
    public void writeCPCL(JSONObject opt, final JSCallback callback) {
        if (printerState()) {
            final String cpcl = opt.getString("cpcl");
            JSONArray cpclList = opt.getJSONArray("cpclList");
            final String charsetName = opt.getString("charsetName");
            if (TextUtils.isEmpty(cpcl) && cpclList == null) {
                return;
            }
            final JSONArray finalList;
            if (cpclList == null && !TextUtils.isEmpty(cpcl)) {
                finalList = new JSONArray();
                finalList.add(cpcl);
            } else {
                finalList = cpclList;
            }
            JSONObject jsonObject = new JSONObject();
            if (ispdf) {
                jsonObject.put("code", 2);
                jsonObject.put("msg", "已有打印任务在进行中...");
                callback.invokeAndKeepAlive(jsonObject);
                return;
            } else {
                ispdf = true;
                jsonObject.put("code", 3);
                jsonObject.put("msg", "打印数据提交中..");
                callback.invokeAndKeepAlive(jsonObject);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    while (ispdf) {
                        count++;
                        if (count >= 8) {
                            ispdf = false;
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", -1);
                            jsonObject.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                            callback.invokeAndKeepAlive(jsonObject);
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            ThreadPool.getInstantiation().addTask(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < finalList.size(); i++) {
                        String cpcl = finalList.getString(i);
                        Vector<Byte> datas = CPCLPrint.writeCPCL(cpcl, charsetName);
                        // A null conversion ends the task at once without a reply; ispdf then
                        // stays set until the watchdog clears it.
                        if (datas == null) {
                            return;
                        }
                        JSONObject jsonObject1 = new JSONObject();
                        try {
                            if (manager.writeDataImmediately(datas)) {
                                jsonObject1.put("code", 0);
                                jsonObject1.put("msg", "打印成功");
                                callback.invokeAndKeepAlive(jsonObject1);
                            } else {
                                jsonObject1.put("code", -1);
                                jsonObject1.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                                callback.invokeAndKeepAlive(jsonObject1);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The flag is false after the first entry, true again after each later
                        // one, and false at the end. Clearing it after entry 0 also ends the
                        // watchdog loop, so later entries run without the timeout report.
                        if (i == 0) {
                            ispdf = false;
                        } else {
                            ispdf = true;
                        }
                    }
                    ispdf = false;
                }
            });
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "1");
            jsonObject.put("msg", "打印机已断开");
            callback.invoke(jsonObject);
        }
    }

    @JSMethod(uiThread = false)
    public void writeTSC(JSONObject opt, final JSCallback callback) {
        if (printerState()) {
            final String tsc = opt.getString("tsc");
            final String charsetName = opt.getString("charsetName");
            JSONArray tscList = opt.getJSONArray("tscList");
            if (TextUtils.isEmpty(tsc) && tscList == null) {
                return;
            }
            final JSONArray finalList;
            if (tscList == null && !TextUtils.isEmpty(tsc)) {
                finalList = new JSONArray();
                finalList.add(tsc);
            } else {
                finalList = tscList;
            }
            JSONObject jsonObject = new JSONObject();
            if (ispdf) {
                jsonObject.put("code", 2);
                jsonObject.put("msg", "已有打印任务在进行中...");
                callback.invokeAndKeepAlive(jsonObject);
                return;
            } else {
                ispdf = true;
                jsonObject.put("code", 3);
                jsonObject.put("msg", "打印数据提交中..");
                callback.invokeAndKeepAlive(jsonObject);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    while (ispdf) {
                        count++;
                        if (count >= 8) {
                            ispdf = false;
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", -1);
                            jsonObject.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                            callback.invokeAndKeepAlive(jsonObject);
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            ThreadPool.getInstantiation().addTask(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < finalList.size(); i++) {
                        String tsc = finalList.getString(i);
                        Vector<Byte> datas = TSCPrint.writeTSC(tsc, charsetName);
                        JSONObject jsonObject1 = new JSONObject();
                        try {
                            if (manager.writeDataImmediately(datas)) {
                                jsonObject1.put("code", 0);
                                jsonObject1.put("msg", "打印成功");
                                callback.invokeAndKeepAlive(jsonObject1);
                            } else {
                                jsonObject1.put("code", -1);
                                jsonObject1.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                                callback.invokeAndKeepAlive(jsonObject1);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                    ispdf = false;
                }
            });
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "1");
            jsonObject.put("msg", "打印机已断开");
            callback.invoke(jsonObject);
        }
    }

    @JSMethod(uiThread = false)
    public void getHexString(JSONObject opt, final JSCallback callback) {
        int width = opt.getIntValue("width");
        String imagePath = opt.getString("imagePath");
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }
        File file = new File(imagePath);
        if (!file.exists()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", -1);
            jsonObject.put("msg", "图片不存在");
            callback.invoke(jsonObject);
            return;
        }
        String[] hexList = Hex16String.getHexString(imagePath, width);
        if (hexList != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 0);
            jsonObject.put("msg", "图片生成16进制字符成功");
            jsonObject.put("data", hexList[0]);
            jsonObject.put("width", hexList[1]);
            jsonObject.put("height", hexList[2]);
            callback.invoke(jsonObject);
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", -2);
            jsonObject.put("msg", "图片处理失败");
            callback.invoke(jsonObject);
        }
    }


    @JSMethod(uiThread = false)
    public void state(JSONObject opt, final JSCallback callback) {
        if (printerState()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 3);
            jsonObject.put("msg", "已连接");
            callback.invoke(jsonObject);
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("msg", "打印机已断开");
            callback.invoke(jsonObject);
        }
    }

    @JSMethod(uiThread = false)
    public void pairedDevices(JSCallback callback) {
        searchDevicesCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (checkPermissions(1003)) {
                getDev();
            }
        } else {
            getDev();
        }
    }

    /**
     * BluetoothServer returns either device entries or an array whose first element is "no"; the
     * reply is code 0 with the list or code 1. A null result produces no reply.
     */
    private void getDev() {
        if (bluetoothServer == null) {
            bluetoothServer = new BluetoothServer();
        }
        Log.e("", "获取已配对的蓝牙设备");
        JSONArray jsonArray = bluetoothServer.getBluetoothList(mWXSDKInstance.getContext());
        if (jsonArray == null) return;
        JSONObject jsonObject = new JSONObject();
        if (jsonArray.size() > 0 && !jsonArray.get(0).equals("no")) {
            jsonObject.put("code", 0);
            jsonObject.put("msg", "已配对的蓝牙设备");
            jsonObject.put("list", jsonArray);
        } else if (jsonArray.get(0).equals("no")) {
            jsonObject.put("code", 1);
            jsonObject.put("msg", "未有已配对的设备");
        }
        searchDevicesCallback.invoke(jsonObject);
    }

    @JSMethod(uiThread = true)
    public void searchDevices(JSCallback callback) {
        searchDevicesCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!CodeUtils.isLocationEnabled(mWXSDKInstance.getContext())) {
                if (!locationShow) {
                    issettings = false;
                    CustomAlertDialog.showLocationDialog(mWXSDKInstance.getContext(), new CustomAlertDialog.BackClick() {
                        @Override
                        public void onSettingsClick() {
                            showType = 0;
                            issettings = true;
                        }
                    });
                    return;
                } else {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", "-101");
                    jsonObject.put("msg", "位置开关,已关闭，需要提示用户开启位置服务才能搜索到蓝牙设备");
                    callback.invokeAndKeepAlive(jsonObject);
                }

            }
            if (checkPermissions(1004)) {
                searchDev();
            }
        } else {
            searchDev();
        }
    }


    @JSMethod(uiThread = false)
    public void openLocationSettings() {
        Intent intent1 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mWXSDKInstance.getContext().startActivity(intent1);
    }

    /**
     * issettings is set when the user taps settings in the location dialog, and showType picks the
     * method to repeat: 1 for BluetoothPort, 0 for searchDevices.
     */
    private boolean issettings = false;
    private int showType = 0;

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if (issettings) {
            issettings = false;
            if (CodeUtils.isLocationEnabled(mWXSDKInstance.getContext())) {
                if (showType == 1) {
                    BluetoothPort(BluetoothOpt, bluetoothCallback);
                } else if (showType == 0) {
                    searchDevices(searchDevicesCallback);
                }
            }
        }
    }

    private void searchDev() {
        // Both lists are recreated for each search, so devices found in an earlier search are
        // reported again.
        mcontains = new JSONArray();
        mcontains.add("a");
        addDevices = new JSONArray();
        if (bluetoothServer == null) {
            bluetoothServer = new BluetoothServer();
        }
        // Discovery results arrive in mFindBlueToothReceiver, which sends them to
        // searchDevicesCallback.
        bluetoothServer.searchDevicesList(mWXSDKInstance.getContext(), mFindBlueToothReceiver);
    }

    @JSMethod(uiThread = false)
    public void connectDevices(JSONObject opt, final JSCallback callback) {
        bluetoothCallback = callback;
        String address = opt.getString("address");
        String deviceName = opt.getString("deviceName");
        if (TextUtils.isEmpty(address)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "-1");
            jsonObject.put("msg", "蓝牙设备 MAC 地址不能为空");
            bluetoothCallback.invoke(jsonObject);
            return;
        }
        if (printerState()) {
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("code", "0");
            jsonObject1.put("msg", "已连接打印机,重新选择,请先断开打印机");
            callback.invokeAndKeepAlive(jsonObject1);
        } else {
            if (TextUtils.isEmpty(deviceName)) {
                deviceName = "";
            }
            // Discovery is stopped and its receiver removed before connecting, since a running
            // Bluetooth discovery slows connection attempts.
            cancelSearch();
            BluetoothConnect(address, deviceName);
        }
    }

    @JSMethod(uiThread = true)
    public void cancelSearch() {
        if (bluetoothServer != null) {
            bluetoothServer.cancelSearch();
            bluetoothServer.unregisterReceiver();
        }
    }

    private boolean printerState() {
        return manager != null && connectState;
    }

    @JSMethod(uiThread = false)
    public void printer(JSONObject opt, final JSCallback callback) {
        if (manager != null) {
            if (connectState) {
                String ESC = opt.getString("ESC");
                String TSC = opt.getString("TSC");
                String ZPL = opt.getString("ZPL");

                if (isprint) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", 5);
                    jsonObject.put("msg", "等待打印机应响中,请稍等...");
                    callback.invokeAndKeepAlive(jsonObject);
                    return;
                }
                isprint = true;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 4);
                jsonObject.put("msg", "数据提交打中,请稍等...");
                callback.invokeAndKeepAlive(jsonObject);

                if (!TextUtils.isEmpty(ESC)) {
                    ThreadPool.getInstantiation().addTask(new Runnable() {
                        @Override
                        public void run() {
                            if (opt != null) {
                                // Each list item is a Vector of byte arrays; the chunks are
                                // written in order and code 2 is sent after the last chunk of an
                                // item, while a failed write sends code 3 and ends the task.
                                JSONArray list = POSXPrint.setPrinter(opt, mWXSDKInstance.getContext());
                                for (int i = 0; i < list.size(); i++) {
                                    Vector bytes = (Vector) list.get(i);
                                    final JSONObject jsonObject = new JSONObject();
                                    try {
                                        if (manager != null) {
                                            int PrinterText = 0;
                                            for (int k = 0; k < bytes.size(); k++) {
                                                byte[] textbyte = (byte[]) bytes.get(k);
                                                PrinterText += textbyte.length;
                                                boolean result = manager.writeDataImmediately(textbyte);
                                                if (result && k == bytes.size() - 1) {
                                                    isprint = false;
                                                    jsonObject.put("code", 2);
                                                    jsonObject.put("msg", "打印完成");
                                                    callback.invokeAndKeepAlive(jsonObject);
                                                } else if (!result) {
                                                    isprint = false;
                                                    jsonObject.put("code", 3);
                                                    jsonObject.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                                                    callback.invokeAndKeepAlive(jsonObject);
                                                    return;
                                                }
                                            }
                                            Log.e("writeDataImmediately", "========" + "ip" + "==" + "sss" + "=" + PrinterText);
                                        }
                                    } catch (IOException e) {
                                        isprint = false;
                                        jsonObject.put("code", 6);
                                        jsonObject.put("msg", "打印失败,检查打印机是否已断开");
                                        callback.invokeAndKeepAlive(jsonObject);
                                    }
                                }
                                isprint = false;
                            }

                        }
                    });
                    return;
                } else if (!TextUtils.isEmpty(TSC)) {
                    ThreadPool.getInstantiation().addTask(new Runnable() {
                        @Override
                        public void run() {
                            if (opt != null) {
                                // Here each list item is one Vector written as a single immediate
                                // write, reporting code 2 on success or code 3 and stopping on
                                // failure.
                                JSONArray list = TSCPrint.setPrinter(opt);
                                for (int i = 0; i < list.size(); i++) {
                                    Vector bytes = (Vector) list.get(i);
                                    final JSONObject jsonObject = new JSONObject();
                                    try {
                                        if (manager != null) {
                                            if (!manager.writeDataImmediately(bytes)) {
                                                isprint = false;
                                                jsonObject.put("code", 3);
                                                jsonObject.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                                                callback.invokeAndKeepAlive(jsonObject);
                                                return;
                                            } else {
                                                isprint = false;
                                                jsonObject.put("code", 2);
                                                jsonObject.put("msg", "打印完成");
                                                callback.invokeAndKeepAlive(jsonObject);
                                            }
                                        }
                                    } catch (IOException e) {
                                        isprint = false;
                                        jsonObject.put("code", 6);
                                        jsonObject.put("msg", "打印失败,检查打印机是否已断开");
                                        callback.invokeAndKeepAlive(jsonObject);
                                    }
                                }
                                isprint = false;
                            }
                        }
                    });
                }
                if (!TextUtils.isEmpty(ZPL)) {
                    ThreadPool.getInstantiation().addTask(new Runnable() {
                        @Override
                        public void run() {
                            if (opt != null) {
                                JSONArray list = ZPLPrint.setPrinter(opt);
                                for (int i = 0; i < list.size(); i++) {
                                    Vector bytes = (Vector) list.get(i);
                                    final JSONObject jsonObject = new JSONObject();
                                    try {
                                        if (manager != null) {
                                            if (!manager.writeDataImmediately(bytes)) {
                                                isprint = false;
                                                jsonObject.put("code", 3);
                                                jsonObject.put("msg", "打印机无应响,或应响超时检查打印机是否开盖/卡纸、无纸,断开的情况");
                                                callback.invokeAndKeepAlive(jsonObject);
                                                return;
                                            } else {
                                                isprint = false;
                                                jsonObject.put("code", 2);
                                                jsonObject.put("msg", "打印完成");
                                                callback.invokeAndKeepAlive(jsonObject);
                                            }
                                        }
                                    } catch (IOException e) {
                                        isprint = false;
                                        jsonObject.put("code", 6);
                                        jsonObject.put("msg", "打印失败,检查打印机是否已断开");
                                        callback.invokeAndKeepAlive(jsonObject);
                                    }
                                }
                                isprint = false;
                            }
                        }
                    });
                }
                // Nothing was queued, so the flag taken above is released at once.
                if (TextUtils.isEmpty(TSC) && TextUtils.isEmpty(ZPL)) {
                    isprint = false;
                }
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 1);
                jsonObject.put("msg", "打印机已断开");
                callback.invoke(jsonObject);
            }
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("msg", "打印机已断开");
            callback.invoke(jsonObject);
        }
    }

    @JSMethod(uiThread = false)
    public void disconnect(Object opt, final JSCallback callback) {
        dis(callback);
    }

    private LableEditReceiver lableEditReceiver;
    /**
     * The host package name is appended to the broadcast actions, so each app listens on its own
     * action strings.
     */
    private static String packageName = "";

    @JSMethod(uiThread = false)
    public void openLableEdit(JSONObject opt, JSCallback callback) {
        lableEditcallback = callback;
        packageName = mWXSDKInstance.getContext().getPackageName();
        int width = opt.getIntValue("width");
        int height = opt.getIntValue("height");
        JSONArray templateData = opt.getJSONArray("templateData");
        if (templateData == null) {
            templateData = new JSONArray();
        }
        if (lableEditReceiver == null) {
            lableEditReceiver = new LableEditReceiver();
            IntentFilter lableEditIntentFilter = new IntentFilter();
            lableEditIntentFilter.addAction("LableEdit-" + packageName);
            lableEditIntentFilter.addAction("LableEditEed-" + packageName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mWXSDKInstance.getContext().registerReceiver(lableEditReceiver, lableEditIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mWXSDKInstance.getContext().registerReceiver(lableEditReceiver, lableEditIntentFilter);
            }
        }
        Intent intent = new Intent(mWXSDKInstance.getContext(), CustomizeActivity.class);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("templateData", templateData.toJSONString());
        mWXSDKInstance.getContext().startActivity(intent);
    }

    public class LableEditReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("LableEdit-" + packageName).equals(action)) {
                String data = intent.getStringExtra("data");
                if (!TextUtils.isEmpty(data) && lableEditcallback != null) {
                    // The "data" extra is parsed as JSON before being passed on; empty data is
                    // dropped.
                    lableEditcallback.invokeAndKeepAlive(JSONObject.parse(data));
                }
            } else if (("LableEditEed-" + packageName).equals(action)) {
                if (lableEditReceiver != null) {
                    mWXSDKInstance.getContext().unregisterReceiver(lableEditReceiver);
                    lableEditReceiver = null;
                }
            }
        }
    }

    @JSMethod(uiThread = false)
    public void isNvue(boolean isNvueData) {
        isNvue = isNvueData;
    }

    /**
     * Closes the port and notifies the caller and bluetoothCallback with code 1, then resets
     * connection state whether or not a port was open. The USB receiver is removed here, but the
     * Bluetooth listener stays registered for later connections.
     */
    private void dis(JSCallback callback) {
        if (manager != null) {
            if (statrThread != null) {
                statrThread.cancel();
            }
            manager.closePort();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("msg", "打印机已断开");
            if (callback != null) {
                callback.invoke(jsonObject);
            }
            // Compared by reference, so when disconnect is called with the connect callback itself
            // the notice is not sent twice.
            if (bluetoothCallback != null && callback != bluetoothCallback) {
                bluetoothCallback.invokeAndKeepAlive(jsonObject);
            }
            // Nulled after closePort, so printerState() is false from here and print methods
            // report disconnected.
            manager = null;
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("msg", "打印机已断开");
            if (callback != null) {
                callback.invoke(jsonObject);
            }
        }
        if (statrThread != null) {
            statrThread.cancel();
        }
        if (printerReader != null) {
            printerReader.cancel();
        }
        bluetoothAddress = "";
        usbManager = null;
        usbDevice = null;
        connectIng = false;
        connectState = false;
        deviceConnectManager = null;
        if (usbreceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(usbreceiver);
            usbreceiver = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BCODE && resultCode == Activity.RESULT_OK) {
            // The picker returns the MAC in "address" and the name in "deviceName".
            BluetoothConnect(data.getStringExtra("address"), data.getStringExtra("deviceName"));
        } else if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            // Once Bluetooth is on, the whole BluetoothPort sequence starts again, including the
            // location and permission checks.
            BluetoothPort(BluetoothOpt, bluetoothCallback);
        } else if (requestCode == USB_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String usb_name = data.getStringExtra("usb_name");
            USBConnect(usb_name);
        } else if (requestCode == 10015 && resultCode == Activity.RESULT_OK) {
            pairedDevices(searchDevicesCallback);
        } else if (requestCode == 10016 && resultCode == Activity.RESULT_OK) {
            searchDevices(searchDevicesCallback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PE) {
            int count = 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    count++;
                }
            }
            // E.g. coarse and fine location both granted gives count 2 and the Bluetooth flow
            // resumes.
            if (count >= 2) {
                BluetoothPort(BluetoothOpt, bluetoothCallback);
            }
        } else if (requestCode == 10017) {
            int count = 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    count++;
                }
            }
            if (count >= 2) {
                searchDevices(searchDevicesCallback);
            }
        } else if (requestCode == 1001 || requestCode == 1003 || requestCode == 1004) {
            int permission = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.BLUETOOTH);
            int coarseLocation = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && coarseLocation == PackageManager.PERMISSION_GRANTED) {
                permission = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN);
            }
            if (permission == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 1001) {
                    opneBluetooth(BluetoothOpt, bluetoothCallback);
                } else if (requestCode == 1003) {
                    getDev();
                } else if (requestCode == 1004) {
                    searchDev();
                }
            }
        }
    }

    /**
     * mcontains holds the device names already reported in the current search; addDevices holds
     * the reported entries.
     */
    private JSONArray mcontains;
    private JSONArray addDevices;
    /**
     * During discovery, each found device that is not bonded and has a name not seen yet is added,
     * and the whole list so far is sent as code "0". Start and finish send codes "1" and "2".
     * Devices are deduplicated by name, so two printers with the same name are listed once.
     */
    private final BroadcastReceiver mFindBlueToothReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                //如果device的关联状态不是已经绑定则添加设备
                if (device.getBondState() != BluetoothDevice.BOND_BONDED && device.getName() != null && !mcontains.contains(device.getName())) {
                    mcontains.add(device.getName());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("deviceName", device.getName());
                    jsonObject.put("address", device.getAddress());
                    addDevices.add(jsonObject);
                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1.put("code", "0");
                    jsonObject1.put("msg", "搜索中");
                    jsonObject1.put("list", addDevices);
                    searchDevicesCallback.invokeAndKeepAlive(jsonObject1);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "2");
                jsonObject.put("msg", "搜索结束");
                searchDevicesCallback.invokeAndKeepAlive(jsonObject);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "1");
                jsonObject.put("msg", "开始搜索");
                searchDevicesCallback.invokeAndKeepAlive(jsonObject);
            }
        }
    };

    @Override
    public void onActivityDestroy() {
        if (usbreceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(usbreceiver);
        }
        if (bleListenerReceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(bleListenerReceiver);
        }
        if (lableEditReceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(lableEditReceiver);
            lableEditReceiver = null;
        }
        if (statrThread != null) {
            statrThread.cancel();
        }
        if (Utils.listFont != null) {
            Utils.listFont.clear();
        }
        if (Utils.listTypeface != null) {
            Utils.listTypeface.clear();
        }
        isPrinterEventCallback = false;
    }

    /**
     * Keeps reading the port into a 256-byte buffer and discards the data until cancel clears
     * isrun; dis and onActivityDestroy cancel it.
     */
    public class StatrThread extends Thread {
        private boolean isrun = true;

        @Override
        public void run() {
            super.run();
            byte[] bytes = new byte[256];
            while (isrun) {
                try {
                    if (manager != null) {
                        manager.readData(bytes);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        public void cancel() {
            isrun = false;
        }
    }

    // USB授权
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Registered by connectDev for USB and removed and nulled by dis.
     */
    private usbReceiver usbreceiver;

    /**
     * A permission result retries USBConnect when the device is now allowed, checking
     * hasPermission and not the broadcast's extras; a detach disconnects; USB_STATE is accepted
     * but ignored.
     */
    public class usbReceiver extends BroadcastReceiver {
        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    if (usbManager.hasPermission(usbDevice)) {
                        USBConnect(usbDevice.getDeviceName());
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                dis(bluetoothCallback);
            } else if ("android.hardware.usb.action.USB_STATE".equals(action)) {

            }
        }
    }

    /**
     * 监听蓝牙通知信息
     */
    public class BleListenerReceiver extends BroadcastReceiver {
        /**
         * Disconnect events match when the event's address equals the saved Bluetooth address or
         * is empty.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //广播返回的内容
            String action = intent.getAction();
            // Adapter state broadcasts carry no device extra, so address stays empty and the
            // STATE_OFF check matches the connected Bluetooth printer.
            if (action != null) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String address = "";
                if (device != null && !TextUtils.isEmpty(device.getAddress())) {
                    address = device.getAddress();
                }
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // 0 is used when the state extra is missing, and neither case handles it.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                                //蓝牙已关闭,断开当前蓝牙打印机
                                if (connectType.equals("Bluetooth") && (bluetoothAddress.equals(address) || TextUtils.isEmpty(address))) {
                                    Log.e("PrinterReader", "=已断开=ssss");
                                    dis(bluetoothCallback);
                                }
                                break;
                            case BluetoothAdapter.STATE_ON:
                                //蓝牙已打开,自动重连上次的蓝牙打印机
                                String savaConnect = SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).getString("", "savaConnect");
                                if (!TextUtils.isEmpty(savaConnect) && !connectState) {
                                    JSONObject jsonObject = JSONObject.parseObject(savaConnect);
                                    String type = jsonObject.getString("type");
                                    if (type.equals("Bluetooth")) {
                                        String mac = jsonObject.getString("mac");
                                        String deviceName = jsonObject.getString("deviceName");
                                        connectDev(mac, deviceName, "Bluetooth");
                                    }
                                }
                                break;
                        }
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        //蓝牙设备断开连接
                        if (connectType.equals("Bluetooth") && (bluetoothAddress.equals(address) || TextUtils.isEmpty(address))) {
                            Log.e("PrinterReader", "=已断开=vvvvv");
                            dis(bluetoothCallback);
                        }
                        break;
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        //蓝牙设备已连接
                        break;
                    case "IPConnect":
                        // Any "IPConnect" broadcast reaching this receiver disconnects whatever
                        // printer is open, without checking connectType.
                        dis(bluetoothCallback);
                        break;
                }
            }
        }
    }
}
