package com.fenratix.rest;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A job function suggested while the user types a role; its name shows in the dropdown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Role {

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
