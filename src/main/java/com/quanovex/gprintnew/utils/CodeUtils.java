/*
 * Helpers for the scanning and printing UI: a location-service check, plus ZXing encoding of QR
 * codes and barcodes into bitmaps. Both code types share one encode path that uses UTF-8 and a
 * zero margin and returns null when encoding fails.
 */
package com.quanovex.gprintnew.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Build;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.quanovex.gprintnew.Utils;

import java.util.HashMap;
import java.util.Map;

public class CodeUtils {

    //定位服务是否开启
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // API 28 added LocationManager.isLocationEnabled. Earlier versions count location as on
        // when either the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    //生成二维码
    public static Bitmap createQrcode(String text, int width, int height) {
        return encode(text, BarcodeFormat.QR_CODE, width, height);
    }

    //生成条形码, formatName 如 "CODE_128"
    public static Bitmap createBarcode(String text, String formatName, int width, int height) {
        // BarcodeFormat.valueOf throws IllegalArgumentException for an unknown name before
        // encode's catch is reached, so formatName must be an exact enum name such as CODE_128.
        return encode(text, BarcodeFormat.valueOf(formatName), width, height);
    }

    //编码并转成黑白 Bitmap
    private static Bitmap encode(String text, BarcodeFormat format, int width, int height) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // UTF-8 lets non-ASCII text be encoded. Margin 0 removes the quiet zone, so the whole
        // bitmap is the symbol itself.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(text, format, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        // The format's enum name is passed along, for example "QR_CODE".
        return Utils.bitMatrixToBitmap(matrix, format.name());
    }
}
