/*
 * Carries job search criteria and paging state, turns them into request parameters with toMap, and
 * implements Parcelable with BUNDLE_KEY as a key name. writeToParcel and the Parcel constructor
 * must handle the same eleven values in the same order. The industry travels as its value and is
 * resolved back through Industry.instanceByValue.
 */
package com.fenratix.rest;

import android.os.Parcel;
import android.os.Parcelable;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class JobPostingsSearch implements Parcelable {

	public static final String BUNDLE_KEY = "com.fenratix.rest.JobPostingsSearch";
	
	/**
	 * Default page size that both constructors put into perpage.
	 */
	private static final int JOBS_PER_PAGE = 15;
	
	private String what;

	private String where;
	
	private Industry industry;
	
	private String companyName;

	/**
	 * Protected so that MatchesSearch can copy the location and paging fields directly.
	 */
	protected double latitude;

	protected double longitude;

	protected Integer radius;

	protected Integer perpage;

	protected Integer page;

	/**
	 * Latitude and longitude are sent as loc only when this is true.
	 */
	protected boolean sendLoc;
	
	protected boolean includeExternal;

	public JobPostingsSearch() {
		this.what = "";
		this.where = "";
		this.industry = Industry.ANY;
		this.companyName = "";
		this.latitude = 0.0;
		this.longitude = 0.0;
		this.radius = 50;
		this.perpage = JOBS_PER_PAGE;
		this.page = 1;
		this.sendLoc = false;
	}
	
	/**
	 * Sets the defaults first, then overwrites each of them from the parcel; the booleans arrive
	 * as ints, where 1 means true. An industry value that is missing from Industry.INDUSTRIES
	 * comes back as Industry.ANY.
	 */
	private JobPostingsSearch(Parcel in) {
		this.what = "";
		this.where = "";
		this.industry = Industry.ANY;
		this.companyName = "";
		this.latitude = 0.0;
		this.longitude = 0.0;
		this.radius = 50;
		this.perpage = JOBS_PER_PAGE;
		this.page = 1;
		this.sendLoc = false;
		this.what = in.readString();
		this.where = in.readString();
		this.setIndustry(Industry.instanceByValue(in.readString()));
		this.setCompanyName(in.readString());
		this.setLatitude(in.readDouble());
		this.setLongitude(in.readDouble());
		this.radius = in.readInt();
		this.perpage = in.readInt();
		this.page = in.readInt();
		this.sendLoc = in.readInt() == 1;
		this.includeExternal = in.readInt() == 1;
	}
	
	public String getWhat() {
		return what;
	}

	public void setWhat(String what) {
		this.what = what;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public Integer getRadius() {
		return radius;
	}

	public void setRadius(Integer radius) {
		this.radius = radius;
	}

	public Integer getPerpage() {
		return perpage;
	}

	public void setPerpage(Integer perpage) {
		this.perpage = perpage;
	}

	public Integer getPage() {
		return page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean isSendLoc() {
		return sendLoc;
	}

	public void setSendLoc(boolean sendLoc) {
		this.sendLoc = sendLoc;
	}

	public Industry getIndustry() {
		return industry;
	}

	public void setIndustry(Industry industry) {
		this.industry = industry;
	}
	
	/**
	 * Advances to the next page and returns it, so page 1 becomes 2.
	 */
	public int incPage() {
		page++;
		return page;
	}

	/**
	 * Null text fields are left out, while radius, per_page and page are always added. With
	 * sendLoc true, latitude 51.5 and longitude -0.12 give loc=51.5,-0.12. ANY adds industry with
	 * an empty value, and include_external is added only when set, so its value is always true.
	 */
	public MultiValueMap<String, String> toMap() {
		MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
		if (what != null) {
			map.add("what", what);
		}
		if (where != null) {
			map.add("where", where);
		}
		if (getIndustry() != null && getIndustry().getValue() != null) {
			map.add("industry", getIndustry().getValue());
		}
		if (companyName != null) {
			map.add("company_name", companyName);
		}
		if (isSendLoc()) {
			map.add(
					"loc",
					Double.toString(getLatitude()) + ","
							+ Double.toString(getLongitude()));
		}
		map.add("radius", radius.toString());
		map.add("per_page", perpage.toString());
		map.add("page", page.toString());
		if (includeExternal) {
			map.add("include_external", Boolean.toString(isIncludeExternal()));
		}
		
		return map;
	}

	/**
	 * Rebuilds instances through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<JobPostingsSearch> CREATOR
            = new Parcelable.Creator<JobPostingsSearch>() {
        public JobPostingsSearch createFromParcel(Parcel in) {
            return new JobPostingsSearch(in);
        }

        public JobPostingsSearch[] newArray(int size) {
            return new JobPostingsSearch[size];
        }
    };
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match the Parcel constructor, and the industry must be non-null because
	 * its value is written.
	 */
	@Override
	public void writeToParcel(Parcel pDest, int pFlags) {
		pDest.writeString(what);
		pDest.writeString(this.where);
		pDest.writeString(this.getIndustry().getValue());
		pDest.writeString(companyName);
		pDest.writeDouble(getLatitude());
		pDest.writeDouble(getLongitude());
		pDest.writeInt(radius);
		pDest.writeInt(perpage);
		pDest.writeInt(page);
		pDest.writeInt(sendLoc ? 1 : 0);
		pDest.writeInt(includeExternal ? 1 : 0);
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public boolean isIncludeExternal() {
		return includeExternal;
	}

	public void setIncludeExternal(boolean includeExternal) {
		this.includeExternal = includeExternal;
	}

}
