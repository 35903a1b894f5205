/*
 * Background loader that asks the REST client to reset the password for the email given at
 * construction, and returns the resulting HTTP status.
 */
package com.fenratix;

import android.content.Context;

import com.fenratix.loaders.ThrowableLoader;
import com.fenratix.rest.RestClient;
import com.fenratix.rest.RestClientImpl;

import org.springframework.http.HttpStatus;

public class ForgotAsyncTask extends ThrowableLoader<HttpStatus> {

	private RestClient restClient = new RestClientImpl();
	private String email;

	public ForgotAsyncTask(Context context, String email) {
		super(context);
		this.email = email;
	}

	@Override
	public HttpStatus load() {
		return restClient.resetPassword(email);
	}

}
