/*
 * Replacement for the printer SDK's TSC (TSPL) label command builder: collects label text
 * commands and bitmaps as bytes.
 */
package com.gprinter.command;

import android.graphics.Bitmap;

import java.nio.charset.Charset;
import java.util.Vector;

public class LabelCommand {

    private static final Charset GB18030 = Charset.forName("GB18030");

    private Vector<Byte> command = new Vector<>();

    /** 钱箱引脚, 供 EscCommand.addGeneratePlus 使用 */
    public enum FOOT {
        F2(0), F5(1);

        private final byte value;

        FOOT(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    public void addSize(int widthMm, int heightMm) {
        addLine("SIZE " + widthMm + " mm," + heightMm + " mm");
    }

    public void addGap(int mm) {
        addLine("GAP " + mm + " mm,0 mm");
    }

    public void addDirection(int direction) {
        addLine("DIRECTION " + direction + ",0");
    }

    public void addCls() {
        addLine("CLS");
    }

    public void addQRCode(int x, int y, String level, int cellWidth, String content) {
        addLine("QRCODE " + x + "," + y + "," + level + "," + cellWidth + ",A,0,\"" + content + "\"");
    }

    public void add1DBarcode(int x, int y, String type, int height, int readable, int narrow, int wide, String content) {
        addLine("BARCODE " + x + "," + y + ",\"" + type + "\"," + height + "," + readable + ",0,"
                + narrow + "," + wide + ",\"" + content + "\"");
    }

    public void addBar(int x, int y, int width, int height) {
        addLine("BAR " + x + "," + y + "," + width + "," + height);
    }

    public void addBox(int x, int y, int xEnd, int yEnd, int thickness) {
        addLine("BOX " + x + "," + y + "," + xEnd + "," + yEnd + "," + thickness);
    }

    public void addBitmap(int x, int y, int width, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        EscCommand.Dots dots = EscCommand.dotsOf(bitmap, width, false);
        byte[] bits = dots.pack();
        // TSPL: 0 = 黑点, 1 = 白点 (补位也随之变为白)
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (byte) ~bits[i];
        }
        EscCommand.append(command, ("BITMAP " + x + "," + y + "," + dots.bytesPerRow() + "," + dots.height + ",0,").getBytes(GB18030));
        EscCommand.append(command, bits);
        EscCommand.append(command, "\r\n".getBytes(GB18030));
    }

    public void addPrint(int quantity) {
        addLine("PRINT " + quantity);
    }

    private void addLine(String line) {
        EscCommand.append(command, (line + "\r\n").getBytes(GB18030));
    }
}
