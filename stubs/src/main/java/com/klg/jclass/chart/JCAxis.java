// Stands in for JClass Chart (com.klg.jclass), a commercial chart library no registry serves:
// an axis: its range (from the data while min/max are default), annotations, grid and title.
package com.klg.jclass.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Annotation methods: 1 draws the value labels, 2 draws times (time base + value * time unit
 * milliseconds), any other draws the values (through the label generator when one is set).
 */
public class JCAxis {
    private static final long[] TIME_STEPS = {1000L, 2000L, 5000L, 10000L, 15000L, 30000L, 60000L, 120000L,
        300000L, 600000L, 900000L, 1800000L, 3600000L, 7200000L, 10800000L, 21600000L, 43200000L, 86400000L,
        2 * 86400000L, 7 * 86400000L, 14 * 86400000L, 30 * 86400000L, 91 * 86400000L, 365 * 86400000L};

    JCChartArea chartArea;
    private boolean vertical;
    private double min;
    private double max;
    private boolean minIsDefault = true;
    private boolean maxIsDefault = true;
    private final JCAxisTitle title = new JCAxisTitle();
    private final JCChartStyle gridStyle = new JCChartStyle(Color.lightGray);
    private boolean gridVisible;
    private int gridSpacing;
    private int annotationMethod;
    private int precision;
    private boolean precisionIsDefault = true;
    private double numSpacing;
    private boolean numSpacingIsDefault = true;
    private int tickSpacing;
    private JCLabelGenerator labelGenerator;
    private final List<JCValueLabel> valueLabels = new ArrayList<JCValueLabel>();
    private Date timeBase = new Date(0);
    private long timeUnit = 1000;
    private Font font = new Font("Dialog", Font.PLAIN, 10);
    private int gap;
    private boolean halfRange;
    private boolean visible = true;
    private boolean editable = true;
    private int placement;

    public JCAxis() {
    }

    public JCAxis(JCChartArea chartArea, boolean vertical, int index) {
        this.chartArea = chartArea;
        this.vertical = vertical;
    }

    public double getMin() {
        return range()[0];
    }

    public void setMin(double min) {
        this.min = min;
        minIsDefault = false;
    }

    public double getMax() {
        return range()[1];
    }

    public void setMax(double max) {
        this.max = max;
        maxIsDefault = false;
    }

    public void setMinIsDefault(boolean b) {
        minIsDefault = b;
    }

    public void setMaxIsDefault(boolean b) {
        maxIsDefault = b;
    }

    /**
     * The range drawn: min and max where set, else those of the points of the visible data views
     * on this axis (0 to 1 with no points).
     */
    double[] range() {
        double lo = min;
        double hi = max;
        if (minIsDefault || maxIsDefault) {
            double dataMin = Double.POSITIVE_INFINITY;
            double dataMax = Double.NEGATIVE_INFINITY;
            JCChart chart = chartArea == null ? null : chartArea.chart;
            for (ChartDataView view : chart == null ? new ArrayList<ChartDataView>() : chart.getDataViews()) {
                boolean onX = view.getXAxis() == this;
                if (!view.isVisible() || view.getDataSource() == null || !(onX || view.getYAxis() == this)) {
                    continue;
                }
                for (int s = 0; s < view.getNumSeries(); s++) {
                    double[] xs = view.getDataSource().getXSeries(s);
                    double[] ys = view.getDataSource().getYSeries(s);
                    for (int i = 0; xs != null && ys != null && i < Math.min(xs.length, ys.length); i++) {
                        if (view.isPoint(xs[i], ys[i]) && !Double.isInfinite(onX ? xs[i] : ys[i])) {
                            dataMin = Math.min(dataMin, onX ? xs[i] : ys[i]);
                            dataMax = Math.max(dataMax, onX ? xs[i] : ys[i]);
                        }
                    }
                }
            }
            if (dataMin > dataMax) {
                dataMin = 0;
                dataMax = 1;
            } else if (dataMin == dataMax) {
                dataMin -= 1;
                dataMax += 1;
            }
            lo = minIsDefault ? dataMin : lo;
            hi = maxIsDefault ? dataMax : hi;
        }
        return new double[] {lo, hi};
    }

    /** Pixel of value v on this axis, drawn with range r along the plot rectangle p. */
    double toPixel(double v, double[] r, Rectangle p) {
        double f = r[1] == r[0] ? 0 : (v - r[0]) / (r[1] - r[0]);
        f = Math.max(-100, Math.min(100, f));
        return vertical ? p.y + p.height - f * p.height : p.x + f * p.width;
    }

    /** Value at pixel px. */
    double fromPixel(int px, double[] r, Rectangle p) {
        double f = vertical ? (p.y + p.height - px) / (double) p.height : (px - p.x) / (double) p.width;
        return r[0] + f * (r[1] - r[0]);
    }

    /** Values annotated along a length of the given pixels. */
    double[] ticks(double[] r, int pixels) {
        if (annotationMethod == 1 && !valueLabels.isEmpty()) {
            double[] t = new double[valueLabels.size()];
            for (int i = 0; i < t.length; i++) {
                t[i] = valueLabels.get(i).value;
            }
            return t;
        }
        double step = step(r, pixels);
        double first = Math.ceil(r[0] / step) * step;
        if (annotationMethod == 2) {
            double base = timeBase.getTime() / (double) timeUnit;
            first = Math.ceil((r[0] + base) / step) * step - base;
        }
        int n = (int) Math.min(200, Math.floor((r[1] - first) / step) + 1);
        double[] t = new double[Math.max(0, n)];
        for (int i = 0; i < t.length; i++) {
            t[i] = first + i * step;
        }
        return t;
    }

    private double step(double[] r, int pixels) {
        double span = Math.abs(r[1] - r[0]);
        double wanted = span / Math.max(1, pixels / (vertical ? 40 : 90));
        if (!numSpacingIsDefault && numSpacing > 0 && span / numSpacing <= 200) {
            return numSpacing;
        }
        if (annotationMethod == 2) {
            for (long ms : TIME_STEPS) {
                if (ms / (double) timeUnit >= wanted) {
                    return ms / (double) timeUnit;
                }
            }
        }
        double mag = Math.pow(10, Math.floor(Math.log10(wanted)));
        double f = wanted / mag;
        return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * mag;
    }

    /** Annotation of value v among ticks step apart. */
    String label(double v, double step, double[] r) {
        if (annotationMethod == 1) {
            for (JCValueLabel l : valueLabels) {
                if (l.value == v) {
                    return l.text;
                }
            }
        }
        if (annotationMethod == 2) {
            double ms = step * timeUnit;
            double spanMs = (r[1] - r[0]) * timeUnit;
            String pattern = ms >= 86400000 ? "d MMM yy" : ms < 60000 ? "HH:mm:ss"
                : spanMs > 86400000 ? "d MMM HH:mm" : "HH:mm";
            return new SimpleDateFormat(pattern).format(new Date(timeBase.getTime() + Math.round(v * timeUnit)));
        }
        int digits = precisionIsDefault ? (int) Math.max(0, Math.ceil(-Math.log10(step))) : precision;
        if (labelGenerator != null) {
            Object label = labelGenerator.makeLabel(v, digits);
            return label == null ? "" : label.toString();
        }
        return new DecimalFormat(digits > 0 ? "0." + "#".repeat(digits) : "0").format(v);
    }

    public JCAxisTitle getTitle() {
        return title;
    }

    public JCChartStyle getGridStyle() {
        return gridStyle;
    }

    boolean isGridVisible() {
        return gridVisible;
    }

    public void setGridVisible(boolean gridVisible) {
        this.gridVisible = gridVisible;
    }

    public void setGridSpacing(int gridSpacing) {
        this.gridSpacing = gridSpacing;
    }

    /**
     * This stub ignores the flag and never reads the grid spacing stored by setGridSpacing. In
     * JClass Chart, a true flag has the axis compute its grid spacing itself.
     */
    public void setGridSpacingIsDefault(boolean b) {
    }

    public void setAnnotationMethod(int annotationMethod) {
        this.annotationMethod = annotationMethod;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
        precisionIsDefault = false;
    }

    public void setPrecisionIsDefault(boolean b) {
        precisionIsDefault = b;
    }

    public void setNumSpacing(double numSpacing) {
        this.numSpacing = numSpacing;
        numSpacingIsDefault = false;
    }

    public void setNumSpacingIsDefault(boolean b) {
        numSpacingIsDefault = b;
    }

    public void setTickSpacing(int tickSpacing) {
        this.tickSpacing = tickSpacing;
    }

    /**
     * Ignored in this stub, which also never reads the stored tick spacing. In JClass Chart, a
     * true flag has the axis compute its tick spacing itself.
     */
    public void setTickSpacingIsDefault(boolean b) {
    }

    /**
     * Ignored in this stub, which always picks its time pattern in label from the tick step and
     * the range. In JClass Chart, this flag says whether the axis chooses the time format itself
     * or uses one that was set.
     */
    public void setTimeFormatIsDefault(boolean b) {
    }

    public void setLabelGenerator(JCLabelGenerator labelGenerator) {
        this.labelGenerator = labelGenerator;
    }

    public void addValueLabel(JCValueLabel label) {
        valueLabels.add(label);
    }

    public void setValueLabels(JCValueLabel[] labels) {
        valueLabels.clear();
        valueLabels.addAll(Arrays.asList(labels));
    }

    public void setTimeBase(Date timeBase) {
        this.timeBase = timeBase;
    }

    public void setTimeUnit(long timeUnit) {
        this.timeUnit = timeUnit;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public void setHalfRange(boolean halfRange) {
        this.halfRange = halfRange;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    int getPlacement() {
        return placement;
    }

    public void setPlacement(int placement) {
        this.placement = placement;
    }
}
