/*
 * A small window edits one of three sample settings of a DAQ list entry in a single text field. It
 * writes both the sample and the time form back to the DAQChannelParams. The field is filled from
 * the parameters on open; OK parses it, stores it, closes the window and then calls the owner's
 * update_property.
 */
package daq;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Edits the start (what 1), length (2) or increment (3) of a DAQ list entry: a number of samples,
 * or T and a time; empty for unset. OK writes it to the parameters and hands them back to the
 * list (DAQListPanel.update_property).
 */
public class ChanParamSetter extends JFrame {

    /**
     * Indexed by what, so what must be 1 to 3; index 0 is unused.
     */
    private static final String[] WHAT = {"", "start", "length", "increment"};

    final JTextField value = new JTextField(8);

    public ChanParamSetter(DAQChannelParams p, int what, DAQListPanel owner) {
        super("Spectrum " + WHAT[what] + ": " + p.name);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Any what other than 1 or 2 reads and writes the increment.
        int n = what == 1 ? p.start : what == 2 ? p.length : p.inc;
        float t = what == 1 ? p.tstart : what == 2 ? p.tlength : p.tinc;
        // A set time wins over a sample count: tstart 0.5 shows "T0.5", start 100 with tstart -1
        // shows "100", and both -1 show an empty field.
        value.setText(t != -1f ? "T" + t : n != -1 ? Integer.toString(n) : "");
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            String s = value.getText().trim();
            int ni = -1;
            float ti = -1f;
            try {
                // Only a capital T marks a time; "t0.5" fails to parse as an integer and is
                // rejected.
                if (s.startsWith("T")) {
                    ti = Float.parseFloat(s.substring(1));
                } else if (!s.isEmpty()) {
                    ni = Integer.parseInt(s);
                }
            } catch (NumberFormatException ex) {
                value.selectAll();
                return;
            }
            // Both forms are written, the unused one as -1, so entering a time clears the count
            // and an empty field unsets both.
            if (what == 1) {
                p.start = ni;
                p.tstart = ti;
            } else if (what == 2) {
                p.length = ni;
                p.tlength = ti;
            } else {
                p.inc = ni;
                p.tinc = ti;
            }
            dispose();
            owner.update_property(p);
        });
        getContentPane().setLayout(new FlowLayout());
        getContentPane().add(new JLabel(WHAT[what] + " (samples, or T and a time):"));
        getContentPane().add(value);
        getContentPane().add(ok);
        // Enter in the field presses OK.
        getRootPane().setDefaultButton(ok);
        pack();
    }
}
