/*
 * Builds a landscape JasperReports layout in code, compiles it with the BeanShell compiler, fills
 * it and opens it in a preview window showing one image per chart of a MultiChartDataModel.
 * printMultiChart puts each argument into a map under the same name that getJasperDesign declares
 * as a report parameter. At fill time the scriptlet named in the design reads those parameters and
 * stores one image in each chartImageN variable, and the matching group header shows it. The same
 * model sets the number of variables and groups and is passed to the scriptlet, so their counts
 * agree.
 */
package com.melvanix.pqswing.util.io;

import com.melvanix.pqswing.charts.MultiChartDataModel;
import com.klg.jclass.chart.ChartDataView;

import java.awt.Color;
import java.awt.Image;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.compilers.JRBshCompiler;
import net.sf.jasperreports.engine.JRAlignment;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.JRTextElement;
import net.sf.jasperreports.engine.JRVariable;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignRectangle;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.view.JasperViewer;

public class JasperReportPrinter {
	public void printMultiChart(String reportTitle, MultiChartDataModel chartsDataModel,
			ChartDataView chartDataView, Boolean showAbsoluteTime,
			Date startDate, Date endDate, Date timeOffset,
			Integer chartWidth, Integer chartHeight) throws JRException {
		
		// parameters map to pass to JasperFillManager 
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Keys must match the parameter names declared in getJasperDesign and read by the
		// scriptlet; a parameter with no matching key is null at fill time.
		parameters.put("reportTitle", reportTitle);
		parameters.put("dataModel", chartsDataModel);
		parameters.put("chartDataView", chartDataView);
		parameters.put("showAbsoluteTime", showAbsoluteTime);
		parameters.put("startDate", startDate);
		parameters.put("endDate", endDate);
		parameters.put("timeOffset", timeOffset);
		parameters.put("chartWidth", chartWidth);
		parameters.put("chartHeight", chartHeight);

		// The design is rebuilt and compiled on every call because its variables, groups and image
		// sizes depend on the model and chart size.
		JRBshCompiler theCompiler = new JRBshCompiler();
		JasperReport jasperreport = theCompiler.compileReport(getJasperDesign(chartsDataModel, chartWidth, chartHeight));

		// JREmptyDataSource supplies a single empty record, so no field data drives the report;
		// all content comes from parameters and the scriptlet's variables.
		JasperPrint jasperprint = JasperFillManager.fillReport(jasperreport, parameters ,new JREmptyDataSource());

		// false keeps closing the preview from exiting the application.
		JasperViewer jasperviewer = new JasperViewer(jasperprint, false);
		jasperviewer.setTitle("Print Preview");
		jasperviewer.setVisible(true); 
	}

	
	private static JasperDesign getJasperDesign(
			MultiChartDataModel chartsDataModel, Integer chartWidth,
			Integer chartHeight) throws JRException {
		/*
		 * GENERAL REPORT SETUP
		 */
		JasperDesign jasperDesign = new JasperDesign();
		jasperDesign.setName("TrendChartReport");
		// A4 in points, landscape: 842 wide by 595 high, leaving a 762 by 515 body inside the
		// 40-point margins.
		jasperDesign.setPageWidth(842);
		jasperDesign.setPageHeight(595);
		jasperDesign.setColumnWidth(762); // page-40-40-0
		jasperDesign.setColumnSpacing(0);
		jasperDesign.setLeftMargin(40);
		jasperDesign.setRightMargin(40);
		jasperDesign.setTopMargin(40);
		jasperDesign.setBottomMargin(40);
		// The scriptlet class is given by name and loaded at fill time; its afterReportInit builds
		// the chart images.
		jasperDesign.setScriptletClass("com.melvanix.pqswing.util.io.MultiJCChartsScriptlet"); 
		jasperDesign.setOrientation(JRReport.ORIENTATION_LANDSCAPE);
		jasperDesign.setPrintOrder(JRReport.PRINT_ORDER_VERTICAL);
		
		/*
		 * PARAMETERS AND VARIABLES SETUP
		 */
		JRDesignParameter parameter = new JRDesignParameter();
		// Names and value classes here match the keys put in printMultiChart and the casts in the
		// scriptlet.
		parameter.setName("reportTitle");
		parameter.setValueClass(String.class);
		jasperDesign.addParameter(parameter);
		
		parameter = new JRDesignParameter();
		parameter.setName("dataModel");
		parameter.setValueClass(MultiChartDataModel.class);
		jasperDesign.addParameter(parameter);
		
		parameter = new JRDesignParameter();
		parameter.setName("chartDataView");
		parameter.setValueClass(ChartDataView.class);
		jasperDesign.addParameter(parameter);

		parameter = new JRDesignParameter();
		parameter.setName("showAbsoluteTime");
		parameter.setValueClass(Boolean.class);
		jasperDesign.addParameter(parameter);
		
		parameter = new JRDesignParameter();
		parameter.setName("startDate");
		parameter.setValueClass(Date.class);
		jasperDesign.addParameter(parameter);

		parameter = new JRDesignParameter();
		parameter.setName("endDate");
		parameter.setValueClass(Date.class);
		jasperDesign.addParameter(parameter);

		parameter = new JRDesignParameter();
		parameter.setName("timeOffset");
		parameter.setValueClass(Date.class);
		jasperDesign.addParameter(parameter);

		parameter = new JRDesignParameter();
		parameter.setName("chartWidth");
		parameter.setValueClass(Integer.class);
		jasperDesign.addParameter(parameter);

		parameter = new JRDesignParameter();
		parameter.setName("chartHeight");
		parameter.setValueClass(Integer.class);
		jasperDesign.addParameter(parameter);

		// Variables which will hold different chart images (filled by the scriptlet)
		for (int x = 0; x < chartsDataModel.getNumCharts(); x++) {
			JRDesignVariable variable = new JRDesignVariable();
			// System calculation means the engine never computes these values itself; they are set
			// only by the scriptlet, and report reset keeps each value for the whole fill.
			variable.setCalculation(JRVariable.CALCULATION_SYSTEM);
			// One variable per chart, e.g. three charts give chartImage0, chartImage1 and
			// chartImage2, the names the scriptlet sets and the image expressions read.
			variable.setName("chartImage" + x);
			variable.setValueClass(java.awt.Image.class);
			variable.setResetType(JRVariable.RESET_TYPE_REPORT);
			variable.setCalculation(JRVariable.CALCULATION_SYSTEM);
			jasperDesign.addVariable(variable);
		}


		
		/* 
		 * REPORT ITSELF
		 */
		// CAPTION BLOCK
		JRDesignBand titleBand = new JRDesignBand();
		// The title band prints once at the top of the report; its height matches the rectangle
		// and text field inside it.
		titleBand.setHeight(15);
		// background rectangle of the caption
		JRDesignRectangle titleRectangle = new JRDesignRectangle();
		titleRectangle.setHeight(15);
		titleRectangle.setWidth(762);
		titleRectangle.setBackcolor(java.awt.Color.BLUE);
		titleBand.addElement(titleRectangle);

		JRDesignTextField textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(0);
		textField.setWidth(762);
		textField.setHeight(15);
		textField.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_CENTER);
		textField.setVerticalAlignment(JRTextElement.VERTICAL_ALIGN_MIDDLE);
		textField.setForecolor(Color.WHITE);

		// the reportTitle parameter is the text of the caption
		JRDesignExpression expression = new JRDesignExpression();
		expression.setValueClass(String.class);
		// The caption shows the reportTitle parameter; blank-when-null leaves the field empty if
		// no title is given.
		expression.setText("$P{reportTitle}");
		textField.setExpression(expression);

		titleBand.addElement(textField);
		
		jasperDesign.setTitle(titleBand);
		// END OF CAPTION BLOCK
		
		// for each chart create one group, one band and insert IMAGE
		for (int x = 0; x < chartsDataModel.getNumCharts(); x++) {
			// No group expression is set, so with the single empty record each group header prints
			// once, giving one chart per group in the order the groups are added.
			JRDesignGroup group = new JRDesignGroup();
			group.setName("imageGroup" + x);
			// indivisible! no details band inside!
			group.setMinHeightToStartNewPage(chartHeight);

			// The band is exactly as tall as the chart. With the minimum height set above, a chart
			// that does not fit in the space left on a page starts on the next page instead.
			JRDesignBand band = new JRDesignBand();
			band.setHeight(chartHeight);

			// x is 0, so each image starts at the left edge of the 762-point column and is sized
			// by the chartWidth and chartHeight arguments.
			JRDesignImage image = new JRDesignImage(jasperDesign);
			image.setX(0);
			image.setWidth(chartWidth);
			image.setHeight(chartHeight);
			JRDesignExpression imageExpression = new JRDesignExpression();
			imageExpression.setValueClass(java.awt.Image.class);
			// Reads the variable that the scriptlet set for this same index.
			imageExpression.setText("$V{chartImage" + x + "}");
			image.setExpression(imageExpression);
			band.addElement(image);

			// settle band to the group
			group.setGroupHeader(band);
			// add current group to report
			jasperDesign.addGroup(group);

			if (group.isStartNewPage()) {
				jasperDesign.isTitleNewPage();
			}
		}

		
		// FOOTER BLOCK
		JRDesignBand footerBand = new JRDesignBand();
		// The page footer repeats on every page as a 10-point blue bar carrying "Page N of M" in
		// white.
		footerBand.setHeight(10);
		// background rectangle of the footer
		JRDesignRectangle footerRectangle = new JRDesignRectangle();
		footerRectangle.setHeight(10);
		footerRectangle.setWidth(762);
		footerRectangle.setBackcolor(java.awt.Color.BLUE);
		footerBand.addElement(footerRectangle);

		JRDesignStaticText staticText1 = new JRDesignStaticText();
		staticText1.setForecolor(Color.WHITE);
		staticText1.setWidth(25);
		staticText1.setHeight(10);
		// The footer pieces sit side by side: "Page" spans 700 to 725, the current number 725 to
		// 735, "of" 735 to 745 and the total 745 to 755, all inside the 762-point column.
		staticText1.setX(700);
		staticText1.setText("Page");
		footerBand.addElement(staticText1);

		JRDesignTextField footerTextField1 = new JRDesignTextField();
		footerTextField1.setBlankWhenNull(true);
		footerTextField1.setX(725);
		footerTextField1.setWidth(10);
		footerTextField1.setHeight(10);
		footerTextField1.setVerticalAlignment(JRTextElement.VERTICAL_ALIGN_MIDDLE);
		footerTextField1.setForecolor(Color.WHITE);

		JRDesignExpression footerExpression = new JRDesignExpression();
		footerExpression.setValueClass(Integer.class);
		footerExpression.setText("$V{PAGE_NUMBER}");
		footerTextField1.setExpression(footerExpression);
		// Evaluated when the footer prints, so it shows the number of the current page.
		footerTextField1
				.setEvaluationTime(JRExpression.EVALUATION_TIME_NOW);

		footerBand.addElement(footerTextField1);

		JRDesignStaticText staticText2 = new JRDesignStaticText();
		staticText2.setForecolor(Color.WHITE);
		staticText2.setWidth(10);
		staticText2.setHeight(10);
		staticText2.setX(735);
		staticText2.setText("of");
		footerBand.addElement(staticText2);

		JRDesignTextField footerTextField2 = new JRDesignTextField();
		footerTextField2.setBlankWhenNull(true);
		footerTextField2.setX(745);
		footerTextField2.setWidth(10);
		footerTextField2.setHeight(10);
		footerTextField2.setVerticalAlignment(JRTextElement.VERTICAL_ALIGN_MIDDLE);
		footerTextField2.setForecolor(Color.WHITE);

		footerExpression = new JRDesignExpression();
		footerExpression.setValueClass(Integer.class);
		footerExpression.setText("$V{PAGE_NUMBER}");
		footerTextField2.setExpression(footerExpression);
		// Evaluated when the report ends, so the same PAGE_NUMBER expression yields the last page
		// number, which is the page total.
		footerTextField2.setEvaluationTime(JRExpression.EVALUATION_TIME_REPORT);

		footerBand.addElement(footerTextField2);

		jasperDesign.setPageFooter(footerBand);
		return jasperDesign;
	}
}
