package com.fenratix;

import android.content.Context;

import com.fenratix.loaders.ThrowableLoader;
import com.fenratix.rest.UserLogin;

/**
 * Loader that logs in through LoginManager, which keeps the session token. A failed login gives
 * null.
 */
public class LoginAsyncTask extends ThrowableLoader<UserLogin> {

	private String email;
	private String password;

	public LoginAsyncTask(Context context, String email, String password) {
		super(context);
		this.email = email;
		this.password = password;
	}

	@Override
	public UserLogin load() {
		return LoginManager.getInstance().login(email, password);
	}
}
