/*
 * Stands in for a network (Ethernet/Wi-Fi) receipt and label printer: listens on 127.0.0.1:<port>,
 * appends every byte it receives to <file>, prints per connection how many bytes came, and answers
 * the ESC/POS real-time status request DLE EOT n with one status byte: online, no error.
 *
 * java stubs/NetworkPrinter.java <port> <file>
 */

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NetworkPrinter {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String file = args[1];
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("printer listening on 127.0.0.1:" + port + ", writing to " + file);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, file)).start();
            }
        }
    }

    private static void serve(Socket socket, String file) {
        long count = 0;
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            byte[] buffer = new byte[8192];
            int previous = -1;
            int beforePrevious = -1;
            int len;
            while ((len = in.read(buffer)) > 0) {
                synchronized (NetworkPrinter.class) {
                    try (FileOutputStream received = new FileOutputStream(file, true)) {
                        received.write(buffer, 0, len);
                    }
                }
                count += len;
                for (int i = 0; i < len; i++) {
                    int b = buffer[i] & 0xFF;
                    if (beforePrevious == 0x10 && previous == 0x04 && b >= 1 && b <= 4) {
                        // n = 1: printer status (0x16 = online); n = 2..4: offline, error, paper (0x12 = no fault)
                        out.write(b == 1 ? 0x16 : 0x12);
                        out.flush();
                    }
                    beforePrevious = previous;
                    previous = b;
                }
            }
        } catch (IOException e) {
            System.out.println("connection error: " + e.getMessage());
        }
        System.out.println("connection " + socket.getRemoteSocketAddress() + " closed: " + count + " bytes received");
    }
}
