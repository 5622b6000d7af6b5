// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// the marker drawn at each point.
package com.klg.jclass.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

/**
 * Shapes as the trend charter's marker list names them: 0 none, 1 dot, 2 box, 3 triangle,
 * 4 diamond, 5 star, 6 vertical line, 7 horizontal line, 8 cross, 9 circle, 10 square.
 */
public class JCSymbolStyle {
    private int shape;
    private Color color;
    private int size;

    public JCSymbolStyle(int shape, Color color, int size) {
        this.shape = shape;
        this.color = color;
        this.size = size;
    }

    public int getShape() {
        return shape;
    }

    public void setShape(int shape) {
        this.shape = shape;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /** Draws the symbol centred on x, y, at most maxSize across. */
    void draw(Graphics2D g, int x, int y, int maxSize) {
        int s = Math.min(size, maxSize);
        if (shape == 0 || s <= 0) {
            return;
        }
        int h = s / 2;
        g.setColor(color);
        switch (shape) {
        case 1:
            g.fillOval(x - h, y - h, s, s);
            break;
        case 2:
            g.fillRect(x - h, y - h, s, s);
            break;
        case 3:
            g.fillPolygon(new Polygon(new int[] {x - h, x + h, x}, new int[] {y + h, y + h, y - h}, 3));
            break;
        case 4:
            g.fillPolygon(new Polygon(new int[] {x - h, x, x + h, x}, new int[] {y, y - h, y, y + h}, 4));
            break;
        case 5:
            g.drawLine(x - h, y, x + h, y);
            g.drawLine(x, y - h, x, y + h);
            g.drawLine(x - h, y - h, x + h, y + h);
            g.drawLine(x - h, y + h, x + h, y - h);
            break;
        case 6:
            g.drawLine(x, y - h, x, y + h);
            break;
        case 7:
            g.drawLine(x - h, y, x + h, y);
            break;
        case 8:
            g.drawLine(x - h, y - h, x + h, y + h);
            g.drawLine(x - h, y + h, x + h, y - h);
            break;
        case 9:
            g.drawOval(x - h, y - h, s, s);
            break;
        default:
            g.drawRect(x - h, y - h, s, s);
        }
    }
}
