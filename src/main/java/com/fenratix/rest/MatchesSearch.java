/*
 * Narrows a job search to location and paging. The copy constructor takes the radius, coordinates,
 * page size, page and both flags, and leaves the text and industry criteria at their defaults.
 */
package com.fenratix.rest;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class MatchesSearch extends JobPostingsSearch {
	
	public MatchesSearch() {
		super();
	}
	
	public MatchesSearch(JobPostingsSearch search) {
		super();
		this.radius = search.radius;
		this.latitude = search.latitude;
		this.longitude = search.longitude;
		this.perpage = search.perpage;
		this.page = search.page;
		this.sendLoc = search.sendLoc;
		this.includeExternal = search.includeExternal;
	}

	/**
	 * Unlike the parent, this never sends what, where, industry or company_name.
	 */
	@Override
	public MultiValueMap<String, String> toMap() {
		MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
		if (isSendLoc()) {
			map.add(
					"loc",
					Double.toString(getLatitude()) + ","
							+ Double.toString(getLongitude()));
		}
		map.add("radius", getRadius().toString());
		map.add("per_page", getPerpage().toString());
		map.add("page", getPage().toString());
		if (includeExternal) {
			map.add("include_external", Boolean.toString(isIncludeExternal()));
		}
		return map;
	}
}
