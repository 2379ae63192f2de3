/*
 * Opens a USB printer, sends it byte data and reads its replies through Android's USB host API, as
 * a PortManager implementation. openPort picks the device's printer-class interface, claims it and
 * finds its bulk IN and OUT endpoints, and later calls use those through the shared mmConnection,
 * mmEndIn and mmEndOut fields. The PDF methods turn each page into a bitmap, encode it and send it
 * through writeDataImmediately, which cuts data into 64-byte bulk transfers and retries each
 * failed chunk. closePort releases the interface and drops every reference, so openPort must come
 * first and this instance cannot be reopened afterwards.
 */
package com.quanovex.gprintnew;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.gprinter.io.PortManager;
import com.gprinter.utils.PDFUtils;
import com.gprinter.utils.PrinterTool;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * usb端口管理类
 */
public class UsbPortManager extends PortManager {
    private String TAG = "UsbPortManager";
    private static final int MAX_FAILS = 10; //连续写失败的次数上限, 每次最多等约1秒
    private Context mContext;
    private PendingIntent mPermissionIntent;
    private String mDevName;

    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection mmConnection;   //usb连接通道Usb连接
    private UsbInterface mmIntf;  //Usb端口
    private UsbEndpoint mmEndIn;  //输入Usb节点
    private UsbEndpoint mmEndOut;  //输出Usb节点

    /**
     * Set to true only by openPort once both endpoints are found, and cleared by closePort; the
     * write loops check it on every pass, so a closePort from another thread stops a write already
     * in progress.
     */
    private boolean isConn = false; //连接状态

    /**
     * Only stores the references and does no USB I/O.
     */
    public UsbPortManager(Context context, UsbDevice usbDevice, UsbManager usbManager) {
        mContext = context;
        this.usbDevice = usbDevice;
        this.usbManager = usbManager;
    }

    /**
     * 打开usb端口
     *
     * @return
     */
    @Override
    public boolean openPort() {
        int countInterface = usbDevice.getInterfaceCount();  //得到USB连接的接口数
        UsbInterface usbInterface = null;
        // 找不到打印机类(7)接口时沿用最后一个接口
        for (int i = 0; i < countInterface; i++) {
            usbInterface = usbDevice.getInterface(i); //接口，class表示的是设备的类型，7 为打印机类
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                break;
            }
        }
        if (usbInterface != null) {
            mmIntf = usbInterface;  //得到好的USB接口
            mmConnection = null;
            UsbDeviceConnection connection = usbManager.openDevice(usbDevice); //打开USB连接
            mmConnection = connection; //返回给成员
            // Passing true asks Android to detach any kernel driver holding the interface so that
            // this connection gets it exclusively.
            if (connection != null && connection.claimInterface(usbInterface, true)) { //声明独占此接口
                //通过USB连接及端点实例化，进行同步数据传输
                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                    UsbEndpoint localUsbEndpoint = usbInterface.getEndpoint(i); //得到USB端口连接点
                    // Only bulk endpoints are kept; if an interface has several in one direction,
                    // the last one found wins.
                    if (localUsbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) { //检查连接点是否用于大容量数据传输
                        if (localUsbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) { // 输出
                            mmEndOut = localUsbEndpoint;
                        } else if (localUsbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) { // 输入
                            mmEndIn = localUsbEndpoint;
                        }
                    }
                }
            }
        }
        // Both directions are required, so a device that has only a bulk OUT endpoint fails to
        // open even though writing uses only mmEndOut.
        if (mmEndOut == null || mmEndIn == null) {
            return false;
        }
        isConn = true; //是否连接
        return true;
    }

    @Override
    public int readData(byte[] buffer) throws IOException {
        int len;
        if (mmConnection != null) {
            // Blocks for up to 1000 ms and may return fewer bytes than buffer.length.
            len = mmConnection.bulkTransfer(mmEndIn, buffer, buffer.length, 1000); // 返回实际传输的数据非负值, -1 无数据或错误
            return len;
        } else {
            return -1;
        }
    }



    @Override
    public boolean writePDFToTsc(File pdfFile, int dpi) throws Exception {
        Bitmap[] bitmaps = PDFUtils.PDFToBitmap(pdfFile, dpi);
        if (bitmaps == null)
            return false;
        for (int i = 0; i < bitmaps.length; i++) {
            // Page size comes from pixel size divided by 8 with integer division, e.g. a 400×243
            // bitmap gives "SIZE 50 mm,30 mm".
            byte[] commandSize = ("SIZE " + bitmaps[i].getWidth() / 8 + " mm," + bitmaps[i].getHeight() / 8 + " mm\r\n").getBytes("GB18030");
            // Each page sends SIZE, GAP, CLS/DIRECTION, the image bytes and PRINT 1 as separate
            // writes, and the first failed write aborts the whole document.
            if (!writeDataImmediately(commandSize))
                return false;
            byte[] commandGap = "GAP 0 mm,0 mm\r\n".getBytes("GB18030");
            if (!writeDataImmediately(commandGap))
                return false;
            byte[] commandCls = "CLS\r\nDIRECTION 0,0\r\n".getBytes("GB18030");
            if (!writeDataImmediately(commandCls))
                return false;

            byte[] bitmapBytes = PDFUtils.drawTscPDF(bitmaps[i]);
            if (!writeDataImmediately(bitmapBytes))
                return false;

            byte[] commandPrint = "PRINT 1\r\n".getBytes("GB18030");
            if (!writeDataImmediately(commandPrint))
                return false;

            // True is returned only after the last page; falling out of the loop means the PDF
            // yielded zero pages.
            if (i == bitmaps.length - 1)
                return true;
        }
        return false;
    }

    @Override
    public boolean writePDFToEsc(File pdfFile, int dpi) throws Exception {
        Bitmap[] bitmaps = PDFUtils.PDFToBitmap(pdfFile, dpi);
        if (bitmaps == null)
            return false;
        // This two-byte sequence is sent once before all pages, not once per page.
        byte[] reset = new byte[2];
        reset[0] = 27;
        reset[1] = 0x40;
        if (!writeDataImmediately(reset))
            return false;
        for (int i = 0; i < bitmaps.length; i++) {
            byte[] bitmapBytes = PDFUtils.drawEscPDF(bitmaps[i]);
            if (!writeDataImmediately(bitmapBytes))
                return false;
            if (i == bitmaps.length - 1)
                return true;
        }
        return false;
    }

    @Override
    public boolean writeDataImmediately(byte[] bkpdata) throws IOException {  //直接写数据
        // Data goes out in 64-byte chunks, one bulkTransfer each, e.g. 150 bytes become transfers
        // of 64, 64 and 22.
        List<byte[]> listSend = PrinterTool.getListByteArray(bkpdata, 64);
        int j = 0;
        int num = 0;
        int total = 0;
        int fails = 0; //连续写失败次数
        while (j < listSend.size()) {
            num = mmConnection.bulkTransfer(mmEndOut, listSend.get(j), listSend.get(j).length, 1000); //连接输出节点  //返回实际传输的数据
            Log.e(TAG, "send result" + num);
            if (num > 0) {
                total += num;
                j++;
                // Resetting here makes MAX_FAILS count only consecutive failures, so a long job
                // with scattered errors still finishes.
                fails = 0;
            } else {
                Log.e(TAG, "send error");
                fails++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and abandons the rest of the
                    // data.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (!isConn || fails >= MAX_FAILS) { //打印机拔出或不再接收数据时放弃
                break;
            }
        }
        listSend.clear();
        // Success means every byte was counted as sent; an early break from the loop leaves total
        // short and gives false.
        if (total == bkpdata.length) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean writeDataImmediately(Vector<Byte> data) throws IOException {  //直接写数据
        // Same chunk-and-retry algorithm as the byte[] overload; afterwards it clears the caller's
        // Vector whether or not the write succeeded.
        byte[] bkpdata = PrinterTool.convertVectorByteToBytes(data);
        List<byte[]> listSend = PrinterTool.getListByteArray(bkpdata, 64);
        int j = 0;
        int num = 0;
        int total = 0;
        int fails = 0;
        while (j < listSend.size()) {
            num = mmConnection.bulkTransfer(mmEndOut, listSend.get(j), listSend.get(j).length, 1000);
            if (num > 0) {
                total += num;
                j++;
                fails = 0;
            } else {
                fails++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (!isConn || fails >= MAX_FAILS) {
                break;
            }
        }
        data.clear();
        listSend.clear();
        if (total == bkpdata.length) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 关闭usb端口
     *
     * @return
     */
    @Override
    public synchronized boolean closePort() {
        // Returns false when the port was never opened or is already closed; nulling usbDevice and
        // usbManager means openPort on this object will no longer work.
        if (usbManager != null) {
            usbManager = null;
        }
        isConn = false;
        if (usbDevice != null) {
            usbDevice = null;
        }
        if (mmIntf != null && mmConnection != null) {
            mmConnection.releaseInterface(mmIntf);
            mmConnection.close();
            mmConnection = null;
            mmIntf = null;
            mmEndIn = null;
            mmEndOut = null;
            return true;
        } else {
            return false;
        }
    }
}
