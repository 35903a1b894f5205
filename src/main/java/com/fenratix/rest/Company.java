package com.fenratix.rest;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The company of a job posting: its name and the URL of its logo.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Company {

	private String name;

	private String logo;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}
}
