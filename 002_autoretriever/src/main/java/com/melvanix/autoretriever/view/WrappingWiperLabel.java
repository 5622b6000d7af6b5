package com.melvanix.autoretriever.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JLabel;

@SuppressWarnings("serial")
public class WrappingWiperLabel extends JLabel {
	
	public WrappingWiperLabel(String formatPattern, double wrapEvery) {
		this.wrapAt = wrapEvery;
		this.kbFormatter = new DecimalFormat(formatPattern);
		setText( kbFormatter.format(0) );
	}

	/** Position of the wiper, from 0.0 to 1.0, connected to progress */
	public double wiperPosition = 0.0;
	
	/** Size ratio of the wiper, from 0.0 to 1.0,  */
	public double wiperSizeRatio = 0.15;
	
	/** Colour of the wiper */
	public Color xorColor = Color.WHITE;

	/** The formatter for progress */
	private NumberFormat kbFormatter;
	
	/** The number at which the progress wraps */
	private double wrapAt;
	
	public void setProgress(double total) {
		wiperPosition = (total%wrapAt)/wrapAt;
		setText(kbFormatter.format(total));
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		Insets insets = getInsets();
		Dimension d = getSize();
		
		double width = d.getWidth() - insets.left - insets.right;
		
		int wiperWidth = (int) Math.floor(width * wiperSizeRatio); 
		
		int wiperPos = (int) Math.floor(wiperPosition*(width-wiperWidth)); 
		
		g.setXORMode( xorColor );
		g.fillRect(insets.left + wiperPos, insets.top, wiperWidth, (int) (d.getHeight() - insets.top - insets.bottom));
	}
}
