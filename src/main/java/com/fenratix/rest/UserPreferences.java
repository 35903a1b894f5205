/*
 * Holds a user's job preferences and alert settings, filled from the service's JSON and sent back
 * as request parameters through toMap. JSON keys the class does not know are skipped instead of
 * failing the read. Alert frequency is kept as the server's word (weekly, daily or instantly),
 * while getJobAlertFrequencyDisplay and toFrequency convert between that word and the localized
 * label.
 */
package com.fenratix.rest;

import android.content.res.Resources;

import com.fenratix.R;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonSetter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserPreferences {

    private String role;
    private String industry;
    private String company;
    private String location;

    private boolean wantsSmsJobAlerts;
    private boolean wantsEmailJobAlerts;
    private String smsPhoneNumber;
    private String jobAlertFrequency;

    private String email;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isWantsSmsJobAlerts() {
        return wantsSmsJobAlerts;
    }

    @JsonSetter("wants_sms_job_alerts")
    public void setWantsSmsJobAlerts(boolean wantsSmsJobAlerts) {
        this.wantsSmsJobAlerts = wantsSmsJobAlerts;
    }

    public boolean isWantsEmailJobAlerts() {
        return wantsEmailJobAlerts;
    }

    @JsonSetter("wants_email_job_alerts")
    public void setWantsEmailJobAlerts(boolean wantsEmailJobAlerts) {
        this.wantsEmailJobAlerts = wantsEmailJobAlerts;
    }

    public String getSmsPhoneNumber() {
        return smsPhoneNumber;
    }

    @JsonSetter("sms_phone_number")
    public void setSmsPhoneNumber(String smsPhoneNumber) {
        this.smsPhoneNumber = smsPhoneNumber;
    }

    public String getJobAlertFrequency() {
        // A missing frequency reads as "instantly", which is also what toMap then sends.
        return jobAlertFrequency == null ? "instantly" : jobAlertFrequency;
    }

    public String getJobAlertFrequencyDisplay(Resources res) {
        // Works on the raw field, so null or any unknown word shows the instantly label.
        if ("weekly".equals(jobAlertFrequency))
            return res.getString(R.string.alerts_frequency_weekly);
        else if ("daily".equals(jobAlertFrequency))
            return res.getString(R.string.alerts_frequency_daily);
        else
            return res.getString(R.string.alerts_frequency_instantly);
    }

    /**
     * Inverse of the display method: the daily label gives "daily", the instantly label gives
     * "instantly", and any other text, including null, gives "weekly".
     */
    public static String toFrequency(String freq, Resources res) {
        if (res.getString(R.string.alerts_frequency_daily).equals(freq))
            return "daily";
        else if (res.getString(R.string.alerts_frequency_instantly).equals(freq))
            return "instantly";
        else
            return "weekly";
    }


    @JsonSetter("job_alert_frequency")
    public void setJobAlertFrequency(String jobAlertFrequency) {
        this.jobAlertFrequency = jobAlertFrequency;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public MultiValueMap<String, String> toMap(boolean matches, boolean alerts) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        return toMap(params, matches, alerts);
    }

    /**
     * Adds to and returns the given map, so entries already in it, such as system_id, stay first;
     * with both flags false the map comes back unchanged.
     */
    public MultiValueMap<String, String> toMap(MultiValueMap<String, String> params, boolean matches, boolean alerts) {
        // Outgoing names differ from the fields, e.g. role is sent as preferred_job_function and
        // industry as preferred_industry.
        if (matches) {
            params.add("preferred_job_function", role);
            params.add("preferred_industry", industry);
            params.add("preferred_company", company);
            params.add("location", location);
        }

        if (alerts) {
            // Booleans go as "true" or "false".
            params.add("wants_sms_job_alerts", Boolean.toString(wantsSmsJobAlerts));
            params.add("wants_email_job_alerts", Boolean.toString(wantsEmailJobAlerts));
            params.add("sms_phone_number", smsPhoneNumber);
            // Lower-cased before sending, e.g. "Daily" becomes "daily".
            params.add("job_alert_frequency", getJobAlertFrequency().toLowerCase());
        }
        return params;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }
}
