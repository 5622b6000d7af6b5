/*
 * Holds the values read from one recorder session's configuration properties file, plus an
 * internal id. CtdatFilesStore fills it through updateConfigFileRef and uses its recorder name and
 * session id to locate the file on disk.
 */
package com.melvanix.ctdatstore;

import java.util.Date;

/**
 * domain object representing the configuration properties as stored in a file.
 */
public class ConfigFileRef {
	/**
	 * Reachable only through the protected accessors, so only this package and subclasses can read
	 * or set it.
	 */
	private Long	id;
	/**
	 * Session id; together with the recorder name it forms the identity used by equals and
	 * hashCode, and it names the file "<sessionId>.properties" in the store.
	 */
	private int		sessionId;
	private String	recorderName;
	private Date	configTimestamp;
	private String	meterPointName;
	private String	meterPointDescription;
	private String	configTemplateName;
	private String	configTemplateDescription;
	private String	firmwareVersion;
	
	@Override
	public String toString() {
		return "Configuration " + id + " of " + getRecorderName() + " at " + getMeterPointName() + " on " + getConfigTimestamp() + " session " + getSessionId();
	}
	
	/**
	 * Equal when session ids match and recorder names match ignoring case; timestamp, template,
	 * meter point and firmware are not compared, so session 5 of "RecA" equals session 5 of
	 * "reca". This object's recorder name must be set before comparing.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ConfigFileRef))
			return false;
		
		ConfigFileRef other = (ConfigFileRef)o;
		return other.sessionId == sessionId && recorderName.equalsIgnoreCase(other.recorderName);
	}

	public int hashCode() {
		// consistent with equals: session id and case-insensitive recorder name
		return 31 * sessionId + (recorderName == null ? 0 : recorderName.toLowerCase().hashCode());
	}

	public String getConfigTemplateDescription() {
		return configTemplateDescription;
	}
	
	public String getConfigTemplateName() {
		return configTemplateName;
	}

	public Date getConfigTimestamp() {
		return configTimestamp;
	}
	
	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	
	/**
	 * @return internal ID
	 */
	protected Long getId() {
		return id;
	}

	public String getMeterPointDescription() {
		return meterPointDescription;
	}
	
	public String getMeterPointName() {
		return meterPointName;
	}
	
	public String getRecorderName() {
		return recorderName;
	}

	public int getSessionId() {
		return sessionId;
	}
	
	public void setConfigTemplateDescription(String description) {
		this.configTemplateDescription = description;
	}

	public void setConfigTemplateName(String name) {
		this.configTemplateName = name;
	}

	public void setConfigTimestamp(Date timestamp) {
		this.configTimestamp = timestamp;
	}
	
	public void setFirmwareVersion(String version) {
		firmwareVersion = version;
	}
	
	protected void setId(Long id) {
		this.id = id;
	}

	public void setMeterPointDescription(String description) {
		this.meterPointDescription = description;
	}
	
	public void setMeterPointName(String name) {
		this.meterPointName = name;
	}
	
	public void setRecorderName(String name) {
		this.recorderName = name;
	}
	
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
}
