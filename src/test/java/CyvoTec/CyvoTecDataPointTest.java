/*
 * Checks drawSection for three line styles by painting one section and sampling pixels on it and
 * below it.
 */
package CyvoTec;

import static org.junit.jupiter.api.Assertions.*;

import CyvoTec.utils.StyleComboBox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class CyvoTecDataPointTest {

    /**
     * Paints in white on a black image, so a drawn pixel reads -1 (opaque white) and an untouched
     * one does not.
     */
    static BufferedImage section(DOOCSChannel.LineStyle style) {
        BufferedImage img = new BufferedImage(40, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        // from (10,50) to (30,20), base at 90
        CyvoTecDataPoint.drawSection(g, 10, 50, 30, 20, 90, false, style, DOOCSChannel.Marks.None);
        return img;
    }

    @Test
    void lineStylesDrawSectionsBarsAndAreas() {
        StyleComboBox box = new StyleComboBox();   // finds its icons
        box.setSelectedIndex(3);
        BufferedImage bar = section(box.getStyle());
        // (20,35) is the midpoint of the section itself, and (20,70) lies between the section and
        // the base at 90.
        assertEquals(-1, bar.getRGB(30, 60));
        assertNotEquals(-1, bar.getRGB(20, 35));
        BufferedImage line = section(DOOCSChannel.LineStyle.Line);
        assertEquals(-1, line.getRGB(20, 35));
        assertNotEquals(-1, line.getRGB(20, 70));
        assertEquals(-1, section(DOOCSChannel.LineStyle.LineFilled).getRGB(20, 70));
    }
}
