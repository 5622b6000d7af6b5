/*
 * Lets a JCChart be drawn inside a JasperReports element. render rasterises the chart into an ARGB
 * image through convert, then draws that image scaled into the target rectangle.
 */
package com.melvanix.pqswing.util.io;

import com.klg.jclass.chart.JCChart;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import net.sf.jasperreports.engine.JRAbstractSvgRenderer;

public class JCChartRenderer extends JRAbstractSvgRenderer
{
	private JCChart chart = null;

	public JCChartRenderer(JCChart chart)
	{
		this.chart = chart;
	}

	private BufferedImage convert(JCChart comp, int width, int height)
	{
		// Double buffering is turned off and the size fixed before paint, so the chart draws
		// straight into the image's Graphics at exactly width by height.
		comp.setDoubleBuffered(false);
		comp.setSize(width, height);
		comp.addNotify();

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics g = image.getGraphics();
		comp.paint(g);
		g.dispose();

		return image;
	}

	public void render(Graphics2D grx, Rectangle2D rectangle)
	{
		// The cast applies before doubling, e.g. a 300.7 by 200 rectangle gives a 600 by 400
		// image, which drawImage then scales down to 300 by 200.
		Image img = convert(chart, (int) rectangle.getWidth() * 2, (int) rectangle.getHeight() * 2);
		grx.drawImage(img, (int) rectangle.getX(), (int) rectangle.getY(), (int) rectangle.getWidth(), (int) rectangle.getHeight(), null);
	}

}
