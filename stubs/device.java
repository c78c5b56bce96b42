/**
 * Stand-in for a device on the LAN, run as one source file: java stubs/device.java HOST GROUP
 *
 * Listens on UDP port 14675 and answers each 72-byte discovery request (byte 0 = 1, byte 2 = 0)
 * with a reply to the address and port that asked: the request with byte 2 = 1, bytes 4 to 7 this
 * device's IPv4 address, bytes 8 to 23 HOST and bytes 24 to 39 GROUP.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class device {
    public static void main(String[] args) throws Exception {
        byte[] addr = null;

        // The first IPv4 address of an up, non-loopback interface is this device's.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (ni.isUp() && !ni.isLoopback())
                for (InetAddress ia : Collections.list(ni.getInetAddresses()))
                    if (ia instanceof Inet4Address && addr == null)
                        addr = ia.getAddress();
        if (addr == null)
            throw new Exception("No IPv4 address");

        DatagramSocket ds = new DatagramSocket(14675);
        byte[] buf = new byte[72];
        DatagramPacket packet = new DatagramPacket(buf, 72);

        while (true) {
            packet.setLength(72);
            ds.receive(packet);

            if (packet.getLength() != 72 || buf[0] != 0x01 || buf[2] != 0x00)
                continue;

            byte[] reply = buf.clone();
            reply[2] = 0x01;
            System.arraycopy(addr, 0, reply, 4, 4);
            put(reply, 8, args[0]);
            put(reply, 24, args[1]);
            ds.send(new DatagramPacket(reply, 72, packet.getSocketAddress()));
        }
    }

    // Writes text into a 16-byte field, padded with NULs and cut at 16 bytes.
    private static void put(byte[] reply, int at, String text) {
        byte[] b = text.getBytes();
        for (int i = 0; i < 16; i++)
            reply[at + i] = i < b.length ? b[i] : 0x00;
    }
}
