/*
 * Sets up the host side the module tests run on: a Robolectric page with permissions granted and
 * Bluetooth and location on, modules attached to it, and a callback that records payloads. It also
 * provides three printers, on TCP, USB and Bluetooth, each collecting the bytes sent to it on its
 * own thread or shadow. Results that arrive asynchronously are waited for with await(), which
 * keeps running the main looper while polling so work posted back to it still happens. Printer
 * byte logs are read as ISO-8859-1 text, which maps each byte 0 to 255 to exactly one character,
 * so byte sequences can be matched with String.contains.
 */
package com.quanovex.gprintnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The host side of the plug-in as uni-app runs it: a page Activity, the modules made on its
 * WXSDKInstance, callbacks that record what JavaScript would get, and printers to talk to.
 */
public final class Harness {

    private Harness() {
    }

    /** The page: an Activity with the permissions granted, Bluetooth and location on. */
    public static Activity page() {
        Application app = RuntimeEnvironment.getApplication();
        // Points WXEnvironment at the Robolectric application before any module is made.
        WXEnvironment.sApplication = app;
        // Permissions are granted on the application before the Activity is built; individual
        // tests revoke what they exercise.
        shadowOf(app).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // setup() runs the Activity through create, start and resume, so it behaves like a visible
        // page.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A module as uni-app makes it: on the page's WXSDKInstance. */
    public static <T extends WXModule> T module(Class<T> type, Activity page) {
        try {
            // Needs an accessible no-argument constructor; any reflection failure becomes an
            // AssertionError so the test fails at once.
            T module = type.getDeclaredConstructor().newInstance();
            // Every module gets its own WXSDKInstance wrapping the given page.
            module.mWXSDKInstance = new WXSDKInstance(page);
            return module;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean await(BooleanSupplier condition, long millis) {
        // The condition is checked after each idle, so it is tested at least once even with millis
        // 0, and once more after the deadline passes. Sleeping 10 ms in real time lets background
        // threads progress; an interrupt ends the wait with false.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** A JSCallback that keeps every payload. */
    public static class Callback implements JSCallback {
        /**
         * Public for direct size and emptiness checks; entries keep arrival order.
         */
        public final List<Object> payloads = new ArrayList<>();

        /**
         * Both invoke forms record the same way, so one-shot and keep-alive payloads are not told
         * apart.
         */
        @Override
        public synchronized void invoke(Object data) {
            payloads.add(data);
        }

        @Override
        public synchronized void invokeAndKeepAlive(Object data) {
            payloads.add(data);
        }

        /** The first JSON payload whose "code" reads as the given value. */
        public synchronized JSONObject code(Object code) {
            // Comparing strings lets code(0) and code("0") both match a payload whose code is the
            // number 0 or the string "0". Payloads that are not JSONObject are skipped, and the
            // earliest match wins when a code repeats.
            for (Object p : payloads) {
                if (p instanceof JSONObject && String.valueOf(code).equals(((JSONObject) p).getString("code"))) {
                    return (JSONObject) p;
                }
            }
            return null;
        }

        public JSONObject awaitCode(Object code) {
            // Waits up to 8000 ms while running the main looper, then returns null if no such
            // payload arrived.
            await(() -> code(code) != null, 8000);
            return code(code);
        }

        public synchronized Object last() {
            // Null when nothing has been received yet.
            return payloads.isEmpty() ? null : payloads.get(payloads.size() - 1);
        }
    }

    /** A printer on a local TCP port: keeps what it receives, can answer and can go away. */
    public static class TcpPrinter implements AutoCloseable {
        private final ServerSocket server;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        /**
         * Written by the accept thread and read by the test thread, hence volatile; holds the
         * latest accepted connection.
         */
        private volatile Socket client;

        public TcpPrinter() throws IOException {
            // Port 0 lets the system pick a free port, read back by port(); backlog 5, bound to
            // the loopback address only.
            server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(() -> {
                try {
                    // Accepts connections one after another; each is read to end of stream before
                    // the next accept, and every chunk is appended under the received lock.
                    while (true) {
                        Socket socket = server.accept();
                        client = socket;
                        InputStream in = socket.getInputStream();
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            synchronized (received) {
                                received.write(buffer, 0, len);
                            }
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            // A daemon thread, so a printer left open does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        public int port() {
            return server.getLocalPort();
        }

        public JSONObject options() {
            // Connection options pointing a module at this printer by IP and port.
            JSONObject opt = new JSONObject();
            opt.put("type", "ip");
            opt.put("ip", "127.0.0.1");
            opt.put("port", port());
            return opt;
        }

        public byte[] received() {
            // Copies under the same lock the reader thread writes with, so a snapshot never sees a
            // half-written chunk.
            synchronized (received) {
                return received.toByteArray();
            }
        }

        public String text() {
            return new String(received(), StandardCharsets.ISO_8859_1);
        }

        public boolean awaitText(String part) {
            // Polls up to 8000 ms for the given text anywhere in everything received so far.
            return await(() -> text().contains(part), 8000);
        }

        /** The connection, once the printer has taken it from accept(): a connect completes before that. */
        private Socket client() {
            // Waits up to 8000 ms for an accepted connection and returns null if none came.
            await(() -> client != null, 8000);
            return client;
        }

        public void reply(byte[] data) throws IOException {
            // Sends data back to the module over the latest connection.
            OutputStream out = client().getOutputStream();
            out.write(data);
            out.flush();
        }

        /** The printer goes away: its connection is closed. */
        public void drop() throws IOException {
            // Closing the connection shows the module the printer going away; the accept loop then
            // waits for a new one.
            client().close();
        }

        @Override
        public void close() throws IOException {
            // Closing the server makes accept throw, which ends the reader thread; the last
            // connection is closed too.
            server.close();
            if (client != null) {
                client.close();
            }
        }
    }

    /** A USB printer: one printer-class interface with bulk OUT and IN endpoints, attached to UsbManager. */
    public static UsbDevice attachUsbPrinter(String deviceName, String productName, boolean permitted) {
        // Interface 0, alternate setting 0, class 7, which is the USB printer class. Endpoint
        // address 0x01 is OUT and 0x81 is IN, bit 7 of the address giving the direction; both are
        // bulk with 64-byte packets.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        // Configuration 1 holding only the printer interface.
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        // Vendor 0x0483 and product 0x5720 are the ids DevicesTest expects in the device list; the
        // serial given here matches what the reader stub returns.
        UsbDevice device = new UsbDevice.Builder(deviceName, 0x0483, 0x5720, 0, 0, 0, "maker", productName, "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // permitted decides whether UsbManager reports permission for the device.
        shadowOf(manager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** What USB printers were sent: bulk OUT transfers; bulk IN finds nothing to read. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbPrinterConnection extends ShadowUsbDeviceConnection {
        /**
         * Static, so it gathers OUT transfers from every connection this shadow handles; readers
         * and writers synchronize on it.
         */
        public static final ByteArrayOutputStream RECEIVED = new ByteArrayOutputStream();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // IN transfers fail with -1, so nothing is ever read back; OUT transfers are recorded
            // and reported as fully sent.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                return -1;
            }
            synchronized (RECEIVED) {
                RECEIVED.write(buffer, offset, length);
            }
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The overload without an offset delegates with offset 0, so both forms record alike.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        public static String text() {
            synchronized (RECEIVED) {
                // A snapshot of every byte sent so far, one character per byte.
                return new String(RECEIVED.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }
    }

    /** A bonded Bluetooth printer; what it receives is read from its socket. */
    public static class BluetoothPrinter {
        public final BluetoothDevice device;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        public BluetoothPrinter(String address, String name) throws IOException {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            ShadowBluetoothDevice shadow = shadowOf(device);
            shadow.setName(name);
            shadow.setBondState(BluetoothDevice.BOND_BONDED);
            // Adds this device to a copy of the currently bonded set, so several BluetoothPrinter
            // objects in one test all stay bonded.
            java.util.Set<BluetoothDevice> bonded = new java.util.HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
            bonded.add(device);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
            // 00001101-0000-1000-8000-00805F9B34FB is the well-known Serial Port Profile UUID.
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            // The sink yields whatever is written to the socket's output stream; the thread below
            // copies it into received.
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[4096];
                while (true) {
                    try {
                        int len = sink.read(buffer);
                        // End of stream ends the thread.
                        if (len < 0) {
                            return;
                        }
                        synchronized (received) {
                            received.write(buffer, 0, len);
                        }
                    } catch (IOException e) {
                        // the pipe reports a broken pipe while its last writer thread is gone: wait for the next one,
                        // in real time (SystemClock.sleep would only move the main looper's clock on)
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException stop) {
                            return;
                        }
                    }
                }
            });
            // A daemon thread, so a reader still waiting on the pipe does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        public String text() {
            // Read under the same lock the reader thread writes with.
            synchronized (received) {
                return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }
    }
}
