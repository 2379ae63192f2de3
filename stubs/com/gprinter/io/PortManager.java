/*
 * Replacement for the printer SDK's port base class: every way to a printer (USB, Bluetooth,
 * network, serial port) opens, reads, writes and closes through it.
 */
package com.gprinter.io;

import android.graphics.Bitmap;

import com.gprinter.utils.PDFUtils;
import com.gprinter.utils.PrinterTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class PortManager {

    public abstract boolean openPort();

    public abstract boolean closePort();

    /**
     * @return bytes read, 0 when nothing came in time, -1 when the port cannot be read
     */
    public abstract int readData(byte[] buffer) throws IOException;

    /**
     * readData for a port's input stream: waits about a second for data, 0 when none came.
     */
    protected static int readWithin(InputStream in, byte[] buffer) throws IOException {
        if (in == null) {
            return -1;
        }
        for (int waited = 0; in.available() == 0; waited += 20) {
            if (waited >= 1000) {
                return 0;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return 0;
            }
        }
        return in.read(buffer);
    }

    public abstract boolean writeDataImmediately(byte[] data) throws IOException;

    /**
     * writeDataImmediately for a port's output stream: false when the port is not open.
     */
    protected static boolean writeTo(OutputStream out, byte[] data) throws IOException {
        if (out == null) {
            return false;
        }
        out.write(data);
        out.flush();
        return true;
    }

    public boolean writeDataImmediately(Vector<Byte> data) throws IOException {
        return writeDataImmediately(PrinterTool.convertVectorByteToBytes(data));
    }

    /**
     * Ports that follow their link answer it; the base knows of none.
     */
    public boolean getConnectStatus() {
        return false;
    }

    public boolean writePDFToEsc(File pdfFile, int width) throws Exception {
        Bitmap[] bitmaps = PDFUtils.PDFToBitmap(pdfFile, width);
        if (bitmaps == null) {
            return false;
        }
        boolean result = writeDataImmediately(new byte[]{27, 64});
        for (Bitmap bitmap : bitmaps) {
            result = result && writeDataImmediately(PDFUtils.drawEscPDF(bitmap));
        }
        return result;
    }

    public boolean writePDFToTsc(File pdfFile, int width) throws Exception {
        Bitmap[] bitmaps = PDFUtils.PDFToBitmap(pdfFile, width);
        if (bitmaps == null) {
            return false;
        }
        boolean result = true;
        for (Bitmap bitmap : bitmaps) {
            String setup = "SIZE " + bitmap.getWidth() / 8 + " mm," + bitmap.getHeight() / 8 + " mm\r\nGAP 0 mm,0 mm\r\nCLS\r\nDIRECTION 0,0\r\n";
            result = result && writeDataImmediately(setup.getBytes("GB18030"))
                    && writeDataImmediately(PDFUtils.drawTscPDF(bitmap))
                    && writeDataImmediately("PRINT 1\r\n".getBytes("GB18030"));
        }
        return result;
    }
}
