package com.melvanix.pqswing.addressbook;

import com.melvanix.comms.transports.Transport;

/**
 * An address book entry: a titled recorder of one type and the transport that reaches it. Saved
 * as a bean with XMLEncoder.
 */
public class RecorderCommsAddress {
	/**
	 * The recorder names the AutoRetriever's ScheduleEntry uses too.
	 */
	public static final String RECORDERTYPE_IMPEDO = "ImpedoGraph";
	public static final String RECORDERTYPE_PROVO = "ProvoGraph";
	public static final String RECORDERTYPE_VECTO = "VectoGraph";

	private String title;
	private String recorderType;
	private Transport transport;

	public RecorderCommsAddress() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRecorderType() {
		return recorderType;
	}

	public void setRecorderType(String recorderType) {
		this.recorderType = recorderType;
	}

	public Transport getTransport() {
		return transport;
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	public String toString() {
		return title + " (" + recorderType + " on " + transport + ")";
	}
}
