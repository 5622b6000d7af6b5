package com.melvanix.pq.standards;

/**
 * Gives the two axes that the scatterplot classifiers take.
 */
public interface IScatterPlotEvent extends IPowerQualityEvent {
	/** The residual voltage of the event, as a ratio to nominal.
	 * 
	 */
	
	public abstract double getResidualVoltageRatio();
	/** The actual duration of the event, in milliseconds.
	 */
	public abstract long getDuration();
}
