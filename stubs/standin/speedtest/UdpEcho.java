// Stand-in for the speed test's UDP echo server (port 15001), written from the app's UDPTester/UDPClient
// for local runs and tests; not the real server.
package standin.speedtest;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends every datagram back, byte for byte, to the address and port it came from.
 *
 * Binds 127.0.0.1:PORT, not the wildcard: the app's UDPClient binds deviceIP:PORT with the same port
 * number, so the two sockets must differ by address. Whatever local address the client binds, Linux
 * routes its datagrams for 127.0.0.1 over lo, and the echo back to that local address too.
 *
 * In process: UdpEcho.start(port), echoed().
 */
public class UdpEcho {

    private final DatagramSocket socket;
    private final Thread thread;
    private final AtomicInteger echoed = new AtomicInteger();

    private UdpEcho(int port) throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        thread = new Thread(this::run, "UdpEcho:" + socket.getLocalPort());
        thread.setDaemon(true);
    }

    public static UdpEcho start(int port) throws SocketException {
        UdpEcho echo = new UdpEcho(port);
        echo.thread.start();
        return echo;
    }

    private void run() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                socket.send(new DatagramPacket(in.getData(), in.getLength(), in.getSocketAddress()));
                echoed.incrementAndGet();
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("UdpEcho: " + e);
                }
            }
        }
    }

    /** Datagrams sent back so far. */
    public int echoed() {
        return echoed.get();
    }
}
