/*
 * Declares the saved job-match search values and a refresh flag.
 */
package com.fenratix;

public interface MatchesPrefs {

	String what();
	
	String where();
	
	String industry();
	
	String company();
	
	boolean needRefresh();
}
