/*
 * Turns an image file into one-bit rows written as hexadecimal text, the form used by ZPL ^GF and
 * CPCL EG. It returns the hex data together with the bytes per row and the row count.
 */
package com.quanovex.gprintnew.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

//图片转 ZPL ^GF / CPCL EG 使用的16进制点阵数据
public class Hex16String {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    //返回 {16进制数据, 每行字节数, 高度}, 图片无法读取时返回 null
    public static String[] getHexString(String imagePath, int width) {
        Bitmap source = BitmapFactory.decodeFile(imagePath);
        if (source == null) {
            return null;
        }
        // A width of 0 or less keeps the image's own width.
        if (width <= 0) {
            width = source.getWidth();
        }
        // Height follows the aspect ratio and is at least 1. Example: a 400x300 image at width 200
        // gives round(300*200/400) = 150.
        int height = Math.max(1, Math.round(source.getHeight() * (float) width / source.getWidth()));
        Bitmap bitmap = source;
        if (width != source.getWidth() || height != source.getHeight()) {
            bitmap = Bitmap.createScaledBitmap(source, width, height, true);
            // The check keeps the source alive if it came back unchanged, since it is still the
            // bitmap being read.
            if (bitmap != source) {
                source.recycle();
            }
        }
        // Each row is padded up to whole bytes. Width 10 gives 2 bytes, with the last 6 bits left
        // white.
        int bytesPerRow = (width + 7) / 8;
        int[] row = new int[width];
        StringBuilder sb = new StringBuilder(bytesPerRow * height * 2);
        for (int y = 0; y < height; y++) {
            // Reading one row at a time keeps the pixel buffer at width ints instead of holding
            // the whole image.
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int b = 0; b < bytesPerRow; b++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = b * 8 + bit;
                    if (x < width && isBlack(row[x])) {
                        // The most significant bit is the leftmost pixel, and a set bit means a
                        // black dot.
                        value |= 0x80 >> bit;
                    }
                }
                // Two uppercase hex digits per byte, for example 0xA0 becomes "A0".
                sb.append(HEX[value >> 4]).append(HEX[value & 0x0F]);
            }
        }
        bitmap.recycle();
        return new String[]{sb.toString(), String.valueOf(bytesPerRow), String.valueOf(height)};
    }

    //亮度 < 128 且不透明视为黑点
    private static boolean isBlack(int pixel) {
        // Pixels more than half transparent count as white, so transparent backgrounds do not
        // print.
        if (Color.alpha(pixel) < 128) {
            return false;
        }
        // Standard luma weights: pure black gives 0 and pure white gives 255.
        double luminance = 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel);
        return luminance < 128;
    }
}
