/*
 * Wraps a Gprinter EscCommand so that every ESC/POS instruction it builds becomes its own byte[]
 * in an ordered list. Each add method delegates to the shared EscCommand and then calls take,
 * which copies out the bytes just generated and clears the builder's buffer before the next call.
 * getCommand exposes the list so the sender can transmit it entry by entry, in call order.
 * genCodeB and genCodeC only return strings and append nothing. setBitmap is the one method that
 * prepares its input first, scaling and dithering the image through POSXPrint.
 */
package com.quanovex.gprintnew;

import android.graphics.Bitmap;

import com.gprinter.command.EscCommand;
import com.gprinter.command.EscCommand.CHARACTER_SET;
import com.gprinter.command.EscCommand.ENABLE;
import com.gprinter.command.EscCommand.FONT;
import com.gprinter.command.EscCommand.HEIGHT_ZOOM;
import com.gprinter.command.EscCommand.HRI_POSITION;
import com.gprinter.command.EscCommand.JUSTIFICATION;
import com.gprinter.command.EscCommand.UNDERLINE_MODE;
import com.gprinter.command.EscCommand.WIDTH_ZOOM;
import com.gprinter.command.LabelCommand;
import com.gprinter.utils.PrinterTool;

import java.util.Vector;

/**
 * ESC/POS 指令: 与 EscCommand 相同的方法, 每条指令单独保存为一个 byte[], 由模块逐条发送
 */
public class POSPrintCommand {
    /**
     * Single builder reused for every instruction. Between an add call and its take, its buffer
     * holds just that one instruction.
     */
    private final EscCommand esc = new EscCommand();
    /**
     * Ordered instructions, one byte[] per add call, in the order the methods were called.
     */
    private final Vector<byte[]> command = new Vector<>();

    /**
     * Returns the field itself, not a copy, so add calls made later keep appending to the list the
     * caller holds.
     */
    public Vector<byte[]> getCommand() {
        return command;
    }

    // 把 EscCommand 刚生成的一条指令取出
    private void take() {
        // Flattens the builder's bytes into one byte[] and then clears the vector returned by
        // esc.getCommand(). This way each entry holds one instruction rather than everything built
        // so far.
        command.add(PrinterTool.convertVectorByteToBytes(esc.getCommand()));
        esc.getCommand().clear();
    }

    /**
     * Normally the first instruction. It resets the printer's modes so settings from an earlier
     * job do not carry over.
     */
    public void addInitializePrinter() {
        esc.addInitializePrinter();
        take();
    }

    public void addGeneratePlus(LabelCommand.FOOT foot, byte t1, byte t2) {
        esc.addGeneratePlus(foot, t1, t2);
        take();
    }

    public void addSetLeftMargin(short n) {
        esc.addSetLeftMargin(n);
        take();
    }

    public void addSetPrintingAreaWidth(short n) {
        esc.addSetPrintingAreaWidth(n);
        take();
    }

    public void addSetHorAndVerMotionUnits(byte x, byte y) {
        esc.addSetHorAndVerMotionUnits(x, y);
        take();
    }

    public void addSetAbsolutePrintPosition(short n) {
        esc.addSetAbsolutePrintPosition(n);
        take();
    }

    public void addTurn90ClockWiseRotatin(ENABLE enable) {
        esc.addTurn90ClockWiseRotatin(enable);
        take();
    }

    public void addTurnUnderlineModeOnOrOff(UNDERLINE_MODE mode) {
        esc.addTurnUnderlineModeOnOrOff(mode);
        take();
    }

    public void addSelectInternationalCharacterSet(CHARACTER_SET set) {
        esc.addSelectInternationalCharacterSet(set);
        take();
    }

    public void addTurnReverseModeOnOrOff(ENABLE enable) {
        esc.addTurnReverseModeOnOrOff(enable);
        take();
    }

    public void addSetRightSideCharacterSpacing(byte n) {
        esc.addSetRightSideCharacterSpacing(n);
        take();
    }

    public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight, ENABLE doubleWidth, ENABLE underline) {
        esc.addSelectPrintModes(font, emphasized, doubleHeight, doubleWidth, underline);
        take();
    }

    public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) {
        esc.addSetCharcterSize(width, height);
        take();
    }

    /**
     * Raw bytes still pass through EscCommand and take, so they become one separate entry, ordered
     * among the others.
     */
    public void addUserCommand(byte[] command) {
        esc.addUserCommand(command);
        take();
    }

    public void addSelectJustification(JUSTIFICATION justification) {
        esc.addSelectJustification(justification);
        take();
    }

    /**
     * Uses whatever encoding EscCommand applies when none is named; the overload below lets the
     * caller choose the charset.
     */
    public void addText(String text) {
        esc.addText(text);
        take();
    }

    public void addText(String text, String charsetName) {
        esc.addText(text, charsetName);
        take();
    }

    public void addRastBitImage(Bitmap bitmap, int width, int mode) {
        esc.addRastBitImage(bitmap, width, mode);
        take();
    }

    public void drawImage(Bitmap bitmap, int width) {
        esc.drawImage(bitmap, width);
        take();
    }

    public void drawJpgImage(Bitmap bitmap, int width) {
        esc.drawJpgImage(bitmap, width);
        take();
    }

    /**
     * 缩放到打印纸宽度, Floyd-Steinberg 抖动后以光栅位图打印
     */
    public void setBitmap(Bitmap bitmap, int width) {
        // Scales to the given paper width first, then dithers to black and white, so the raster
        // command receives an image that is already sized and two-tone.
        Bitmap scaled = POSXPrint.scaleToThermalWidth(bitmap, width);
        Bitmap dithered = POSXPrint.floydSteinbergDither(scaled);
        // The width comes from the dithered bitmap rather than the width argument, so the raster
        // matches the size scaling actually produced. Mode 0 is passed as the raster mode.
        esc.addRastBitImage(dithered, dithered.getWidth(), 0);
        take();
        // Both intermediate bitmaps are released once their bytes have been copied into the list.
        scaled.recycle();
        dithered.recycle();
    }

    public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) {
        esc.addSelectPrintingPositionForHRICharacters(position);
        take();
    }

    /**
     * In ESC/POS, height, width and HRI position are printer state. They must be added before the
     * barcode instruction they should affect and stay in force for later barcodes.
     */
    public void addSetBarcodeHeight(byte height) {
        esc.addSetBarcodeHeight(height);
        take();
    }

    public void addSetBarcodeWidth(byte width) {
        esc.addSetBarcodeWidth(width);
        take();
    }

    /**
     * Only returns EscCommand's string; nothing is appended to the command list.
     */
    public String genCodeB(String content) {
        return esc.genCodeB(content);
    }

    public String genCodeC(String content) {
        return esc.genCodeC(content);
    }

    public void addCODE128(String content) {
        esc.addCODE128(content);
        take();
    }

    public void addCODE93(String content) {
        esc.addCODE93(content);
        take();
    }

    public void addCODE39(String content) {
        esc.addCODE39(content);
        take();
    }

    public void addUPCA(String content) {
        esc.addUPCA(content);
        take();
    }

    public void addUPCE(String content) {
        esc.addUPCE(content);
        take();
    }

    public void addEAN13(String content) {
        esc.addEAN13(content);
        take();
    }

    public void addEAN8(String content) {
        esc.addEAN8(content);
        take();
    }

    public void addITF(String content) {
        esc.addITF(content);
        take();
    }

    public void addCODABAR(String content) {
        esc.addCODABAR(content);
        take();
    }

    /**
     * A QR code takes several entries: error level and module size, then the stored data, then
     * addPrintQRCode to print it. Storing the data alone prints nothing.
     */
    public void addSelectErrorCorrectionLevelForQRCode(byte level) {
        esc.addSelectErrorCorrectionLevelForQRCode(level);
        take();
    }

    public void addSelectSizeOfModuleForQRCode(byte size) {
        esc.addSelectSizeOfModuleForQRCode(size);
        take();
    }

    public void addStoreQRCodeData(String content) {
        esc.addStoreQRCodeData(content);
        take();
    }

    public void addPrintQRCode() {
        esc.addPrintQRCode();
        take();
    }

    public void addSetLineSpacing(byte n) {
        esc.addSetLineSpacing(n);
        take();
    }

    public void addPrintAndFeedLines(byte n) {
        esc.addPrintAndFeedLines(n);
        take();
    }

    public void addPrintAndLineFeed() {
        esc.addPrintAndLineFeed();
        take();
    }

    public void addPrintAndFeedPaper(byte n) {
        esc.addPrintAndFeedPaper(n);
        take();
    }

    /**
     * Cutting is its own entry, so it should come after the last content and feed instructions of
     * a receipt.
     */
    public void addCutAndFeedPaper(byte n) {
        esc.addCutAndFeedPaper(n);
        take();
    }

    public void addSound(byte n, byte t) {
        esc.addSound(n, t);
        take();
    }
}
