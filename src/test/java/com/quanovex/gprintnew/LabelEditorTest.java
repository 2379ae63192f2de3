/*
 * Drives the label editor end to end on Robolectric. A plugin module opens CustomizeActivity with
 * a 40 by 30 template, and the tests press its button groups, list rows and dialogs. They then
 * check the rows, the toasts and the payloads its export buttons send to the edits callback. The
 * helpers work in order: open calls openLableEdit, start builds the activity from the Intent the
 * page last started, press, select, edit and answer act and then drain the main looper, and export
 * waits for a new payload. The dots helpers turn screen pixels from the LabelView box into printer
 * dots, so expected TSC and CPCL coordinates follow the laid-out screen rather than fixed numbers.
 */
package com.quanovex.gprintnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.gprintnew.view.LabelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The 320 by 720 dp portrait screen fixes the label box size that the dot conversions read; the
 * CPCL test turns it to 720 by 320.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h720dp")
public class LabelEditorTest {
    /**
     * Five items in screen pixels, in the order that the list and the JSON and tscJson exports
     * keep, so rows 0 to 4 below mean text, QR code, barcode, horizontal line and rectangle.
     */
    private static final String TEMPLATE = "["
            + "{\"type\":\"text\",\"text\":\"品名\",\"x\":200,\"y\":300,\"font\":74},"
            + "{\"type\":\"qrcode\",\"text\":\"QR\",\"x\":200,\"y\":450,\"width\":230,\"height\":230,\"levelWidth\":4},"
            + "{\"type\":\"barcode\",\"text\":\"123456\",\"x\":200,\"y\":650,\"width\":200,\"height\":80},"
            + "{\"type\":\"xline\",\"x\":120,\"y\":250,\"width\":80,\"height\":4},"
            + "{\"type\":\"rectangle\",\"x\":100,\"y\":300,\"width\":40,\"height\":40,\"linewidth\":2}]";
    /**
     * The list rows expected for TEMPLATE, one per item in its order.
     */
    private static final List<String> ROWS = Arrays.asList("文本:品名", "二维码:QR", "条型码:123456", "横线条", "矩型");

    private Activity page;
    private GPrintPug module;
    private GPrint2Pug module2;
    private Harness.TcpPrinter printer;
    /**
     * Most openLableEdit calls pass this one callback, so export compares the payload count before
     * and after a click to find its own payload.
     */
    private final Harness.Callback edits = new Harness.Callback();

    @Before
    public void setUp() {
        // A fresh page and GPrintPug for each test; the second module and the TCP printer are made
        // only by the tests that need them, hence the null checks in tearDown.
        page = Harness.page();
        module = Harness.module(GPrintPug.class, page);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including tests that never connected.
        module.disconnect(null, new Harness.Callback());
        module.onActivityDestroy();
        if (module2 != null) {
            module2.removeAllPrinter(new Harness.Callback());
            module2.onActivityDestroy();
        }
        if (printer != null) {
            printer.close();
        }
    }

    /**
     * Label size 40 by 30, matching the 40 and 30 in the dot conversions and the SIZE line that
     * the TSC tests expect.
     */
    private static JSONObject options(String template) {
        JSONObject opt = new JSONObject();
        opt.put("width", 40);
        opt.put("height", 30);
        opt.put("templateData", JSONArray.parseArray(template));
        return opt;
    }

    /**
     * openLableEdit only starts an Intent on the page, so the activity is built from the next
     * started Intent and setup takes it through create, start and resume. The draw afterwards lets
     * code that runs while drawing finish before tests read the editor.
     */
    private ActivityController<CustomizeActivity> start() {
        ActivityController<CustomizeActivity> controller = Robolectric
                .buildActivity(CustomizeActivity.class, shadowOf(page).getNextStartedActivity()).setup();
        draw(controller.get());
        return controller;
    }

    private CustomizeActivity open(String template) {
        module.openLableEdit(options(template), edits);
        return start().get();
    }

    /**
     * Renders the whole window into an off-screen bitmap of the decor view's size, so layout must
     * already have given the decor view a nonzero size, since createBitmap rejects a zero width or
     * height.
     */
    private static void draw(Activity a) {
        View decor = a.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Runs everything queued on the main looper, so work that a click posts is done before the
     * next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tests use materialSelection 0 to 3 to add text, QR code, barcode and image, and
     * materialSelection2 0 to 3 for horizontal line, vertical line, rectangle and delete.
     */
    private static void press(Activity a, int group, int index) {
        ((ViewGroup) a.findViewById(group)).getChildAt(index).performClick();
        idle();
    }

    /**
     * Reads the adapter rather than the visible children, so rows that are off screen count too.
     */
    private static List<String> rows(Activity a) {
        ListView list = a.findViewById(R.id.list_View);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /**
     * Builds a row view from the adapter and passes it to performItemClick, which calls the list's
     * item click listener as a tap would.
     */
    private static void select(Activity a, int row) {
        ListView list = a.findViewById(R.id.list_View);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    /**
     * A long click opens the input dialog for that row's item; the listener is called directly
     * with a fresh row view, then answer types the text and confirms.
     */
    private static void edit(Activity a, int row, String text) {
        ListView list = a.findViewById(R.id.list_View);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        answer(text);
    }

    /**
     * Fails unless the most recent dialog is still showing, so a dialog that was already dismissed
     * can't pass for a new one.
     */
    private static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Typing into editText and pressing the positive button serves both new text items and
     * long-click edits; the idle lets the dialog's result reach the list.
     */
    private static void answer(String text) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Draws first, then clicks the button and passes a 5000 limit to Harness.await while waiting
     * for edits to gain a payload. The newest payload must carry the expected type: template, tsc
     * or cpcl.
     */
    private JSONObject export(Activity a, int button, String type) {
        draw(a);
        int before = edits.payloads.size();
        a.findViewById(button).performClick();
        assertTrue(Harness.await(() -> edits.payloads.size() > before, 5000));
        JSONObject result = (JSONObject) edits.last();
        assertEquals(type, result.getString("type"));
        return result;
    }

    /**
     * Reads back one item as the editor hands it to the plugin, through a JSON template export.
     */
    private JSONObject templateItem(Activity a, int index) {
        return export(a, R.id.exportJson, "template").getJSONArray("template").getJSONObject(index);
    }

    /**
     * The label box's screen x, y, width and height, which each dot conversion below scales
     * against.
     */
    private static JSONObject box(Activity a) {
        return ((LabelView) a.findViewById(R.id.labelView)).getBoxData();
    }

    /** Screen pixels of the label box as printer dots: 8 per mm. */
    private static int dots(Activity a, float px) {
        // Uses the width factor, 40 mm over the box width, even for heights and line widths; for
        // example, with a 400 px box, 80 px gives 80 × 0.1 × 8 = 64 dots.
        return (int) (px * (40f / box(a).getIntValue("width")) * 8f);
    }

    private static int dotsX(Activity a, int screenX) {
        // Measures from the box's left edge and adds 16 dots; for example, box x 40 and width 400
        // turn screen x 200 into 160 × 0.1 × 8 + 16 = 144.
        return (int) ((screenX - box(a).getIntValue("x")) * (40f / box(a).getIntValue("width")) * 8f + 16f);
    }

    private static int dotsY(Activity a, int screenY) {
        // Measures from the box's top and scales by 30 mm over the box height, with no offset; for
        // example, box y 100 and height 300 turn screen y 250 into 150 × 0.1 × 8 = 120.
        return (int) ((screenY - box(a).getIntValue("y")) * (30f / box(a).getIntValue("height")) * 8f);
    }

    /**
     * A non-empty template fills the list and brings up no dialog, unlike the empty reopen in
     * lastEditIsOfferedBackWhenReopenedEmpty.
     */
    @Test
    public void templateFromThePluginShowsItsItemsInTheList() {
        CustomizeActivity a = open(TEMPLATE);
        assertEquals(ROWS, rows(a));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Starting empty, the text button asks for its text in a dialog while the other six buttons
     * add items with default content; the exported types keep the order of the presses.
     */
    @Test
    public void materialButtonsAddEveryKindOfItem() {
        CustomizeActivity a = open("[]");
        press(a, R.id.materialSelection, 0);
        answer("标题");
        for (int i = 1; i < 4; i++) {
            press(a, R.id.materialSelection, i);
        }
        for (int i = 0; i < 3; i++) {
            press(a, R.id.materialSelection2, i);
        }
        assertEquals(Arrays.asList("文本:标题", "二维码:这是二维码内容", "条型码:123456789", "图片", "横线条", "竖线条", "矩型"),
                rows(a));
        JSONArray template = export(a, R.id.exportJson, "template").getJSONArray("template");
        List<String> types = new ArrayList<>();
        for (int i = 0; i < template.size(); i++) {
            types.add(template.getJSONObject(i).getString("type"));
        }
        assertEquals(Arrays.asList("text", "qrcode", "barcode", "image", "xline", "yline", "rectangle"), types);
        assertEquals("标题", template.getJSONObject(0).getString("text"));
    }

    /**
     * Control buttons act only on a selected item. The rectangle starts at 40 by 40 with line
     * width 2, and one press of button 1, two of button 3 and one of the first controlButtons2
     * button bring it to 43 high, 46 wide and line width 3.
     */
    @Test
    public void controlButtonsResizeTheSelectedItem() {
        CustomizeActivity a = open(TEMPLATE);
        press(a, R.id.controlButtons, 1);
        assertEquals("请先选择物料,再进行操作", ShadowToast.getTextOfLatestToast());

        select(a, 4);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lineWidth).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lineWidth2).getVisibility());
        press(a, R.id.controlButtons, 1);
        press(a, R.id.controlButtons, 3);
        press(a, R.id.controlButtons, 3);
        press(a, R.id.controlButtons2, 0);
        JSONObject box = templateItem(a, 4);
        assertEquals(43, box.getIntValue("height"));
        assertEquals(46, box.getIntValue("width"));
        assertEquals(3, box.getIntValue("linewidth"));

        // Line width controls hide for the QR code, and button 0 drops its levelWidth from 4 to 3,
        // keeps it square and sets its side to the screen pixels of 8 mm, which is the box width /
        // 40 × 8.
        select(a, 1);
        assertEquals(View.GONE, a.findViewById(R.id.lineWidth).getVisibility());
        press(a, R.id.controlButtons, 0);
        JSONObject qrcode = templateItem(a, 1);
        assertEquals(3, qrcode.getIntValue("levelWidth"));
        assertEquals(qrcode.getIntValue("width"), qrcode.getIntValue("height"));
        assertEquals((int) (box(a).getIntValue("width") / 40f * 8), qrcode.getIntValue("width"));

        // A second editor on an 80 mm wide label adds an image and a vertical line as rows 5 and
        // 6, then gets one press of buttons 1 and 3 on each of its seven rows. The sizes list
        // records the text font, the barcode width and the width and height of rows 3 to 6.
        JSONObject wide = options(TEMPLATE);
        wide.put("width", 80);
        module.openLableEdit(wide, edits);
        CustomizeActivity b = start().get();
        press(b, R.id.materialSelection, 3);
        press(b, R.id.materialSelection2, 1);
        for (int row = 0; row < 7; row++) {
            select(b, row);
            press(b, R.id.controlButtons, 1);
            press(b, R.id.controlButtons, 3);
        }
        JSONArray grown = export(b, R.id.exportJson, "template").getJSONArray("template");
        List<Float> sizes = new ArrayList<>(Arrays.asList(grown.getJSONObject(0).getFloatValue("font"),
                grown.getJSONObject(2).getFloatValue("width")));
        for (int row = 3; row < 7; row++) {
            sizes.add(grown.getJSONObject(row).getFloatValue("width"));
            sizes.add(grown.getJSONObject(row).getFloatValue("height"));
        }
        assertEquals(Arrays.asList(76f, 203f, 81.5f, 4.5f, 41.5f, 41.5f, 151f, 151f, 5.5f, 151.5f), sizes);

        // Button 0 takes the font from 76 to 75. Then 300 alternating presses of buttons 0 and 2
        // on rows 2 to 6, plus nine presses of the second controlButtons2 button on the rectangle,
        // must leave each width at least 5, each height above 0 and no negative line width.
        select(b, 0);
        press(b, R.id.controlButtons, 0);
        for (int row = 2; row < 7; row++) {
            select(b, row);
            for (int i = 0; i < 300; i++) {
                press(b, R.id.controlButtons, i % 2 * 2);
            }
        }
        select(b, 4);
        for (int i = 0; i < 9; i++) {
            press(b, R.id.controlButtons2, 1);
        }
        draw(b);
        JSONArray shrunk = export(b, R.id.exportJson, "template").getJSONArray("template");
        assertEquals(75f, shrunk.getJSONObject(0).getFloatValue("font"), 0);
        for (int row = 2; row < 7; row++) {
            JSONObject item = shrunk.getJSONObject(row);
            assertTrue(item.toString(), item.getFloatValue("width") >= 5 && item.getFloatValue("height") > 0
                    && item.getIntValue("linewidth") >= 0);
        }
    }

    /**
     * Delete needs a selection and a confirmation: cancelling keeps all five rows, and the
     * selection survives for a second delete whose confirmation removes the rectangle and hides
     * the line width controls.
     */
    @Test
    public void deleteRemovesTheSelectedItemOnlyOnceConfirmed() {
        CustomizeActivity a = open(TEMPLATE);
        press(a, R.id.materialSelection2, 3);
        assertEquals("请先选中物料,再执行删除", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        select(a, 4);
        press(a, R.id.materialSelection2, 3);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(ROWS, rows(a));

        press(a, R.id.materialSelection2, 3);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ROWS.subList(0, 4), rows(a));
        assertEquals(View.GONE, a.findViewById(R.id.lineWidth).getVisibility());
    }

    /**
     * Exports made with the rectangle selected and with the text selected must match. Coordinates
     * are checked through dotsX, dotsY and dots against the laid-out box.
     */
    @Test
    public void tscExportPlacesTheItemsInPrinterDots() {
        CustomizeActivity a = open(TEMPLATE);
        JSONObject result = export(a, R.id.exportTsc, "tsc");
        String tsc = result.getString("tsc");
        select(a, 4);
        String selected = export(a, R.id.exportTsc, "tsc").getString("tsc");
        select(a, 0);
        assertEquals(selected, export(a, R.id.exportTsc, "tsc").getString("tsc"));
        assertTrue(tsc, tsc.startsWith("SIZE 40 mm,30 mm \nGAP 3 mm,0 mm \nCLS \n"));
        int x = dotsX(a, 200);
        assertTrue(tsc, tsc.contains("QRCODE " + x + "," + dotsY(a, 450) + ",L,3,A,0,\"QR\" \n"));
        assertTrue(tsc, tsc.contains("BARCODE " + x + "," + dotsY(a, 650) + ",\"128\","));
        assertTrue(tsc, tsc.contains("BAR " + dotsX(a, 120) + "," + dotsY(a, 250) + "," + dots(a, 80) + ","));
        assertTrue(tsc, tsc.contains("BOX " + dotsX(a, 100) + "," + dotsY(a, 300) + "," + (dotsX(a, 100) + dots(a, 40)) + ","));
        assertTrue(tsc, tsc.endsWith("PRINT 1 \n"));

        // tscJson holds a size entry with the label's 40 by 30, then one entry per template item
        // in order; the text sits above dotsY(300), and the rectangle's thickness is its 2 px line
        // width in dots.
        JSONArray json = result.getJSONArray("tscJson");
        assertEquals(6, json.size());
        assertEquals(40, json.getJSONObject(0).getIntValue("width"));
        assertEquals(30, json.getJSONObject(0).getIntValue("height"));
        JSONObject text = json.getJSONObject(1);
        assertEquals("品名", text.getString("customText"));
        assertEquals(x, text.getIntValue("x"));
        assertTrue(text.getIntValue("y") < dotsY(a, 300));
        assertEquals(8, text.getIntValue("fontSize"));
        JSONObject qrcode = json.getJSONObject(2);
        assertEquals(Arrays.asList("QR", x, dotsY(a, 450), 3),
                Arrays.asList(qrcode.getString("qrcode"), qrcode.getIntValue("x"), qrcode.getIntValue("y"), qrcode.getIntValue("width")));
        JSONObject barcode = json.getJSONObject(3);
        assertEquals(Arrays.asList("123456", "CODE128", x, dotsY(a, 650)),
                Arrays.asList(barcode.getString("barcode"), barcode.getString("type"), barcode.getIntValue("x"), barcode.getIntValue("y")));
        JSONObject bar = json.getJSONObject(4).getJSONObject("addBar");
        assertEquals(Arrays.asList(dotsX(a, 120), dotsY(a, 250), dots(a, 80)), Arrays.asList(bar.getIntValue("x"), bar.getIntValue("y"), bar.getIntValue("width")));
        JSONObject rect = json.getJSONObject(5).getJSONObject("addBox");
        assertEquals(Arrays.asList(dotsX(a, 100), dotsY(a, 300), dotsX(a, 100) + dots(a, 40), dots(a, 2)),
                Arrays.asList(rect.getIntValue("x"), rect.getIntValue("y"), rect.getIntValue("xend"), rect.getIntValue("thickness")));
    }

    /**
     * The exported tscJson is sent as the TSC member of a print job to Harness.TcpPrinter. It must
     * arrive as TSC lines ending in \r\n rather than the export's space and \n, with a DIRECTION
     * line after GAP and the text drawn as a BITMAP at its x.
     */
    @Test
    public void exportedTscJsonPrintsOnALabelPrinter() throws Exception {
        CustomizeActivity a = open(TEMPLATE);
        JSONArray tscJson = export(a, R.id.exportTsc, "tsc").getJSONArray("tscJson");
        printer = new Harness.TcpPrinter();
        Harness.Callback connected = new Harness.Callback();
        module.connectIP(printer.options(), connected);
        assertNotNull(connected.awaitCode(3));
        JSONObject job = new JSONObject();
        job.put("TSC", tscJson);
        Harness.Callback printed = new Harness.Callback();
        module.printer(job, printed);
        assertNotNull(printed.awaitCode(2));
        // Waits for the final PRINT line before reading what has arrived.
        assertTrue(printer.awaitText("PRINT 1\r\n"));
        String text = printer.text();
        int x = dotsX(a, 200);
        assertTrue(text, text.startsWith("SIZE 40 mm,30 mm\r\nGAP 3 mm,0 mm\r\nDIRECTION 0,0\r\nCLS\r\nBITMAP " + x + ","));
        assertTrue(text, text.contains("QRCODE " + x + "," + dotsY(a, 450) + ",L,3,A,0,\"QR\"\r\n"));
        assertTrue(text, text.contains("BARCODE " + x + "," + dotsY(a, 650) + ",\"128\","));
        assertTrue(text, text.contains("\"123456\"\r\n"));
        assertTrue(text, text.contains("BAR " + dotsX(a, 120) + "," + dotsY(a, 250) + "," + dots(a, 80) + ","));
        assertTrue(text, text.contains("BOX " + dotsX(a, 100) + "," + dotsY(a, 300) + "," + (dotsX(a, 100) + dots(a, 40)) + ","));
    }

    /**
     * The second module's openLableEdit also reports to edits. The editor is turned to a 720 by
     * 320 landscape screen before export, so the CPCL coordinates follow the box after the change.
     */
    @Test
    public void cpclExportReachesTheSecondModulesCallback() {
        module2 = Harness.module(GPrint2Pug.class, page);
        module2.openLableEdit(options(TEMPLATE), edits);
        ActivityController<CustomizeActivity> editor = start();
        Configuration turned = new Configuration(editor.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = 720;
        turned.screenHeightDp = 320;
        editor.configurationChange(turned);
        CustomizeActivity a = editor.get();
        String cpcl = export(a, R.id.exportCpcl, "cpcl").getString("cpcl");
        int x = dotsX(a, 200);
        // The header's 240 and PAGE-WIDTH 320 are the label's 30 and 40 mm at 8 dots per mm.
        assertTrue(cpcl, cpcl.startsWith("! 0 200 200 240 1 \nPAGE-WIDTH 320 \nCustomText 8 " + x + " "));
        assertTrue(cpcl, cpcl.contains("BARCODE QR " + x + " " + dotsY(a, 450) + " M 0 U 3 \nMA,QR \nENDQR \n"));
        assertTrue(cpcl, cpcl.contains(" " + x + " " + dotsY(a, 650) + " 123456 \n"));
        int lineX = dotsX(a, 120);
        // A horizontal line becomes LINE from its start to its start plus its length in dots, with
        // the same y at both ends.
        assertTrue(cpcl, cpcl.contains("LINE " + lineX + " " + dotsY(a, 250) + " " + (lineX + dots(a, 80)) + " " + dotsY(a, 250) + " "));
        assertTrue(cpcl, cpcl.contains("BOX " + dotsX(a, 100) + " " + dotsY(a, 300) + " " + (dotsX(a, 100) + dots(a, 40)) + " "));
        assertTrue(cpcl, cpcl.endsWith("PRINT \n"));
    }

    /**
     * With no items, each export button shows the same toast and sends nothing to edits.
     */
    @Test
    public void emptyLabelHasNothingToExport() {
        CustomizeActivity a = open("[]");
        draw(a);
        for (int button : new int[]{R.id.exportTsc, R.id.exportCpcl, R.id.exportJson}) {
            ShadowToast.reset();
            a.findViewById(button).performClick();
            idle();
            assertEquals("没有可用的数据", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(edits.payloads.isEmpty());
    }

    /**
     * Adds a QR code to a template editor and destroys it. A later editor opened empty offers the
     * last edit back in a dialog, and restoring gives six rows, with the first QR code keeping its
     * own text.
     */
    @Test
    public void lastEditIsOfferedBackWhenReopenedEmpty() {
        module.openLableEdit(options(TEMPLATE), new Harness.Callback());
        ActivityController<CustomizeActivity> first = start();
        press(first.get(), R.id.materialSelection, 1);
        first.pause().stop().destroy();
        idle();

        CustomizeActivity a = open("[]");
        assertTrue(rows(a).isEmpty());
        AlertDialog recovery = dialog();
        assertEquals("恢复", recovery.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        recovery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<String> expected = new ArrayList<>(ROWS);
        expected.add("二维码:这是二维码内容");
        assertEquals(expected, rows(a));
        assertEquals("QR", templateItem(a, 1).getString("text"));
        // The one payload comes from the templateItem export, so restoring sends nothing to the
        // callback.
        assertEquals(1, edits.payloads.size());
    }

    @Test
    public void inputDialogRejectsEmptyTextChineseBarcodesAndOversizeRectangles() {
        CustomizeActivity a = open(TEMPLATE);
        press(a, R.id.materialSelection, 0);
        answer("");
        assertEquals("请输入内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(ROWS, rows(a));

        // Barcode text with Chinese is refused with a toast, text with full-width brackets is left
        // unchanged, and ASCII with a hyphen is accepted.
        edit(a, 2, "条码12");
        assertEquals("条型码内容不能包含中文", ShadowToast.getTextOfLatestToast());
        assertEquals("条型码:123456", rows(a).get(2));
        edit(a, 2, "AB（12）");
        assertEquals("条型码:123456", rows(a).get(2));
        edit(a, 2, "AB-12");
        assertEquals("条型码:AB-12", rows(a).get(2));

        // The rectangle dialog takes width x height in mm, checked against the 40 by 30 label, so
        // 41 wide or 31 high is refused.
        edit(a, 4, "41x10");
        assertEquals("矩形宽度大于标签实际宽度", ShadowToast.getTextOfLatestToast());
        edit(a, 4, "10x31");
        assertEquals("矩形高度大于标签实际高度,请重新设置", ShadowToast.getTextOfLatestToast());
        // Adds a vertical line as row 5. Each malformed size goes to the rectangle if it holds an
        // x, otherwise to the horizontal line, and always to the vertical line, whose dialog wants
        // a single integer.
        press(a, R.id.materialSelection2, 1);
        for (String size : new String[]{"10x", "1ax2", "1.5", "a"}) {
            edit(a, size.contains("x") ? 4 : 3, size);
            assertEquals(size.contains("x") ? "矩形宽高请输入整数,例如：10x10" : "请输入整数,例如：10", ShadowToast.getTextOfLatestToast());
            edit(a, 5, size);
            assertEquals("请输入整数,例如：10", ShadowToast.getTextOfLatestToast());
        }
        // The refused inputs left the line's 80 and the rectangle's 40 by 40 unchanged, and 20x10
        // sets the width to half the box, 20 of the 40 mm.
        assertEquals(80, templateItem(a, 3).getIntValue("width"));
        JSONObject rect = templateItem(a, 4);
        assertEquals(40, rect.getIntValue("width"));
        assertEquals(40, rect.getIntValue("height"));
        edit(a, 4, "20x10");
        assertEquals(box(a).getIntValue("width") / 2, templateItem(a, 4).getIntValue("width"));
    }

    /**
     * Turning off the first of getXmlBitmap's three flags changes the text bitmap, and a pixel
     * that is neither pure white nor pure black shows that glyph edges are smoothed.
     */
    @Test
    public void textStylesAddUpInTheTextBitmap() {
        Bitmap styled = Utils.getXmlBitmap(page, "标签", 10, "", true, true, true);
        assertFalse(styled.sameAs(Utils.getXmlBitmap(page, "标签", 10, "", false, true, true)));
        boolean smoothed = false;
        for (int x = 0; x < styled.getWidth(); x++) {
            for (int y = 0; y < styled.getHeight(); y++) {
                smoothed |= styled.getPixel(x, y) != Color.WHITE && styled.getPixel(x, y) != Color.BLACK;
            }
        }
        assertTrue(smoothed);
    }
}
