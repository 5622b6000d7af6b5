/*
 * Draws a circular phasor dial: paintComponent lays out a square dial centred in the panel, draws
 * the title, four corner labels and optional footer, then the white dial, radial grid spokes and
 * one thick line per SinglePhasorModel. Each model holds an x/y vector scaled by its own
 * full-scale value, so a vector whose magnitude equals full scale reaches the dial's edge. Models
 * and text fields are public and are read on every paint.
 */
package com.melvanix.pqswing.util.swing;

import com.melvanix.util.math.Complex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class PhasorChart extends JPanel {

    public PhasorChart() {
        this("");
    }

    public PhasorChart(String title) {
        this.title = title;
        setOpaque(false);
    }

    public PhasorChart(String title, SinglePhasorModel[] models) {
        this(title);
        this.phasorModels = models;
    }

    public void setGrid(double gridIncrement) {
        this.gridIncrement = gridIncrement;
        invalidate();
    }

    // public settings (may be visual)
    public String title = "";
    public String topLeftTitle = "";
    public String topRightTitle = "";
    public String bottomLeftTitle = "";
    public String bottomRightTitle = "";
    public String footer = "";

    public Font titleFont = new Font("Sans Serif", Font.PLAIN, 10);
    public Color gridColor = Color.lightGray;

    public SinglePhasorModel[] phasorModels = null;

    private double gridIncrement = Math.PI/3.0;
    private BasicStroke phasorStroke = new BasicStroke( 4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);


    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        FontMetrics fm = g.getFontMetrics(titleFont);

        Dimension d = this.getSize();

        // Reserves 1.5 text lines above the dial for the title, e.g. 200 px high with a 14 px font
        // leaves 179. A non-empty footer reserves one more line below the dial.
        int heightForChart =  (int)(d.getHeight()  - (footer.isEmpty() ? 1.5 : 2.5)*fm.getHeight());
        // Side is the smaller of the free height and the width, minus one so the outline fits;
        // e.g. a 300x200 panel with a 14 px font and no footer leaves 179 free, giving side 178.
        int side = (int)Math.min( heightForChart  , d.getWidth()) - 1;
        int middleX = (int)((d.getWidth()/2.0));
        int middleY = fm.getHeight() + heightForChart/2;
        // The offsets centre the dial along whichever axis has spare room; in the 300x200 example
        // offsetX is (300-179)/2 = 60 and offsetY is just the 14 px title line.
        int offsetY = fm.getHeight()+ (int)Math.max(0.0, (heightForChart - d.getWidth())/2.0);
        int offsetX = (int)Math.max(0.0, (d.getWidth() - heightForChart)/2.0);

        // titles
        g.setFont(titleFont);
        g.setColor(Color.black);
        g.drawString(title, offsetX + (side - fm.stringWidth(title))/2, offsetY - fm.getHeight()/2);

        g.drawString(topLeftTitle, 0, offsetY + fm.getHeight());
        g.drawString(topRightTitle, 2*offsetX + side - fm.stringWidth(topRightTitle), offsetY + fm.getHeight());
        g.drawString(bottomLeftTitle, 0, offsetY + side);
        g.drawString(bottomRightTitle, 2*offsetX + side - fm.stringWidth(bottomRightTitle), offsetY + side);

        g.setFont(titleFont);
        g.setColor(Color.black);
        g.drawString(footer, offsetX + (side - fm.stringWidth(footer))/2, (int)(d.getHeight() - fm.getDescent()));

        g.setColor(Color.white);
        g.fillOval(offsetX, offsetY,side,side);

        g.setColor(Color.black);
        g.drawArc(offsetX, offsetY,side,side,0,360);


        paintGrid(g, middleX, middleY, side/2);
        Graphics2D g2d = (Graphics2D)g;
        g2d.setStroke(phasorStroke);
        // With no models only the dial and grid are drawn; models paint in array order, so later
        // ones overlap earlier ones.
        if(phasorModels != null){
            for(int p = 0; p < phasorModels.length; p++) {
                phasorModels[p].drawPhasor(g2d, middleX, middleY, side/2);
            }
        }


    }

    private void paintGrid(Graphics g, int x, int y, int radius) {
        g.setColor(gridColor);

        // Spokes start at angle 0 and step by gridIncrement radians; the default pi/3 gives one
        // spoke every 60 degrees.
        for(double a = 0; a < 2*Math.PI; a += gridIncrement) {
            int dX = (int)(radius * Math.cos(a));
            int dY = (int)(radius * Math.sin(a));
            g.drawLine(x, y, x + dX, y + dY);
        }
    }
    public static class SinglePhasorModel {

        public SinglePhasorModel(double fullScale, Color col) {
            setFullScale(fullScale);
            this.color = col;
        }

        public double getMag() {
            return Math.sqrt(x*x + y*y);
        }

        public void set(Complex c) {
            x = c.getReal();
            y = c.getImaginary();
        }

        public void setXY(double x, double y) {
            this.x = x;
            this.y = y;
        }

        private double x = 0.0;
        private double y = 0.0;

        private double fullScale;
        private Color color;

        public void setFullScale(double fs){ fullScale = fs; }

        public void drawPhasor(Graphics2D g, int middleX, int middleY, int maxRadius) {
            // Scales so that a value equal to fullScale reaches maxRadius; e.g. fullScale 100,
            // radius 89 and x 50 give dX 44 after truncation.
            int dX = (int)(x * maxRadius/fullScale);
            int dY = (int)(y * maxRadius/fullScale);
            g.setColor(color);
            // Screen y grows downward, so dY is subtracted to make a positive imaginary part point
            // up.
            g.drawLine(middleX, middleY, middleX + dX, middleY - dY);
        }
    }

}
