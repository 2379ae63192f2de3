package com.quanovex.gprintnew;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part as uni-app would, on Robolectric's Android: a page Activity, both modules
 * made on its WXSDKInstance, then the calls of a JSON file made one by one, each callback payload
 * printed as a line. Not part of the test run; start it with
 * {@code mvn -q test -Dtest=HostExample -Dcalls=example/print.json [-Dreceived=target/received.bin]}.
 * <p>
 * The file is an array of calls {@code {"module", "method", "args": [...], "wait": ms}}, or an object
 * {@code {"calls": [...], "usb": [{"deviceName", "productName"}], "bluetooth": [{"address", "name"}]}}
 * whose USB and Bluetooth printers are attached to the page's phone; what they receive is appended
 * to the received file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.UsbPrinterConnection.class)
public class HostExample {

    /**
     * Reads the calls file named by -Dcalls, attaches any listed printers, makes each call in file
     * order and waits after each, then destroys the modules and appends what the printers
     * received.
     */
    @Test
    public void run() throws Exception {
        String path = System.getProperty("calls");
        assertNotNull("name the calls file with -Dcalls=<file>", path);
        Object file = JSON.parse(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        // A bare array carries no setup, so an empty object is used and the "usb" and "bluetooth"
        // lookups below return null.
        JSONObject setup = file instanceof JSONObject ? (JSONObject) file : new JSONObject();
        JSONArray calls = file instanceof JSONArray ? (JSONArray) file : setup.getJSONArray("calls");

        Activity page = Harness.page();
        // Insertion order is kept, so the modules are destroyed in the order they were made.
        Map<String, WXModule> modules = new LinkedHashMap<>();
        modules.put("GPrintPug", Harness.module(GPrintPug.class, page));
        modules.put("GPrint2Pug", Harness.module(GPrint2Pug.class, page));

        JSONArray usb = setup.getJSONArray("usb");
        for (int i = 0; usb != null && i < usb.size(); i++) {
            Harness.attachUsbPrinter(usb.getJSONObject(i).getString("deviceName"), usb.getJSONObject(i).getString("productName"), true);
        }
        List<Harness.BluetoothPrinter> bluetooth = new ArrayList<>();
        JSONArray bonded = setup.getJSONArray("bluetooth");
        for (int i = 0; bonded != null && i < bonded.size(); i++) {
            bluetooth.add(new Harness.BluetoothPrinter(bonded.getJSONObject(i).getString("address"), bonded.getJSONObject(i).getString("name")));
        }

        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            WXModule module = modules.get(call.getString("module"));
            String name = call.getString("module") + "." + call.getString("method");
            System.out.println("call " + name + " " + JSON.toJSONString(call.getJSONArray("args")));
            Method method = jsMethod(module, call.getString("method"));
            JSONArray args = call.getJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            // JSCallback parameters get a fresh PrintingCallback and use up no JSON argument.
            // Other parameters take args in order, and those past the end get null. For a
            // (JSONObject, JSCallback) method with args [{...}], values are [that object,
            // callback].
            for (int k = 0; k < types.length; k++) {
                if (types[k] == JSCallback.class) {
                    values[k] = new PrintingCallback(name);
                } else {
                    values[k] = next < args.size() ? TypeUtils.castToJavaBean(args.get(next++), types[k]) : null;
                }
            }
            method.invoke(module, values);
            // Without a "wait" key, 1500 ms pass so delayed tasks and callbacks run before the
            // next call.
            live(call.containsKey("wait") ? call.getLongValue("wait") : 1500);
        }
        // Modules are destroyed only after every call has had its wait.
        for (WXModule module : modules.values()) {
            module.onActivityDestroy();
        }

        // The received file is written only when the setup named USB or Bluetooth printers. It is
        // opened for appending, so runs add up.
        if (usb != null || bonded != null) {
            String received = System.getProperty("received", "target/received.bin");
            try (FileOutputStream out = new FileOutputStream(received, true)) {
                // RECEIVED is held locked while its bytes are copied out.
                synchronized (Harness.UsbPrinterConnection.RECEIVED) {
                    Harness.UsbPrinterConnection.RECEIVED.writeTo(out);
                }
                for (Harness.BluetoothPrinter printer : bluetooth) {
                    // ISO-8859-1 turns each char below 256 into exactly one byte.
                    out.write(printer.text().getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            System.out.println("USB and Bluetooth printers' bytes appended to " + received);
        }
    }

    /** Waits as a phone's main thread does: its looper's clock follows the time that passes, so delayed tasks run. */
    private static void live(long millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        long passed = 0;
        // Time is clamped to millis, so the looper idles for exactly millis in total. A 1500 ms
        // wait ends with a short last step.
        while (passed < millis) {
            Thread.sleep(10);
            long now = Math.min(System.currentTimeMillis() - start, millis);
            // Only the time passed since the last step is handed to the looper, so no delayed task
            // runs early.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - passed));
            passed = now;
        }
    }

    private static Method jsMethod(WXModule module, String name) {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException("no JS method " + name + " in " + module.getClass().getSimpleName());
    }

    /** Prints one line per payload, as JavaScript would receive it. */
    private static class PrintingCallback implements JSCallback {
        private final String name;

        PrintingCallback(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            System.out.println(name + " -> " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    }
}
