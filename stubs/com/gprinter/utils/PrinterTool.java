/*
 * Replacement for the printer SDK's byte helpers: splits data into packets and turns
 * command vectors into arrays.
 */
package com.gprinter.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class PrinterTool {

    /** 按 size 字节分包, 最后一包可以更短 */
    public static List<byte[]> getListByteArray(byte[] data, int size) {
        List<byte[]> list = new ArrayList<>();
        for (int start = 0; start < data.length; start += size) {
            list.add(Arrays.copyOfRange(data, start, Math.min(start + size, data.length)));
        }
        return list;
    }

    public static byte[] convertVectorByteToBytes(Vector<Byte> data) {
        synchronized (data) {
            byte[] bytes = new byte[data.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = data.get(i);
            }
            return bytes;
        }
    }
}
