/*
 * Declares the server calls the app relies on: login and account actions, term lookups for roles
 * and locations, industries, preferences, and job searches that return JobPostingsResult pages.
 */
package com.fenratix.rest;

import com.fenratix.SignUpResult;

import org.springframework.http.HttpStatus;

public interface RestClient {
	UserLogin login(String username, String password);
	HttpStatus resetPassword(String username);
	void updatePreferences(UserPreferences prefs,
			boolean matches, boolean alerts);
	Role[] getRoles(String term);
	Location[] getLocations(String term);
	SignUpResult signUp(String firstName, String lastName, String email,
			String password, boolean newsletter);
	JobPostingsResult getJobPostings(JobPostingsSearch search);
	Industry[] getIndustries();
	UserPreferences getPreferences();
	/**
	 * Match lookup comes in two forms, with and without a search such as a MatchesSearch.
	 */
	JobPostingsResult getMatches();
	JobPostingsResult getMatches(JobPostingsSearch search);
	HttpStatus emailJobPosting(JobPosting jobPosting, String fromEmail);
}
