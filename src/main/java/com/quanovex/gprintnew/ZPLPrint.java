/*
 * Encodes ZPL text into byte vectors for sending, one vector per ZPL string. No parsing or image
 * handling is done.
 */
package com.quanovex.gprintnew;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * ZPL 指令
 */
public class ZPLPrint {

    private ZPLPrint() {
    }

    /**
     * opt.ZPL: 一段 ZPL 或多段 ZPL 数组, opt.charsetName 为编码(默认 GB18030)
     *
     * @return 每段 ZPL 一个 Vector<Byte>
     */
    public static JSONArray setPrinter(JSONObject opt) {
        JSONArray ret = new JSONArray();
        Object zpl = opt.get("ZPL");
        JSONArray list = new JSONArray();
        // ZPL may be an array of strings or a single value. Any non-array value becomes one
        // string, and a missing key gives an empty result.
        if (zpl instanceof JSONArray) {
            list = (JSONArray) zpl;
        } else if (zpl != null) {
            list.add(zpl.toString());
        }
        String charsetName = opt.getString("charsetName");
        Charset charset = Charset.forName("GB18030");
        // An empty or unsupported name falls back to GB18030 without an error.
        if (!TextUtils.isEmpty(charsetName) && Charset.isSupported(charsetName)) {
            charset = Charset.forName(charsetName);
        }
        // Each element becomes its own buffer in the same order, so element i of the result
        // matches element i of ZPL.
        for (int i = 0; i < list.size(); i++) {
            Vector<Byte> data = new Vector<>();
            for (byte b : list.getString(i).getBytes(charset)) {
                data.add(b);
            }
            ret.add(data);
        }
        return ret;
    }
}
