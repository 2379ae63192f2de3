package com.quanovex.gprintnew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.command.EscCommand.CHARACTER_SET;
import com.gprinter.command.EscCommand.ENABLE;
import com.gprinter.command.EscCommand.FONT;
import com.gprinter.command.EscCommand.HEIGHT_ZOOM;
import com.gprinter.command.EscCommand.HRI_POSITION;
import com.gprinter.command.EscCommand.JUSTIFICATION;
import com.gprinter.command.EscCommand.UNDERLINE_MODE;
import com.gprinter.command.EscCommand.WIDTH_ZOOM;
import com.gprinter.command.LabelCommand;
import com.quanovex.gprintnew.view.ESCImageView;
import com.taobao.weex.WXEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class POSXPrint {

    private POSXPrint() {

    }

    public static JSONArray setPrinter(JSONObject printdata, Context ctx) {
        JSONArray ret = new JSONArray();
        JSONArray jSONArray = printdata.getJSONArray("ESC");
        int isCachePlus = printdata.getIntValue("openbox");
        if (jSONArray != null && jSONArray.size() > 0) {
            if (jSONArray.get(0) instanceof JSONObject) {
                ret.add(sendReceiptWithResponse(printdata, isCachePlus, ctx));
            } else if (jSONArray.get(0) instanceof JSONArray) {
                for (int i = 0; i < jSONArray.size(); i++) {
                    JSONObject jsData = new JSONObject();
                    if (jSONArray.getJSONArray(i) != null) {
                        jsData.putAll(printdata);
                        jsData.put("ESC", jSONArray.getJSONArray(i));
                        ret.add(sendReceiptWithResponse(jsData, isCachePlus, ctx));
                    }
                }
            }
        }
        return ret;
    }

    public static Vector<byte[]> sendReceiptWithResponse(JSONObject data, int isCachePlus, Context ctx) {
        JSONArray jss = data.getJSONArray("ESC");
        POSPrintCommand esc = new POSPrintCommand();
        esc.addInitializePrinter();
        if (isCachePlus == 1) {
            esc.addGeneratePlus(LabelCommand.FOOT.F2, (byte) 255, (byte) 255);
        }
        Integer leftMargin = data.getInteger("leftMargin");
        if (leftMargin != null) {
            esc.addSetLeftMargin(leftMargin.shortValue());
        }
        Integer printingAreaWidth = data.getInteger("printingAreaWidth");
        if (printingAreaWidth != null) {
            esc.addSetPrintingAreaWidth(printingAreaWidth.shortValue());
        }
        JSONArray addArrayCmd = data.getJSONArray("addArrayCmd");
        if (addArrayCmd != null) {
            for (int i2 = 0; i2 < addArrayCmd.size(); i2++) {
                JSONArray itemsjss = addArrayCmd.getJSONArray(i2);
                byte[] temp = new byte[itemsjss.size()];
                for (int j2 = 0; j2 < itemsjss.size(); j2++) {
                    byte key = (byte) itemsjss.getIntValue(j2);
                    temp[j2] = key;
                }
                esc.getCommand().add(temp);
            }
        }
        for (int i = 0; i < jss.size(); i++) {
            JSONObject item = jss.getJSONObject(i);
            String size2 = item.getString("font");
            String bottom = item.getString("bottom");
            String bottomPoint = item.getString("bottomPoint");
            String center = item.getString("center");
            JSONArray left = item.getJSONArray("left");
            String text = item.getString("text");
            JSONArray title = item.getJSONArray("title");
            String image = item.getString("image");
            String Width = item.getString("width");
            String barcode = item.getString("barcode");
            String type = item.getString("type");
            String Height = item.getString("height");
            String position = item.getString("position");
            String qrcode = item.getString("qrcode");
            String size = item.getString("size");
            String cut = item.getString("cut");
            int model = item.getIntValue("mode");
            String errorlevel = item.getString("errorlevel");
            int reverse = item.getIntValue("reversemode");
            int rightspacing = item.getIntValue("rightspacing");
            String pageWidth = item.getString("pageWidth");
            String charset_name = item.getString("char") == null ? "CHINA" : item.getString("char");
            int turn90ClockWiseRotatin = item.getIntValue("rotatin");
            int zoom = item.getIntValue("zoom");
            final int lineSpacing = item.getIntValue("lineSpacing");
            if (TextUtils.isEmpty(errorlevel)) {
                errorlevel = "L";
            }
            int hor = item.getIntValue("hor");
            int ver = item.getIntValue("ver");
            if (hor > 0) {
                esc.addSetHorAndVerMotionUnits((byte) hor, (byte) ver);
            }
            short positionLeft = item.getShortValue("positionLeft");
            esc.addSetAbsolutePrintPosition(positionLeft);
            JSONArray addArrayCmd2 = item.getJSONArray("addArrayCmd");
            if (addArrayCmd2 != null) {
                for (int i22 = 0; i22 < addArrayCmd2.size(); i22++) {
                    if (addArrayCmd2.get(i22) instanceof JSONArray) {
                        JSONArray itemjss2 = addArrayCmd2.getJSONArray(i22);
                        byte[] temp2 = new byte[itemjss2.size()];
                        for (int j22 = 0; j22 < itemjss2.size(); j22++) {
                            byte key2 = (byte) itemjss2.getIntValue(j22);
                            temp2[j22] = key2;
                        }
                        esc.getCommand().add(temp2);
                    }
                }
            }
            esc.addTurn90ClockWiseRotatin(turn90ClockWiseRotatin == 0 ? ENABLE.OFF : ENABLE.ON);
            if (!TextUtils.isEmpty(size2)) {
                esc.addTurnUnderlineModeOnOrOff(UNDERLINE_MODE.OFF);
                esc.addSelectInternationalCharacterSet(CHARACTER_SET.valueOf(charset_name));
                if (reverse > 0) {
                    esc.addTurnReverseModeOnOrOff(reverse == 0 ? ENABLE.OFF : ENABLE.ON);
                } else {
                    esc.addTurnReverseModeOnOrOff(ENABLE.OFF);
                }
                if (rightspacing > 0) {
                    esc.addSetRightSideCharacterSpacing((byte) rightspacing);
                } else {
                    esc.addSetRightSideCharacterSpacing((byte) 0);
                }
                esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF);
                esc.addSetCharcterSize(WIDTH_ZOOM.MUL_1, HEIGHT_ZOOM.MUL_1);
                if (size2.equals("bold")) {
                    esc.addSelectPrintModes(FONT.FONTA, ENABLE.ON, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF);
                }
                if (size2.equals("max")) {
                    esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.ON, ENABLE.ON, ENABLE.OFF);
                    esc.addSetCharcterSize(WIDTH_ZOOM.MUL_2, HEIGHT_ZOOM.MUL_2);
                }
                if (size2.equals("underline")) {
                    esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF, ENABLE.ON);
                }
                if (size2.equals("max|underline")) {
                    esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF, ENABLE.ON);
                    esc.addSetCharcterSize(WIDTH_ZOOM.MUL_2, HEIGHT_ZOOM.MUL_2);
                }
                if (size2.equals("underline|bold")) {
                    esc.addSelectPrintModes(FONT.FONTA, ENABLE.ON, ENABLE.OFF, ENABLE.OFF, ENABLE.ON);
                }
            }
            if (zoom > 0) {
                byte num = 16;
                switch (zoom) {
                    case 1:
                        num = 17;
                        break;
                    case 2:
                        num = 18;
                        break;
                    case 3:
                        num = 19;
                        break;
                    case 4:
                        num = 20;
                        break;
                    case 5:
                        num = 21;
                        break;
                    case 6:
                        num = 22;
                        break;
                    case 7:
                        num = 23;
                        break;
                }
                esc.addUserCommand(new byte[]{29, 33, num});
            }
            Integer widthZoom = item.getInteger("widthZoom");
            Integer heightZoom = item.getInteger("heightZoom");
            if (widthZoom != null && heightZoom != null) {
                if (widthZoom.intValue() > 0 && widthZoom.intValue() < 9 && heightZoom.intValue() > 0 && heightZoom.intValue() < 9) {
                    esc.addSetCharcterSize(WIDTH_ZOOM.valueOf("MUL_" + widthZoom), HEIGHT_ZOOM.valueOf("MUL_" + heightZoom));
                }
            }
            if (!TextUtils.isEmpty(center)) {
                if (center.equals("center")) {
                    esc.addSelectJustification(JUSTIFICATION.CENTER);
                } else if (center.equals("left")) {
                    esc.addSelectJustification(JUSTIFICATION.LEFT);
                } else if (center.equals("right")) {
                    esc.addSelectJustification(JUSTIFICATION.RIGHT);
                }
            } else {
                esc.addSelectJustification(JUSTIFICATION.LEFT);
            }
            if (!TextUtils.isEmpty(text)) {
                String charsetName = item.getString("charsetName");
                if (!TextUtils.isEmpty(charsetName)) {
                    esc.addText(text, charsetName);
                } else {
                    esc.addText(text);
                }
            }
            JSONArray lineTextArray = item.getJSONArray("lineTextArray");
            if (lineTextArray != null) {
                for (int j = 0; j < lineTextArray.size(); j++) {
                    JSONObject lineItem = lineTextArray.getJSONObject(j);
                    if (j == 0) {
                        esc.addSetHorAndVerMotionUnits((byte) 43, (byte) 0);
                    }
                    int linereverse = lineItem.getIntValue("reversemode");
                    if (linereverse > 0) {
                        esc.addTurnReverseModeOnOrOff(linereverse == 0 ? ENABLE.OFF : ENABLE.ON);
                    }
                    String linefont = lineItem.getString("font");
                    if (!TextUtils.isEmpty(linefont)) {
                        if (linefont.equals("bold")) {
                            esc.addSelectPrintModes(FONT.FONTA, ENABLE.ON, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF);
                        } else if (linefont.equals("underline")) {
                            esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF, ENABLE.ON);
                        } else if (linefont.equals("underline|bold")) {
                            esc.addSelectPrintModes(FONT.FONTA, ENABLE.ON, ENABLE.OFF, ENABLE.OFF, ENABLE.ON);
                        } else if (linefont.equals("max")) {
                            esc.addSetCharcterSize(WIDTH_ZOOM.MUL_2, HEIGHT_ZOOM.MUL_2);
                        } else {
                            esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF);
                            esc.addSetCharcterSize(WIDTH_ZOOM.MUL_1, HEIGHT_ZOOM.MUL_1);
                        }
                    } else {
                        esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF);
                        esc.addSetCharcterSize(WIDTH_ZOOM.MUL_1, HEIGHT_ZOOM.MUL_1);
                    }
                    int widthZoom2 = lineItem.getIntValue("widthZoom");
                    int heightZoom2 = lineItem.getIntValue("heightZoom");
                    if (widthZoom2 > 0 && widthZoom2 < 9 && heightZoom2 > 0 && heightZoom2 < 9) {
                        esc.addSetCharcterSize(WIDTH_ZOOM.valueOf("MUL_" + widthZoom2), HEIGHT_ZOOM.valueOf("MUL_" + heightZoom2));
                    }
                    String charsetName2 = lineItem.getString("charsetName");
                    if (!TextUtils.isEmpty(charsetName2)) {
                        esc.addText(lineItem.getString("text"), charsetName2);
                    } else {
                        esc.addText(lineItem.getString("text"));
                    }
                }
            }
            String customText = item.getString("customText");
            if (!TextUtils.isEmpty(customText)) {
                float fontSize = item.getFloatValue("fontSize");
                String fontPath = item.getString("fontPath");
                boolean strikeline = item.getBooleanValue("strikeline");
                boolean ubderline = item.getBooleanValue("ubderline");
                boolean bole = item.getBooleanValue("bole");
                Bitmap bitmapCuston = Utils.getXmlBitmap(WXEnvironment.getApplication().getApplicationContext(), customText, fontSize, fontPath, strikeline, ubderline, bole);
                if (bitmapCuston != null) {
                    float rotation = item.getFloatValue("rotation");
                    if (rotation > 0.0f) {
                        bitmapCuston = Utils.setRotationBitmap(bitmapCuston, rotation);
                    }
                    int typeInt = TextUtils.isEmpty(type) ? 0 : Integer.parseInt(type);
                    if (typeInt == 0) {
                        esc.addRastBitImage(bitmapCuston, bitmapCuston.getWidth(), model);
                    } else if (typeInt == 1) {
                        esc.drawImage(bitmapCuston, bitmapCuston.getWidth());
                    } else if (typeInt == 2) {
                        esc.drawJpgImage(bitmapCuston, bitmapCuston.getWidth());
                    }
                    bitmapCuston.recycle();
                }
            }
            if (!(title == null || title.isEmpty() || left == null)) {
                for (int j2 = 0; j2 < title.size(); j2++) {
                    int positionLeft2 = left.getInteger(j2);
                    if (positionLeft2 == 0) {
                        esc.addSetHorAndVerMotionUnits((byte) 0, (byte) 0);
                    }
                    short hexLeft = (short) ((int) (((double) positionLeft2) * 4.2d));
                    esc.addSetAbsolutePrintPosition(hexLeft);
                    String charsetName3 = item.getString("charsetName");
                    if (!TextUtils.isEmpty(charsetName3)) {
                        esc.addText(title.getString(j2), charsetName3);
                    } else {
                        esc.addText(title.getString(j2));
                    }
                }
            }
            if (!TextUtils.isEmpty(pageWidth) && title != null && title.size() == 2) {
                String strLeft = title.getString(0);
                String strRigth = title.getString(1);
                int cha = pageWidth.length() - getStrlength(strLeft) - getStrlength(strRigth);
                String temp3 = "";
                for (int j3 = 0; j3 < cha; j3++) {
                    temp3 = temp3 + " ";
                }
                String charsetName4 = item.getString("charsetName");
                if (!TextUtils.isEmpty(charsetName4)) {
                    esc.addText((strLeft + temp3) + strRigth, charsetName4);
                } else {
                    esc.addText((strLeft + temp3) + strRigth);
                }
            }
            if (!TextUtils.isEmpty(image)) {
                Bitmap bitmap = getbitmap(image);
                if (bitmap != null) {
                    float rotation2 = item.getFloatValue("rotation");
                    if (rotation2 > 0.0f) {
                        bitmap = Utils.setRotationBitmap(bitmap, rotation2);
                    }
                    int typeInt2 = TextUtils.isEmpty(type) ? 0 : Integer.parseInt(type);
                    if (typeInt2 == 0) {
                        esc.addRastBitImage(bitmap, Integer.parseInt(Width), 0);
                    } else if (typeInt2 == 1) {
                        esc.drawImage(bitmap, Integer.parseInt(Width));
                    } else if (typeInt2 == 2) {
                        esc.drawJpgImage(bitmap, Integer.parseInt(Width));
                    } else if (typeInt2 == 3) {
                        esc.setBitmap(bitmap, Integer.parseInt(Width));
                    }
                    bitmap.recycle();
                }
            }
            JSONArray canvasImage = item.getJSONArray("canvasImage");
            if (!(canvasImage == null || item.getIntValue("width") <= 0 || item.getIntValue("height") <= 0)) {
                ESCImageView escImageView = new ESCImageView(ctx);
                escImageView.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
                escImageView.setData(canvasImage);
                Bitmap bitmap2 = Bitmap.createBitmap(item.getIntValue("width"), item.getIntValue("height"), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap2);
                canvas.drawColor(-1);
                escImageView.draw(canvas);
                if (bitmap2 != null) {
                    float rotation3 = item.getFloatValue("rotation");
                    if (rotation3 > 0.0f) {
                        bitmap2 = Utils.setRotationBitmap(bitmap2, rotation3);
                    }
                    int typeInt3 = TextUtils.isEmpty(type) ? 0 : Integer.parseInt(type);
                    if (typeInt3 == 0) {
                        esc.addRastBitImage(bitmap2, Integer.parseInt(Width), model);
                    } else if (typeInt3 == 1) {
                        esc.drawImage(bitmap2, Integer.parseInt(Width));
                    } else if (typeInt3 == 2) {
                        esc.drawJpgImage(bitmap2, Integer.parseInt(Width));
                    }
                    bitmap2.recycle();
                }
            }
            String qrcodeImage = item.getString("qrcodeImage");
            if (!TextUtils.isEmpty(qrcodeImage)) {
                JSONObject json = new JSONObject();
                json.put("width", Width);
                json.put("level", item.getString("level"));
                json.put("text", qrcodeImage);
                json.put("margin", Integer.valueOf(item.getIntValue("margin")));
                json.put("type", "qrcode");
                Bitmap bitmap3 = Utils.textToQrcodeBitmap(json);
                if (bitmap3 != null) {
                    float rotation4 = item.getFloatValue("rotation");
                    if (rotation4 > 0.0f) {
                        bitmap3 = Utils.setRotationBitmap(bitmap3, rotation4);
                    }
                    int typeInt4 = TextUtils.isEmpty(type) ? 0 : Integer.parseInt(type);
                    if (typeInt4 == 0) {
                        esc.addRastBitImage(bitmap3, Integer.parseInt(Width), model);
                    } else if (typeInt4 == 1) {
                        esc.drawImage(bitmap3, Integer.parseInt(Width));
                    } else if (typeInt4 == 2) {
                        esc.drawJpgImage(bitmap3, Integer.parseInt(Width));
                    }
                    bitmap3.recycle();
                }
            }
            String barcodeImage = item.getString("barcodeImage");
            if (!TextUtils.isEmpty(barcodeImage)) {
                JSONObject json2 = new JSONObject();
                json2.put("width", Integer.valueOf(item.getIntValue("width")));
                json2.put("height", Integer.valueOf(item.getIntValue("height")));
                json2.put("level", item.getString("level"));
                json2.put("text", barcodeImage);
                json2.put("margin", Integer.valueOf(item.getIntValue("margin")));
                json2.put("type", "barcode");
                json2.put("barcodeType", Integer.valueOf(item.getIntValue("barcodeType")));
                json2.put("isShowText", Boolean.valueOf(item.getBooleanValue("isShowText")));
                json2.put("setTextAlign", item.getString("setTextAlign"));
                json2.put("setTextSize", Integer.valueOf(item.getIntValue("setTextSize") == 0 ? 22 : item.getIntValue("setTextSize")));
                json2.put("setTextTop", Integer.valueOf(item.getIntValue("setTextTop") == 0 ? 5 : item.getIntValue("setTextTop")));
                Bitmap bitmap4 = Utils.textToQrcodeBitmap(json2);
                if (bitmap4 != null) {
                    float rotation5 = item.getFloatValue("rotation");
                    if (rotation5 > 0.0f) {
                        bitmap4 = Utils.setRotationBitmap(bitmap4, rotation5);
                    }
                    int typeInt5 = TextUtils.isEmpty(type) ? 0 : Integer.parseInt(type);
                    if (typeInt5 == 0) {
                        esc.addRastBitImage(bitmap4, Integer.parseInt(Width), model);
                    } else if (typeInt5 == 1) {
                        esc.drawImage(bitmap4, Integer.parseInt(Width));
                    } else if (typeInt5 == 2) {
                        esc.drawJpgImage(bitmap4, Integer.parseInt(Width));
                    }
                    bitmap4.recycle();
                }
            }
            if (!TextUtils.isEmpty(barcode)) {
                if (TextUtils.isEmpty(position)) {
                    position = "NO_PRINT";
                }
                if (position.equals("BELOW")) {
                    esc.addSelectPrintingPositionForHRICharacters(HRI_POSITION.BELOW);
                }
                if (position.equals("NO_PRINT")) {
                    esc.addSelectPrintingPositionForHRICharacters(HRI_POSITION.NO_PRINT);
                }
                if (position.equals("ABOVE")) {
                    esc.addSelectPrintingPositionForHRICharacters(HRI_POSITION.ABOVE);
                }
                int height = Integer.parseInt(Height);
                int width = Integer.parseInt(Width);
                esc.addSetBarcodeHeight((byte) height);
                esc.addSetBarcodeWidth((byte) width);
                if (type.equals("CODE128")) {
                    esc.addCODE128(esc.genCodeB(barcode));
                }
                if (type.equals("CODE128B")) {
                    esc.addCODE128(barcode);
                }
                if (type.equals("CODE128C")) {
                    esc.addCODE128(esc.genCodeC(barcode));
                }
                if (type.equals("CODE93")) {
                    esc.addCODE93(barcode);
                }
                if (type.equals("CODE39")) {
                    esc.addCODE39(barcode);
                }
                if (type.equals("UPCA")) {
                    esc.addUPCA(barcode);
                }
                if (type.equals("UPCE")) {
                    esc.addUPCE(barcode);
                }
                if (type.equals("EAN13")) {
                    esc.addEAN13(barcode);
                }
                if (type.equals("EAN8")) {
                    esc.addEAN8(barcode);
                }
                if (type.equals("ITF")) {
                    esc.addITF(barcode);
                }
                if (type.equals("CODABAR")) {
                    esc.addCODABAR(barcode);
                }
            }
            if (!TextUtils.isEmpty(qrcode)) {
                byte level = 48;
                if (errorlevel.equals("L")) {
                }
                if (errorlevel.equals("M")) {
                    level = 49;
                }
                if (errorlevel.equals("Q")) {
                    level = 50;
                }
                if (errorlevel.equals("H")) {
                    level = 51;
                }
                esc.addSelectErrorCorrectionLevelForQRCode(level);
                esc.addSelectSizeOfModuleForQRCode((byte) Integer.valueOf(size).intValue());
                esc.addStoreQRCodeData(qrcode);
                esc.addPrintQRCode();
            }
            // 添加行间距
            if (lineSpacing > 0) {
                esc.addSetLineSpacing((byte) lineSpacing);
            }
            if (!TextUtils.isEmpty(bottom) && TextUtils.isEmpty(bottomPoint)) {
                //纸张驱动
                int bot = Integer.valueOf(bottom);
                if (bot > 0) {
                    esc.addPrintAndFeedLines(((byte) bot));
                } else {
                    esc.addPrintAndLineFeed();
                }
            } else if (!TextUtils.isEmpty(bottom) || TextUtils.isEmpty(bottomPoint)) {
                //都驱动
                esc.addPrintAndLineFeed();
            } else {
                //点驱动
                int botp = Integer.valueOf(bottomPoint);
                if (botp > 0) {
                    esc.addPrintAndFeedPaper((byte) botp);
                } else {
                    esc.addPrintAndLineFeed();
                }
            }
            if (!TextUtils.isEmpty(cut)) {
                esc.addCutAndFeedPaper((byte) Integer.parseInt(cut));
            }
            JSONArray addSound = item.getJSONArray("addSound");
            if (addSound != null) {
                esc.addSound((byte) addSound.getIntValue(0), (byte) addSound.getIntValue(1));
            }
        }
        if (isCachePlus == 2) {
            esc.addGeneratePlus(LabelCommand.FOOT.F2, (byte) 255, (byte) 255);
        }
        return esc.getCommand();
    }


    public static Bitmap scaleToThermalWidth(Bitmap source, int thermalWidthPx) {
        // thermalWidthPx 是热敏机打印纸宽度
        // 确保width是8的倍数，避免对齐问题
        if (thermalWidthPx % 8 != 0) {
            thermalWidthPx = thermalWidthPx / 8 * 8;
        }

        // 计算缩放比
        float scale = (float) thermalWidthPx / (float) source.getWidth();
        int newHeight = Math.max(1, Math.round(source.getHeight() * scale));

        // 按比例缩放绘制
        Bitmap scaled = Bitmap.createBitmap(thermalWidthPx, newHeight, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(scaled);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        canvas.drawBitmap(source, matrix, null);

        return scaled;
    }

    // Floyd-Steinberg 抖动算法（比简单阈值更细腻）
    public static Bitmap floydSteinbergDither(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);

        double[] err = new double[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            double gray = 0.2126 * ((c >> 16) & 0xFF) + 0.7152 * ((c >> 8) & 0xFF) + 0.0722 * (c & 0xFF);
            err[i] = gray;
        }

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                double old = err[i];
                double newVal = old < 128 ? 0 : 255;
                err[i] = newVal;
                double quant = old - newVal;

                if (x + 1 < w) err[i + 1] = err[i + 1] + quant * 7.0 / 16.0;
                if (y + 1 < h) {
                    if (x > 0) err[i + w - 1] = err[i + w - 1] + quant * 3.0 / 16.0;
                    err[i + w] = err[i + w] + quant * 5.0 / 16.0;
                    if (x + 1 < w) err[i + w + 1] = err[i + w + 1] + quant * 1.0 / 16.0;
                }
            }
        }

        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < pixels.length; i++) {
            int v = (int) err[i] <= 127 ? 0xFF000000 : 0xFFFFFFFF;
            pixels[i] = v & 0xFFFFFF;
            pixels[i] |= 0xFF000000; // alpha
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    public static Bitmap getbitmap(String url) {
        Bitmap map;
        String str = url;
        if (str.startsWith("http")) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(str).openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream inputStream = connection.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    return bitmap;
                }
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
                return null;
            } catch (IOException e2) {
                e2.printStackTrace();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } else if (!str.startsWith("/storage") && !str.startsWith("storage") && !str.startsWith("/data")
                && (!str.startsWith("data") || str.indexOf("base64") >= 1)) {
            if (str.indexOf("base64") > 0) {
                return stringToBitmap(str);
            }
            return null;
        } else {
            File file = new File(str);
            if (!file.exists()) {
                return null;
            }
            map = BitmapFactory.decodeFile(file.getPath());
        }
        return map;
    }

    public static int getStrlength(String chineseStr) {
        int strlength = 0;
        for (int i = 0; i < chineseStr.length(); i++) {
            if (chineseStr.substring(i, i + 1).matches("[Α-￥]")) {
                strlength += 2;
            } else {
                strlength++;
            }
        }
        return strlength;
    }

    public static Bitmap stringToBitmap(String string) {
        try {
            byte[] bitmapArray = Base64.decode(string.split(",")[1], 0);
            return BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}
