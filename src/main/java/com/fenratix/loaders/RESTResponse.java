/*
 * Holds a response body as a string together with its Spring HttpStatus; the no-argument
 * constructor leaves both null.
 */
package com.fenratix.loaders;

import org.springframework.http.HttpStatus;

public class RESTResponse {
	private String mData;
	private HttpStatus mStatus;

	public RESTResponse() {
	}
	
	public RESTResponse(String pData, HttpStatus pStatus) {
		mData = pData;
		mStatus = pStatus;
	}
	
	public String getData() {
		return mData;
	}

	public HttpStatus getStatus() {
		return mStatus;
	}

}
