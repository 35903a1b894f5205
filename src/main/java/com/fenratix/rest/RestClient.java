package com.fenratix.rest;

import com.fenratix.SignUpResult;

import org.springframework.http.HttpStatus;

/**
 * The server operations the app calls. Job searches and both getMatches forms return a
 * JobPostingsResult holding one page plus the total entry count.
 */
public interface RestClient {
	UserLogin login(String username, String password);
	HttpStatus resetPassword(String username);
	void updatePreferences(UserPreferences pPreferences,
			boolean pEmailNotifyChange, boolean pSmsNotifyChange);
	Role[] getRoles(String str);
	Location[] getLocations(String term);
	SignUpResult signUp(String email, String phone, String firstName,
			String lastName, boolean terms);
	JobPostingsResult getJobPostings(JobPostingsSearch search);
	Industry[] getIndustries();
	UserPreferences getPreferences();
	JobPostingsResult getMatches();
	JobPostingsResult getMatches(JobPostingsSearch search);
	HttpStatus emailJobPosting(JobPosting jobPosting, String fromEmail);
}
