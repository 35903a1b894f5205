/*
 * Loader that registers a user through the REST client. If the server answers 201 Created, it logs
 * in straight away with the same email and password. It sets the auto-login flag on the result
 * only when that login returns a user.
 */
package com.fenratix;

import android.content.Context;

import com.fenratix.loaders.ThrowableLoader;
import com.fenratix.rest.RestClient;
import com.fenratix.rest.RestClientImpl;
import com.fenratix.rest.UserLogin;

public class SignUpAsyncTask extends ThrowableLoader<SignUpResult> {
    private RestClient restClient;
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private boolean newsLetter;

    public SignUpAsyncTask(Context context, String firstName, String lastName, String email, String password, boolean newsLetter) {
        super(context);
        // Each loader instance creates its own RestClientImpl.
        this.restClient = new RestClientImpl();
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.newsLetter = newsLetter;
    }

    @Override
    public SignUpResult load() {
        SignUpResult result = restClient.signUp(firstName, lastName, email, password, newsLetter);
        // Only a CREATED status triggers the login; a conflict or a bad request is returned
        // without one.
        if (result.isCreated()) {
            //automatic login after sign up
            UserLogin userLogin = LoginManager.getInstance().login(email, password);
            // A null login leaves autoLoggedIn false, but the result still reports the account as
            // created.
            if (userLogin != null) {
                result.setAutoLoggedIn(true);
            }
        }
        return result;
    }
}
