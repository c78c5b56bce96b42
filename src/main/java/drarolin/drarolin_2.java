package drarolin;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class drarolin_2 extends frame implements ActionListener {
    private JButton jbtSearch = new JButton("Search");
    private JButton jbtConnect = new JButton("Connect");
    /**
     * Holds the host names, index-aligned with `ipbox`; it is filled and read but never added to a
     * panel.
     */
    private JComboBox ipbox;
    private JComboBox namebox;
    private JComboBox groupbox;
    private JTextField name;
    private JTextField group;

    private JPanel p1 = new JPanel();
    private JPanel p2 = new JPanel();

    /**
     * Opens the broadcast socket as the window is built, so the discovery pass in the constructor
     * can use it at once.
     */
    private network net = new network();

    /**
     * Refers to the receive buffer that `network` reuses, so its bytes are only valid until the
     * next `getresponse` call.
     */
    private byte[] buf;

    public drarolin_2() {
        // Set Layout
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(p1, BorderLayout.CENTER);
        getContentPane().add(p2, BorderLayout.SOUTH);

        ipbox = new JComboBox();
        ipbox.setMaximumRowCount(6);
        // Placeholder address shown until a reply adds a real one.
        ipbox.addItem("0.0.0.0");
        namebox = new JComboBox();
        name = new JTextField("Unknown", 12);
        name.setEditable(false);
        groupbox = new JComboBox();
        group = new JTextField("Unknown", 12);
        group.setEditable(false);

        p1.setLayout(new FlowLayout());
        p1.add(new Label("IP :"));
        p1.add(ipbox);
        p1.add(new Label("|  Host :"));
        p1.add(name);
        p1.add(new Label("|  Group :"));
        p1.add(group);

        // Layout Search, Connect
        p2.setLayout(new FlowLayout());
        p2.add(jbtSearch);
        p2.add(jbtConnect);

        // Register listener
        ipbox.addActionListener(this);
        jbtSearch.addActionListener(this);
        jbtConnect.addActionListener(this);

        // `i` counts broadcast rounds and `j` marks whether the lists have been cleared. `j` is
        // never reset, so the lists are cleared only after the first successful request, and
        // replies from later rounds add to them.
        int i = 0;
        int j = 0;

        while (i < 5) {
            // A `false` result still uses up a round, so a failed socket ends the loop after five
            // tries without blocking.
            if (net.request()) {
                while (true) {
                    if (j == 0) {
                        j++;

                        ipbox.removeAllItems();
                        namebox.removeAllItems();
                        groupbox.removeAllItems();

                        jbtConnect.setEnabled(false);
                    }
                    else {
                        // Returns `false` once no reply arrives within the socket timeout, which
                        // ends this round's draining loop.
                        if (net.getresponse())
                            setInfo();
                        else
                            break;
                    }
                }

                i++;

                if (i >= 5) {
                    // The lists are checked only after the fifth round. If any list is still
                    // empty, all three are reset to the placeholder entries and Connect stays
                    // disabled.
                    if (i == 5) {
                        if (ipbox.getItemCount() == 0
                        || namebox.getItemCount() == 0
                        || groupbox.getItemCount() == 0) {
                            ipbox.removeAllItems();
                            ipbox.addItem("0.0.0.0");
                            namebox.removeAllItems();
                            namebox.addItem("Not Found!");
                            groupbox.removeAllItems();
                            groupbox.addItem("Not Found!");

                            name.setText(namebox.getItemAt(0).toString());
                            group.setText(groupbox.getItemAt(0).toString());

                            jbtConnect.setEnabled(false);
                        }
                    }
                }
            }
            else
                i++;
        }
    }

    public static void main(String[] args) {
        drarolin_2 drarolin1 = new drarolin_2();
        drarolin1.pack();
        drarolin1.setVisible(true);
    }

    /**
     * A single listener serves all three controls and branches on the event source.
     */
    public void actionPerformed(ActionEvent e) {
        int i;
        int j;

        // Repeats the constructor's discovery pass, so a new search replaces the earlier results.
        if (e.getSource() == jbtSearch) {
            i = 0;
            j = 0;

            while (i < 5) {
                if (net.request()) {
                    while (true) {
                        if (j == 0) {
                            j++;

                            ipbox.removeAllItems();
                            namebox.removeAllItems();
                            groupbox.removeAllItems();

                            jbtConnect.setEnabled(false);
                        }
                        else {
                            if (net.getresponse()) {
                                // connect check REQUEST and RESPONSE
                                setInfo();
                            }
                            else
                                break;
                        }
                    }

                    i++;

                    if (i >= 5) {
                        if (i == 5) {
                            if (ipbox.getItemCount() == 0
                            || namebox.getItemCount() == 0
                            || groupbox.getItemCount() == 0) {
                                ipbox.removeAllItems();
                                ipbox.addItem("0.0.0.0");
                                namebox.removeAllItems();
                                namebox.addItem("Not Found!");
                                groupbox.removeAllItems();
                                groupbox.addItem("Not Found!");

                                name.setText(namebox.getItemAt(0).toString());
                                group.setText(groupbox.getItemAt(0).toString());

                                jbtConnect.setEnabled(false);
                            }
                        }
                    }
                }
                else
                    i++;
            }
        }

        if (e.getSource() == ipbox) {
            i = ipbox.getSelectedIndex();

            // Checks that `namebox` is long enough for this index. `setInfo` adds to `ipbox`
            // before `namebox`, and a selection event can fire between the two.
            if (i >= 0 && namebox.getItemCount() >= i + 1) {
                name.setText(namebox.getItemAt(i).toString());
                group.setText(groupbox.getItemAt(i).toString());
            }
        }

        if (e.getSource() == jbtConnect) {
            try {
                // Every failure here is caught and printed, including a missing browser or a
                // failed process start, so a Connect click never throws out of the listener.
                String osName = System.getProperty("os.name");

                if (osName.startsWith("Mac OS")) {
                    Class fileMgr = Class.forName("com.apple.eio.FileManager");
                    Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] {String.class});
                    openURL.invoke(null, new Object[] {"http://" + ipbox.getSelectedItem() + "/"});
                }
                else if (osName.startsWith("Windows"))
                    Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://"
                    + ipbox.getSelectedItem() + "/");
                else {
                    // Candidates are tried in this order, and the first one for which `which`
                    // exits with status 0 is used.
                    String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
                    String browser = null;

                    for (int count = 0; count < browsers.length && browser == null; count++)
                        if (Runtime.getRuntime().exec(new String[] {"which", browsers[count]}).waitFor() == 0)
                            browser = browsers[count];
                    if (browser == null)
                        throw new Exception("Could not find web browser");
                    else
                        Runtime.getRuntime().exec(new String[] {browser, "http://" + ipbox.getSelectedItem() + "/"});
                }
            }
            catch (Exception ex) {
                System.out.println(ex);
            }
        }
    }

    /**
     * Parses one reply from the shared receive buffer. It adds an entry only when the reply is a
     * response carrying a non-zero address that is not already listed.
     */
    public void setInfo() {
        buf = net.getBuf();

        // Byte 0 equal to 1 with byte 2 equal to 1 marks a response. `network` uses the same byte
        // 0 with byte 2 equal to 0 for requests.
        if (buf[0] == 0x01 && buf[2] == 0x01) {
            // Java bytes are signed, so each address octet is widened and shifted into the range
            // 0–255. For example, a raw byte of -64 becomes 192.
            short a = buf[4];

            if (a < 0)
                a += 256;

            short b = buf[5];

            if (b < 0)
                b += 256;

            short c = buf[6];

            if (c < 0)
                c += 256;

            short d = buf[7];

            if (d < 0)
                d += 256;

            // An all-zero address is ignored, so the reply adds nothing.
            if (a != 0 || b != 0 || c!= 0 || d !=0) {
                String ip_s = Short.toString(a)
                                + "." + Short.toString(b)
                                + "." + Short.toString(c)
                                + "." + Short.toString(d);

                // A reply whose address is already listed is dropped before anything is added,
                // which keeps the three lists the same length.
                int count = ipbox.getItemCount();
                for (int i = 0; i < count; i++) {
                    String item = ipbox.getItemAt(i).toString();

                    if (item.equals(ip_s))
                        return;
                }

                ipbox.addItem(ip_s);

                // Bytes 8–23 hold the host name and bytes 24–39 hold the group. Both use the
                // platform default charset, and surrounding whitespace is trimmed.
                namebox.addItem(new String(buf, 8, 16).trim());
                groupbox.addItem(new String(buf, 24, 16).trim());

                // The text fields always show the first entry, not the newest one.
                name.setText(namebox.getItemAt(0).toString());
                group.setText(groupbox.getItemAt(0).toString());

                jbtConnect.setEnabled(true);
            }
        }
    }
}
