package drarolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs inside stubs/lan.sh under an X display. The window is made once, by main(), since network
 * keeps port 14675 bound (one test makes a second window to meet a taken port). The two devices
 * are the ones stubs/lan.sh starts. Picking and Connect run first, on the lists of the start; the
 * searches after them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class drarolin_2Test {
    private static final Path browserLog = Paths.get("/tmp/drarolin-browser.log");

    private static JComboBox ipbox;
    private static JTextField name;
    private static JTextField group;
    private static JButton search;
    private static JButton connect;

    // What the window shows right after the first search.
    private static List<String> startIps;
    private static String startName;
    private static String startGroup;

    @BeforeClass
    public static void start() throws Exception {
        drarolin_2.main(new String[0]);

        Container pane = ((drarolin_2) Frame.getFrames()[0]).getContentPane();
        Container p1 = (Container) pane.getComponent(0);
        Container p2 = (Container) pane.getComponent(1);

        ipbox = (JComboBox) p1.getComponent(1);
        name = (JTextField) p1.getComponent(3);
        group = (JTextField) p1.getComponent(5);
        search = (JButton) p2.getComponent(0);
        connect = (JButton) p2.getComponent(1);

        startIps = ips();
        startName = name.getText();
        startGroup = group.getText();
    }

    @Test
    public void startListsEachDeviceOnceWithTheFirstShown() {
        List<String> ips = new ArrayList<>(startIps);
        ips.sort(null);
        assertEquals(Arrays.asList("10.77.0.11", "10.77.0.12"), ips);

        if (startIps.get(0).equals("10.77.0.11"))
            assertEquals("dev-alpha lab", startName + " " + startGroup);
        else
            assertEquals("dev-beta office", startName + " " + startGroup);
    }

    @Test
    public void startOpensWhenThePortIsTaken() {
        // The window made by main() holds port 14675, so this one gets no socket.
        drarolin_2 second = new drarolin_2();
        Container p1 = (Container) second.getContentPane().getComponent(0);
        assertEquals("0.0.0.0", ((JComboBox) p1.getComponent(1)).getSelectedItem());
        second.dispose();
    }

    @Test
    public void searchReadsAddressBytesUnsigned() throws Exception {
        queue(reply(new byte[] {10, 77, 0, (byte) 200}, 1));
        press(search);

        List<String> ips = ips();
        assertTrue(ips.toString(), ips.containsAll(Arrays.asList("10.77.0.200", "10.77.0.11", "10.77.0.12")));
    }

    @Test
    public void searchIgnoresZeroAddressAndNonReplies() throws Exception {
        queue(reply(new byte[] {0, 0, 0, 0}, 1));
        queue(reply(new byte[] {10, 77, 0, 99}, 2));
        press(search);

        List<String> ips = ips();
        ips.sort(null);
        assertEquals(Arrays.asList("10.77.0.11", "10.77.0.12"), ips);
        assertTrue(connect.isEnabled());
    }

    @Test
    public void pickingAnAddressShowsItsHostAndGroup() throws Exception {
        SwingUtilities.invokeAndWait(() -> ipbox.setSelectedItem("10.77.0.12"));
        assertEquals("dev-beta office", name.getText() + " " + group.getText());

        SwingUtilities.invokeAndWait(() -> ipbox.setSelectedItem("10.77.0.11"));
        assertEquals("dev-alpha lab", name.getText() + " " + group.getText());
    }

    @Test
    public void connectOpensThePickedDevice() throws Exception {
        Files.deleteIfExists(browserLog);
        SwingUtilities.invokeAndWait(() -> ipbox.setSelectedItem("10.77.0.12"));
        press(connect);

        for (int i = 0; i < 50 && !Files.exists(browserLog); i++)
            Thread.sleep(100);
        assertEquals(Arrays.asList("http://10.77.0.12/"), Files.readAllLines(browserLog));
    }

    private static List<String> ips() {
        List<String> ips = new ArrayList<>();
        for (int i = 0; i < ipbox.getItemCount(); i++)
            ips.add(ipbox.getItemAt(i).toString());
        return ips;
    }

    private static void press(JButton button) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
    }

    // A 72-byte packet with byte 0 = 1, the given byte 2 and address, host "queued", group "test".
    private static byte[] reply(byte[] addr, int kind) {
        byte[] b = new byte[72];
        b[0] = 0x01;
        b[2] = (byte) kind;
        System.arraycopy(addr, 0, b, 4, 4);
        System.arraycopy("queued".getBytes(), 0, b, 8, 6);
        System.arraycopy("test".getBytes(), 0, b, 24, 4);
        return b;
    }

    // Sends a packet to the program's port on this host, where it waits until Search reads it.
    private static void queue(byte[] b) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b, 72, InetAddress.getLoopbackAddress(), 14675));
        }
    }
}
