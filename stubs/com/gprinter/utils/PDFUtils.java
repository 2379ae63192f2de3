/*
 * Replacement for the printer SDK's PDF helper: renders PDF pages to bitmaps and turns them
 * into ESC/POS or TSC image bytes.
 */
package com.gprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.gprinter.command.EscCommand;
import com.gprinter.command.LabelCommand;

import java.io.File;

public class PDFUtils {

    /** 每页渲染为 width 像素宽的白底位图; 失败或无页面时返回 null */
    public static Bitmap[] PDFToBitmap(File pdfFile, int width) {
        ParcelFileDescriptor fd = null;
        PdfRenderer renderer = null;
        Bitmap[] pages = null;
        try {
            fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fd);
            int count = renderer.getPageCount();
            if (count <= 0) {
                return null;
            }
            pages = new Bitmap[count];
            for (int i = 0; i < count; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                try {
                    int height = Math.max(1, Math.round((float) page.getHeight() * width / page.getWidth()));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    pages[i] = bitmap;
                } finally {
                    page.close();
                }
            }
            return pages;
        } catch (Exception e) {
            e.printStackTrace();
            if (pages != null) {
                for (Bitmap bitmap : pages) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }
            return null;
        } finally {
            if (renderer != null) {
                renderer.close();
            }
            if (fd != null) {
                try {
                    fd.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static byte[] drawEscPDF(Bitmap bitmap) {
        EscCommand esc = new EscCommand();
        esc.addRastBitImage(bitmap, bitmap.getWidth(), 0);
        return PrinterTool.convertVectorByteToBytes(esc.getCommand());
    }

    public static byte[] drawTscPDF(Bitmap bitmap) {
        LabelCommand tsc = new LabelCommand();
        tsc.addBitmap(0, 0, bitmap.getWidth(), bitmap);
        return PrinterTool.convertVectorByteToBytes(tsc.getCommand());
    }
}
