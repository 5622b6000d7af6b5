/*
 * Records one timestamped recorder action with its recorder name, description, parsed config
 * settings and a flag for configuration events; events sort by that time, and the constructor
 * stores a copy of the date.
 */
package com.melvanix.pq.query.assessment;

import com.melvanix.pq.query.configs.ConfigSettingsParser;

import java.util.Date;

public class AssessedRecorderEvent implements Comparable<AssessedRecorderEvent>{


	public AssessedRecorderEvent(Date when, String recorder, String action, ConfigSettingsParser config, String description, boolean configEvent){
		this.when = new Date(when.getTime());
		this.recorder = recorder;
		this.action = action;
		this.config = config;
		this.description = description;
		this.configEvent = configEvent;
	}
	private Date when;
	private String action;
	private String description;
	private String recorder;
	private ConfigSettingsParser config;
	private boolean configEvent;
	
	public int compareTo(AssessedRecorderEvent o) {
		return when.compareTo(o.when);
	}
	
	@Override
	public String toString() {
		return "Recorder Event on "+when;
	}

	public String getAction() {
		return action;
	}

	public ConfigSettingsParser getConfig() {
		return config;
	}

	public String getDescription() {
		return description;
	}

	public String getRecorder() {
		return recorder;
	}

	/**
	 * Returns the stored Date instance, not a copy, so changes made through it change this event's
	 * time and its place in sorting.
	 */
	public Date getWhen() {
		return when;
	}
	
	public boolean isConfigEvent() {
		return configEvent;
	}
}
