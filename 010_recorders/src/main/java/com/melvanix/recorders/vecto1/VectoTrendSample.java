/*
 * Holds one trend sample, ordered by end time so that lists of samples can be sorted.
 */
package com.melvanix.recorders.vecto1;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VectoTrendSample implements Comparable<VectoTrendSample>{
	public Date endsAt;
	
	public VectoTrendSample(){
		// Every harmonic starts as NaN, so harmonics that were never recorded stay apart from real
		// zeros.
		for(int h=0;h<vHarmonics.length;h++){
			for(int p=0;p<vHarmonics[h].length;p++){
				vHarmonics[h][p]=Double.NaN;
			}
		}
	}
	
	public double[] vRMS=new double[3];
	public double[] vFundamental=new double[3];
	public double[] vTHD=new double[3];
	public double unbalance;
	public double[][] vHarmonics=new double[26][3];
		
	private static SimpleDateFormat longDateFormat=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	public String toString(){
		return "Trend sample at "+longDateFormat.format(endsAt);
	}
	
	/**
	 * Two samples are equal when they share endsAt and phase-0 RMS. hashCode uses only endsAt,
	 * which equal samples always share.
	 */
	public boolean equals(Object o){
		if(!(o instanceof VectoTrendSample)){
			return false;
		}
		VectoTrendSample oo=(VectoTrendSample) o;
		return endsAt.equals(oo.endsAt) && vRMS[0]==oo.vRMS[0];
	}
	
	public int hashCode(){
		return endsAt.hashCode();
	}
	
	public int compareTo(VectoTrendSample other){
		return endsAt.compareTo(other.endsAt);
	}
	
}
