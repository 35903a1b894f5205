/*
 * Holds one job posting, filled from JSON by Jackson through its setters with unknown JSON fields
 * ignored. It is passed between screens as a Parcelable. writeToParcel writes the fields in a
 * fixed sequence, and the private Parcel constructor, reached only through CREATOR, reads them
 * back. The company goes out as a 1 or 0 flag, followed by its name and logo only when present.
 * The remaining members are plain getters and setters.
 */
package com.fenratix.rest;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One job posting as the server sends it. It travels between screens as a Parcelable; the read
 * order must match writeToParcel.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JobPosting implements Parcelable {

	private String id;
	private String title;
	/**
	 * Null when the JSON has no company; the parcel records that as a 0 flag, so the reader
	 * creates no Company.
	 */
	private Company company;
	private String location;
	private String postedOn;
	/**
	 * Crosses the parcel as an int, 1 for true and 0 for false.
	 */
	private boolean external;
	private String jobPostingUrl;
	private String description;
	private String responsibilities;
	private String requirements;
	/**
	 * Without a position in the JSON, latitude and longitude both stay 0.0.
	 */
	private double latitude;
	private double longitude;

	/**
	 * Jackson uses this no-argument constructor to create the object before calling the setters.
	 */
	public JobPosting() {
	}

	private JobPosting(Parcel in) {
		id = in.readString();
		title = in.readString();
		// A company with name A and logo B arrives as 1, A, B. No company arrives as a lone 0 and
		// leaves company null.
		if (in.readInt() == 1) {
			company = new Company();
			company.setName(in.readString());
			company.setLogo(in.readString());
		}
		location = in.readString();
		postedOn = in.readString();
		// Any value other than 1 reads as false; writeToParcel only writes 1 or 0.
		external = in.readInt() == 1;
		jobPostingUrl = in.readString();
		description = in.readString();
		responsibilities = in.readString();
		requirements = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		// The flag keeps a null company apart from a Company with null name and logo. The latter
		// writes 1 and two null strings and reads back as a Company whose fields are null.
		dest.writeInt(company != null ? 1 : 0);
		if (company != null) {
			dest.writeString(company.getName());
			dest.writeString(company.getLogo());
		}
		dest.writeString(location);
		dest.writeString(postedOn);
		dest.writeInt(external ? 1 : 0);
		dest.writeString(jobPostingUrl);
		dest.writeString(description);
		dest.writeString(responsibilities);
		dest.writeString(requirements);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/**
	 * Parcelable requires a public static field named CREATOR, which is how a Parcel finds this
	 * constructor.
	 */
	public static final Parcelable.Creator<JobPosting> CREATOR = new Parcelable.Creator<JobPosting>() {
		public JobPosting createFromParcel(Parcel in) {
			return new JobPosting(in);
		}

		// Only allocates the array; every slot starts null.
		public JobPosting[] newArray(int size) {
			return new JobPosting[size];
		}
	};

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * The posting date as MM/dd/yyyy.
	 */
	public String getPostedOn() {
		return postedOn;
	}

	public void setPostedOn(String postedOn) {
		this.postedOn = postedOn;
	}

	/**
	 * External postings live on another site and open their URL in a browser.
	 */
	public boolean isExternal() {
		return external;
	}

	public void setExternal(boolean external) {
		this.external = external;
	}

	public String getJobPostingUrl() {
		return jobPostingUrl;
	}

	public void setJobPostingUrl(String jobPostingUrl) {
		this.jobPostingUrl = jobPostingUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getResponsibilities() {
		return responsibilities;
	}

	public void setResponsibilities(String responsibilities) {
		this.responsibilities = responsibilities;
	}

	public String getRequirements() {
		return requirements;
	}

	public void setRequirements(String requirements) {
		this.requirements = requirements;
	}

	/**
	 * The position of the posting, where the map puts its marker.
	 */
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
}
