/*
 * Builds TSC label commands in two ways. setPrinter turns a JSON label description into one
 * Gprinter LabelCommand byte buffer per label, and writeTSC converts raw TSC text to bytes. In
 * both, custom-font text is drawn into a bitmap by Utils.getXmlBitmap and images are loaded by
 * POSXPrint.getbitmap; both are then sent as BITMAP instructions, so fonts the printer lacks can
 * still print. The text drawing needs the Weex application context, reached through getContext.
 */
package com.quanovex.gprintnew;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.command.LabelCommand;
import com.taobao.weex.WXEnvironment;

import java.nio.charset.Charset;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TSC 标签指令
 */
public class TSCPrint {
    // 标签编辑导出的自定义字体文本行: CustomText 字号,x,y,"字体路径",文本
    private static final Pattern CUSTOM_TEXT = Pattern.compile("^CustomText\\s+(\\d+),(-?\\d+),(-?\\d+),\"([^\"]*)\",(.*)$");
    // 标签编辑导出的图片行: BITMAP x,y,宽度,"图片地址"
    private static final Pattern IMAGE = Pattern.compile("^BITMAP\\s+(-?\\d+),(-?\\d+),(\\d+),\"([^\"]*)\"$");

    private TSCPrint() {
    }

    /**
     * opt.TSC: [{width, height, gap, page, direction}, 指令...] 或多张标签 [[...], [...]]
     *
     * @return 每张标签一个 Vector<Byte>
     */
    public static JSONArray setPrinter(JSONObject opt) {
        JSONArray ret = new JSONArray();
        JSONArray labels = opt.getJSONArray("TSC");
        // A missing or empty TSC array yields an empty result rather than an error.
        if (labels == null || labels.isEmpty()) {
            return ret;
        }
        // The first element decides the shape. An array there means a list of labels; otherwise
        // the whole array is one label with its setup object first. Example:
        // [{width:40,...},{qrcode:"a"}] gives one buffer, and [[...],[...]] gives two.
        if (labels.get(0) instanceof JSONArray) {
            for (int i = 0; i < labels.size(); i++) {
                ret.add(sendLabel(labels.getJSONArray(i)));
            }
        } else {
            ret.add(sendLabel(labels));
        }
        return ret;
    }

    private static Vector<Byte> sendLabel(JSONArray label) {
        LabelCommand tsc = new LabelCommand();
        // Element 0 must be the setup object. Missing keys read as 0 through getIntValue.
        JSONObject setup = label.getJSONObject(0);
        tsc.addSize(setup.getIntValue("width"), setup.getIntValue("height"));
        tsc.addGap(setup.getIntValue("gap"));
        tsc.addDirection(setup.getIntValue("direction"));
        // CLS clears the image buffer after size, gap and direction are set and before any
        // drawing, so nothing from an earlier label remains.
        tsc.addCls();
        // Every later element is one item. An item may carry several keys at once (customText,
        // qrcode, barcode, addBar, addBox, image), and each key present adds its own instruction
        // at the same x and y.
        for (int i = 1; i < label.size(); i++) {
            JSONObject item = label.getJSONObject(i);
            int x = item.getIntValue("x");
            int y = item.getIntValue("y");
            String customText = item.getString("customText");
            if (!TextUtils.isEmpty(customText)) {
                // The rendered bitmap's own width becomes the BITMAP width, so the font size alone
                // decides how wide the text prints.
                Bitmap bitmap = Utils.getXmlBitmap(getContext(), customText, item.getFloatValue("fontSize"), item.getString("fontPath"), false, false, false);
                tsc.addBitmap(x, y, bitmap.getWidth(), bitmap);
            }
            String qrcode = item.getString("qrcode");
            if (!TextUtils.isEmpty(qrcode)) {
                // The QR error correction level is fixed at L for every item.
                tsc.addQRCode(x, y, "L", item.getIntValue("width"), qrcode);
            }
            String barcode = item.getString("barcode");
            if (!TextUtils.isEmpty(barcode)) {
                // An empty type means 128. Names without the CODE prefix, such as EAN13, are
                // passed unchanged.
                String type = TextUtils.isEmpty(item.getString("type")) ? "128" : item.getString("type");
                if (type.startsWith("CODE")) {
                    type = type.substring(4);   // CODE128 -> 128, CODE39 -> 39
                }
                // readable true becomes 1 and false 0; narrow and width go straight through from
                // the item.
                tsc.add1DBarcode(x, y, type, item.getIntValue("height"), item.getBooleanValue("readable") ? 1 : 0,
                        item.getIntValue("narrow"), item.getIntValue("width"), barcode);
            }
            JSONObject bar = item.getJSONObject("addBar");
            if (bar != null) {
                tsc.addBar(bar.getIntValue("x"), bar.getIntValue("y"), bar.getIntValue("width"), bar.getIntValue("height"));
            }
            JSONObject box = item.getJSONObject("addBox");
            if (box != null) {
                tsc.addBox(box.getIntValue("x"), box.getIntValue("y"), box.getIntValue("xend"), box.getIntValue("yend"), box.getIntValue("thickness"));
            }
            String image = item.getString("image");
            if (!TextUtils.isEmpty(image)) {
                Bitmap bitmap = POSXPrint.getbitmap(image);
                if (bitmap != null) {
                    // Unlike custom text, an image uses the item's width. An image that fails to
                    // load is skipped without any error.
                    tsc.addBitmap(x, y, item.getIntValue("width"), bitmap);
                }
            }
        }
        // A page count of 0 or less, or a missing page key, prints one copy.
        int page = setup.getIntValue("page");
        tsc.addPrint(page > 0 ? page : 1);
        return tsc.getCommand();
    }

    /**
     * TSC 文本转为字节; 标签编辑导出的 CustomText 与 BITMAP 图片行转为 BITMAP 位图指令
     */
    public static Vector<Byte> writeTSC(String tsc, String charsetName) {
        // Uses GB18030 unless a supported charsetName is given. An unsupported name falls back to
        // GB18030 instead of throwing.
        Charset charset = Charset.forName("GB18030");
        if (!TextUtils.isEmpty(charsetName) && Charset.isSupported(charsetName)) {
            charset = Charset.forName(charsetName);
        }
        Vector<Byte> data = new Vector<>();
        // Splitting just after each newline keeps the newline on every line, so plain lines are
        // re-encoded together with their line ends.
        for (String line : tsc.split("(?<=\n)")) {
            Matcher text = CUSTOM_TEXT.matcher(line.trim());
            Matcher image = IMAGE.matcher(line.trim());
            // Matching is done on the trimmed line, so indentation or a trailing CR or LF does not
            // prevent a match. A matched line is not copied at all, newline included; only the
            // generated command is added.
            if (text.matches()) {
                // Group 1 is the font size, groups 2 and 3 are x and y, group 4 is the font path
                // and group 5 is the text. Example: CustomText 24,10,20,"f.ttf",Hi draws Hi at
                // size 24 and places it at 10,20.
                Bitmap bitmap = Utils.getXmlBitmap(getContext(), text.group(5), Float.parseFloat(text.group(1)), text.group(4), false, false, false);
                LabelCommand command = new LabelCommand();
                command.addBitmap(Integer.parseInt(text.group(2)), Integer.parseInt(text.group(3)), bitmap.getWidth(), bitmap);
                data.addAll(command.getCommand());
            } else if (image.matches()) {
                // An image that cannot be loaded drops the line entirely, so nothing is sent for
                // it.
                Bitmap bitmap = POSXPrint.getbitmap(image.group(4));
                if (bitmap != null) {
                    LabelCommand command = new LabelCommand();
                    // The width comes from the line itself (group 3), not from the bitmap.
                    command.addBitmap(Integer.parseInt(image.group(1)), Integer.parseInt(image.group(2)), Integer.parseInt(image.group(3)), bitmap);
                    data.addAll(command.getCommand());
                }
            } else {
                for (byte b : line.getBytes(charset)) {
                    data.add(b);
                }
            }
        }
        return data;
    }

    private static Context getContext() {
        // Needs the Weex environment to hold an application. It is called only for drawing custom
        // text.
        return WXEnvironment.getApplication().getApplicationContext();
    }
}
