/*
 * Drives the single-printer module (GPrintPug) and the printer-list module (GPrint2Pug) under
 * Robolectric against local TCP printers from Harness, and checks the exact bytes each printer
 * receives for ESC/POS receipts, TSC and CPCL labels, ZPL, raw data and PDF pages. Expected output
 * is built as ISO-8859-1 strings through seq, so each char is one byte, and is compared as hex so
 * a failure shows which byte differs. setUp makes fresh modules for every test, and tearDown
 * detaches callbacks, disconnects, destroys the modules and closes every printer from printer().
 * Each call gets a Harness.Callback whose JSON payloads carry a code field, and most assertions
 * are on the order of those codes.
 */
package com.quanovex.gprintnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.utils.PDFUtils;
import com.gprinter.utils.PrinterTool;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Robolectric supplies the Android Bitmap, Base64, Looper and Toast classes these tests use on the
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    /**
     * Encoding seq uses for String parts, so Chinese text in expected receipts is compared as
     * GB18030 bytes.
     */
    private static final Charset GB18030 = Charset.forName("GB18030");
    /**
     * ESC @, which each expected receipt begins with.
     */
    private static final String INIT = seq(0x1B, '@');
    /**
     * ESC $ 0 0 then ESC V 0, the prefix the tests expect before every receipt item.
     */
    private static final String ITEM = seq(0x1B, '$', 0, 0, 0x1B, 'V', 0);
    /**
     * Block the tests expect before the mode bytes of any item that sets a font, as in
     * receiptFontsSetPrintModesAndCharacterSize.
     */
    private static final String FONT = seq(0x1B, '-', 0, 0x1B, 'R', 15, 0x1D, 'B', 0, 0x1B, ' ', 0, 0x1B, '!', 0, 0x1D, '!', 0);
    private static final String LEFT = seq(0x1B, 'a', 0);
    /**
     * ESC p 0 with both timings 0xFF; openbox decides whether it comes before or after the items.
     */
    private static final String PULSE = seq(0x1B, 'p', 0, 0xFF, 0xFF);
    /**
     * String payload writeCommand is expected to deliver on success; has() compares it by
     * equality.
     */
    private static final String SENT = "命令发送成功:OK";
    /**
     * Quoted font path used in raw CustomText lines; these lines are expected to come out as a
     * bitmap, which cutBitmap replaces with a marker.
     */
    private static final String EDITOR_FONT = "\"自定义字体路径,空则默认字体\"";

    private Activity page;
    /**
     * The tests expect a connection made through single to serve single2 as well, since single2's
     * CPCL job reaches the printer that only single connected to.
     */
    private GPrintPug single;
    private GPrintPug single2;
    private GPrint2Pug multi;
    /**
     * Every printer made by printer() is kept here so tearDown can close it.
     */
    private final List<Harness.TcpPrinter> printers = new ArrayList<>();

    @Before
    public void setUp() {
        page = Harness.page();
        single = Harness.module(GPrintPug.class, page);
        single2 = Harness.module(GPrintPug.class, page);
        multi = Harness.module(GPrint2Pug.class, page);
    }

    @After
    public void tearDown() throws IOException {
        // Event callbacks are detached before any printer is removed or disconnected.
        multi.removePrinterEventCallback();
        single.removePrinterEventCallback();
        multi.removeAllPrinter(new Harness.Callback());
        single.disconnect(null, new Harness.Callback());
        single2.disconnect(null, new Harness.Callback());
        multi.onActivityDestroy();
        single.onActivityDestroy();
        single2.onActivityDestroy();
        // Printers are closed only after all three modules have released them.
        for (Harness.TcpPrinter printer : printers) {
            printer.close();
        }
    }

    // ---- jobs ----

    @Test
    public void escReceiptFromJsonPrintsTheBytesEscPrintBuilds() throws IOException {
        Harness.TcpPrinter p = connectMulti();
        // openbox 2 puts the pulse last; leftMargin 8 shows up as GS L 8 0 right after ESC @.
        JSONObject opt = JSON.parseObject("{printerIndex:0,openbox:2,leftMargin:8,ESC:["
                + "{text:'欢迎光临',center:'center',font:'max'},"
                + "{title:['商品','金额'],left:[0,200],font:'normal'},"
                + "{text:'合计: 24.00',font:'bold',widthZoom:2,heightZoom:1},"
                + "{barcode:'1234567890',type:'CODE128',width:'2',height:'60',position:'BELOW',center:'center'},"
                + "{image:'" + dataUri(black(40, 20)) + "',width:'80'},"
                + "{qrcode:'https://example.com/1',size:'6',errorlevel:'M',center:'center',bottom:'3',cut:'0'}]}");
        Harness.Callback cb = new Harness.Callback();
        multi.printer(opt, cb);
        assertNotNull(cb.awaitCode(0));

        // The expected bytes come from ESCPrint.setPrinter on the same options, so the test checks
        // that the module sends that output unchanged; the asserts below check fixed parts of it.
        byte[] expected = PrinterTool.convertVectorByteToBytes((Vector<Byte>) ESCPrint.setPrinter(opt, page).get(0));
        // Waits up to 8000 ms for at least as many bytes as expected, then compares them exactly.
        Harness.await(() -> p.received().length >= expected.length, 8000);
        assertArrayEquals(expected, p.received());
        String text = p.text();
        assertTrue(text.startsWith(INIT + seq(0x1D, 'L', 8, 0)));
        assertTrue(text.contains(seq("欢迎光临")));
        // The last item has cut '0', giving GS V 66 0, and openbox 2 appends the pulse after it.
        assertTrue(text.endsWith(seq(0x1D, 'V', 66, 0) + PULSE));
    }

    /**
     * The customText item is expected as a bitmap at 16,24 whose content is not fixed, so
     * cutBitmap swaps it for the marker before comparing.
     */
    @Test
    public void tscLabelFromEditorJsonPrintsLabelCommands() throws IOException {
        Harness.TcpPrinter p = connectMulti();
        Harness.Callback cb = new Harness.Callback();
        multi.printer(JSON.parseObject("{printerIndex:0,TSC:[{width:40,height:30,gap:3,page:2,direction:1},"
                + "{x:16,y:24,customText:'Hi',fontSize:10,fontPath:'自定义字体路径,空则默认字体'},"
                + "{x:16,y:80,qrcode:'GP-1001',width:3},"
                + "{x:120,y:80,barcode:'GP1001',type:'CODE128',width:2,height:60,narrow:2,readable:true},"
                + "{addBar:{x:16,y:200,width:280,height:3}},"
                + "{addBox:{x:8,y:8,xend:312,yend:232,thickness:2}},"
                + "{x:200,y:100,image:'" + dataUri(black(8, 4)) + "',width:16}]}"), cb);
        assertNotNull(cb.awaitCode(0));
        // page:2 ends the label with PRINT 2, so that text marks the end of the job.
        assertTrue(p.awaitText("PRINT 2\r\n"));
        // The 8x4 black image drawn at width 16 keeps its aspect and becomes 16x8: 2 bytes per row
        // times 8 rows is 16 zero bytes, zero bits being black in TSC. CODE128 becomes "128",
        // readable true becomes 1, and qrcode width 3 becomes the cell size with level L.
        assertEquals("SIZE 40 mm,30 mm\r\nGAP 3 mm,0 mm\r\nDIRECTION 1,0\r\nCLS\r\n<text>"
                        + "QRCODE 16,80,L,3,A,0,\"GP-1001\"\r\n"
                        + "BARCODE 120,80,\"128\",60,1,0,2,2,\"GP1001\"\r\n"
                        + "BAR 16,200,280,3\r\nBOX 8,8,312,232,2\r\n"
                        + "BITMAP 200,100,2,8,0," + seq(0).repeat(16) + "\r\nPRINT 2\r\n",
                cutBitmap(p.text(), "BITMAP 16,24,(\\d+),(\\d+),0,", 0xFF));
    }

    @Test
    public void zplGoesOutAsTextInTheGivenCharset() throws IOException {
        Harness.TcpPrinter p = connectSingle();
        Harness.Callback one = new Harness.Callback();
        single.printer(JSON.parseObject("{ZPL:'^XA^FDCafé^FS^XZ',charsetName:'UTF-8'}"), one);
        // A code 4 payload must already be there when printer returns; code 2 follows once the
        // send finishes.
        assertNotNull(one.code(4));
        assertNotNull(one.awaitCode(2));
        Harness.Callback two = new Harness.Callback();
        single.printer(JSON.parseObject("{ZPL:['^XA^FD一^FS^XZ','^XA^FD二^FS^XZ']}"), two);
        // Each ZPL string in the array is expected to answer code 2 once, so two strings give two.
        assertTrue(Harness.await(() -> count(two, 2) == 2, 8000));
        // The first job is sent as UTF-8 as asked; the second has no charsetName and is expected
        // to match seq's GB18030 bytes. Both array entries go out back to back with no separator.
        assertBytes(p, 0, latin("^XA^FDCafé^FS^XZ", StandardCharsets.UTF_8) + seq("^XA^FD一^FS^XZ^XA^FD二^FS^XZ"));
    }

    @Test
    public void rawTscAndCpclTurnEditorLinesIntoGraphics() throws IOException {
        Harness.TcpPrinter p1 = connectSingle();
        Harness.TcpPrinter p2 = connectMulti();
        String image = dataUri(black(8, 4));
        // Raw TSC lines end in " \n"; CustomText and a BITMAP line with a data URI and width 16
        // are the parts expected to be rewritten.
        String tsc = "SIZE 40 mm,30 mm \nGAP 3 mm,0 mm \nCLS \nCustomText 10,16,24," + EDITOR_FONT + ",Hi \n"
                + "BITMAP 5,6,16,\"" + image + "\" \nPRINT 1 \n";
        // CPCL EG with a width, x, y and data URI is expected to become hex graphics of that
        // width.
        String cpcl = "! 0 200 200 240 1 \nPAGE-WIDTH 320 \nCustomText 10 16 24 " + EDITOR_FONT + " Hi \n"
                + "EG 16 5 6 \"" + image + "\" \nPRINT \n";
        JSONObject tscOpt = new JSONObject();
        tscOpt.put("tsc", tsc);
        JSONObject cpclOpt = new JSONObject();
        cpclOpt.put("cpcl", cpcl);
        // TSC goes to p1 through single and to p2 through multi, and CPCL likewise through single2
        // and multi, so each printer gets both documents.
        assertNotNull(call(c -> single.writeTSC(tscOpt, c)).awaitCode(0));
        assertNotNull(call(c -> multi.writeTSC(tscOpt, c)).awaitCode(0));
        assertNotNull(call(c -> single2.writeCPCL(cpclOpt, c)).awaitCode(0));
        assertNotNull(call(c -> multi.writeCPCL(cpclOpt, c)).awaitCode(0));

        // In CPCL the same 16x8 image is EG 2 8: 2 bytes per row, 8 rows, written as hex "FFFF"
        // per row because set bits are black here, the opposite of the TSC bitmap's zero bytes.
        String expected = "SIZE 40 mm,30 mm \nGAP 3 mm,0 mm \nCLS \n<text>BITMAP 5,6,2,8,0," + seq(0).repeat(16)
                + "\r\nPRINT 1 \n! 0 200 200 240 1 \nPAGE-WIDTH 320 \n<text>EG 2 8 5 6 " + "FFFF".repeat(8) + "\r\nPRINT \n";
        for (Harness.TcpPrinter p : Arrays.asList(p1, p2)) {
            // The CPCL document ends with "PRINT \n", so it is the last text to arrive.
            assertTrue(p.awaitText("PRINT \n"));
            // The TSC text bitmap uses 0xFF as white; the CPCL CG text bitmap that follows uses
            // 0x00.
            String text = cutBitmap(p.text(), "BITMAP 16,24,(\\d+),(\\d+),0,", 0xFF);
            assertEquals(expected, cutBitmap(text, "CG (\\d+) (\\d+) 16 24 ", 0x00));
        }
    }

    @Test
    public void rawBytesGoOutUnchanged() throws IOException {
        Harness.TcpPrinter p1 = connectSingle();
        Harness.TcpPrinter p2 = connectMulti();
        // Text is expected as GB2312 bytes; Bytes values go out as given, 255 being 0xFF.
        assertNotNull(call(c -> single.writeData(JSON.parseObject("{text:'打印 OK'}"), c)).awaitCode(0));
        assertNotNull(call(c -> single.writeData(JSON.parseObject("{Bytes:[27,64,255]}"), c)).awaitCode(0));
        JSONObject command = JSON.parseObject("{printerIndex:0,cmdList:[[16,4,1],[27,64]]}");
        Harness.Callback c1 = call(c -> single.writeCommand(command, c));
        Harness.Callback c2 = call(c -> multi.writeCommand(command, c));
        // Both writeCommand calls must report SENT before the bytes are checked.
        assertTrue(Harness.await(() -> has(c1, SENT) && has(c2, SENT), 8000));

        String dle = seq(0x10, 0x04, 0x01, 0x1B, '@');
        // p1 gets the text, then the raw bytes, then the cmdList arrays joined in order; p2 gets
        // only the command list.
        assertBytes(p1, 0, latin("打印 OK", Charset.forName("GB2312")) + seq(0x1B, '@', 0xFF) + dle);
        assertBytes(p2, 0, dle);
    }

    @Test
    public void pdfPageBitmapBecomesEscRasterAndTscBitmap() {
        // A 16x4 page whose left 8 columns are black gives one black byte and one white byte per
        // row.
        Bitmap pageBitmap = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        pageBitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 8; x++) {
                pageBitmap.setPixel(x, y, Color.BLACK);
            }
        }
        // ESC raster: GS v 0, mode 0, 2 bytes per row, 4 rows, then FF 00 per row since set bits
        // print black.
        assertEquals(seq(0x1D, 'v', '0', 0, 2, 0, 4, 0) + seq(0xFF, 0).repeat(4),
                latin(PDFUtils.drawEscPDF(pageBitmap)));
        // TSC bitmap of the same page inverts the bits: 00 FF per row, zero being black.
        assertEquals("BITMAP 0,0,2,4,0," + seq(0, 0xFF).repeat(4) + "\r\n", latin(PDFUtils.drawTscPDF(pageBitmap)));
    }

    @Test
    public void missingPdfFilesAreAnswered() throws IOException {
        connectSingle();
        connectMulti();
        String missing = new File(page.getCacheDir(), "none.pdf").getPath();
        JSONObject opt = JSON.parseObject("{printerIndex:0,width:384}");
        opt.put("filePath", missing);

        // For a missing file each module answers its own code list; these sequences, and the toast
        // text, are what the test fixes.
        assertEquals(Arrays.asList(3, 4), codes(call(c -> single.writePDFToCpcl(opt, c))));
        assertEquals(Arrays.asList(3, 4), awaitCodes(call(c -> single.writePDFToTsc(opt, c)), 2));
        assertEquals(Arrays.asList(3), codes(call(c -> single2.writePDFToEsc(opt, c))));
        assertTrue(Harness.await(() -> "pdf文档不存在!".equals(ShadowToast.getTextOfLatestToast()), 8000));

        // The list module answers code 1 for missing files in ESC and TSC, but [3, 4] for CPCL.
        assertNotNull(call(c -> multi.writePDFToEsc(opt, c)).awaitCode(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(call(c -> multi.writePDFToTsc(opt, c)).awaitCode(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList(3, 4), codes(call(c -> multi.writePDFToCpcl(opt, c))));
    }

    @Test
    public void printerEventCallbacksGetThePrinterStatusReply() throws IOException {
        Harness.TcpPrinter p1 = connectSingle();
        // Registering a Bluetooth printer and connecting it first makes it index 0, so the TCP
        // printer p2 is index 1.
        new Harness.BluetoothPrinter("00:11:22:33:44:55", "GP-BT");
        assertNotNull(call(c -> multi.connectPrinter(JSON.parseObject("{type:'bluetooth',address:'00:11:22:33:44:55'}"), c)).awaitCode(0));
        Harness.TcpPrinter p2 = connectMulti();
        Harness.Callback e1 = new Harness.Callback();
        Harness.Callback e2 = new Harness.Callback();
        single.printerEventCallback(e1);
        multi.printerEventCallback(e2);
        JSONObject status = JSON.parseObject("{printerIndex:0,cmdList:[[16,4,1]]}");
        call(c -> single.writeCommand(status, c));
        call(c -> multi.writeCommand(JSON.parseObject("{printerIndex:1,cmdList:[[16,4,1]]}"), c));
        assertTrue(p1.awaitText(seq(0x10, 0x04, 0x01)));
        assertTrue(p2.awaitText(seq(0x10, 0x04, 0x01)));
        // Each printer answers DLE EOT 1 with one byte, which the event callback is expected to
        // pass on as a one-character msg.
        p1.reply(new byte[]{0x16});
        p2.reply(new byte[]{0x12});

        assertTrue(Harness.await(() -> e1.last() != null && e2.last() != null, 8000));
        assertEquals("\u0016", ((JSONObject) e1.last()).getString("msg"));
        assertEquals("\u0012", ((JSONObject) e2.last()).getString("msg"));
        // The list module also reports which printer the reply came from.
        assertEquals(1, ((JSONObject) e2.last()).getIntValue("printerIndex"));
    }

    @Test
    public void printerReaderDataGetsThePrinterStatusReply() throws IOException {
        Harness.TcpPrinter p = connectSingle();
        Harness.Callback reader = new Harness.Callback();
        single.printerReaderData(reader);
        call(c -> single.writeCommand(JSON.parseObject("{cmdList:[[16,4,1]]}"), c));
        assertTrue(p.awaitText(seq(0x10, 0x04, 0x01)));
        p.reply(new byte[]{0x12});

        // printerReaderData is expected to hand over the raw reply as len plus a byte buffer.
        assertTrue(Harness.await(() -> reader.last() != null, 8000));
        JSONObject data = (JSONObject) reader.last();
        assertEquals(1, data.getIntValue("len"));
        assertEquals(0x12, ((byte[]) data.get("buffer"))[0]);
    }

    // ---- receipt rules ----

    @Test
    public void receiptFontsSetPrintModesAndCharacterSize() throws IOException {
        // bold gives ESC ! 0x08, underline 0x80, max ESC ! 0x30 with GS ! 0x11; with '|' the
        // expected bytes are max|underline as 0x80 with GS ! 0x11 and underline|bold as 0x88;
        // normal leaves only FONT.
        assertReceipt("{ESC:[{text:'B',font:'bold'},{text:'U',font:'underline'},{text:'M',font:'max'},"
                        + "{text:'X',font:'max|underline'},{text:'Y',font:'underline|bold'},{text:'N',font:'normal'}]}",
                INIT + ITEM + FONT + seq(0x1B, '!', 0x08) + LEFT + "B\n"
                        + ITEM + FONT + seq(0x1B, '!', 0x80) + LEFT + "U\n"
                        + ITEM + FONT + seq(0x1B, '!', 0x30, 0x1D, '!', 0x11) + LEFT + "M\n"
                        + ITEM + FONT + seq(0x1B, '!', 0x80, 0x1D, '!', 0x11) + LEFT + "X\n"
                        + ITEM + FONT + seq(0x1B, '!', 0x88) + LEFT + "Y\n"
                        + ITEM + FONT + LEFT + "N\n");
    }

    @Test
    public void receiptZoomAndAlignment() throws IOException {
        // widthZoom 3 and heightZoom 2 give GS ! 0x21, that is (3-1)*16 + (2-1); for widthZoom 9
        // the test expects no GS ! at all. center, right and left map to ESC a 1, 2 and 0.
        assertReceipt("{ESC:[{text:'Z',widthZoom:3,heightZoom:2,center:'center'},{text:'W',widthZoom:9,heightZoom:2,center:'right'},"
                        + "{text:'L',center:'left'}]}",
                INIT + ITEM + seq(0x1D, '!', 0x21, 0x1B, 'a', 1) + "Z\n"
                        + ITEM + seq(0x1B, 'a', 2) + "W\n"
                        + ITEM + LEFT + "L\n");
    }

    @Test
    public void receiptColumnsUseAbsolutePositionsOrPadToPageWidth() throws IOException {
        // left [0,100] becomes GS P 0 0 then ESC $ per column, 100 expected as 0x01A4 = 420. With
        // pageWidth '0123456789' (10 chars), "商品" (4 bytes) plus "9.5" (3 bytes) is padded with 3
        // spaces to fill 10.
        assertReceipt("{ESC:[{title:['AB','CD'],left:[0,100]},{title:['商品','9.5'],pageWidth:'0123456789'}]}",
                INIT + ITEM + LEFT + seq(0x1D, 'P', 0, 0, 0x1B, '$', 0, 0, "AB", 0x1B, '$', 0xA4, 0x01, "CD") + "\n"
                        + ITEM + LEFT + seq("商品   9.5") + "\n");
    }

    @Test
    public void receiptBarcodesCarryTheirSymbologyAndContent() throws IOException {
        // position BELOW gives HRI 2 and ABOVE 1; CODE128 gets the "{B" prefix and CODE128C the
        // "{C" prefix with digits packed in pairs, 123456 becoming 12 34 56.
        StringBuilder items = new StringBuilder("{barcode:'12345',type:'CODE128',width:'2',height:'60',position:'BELOW'},"
                + "{barcode:'123456',type:'CODE128C',width:'3',height:'80',position:'ABOVE'}");
        StringBuilder expected = new StringBuilder(INIT)
                .append(barcode(2, 60, 2, 73, "{B12345"))
                .append(barcode(1, 80, 3, 73, seq('{', 'C', 12, 34, 56)));
        // Without position HRI is 0, and these types map to m = 65 upwards in this order, so
        // CODE128B at index 8 is 73, like CODE128, but with no code-set prefix.
        String[] types = {"UPCA", "UPCE", "EAN13", "EAN8", "CODE39", "ITF", "CODABAR", "CODE93", "CODE128B"};
        for (int i = 0; i < types.length; i++) {
            items.append(",{barcode:'6901234567892',width:'2',height:'50',type:'").append(types[i]).append("'}");
            expected.append(barcode(0, 50, 2, 65 + i, "6901234567892"));
        }
        assertReceipt("{ESC:[" + items + "]}", expected.toString());
    }

    @Test
    public void receiptQrCodeCarriesErrorLevelAndModuleSize() throws IOException {
        // No errorlevel gives 0x30; M, Q and H give 0x31, 0x32 and 0x33.
        assertReceipt("{ESC:[{qrcode:'hi',size:'6'},{qrcode:'hi',size:'3',errorlevel:'M'},"
                        + "{qrcode:'hi',size:'4',errorlevel:'Q'},{qrcode:'hi',size:'8',errorlevel:'H'}]}",
                INIT + qr(0x30, 6) + qr(0x31, 3) + qr(0x32, 4) + qr(0x33, 8));
    }

    @Test
    public void receiptFeedAndCut() throws IOException {
        // bottom n replaces the newline with ESC d n and bottomPoint with ESC J n; when both are
        // set, or bottom is 0, a plain newline is expected, and cut 5 adds GS V 66 5.
        assertReceipt("{ESC:[{text:'A',bottom:'3'},{text:'B',bottomPoint:'40'},{text:'C'},"
                        + "{text:'D',bottom:'2',bottomPoint:'9'},{text:'E',bottom:'0',cut:'5'}]}",
                INIT + ITEM + LEFT + seq("A", 0x1B, 'd', 3) + ITEM + LEFT + seq("B", 0x1B, 'J', 40)
                        + ITEM + LEFT + "C\n" + ITEM + LEFT + "D\n" + ITEM + LEFT + seq("E\n", 0x1D, 'V', 66, 5));
    }

    @Test
    public void receiptCashDrawerPulseBeforeOrAfter() throws IOException {
        // openbox 1 puts the pulse right after ESC @, openbox 2 after the last item.
        assertReceipt("{openbox:1,ESC:[{text:'A'}]}", INIT + PULSE + ITEM + LEFT + "A\n");
        assertReceipt("{openbox:2,ESC:[{text:'A'}]}", INIT + ITEM + LEFT + "A\n" + PULSE);
    }

    @Test
    public void receiptImageFromDataUriBecomesRasterOfTheRequestedWidth() throws IOException {
        // A 40x20 image at width 80 is scaled to 80x40: 10 bytes per row times 40 rows is 400
        // bytes, all 0xFF for black.
        assertReceipt("{ESC:[{image:'" + dataUri(black(40, 20)) + "',width:'80'}]}",
                INIT + ITEM + LEFT + seq(0x1D, 'v', '0', 0, 10, 0, 40, 0) + seq(0xFF).repeat(400) + "\n");
    }

    @Test
    public void arraysOfArraysPrintSeveralReceiptsAndLabels() throws IOException {
        Harness.TcpPrinter p1 = connectMulti();
        // An array of arrays prints one receipt per inner array, each starting with ESC @ and
        // answering code 0.
        Harness.Callback receipts = call(c -> multi.printer(JSON.parseObject("{ESC:[[{text:'A'}],[{text:'B'}]]}"), c));
        assertTrue(Harness.await(() -> count(receipts, 0) == 2, 8000));
        assertBytes(p1, 0, INIT + ITEM + LEFT + "A\n" + INIT + ITEM + LEFT + "B\n");

        Harness.TcpPrinter p2 = connectSingle();
        String setup = "{width:30,height:20,gap:2,page:1,direction:0}";
        // The single module answers code 2 per finished label, so two labels give two.
        Harness.Callback labels = call(c -> single.printer(JSON.parseObject("{TSC:[[" + setup + ",{addBar:{x:1,y:2,width:3,height:4}}],["
                + setup + ",{addBox:{x:1,y:2,xend:3,yend:4,thickness:5}}]]}"), c));
        assertTrue(Harness.await(() -> count(labels, 2) == 2, 8000));
        String head = "SIZE 30 mm,20 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 0,0\r\nCLS\r\n";
        assertBytes(p2, 0, head + "BAR 1,2,3,4\r\nPRINT 1\r\n" + head + "BOX 1,2,3,4,5\r\nPRINT 1\r\n");
    }

    // ---- busy and not connected ----

    @Test
    public void busyAnswersWhileAJobRuns() throws IOException {
        Harness.TcpPrinter p = connectSingle();
        // An empty ESC job; the loop below waits until a call with empty options gets just [4]
        // back.
        call(c -> single.printer(JSON.parseObject("{ESC:[]}"), c));
        assertTrue(Harness.await(() -> codes(call(c -> single.printer(new JSONObject(), c))).equals(Arrays.asList(4)), 8000));
        // These servers receive the image GET and leave it unanswered, which keeps a job running.
        Harness.TcpPrinter slowImage = printer();
        Harness.TcpPrinter slowBitmap = printer();
        Harness.Callback first = call(c -> single.printer(JSON.parseObject("{ESC:[{text:'A'},{image:'http://127.0.0.1:"
                + slowImage.port() + "/a.png',width:'8'}]}"), c));
        assertTrue(slowImage.awaitText("GET /a.png"));
        // A second receipt while the first is still downloading is expected to answer 5.
        assertEquals(Arrays.asList(5), codes(call(c -> single.printer(JSON.parseObject("{ESC:[{text:'B'}]}"), c))));

        JSONObject tsc = new JSONObject();
        tsc.put("tsc", "BITMAP 0,0,8,\"http://127.0.0.1:" + slowBitmap.port() + "/b.png\"\n");
        Harness.Callback running = call(c -> single.writeTSC(tsc, c));
        assertTrue(slowBitmap.awaitText("GET /b.png"));
        // While the TSC job is running, both writeTSC and writeCPCL answer 2.
        assertEquals(Arrays.asList(2), codes(call(c -> single.writeTSC(JSON.parseObject("{tsc:'CLS'}"), c))));
        assertEquals(Arrays.asList(2), codes(call(c -> single.writeCPCL(JSON.parseObject("{cpcl:'PRINT'}"), c))));

        // Closing the slow servers makes both downloads end, so each job can finish.
        slowImage.close();
        slowBitmap.close();
        assertNotNull(first.awaitCode(2));
        assertNotNull(running.awaitCode(0));
        // The failed image item comes out as an empty item line; no bytes of the TSC job are
        // expected.
        assertBytes(p, 0, INIT + ITEM + LEFT + "A\n" + ITEM + LEFT + "\n");
    }

    @Test
    public void singlePrinterModuleAnswersNotConnected() {
        JSONObject pdf = JSON.parseObject("{filePath:'/data/a.pdf',width:384}");
        List<Consumer<JSCallback>> calls = Arrays.asList(
                c -> single.printer(JSON.parseObject("{ESC:[{text:'A'}]}"), c),
                c -> single.writeData(JSON.parseObject("{text:'A'}"), c),
                c -> single.writeTSC(JSON.parseObject("{tsc:'CLS'}"), c),
                c -> single.writeCPCL(JSON.parseObject("{cpcl:'PRINT'}"), c),
                c -> single.writePDFToEsc(pdf, c),
                c -> single.writePDFToTsc(pdf, c),
                c -> single.writePDFToCpcl(pdf, c));
        for (Consumer<JSCallback> c : calls) {
            // Without connectIP every one of these calls answers just [1].
            assertEquals(Arrays.asList(1), codes(call(c)));
        }
    }

    @Test
    public void listModuleAnswersDisconnectedWithoutAPrinterAndAfterItGoesAway() throws IOException {
        // With no printer in the list, printer answers 2 and TSC and CPCL answer 3 then 2.
        assertNotNull(call(c -> multi.printer(JSON.parseObject("{ESC:[{text:'A'}]}"), c)).awaitCode(2));
        assertEquals(Arrays.asList(3, 2), awaitCodes(call(c -> multi.writeTSC(JSON.parseObject("{tsc:'CLS'}"), c)), 2));
        assertEquals(Arrays.asList(3, 2), awaitCodes(call(c -> multi.writeCPCL(JSON.parseObject("{cpcl:'PRINT'}"), c)), 2));

        Harness.TcpPrinter p = connectMulti();
        Harness.Callback command = call(c -> multi.writeCommand(JSON.parseObject("{printerIndex:1,cmdList:[[27,64]]}"), c));
        // printerIndex 1 does not exist, so this failure string, spelled as it stands, is
        // expected.
        assertTrue(Harness.await(() -> "命令发送失败:Erorr".equals(command.last()), 8000));
        p.drop();
        JSONObject index = JSON.parseObject("{printerIndex:0}");
        // After the drop, getPrinterState is polled until it answers code 1 for index 0.
        assertTrue(Harness.await(() -> call(c -> multi.getPrinterState(index, c)).code(1) != null, 8000));
        assertNotNull(call(c -> multi.printer(JSON.parseObject("{ESC:[{text:'A'}]}"), c)).awaitCode(2));
        // The dropped printer must have received nothing at all.
        assertEquals(0, p.received().length);
    }

    // ---- connections, calls and bytes ----

    private Harness.TcpPrinter printer() throws IOException {
        Harness.TcpPrinter p = new Harness.TcpPrinter();
        printers.add(p);
        return p;
    }

    private Harness.TcpPrinter connectMulti() throws IOException {
        Harness.TcpPrinter p = printer();
        // The list module reports a finished connection with code 0.
        assertNotNull(call(c -> multi.connectPrinter(p.options(), c)).awaitCode(0));
        return p;
    }

    private Harness.TcpPrinter connectSingle() throws IOException {
        Harness.TcpPrinter p = printer();
        // The single module reports a finished connection with code 3.
        assertNotNull(call(c -> single.connectIP(p.options(), c)).awaitCode(3));
        return p;
    }

    /**
     * Uses a fresh printer at index 0 and removes it after, so several calls in one test each
     * start from an empty list.
     */
    private void assertReceipt(String json, String expected) throws IOException {
        Harness.TcpPrinter p = connectMulti();
        assertNotNull(call(c -> multi.printer(JSON.parseObject(json), c)).awaitCode(0));
        assertBytes(p, 0, expected);
        multi.removeAllPrinter(new Harness.Callback());
    }

    private static void assertBytes(Harness.TcpPrinter p, int from, String expected) {
        // The wait only stops early; if bytes are missing the hex comparison below reports the
        // difference.
        Harness.await(() -> p.text().length() >= from + expected.length(), 8000);
        assertEquals(hex(expected), hex(p.text().substring(from)));
    }

    /**
     * Invokes a module method with a new callback and returns it for later checks.
     */
    private static Harness.Callback call(Consumer<JSCallback> method) {
        Harness.Callback cb = new Harness.Callback();
        method.accept(cb);
        return cb;
    }

    private static List<Integer> codes(Harness.Callback cb) {
        List<Integer> codes = new ArrayList<>();
        // Copies the code field of each payload while holding the callback's lock.
        synchronized (cb) {
            for (Object p : cb.payloads) {
                codes.add(((JSONObject) p).getInteger("code"));
            }
        }
        return codes;
    }

    private static List<Integer> awaitCodes(Harness.Callback cb, int size) {
        Harness.await(() -> codes(cb).size() >= size, 8000);
        return codes(cb);
    }

    /**
     * Counts payloads with the given code, used to wait for several jobs of one call.
     */
    private static long count(Harness.Callback cb, int code) {
        return codes(cb).stream().filter(c -> c == code).count();
    }

    private static boolean has(Harness.Callback cb, Object payload) {
        synchronized (cb) {
            return cb.payloads.contains(payload);
        }
    }

    /** Replaces the first bitmap whose header matches (bytes per row and height as groups) with "&lt;text&gt;". */
    private static String cutBitmap(String text, String header, int white) {
        // Group 1 is bytes per row and group 2 is rows; for "BITMAP 16,24,3,10,0," the bitmap
        // takes 30 bytes after the header.
        Matcher m = Pattern.compile(header).matcher(text);
        if (!m.find()) {
            fail("no " + header + " in " + hex(text));
        }
        int end = m.end() + Integer.parseInt(m.group(1)) * Integer.parseInt(m.group(2));
        // At least one byte must differ from white, so the text really drew dots.
        assertTrue("the text bitmap has dots", text.substring(m.end(), end).chars().anyMatch(c -> c != white));
        assertEquals("\r\n", text.substring(end, end + 2));
        // The header, the bitmap and its "\r\n" are all replaced by the marker.
        return text.substring(0, m.start()) + "<text>" + text.substring(end + 2);
    }

    private static String barcode(int hri, int height, int width, int m, String content) {
        // GS k m n takes the content length as its n byte.
        return ITEM + LEFT + seq(0x1D, 'H', hri, 0x1D, 'h', height, 0x1D, 'w', width, 0x1D, 'k', m, content.length())
                + content + "\n";
    }

    private static String qr(int level, int size) {
        // Sets the level (0x45) and module size (0x43), stores data (0x50) and prints (0x51); the
        // store length 5 is 3 plus the two bytes of "hi".
        return ITEM + LEFT + seq(0x1D, '(', 'k', 3, 0, 0x31, 0x45, level, 0x1D, '(', 'k', 3, 0, 0x31, 0x43, size,
                0x1D, '(', 'k', 5, 0, 0x31, 0x50, 0x30, "hi", 0x1D, '(', 'k', 3, 0, 0x31, 0x51, 0x30) + "\n";
    }

    /** Bytes as ISO-8859-1 text: numbers and chars are single bytes, strings are GB18030. */
    private static String seq(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof String) {
                sb.append(latin((String) part, GB18030));
            } else if (part instanceof Character) {
                sb.append((char) part);
            } else {
                sb.append((char) ((Integer) part & 0xFF));
            }
        }
        return sb.toString();
    }

    private static String latin(String text, Charset charset) {
        return latin(text.getBytes(charset));
    }

    private static String latin(byte[] bytes) {
        // ISO-8859-1 maps each byte to the char of the same value, so length equals byte count and
        // hex() gets the bytes back.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static String hex(String bytes) {
        StringBuilder sb = new StringBuilder();
        for (char c : bytes.toCharArray()) {
            sb.append(String.format("%02x ", (int) c));
        }
        return sb.toString().trim();
    }

    private static Bitmap black(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The quality argument does not affect PNG, which is lossless.
        assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        return out.toByteArray();
    }

    private static String dataUri(Bitmap bitmap) {
        // NO_WRAP keeps the base64 on one line, so it fits inside a JSON string or a raw TSC/CPCL
        // line.
        return "data:image/png;base64," + Base64.encodeToString(png(bitmap), Base64.NO_WRAP);
    }
}
