/*
 * Mutable bean holding one block's consumption figures: an end time plus seven doubles, each with
 * a getter and setter. The doubles are package-visible and blockEnd is public, so code can also
 * write the fields directly without going through the accessors.
 */
package com.melvanix.pq.reporting;

import java.util.Date;

public class ConsumptionAssessment {
	/**
	 * The end of the block these figures belong to; it is null until set.
	 */
	public Date blockEnd;
	double va;
	double watt;
	double var;
	double pf;
	double crestFactor;
	double iMax;
	double iUnbalance;

	public Date getBlockEnd() {
		return blockEnd;
	}

	public void setBlockEnd(Date blockEnd) {
		this.blockEnd = blockEnd;
	}

	public double getCrestFactor() {
		return crestFactor;
	}

	public void setCrestFactor(double crestFactor) {
		this.crestFactor = crestFactor;
	}

	public double getImax() {
		return iMax;
	}

	public void setImax(double max) {
		iMax = max;
	}

	public double getIunbalance() {
		return iUnbalance;
	}

	public void setIunbalance(double unbalance) {
		iUnbalance = unbalance;
	}

	public double getPf() {
		return pf;
	}

	public void setPf(double pf) {
		this.pf = pf;
	}

	public double getVa() {
		return va;
	}

	public void setVa(double va) {
		this.va = va;
	}

	public double getVar() {
		return var;
	}

	public void setVar(double var) {
		this.var = var;
	}

	public double getWatt() {
		return watt;
	}

	public void setWatt(double watt) {
		this.watt = watt;
	}

}
