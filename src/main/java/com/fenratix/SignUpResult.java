/*
 * Holds the HTTP status of a sign-up response and answers questions about it: 201 means created,
 * 409 means the account exists and 400 means bad fields. It also carries a flag that is set when
 * the automatic login after sign-up succeeded.
 */
package com.fenratix;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class SignUpResult {
    private HttpStatus responseStatus;
    private boolean autoLoggedIn;

    public SignUpResult(ResponseEntity<String> response) {
        this(response.getStatusCode());
    }

    public SignUpResult(HttpStatus status) {
        responseStatus = status;
    }

    public HttpStatus getStatusCode() {
        return responseStatus;
    }

    public boolean isCreated() {
        // HttpStatus is an enum, so == compares the constants directly; a null status makes every
        // check false except isProblematic.
        return getStatusCode() == HttpStatus.CREATED;
    }

    public boolean isAlreadyExists() {
        return getStatusCode() == HttpStatus.CONFLICT;
    }

    public boolean hasIncorrectFields() {
        return getStatusCode() == HttpStatus.BAD_REQUEST;
    }

    public boolean isProblematic() {
        // Any status other than 201 counts as a problem, including 200 OK.
        return !isCreated();
    }

    public void setAutoLoggedIn(boolean autoLoggedIn) {
        this.autoLoggedIn = autoLoggedIn;
    }

    public boolean isAutoLoggedIn() {
        return autoLoggedIn;
    }
}
