// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// the part of the chart holding the axes and the plot; draws the data and takes the mouse.
package com.klg.jclass.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Mouse actions follow the chart's triggers: a press with the trigger's modifiers picks (4),
 * drags a zoom rectangle (1) or pans (2).
 */
public class JCChartArea extends JComponent {
    final JCChart chart;
    private final List<JCAxis> xAxes = new ArrayList<JCAxis>();
    private final List<JCAxis> yAxes = new ArrayList<JCAxis>();
    private final PlotArea plotArea = new PlotArea();
    private boolean fastAction;
    private MouseEvent pressed;
    private Rectangle rubberBand;

    JCChartArea(JCChart chart) {
        this.chart = chart;
        getXAxis(0);
        getYAxis(0);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                pressed = e;
                if (action(e) == 4) {
                    pick(e.getX(), e.getY());
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (pressed == null) {
                    return;
                }
                if (action(pressed) == 1) {
                    rubberBand = new Rectangle(pressed.getPoint());
                    rubberBand.add(e.getPoint());
                    repaint();
                } else if (action(pressed) == 2) {
                    move(pressed.getX(), pressed.getY(), e.getX(), e.getY(), false);
                    pressed = e;
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (pressed != null && action(pressed) == 1 && rubberBand != null
                        && rubberBand.width > 3 && rubberBand.height > 3) {
                    move(pressed.getX(), pressed.getY(), e.getX(), e.getY(), true);
                }
                pressed = null;
                rubberBand = null;
                repaint();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** The action of the first trigger whose modifiers (java.awt.Event masks) are those of e. */
    private int action(MouseEvent e) {
        @SuppressWarnings("deprecation")
        int mods = e.getModifiers() & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.META_MASK
            | InputEvent.ALT_MASK);
        for (EventTrigger t : chart.triggers) {
            if (t != null && t.modifiers == mods) {
                return t.action;
            }
        }
        return 0;
    }

    /**
     * Zooms every axis to the pixels between (x1, y1) and (x2, y2), or pans them (zoom false) by
     * that distance.
     */
    private void move(int x1, int y1, int x2, int y2, boolean zoom) {
        Rectangle p = getPlotRect();
        List<JCAxis> axes = new ArrayList<JCAxis>(xAxes);
        axes.addAll(yAxes);
        for (JCAxis axis : axes) {
            double[] r = axis.range();
            boolean v = axis.isVertical();
            double a = axis.fromPixel(v ? y1 : x1, r, p);
            double b = axis.fromPixel(v ? y2 : x2, r, p);
            if (zoom) {
                chart.zoom(Math.min(a, b), Math.max(a, b), axis, true);
            } else {
                chart.zoom(r[0] + a - b, r[1] + a - b, axis, true);
            }
        }
    }

    /** Reports the point of the visible data views nearest (x, y) to the pick listeners. */
    void pick(int x, int y) {
        Rectangle p = getPlotRect();
        JCDataIndex nearest = null;
        double best = Double.MAX_VALUE;
        for (ChartDataView view : chart.getDataViews()) {
            if (!view.isVisible() || view.getDataSource() == null) {
                continue;
            }
            double[] rx = view.getXAxis().range();
            double[] ry = view.getYAxis().range();
            for (int s = 0; s < view.getNumSeries(); s++) {
                double[] xs = view.getDataSource().getXSeries(s);
                double[] ys = view.getDataSource().getYSeries(s);
                for (int i = 0; xs != null && ys != null && i < Math.min(xs.length, ys.length); i++) {
                    if (!view.isPoint(xs[i], ys[i]) || !inside(xs[i], rx) || !inside(ys[i], ry)) {
                        continue;
                    }
                    double dx = view.getXAxis().toPixel(xs[i], rx, p) - x;
                    double dy = view.getYAxis().toPixel(ys[i], ry, p) - y;
                    if (dx * dx + dy * dy < best) {
                        best = dx * dx + dy * dy;
                        nearest = new JCDataIndex(view, s, i);
                    }
                }
            }
        }
        if (nearest != null) {
            chart.firePick(nearest);
        }
    }

    private static boolean inside(double v, double[] r) {
        return v >= Math.min(r[0], r[1]) && v <= Math.max(r[0], r[1]);
    }

    /** The plot inside this area, leaving room for the axes' annotations and titles. */
    Rectangle getPlotRect() {
        int right = 15;
        for (int i = 1; i < yAxes.size(); i++) {
            right = yAxes.get(i).isVisible() ? 60 : right;
        }
        int bottom = xAxes.get(0).isVisible() ? 40 : 10;
        int left = plotArea.getLeft();
        JCAxis yAxis = yAxes.get(0);
        if (plotArea.isLeftDefault() && yAxis.isVisible()) {
            // room for the widest annotation and the title
            FontMetrics fm = getFontMetrics(yAxis.getFont());
            double[] r = yAxis.range();
            double[] ticks = yAxis.ticks(r, getHeight() - 10 - bottom);
            for (double t : ticks) {
                String label = yAxis.label(t, ticks.length > 1 ? Math.abs(ticks[1] - ticks[0]) : 1, r);
                left = Math.max(left, fm.stringWidth(label) + 12 + 2 * fm.getHeight());
            }
        }
        return new Rectangle(left, 10, Math.max(1, getWidth() - left - right), Math.max(1, getHeight() - 10 - bottom));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (isOpaque()) {
            g.setColor(getBackground() == null ? Color.lightGray : getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        Rectangle p = getPlotRect();
        g.setColor(plotArea.getBackground());
        g.fill(p);
        List<ChartDataView> views = chart.getDataViews();
        for (ChartDataView view : views) {
            if (view.isVisible() && view.getDataSource() != null && view.getChartType() == 8) {
                paintView(g, view, p);
            }
        }
        for (int i = 0; i < xAxes.size() + yAxes.size(); i++) {
            JCAxis axis = i < xAxes.size() ? xAxes.get(i) : yAxes.get(i - xAxes.size());
            boolean right = i > xAxes.size() || axis.getPlacement() == 2;
            if (axis.isVisible()) {
                paintAxis(g, axis, p, axis.isVertical() ? (right ? p.x + p.width : p.x) : p.y + p.height);
            }
        }
        for (ChartDataView view : views) {
            if (view.isVisible() && view.getDataSource() != null && view.getChartType() != 8) {
                paintView(g, view, p);
            }
        }
        paintLabels(g, p, views);
        g.setColor(Color.black);
        g.setStroke(new BasicStroke(1));
        g.draw(p);
        if (rubberBand != null) {
            g.draw(rubberBand);
        }
        g.dispose();
    }

    /** Grid, ticks, annotations and title of an axis lying along the plot at position at. */
    private void paintAxis(Graphics2D g, JCAxis axis, Rectangle p, int at) {
        boolean v = axis.isVertical();
        boolean right = v && at > p.x;
        double[] r = axis.range();
        double[] ticks = axis.ticks(r, v ? p.height : p.width);
        double step = ticks.length > 1 ? Math.abs(ticks[1] - ticks[0]) : Math.abs(r[1] - r[0]);
        g.setFont(axis.getFont());
        FontMetrics fm = g.getFontMetrics();
        for (double t : ticks) {
            if (!inside(t, r)) {
                continue;
            }
            int px = (int) Math.round(axis.toPixel(t, r, p));
            if (axis.isGridVisible()) {
                g.setColor(axis.getGridStyle().getLineStyle().getColor());
                g.setStroke(new BasicStroke(Math.max(1, axis.getGridStyle().getLineStyle().getWidth())));
                if (v) {
                    g.drawLine(p.x, px, p.x + p.width, px);
                } else {
                    g.drawLine(px, p.y, px, p.y + p.height);
                }
            }
            g.setColor(Color.black);
            g.setStroke(new BasicStroke(1));
            String text = axis.label(t, step, r);
            if (v) {
                g.drawLine(at - 3, px, at + 3, px);
                g.drawString(text, right ? at + 5 : at - 5 - fm.stringWidth(text), px + fm.getAscent() / 2);
            } else {
                g.drawLine(px, at - 3, px, at + 3);
                g.drawString(text, px - fm.stringWidth(text) / 2, at + 4 + fm.getAscent());
            }
        }
        JCAxisTitle title = axis.getTitle();
        if (title.isVisible() && title.getText() != null && !title.getText().isEmpty()) {
            g.setColor(Color.black);
            int w = fm.stringWidth(title.getText());
            if (v) {
                AffineTransform saved = g.getTransform();
                int x = right ? getWidth() - 4 - fm.getDescent() : 4 + fm.getAscent();
                g.rotate(right ? Math.PI / 2 : -Math.PI / 2, x, p.y + p.height / 2);
                g.drawString(title.getText(), x - w / 2, p.y + p.height / 2);
                g.setTransform(saved);
            } else {
                g.drawString(title.getText(), p.x + (p.width - w) / 2, getHeight() - 4);
            }
        }
    }

    /** Draws a data view's series clipped to the plot. */
    private void paintView(Graphics2D graphics, ChartDataView view, Rectangle p) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.clip(p);
        JCAxis xAxis = view.getXAxis();
        JCAxis yAxis = view.getYAxis();
        double[] rx = xAxis.range();
        double[] ry = yAxis.range();
        double base = yAxis.toPixel(Math.max(Math.min(ry[0], ry[1]), Math.min(0, Math.max(ry[0], ry[1]))), ry, p);
        int numSeries = view.getNumSeries();
        for (int s = 0; s < numSeries; s++) {
            double[] xs = view.getDataSource().getXSeries(s);
            double[] ys = view.getDataSource().getYSeries(s);
            if (xs == null || ys == null) {
                continue;
            }
            JCChartStyle style = view.getSeries(s).getStyle();
            JCLineStyle line = style.getLineStyle();
            int n = Math.min(xs.length, ys.length);
            Path2D path = new Path2D.Double();
            boolean joined = false;
            for (int i = 0; i < n; i++) {
                if (!view.isPoint(xs[i], ys[i])) {
                    joined = false;
                    continue;
                }
                double px = xAxis.toPixel(xs[i], rx, p);
                double py = yAxis.toPixel(ys[i], ry, p);
                if (view.getChartType() == 9) {
                    double w = Math.max(2, p.width / Math.max(1.0, n * (numSeries + 1)));
                    g.setColor(style.getFillColor());
                    g.fill(new Rectangle((int) (px + (s - numSeries / 2.0) * w), (int) Math.min(py, base),
                        (int) Math.ceil(w), (int) Math.abs(base - py)));
                } else if (joined) {
                    path.lineTo(px, py);
                } else if (view.getChartType() == 8) {
                    path.moveTo(px, base);
                    path.lineTo(px, py);
                } else {
                    path.moveTo(px, py);
                }
                joined = true;
                if (view.getChartType() == 8 && (i == n - 1 || !view.isPoint(xs[i + 1], ys[i + 1]))) {
                    path.lineTo(px, base);
                    path.closePath();
                }
            }
            if (view.getChartType() == 8) {
                g.setColor(style.getFillColor());
                g.fill(path);
            } else if (view.getChartType() != 1 && view.getChartType() != 9 && line.getWidth() > 0) {
                g.setColor(line.getColor());
                g.setStroke(new BasicStroke(line.getWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
                g.draw(path);
            }
            if (view.getChartType() == 8 || view.getChartType() == 9) {
                continue;
            }
            g.setStroke(new BasicStroke(1));
            for (int i = 0; i < n; i++) {
                if (view.isPoint(xs[i], ys[i]) && inside(xs[i], rx) && inside(ys[i], ry)) {
                    style.getSymbolStyle().draw(g, (int) Math.round(xAxis.toPixel(xs[i], rx, p)),
                        (int) Math.round(yAxis.toPixel(ys[i], ry, p)), 100);
                }
            }
        }
        g.dispose();
    }

    /** Draws the chart labels at their data coordinates in the first data view's axes. */
    private void paintLabels(Graphics2D g, Rectangle p, List<ChartDataView> views) {
        if (views.isEmpty()) {
            return;
        }
        JCAxis xAxis = views.get(0).getXAxis();
        JCAxis yAxis = views.get(0).getYAxis();
        for (JCChartLabel label : chart.getChartLabelManager().labels) {
            JLabel component = (JLabel) label.getComponent();
            JCDataCoord c = label.getDataCoord();
            if (c == null || component.getText() == null) {
                continue;
            }
            g.setFont(component.getFont());
            g.setColor(component.getForeground());
            int x = (int) xAxis.toPixel(c.x, xAxis.range(), p);
            int y = (int) yAxis.toPixel(c.y, yAxis.range(), p);
            g.drawString(component.getText(), x + 3, Math.max(y, p.y) + g.getFontMetrics().getAscent());
        }
    }

    public synchronized JCAxis getXAxis(int index) {
        while (xAxes.size() <= index) {
            xAxes.add(new JCAxis(this, false, xAxes.size()));
        }
        return xAxes.get(index);
    }

    public synchronized JCAxis getYAxis(int index) {
        while (yAxes.size() <= index) {
            yAxes.add(new JCAxis(this, true, yAxes.size()));
        }
        return yAxes.get(index);
    }

    public synchronized void setYAxis(int index, JCAxis axis) {
        getYAxis(index);
        axis.chartArea = this;
        yAxes.set(index, axis);
    }

    public PlotArea getPlotArea() {
        return plotArea;
    }

    /**
     * The flag is only stored: nothing in this stub reads it, so every drag redraws the data in
     * full. In JClass Chart, fast action makes user zooms and translations draw only the axes
     * while the mouse moves.
     */
    public void setFastAction(boolean fastAction) {
        this.fastAction = fastAction;
    }

    public void layoutChartArea() {
        revalidate();
        repaint();
    }
}
