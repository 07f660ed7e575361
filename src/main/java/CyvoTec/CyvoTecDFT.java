/*
 * Gives a plot the DFT plot type and a DOOCSDataContainerDFT for each channel it gets. It also
 * puts a small transparent "Hanning" check box at the top right corner. The check box is a public
 * field, so the code that builds the spectrum can read its state.
 */
package CyvoTec;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JCheckBox;

/**
 * DFT plot: each channel shows the magnitude spectrum of a waveform over the frequency; the check
 * box in the upper right corner applies a Hann window to the samples first.
 */
public class CyvoTecDFT extends CyvoTec {

    public JCheckBox checkBoxHanningWindow = new JCheckBox("Hanning");

    public CyvoTecDFT() {
        plotType = PlotType.PLOTDFT;
        checkBoxHanningWindow.setOpaque(false);
        checkBoxHanningWindow.setFont(new Font("Arial", Font.PLAIN, 10));
        add(checkBoxHanningWindow);
    }

    @Override
    public void doLayout() {
        // Only the check box is placed here. Its preferred size keeps the label readable, and the
        // x of width minus box width pins it to the right edge: a 60-pixel box in a 400-pixel plot
        // sits at x 340.
        Dimension d = checkBoxHanningWindow.getPreferredSize();
        checkBoxHanningWindow.setBounds(getWidth() - d.width, 0, d.width, d.height);
    }

    @Override
    DOOCSDataContainer createDataContainer(DOOCSChannel ch) {
        return new DOOCSDataContainerDFT(ch);
    }
}
