package drarolin;

import javax.swing.JFrame;

/**
 * Base of the main window: a titled JFrame, and closing the window ends the program.
 */
public class frame extends JFrame {
    public frame() {
        super("drarolin");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
}
