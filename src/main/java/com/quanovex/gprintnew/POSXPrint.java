/*
 * Turns a JSON print job into lists of ESC/POS command bytes for a receipt printer and holds the
 * bitmap helpers that feed it. setPrinter splits the job into one or more receipts and passes each
 * to sendReceiptWithResponse. That method walks the "ESC" item list and appends text, style,
 * image, barcode, QR-code, feed and cut commands to a POSPrintCommand in item order. Image items
 * come from getbitmap (HTTP, base64 data string or local file), from Utils or from an ESCImageView
 * drawn offscreen. scaleToThermalWidth and floydSteinbergDither resize a bitmap and reduce it to
 * pure black and white.
 */
package com.quanovex.gprintnew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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

/**
 * Only static methods; no instance state is shared between calls, so each receipt is built in its
 * own POSPrintCommand.
 */
public class POSXPrint {

    /**
     * The private constructor stops instantiation of this static helper holder.
     */
    private POSXPrint() {

    }

    /**
     * Returns one Vector<byte[]> per receipt. If the first "ESC" entry is an object, the whole job
     * is one receipt. If it is an array, each inner array becomes its own receipt. That receipt's
     * data is a shallow copy of printdata with "ESC" swapped for that array, so job-level keys
     * such as leftMargin apply to every receipt. A missing or empty "ESC" gives an empty result.
     */
    public static JSONArray setPrinter(JSONObject printdata, Context ctx) {
        JSONArray ret = new JSONArray();
        JSONArray escArray = printdata.getJSONArray("ESC");
        // fastjson's getIntValue yields 0 when the key is absent, so a missing "openbox" adds no
        // pulse command.
        int openbox = printdata.getIntValue("openbox");
        if (escArray != null && escArray.size() > 0) {
            if (escArray.get(0) instanceof JSONObject) {
                ret.add(sendReceiptWithResponse(printdata, openbox, ctx));
            } else if (escArray.get(0) instanceof JSONArray) {
                for (int i = 0; i < escArray.size(); i++) {
                    JSONObject jsData = new JSONObject();
                    // Null inner entries are skipped, so the result can hold fewer receipts than
                    // "ESC" has entries.
                    if (escArray.getJSONArray(i) != null) {
                        jsData.putAll(printdata);
                        jsData.put("ESC", escArray.getJSONArray(i));
                        ret.add(sendReceiptWithResponse(jsData, openbox, ctx));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Builds the full command list for one receipt; "ESC" must be present and hold JSON objects.
     * Every item's keys are optional, and each present key appends its commands in a fixed order.
     * That order is: motion units, position, raw bytes, rotation, base font, zoom, justification,
     * text, line texts, custom text image, columns, image, canvas, QR image, barcode image, native
     * barcode, native QR, spacing, feed, cut and sound. Printer state such as justification or
     * reverse mode carries over to later items unless an item resets it.
     */
    public static Vector<byte[]> sendReceiptWithResponse(JSONObject data, int openbox, Context ctx) {
        JSONArray escArray = data.getJSONArray("ESC");
        POSPrintCommand esc = new POSPrintCommand();
        // Initialisation goes first so settings left over from an earlier job do not leak into
        // this receipt.
        esc.addInitializePrinter();
        // openbox 1 puts the pulse command before all content; openbox 2 adds it after the last
        // item instead.
        if (openbox == 1) {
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
        // Each inner array is one raw command. Every int is cast to a byte, so 255 becomes 0xFF
        // and 256 wraps to 0x00. These bytes are sent before any item.
        if (addArrayCmd != null) {
            for (int i = 0; i < addArrayCmd.size(); i++) {
                JSONArray cmdArray = addArrayCmd.getJSONArray(i);
                byte[] cmd = new byte[cmdArray.size()];
                for (int j = 0; j < cmdArray.size(); j++) {
                    cmd[j] = (byte) cmdArray.getIntValue(j);
                }
                esc.getCommand().add(cmd);
            }
        }
        for (int i = 0; i < escArray.size(); i++) {
            JSONObject item = escArray.getJSONObject(i);
            String font = item.getString("font");
            String bottom = item.getString("bottom");
            String bottomPoint = item.getString("bottomPoint");
            String center = item.getString("center");
            JSONArray left = item.getJSONArray("left");
            String text = item.getString("text");
            JSONArray title = item.getJSONArray("title");
            String image = item.getString("image");
            String width = item.getString("width");
            String barcode = item.getString("barcode");
            String type = item.getString("type");
            String height = item.getString("height");
            String position = item.getString("position");
            String qrcode = item.getString("qrcode");
            String size = item.getString("size");
            String cut = item.getString("cut");
            int mode = item.getIntValue("mode");
            String errorlevel = item.getString("errorlevel");
            int reverse = item.getIntValue("reversemode");
            int rightspacing = item.getIntValue("rightspacing");
            String pageWidth = item.getString("pageWidth");
            // Defaults to "CHINA"; any other value must match a CHARACTER_SET constant name
            // exactly, or valueOf throws.
            String charset_name = item.getString("char") == null ? "CHINA" : item.getString("char");
            int turn90ClockWiseRotatin = item.getIntValue("rotatin");
            int zoom = item.getIntValue("zoom");
            final int lineSpacing = item.getIntValue("lineSpacing");
            // A missing or empty errorlevel falls back to "L", which the native QR branch maps to
            // byte 48.
            if (TextUtils.isEmpty(errorlevel)) {
                errorlevel = "L";
            }
            int hor = item.getIntValue("hor");
            int ver = item.getIntValue("ver");
            // Motion units are sent only when "hor" is positive, and "ver" is then sent too, even
            // as 0.
            if (hor > 0) {
                esc.addSetHorAndVerMotionUnits((byte) hor, (byte) ver);
            }
            short positionLeft = item.getShortValue("positionLeft");
            // Sent for every item, so an item without "positionLeft" is placed at absolute
            // position 0.
            esc.addSetAbsolutePrintPosition(positionLeft);
            JSONArray itemArrayCmd = item.getJSONArray("addArrayCmd");
            if (itemArrayCmd != null) {
                for (int k = 0; k < itemArrayCmd.size(); k++) {
                    // Unlike the job-level list, entries here that are not arrays are skipped
                    // instead of failing.
                    if (itemArrayCmd.get(k) instanceof JSONArray) {
                        JSONArray cmdArray = itemArrayCmd.getJSONArray(k);
                        byte[] cmd = new byte[cmdArray.size()];
                        for (int j = 0; j < cmdArray.size(); j++) {
                            cmd[j] = (byte) cmdArray.getIntValue(j);
                        }
                        esc.getCommand().add(cmd);
                    }
                }
            }
            esc.addTurn90ClockWiseRotatin(turn90ClockWiseRotatin == 0 ? ENABLE.OFF : ENABLE.ON);
            // A non-empty font first resets underline, reverse, spacing, mode and size to plain
            // values, then applies the style named. So "bold" after a "max" item prints at normal
            // size. A font string that matches none of the five names leaves the plain reset in
            // force.
            if (!TextUtils.isEmpty(font)) {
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
                if (font.equals("bold")) {
                    esc.addSelectPrintModes(FONT.FONTA, ENABLE.ON, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF);
                }
                if (font.equals("max")) {
                    esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.ON, ENABLE.ON, ENABLE.OFF);
                    esc.addSetCharcterSize(WIDTH_ZOOM.MUL_2, HEIGHT_ZOOM.MUL_2);
                }
                if (font.equals("underline")) {
                    esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF, ENABLE.ON);
                }
                if (font.equals("max|underline")) {
                    esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF, ENABLE.ON);
                    esc.addSetCharcterSize(WIDTH_ZOOM.MUL_2, HEIGHT_ZOOM.MUL_2);
                }
                if (font.equals("underline|bold")) {
                    esc.addSelectPrintModes(FONT.FONTA, ENABLE.ON, ENABLE.OFF, ENABLE.OFF, ENABLE.ON);
                }
            }
            // zoom 1 to 7 maps to byte 16 + zoom, so zoom 3 sends 19. A zoom above 7 keeps the
            // default 16. The three bytes go out as a raw user command after the font settings, so
            // they override the size set there.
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
            // Both zooms must be present and within 1..8. For example widthZoom 2 and heightZoom 3
            // select MUL_2 and MUL_3; 9 or a single key does nothing.
            if (widthZoom != null && heightZoom != null) {
                if (widthZoom > 0 && widthZoom < 9 && heightZoom > 0 && heightZoom < 9) {
                    esc.addSetCharcterSize(WIDTH_ZOOM.valueOf("MUL_" + widthZoom), HEIGHT_ZOOM.valueOf("MUL_" + heightZoom));
                }
            }
            // Values other than center, left or right send no justification, so the previous
            // item's alignment stays in effect; only a missing value forces LEFT.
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
            // Each entry styles and prints one text fragment. The motion-unit command is sent
            // once, before the first fragment.
            JSONArray lineTextArray = item.getJSONArray("lineTextArray");
            if (lineTextArray != null) {
                for (int j = 0; j < lineTextArray.size(); j++) {
                    JSONObject lineItem = lineTextArray.getJSONObject(j);
                    if (j == 0) {
                        esc.addSetHorAndVerMotionUnits((byte) 43, (byte) 0);
                    }
                    int linereverse = lineItem.getIntValue("reversemode");
                    // Reverse mode is only switched on here, never off, so it stays on for later
                    // fragments and items until a font reset turns it off.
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
                    int lineWidthZoom = lineItem.getIntValue("widthZoom");
                    int lineHeightZoom = lineItem.getIntValue("heightZoom");
                    // Per-line zoom follows the same 1..8 rule as the item-level keys and
                    // overrides the size picked by the line font.
                    if (lineWidthZoom > 0 && lineWidthZoom < 9 && lineHeightZoom > 0 && lineHeightZoom < 9) {
                        esc.addSetCharcterSize(WIDTH_ZOOM.valueOf("MUL_" + lineWidthZoom), HEIGHT_ZOOM.valueOf("MUL_" + lineHeightZoom));
                    }
                    String charsetName = lineItem.getString("charsetName");
                    if (!TextUtils.isEmpty(charsetName)) {
                        esc.addText(lineItem.getString("text"), charsetName);
                    } else {
                        esc.addText(lineItem.getString("text"));
                    }
                }
            }
            String customText = item.getString("customText");
            // The text is drawn into a bitmap by Utils.getXmlBitmap with the given font size, font
            // file and style flags. It is printed at the bitmap's own width, so the "width" key is
            // not needed here.
            if (!TextUtils.isEmpty(customText)) {
                float fontSize = item.getFloatValue("fontSize");
                String fontPath = item.getString("fontPath");
                boolean strikeline = item.getBooleanValue("strikeline");
                boolean ubderline = item.getBooleanValue("ubderline");
                boolean bole = item.getBooleanValue("bole");
                Bitmap customBitmap = Utils.getXmlBitmap(WXEnvironment.getApplication().getApplicationContext(), customText, fontSize, fontPath, strikeline, ubderline, bole);
                if (customBitmap != null) {
                    float rotation = item.getFloatValue("rotation");
                    if (rotation > 0.0f) {
                        customBitmap = Utils.setRotationBitmap(customBitmap, rotation);
                    }
                    // "type" must be empty or numeric here; a value outside 0..2 prints nothing,
                    // though the bitmap is still recycled.
                    int typeInt = TextUtils.isEmpty(type) ? 0 : Integer.parseInt(type);
                    if (typeInt == 0) {
                        esc.addRastBitImage(customBitmap, customBitmap.getWidth(), mode);
                    } else if (typeInt == 1) {
                        esc.drawImage(customBitmap, customBitmap.getWidth());
                    } else if (typeInt == 2) {
                        esc.drawJpgImage(customBitmap, customBitmap.getWidth());
                    }
                    customBitmap.recycle();
                }
            }
            // Prints each title string at its own column. Column positions are left[j] * 4.2
            // truncated to a short, so left 10 gives 42. "left" needs at least as many entries as
            // "title". A column of 0 also resets the motion units to 0,0 first.
            if (title != null && !title.isEmpty() && left != null) {
                for (int j = 0; j < title.size(); j++) {
                    int titleLeft = left.getInteger(j);
                    if (titleLeft == 0) {
                        esc.addSetHorAndVerMotionUnits((byte) 0, (byte) 0);
                    }
                    esc.addSetAbsolutePrintPosition((short) (titleLeft * 4.2));
                    String charsetName = item.getString("charsetName");
                    if (!TextUtils.isEmpty(charsetName)) {
                        esc.addText(title.getString(j), charsetName);
                    } else {
                        esc.addText(title.getString(j));
                    }
                }
            }
            // Builds one padded line from a two-entry title; only the length of pageWidth is used,
            // as the column count. Example: a 32-character pageWidth with "Total" and "12.50"
            // gives 32 - 5 - 5 = 22 spaces. A negative gap adds no spaces.
            if (!TextUtils.isEmpty(pageWidth) && title != null && title.size() == 2) {
                String strLeft = title.getString(0);
                String strRight = title.getString(1);
                int cha = pageWidth.length() - getStrlength(strLeft) - getStrlength(strRight);
                String spaces = "";
                for (int j = 0; j < cha; j++) {
                    spaces = spaces + " ";
                }
                String charsetName = item.getString("charsetName");
                if (!TextUtils.isEmpty(charsetName)) {
                    esc.addText(strLeft + spaces + strRight, charsetName);
                } else {
                    esc.addText(strLeft + spaces + strRight);
                }
            }
            // "width" must be a numeric string whenever an image bitmap loads, since each type
            // branch parses it. Raster mode is fixed at 0 here, not taken from "mode". Type 3 is
            // accepted only for this image source.
            if (!TextUtils.isEmpty(image)) {
                Bitmap bitmap = getbitmap(image);
                if (bitmap != null) {
                    float rotation = item.getFloatValue("rotation");
                    if (rotation > 0.0f) {
                        bitmap = Utils.setRotationBitmap(bitmap, rotation);
                    }
                    int typeInt = TextUtils.isEmpty(type) ? 0 : Integer.parseInt(type);
                    if (typeInt == 0) {
                        esc.addRastBitImage(bitmap, Integer.parseInt(width), 0);
                    } else if (typeInt == 1) {
                        esc.drawImage(bitmap, Integer.parseInt(width));
                    } else if (typeInt == 2) {
                        esc.drawJpgImage(bitmap, Integer.parseInt(width));
                    } else if (typeInt == 3) {
                        esc.setBitmap(bitmap, Integer.parseInt(width));
                    }
                    bitmap.recycle();
                }
            }
            // The canvas view is drawn onto a white ARGB bitmap of exactly "width" by "height"
            // pixels. Both values must be positive, or the branch is skipped. "width" is also
            // parsed again as the print width.
            JSONArray canvasImage = item.getJSONArray("canvasImage");
            if (canvasImage != null && item.getIntValue("width") > 0 && item.getIntValue("height") > 0) {
                ESCImageView escImageView = new ESCImageView(ctx);
                escImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                escImageView.setData(canvasImage);
                Bitmap bitmap = Bitmap.createBitmap(item.getIntValue("width"), item.getIntValue("height"), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                escImageView.draw(canvas);
                if (bitmap != null) {
                    float rotation = item.getFloatValue("rotation");
                    if (rotation > 0.0f) {
                        bitmap = Utils.setRotationBitmap(bitmap, rotation);
                    }
                    int typeInt = TextUtils.isEmpty(type) ? 0 : Integer.parseInt(type);
                    if (typeInt == 0) {
                        esc.addRastBitImage(bitmap, Integer.parseInt(width), mode);
                    } else if (typeInt == 1) {
                        esc.drawImage(bitmap, Integer.parseInt(width));
                    } else if (typeInt == 2) {
                        esc.drawJpgImage(bitmap, Integer.parseInt(width));
                    }
                    bitmap.recycle();
                }
            }
            // The QR bitmap comes from Utils.textToQrcodeBitmap, which receives "width" as the raw
            // string, plus "level" and "margin".
            String qrcodeImage = item.getString("qrcodeImage");
            if (!TextUtils.isEmpty(qrcodeImage)) {
                JSONObject json = new JSONObject();
                json.put("width", width);
                json.put("level", item.getString("level"));
                json.put("text", qrcodeImage);
                json.put("margin", item.getIntValue("margin"));
                json.put("type", "qrcode");
                Bitmap bitmap = Utils.textToQrcodeBitmap(json);
                if (bitmap != null) {
                    float rotation = item.getFloatValue("rotation");
                    if (rotation > 0.0f) {
                        bitmap = Utils.setRotationBitmap(bitmap, rotation);
                    }
                    int typeInt = TextUtils.isEmpty(type) ? 0 : Integer.parseInt(type);
                    if (typeInt == 0) {
                        esc.addRastBitImage(bitmap, Integer.parseInt(width), mode);
                    } else if (typeInt == 1) {
                        esc.drawImage(bitmap, Integer.parseInt(width));
                    } else if (typeInt == 2) {
                        esc.drawJpgImage(bitmap, Integer.parseInt(width));
                    }
                    bitmap.recycle();
                }
            }
            // Unlike the QR image, width and height are passed as ints here. Text size and text
            // offset default to 22 and 5 when missing or 0.
            String barcodeImage = item.getString("barcodeImage");
            if (!TextUtils.isEmpty(barcodeImage)) {
                JSONObject json = new JSONObject();
                json.put("width", item.getIntValue("width"));
                json.put("height", item.getIntValue("height"));
                json.put("level", item.getString("level"));
                json.put("text", barcodeImage);
                json.put("margin", item.getIntValue("margin"));
                json.put("type", "barcode");
                json.put("barcodeType", item.getIntValue("barcodeType"));
                json.put("isShowText", item.getBooleanValue("isShowText"));
                json.put("setTextAlign", item.getString("setTextAlign"));
                json.put("setTextSize", item.getIntValue("setTextSize") == 0 ? 22 : item.getIntValue("setTextSize"));
                json.put("setTextTop", item.getIntValue("setTextTop") == 0 ? 5 : item.getIntValue("setTextTop"));
                Bitmap bitmap = Utils.textToQrcodeBitmap(json);
                if (bitmap != null) {
                    float rotation = item.getFloatValue("rotation");
                    if (rotation > 0.0f) {
                        bitmap = Utils.setRotationBitmap(bitmap, rotation);
                    }
                    int typeInt = TextUtils.isEmpty(type) ? 0 : Integer.parseInt(type);
                    if (typeInt == 0) {
                        esc.addRastBitImage(bitmap, Integer.parseInt(width), mode);
                    } else if (typeInt == 1) {
                        esc.drawImage(bitmap, Integer.parseInt(width));
                    } else if (typeInt == 2) {
                        esc.drawJpgImage(bitmap, Integer.parseInt(width));
                    }
                    bitmap.recycle();
                }
            }
            // A native barcode needs numeric "height" and "width" strings, and a "type" naming one
            // of the listed symbologies. Any other type value still sends the HRI, height and
            // width settings but no barcode.
            if (!TextUtils.isEmpty(barcode)) {
                // Without a position, the human-readable digits are turned off.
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
                esc.addSetBarcodeHeight((byte) Integer.parseInt(height));
                esc.addSetBarcodeWidth((byte) Integer.parseInt(width));
                // CODE128 wraps the data with genCodeB, CODE128C with genCodeC, and CODE128B
                // passes the data through unchanged.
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
            // The level byte runs from 48 to 51 for L, M, Q and H; any other string keeps 48. The
            // module size comes from the required numeric "size". The data must be stored before
            // the print command, which prints the stored symbol.
            if (!TextUtils.isEmpty(qrcode)) {
                byte level = 48;
                if (errorlevel.equals("L")) {
                    level = 48;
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
                // The spacing is cast to a byte, so values above 255 wrap.
                esc.addSetLineSpacing((byte) lineSpacing);
            }
            // Three cases. Only "bottom" set: feed that many lines, or do one line feed if it is 0
            // or less. Both or neither set: one plain line feed. Only "bottomPoint" set: feed that
            // many dots.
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
            // "cut" is parsed as an int and passed as the feed amount of the cut command, so it
            // must be numeric.
            if (!TextUtils.isEmpty(cut)) {
                esc.addCutAndFeedPaper((byte) Integer.parseInt(cut));
            }
            JSONArray addSound = item.getJSONArray("addSound");
            if (addSound != null) {
                // The first two array values are cast to bytes and passed as the two arguments of
                // the sound command.
                esc.addSound((byte) addSound.getIntValue(0), (byte) addSound.getIntValue(1));
            }
        }
        // With openbox 2, the pulse command comes after every item, including any cut.
        if (openbox == 2) {
            esc.addGeneratePlus(LabelCommand.FOOT.F2, (byte) 255, (byte) 255);
        }
        return esc.getCommand();
    }


    /**
     * Scales the source so its width equals the paper width, keeping its aspect ratio. The width
     * is first rounded down to a multiple of 8, so 385 becomes 384. A width below 8 rounds to 0,
     * which createBitmap rejects.
     */
    public static Bitmap scaleToThermalWidth(Bitmap source, int thermalWidthPx) {
        // thermalWidthPx 是热敏机打印纸宽度
        // 确保width是8的倍数，避免对齐问题
        if (thermalWidthPx % 8 != 0) {
            thermalWidthPx = thermalWidthPx / 8 * 8;
        }

        // 计算缩放比
        float scale = (float) thermalWidthPx / source.getWidth();
        // Example: a 576x1000 source scaled to 384 uses scale 0.6667, so newHeight is 667. The
        // floor of 1 keeps a very flat image from getting zero height.
        int newHeight = Math.max(1, Math.round(source.getHeight() * scale));

        // 按比例缩放绘制
        Bitmap scaled = Bitmap.createBitmap(thermalWidthPx, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // The matrix scales from the top-left origin. Any part of the target the source does not
        // cover stays transparent.
        canvas.drawBitmap(source, matrix, null);

        return scaled;
    }

    // Floyd-Steinberg 抖动算法（比简单阈值更细腻）
    public static Bitmap floydSteinbergDither(Bitmap source) {
        // Returns a new opaque bitmap of the same size in which every pixel is pure black or pure
        // white; the source bitmap is left unchanged.
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);

        // err starts as the grey level of each pixel, using Rec. 709 luma weights on RGB. Alpha is
        // ignored, so a fully transparent black pixel counts as black.
        double[] err = new double[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            double gray = 0.2126 * ((c >> 16) & 0xFF) + 0.7152 * ((c >> 8) & 0xFF) + 0.0722 * (c & 0xFF);
            err[i] = gray;
        }

        // Scans rows top to bottom and left to right, so each pixel's error goes only to pixels
        // not yet quantised. The shares are 7/16 right, 3/16 below-left, 5/16 below and 1/16
        // below-right. The edge checks drop any share that would fall outside the image.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                double old = err[i];
                double newVal = old < 128 ? 0 : 255;
                err[i] = newVal;
                // Example: grey 100 becomes 0, leaving error 100, so the right neighbour gains
                // 43.75 and the pixel below gains 31.25.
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
            // After the loop every err value is exactly 0 or 255, so the 127 test maps them to
            // black or white.
            int v = (int) err[i] <= 127 ? 0xFF000000 : 0xFFFFFFFF;
            pixels[i] = v & 0xFFFFFF;
            pixels[i] |= 0xFF000000; // alpha
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Picks a source by prefix. Strings starting with "http" are downloaded. Paths starting with
     * "/storage", "storage", "/data" or "data" are read from disk. Any other string goes to
     * stringToBitmap when "base64" appears after the first character. Every failure returns null
     * rather than throwing.
     */
    public static Bitmap getbitmap(String url) {
        if (url.startsWith("http")) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream inputStream = connection.getInputStream()) {
                    // The stream is closed by try-with-resources and the connection is
                    // disconnected in finally on every exit path; a response that does not decode
                    // gives null.
                    return BitmapFactory.decodeStream(inputStream);
                }
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } else if (!url.startsWith("/storage") && !url.startsWith("storage") && !url.startsWith("/data")
                && (!url.startsWith("data") || url.indexOf("base64") >= 1)) {
            if (url.indexOf("base64") > 0) {
                return stringToBitmap(url);
            }
            return null;
        } else {
            File file = new File(url);
            if (!file.exists()) {
                return null;
            }
            // decodeFile returns null when the file exists but is not a decodable image.
            return BitmapFactory.decodeFile(file.getPath());
        }
    }

    /**
     * Counts display columns. Each character inside the bracketed range counts as 2, which covers
     * CJK and full-width forms; any other character counts as 1. Example: "ab" plus one character
     * from that range gives 4. A null argument throws.
     */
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
            // Only the text after the first comma is decoded, so a data-URI header is dropped. A
            // string without a comma, or with invalid base64, falls into the catch and returns
            // null.
            byte[] bitmapArray = Base64.decode(string.split(",")[1], Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}
