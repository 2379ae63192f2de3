/*
 * Connects to a printer over TCP and adapts the socket to the PortManager calls. openPort
 * connects, start launches a listener thread that queues each chunk the printer sends, readData
 * hands those chunks out, and writeDataImmediately writes straight to the socket. start does
 * nothing unless openPort has succeeded first. The socket field is shared by callers and the
 * listener thread. When the listener sees the stream end or fail, it closes the port, and it sends
 * an IPConnect broadcast, limited to the app's own package, only if it was the one that closed it.
 */
package com.quanovex.gprintnew;

import android.content.Context;
import android.content.Intent;

import com.gprinter.io.PortManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * 网络打印机端口: TCP 连接 ip:port
 * start() 之后由监听线程读取打印机返回的数据, 打印机断开时关闭端口并发送 IPConnect 广播
 */
public class IpPort extends PortManager {
    private static final int CONNECT_TIMEOUT = 4000;   //连接超时 ms
    private final Context mContext;
    private final String ip;
    private final int port;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private final LinkedBlockingDeque<byte[]> replies = new LinkedBlockingDeque<>();   //打印机返回的数据

    public IpPort(Context context, String ip, int port) {
        mContext = context;
        this.ip = ip;
        this.port = port;
    }

    @Override
    public boolean openPort() {
        // The socket is kept in a local until both streams are obtained, so on a failed connect
        // the fields keep their previous values and the method returns false.
        Socket mSocket = new Socket();
        try {
            mSocket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            // The one-second read timeout wakes the listener's blocking read every second, so it
            // can recheck whether this socket is still the current one.
            mSocket.setSoTimeout(1000);
            inputStream = mSocket.getInputStream();
            outputStream = mSocket.getOutputStream();
            // socket is assigned last, so getConnectStatus turns true only once both streams are
            // in place.
            socket = mSocket;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 监听连接: 读取打印机返回的数据, 连接断开时关闭端口并通知模块
     */
    public void start() {
        // The socket and stream are captured once, so this listener keeps reading the connection
        // it was started for even if the fields change later.
        final Socket mSocket = socket;
        final InputStream in = inputStream;
        if (mSocket == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                // Loops while the field still holds this listener's socket. closePort sets it to
                // null, and a later openPort replaces it; either ends the loop at the next timeout
                // or read error.
                while (socket == mSocket) {
                    try {
                        int len = in.read(buffer);
                        if (len < 0) {
                            break;
                        }
                        // The bytes are copied because buffer is reused by the next read.
                        replies.add(Arrays.copyOf(buffer, len));
                    } catch (SocketTimeoutException e) {
                        // 暂无数据, 继续监听
                    } catch (IOException e) {
                        break;
                    }
                }
                if (closePort()) {
                    Intent intent = new Intent("IPConnect");
                    intent.putExtra("printId", ip + port);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);
                }
            }
        }).start();
    }

    /**
     * 等待约一秒, 没有数据时返回 0
     */
    @Override
    public int readData(byte[] buffer) throws IOException {
        // Returns -1 only when the port is closed and nothing is queued. Chunks received before a
        // close are still handed out first.
        if (socket == null && replies.isEmpty()) {
            return -1;
        }
        byte[] data;
        try {
            data = replies.poll(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it; the read just reports
            // no data.
            Thread.currentThread().interrupt();
            return 0;
        }
        if (data == null) {
            return 0;
        }
        int len = Math.min(data.length, buffer.length);
        System.arraycopy(data, 0, buffer, 0, len);
        // A chunk larger than buffer is split. For example, 1024 queued bytes read into a 100-byte
        // buffer return 100, and the other 924 go back to the front, so order is kept.
        if (len < data.length) {
            replies.addFirst(Arrays.copyOfRange(data, len, data.length));
        }
        return len;
    }

    @Override
    public boolean writeDataImmediately(byte[] data) throws IOException {
        OutputStream out = outputStream;
        if (out == null) {
            return false;
        }
        out.write(data);
        out.flush();
        return true;
    }

    @Override
    public synchronized boolean closePort() {
        if (socket == null) {
            return false;
        }
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
        inputStream = null;
        outputStream = null;
        return true;
    }

    @Override
    public boolean getConnectStatus() {
        return socket != null;
    }
}
