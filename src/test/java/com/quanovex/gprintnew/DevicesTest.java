/*
 * Drives the two plug-in modules, GPrintPug and GPrint2Pug, on a Robolectric page and checks what
 * their JavaScript callbacks receive. It covers USB device lists, Bluetooth paired lists and
 * discovery, device pickers, IP entry, image-to-hex conversion and QR or barcode image files. Each
 * test calls a module method with a recording Harness.Callback, then acts as the system: it
 * broadcasts Bluetooth intents, toggles adapter and location state and clicks dialog buttons. It
 * also builds picker activities from the intents the page was asked to start and hands results
 * back through onActivityResult, onRequestPermissionsResult or onActivityResume. Many checks run
 * against both modules in turn through both(). setUp gives every test a fresh page and pair of
 * modules, and tearDown stops searches and connections afterwards.
 */
package com.quanovex.gprintnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.qrcode.QRCodeReader;
import com.quanovex.gprintnew.view.BluetoothDeviceList;
import com.quanovex.gprintnew.view.UsbDeviceList;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Runs under Robolectric, so Android classes are simulated and shadowOf lets tests set adapter,
 * location, permission and USB state directly.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * The page Activity both modules are attached to; dialogs, started activities and broadcasts
     * are observed through its shadow.
     */
    private Activity page;
    /**
     * GPrintPug under test; pick() never feeds results to this module, so its picker flows are
     * driven by hand, as in usbSelectGivesTappedDevice.
     */
    private GPrintPug one;
    /**
     * GPrint2Pug under test; pick() always hands picker results to this module's onActivityResult.
     */
    private GPrint2Pug multi;
    /**
     * Set only by tests that need a network printer and null otherwise; tearDown closes it to free
     * its port and end its accept thread.
     */
    private Harness.TcpPrinter tcp;

    @Before
    public void setUp() {
        // A fresh page per test: Harness.page() grants the Bluetooth and location permissions and
        // switches Bluetooth and location on, so a test only turns off what it exercises.
        page = Harness.page();
        // Both modules share the page, but each gets its own WXSDKInstance from Harness.module.
        one = Harness.module(GPrintPug.class, page);
        multi = Harness.module(GPrint2Pug.class, page);
    }

    @After
    public void tearDown() throws IOException {
        // Stops any discovery a test left running and releases printers and receivers before the
        // next test builds new modules; the callbacks passed here are thrown away.
        multi.cancelSearch();
        one.cancelSearch();
        multi.removeAllPrinter(new Harness.Callback());
        one.disconnect(null, new Harness.Callback());
        multi.onActivityDestroy();
        one.onActivityDestroy();
        // Only tests that opened a TCP printer have one to close.
        if (tcp != null) {
            tcp.close();
        }
    }

    // USB devices

    @Test
    public void usbDeviceListGivesAttachedDevices() {
        // Attaches one permitted USB printer; Harness gives it vendor 0x0483 and product 0x5720,
        // which the list must report back as integers.
        Harness.attachUsbPrinter("/dev/bus/usb/001/002", "GP-58", true);
        // Runs the same check on GPrintPug, then GPrint2Pug, with a fresh callback each time so
        // payloads from one module cannot satisfy the other's assertions.
        for (Consumer<JSCallback> list : both(one::getUsbDeviceList, multi::getUsbDeviceList)) {
            Harness.Callback cb = new Harness.Callback();
            list.accept(cb);
            // code(0) returns the first payload whose code reads as 0; if there is none, the
            // chained call fails with a NullPointerException rather than an assertion message.
            JSONArray devices = cb.code(0).getJSONArray("list");
            assertEquals(1, devices.size());
            JSONObject device = devices.getJSONObject(0);
            assertEquals("/dev/bus/usb/001/002", device.getString("deviceName"));
            assertEquals("GP-58", device.getString("productName"));
            assertEquals(0x0483, device.getIntValue("vendorId"));
            assertEquals(0x5720, device.getIntValue("productId"));
        }
    }

    @Test
    public void usbDeviceListWithoutDevicesIsCode1() {
        // No USB device is attached in this test, so both modules must answer with code 1.
        for (Consumer<JSCallback> list : both(one::getUsbDeviceList, multi::getUsbDeviceList)) {
            Harness.Callback cb = new Harness.Callback();
            list.accept(cb);
            assertNotNull(cb.code(1));
        }
    }

    // Bluetooth: paired devices

    @Test
    public void pairedDevicesListsBondedDevices() throws IOException {
        // The constructor registers the device as bonded with the default adapter, which is what
        // the paired lists are read from.
        new Harness.BluetoothPrinter("00:11:22:33:44:55", "BT-P1");
        for (Consumer<JSCallback> paired : both(one::pairedDevices, multi::pairedDevices)) {
            Harness.Callback cb = new Harness.Callback();
            paired.accept(cb);
            JSONArray devices = cb.code(0).getJSONArray("list");
            assertEquals(1, devices.size());
            assertEquals("BT-P1", devices.getJSONObject(0).getString("deviceName"));
            assertEquals("00:11:22:33:44:55", devices.getJSONObject(0).getString("address"));
        }
    }

    @Test
    public void pairedDevicesWithoutBondedDevicesIsCode1() {
        for (Consumer<JSCallback> paired : both(one::pairedDevices, multi::pairedDevices)) {
            Harness.Callback cb = new Harness.Callback();
            paired.accept(cb);
            // The exact message text each module must send with code 1 when nothing is bonded.
            assertEquals("未有已配对的设备", cb.code(1).getString("msg"));
        }
    }

    @Test
    public void pairedDevicesWithBluetoothOffAsksToSwitchItOnThenLists() throws IOException {
        new Harness.BluetoothPrinter("00:11:22:33:44:55", "BT-P1");
        // With the adapter off, the module must ask for Bluetooth to be enabled instead of
        // answering.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Harness.Callback cb = new Harness.Callback();
        one.pairedDevices(cb);
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        // The request code the module uses for the enable request; the same value is delivered
        // back below.
        assertEquals(10015, asked.requestCode);
        // Nothing is reported until the answer to the enable request arrives.
        assertTrue(cb.payloads.isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Simulates the system reporting that Bluetooth was switched on; the held callback must
        // then get the paired list with code 0.
        one.onActivityResult(10015, Activity.RESULT_OK, null);
        assertEquals("BT-P1", cb.code(0).getJSONArray("list").getJSONObject(0).getString("deviceName"));
    }

    @Test
    public void pairedDevicesWaitsForPermissionThenLists() throws IOException {
        new Harness.BluetoothPrinter("00:11:22:33:44:55", "BT-P1");
        // Revoking BLUETOOTH_SCAN makes GPrint2Pug request the permission with code 1003 and hold
        // the callback.
        shadowOf(page.getApplication()).denyPermissions("android.permission.BLUETOOTH_SCAN");
        Harness.Callback cb = new Harness.Callback();
        multi.pairedDevices(cb);
        assertEquals(1003, shadowOf(page).getLastRequestedPermission().requestCode);
        assertTrue(cb.payloads.isEmpty());

        // The permission is granted before the result is delivered, and 0 is
        // PackageManager.PERMISSION_GRANTED, so the module resumes and lists the one bonded
        // device.
        shadowOf(page.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN");
        multi.onRequestPermissionsResult(1003, new String[]{"android.permission.BLUETOOTH_SCAN"}, new int[]{0});
        assertEquals(1, cb.code(0).getJSONArray("list").size());
    }

    // Bluetooth: search

    @Test
    public void searchReportsStartFoundDevicesAndFinish() {
        for (Consumer<JSCallback> search : both(one::searchDevices, multi::searchDevices)) {
            Harness.Callback cb = new Harness.Callback();
            search.accept(cb);
            // Discovery must already be running when searchDevices returns.
            assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
            // Codes here are compared as strings: "1" when discovery starts, "0" for each reported
            // device, "2" when it finishes.
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            assertNotNull(cb.code("1"));

            // The first sighting of an unbonded, named device is reported as a one-entry list with
            // its name and address.
            broadcast(found(device("AA:00:00:00:00:01", "P1", false)));
            JSONObject report = cb.code("0");
            assertEquals(1, report.getJSONArray("list").size());
            assertEquals("P1", report.getJSONArray("list").getJSONObject(0).getString("deviceName"));
            assertEquals("AA:00:00:00:00:01", report.getJSONArray("list").getJSONObject(0).getString("address"));

            // A repeat of the same address, a bonded device and a device with no name must add no
            // report, so the callback still holds only the start payload and the first device
            // report.
            broadcast(found(device("AA:00:00:00:00:01", "P1", false)));
            broadcast(found(device("AA:00:00:00:00:02", "BONDED", true)));
            broadcast(found(device("AA:00:00:00:00:03", null, false)));
            assertEquals(2, cb.payloads.size());

            // The finish broadcast must produce the "2" payload.
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            assertNotNull(cb.code("2"));
        }
    }

    @Test
    public void cancelSearchStopsReports() {
        List<Runnable> cancels = List.of(one::cancelSearch, multi::cancelSearch);
        List<Consumer<JSCallback>> searches = both(one::searchDevices, multi::searchDevices);
        // An index loop pairs each module's search with its own cancel, relying on both() keeping
        // the same order as the cancels list.
        for (int i = 0; i < 2; i++) {
            Harness.Callback cb = new Harness.Callback();
            searches.get(i).accept(cb);
            cancels.get(i).run();
            // After cancel, discovery is off and a later found broadcast reaches no callback; not
            // even the start code was recorded, because no started broadcast is sent.
            assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
            broadcast(found(device("AA:00:00:00:00:01", "P1", false)));
            assertTrue(cb.payloads.isEmpty());
        }
    }

    @Test
    public void searchWithLocationOffAndDialogDisabledAnswersMinus101() {
        // Location off is a precondition the modules check before discovery.
        locationEnabled(false);
        // With dialogs disabled, both modules must answer -101 instead of prompting, so no alert
        // dialog may exist afterwards.
        one.setDisableDialog(true);
        multi.setDisableDialog(true);
        for (Consumer<JSCallback> search : both(one::searchDevices, multi::searchDevices)) {
            Harness.Callback cb = new Harness.Callback();
            search.accept(cb);
            assertNotNull(cb.code("-101"));
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void locationDialogOpensSettingsAndResumeRunsSearch() {
        locationEnabled(false);
        Harness.Callback cb = new Harness.Callback();
        one.searchDevices(cb);
        // With location off, the search is held behind a dialog rather than started.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("去设置", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The positive button must open the system location settings screen.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());

        locationEnabled(true);
        // Returning to the page with location now on must start the held search, so the found
        // broadcast is reported to the original callback with code 0.
        one.onActivityResume();
        broadcast(found(device("AA:00:00:00:00:01", "P1", false)));
        assertEquals("P1", cb.code("0").getJSONArray("list").getJSONObject(0).getString("deviceName"));
    }

    @Test
    public void locationDialogBeforePickerReopensPickerOnResume() {
        locationEnabled(false);
        multi.openBluetoothSelect(new JSONObject(), new Harness.Callback());
        // The picker is not started while location is off; the dialog shows instead.
        assertNull(shadowOf(page).getNextStartedActivityForResult());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Consumes the settings intent, so the next check sees only what is started on resume.
        shadowOf(page).getNextStartedActivity();

        locationEnabled(true);
        // On resume with location on, the held Bluetooth picker must be started for a result.
        multi.onActivityResume();
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(BluetoothDeviceList.class.getName(), started.intent.getComponent().getClassName());
    }

    // Pickers

    @Test
    public void bluetoothSelectGivesTappedDevice() throws IOException {
        new Harness.BluetoothPrinter("00:11:22:33:44:55", "BT-P1");
        Harness.Callback cb = new Harness.Callback();
        multi.openBluetoothSelect(new JSONObject(), cb);
        // Row 0 is the one bonded printer; nothing else happens while the picker is open.
        pick(BluetoothDeviceList.class, 0, () -> { });
        assertEquals("00:11:22:33:44:55", ((JSONObject) cb.last()).getString("address"));
        assertEquals("BT-P1", ((JSONObject) cb.last()).getString("deviceName"));
    }

    @Test
    public void bluetoothSelectListsDevicesFoundWhileOpen() throws IOException {
        new Harness.BluetoothPrinter("00:11:22:33:44:55", "BT-P1");
        Harness.Callback cb = new Harness.Callback();
        multi.openBluetoothSelect(new JSONObject(), cb);
        // A device found while the picker is open is added after the bonded one, so it sits at row
        // 1.
        pick(BluetoothDeviceList.class, 1, () -> broadcast(found(device("AA:00:00:00:00:09", "NEW", false))));
        assertEquals("AA:00:00:00:00:09", ((JSONObject) cb.last()).getString("address"));
        assertEquals("NEW", ((JSONObject) cb.last()).getString("deviceName"));
    }

    @Test
    public void bluetoothSelectWithBluetoothOffOpensPickerOnceSwitchedOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        multi.openBluetoothSelect(new JSONObject(), new Harness.Callback());
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Feeds back the module's own enable request code, read from the intent rather than fixed,
        // after which the picker must open.
        multi.onActivityResult(asked.requestCode, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(BluetoothDeviceList.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void usbSelectGivesTappedDevice() {
        Harness.attachUsbPrinter("/dev/bus/usb/001/002", "GP-58", true);
        Harness.Callback cb = new Harness.Callback();
        multi.openUsbSelect(new JSONObject(), cb);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // Leaving the picker with back produces a result that, fed to GPrint2Pug, must yield a
        // payload with null address and null deviceName.
        Activity back = Robolectric.buildActivity(UsbDeviceList.class, started.intent).setup().get();
        back.onBackPressed();
        multi.onActivityResult(started.requestCode, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
        JSONObject none = new JSONObject();
        none.put("address", null);
        none.put("deviceName", null);
        assertEquals(none, cb.last());
        // A plain cancel with no intent must still add a second payload for GPrint2Pug.
        multi.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(2, cb.payloads.size());
        Harness.Callback single = new Harness.Callback();
        // GPrintPug's connectUSB also opens a picker, but a cancel there must leave its callback
        // empty.
        one.connectUSB(new JSONObject(), single);
        one.onActivityResult(shadowOf(page).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(single.payloads.isEmpty());

        // The same callback is reused, so last() is the pick result appended after the two earlier
        // payloads.
        multi.openUsbSelect(new JSONObject(), cb);
        pick(UsbDeviceList.class, 0, () -> { });
        assertEquals("/dev/bus/usb/001/002", ((JSONObject) cb.last()).getString("address"));
        assertEquals("GP-58", ((JSONObject) cb.last()).getString("deviceName"));
    }

    @Test
    public void ipSelectGivesTypedAddress() {
        Harness.Callback cb = new Harness.Callback();
        multi.openIpSelect(cb);
        // Fills the dialog's two text fields in order, address then port, and confirms.
        confirmWifi("192.168.1.50", "9101");
        JSONObject address = (JSONObject) cb.last();
        assertEquals("192.168.1.50", address.getString("ip"));
        // The port arrives as the typed string.
        assertEquals("9101", address.getString("port"));
    }

    @Test
    public void ipSelectCancelledGivesNothing() {
        Harness.Callback cb = new Harness.Callback();
        multi.openIpSelect(cb);
        // Cancelling the IP dialog must send nothing at all.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cb.payloads.isEmpty());
    }

    @Test
    public void connectIPWithoutAddressConnectsThroughDialog() throws IOException {
        // Opens a local TCP printer on a free port; kept in the field so tearDown closes it.
        tcp = new Harness.TcpPrinter();
        Harness.Callback cb = new Harness.Callback();
        // Empty options make connectIP ask for the address through the IP dialog.
        one.connectIP(new JSONObject(), cb);
        confirmWifi("127.0.0.1", String.valueOf(tcp.port()));
        // The connection result arrives asynchronously, so awaitCode polls for up to eight seconds
        // for the code 3 payload whose type is WIFI.
        assertEquals("WIFI", cb.awaitCode(3).getString("type"));
        Harness.Callback state = new Harness.Callback();
        // Afterwards the module's state query must also report code 3.
        one.state(new JSONObject(), state);
        assertNotNull(state.code(3));
    }

    // Image to hex

    @Test
    public void hexStringOfImageRows() throws IOException {
        // A 16 x 2 white image whose left 8 columns are black. Each row packs its 16 pixels into 2
        // bytes with black as 1 bits, so each row is FF then 00, giving FF00FF00, a width of 2
        // bytes and a height of 2 rows.
        String path = png("half.png", 16, 2, 8, true);
        // Each module gets its own callback, and both must give the same output.
        List<Consumer<Harness.Callback>> calls = List.of(
                cb -> one.getHexString(hexArgs(path, 16), cb), cb -> multi.getHexString(hexArgs(path, 16), cb));
        for (Consumer<Harness.Callback> call : calls) {
            Harness.Callback cb = new Harness.Callback();
            call.accept(cb);
            JSONObject hex = cb.code(0);
            assertEquals("FF00FF00", hex.getString("data"));
            assertEquals("2", hex.getString("width"));
            assertEquals("2", hex.getString("height"));
        }
    }

    @Test
    public void hexStringScalesToRequestedWidth() throws IOException {
        Harness.Callback cb = new Harness.Callback();
        // Scaling the 16-pixel-wide image to 8 pixels also halves its height, so 2 rows become 1;
        // the 4 black pixels then fill the high half of a single byte, F0.
        multi.getHexString(hexArgs(png("half.png", 16, 2, 8, true), 8), cb);
        JSONObject hex = cb.code(0);
        assertEquals("F0", hex.getString("data"));
        assertEquals("1", hex.getString("width"));
        assertEquals("1", hex.getString("height"));
    }

    @Test
    public void hexStringWithoutWidthUsesImageWidthAndTreatsTransparentAsWhite() throws IOException {
        Harness.Callback cb = new Harness.Callback();
        // A 12 x 1 image never painted white, so apart from 6 black pixels it is transparent;
        // width 0 keeps the image's own 12 pixels. Bits 111111000000 are padded to 16, giving 1111
        // 1100 0000 0000, so FC00 with a width of 2 bytes.
        one.getHexString(hexArgs(png("clear.png", 12, 1, 6, false), 0), cb);
        JSONObject hex = cb.code(0);
        assertEquals("FC00", hex.getString("data"));
        assertEquals("2", hex.getString("width"));
    }

    @Test
    public void hexStringOfUnreadableImageIsMinus2() throws IOException {
        // The file exists but holds text, which must give -2, not the -1 used for a missing file.
        File file = new File(page.getCacheDir(), "text.png");
        Files.writeString(file.toPath(), "not an image");
        Harness.Callback cb = new Harness.Callback();
        multi.getHexString(hexArgs(file.getPath(), 8), cb);
        assertNotNull(cb.code(-2));
    }

    @Test
    public void hexStringOfMissingFileIsMinus1() {
        // Nothing is written to this path, so the file does not exist.
        String path = new File(page.getCacheDir(), "none.png").getPath();
        Harness.Callback a = new Harness.Callback();
        Harness.Callback b = new Harness.Callback();
        one.getHexString(hexArgs(path, 16), a);
        multi.getHexString(hexArgs(path, 16), b);
        assertNotNull(a.code(-1));
        assertNotNull(b.code(-1));
    }

    // QR code and barcode images

    @Test
    public void qrCodeAndBarcodeImagesAreWrittenAsJpeg() throws Exception {
        // QR request: the text to encode and a 210 x 210 output size.
        JSONObject qr = new JSONObject();
        qr.put("type", "qrcode");
        qr.put("text", "GP-42");
        qr.put("width", 210);
        qr.put("height", 210);
        Bitmap qrImage = image(qr);
        assertEquals(210, qrImage.getWidth());
        assertEquals(210, qrImage.getHeight());
        // Decoding the written file with ZXing checks the content, not just the size; PURE_BARCODE
        // lets the reader assume the image holds only the code.
        assertEquals("GP-42", new QRCodeReader().decode(binary(qrImage),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());

        JSONObject bar = new JSONObject();
        bar.put("type", "barcode");
        bar.put("text", "12345678");
        bar.put("width", 300);
        bar.put("height", 80);
        Bitmap barImage = image(bar);
        assertEquals(300, barImage.getWidth());
        assertEquals(80, barImage.getHeight());
        // The barcode is read back as Code 128 at the requested 300 x 80 size.
        assertEquals("12345678", new Code128Reader().decode(binary(barImage)).getText());
    }

    /**
     * Asks GPrintPug for the image and checks it was written as a .jpg directly under the external
     * cache's qrcode folder. FF D8 is the JPEG start-of-image marker, so the bytes are JPEG
     * whatever the file name says; the bitmap is then decoded for reading.
     */
    private Bitmap image(JSONObject args) throws IOException {
        Harness.Callback cb = new Harness.Callback();
        one.getQrCodeOrBarCodeImage(args, cb);
        File file = new File(cb.code(0).getString("imagePath"));
        assertEquals(new File(page.getExternalCacheDir(), "qrcode"), file.getParentFile());
        assertTrue(file.getName().endsWith(".jpg"));
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Turns a bitmap into ZXing's input: its ARGB pixels give luminance, and HybridBinarizer
     * thresholds them to black and white.
     */
    private static BinaryBitmap binary(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        LuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new BinaryBitmap(new HybridBinarizer(source));
    }

    /**
     * Takes the next activity started for a result, checks it is the expected picker, builds it
     * with Robolectric, runs whileOpen, taps the given list row and returns the result to
     * GPrint2Pug.
     */
    private void pick(Class<? extends Activity> picker, int row, Runnable whileOpen) {
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(picker.getName(), started.intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(picker, started.intent).setup().get();
        // Pickers must run without an action bar.
        assertNull(activity.getActionBar());
        // Runs while the picker is live, for example to broadcast a device it should list.
        whileOpen.run();
        ListView list = findList(activity.getWindow().getDecorView());
        shadowOf(list).performItemClick(row);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Results always go to GPrint2Pug, so pick serves only that module's pickers.
        multi.onActivityResult(started.requestCode, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
    }

    /**
     * Depth-first search of the view tree for the first ListView; returns null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects every EditText below the view in depth-first order, the order confirmWifi relies
     * on.
     */
    private static void edits(View view, List<EditText> out) {
        if (view instanceof EditText) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                edits(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Requires exactly two fields in the latest dialog and takes the first as the address and the
     * second as the port.
     */
    private static void confirmWifi(String ip, String port) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        edits(dialog.getWindow().getDecorView(), fields);
        assertEquals(2, fields.size());
        fields.get(0).setText(ip);
        fields.get(1).setText(port);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Idles the main looper after the click so the dialog's listeners and anything they post have
     * run before the next assertion.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper after sending, so registered receivers have handled the intent before
     * the caller asserts.
     */
    private void broadcast(Intent intent) {
        page.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Order is GPrintPug first, then GPrint2Pug; cancelSearchStopsReports pairs searches with
     * cancels by this order.
     */
    private static List<Consumer<JSCallback>> both(Consumer<JSCallback> a, Consumer<JSCallback> b) {
        return List.of(a, b);
    }

    /**
     * Builds the discovery broadcast that carries the device as EXTRA_DEVICE.
     */
    private static Intent found(BluetoothDevice device) {
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    /**
     * Gets the adapter's device for the address and sets the name and bond state that decide
     * whether a search reports it; a null name models a device that gives none.
     */
    private static BluetoothDevice device(String address, String name, boolean bonded) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return device;
    }

    /**
     * Sets the location switch on the shadow LocationManager that the modules check.
     */
    private void locationEnabled(boolean on) {
        shadowOf((LocationManager) page.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    /**
     * Writes a width x height PNG to the cache folder with the first blackColumns columns black.
     * The rest is white when white is true, otherwise left transparent as a new ARGB_8888 bitmap
     * starts. PNG ignores the quality value and is lossless, so the pixels come back exactly.
     */
    private String png(String name, int width, int height, int blackColumns, boolean white) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (white) {
            bitmap.eraseColor(Color.WHITE);
        }
        for (int x = 0; x < blackColumns; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        File file = new File(page.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Builds getHexString arguments; the tests pass width 0 to keep the image's own width.
     */
    private static JSONObject hexArgs(String path, int width) {
        JSONObject args = new JSONObject();
        args.put("imagePath", path);
        args.put("width", width);
        return args;
    }
}
