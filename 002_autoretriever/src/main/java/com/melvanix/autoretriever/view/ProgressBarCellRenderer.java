package com.melvanix.autoretriever.view;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ProgressBarCellRenderer extends JProgressBar implements TableCellRenderer {
	private Map<Double, Color> limitColors;
    private List<Double> limitValues = new ArrayList<Double>();

	/**
	 * Constructs a <code>ProgressBarCellRenderer</code>.
	 * The JProgressBar has no dynamic colors, but shows the percentage done.
	 * Use setLimits to set colors according to the values in the JTable.
	 */
	public ProgressBarCellRenderer() {
		super(0,0,toProgressBarUnits(1));
		setBorderPainted(false);
		setStringPainted(true);
		setOpaque(false);
	}

	/** This constructor is more convenient to use, it calls the other constructor
	 * 
	 * @param min   minimum value of the progress bar.
	 * @param colors  A mapping of values to colors. The renderer will choose the color with the biggest
	 * number that is not bigger than the cell value.
	 */
	 public ProgressBarCellRenderer(double min, Map<Double,Color> colors) {
		this();
		setLimits(colors);
		setMinimum(toProgressBarUnits(min));
	 }
	 
	private static int toProgressBarUnits(double progress) { return (int)(1000*progress); }
	
	/**
	 * getCellRendererComponent is called by JTable
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setIndeterminate( !(value instanceof Double) );
		if (isIndeterminate()) {
			setString("Busy");
			return this;
		}
		
    	double n = ((Double) value).doubleValue();

        setForeground(getColor(n));
    	setValue(toProgressBarUnits(n));
       	setStringPainted(true);
    	if (n<1)
    	    setString(formatter.format(n));
    	else setString("Done");   
        return this;
    }

    public DecimalFormat formatter = new DecimalFormat("0.0 %");
    
    /** provide a list of colour changes, per values of the loading of the JProgressbar
     * 
     * @param limits mapping of progress values to colours, e.g. 0.5 to Color.Orange
     */
    public void setLimits(Map<Double,Color> limits) {
    	this.limitColors = limits;
    	limitValues = new ArrayList<Double>(limitColors.keySet());
    	Collections.sort(limitValues);
    }
    
    public Color defaultColour = Color.BLACK;

    /**
     * Locates the correct colour for the value specified
     * @param value the value
     * @return the colour of the biggest limit not above the value
     */
    private Color getColor(double value) {
    	// use the default colour if below every limit
    	Color color = defaultColour;
    	for (Double limit : limitValues) {
    		if (limit <= value) color =  limitColors.get(limit);
    	}
		return color;
    }
}
