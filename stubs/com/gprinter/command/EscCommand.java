/*
 * Replacement for the printer SDK's ESC/POS command builder: collects receipt printer commands
 * (text, barcodes, QR codes, images, paper control) as bytes.
 */
package com.gprinter.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class EscCommand {

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte LF = 0x0A;
    private static final Charset GB18030 = Charset.forName("GB18030");

    private Vector<Byte> Command = new Vector<>();

    public enum CHARACTER_SET {
        USA(0), FRANCE(1), GERMANY(2), UK(3), DENMARK_I(4), SWEDEN(5), ITALY(6), SPAIN_I(7),
        JAPAN(8), NORWAY(9), DENMARK_II(10), SPAIN_II(11), LATIN_AMERCIA(12), KOREAN(13),
        SLOVENIA(14), CHINA(15);

        private final byte value;

        CHARACTER_SET(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    public enum ENABLE {
        OFF(0), ON(1);

        private final byte value;

        ENABLE(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    public enum FONT {
        /**
         * Only FONTA exists in this stub, unlike the printer SDK, whose FONT enum also offers
         * FONTB.
         */
        FONTA(0);

        private final byte value;

        FONT(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    public enum HEIGHT_ZOOM {
        MUL_1(0), MUL_2(1), MUL_3(2), MUL_4(3), MUL_5(4), MUL_6(5), MUL_7(6), MUL_8(7);

        private final byte value;

        HEIGHT_ZOOM(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    public enum WIDTH_ZOOM {
        MUL_1(0x00), MUL_2(0x10), MUL_3(0x20), MUL_4(0x30), MUL_5(0x40), MUL_6(0x50), MUL_7(0x60), MUL_8(0x70);

        private final byte value;

        WIDTH_ZOOM(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    public enum HRI_POSITION {
        NO_PRINT(0), ABOVE(1), BELOW(2);

        private final byte value;

        HRI_POSITION(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    public enum JUSTIFICATION {
        LEFT(0), CENTER(1), RIGHT(2);

        private final byte value;

        JUSTIFICATION(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    public enum UNDERLINE_MODE {
        /**
         * Only OFF exists in this stub, unlike the printer SDK, whose UNDERLINE_MODE also offers
         * one-dot and two-dot underlining.
         */
        OFF(0);

        private final byte value;

        UNDERLINE_MODE(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    public Vector<Byte> getCommand() {
        return Command;
    }

    public void addInitializePrinter() {
        add(ESC, (byte) '@');
    }

    public void addGeneratePlus(LabelCommand.FOOT foot, byte t1, byte t2) {
        add(ESC, (byte) 'p', foot.getValue(), t1, t2);
    }

    public void addSetLeftMargin(short n) {
        add(GS, (byte) 'L', (byte) n, (byte) (n >> 8));
    }

    public void addSetPrintingAreaWidth(short n) {
        add(GS, (byte) 'W', (byte) n, (byte) (n >> 8));
    }

    public void addSetHorAndVerMotionUnits(byte x, byte y) {
        add(GS, (byte) 'P', x, y);
    }

    public void addSetAbsolutePrintPosition(short n) {
        add(ESC, (byte) '$', (byte) n, (byte) (n >> 8));
    }

    public void addTurn90ClockWiseRotatin(ENABLE enable) {
        add(ESC, (byte) 'V', enable.getValue());
    }

    public void addTurnUnderlineModeOnOrOff(UNDERLINE_MODE mode) {
        add(ESC, (byte) '-', mode.getValue());
    }

    public void addSelectInternationalCharacterSet(CHARACTER_SET set) {
        add(ESC, (byte) 'R', set.getValue());
    }

    public void addTurnReverseModeOnOrOff(ENABLE enable) {
        add(GS, (byte) 'B', enable.getValue());
    }

    public void addSetRightSideCharacterSpacing(byte n) {
        add(ESC, (byte) ' ', n);
    }

    public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight, ENABLE doubleWidth, ENABLE underline) {
        int n = (font.getValue() & 0x01)
                | (emphasized.getValue() << 3)
                | (doubleHeight.getValue() << 4)
                | (doubleWidth.getValue() << 5)
                | (underline.getValue() << 7);
        add(ESC, (byte) '!', (byte) n);
    }

    public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) {
        add(GS, (byte) '!', (byte) (width.getValue() | height.getValue()));
    }

    public void addUserCommand(byte[] cmd) {
        if (cmd != null) {
            add(cmd);
        }
    }

    public void addSelectJustification(JUSTIFICATION justification) {
        add(ESC, (byte) 'a', justification.getValue());
    }

    public void addText(String text) {
        if (text != null) {
            add(text.getBytes(GB18030));
        }
    }

    public void addText(String text, String charsetName) {
        if (text == null) {
            return;
        }
        Charset charset;
        try {
            charset = Charset.forName(charsetName);
        } catch (Exception e) {
            // 未知或为空的字符集名称 → GB18030
            charset = GB18030;
        }
        add(text.getBytes(charset));
    }

    public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) {
        add(GS, (byte) 'H', position.getValue());
    }

    public void addSetBarcodeHeight(byte n) {
        add(GS, (byte) 'h', n);
    }

    public void addSetBarcodeWidth(byte n) {
        add(GS, (byte) 'w', n);
    }

    public void addUPCA(String content) {
        addBarcode(65, content);
    }

    public void addUPCE(String content) {
        addBarcode(66, content);
    }

    public void addEAN13(String content) {
        addBarcode(67, content);
    }

    public void addEAN8(String content) {
        addBarcode(68, content);
    }

    public void addCODE39(String content) {
        addBarcode(69, content);
    }

    public void addITF(String content) {
        addBarcode(70, content);
    }

    public void addCODABAR(String content) {
        addBarcode(71, content);
    }

    public void addCODE93(String content) {
        addBarcode(72, content);
    }

    public void addCODE128(String content) {
        addBarcode(73, content);
    }

    public String genCodeB(String content) {
        return "{B" + content;
    }

    public String genCodeC(String content) {
        StringBuilder sb = new StringBuilder("{C");
        if (content == null) {
            return sb.toString();
        }
        int i = 0;
        for (; i + 1 < content.length(); i += 2) {
            int pair = (content.charAt(i) - '0') * 10 + (content.charAt(i + 1) - '0');
            sb.append((char) pair);
        }
        if (i < content.length()) {
            // 奇数位数: 最后一位用 CODE B 编码
            sb.append("{B").append(content.charAt(i));
        }
        return sb.toString();
    }

    public void addSelectErrorCorrectionLevelForQRCode(byte n) {
        add(GS, (byte) '(', (byte) 'k', (byte) 3, (byte) 0, (byte) 0x31, (byte) 0x45, n);
    }

    public void addSelectSizeOfModuleForQRCode(byte n) {
        add(GS, (byte) '(', (byte) 'k', (byte) 3, (byte) 0, (byte) 0x31, (byte) 0x43, n);
    }

    public void addStoreQRCodeData(String content) {
        byte[] data = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
        int len = data.length + 3;
        add(GS, (byte) '(', (byte) 'k', (byte) len, (byte) (len >> 8), (byte) 0x31, (byte) 0x50, (byte) 0x30);
        add(data);
    }

    public void addPrintQRCode() {
        add(GS, (byte) '(', (byte) 'k', (byte) 3, (byte) 0, (byte) 0x31, (byte) 0x51, (byte) 0x30);
    }

    public void addSetLineSpacing(byte n) {
        add(ESC, (byte) '3', n);
    }

    public void addPrintAndFeedLines(byte n) {
        add(ESC, (byte) 'd', n);
    }

    public void addPrintAndLineFeed() {
        add(LF);
    }

    public void addPrintAndFeedPaper(byte n) {
        add(ESC, (byte) 'J', n);
    }

    public void addCutAndFeedPaper(byte n) {
        add(GS, (byte) 'V', (byte) 66, n);
    }

    public void addSound(byte n, byte t) {
        add(ESC, (byte) 'B', n, t);
    }

    public void addRastBitImage(Bitmap bitmap, int width, int mode) {
        if (bitmap == null) {
            return;
        }
        addRaster(dotsOf(bitmap, width, false), mode);
    }

    public void drawImage(Bitmap bitmap, int width) {
        if (bitmap == null) {
            return;
        }
        Dots dots = dotsOf(bitmap, width, false);
        int w = dots.width;
        add(ESC, (byte) '3', (byte) 0);
        // 每 24 行一条: ESC * 33 (24 点双密度), 每列 3 字节, 顶点为首字节最高位; 末条不足 24 行补白
        for (int top = 0; top < dots.height; top += 24) {
            add(ESC, (byte) '*', (byte) 33, (byte) w, (byte) (w >> 8));
            byte[] band = new byte[w * 3];
            for (int x = 0; x < w; x++) {
                for (int k = 0; k < 24 && top + k < dots.height; k++) {
                    if (dots.black[(top + k) * w + x]) {
                        band[x * 3 + k / 8] |= (byte) (0x80 >> (k % 8));
                    }
                }
            }
            add(band);
            add(LF);
        }
        add(ESC, (byte) '2');
    }

    public void drawJpgImage(Bitmap bitmap, int width) {
        if (bitmap == null) {
            return;
        }
        addRaster(dotsOf(bitmap, width, true), 0);
    }

    private void addRaster(Dots dots, int mode) {
        int bytesPerRow = dots.bytesPerRow();
        add(GS, (byte) 'v', (byte) '0', (byte) mode,
                (byte) bytesPerRow, (byte) (bytesPerRow >> 8), (byte) dots.height, (byte) (dots.height >> 8));
        add(dots.pack());
    }

    private void addBarcode(int m, String content) {
        byte[] data = (content == null ? "" : content).getBytes(StandardCharsets.ISO_8859_1);
        add(GS, (byte) 'k', (byte) m, (byte) data.length);
        add(data);
    }

    private void add(byte... bytes) {
        append(Command, bytes);
    }

    // ---- 以下为 LabelCommand / CpclCommand 共用的图像与字节工具 ----

    static void append(Vector<Byte> command, byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    /** 缩放到打印宽度后的黑白点阵, black[y * width + x] */
    static final class Dots {
        final int width;
        final int height;
        final boolean[] black;

        Dots(int width, int height, boolean[] black) {
            this.width = width;
            this.height = height;
            this.black = black;
        }

        int bytesPerRow() {
            return (width + 7) / 8;
        }

        /** 逐行打包, 1 = 黑点, 高位在前, 每行补足整字节 (补位为 0) */
        byte[] pack() {
            int bytesPerRow = bytesPerRow();
            byte[] bits = new byte[bytesPerRow * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (black[y * width + x]) {
                        bits[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
            return bits;
        }
    }

    /** 按宽度等比缩放后取黑白点: 阈值 128 或 Floyd–Steinberg 误差扩散 */
    static Dots dotsOf(Bitmap bitmap, int width, boolean dither) {
        Bitmap scaled = scaleToWidth(bitmap, width);
        int w = scaled.getWidth();
        int h = scaled.getHeight();
        int[] gray = grayPixels(scaled);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        return new Dots(w, h, dither ? dither(gray, w, h) : threshold(gray));
    }

    /** 宽度相同 (或无效) 时返回原图 */
    private static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        int w = bitmap.getWidth();
        if (width <= 0 || width == w) {
            return bitmap;
        }
        int h = Math.max(1, Math.round((float) bitmap.getHeight() * width / w));
        return Bitmap.createScaledBitmap(bitmap, width, h, true);
    }

    /** 每个点的灰度 0..255 (0.299R + 0.587G + 0.114B), 透明点 (alpha < 128) 视为白色 */
    private static int[] grayPixels(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            if (Color.alpha(c) < 128) {
                pixels[i] = 255;
            } else {
                pixels[i] = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
            }
        }
        return pixels;
    }

    private static boolean[] threshold(int[] gray) {
        boolean[] black = new boolean[gray.length];
        for (int i = 0; i < gray.length; i++) {
            black[i] = gray[i] < 128;
        }
        return black;
    }

    /** Floyd–Steinberg 误差扩散 (改写 gray) */
    private static boolean[] dither(int[] gray, int w, int h) {
        boolean[] black = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                boolean dot = gray[i] < 128;
                black[i] = dot;
                int err = gray[i] - (dot ? 0 : 255);
                if (x + 1 < w) {
                    gray[i + 1] += err * 7 / 16;
                }
                if (y + 1 < h) {
                    if (x > 0) {
                        gray[i + w - 1] += err * 3 / 16;
                    }
                    gray[i + w] += err * 5 / 16;
                    if (x + 1 < w) {
                        gray[i + w + 1] += err / 16;
                    }
                }
            }
        }
        return black;
    }
}
