/*
 * Static helpers that turn text, views and barcode data into Android Bitmaps and reshape them for
 * printing. getXmlBitmap renders styled text by inflating a layout and capturing it through
 * convertViewToBitmap, and caches Typefaces loaded from font files in the two static lists
 * listFont and listTypeface, which live as long as the process. textToQrcodeBitmap reads size,
 * format, margin and error-correction settings from a fastjson object, encodes with ZXing, and
 * hands the BitMatrix to bitMatrixToBitmap, which crops QR codes with deleteWhite before painting
 * black and white pixels. splitBitmap, resizeBitmap and setRotationBitmap reshape finished
 * bitmaps, and calculateMD5 and getUsbDeviceFromName are standalone lookups.
 */
package com.quanovex.gprintnew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 *
 *  Utils
 *
 *
 | Desc
 ------------------------------------------------------
 | 1、字符型转换为 MD5 方法
 | 2、得到USB连接的方法
 | 3、图片旋转角度函数
 | 4、将 view 转为 Bitmap 函数
 | 5、生成不同条码：CODE128  UPCA   UPCE  EAN13  EAN8   CODE39  ITF  CODE93码 和 二维码  生成Bitmap 图
 | 6、将BitMatrix 转为 Bitmap
 | 7、图片分割函数
 | 8、将过宽的 Bitmap 缩小到指定宽度
 |
 ******/
public class Utils {
    /**
     * Font cache keys (MD5 of the font file path); entry i here belongs with Typeface i in
     * listTypeface, so both lists must be appended together.
     */
    public static JSONArray listFont = new JSONArray();
    public static JSONArray listTypeface = new JSONArray();

    /**
     * 字符型转换为 MD5 方法
     *
     * @param str 要转换的字符
     * @return MD5 字符
     */
    public static String calculateMD5(String str) {
        MessageDigest digest = null;
        try {
            //声明一个 MD5 摘要实例
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Callers get null, not an exception, when the MD5 algorithm is unavailable.
            return null;
        }

        //更新给定 bytes 的数字摘要
        digest.update(str.getBytes());
        byte[] messageDigest = digest.digest();

        StringBuilder hexString = new StringBuilder();
        for (byte b : messageDigest) {
            // Masking with 0xFF avoids sign extension and padding keeps two lowercase digits per
            // byte, e.g. byte 0x0A gives "0a" and byte -1 gives "ff".
            String h = Integer.toHexString(0xFF & b);
            if (h.length() == 1) {
                hexString.append('0');
            }
            hexString.append(h);
        }
        return hexString.toString();
    }

    /**
     * 得到USB连接的方法
     *
     * @param context 上下文
     * @param name    usb设备
     * @return usb设备
     */
    public static UsbDevice getUsbDeviceFromName(Context context, String name) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice usbDevice = null;
        // When several devices have the same name the last one wins, and null is returned when
        // none matches.
        for (UsbDevice mUsbDevice : usbManager.getDeviceList().values()) {  //获取设备启动时的 USB 设备列表
            if (mUsbDevice.getDeviceName().equals(name)) {
                usbDevice = mUsbDevice;
            }
        }
        return usbDevice;
    }

    /**
     * 图片旋转角度函数
     *
     * @param bitmap  原来图片
     * @param degrees 要旋转的角度
     * @return
     */
    public static Bitmap setRotationBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();   //矩阵
        matrix.preRotate(degrees);      //图片顺时针旋转 degrees 度
        // Builds a new bitmap from the rotated matrix, so for 90 or 270 degrees the result's width
        // and height are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);   //通过 Matrix 设置图像
    }


    /**
     * @param view
     * @return
     */
    public static Bitmap convertViewToBitmap(View view) {
        //不限制大小测量View
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        //为View绘制图像准备大小
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // The view must be measured and laid out first, as above; otherwise the drawing cache
        // would have zero size.
        view.buildDrawingCache();
        //get Drawing Cache.
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }


    /**
     * 将文字控件转化为图片
     */
    public static Bitmap getXmlBitmap(Context context, String text, float fontSize, String fontPath, boolean isStrikethrough, boolean isUnderline, boolean isBold) {
        DisplayMetrics mDisplayMetrics = context.getResources().getDisplayMetrics();
        // Changes the context's shared DisplayMetrics so that scaled (sp) sizes use plain density
        // and ignore the user's font scale setting.
        mDisplayMetrics.scaledDensity = mDisplayMetrics.density;

        View imageTextView = View.inflate(context, R.layout.print_texts, null);
        TextView imageText = imageTextView.findViewById(R.id.imageText);

        imageText.setText(text);
        // Size is in raw pixels at three times the requested value, e.g. fontSize 12 gives 36 px
        // text.
        imageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 3);

        TextPaint mTextPaint = imageText.getPaint();
        if (!TextUtils.isEmpty(fontPath)) {
            String result = fontPath.replace("file://", "");
            File mFile = new File(result);
            Typeface mTypeface = null;
            if (mFile.exists()) {
                String name = calculateMD5(mFile.getAbsolutePath());
                int indexCount = -1;
                // The first use of a font records its key and loads the file below; later uses
                // read the cached Typeface at the same index instead of reading the file again.
                if (!listFont.contains(name)) {
                    listFont.add(name);
                } else {
                    indexCount = listFont.indexOf(name);
                }
                if (indexCount != -1) {
                    mTypeface = (Typeface) listTypeface.get(indexCount);
                } else {
                    mTypeface = Typeface.createFromFile(mFile);
                    listTypeface.add(mTypeface);
                }
                // A font file that does not exist is silently ignored and the layout's default
                // typeface stays.
                if (mTypeface != null) {
                    imageText.setTypeface(mTypeface);
                }
            }

        }
        if (isStrikethrough) {
            // Each style is added by OR-ing its flag into the paint, so the three options combine
            // freely.
            mTextPaint.setFlags(mTextPaint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        if (isUnderline) {
            mTextPaint.setFlags(mTextPaint.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        if (isBold) {
            mTextPaint.setFlags(mTextPaint.getFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        }
        return convertViewToBitmap(imageTextView);
    }

    /**
     * 生成 CODE128  UPCA   UPCE  EAN13  EAN8   CODE39  ITF  CODE93 码 和 二维码
     *
     * @param args
     * @return 返回 Bitmap 图
     */
    public static Bitmap textToQrcodeBitmap(JSONObject args) {

        int CODE_HEIGHT = args.getIntValue("height");   //条码高度
        int CODE_WIDTH = args.getIntValue("width");     //条码宽度
        int codeW = 0;
        int codeH = 0;
        // Height 0 means a square code, e.g. width 200 and height 0 give 200×200; a negative
        // height leaves codeH at 0.
        if (CODE_HEIGHT == 0) {  // 如果条码高度为0，让条码高度等于宽度
            codeH = CODE_WIDTH;
        } else if (CODE_HEIGHT > 0) {
            codeH = CODE_HEIGHT;
        }
        codeW = CODE_WIDTH;

        // Any type other than "barcode" is encoded as a QR code; for barcodes an empty or unknown
        // barcodeType falls back to CODE_128.
        BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;

        if (args.getString("type").equals("barcode")) {
            String barcodeType = args.getString("barcodeType");

            barcodeFormat = BarcodeFormat.CODE_128;

            if (!TextUtils.isEmpty(barcodeType)) {
                switch (barcodeType.toUpperCase()) {
                    case "UPCA":
                        barcodeFormat = BarcodeFormat.UPC_A;
                        break;
                    case "UPCE":
                        barcodeFormat = BarcodeFormat.UPC_E;
                        break;
                    case "EAN13":
                        barcodeFormat = BarcodeFormat.EAN_13;
                        break;
                    case "EAN8":
                        barcodeFormat = BarcodeFormat.EAN_8;
                        break;
                    case "CODE39":
                        barcodeFormat = BarcodeFormat.CODE_39;
                        break;
                    case "ITF":
                        barcodeFormat = BarcodeFormat.ITF;
                        break;
                    case "CODE93":
                        barcodeFormat = BarcodeFormat.CODE_93;
                        break;
                    case "CODE128":
                        barcodeFormat = BarcodeFormat.CODE_128;
                        break;
                    default:
                        barcodeFormat = BarcodeFormat.CODE_128;
                        break;
                }
            }
        }

        int margin = args.getIntValue("margin");

        // M is used when level is missing or is not one of L, M, Q or H.
        ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.M;

        String level = args.getString("level");

        if (!TextUtils.isEmpty(level)) {
            switch (level.toUpperCase()) {
                case "L":
                    errorCorrectionLevel = ErrorCorrectionLevel.L;
                    break;
                case "M":
                    errorCorrectionLevel = ErrorCorrectionLevel.M;
                    break;
                case "Q":
                    errorCorrectionLevel = ErrorCorrectionLevel.Q;
                    break;
                case "H":
                    errorCorrectionLevel = ErrorCorrectionLevel.H;
                    break;
            }
        }

        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");   // 字符集的设置
        hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);  //error correction level
        // The same hints go to every format; ZXing's one-dimensional writers read the margin hint
        // and skip those they do not use.
        hints.put(EncodeHintType.MARGIN, margin);    // 二维码边距值

        BitMatrix bitMatrix;
        MultiFormatWriter writer = new MultiFormatWriter(); // 多格式生成器

        Log.e("hints", "==CODE_WIDTH===" + CODE_WIDTH);  // Log

        try {
            if (barcodeFormat != BarcodeFormat.QR_CODE) {
                writer = new MultiFormatWriter();
                bitMatrix = writer.encode(args.getString("text"), barcodeFormat, codeW, codeH, hints);
            } else {
                bitMatrix = writer.encode(args.getString("text"), barcodeFormat, codeW, codeH, hints);
            }
            // The type string is passed on so that only "qrcode" output gets its white border
            // cropped.
            return bitMatrixToBitmap(bitMatrix, args.getString("type"));
        } catch (WriterException e) {
            e.printStackTrace();
            // Returns null when ZXing rejects the content, e.g. letters given for an EAN13.
            return null;
        }

    }

    /**
     * 将BitMatrix 转为 Bitmap
     *
     * @param matrix
     * @param type
     * @return
     */
    public static Bitmap bitMatrixToBitmap(BitMatrix matrix, String type) {
        // Only QR codes are cropped; barcodes keep their quiet zones.
        if (type.equals("qrcode")) {
            matrix = deleteWhite(matrix);//删除白边
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        // 存放的是该图片每一个像素点的颜色值（在这里存放的是每一个二维码点的颜色）
        // 比如说这里是ARGB_8888的图片，因为在ARGB8888中每一个像素点占据的字节长度为4个，所以该数组的长度是
        // w * h，过大了w * h * 4（如果是ARGB_4444图片呢？又需要修改长度）
        int[] data = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                // A set module becomes an opaque black pixel and every other point opaque white,
                // stored row by row at index y * w + x.
                int color = matrix.get(x, y) ? Color.BLACK : Color.WHITE;  //颜色
                data[offset + x] = color;  //修改图片的每一个像素点的颜色
            }
        }
        // 将像素全部写入到图片中去，其实最关键的就是下面这段，我们利用了每一个像素点就是二维码的点
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); //创建图像
        bitmap.setPixels(data, 0, w, 0, 0, w, h);  //存入像素数组
        return bitmap;
    }

    /**
     * 删除图片的空白
     *
     * @param matrix
     * @return
     */
    private static BitMatrix deleteWhite(BitMatrix matrix) {
        // getEnclosingRectangle gives left, top, width and height of the set modules, e.g. [10,
        // 10, 180, 180] gives a 180×180 matrix whose (0, 0) copies source point (10, 10).
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2];
        int resHeight = rec[3];
        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                if (matrix.get(i + rec[0], j + rec[1])) {
                    resMatrix.set(i, j);
                }
            }
        }
        return resMatrix;
    }

    /**
     * 按照指定的高度，对Bitmap进行垂直裁剪
     *
     * @param tileSize
     * @param originalImage
     * @return
     */
    public static List<Bitmap> splitBitmap(int tileSize, Bitmap originalImage) {
        // 判断被截取的 Bitmap 是否能被整除
        int originalWidth = originalImage.getWidth();
        int originalHeight = originalImage.getHeight();
        // tileSize must be positive, since zero makes the modulo throw ArithmeticException.
        boolean yieldsEvenTiles = (originalHeight % tileSize == 0);
        // 根据判断结果计算 Bitmap 截取的个数 如果结果能被整除就等于高度除以截取片大小 如果不能被整除就多加一个
        int nbTiles = yieldsEvenTiles ? (originalHeight / tileSize) : (1 + originalHeight / tileSize);
        // 10 is only the list's starting capacity; it grows for more tiles.
        List<Bitmap> tiles = new ArrayList<>(10);
        for (int i = 0; i < nbTiles; i++) {
            Bitmap tempBitmap;
            // 如果不能整除并且当前情况是需要截取最后一片
            if ((!yieldsEvenTiles) && (i == nbTiles - 1)) {
                // 给 tempBitmap 赋值 只可以截取到当前位置到图片的最底端 不能超出原图大小
                tempBitmap = Bitmap.createBitmap(originalImage, 0, i * tileSize, originalWidth, originalHeight - (i * tileSize));
            } else {
                // 如果不是最后一片
                // 那么给 tempBitmap 赋值 每片大小都为 tileSize
                tempBitmap = Bitmap.createBitmap(originalImage, 0, i * tileSize, originalWidth, tileSize);
            }
            // Tiles are in top-to-bottom order and each keeps the full original width.
            tiles.add(tempBitmap);
        }
        return tiles;
    }


    /**
     * 将宽度大于指定宽度的 Bitmap 等比缩小到指定宽度
     * @param bitmap 图片
     * @param newWidth 要缩放的宽度
     * @return 缩放后的图片
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth) {
        int originalWidth = bitmap.getWidth();      //图片原来的宽度
        int originalHeight = bitmap.getHeight();    //图片原来的高度

        //目标宽度
        int right = newWidth;
        // Bitmaps already at or below the target width are returned as they are, so this never
        // enlarges.
        if (originalWidth <= right) {
            return bitmap;
        }

        // Height keeps the aspect ratio with integer division, e.g. 800×600 to width 400 gives
        // 300, and 1000×333 to width 300 gives 99.
        int bottom = (originalHeight * newWidth) / originalWidth;

        // 计算缩放比例
        float scaleWidth = ((float) right) / originalWidth;
        // Because bottom is rounded down, scaleHeight can be slightly smaller than scaleWidth;
        // filtering (true) smooths the downscaled pixels.
        float scaleHeight = ((float) bottom) / originalHeight;

        Matrix matrix = new Matrix();   //矩阵
        matrix.postScale(scaleWidth, scaleHeight);  //设置矩阵缩放的倍数
        // 返回缩放后的图片
        return Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight, matrix, true);   //通过 Matrix 设置图像
    }

}
