/*
 * Replacement for the printer SDK's CPCL command builder: collects page setup, graphics and
 * print commands as bytes.
 */
package com.gprinter.command;

import android.graphics.Bitmap;

import java.nio.charset.Charset;
import java.util.Vector;

public class CpclCommand {

    private static final Charset GB18030 = Charset.forName("GB18030");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Vector<Byte> command = new Vector<>();

    public Vector<Byte> getCommand() {
        return command;
    }

    public void addInitializePrinter(int height, int qty) {
        addLine("! 0 200 200 " + height + " " + qty);
    }

    public void addPagewidth(int width) {
        addLine("PAGE-WIDTH " + width);
    }

    public void addCGraphics(int x, int y, int width, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        EscCommand.Dots dots = EscCommand.dotsOf(bitmap, width, false);
        addText("CG " + dots.bytesPerRow() + " " + dots.height + " " + x + " " + y + " ");
        EscCommand.append(command, dots.pack());
        addText("\r\n");
    }

    public void addEGraphics(int x, int y, int width, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        EscCommand.Dots dots = EscCommand.dotsOf(bitmap, width, false);
        byte[] bits = dots.pack();
        StringBuilder sb = new StringBuilder(bits.length * 2 + 32);
        sb.append("EG ").append(dots.bytesPerRow()).append(' ').append(dots.height)
                .append(' ').append(x).append(' ').append(y).append(' ');
        for (byte b : bits) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        addLine(sb.toString());
    }

    public void addPrint() {
        addLine("PRINT");
    }

    private void addLine(String line) {
        addText(line + "\r\n");
    }

    private void addText(String text) {
        EscCommand.append(command, text.getBytes(GB18030));
    }
}
