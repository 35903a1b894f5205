/*
 * Keeps the session token under the key "userToken" in private shared preferences. login asks the
 * REST client and stores the returned token, logout removes it, and isLoggedIn and getLastToken
 * read it. setApplicationContext must run before any token method, because every preferences
 * access goes through the static application. One shared instance comes from getInstance, created
 * on its first call.
 */
package com.fenratix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.api.Scope;
import com.fenratix.rest.RestClient;
import com.fenratix.rest.RestClientImpl;
import com.fenratix.rest.UserLogin;

@EBean(scope = Scope.Singleton)
public class LoginManager {

    private static LoginManager instance;

    private static final String APP_SHARED_PREFERENCES = "com.fenratix.APP_PREFERENCES";

    private RestClient restClient = new RestClientImpl();

    /**
     * Recreates the client if the field is null, so login has one to call.
     */
    private RestClient getRestClient(){
        if (this.restClient == null) {
            this.restClient = new RestClientImpl();
        }
        return this.restClient;
    }

    // project's application
    private static Application application;

    public static void setApplicationContext(Application application){
        LoginManager.application = application;
    }

    public static LoginManager getInstance(){
        if (instance==null) {
            instance = new LoginManager();
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return application.getSharedPreferences(APP_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    private void removeUserToken() {
        getPreferences().edit().remove("userToken").commit();
    }

    private void setUserToken(String userToken) {
        // A null token removes the key rather than storing null, so isLoggedIn turns false.
        if (userToken == null) {
            this.removeUserToken();
        } else {
            getPreferences().edit().putString("userToken", userToken).commit();
        }
    }

    public String getUserToken() {
        return getPreferences().getString("userToken", null);
    }

    public boolean isLoggedIn(){
        return getUserToken() != null;
    }

    /**
     * A null response leaves any stored token untouched; otherwise the response's token replaces
     * it, or clears it when that token is null.
     */
    public UserLogin login(String userId, String password){
        UserLogin userLogin = getRestClient().login(userId, password);
        if (userLogin != null) {
            this.setUserToken(userLogin.getToken());

        }
        return userLogin;
    }

    public void logout(){
        this.removeUserToken();
    }

    /**
     * Last known token
     */
    public String getLastToken(){
        return getUserToken();
    }

}
