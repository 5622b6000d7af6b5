/*
 * Runs as the report's scriptlet. After report initialisation it reads the fill parameters and
 * builds one TimeTrendChart per chart in the MultiChartDataModel. It styles each chart for print,
 * paints it into an ARGB image and stores the image in report variable chartImageN. The loop index
 * pairs dataModelsY1[x] and layouts[x] with variable chartImage x, so the design must declare one
 * such variable per chart. Y-axis labels come from ENGINEERING_LABEL_GENERATOR, which uses the two
 * static formatters.
 */
package com.melvanix.pqswing.util.io;

import com.melvanix.pqswing.charts.LayoutSeriesDescription;
import com.melvanix.pqswing.charts.MultiChartDataModel;
import com.melvanix.pqswing.trendcharter.TimeTrendChart;
import com.klg.jclass.chart.JCAxis;
import com.klg.jclass.chart.JCChartStyle;
import com.klg.jclass.chart.JCLabelGenerator;
import com.klg.jclass.util.ServerRenderer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Date;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;

public class MultiJCChartsScriptlet extends JRDefaultScriptlet {
	/**
	 * The pattern applied below keeps exponents at multiples of three, e.g. 12345 formats as
	 * "12.345E3" and 0.0001 as "100E-6".
	 */
	private final static DecimalFormat yAxisExpFormatter = new DecimalFormat();
    private final static DecimalFormat yAxisSmallNumberFormatter = new DecimalFormat();
    static {
    	yAxisExpFormatter.applyPattern("##0.###E0");
        yAxisSmallNumberFormatter.applyPattern("##0.###");        
    };
	
	/**
	 * The fill engine calls this once, after initialisation and before any band prints, so the
	 * image variables are set before the group headers read them.
	 */
	public void afterReportInit() throws JRScriptletException {
		Font AXIS_LABEL_FONT = new Font("Sans Serif", Font.PLAIN, 9);

		// Each value must be present, since showAbsoluteTime is unboxed and the three dates are
		// dereferenced below.
		MultiChartDataModel multichartDataModel = (MultiChartDataModel)this.getParameterValue("dataModel");
		Boolean showAbsoluteTime = (Boolean)this.getParameterValue("showAbsoluteTime");
		Date startDate = (Date)this.getParameterValue("startDate");
		Date endDate = (Date)this.getParameterValue("endDate");
		Date timeOffset = (Date)this.getParameterValue("timeOffset");
		Integer chartWidth = (Integer)this.getParameterValue("chartWidth");
		Integer chartHeight = (Integer)this.getParameterValue("chartHeight");

		
		for (int x = 0; x < multichartDataModel.getNumCharts(); x++) {
			// CREATE CHART	    
		    TimeTrendChart printchart = new TimeTrendChart();  	        
		    
		    printchart.setDataModel(multichartDataModel.dataModelsY1[x]);
			
			JCAxis xAxis = printchart.getChartArea().getXAxis(0);
			JCAxis yAxis = printchart.getDataView(0).getYAxis();
			
			// Set up series
			LayoutSeriesDescription[] layouts = multichartDataModel.layouts[x];
			printchart.mainDataView.setChartType(0);
			
			// The left axis is shown only when the chart has at least one series layout.
			printchart.leftAxis.setVisible(layouts.length > 0);
			
			// Layout s styles series s of the first data view; the y-axis title is overwritten on
			// each pass, so it ends up as the unit of the last layout.
			for (int s = 0; s < layouts.length; ++s) {
				yAxis.getTitle().setText(layouts[s].axisUnit);
				printchart.getDataView(0).getSeries(s).setVisibleInLegend(true);
				JCChartStyle seriesStyle = printchart.getDataView(0).getSeries(s).getStyle();
				seriesStyle.setLineColor(layouts[s].lineColour);
				seriesStyle.setLineWidth(layouts[s].lineWidth);
				seriesStyle.setSymbolColor(layouts[s].lineColour);
				seriesStyle.setSymbolShape(layouts[s].symbolType);
				seriesStyle.setSymbolSize(5);
			}
			
			// VISUAL ADJUSTMENTS FOR PRINTING
			printchart.setWarningDialog(false);
			printchart.getChartArea().setOpaque(true);
			printchart.getChartArea().getPlotArea().setBackground(Color.WHITE);
			printchart.getChartArea().setFastAction(false);
			printchart.getHeader().setVisible(false);
			printchart.getFooter().setVisible(false);
			printchart.getChartArea().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			
			yAxis.setGridVisible(true);
			yAxis.getGridStyle().setLineColor(Color.LIGHT_GRAY);
			xAxis.setAnnotationMethod(2);
			yAxis.setFont(AXIS_LABEL_FONT);
			yAxis.setLabelGenerator(ENGINEERING_LABEL_GENERATOR);
			yAxis.getTitle().setRotation(3);
			yAxis.getTitle().setPlacement(2);
			printchart.getLegend().setFont(AXIS_LABEL_FONT);
			xAxis.setGridVisible(true);
			xAxis.getGridStyle().getLineStyle().setColor(Color.lightGray);
			xAxis.getGridStyle().setLineColor(Color.LIGHT_GRAY);
						
			// work with absolute and relative time formats
			if (!showAbsoluteTime) {
				xAxis.setAnnotationMethod(0);
		        xAxis.setPrecisionIsDefault(false);
				xAxis.setPrecision(3);
			}
			else {
				xAxis.setAnnotationMethod(2);
				xAxis.setTimeFormatIsDefault(true);
				xAxis.setTimeUnit(1000L);
				xAxis.setTimeBase(new Date(0));
			}

			xAxis.setFont(AXIS_LABEL_FONT);	            
						
			// print legend
            printchart.getLegend().setVisible(true);
            Dimension dim = new Dimension();
            dim.setSize(100, 50);
            printchart.getLegend().setPreferredSize(dim);
	        
            // batch the axis range updates
	        printchart.setBatched(true);
	        // The axis is in seconds from timeOffset, e.g. a start 5 000 ms after the offset gives
	        // a minimum of 5.0. Batching applies both limits together.
	        xAxis.setMin((startDate.getTime()-timeOffset.getTime())/1000.0);
			xAxis.setMax((endDate.getTime()-timeOffset.getTime())/1000.0);	        
			printchart.setBatched(false);
			printchart.setBackground(Color.WHITE);
			printchart.getChartArea().getPlotArea().setLeft(40);
						
			// chart size determines the rendered image size
			printchart.setSize(chartWidth, chartHeight);
			
			// RENDER THE CHART TO AN IMAGE AND STORE IT IN THE REPORT VARIABLE
	        RenderingHints renderHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	        renderHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	        
	        // The size is read back from the chart, so the image equals the chartWidth by
	        // chartHeight set above.
	        BufferedImage bufferedImage = new BufferedImage(printchart.getSize().width, printchart.getSize().height, BufferedImage.TYPE_INT_ARGB);
	        Graphics2D g = (Graphics2D) bufferedImage.getGraphics();
	           
	        g.setRenderingHints(renderHints);
	        // The clip covers exactly the image, so the chart paints only within its bounds.
	        g.setClip(0, 0, printchart.getSize().width, printchart.getSize().height);
	        ServerRenderer.paintContainer(g, printchart);
	        g.dispose();
	        
	        // The name must match a variable declared in the report design, or setting it fails
	        // with a scriptlet exception.
	        super.setVariableValue("chartImage" + x, bufferedImage);
		}
	 }
	 
	 public static JCLabelGenerator ENGINEERING_LABEL_GENERATOR = new JCLabelGenerator() {
            // Zero prints "0". Magnitudes strictly between 0.001 and 1000 use up to three
            // decimals, e.g. 12.3456 gives "12.346". Others use engineering notation, e.g. 1000
            // gives "1E3" and 0.001 gives "1E-3". The precision argument is not used.
            public Object makeLabel(double value, int precision) {
        if (value == 0.0) {
            return "0";
        }
        double abs = Math.abs(value);
        // plain format for moderate magnitudes, engineering notation otherwise
         return ((abs<1000 && abs>0.001) ? yAxisSmallNumberFormatter.format(value) : yAxisExpFormatter.format(value));
    }
};

}
