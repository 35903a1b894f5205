/*
 * Talks to the job service over HTTP through one Spring RestTemplate, turning each interface call
 * into a request and the JSON reply into model objects. GET calls build their URI with
 * getUriBuilder, which puts system_id in the query string, and send only the shared headers. POST
 * calls build with postUriBuilder and send a form body from params(), which carries system_id
 * instead. Calls made for the signed-in user put the token from the shared LoginManager into the
 * path. Converters are set up once in the constructor, before any request can be sent.
 */
package com.fenratix.rest;

import android.util.Log;

import com.googlecode.androidannotations.annotations.EBean;
import com.fenratix.Application;
import com.fenratix.LoginManager;
import com.fenratix.SignUpResult;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.social.support.URIBuilder;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@EBean
@SuppressWarnings("unused")
public class RestClientImpl implements RestClient {

    private static final String TAG = "RestClient";

    /**
     * Sent as system_id with every request made here, in the query string or the form body,
     * because each parameter map starts from params().
     */
    private static final String SYSTEM_ID = "200619";

    /**
     * Static, so all instances read the same login state; token() asks it for the token on every
     * call rather than caching it.
     */
    private static LoginManager loginManager = LoginManager.getInstance();

    private RestTemplate restTemplate = new RestTemplate();

    public RestClientImpl() {
        initMessageConverters();
    }

    private void initMessageConverters() {
        List<HttpMessageConverter<?>> converters = restTemplate.getMessageConverters();
        // The default converters are dropped so only the ones below, in this order, are used;
        // RestTemplate takes the first converter that can handle a type, so byte arrays and
        // strings are read raw before Jackson is tried.
        converters.clear();

        MappingJacksonHttpMessageConverter jacksonConverter =
                new MappingJacksonHttpMessageConverter();
        // JSON keys are matched to camelCase properties by inserting underscores, e.g. the key
        // sms_phone_number fills smsPhoneNumber.
        jacksonConverter.getObjectMapper()
                .setPropertyNamingStrategy(
                        PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);

        converters.add(new ByteArrayHttpMessageConverter());
        converters.add(new StringHttpMessageConverter());
        converters.add(new ResourceHttpMessageConverter());
        converters.add(jacksonConverter);
        // Writes the MultiValueMap bodies of the POST calls as URL-encoded form fields, matching
        // the Content-Type set in getRequestHeaders.
        converters.add(new FormHttpMessageConverter());
    }

    @Override
    public Industry[] getIndustries() {
        URIBuilder builder = getUriBuilder("/industries");
        URI uri = builder.build();
        Log.d(TAG, "getIndustries uri:" + uri);

        // exchange is used so the shared Accept and gzip headers go with the GET; a 4xx or 5xx
        // reply throws from here to the caller.
        ResponseEntity<Industry[]> response = restTemplate.exchange(uri, HttpMethod.GET, requestEntity(), Industry[].class);
        return response.getBody();
    }

    @Override
    public JobPostingsResult getJobPostings(JobPostingsSearch jobPostingsSearch) {
        // jobPostingsSearch must not be null; its entries follow system_id in the query string.
        URIBuilder builder = getUriBuilder("/job_postings").queryParams(jobPostingsSearch.toMap());
        URI uri = builder.build();
        Log.d(TAG, "getJobPostings uri:" + uri);

        ResponseEntity<JobPostingsResult> response = restTemplate.exchange(uri, HttpMethod.GET,
                requestEntity(), JobPostingsResult.class);
        return response.getBody();
    }

    @Override
    public UserLogin login(String email, String password) {
        MultiValueMap<String, String> params = params();
        params.add("user_id", email);
        params.add("password", password);

        URIBuilder builder = postUriBuilder("/sessions");
        URI uri = builder.build();
        UserLogin result = null;
        // Any exception, whether a rejected password or a network error, is logged and turned into
        // a null result, so callers test for null instead of catching.
        try {
            result = restTemplate.postForObject(uri, new HttpEntity<MultiValueMap<String, String>>(params, getRequestHeaders()), UserLogin.class);
        } catch (Exception e) {
            Log.w(TAG, "Login failed", e);
        }
        return result;
    }

    @Override
    public SignUpResult signUp(String firstName, String lastName, String email, String password, boolean newsletter) {
        MultiValueMap<String, String> params = params();
        // The email is sent both as user_id, the key login uses, and as email.
        params.add("user_id", email);
        params.add("first_name", firstName);
        params.add("last_name", lastName);
        params.add("email", email);
        params.add("password", password);
        // The flag is sent as "1" or "0", not "true" or "false".
        params.add("wants_newsletter", newsletter ? "1" : "0");

        URIBuilder builder = postUriBuilder("/users");

        URI uri = builder.build();
        Log.d(TAG, "signUp uri:" + uri);
        SignUpResult result;
        try {
            result = new SignUpResult(postForm(uri, params));
        } catch (HttpClientErrorException e) {
            result = new SignUpResult(e.getStatusCode());
        }
        return result;
    }

    @Override
    public HttpStatus resetPassword(String email) {
        HttpStatus status;
        MultiValueMap<String, String> params = params();
        params.add("email", email);
        try {
            URIBuilder builder = postUriBuilder("/passwords");
            URI uri = builder.build();

            ResponseEntity<String> response = postForm(uri, params);
            // Success and 4xx both come back as a status, so callers compare statuses rather than
            // catch; other failures throw.
            status = response.getStatusCode();
        } catch (HttpClientErrorException e) {
            status = e.getStatusCode();
        }
        return status;
    }

    @Override
    public UserPreferences getPreferences() {
        // The user resource is addressed by the session token, read afresh from LoginManager on
        // each call.
        URIBuilder builder = getUriBuilder("/users/" + token());
        URI uri = builder.build();
        // the uri carries the session token, so it is not logged
        Log.d(TAG, "getPreferences");

        ResponseEntity<UserPreferences> response = restTemplate.exchange(uri, HttpMethod.GET, requestEntity(),
                UserPreferences.class);
        return response.getBody();
    }

    @Override
    public void updatePreferences(UserPreferences prefs, boolean matches, boolean alerts) {
        // system_id comes first from params(), then the fields chosen by matches and alerts.
        MultiValueMap<String, String> params = prefs.toMap(params(), matches, alerts);
        // postUriBuilder keeps system_id from being added a second time; every field travels in
        // the query string.
        URIBuilder builder = postUriBuilder("/users/" + token()).queryParams(params);
        URI uri = builder.build();
        // the uri carries the session token, so it is not logged
        Log.d(TAG, "updatePreferences");
        // The PUT carries only headers, so the server gets the preferences from the URI above;
        // errors throw.
        restTemplate.put(uri, requestEntity());
    }

    public String token() {
        return loginManager.getLastToken();
    }

    @Override
    public JobPostingsResult getMatches(JobPostingsSearch matchesSearch) {
        URIBuilder builder = getUriBuilder("/users/" + token() + "/job_postings");
        // A null search, as passed by getMatches(), leaves only system_id in the query.
        if (matchesSearch != null)
            builder.queryParams(matchesSearch.toMap());
        URI uri = builder.build();
        // the uri carries the session token, so it is not logged
        Log.d(TAG, "getMatches");

        ResponseEntity<JobPostingsResult> response = restTemplate.exchange(uri, HttpMethod.GET,
                requestEntity(), JobPostingsResult.class);
        return response.getBody();
    }

    @Override
    public JobPostingsResult getMatches() {
        return getMatches(null);
    }

    @Override
    public HttpStatus emailJobPosting(JobPosting jobPosting, String email) {
        HttpStatus status;
        // jobPosting must not be null; its id goes into the path, e.g. id 42 gives
        // /job_postings/42/email.
        String jobId = jobPosting.getId();

        MultiValueMap<String, String> params = params();
        params.add("email", email);
        try {
            String path = String.format("/job_postings/%s/email", jobId);
            URIBuilder builder = postUriBuilder(path);
            URI uri = builder.build();

            Log.d(TAG, "emailJobPosting uri:" + uri);
            ResponseEntity<String> response = postForm(uri, params);
            status = response.getStatusCode();
        } catch (HttpClientErrorException e) {
            status = e.getStatusCode();
        }
        return status;
    }

    /**
     * Sends params as a URL-encoded form body and returns the reply text with its status; a 4xx
     * reply throws HttpClientErrorException, which the callers catch.
     */
    private ResponseEntity<String> postForm(URI uri, MultiValueMap<String, String> params) {
        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<MultiValueMap<String, String>>(params, getRequestHeaders());
        return restTemplate.exchange(uri, HttpMethod.POST, request, String.class);
    }

    private ResponseEntity<String> putForm(URI uri, MultiValueMap<String, String> params) {
        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<MultiValueMap<String, String>>(params, getRequestHeaders());
        return restTemplate.exchange(uri, HttpMethod.PUT, request, String.class);
    }

    /**
     * Every parameter map starts here, so system_id is its first entry; LinkedMultiValueMap keeps
     * insertion order.
     */
    private MultiValueMap<String, String> params() {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("system_id", SYSTEM_ID);
        return params;
    }

    /**
     * For GET requests, which have no form body, so system_id goes into the query string.
     */
    private URIBuilder getUriBuilder(String path) {
        return uriBuilder(path, params());
    }

    private URIBuilder postUriBuilder(String path) {
        return uriBuilder(path, null);
    }

    private URIBuilder uriBuilder(String path, MultiValueMap<String, String> params) {
        URIBuilder builder = URIBuilder.fromUri(getHost() + path);
        if (params != null)
            builder.queryParams(params);
        return builder;
    }

    /**
     * A new header object on each call, so one request cannot change another's headers; JSON is
     * asked for in return, compressed with gzip where the server allows.
     */
    private HttpHeaders getRequestHeaders() {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        requestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        requestHeaders.setAcceptEncoding(ContentCodingType.GZIP);
        return requestHeaders;
    }

    /**
     * Headers with no body, used for the GETs and the preferences PUT.
     */
    private HttpEntity<Object> requestEntity() {
        HttpHeaders requestHeaders = getRequestHeaders();
        return new HttpEntity<Object>(requestHeaders);
    }

    @Override
    public Location[] getLocations(String query) {
        // Results are capped at 10; e.g. query "lon" gives system_id, q=lon and limit=10 in the
        // query string.
        URIBuilder builder = getUriBuilder("/locations").queryParam("q", query).queryParam("limit", "10");
        URI uri = builder.build();
        Log.d(TAG, "getLocations uri:" + uri);

        ResponseEntity<Location[]> response = restTemplate.exchange(uri, HttpMethod.GET, requestEntity(), Location[].class);
        return response.getBody();
    }

    @Override
    public Role[] getRoles(String query) {
        URIBuilder builder = getUriBuilder("/roles").queryParam("q", query).queryParam("limit", "10");
        URI uri = builder.build();
        Log.d(TAG, "getRoles uri:" + uri);

        ResponseEntity<Role[]> response = restTemplate.exchange(uri, HttpMethod.GET, requestEntity(), Role[].class);
        return response.getBody();
    }

    /**
     * The base URL comes from the system property jobservice.url when it is set.
     */
    private static String getHost() {
        // The property is read on each call, so a change takes effect for the next URI built;
        // HOST_POSTFIX sits between the base and the path.
        return System.getProperty("jobservice.url", "https://api.jobservice.example/") + Application.HOST_POSTFIX;
    }
}
