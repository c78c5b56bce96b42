/*
 * Wraps one UDP socket used both to broadcast a 72-byte request and to read 72-byte replies on the
 * same port. The constructor picks a network interface and its IPv4 address, then binds the
 * socket. `request` sends a broadcast, and each `getresponse` call blocks up to 400 ms for the
 * next non-request packet. `getBuf` then exposes that packet's bytes.
 */
package drarolin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class network {
    private byte[] buf;
    private byte[] bufr;

    private DatagramPacket packet;
    private DatagramPacket packetr;

    private DatagramSocket ds;

    private NetworkInterface ni;

    private Inet4Address iaddr;

    public network() {
        // Set when any up, non-loopback interface is point-to-point; it decides how the socket is
        // bound.
        int PPPoE_flag = 0;

        buf = new byte[72];
        bufr = new byte[72];

        packet = new DatagramPacket(buf, 72);
        packetr = new DatagramPacket(bufr, 72);

        try {
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface ni_temp = (NetworkInterface) interfaces.nextElement();

                if (!ni_temp.isLoopback() && ni_temp.isUp()) {
                    if (ni_temp.isPointToPoint())
                        PPPoE_flag = 1;
                    else {
                        // Each qualifying interface overwrites `ni`, so the last one enumerated is
                        // kept.
                        ni = ni_temp;
                        System.out.println(ni);
                    }
                }
            }
        }
        catch (Exception ex) {
            System.out.println(ex);
        }

        try {
            // If no interface qualified, `ni` is null. The resulting exception is printed, and
            // `iaddr` stays null.
            Enumeration inetaddrs = ni.getInetAddresses();

            while (inetaddrs.hasMoreElements()) {
                InetAddress iaddr_temp = (InetAddress) inetaddrs.nextElement();

                if (!(iaddr_temp instanceof Inet6Address)) {
                    iaddr = (Inet4Address) iaddr_temp;
                    break;
                }
            }
        }
        catch (Exception ex) {
            System.out.println(ex);
        }

        try {
            // With a point-to-point link present, bind to the chosen interface's address
            if (PPPoE_flag != 0)
                ds = new DatagramSocket(14675, iaddr);
            else
                ds = new DatagramSocket(14675); 

            ds.setBroadcast(true);

            // The send packet wraps `buf`, so whatever `request` writes into `buf` is what gets
            // broadcast to this port.
            packet.setAddress(InetAddress.getByName("255.255.255.255"));
            packet.setPort(14675);
        }
        catch (Exception ex) {
            System.out.println(ex);
        }
    }

    public boolean request() {
        for (int i = 0; i < buf.length; i++)
            buf[i] = 0x00;

        // Byte 0 equal to 1 with byte 2 equal to 0 marks a request. All other bytes are zero.
        buf[0] = 0x01;
        buf[2] = 0x00;

        // With no socket (the constructor could not bind, e.g. the port is taken) nothing is sent.
        if (ds == null)
            return false;

        try {
            ds.setSoTimeout(400);
            ds.send(packet);
        }
        catch (IOException ex) {
            System.out.println(ex);
            return false;
        }

        return true;
    }

    /**
     * Callers reach this only after `request` returned `true`, which needs a bound socket. A
     * timeout throws `SocketTimeoutException`, which is an `IOException`, so it returns `false`.
     */
    public boolean getresponse() {
        try {
            ds.setSoTimeout(400);

            // Skip request packets (our own broadcasts)
            do  {
                // Broadcasts come back to the sending socket, so request-marked packets are
                // skipped. The timeout applies to each receive separately.
                ds.receive(packetr);
            } while (bufr[0] == 0x01 && bufr[2] == 0x00);
        }
        catch (IOException ex) {
            System.out.println(ex);
            return false;
        }

        return true;
    }

    /**
     * Returns the live receive buffer, not a copy, so its contents change on the next receive.
     */
    public byte[] getBuf() { return bufr; }
}
