package com.fenratix.rest;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A place suggested while the user types a location; its name shows in the dropdown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Location {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
