/*
 * Label that shows a formatted running total and paints an XOR wiper block whose position cycles
 * across the label each time the total passes another multiple of wrapAt.
 */
package com.melvanix.pqswing.util.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JLabel;

public class WrappingWiperLabel extends JLabel {

    public WrappingWiperLabel(String formatPattern, double wrapEvery) {
        this.wrapAt = wrapEvery;
        kbFormatter = new DecimalFormat(formatPattern);
        setText(kbFormatter.format(0L));
    }

    public double wiperPosition = 0.0;
    public double wiperSizeRatio = 0.15;
    public Color xorColor = Color.white;

    private NumberFormat kbFormatter;
    private double wrapAt;


    public void setProgress(double total) {
        // E.g. wrapAt 1000 and total 2500 give position 0.5, the middle of the travel.
        wiperPosition  = (total % wrapAt)/wrapAt;
        setText(kbFormatter.format(total));
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        Insets insets = getInsets();

        Dimension d = getSize();
        double width = d.getWidth() - insets.left - insets.right;
        int wiperWidth = (int)Math.floor(width*wiperSizeRatio);
        // The wiper travels over the inner width minus its own width so it stays inside; at 200
        // px, ratio 0.15 and position 0.5 it is 30 px wide starting at 85.
        int wiperPos = (int)Math.floor(wiperPosition * (width - wiperWidth));

        g.setXORMode(xorColor);
        g.fillRect(insets.left + wiperPos, insets.top,  wiperWidth, (int)(d.getHeight() - insets.top - insets.bottom));

    }

}
