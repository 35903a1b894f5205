/*
 * Declares the email and password preferences that LoginFragment reads and writes through
 * LoginPrefs_.
 */
package com.fenratix;

import com.googlecode.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref
public interface LoginPrefs {
    String email();

    String password();
}
