/*
 * Converts CPCL text to bytes and replaces two label-editor line types with graphics commands from
 * Gprinter's CpclCommand. Custom-font text is drawn into a bitmap and sent as a compressed CG
 * graphic. Image lines are loaded and sent as expanded EG graphics. All other lines are encoded
 * with the chosen charset and copied with their line ends.
 */
package com.quanovex.gprintnew.view;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.gprinter.command.CpclCommand;
import com.quanovex.gprintnew.POSXPrint;
import com.quanovex.gprintnew.Utils;
import com.taobao.weex.WXEnvironment;

import java.nio.charset.Charset;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CPCL 文本转为字节
 */
public class CPCLPrint {
    // 标签编辑导出的自定义字体文本行: CustomText 字号 x y "字体路径" 文本
    private static final Pattern CUSTOM_TEXT = Pattern.compile("^CustomText\\s+(\\d+)\\s+(-?\\d+)\\s+(-?\\d+)\\s+\"([^\"]*)\"\\s+(.*)$");
    // 标签编辑导出的图片行: EG 宽度 x y "图片地址"
    private static final Pattern IMAGE = Pattern.compile("^EG\\s+(\\d+)\\s+(-?\\d+)\\s+(-?\\d+)\\s+\"([^\"]*)\"$");

    private CPCLPrint() {
    }

    /**
     * @return 指令字节, 编码不支持时返回 null
     */
    public static Vector<Byte> writeCPCL(String cpcl, String charsetName) {
        // An empty name means GB18030. Unlike writeTSC, an unsupported name returns null instead
        // of falling back, so callers must handle null.
        String name = TextUtils.isEmpty(charsetName) ? "GB18030" : charsetName;
        if (!Charset.isSupported(name)) {
            return null;
        }
        Charset charset = Charset.forName(name);
        Vector<Byte> data = new Vector<>();
        // Splits just after each newline so plain lines keep their line endings when copied.
        for (String line : cpcl.split("(?<=\n)")) {
            Matcher text = CUSTOM_TEXT.matcher(line.trim());
            Matcher image = IMAGE.matcher(line.trim());
            if (text.matches()) {
                // Fields are separated by spaces here: group 1 is the size, 2 and 3 are x and y, 4
                // is the font path and 5 is the text. Example: CustomText 24 10 20 "f.ttf" Hi.
                Bitmap bitmap = Utils.getXmlBitmap(WXEnvironment.getApplication().getApplicationContext(), text.group(5),
                        Float.parseFloat(text.group(1)), text.group(4), false, false, false);
                CpclCommand command = new CpclCommand();
                // The rendered bitmap's width is passed as the graphic width.
                command.addCGraphics(Integer.parseInt(text.group(2)), Integer.parseInt(text.group(3)), bitmap.getWidth(), bitmap);
                data.addAll(command.getCommand());
            } else if (image.matches()) {
                Bitmap bitmap = POSXPrint.getbitmap(image.group(4));
                if (bitmap != null) {
                    CpclCommand command = new CpclCommand();
                    // The width comes first in the EG line, so group 1 is the width and groups 2
                    // and 3 are x and y, unlike the text line.
                    command.addEGraphics(Integer.parseInt(image.group(2)), Integer.parseInt(image.group(3)), Integer.parseInt(image.group(1)), bitmap);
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
}
