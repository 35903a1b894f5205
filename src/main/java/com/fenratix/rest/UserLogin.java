package com.fenratix.rest;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The answer to a login: the session token that later requests carry.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLogin {

	private String token;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
