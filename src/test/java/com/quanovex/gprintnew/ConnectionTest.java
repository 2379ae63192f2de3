package com.quanovex.gprintnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Harness.UsbPrinterConnection.class, ConnectionTest.UsbPermissionDialog.class})
public class ConnectionTest {
    // The device name the USB tests attach. The list module takes it as address, and the single
    // module takes it as deviceName.
    private static final String USB_NAME = "/dev/bus/usb/001/002";
    private static final String MAC = "00:11:22:33:44:55";
    private static final String SCAN = "android.permission.BLUETOOTH_SCAN";
    // The answer GPrintPug gives to connectIP, connectUSB and SerialPort while a printer is
    // already connected.
    private static final String CONNECTED_ALREADY = "已连接,需要重新连接请先断开";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity page;
    private GPrint2Pug multi;
    private GPrintPug single;
    // Every TcpPrinter made by tcp() is kept here so tearDown can close it.
    private final List<Harness.TcpPrinter> printers = new ArrayList<>();

    /** The system's USB permission dialog: keeps each request's PendingIntent to answer it later. */
    @Implements(UsbManager.class)
    public static class UsbPermissionDialog extends ShadowUsbManager {
        /**
         * Static, so it outlives each test and setUp clears it. A copy-on-write list lets the
         * module's worker threads add while the test thread reads.
         */
        static final List<PendingIntent> REQUESTS = new CopyOnWriteArrayList<>();

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            // The request is only recorded, so the connect stays pending until userAnswers sends
            // this PendingIntent back.
            REQUESTS.add(pi);
        }
    }

    @Before
    public void setUp() {
        page = Harness.page();
        multi = Harness.module(GPrint2Pug.class, page);
        single = Harness.module(GPrintPug.class, page);
        // The received USB bytes are static too, so text from an earlier test would otherwise
        // still match.
        Harness.UsbPrinterConnection.RECEIVED.reset();
        UsbPermissionDialog.REQUESTS.clear();
    }

    @After
    public void tearDown() throws IOException {
        // Runs after failed tests as well, so connections, saved state and open server sockets do
        // not carry into the next test.
        multi.removeAllPrinter(new Harness.Callback());
        single.disconnect(null, new Harness.Callback());
        multi.onActivityDestroy();
        single.onActivityDestroy();
        for (Harness.TcpPrinter printer : printers) {
            printer.close();
        }
    }

    // IP

    @Test
    public void listConnectsOverIpAndMarksThePrinterDroppedWhenItGoesAway() throws Exception {
        Harness.TcpPrinter printer = tcp();
        connectList(printer.options());
        printLabel(multi);
        assertTrue(printer.awaitText("PRINT 1"));

        // drop ends the connection from the printer side; nothing calls closePrinter. The entry
        // still has to reach state 1 with the 已断开 message.
        printer.drop();
        assertTrue(Harness.await(() -> list().getJSONObject(0).getIntValue("state") == 1, 8000));
        assertEquals("已断开", list().getJSONObject(0).getString("stateMSg"));
        assertEquals(1, printerState(0));
    }

    @Test
    public void singleConnectsOverIpAndReportsTheDrop() throws Exception {
        Harness.TcpPrinter printer = tcp();
        // The connect callback stays live after its code 3 answer, and the drop is reported later
        // on the same callback as code 1.
        Harness.Callback cb = connectSingleIp(printer.port());
        single.writeData(json("text", "hello"), new Harness.Callback());
        assertTrue(printer.awaitText("hello"));

        printer.drop();
        assertEquals("打印机已断开", cb.awaitCode(1).getString("msg"));
        assertEquals(1, singleState());
    }

    // USB

    @Test
    public void listConnectsUsbByDeviceNameAndMarksItDroppedWhenDetached() {
        // The last argument attaches the device with permission already granted, so no permission
        // request is made.
        UsbDevice device = Harness.attachUsbPrinter(USB_NAME, "GP-58", true);
        connectList(json("type", "usb", "address", USB_NAME));
        printLabel(multi);
        assertTrue(Harness.await(() -> usbText().contains("PRINT 1"), 8000));

        // Removes the device from the manager and sends ACTION_USB_DEVICE_DETACHED, the same pair
        // the system produces on unplugging.
        detach(device);
        assertTrue(Harness.await(() -> list().getJSONObject(0).getIntValue("state") == 1, 8000));
        assertEquals(1, printerState(0));
    }

    @Test
    public void singleConnectsUsbByDeviceNameAndDisconnectsWhenDetached() {
        UsbDevice device = Harness.attachUsbPrinter(USB_NAME, "GP-58", true);
        Harness.Callback cb = new Harness.Callback();
        single.connectUSB(json("deviceName", USB_NAME), cb);
        assertEquals("USB", cb.awaitCode(3).getString("type"));
        single.writeData(json("text", "hello"), new Harness.Callback());
        assertTrue(Harness.await(() -> usbText().contains("hello"), 8000));

        detach(device);
        assertEquals("打印机已断开", cb.awaitCode(1).getString("msg"));
        assertEquals(1, singleState());
    }

    @Test
    public void listAsksForUsbPermissionAndConnectsWhenTheUserGrantsIt() {
        UsbDevice device = Harness.attachUsbPrinter(USB_NAME, "GP-58", false);
        Harness.Callback cb = new Harness.Callback();
        multi.connectPrinter(json("type", "usb", "address", USB_NAME), cb);
        assertTrue(Harness.await(() -> !UsbPermissionDialog.REQUESTS.isEmpty(), 8000));
        // The list connect waits on the pending permission request, so nothing has reached cb yet.
        assertTrue(cb.payloads.isEmpty());

        // Permission is granted in the manager before the answer is sent, so a check the module
        // makes after the answer finds it.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        userAnswers(device, true);
        assertNotNull(cb.awaitCode(0));
        printLabel(multi);
        assertTrue(Harness.await(() -> usbText().contains("PRINT 1"), 8000));
    }

    @Test
    public void listTellsWhenTheUserRefusesUsbPermission() {
        UsbDevice device = Harness.attachUsbPrinter(USB_NAME, "GP-58", false);
        Harness.Callback cb = new Harness.Callback();
        multi.connectPrinter(json("type", "usb", "address", USB_NAME), cb);
        assertTrue(Harness.await(() -> !UsbPermissionDialog.REQUESTS.isEmpty(), 8000));

        userAnswers(device, false);
        assertEquals("用户已取消USB授权", cb.awaitCode(-1).getString("msg"));
        // A refused permission adds nothing to the list, and an empty list answers code 1.
        assertEquals(1, answer(multi::getPrinterList).getIntValue("code"));
    }

    @Test
    public void singleAsksForUsbPermissionAndConnectsWhenTheUserGrantsIt() throws Exception {
        UsbDevice device = Harness.attachUsbPrinter(USB_NAME, "GP-58", false);
        Harness.Callback cb = new Harness.Callback();
        single.connectUSB(json("deviceName", USB_NAME), cb);
        // Unlike the list module, the single module records its request before connectUSB returns,
        // and stays in state 1 until the answer.
        assertEquals(1, UsbPermissionDialog.REQUESTS.size());
        assertEquals(1, singleState());

        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        userAnswers(device, true);
        assertEquals("USB", cb.awaitCode(3).getString("type"));
        single.writeData(json("text", "hello"), new Harness.Callback());
        assertTrue(Harness.await(() -> usbText().contains("hello"), 8000));
    }

    // Bluetooth

    @Test
    public void singleConnectsOverBluetoothAndDisconnectsOnItsAclDisconnect() throws Exception {
        Harness.BluetoothPrinter printer = new Harness.BluetoothPrinter(MAC, "GP-BT");
        Harness.Callback cb = new Harness.Callback();
        single.connectDevices(json("address", MAC, "deviceName", "GP-BT"), cb);
        assertEquals(MAC, cb.awaitCode(3).getString("mac"));
        single.writeData(json("text", "hello"), new Harness.Callback());
        assertTrue(Harness.await(() -> printer.text().contains("hello"), 8000));

        // An ACL disconnect for another address must leave the connection at 3; only MAC's
        // disconnect closes it.
        aclDisconnected("66:77:88:99:AA:BB");
        assertEquals(3, singleState());
        aclDisconnected(MAC);
        assertEquals("打印机已断开", cb.awaitCode(1).getString("msg"));
        assertEquals(1, singleState());
    }

    @Test
    public void listConnectsOverBluetoothAndMarksItDroppedOnItsAclDisconnect() throws Exception {
        Harness.BluetoothPrinter printer = new Harness.BluetoothPrinter(MAC, "GP-BT");
        connectList(json("type", "bluetooth", "address", MAC));
        printLabel(multi);
        assertTrue(Harness.await(() -> printer.text().contains("PRINT 1"), 8000));

        aclDisconnected("66:77:88:99:AA:BB");
        assertEquals(0, list().getJSONObject(0).getIntValue("state"));
        aclDisconnected(MAC);
        assertTrue(Harness.await(() -> list().getJSONObject(0).getIntValue("state") == 1, 8000));
        Harness.Callback print = new Harness.Callback();
        // After the drop, printing to index 0 answers 2, the same as for a closed printer.
        multi.printer(json("printerIndex", 0, "ESC", "[{\"text\":\"x\"}]"), print);
        assertNotNull(print.awaitCode(2));
    }

    @Test
    public void listAsksToTurnBluetoothOnThenConnects() throws Exception {
        Harness.BluetoothPrinter printer = new Harness.BluetoothPrinter(MAC, "GP-BT");
        // With the adapter off, the module starts ACTION_REQUEST_ENABLE for a result and holds the
        // connect until the answer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Harness.Callback cb = new Harness.Callback();
        multi.connectPrinter(json("type", "bluetooth", "address", MAC), cb);
        assertTrue(Harness.await(() -> shadowOf(page).peekNextStartedActivityForResult() != null, 8000));
        ShadowActivity.IntentForResult ask = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertTrue(cb.payloads.isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The answer goes back through the module's onActivityResult with the request code it
        // used, as the host activity would pass it on.
        multi.onActivityResult(ask.requestCode, Activity.RESULT_OK, null);
        assertNotNull(cb.awaitCode(0));
        printLabel(multi);
        assertTrue(Harness.await(() -> printer.text().contains("PRINT 1"), 8000));
    }

    @Test
    public void listConnectsOverBluetoothOnceThePermissionIsGranted() throws Exception {
        Harness.BluetoothPrinter printer = new Harness.BluetoothPrinter(MAC, "GP-BT");
        shadowOf(page.getApplication()).denyPermissions(SCAN);
        Harness.Callback cb = new Harness.Callback();
        multi.connectPrinter(json("type", "bluetooth", "address", MAC), cb);
        // With BLUETOOTH_SCAN denied, the module answers 4 and asks for the permission. The
        // connect resumes from onRequestPermissionsResult, where 0 is
        // PackageManager.PERMISSION_GRANTED.
        assertNotNull(cb.awaitCode(4));
        ShadowActivity.PermissionsRequest ask = shadowOf(page).getLastRequestedPermission();
        assertTrue(Arrays.asList(ask.requestedPermissions).contains(SCAN));

        shadowOf(page.getApplication()).grantPermissions(SCAN);
        multi.onRequestPermissionsResult(ask.requestCode, new String[]{SCAN}, new int[]{0});
        assertNotNull(cb.awaitCode(0));
        printLabel(multi);
        assertTrue(Harness.await(() -> printer.text().contains("PRINT 1"), 8000));
    }

    // Serial port

    @Test
    public void bothConnectToASerialPortPathAndWriteIntoIt() throws Exception {
        // An ordinary temp file serves as the port path: what the module writes lands in the file,
        // and read checks it.
        File tty = folder.newFile("ttyS1");
        Harness.Callback cb = new Harness.Callback();
        // The single module takes baudrate as a string, while the list module below takes baudRate
        // as a number.
        single.SerialPort(json("path", tty.getPath(), "baudrate", "9600"), cb);
        assertEquals("SerialPort", cb.awaitCode(3).getString("type"));
        single.writeData(json("text", "hello"), new Harness.Callback());
        assertTrue(Harness.await(() -> read(tty).contains("hello"), 8000));

        File other = folder.newFile("ttyS2");
        connectList(json("type", "serialport", "path", other.getPath(), "baudRate", 115200));
        printLabel(multi);
        assertTrue(Harness.await(() -> read(other).contains("PRINT 1"), 8000));
        assertEquals(0, printerState(0));
    }

    // AutoConnect, state, disconnect

    @Test
    public void autoConnectAnswers5UntilAConnectionIsSavedThenReconnectsToIt() throws Exception {
        // Nothing has been saved yet, so AutoConnect answers 5.
        assertEquals(5, answer(single::AutoConnect).getIntValue("code"));
        Harness.TcpPrinter printer = tcp();
        connectSingleIp(printer.port());
        // disconnect leaves the saved connection in place, so a fresh module on the same page
        // reconnects to it over WIFI.
        single.disconnect(null, new Harness.Callback());

        GPrintPug later = Harness.module(GPrintPug.class, page);
        Harness.Callback cb = new Harness.Callback();
        later.AutoConnect(cb);
        assertEquals("WIFI", cb.awaitCode(3).getString("type"));
        later.writeData(json("text", "again"), new Harness.Callback());
        assertTrue(printer.awaitText("again"));
        later.onActivityDestroy();
    }

    @Test
    public void singleStateFollowsConnectAndDisconnect() throws Exception {
        assertEquals(1, singleState());
        Harness.TcpPrinter printer = tcp();
        Harness.Callback connect = connectSingleIp(printer.port());
        assertEquals(3, singleState());

        Harness.Callback cb = new Harness.Callback();
        single.disconnect(null, cb);
        // disconnect answers before returning, so code is used rather than awaitCode. The original
        // connect callback also receives code 1.
        assertEquals("打印机已断开", cb.code(1).getString("msg"));
        assertNotNull(connect.code(1));
        assertEquals(1, singleState());
        Harness.Callback write = new Harness.Callback();
        single.writeData(json("text", "late"), write);
        // A write after disconnect is refused with code 1 instead of being queued.
        assertEquals("打印机已断开", write.code(1).getString("msg"));
    }

    // The printer list

    @Test
    public void printerListIsListedRenamedClosedAndRemoved() throws Exception {
        Harness.TcpPrinter a = tcp();
        Harness.TcpPrinter b = tcp();
        // Entries are indexed in connect order; the remark option is stored on a's entry at index
        // 0.
        connectList(with(a.options(), "remark", "front"));
        connectList(b.options());
        JSONArray list = list();
        assertEquals(2, list.size());
        // The list reports the port as a string.
        assertEquals(String.valueOf(a.port()), list.getJSONObject(0).getString("port"));
        assertEquals("front", list.getJSONObject(0).getString("remark"));
        assertEquals(1, list.getJSONObject(1).getIntValue("printerIndex"));
        assertEquals("已连接", list.getJSONObject(1).getString("stateMSg"));

        assertEquals(0, answer(cb -> multi.updateRemark(json("printerIndex", 1, "remark", "kitchen"), cb)).getIntValue("code"));
        assertEquals("kitchen", list().getJSONObject(1).getString("remark"));

        // Closing index 0 leaves index 1 connected, and closeAllPrinter then closes the rest.
        assertEquals(0, answer(cb -> multi.closePrinter(json("printerIndex", 0), cb)).getIntValue("code"));
        assertEquals(1, printerState(0));
        assertEquals(0, printerState(1));
        assertEquals(0, answer(multi::closeAllPrinter).getIntValue("code"));
        assertEquals(1, printerState(1));

        // Removing index 0 moves b to index 0, and b keeps its kitchen remark.
        assertEquals(0, answer(cb -> multi.removePrinter(json("printerIndex", 0), cb)).getIntValue("code"));
        list = list();
        assertEquals(1, list.size());
        assertEquals(String.valueOf(b.port()), list.getJSONObject(0).getString("port"));
        assertEquals("kitchen", list.getJSONObject(0).getString("remark"));

        assertEquals(0, answer(multi::removeAllPrinter).getIntValue("code"));
        assertEquals(1, answer(multi::getPrinterList).getIntValue("code"));
        // Once the list is empty, getPrinterList and closePrinter on index 0 both answer 1.
        assertEquals(1, answer(cb -> multi.closePrinter(json("printerIndex", 0), cb)).getIntValue("code"));
    }

    @Test
    public void printerListComesBackFromTheSavedOneAndReconnectsInPlace() throws Exception {
        Harness.TcpPrinter printer = tcp();
        connectList(with(printer.options(), "remark", "front"));
        // The list is saved in shared preferences under ListConnect. removeAllPrinter changes that
        // entry, so the copy taken before it is written back for the next module to load.
        String saved = SharedPreferencesUtil.getInstantiation(page).getString("", "ListConnect");
        multi.removeAllPrinter(new Harness.Callback());
        SharedPreferencesUtil.getInstantiation(page).putString(saved, "ListConnect");

        GPrint2Pug next = Harness.module(GPrint2Pug.class, page);
        JSONObject restored = answer(next::getPrinterList);
        assertEquals(0, restored.getIntValue("code"));
        JSONObject entry = restored.getJSONArray("list").getJSONObject(0);
        assertEquals("front", entry.getString("remark"));
        assertEquals(String.valueOf(printer.port()), entry.getString("port"));
        // Restored entries come back in state 1, not connected.
        assertEquals(1, entry.getIntValue("state"));

        Harness.Callback cb = new Harness.Callback();
        // Connecting with the same options reconnects the restored entry in place, so the list
        // still has one entry.
        next.connectPrinter(printer.options(), cb);
        assertNotNull(cb.awaitCode(0));
        assertEquals(1, list().size());
        assertEquals(0, list().getJSONObject(0).getIntValue("state"));
        printLabel(next);
        assertTrue(printer.awaitText("PRINT 1"));
    }

    // Rules

    @Test
    public void singleRefusesToConnectAgainWhileConnected() throws Exception {
        Harness.TcpPrinter first = tcp();
        Harness.TcpPrinter second = tcp();
        connectSingleIp(first.port());
        // awaitIdle lets the first connect's pool task finish before the refusals are checked.
        awaitIdle(GPrintPug.class);

        assertEquals(CONNECTED_ALREADY, answer(cb -> single.connectIP(json("ip", "127.0.0.1", "port", second.port()), cb)).getString("msg"));
        assertEquals(CONNECTED_ALREADY, answer(cb -> single.connectUSB(json("deviceName", USB_NAME), cb)).getString("msg"));
        assertEquals(CONNECTED_ALREADY, answer(cb -> single.SerialPort(json("path", "/dev/ttyS1", "baudrate", "9600"), cb)).getString("msg"));
        // connectDevices refuses with its own wording.
        assertEquals("已连接打印机,重新选择,请先断开打印机", answer(cb -> single.connectDevices(json("address", MAC), cb)).getString("msg"));
        assertEquals("已连接", answer(single::AutoConnect).getString("msg"));

        single.writeData(json("text", "still first"), new Harness.Callback());
        assertTrue(first.awaitText("still first"));
        // The second server must have received nothing.
        assertEquals("", second.text());
    }

    @Test
    public void singleAnswersConnectingWhileAConnectIsUnderway() throws Exception {
        Harness.BluetoothPrinter bluetooth = new Harness.BluetoothPrinter(MAC, "GP-BT");
        // Connects on Bluetooth sockets hang until unblockConnect, which keeps the module
        // mid-connect.
        BluetoothSocket socket = blockConnect(bluetooth);
        single.connectDevices(json("address", MAC), new Harness.Callback());
        assertTrue(Harness.await(ConnectionTest::bluetoothConnecting, 8000));

        Harness.TcpPrinter printer = tcp();
        Harness.Callback cb = new Harness.Callback();
        single.connectIP(json("ip", "127.0.0.1", "port", printer.port()), cb);
        // While the Bluetooth connect runs, connectIP answers 2 at once. The same callback later
        // receives the Bluetooth connection's code 3.
        assertEquals("连接中,请稍等...", cb.code(2).getString("msg"));

        shadowOf(socket).unblockConnect();
        assertEquals("Bluetooth", cb.awaitCode(3).getString("type"));
        single.writeData(json("text", "hello"), new Harness.Callback());
        assertTrue(Harness.await(() -> bluetooth.text().contains("hello"), 8000));
        assertEquals("", printer.text());
    }

    @Test
    public void listAnswersConnectingWhileTheSamePrinterIsBeingConnected() throws Exception {
        Harness.BluetoothPrinter bluetooth = new Harness.BluetoothPrinter(MAC, "GP-BT");
        BluetoothSocket socket = blockConnect(bluetooth);
        Harness.Callback first = new Harness.Callback();
        multi.connectPrinter(json("type", "bluetooth", "address", MAC), first);
        assertTrue(Harness.await(ConnectionTest::bluetoothConnecting, 8000));

        Harness.Callback second = new Harness.Callback();
        multi.connectPrinter(json("type", "bluetooth", "address", MAC), second);
        // A second connect to the same printer is refused with code 2. Only the first one
        // succeeds, and the list keeps a single entry.
        assertEquals("打印机连接中请稍等,不要重复操作", second.awaitCode(2).getString("msg"));
        shadowOf(socket).unblockConnect();
        assertNotNull(first.awaitCode(0));
        assertEquals(1, list().size());
    }

    @Test
    public void listRejectsWrongArguments() throws Exception {
        // Each option set lacks a field its type needs, or uses the type wifi, which
        // connectPrinter rejects: ip without port, ip without an address, usb or bluetooth without
        // address, serialport without baudRate.
        JSONObject[] wrong = {
                json("type", "ip", "ip", "127.0.0.1"),
                json("type", "ip", "port", 9100),
                json("type", "usb"),
                json("type", "bluetooth"),
                json("type", "serialport", "path", folder.newFile("ttyS1").getPath()),
                json("type", "wifi", "ip", "127.0.0.1", "port", 9100)};
        for (JSONObject options : wrong) {
            Harness.Callback cb = new Harness.Callback();
            multi.connectPrinter(options, cb);
            // The rejected options are printed as the assertion message, so a failure shows which
            // set got through.
            assertEquals(options.toJSONString(), "传入的参数有误,请检查每项参数是否填写正确", cb.awaitCode(3).getString("msg"));
        }
        assertEquals(1, answer(multi::getPrinterList).getIntValue("code"));
    }

    @Test
    public void connectingToAnAbsentPrinterFails() throws Exception {
        Harness.Callback usb = new Harness.Callback();
        multi.connectPrinter(json("type", "usb", "address", USB_NAME), usb);
        // No USB device is attached here, so the list answers 1. The single module answers
        // synchronously with a longer message, and a missing MAC is refused before any connect is
        // tried.
        assertEquals("打印机连接失败", usb.awaitCode(1).getString("msg"));
        assertEquals("打印机连接失败,请检查打印机后再试", answer(cb -> single.connectUSB(json("deviceName", USB_NAME), cb)).getString("msg"));
        assertEquals("蓝牙设备 MAC 地址不能为空", answer(cb -> single.connectDevices(json("deviceName", "GP-BT"), cb)).getString("msg"));
        assertEquals(1, singleState());
    }

    @Test
    public void connectingToAPortNobodyListensOnFailsAndLeavesTheModulesUsable() throws Exception {
        int port;
        // A server is opened and closed at once to get a port that was just free, so connecting to
        // it is refused.
        try (Harness.TcpPrinter gone = new Harness.TcpPrinter()) {
            port = gone.port();
        }
        Harness.Callback list = new Harness.Callback();
        multi.connectPrinter(json("type", "ip", "ip", "127.0.0.1", "port", port), list);
        assertEquals("打印机连接失败", list.awaitCode(1).getString("msg"));
        assertEquals(1, answer(multi::getPrinterList).getIntValue("code"));

        Harness.Callback cb = new Harness.Callback();
        single.connectIP(json("ip", "127.0.0.1", "port", port), cb);
        // The single module reports a connect failure as code 4. awaitIdle lets that failed task
        // end before the next connect.
        assertEquals("打印机连接失败,请检查打印机后再试", cb.awaitCode(4).getString("msg"));
        assertEquals(1, singleState());
        awaitIdle(GPrintPug.class);

        Harness.TcpPrinter printer = tcp();
        connectSingleIp(printer.port());
        single.writeData(json("text", "hello"), new Harness.Callback());
        assertTrue(printer.awaitText("hello"));
    }

    @Test
    public void printingToAClosedOrMissingPrinterAnswers2() throws Exception {
        Harness.TcpPrinter printer = tcp();
        connectList(printer.options());
        multi.closePrinter(json("printerIndex", 0), new Harness.Callback());

        Harness.Callback esc = new Harness.Callback();
        multi.printer(json("printerIndex", 0, "ESC", "[{\"text\":\"closed\"}]"), esc);
        assertNotNull(esc.awaitCode(2));
        Harness.Callback tsc = new Harness.Callback();
        multi.writeTSC(json("printerIndex", 0, "tsc", "PRINT 1\r\n"), tsc);
        assertNotNull(tsc.awaitCode(2));
        Harness.Callback missing = new Harness.Callback();
        multi.printer(json("printerIndex", 3, "ESC", "[{\"text\":\"missing\"}]"), missing);
        assertNotNull(missing.awaitCode(2));
        // None of the three attempts may reach the printer.
        assertEquals("", printer.text());
    }

    // Shared steps

    private static void printLabel(GPrint2Pug module) {
        // Sends a TSC PRINT 1 to index 0; the tests look for that text on the printer side.
        module.writeTSC(json("printerIndex", 0, "tsc", "PRINT 1\r\n"), new Harness.Callback());
    }

    private static String usbText() {
        return Harness.UsbPrinterConnection.text();
    }

    private Harness.TcpPrinter tcp() throws IOException {
        Harness.TcpPrinter printer = new Harness.TcpPrinter();
        printers.add(printer);
        return printer;
    }

    private void connectList(JSONObject options) {
        Harness.Callback cb = new Harness.Callback();
        multi.connectPrinter(options, cb);
        // Asserts success code 0, then waits for the module to go idle so the next state checks
        // see the finished connect.
        assertEquals("打印机连接成功", cb.awaitCode(0).getString("msg"));
        awaitIdle(GPrint2Pug.class);
    }

    private Harness.Callback connectSingleIp(int port) {
        Harness.Callback cb = new Harness.Callback();
        single.connectIP(json("ip", "127.0.0.1", "port", port), cb);
        assertEquals("WIFI", cb.awaitCode(3).getString("type"));
        return cb;
    }

    private JSONArray list() {
        return answer(multi::getPrinterList).getJSONArray("list");
    }

    private int printerState(int index) {
        return answer(cb -> multi.getPrinterState(json("printerIndex", index), cb)).getIntValue("code");
    }

    private int singleState() {
        return answer(cb -> single.state(null, cb)).getIntValue("code");
    }

    // Reads the last payload right after the call returns, so it only suits calls that answer
    // before returning. Asynchronous answers need awaitCode.
    private static JSONObject answer(Consumer<Harness.Callback> call) {
        Harness.Callback cb = new Harness.Callback();
        call.accept(cb);
        return (JSONObject) cb.last();
    }

    private UsbManager usbManager() {
        return (UsbManager) page.getSystemService(Context.USB_SERVICE);
    }

    private void userAnswers(UsbDevice device, boolean granted) {
        try {
            // Sends the first recorded request's PendingIntent with the device and grant flag, as
            // the system dialog would deliver them to the module.
            UsbPermissionDialog.REQUESTS.get(0).send(page, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
    }

    private void detach(UsbDevice device) {
        shadowOf(usbManager()).removeUsbDevice(device);
        page.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private void aclDisconnected(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        page.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Harness.await(() -> true, 0);
    }

    private static BluetoothSocket blockConnect(Harness.BluetoothPrinter printer) throws IOException {
        BluetoothSocket socket = printer.device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).blockConnect();
        return socket;
    }

    private static boolean bluetoothConnecting() {
        // Scans every live thread's stack for a frame in a class whose name ends in BluetoothPort,
        // inside openPort. It depends on those names as they stand.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(e -> e.getClassName().endsWith("BluetoothPort") && e.getMethodName().equals("openPort")));
    }

    /** Waits until no task of the module is left running on the thread pool. */
    private static void awaitIdle(Class<?> module) {
        // The module's nested and anonymous classes share the Name$ prefix. A thread counts as
        // busy while its stack holds such a run frame together with a ThreadPoolExecutor frame.
        String prefix = module.getName() + "$";
        assertTrue(Harness.await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(e -> e.getClassName().startsWith(prefix) && e.getMethodName().equals("run"))
                && Arrays.stream(stack).anyMatch(e -> e.getClassName().equals(ThreadPoolExecutor.class.getName()))), 8000));
    }

    private static String read(File file) {
        try {
            // ISO-8859-1 maps each byte to one char, so any file content decodes without error and
            // ASCII text such as PRINT 1 matches.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JSONObject with(JSONObject options, String key, Object value) {
        // Changes and returns the same object, so the passed options gain the key too.
        options.put(key, value);
        return options;
    }

    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        // Arguments alternate between a String key and its value, e.g. json("type", "usb",
        // "address", x) builds type=usb and address=x.
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }
}
