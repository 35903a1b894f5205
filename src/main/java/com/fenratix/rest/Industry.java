/*
 * Models an industry choice with a display name and a server value, read by Jackson with unknown
 * fields ignored. The static ANY entry has an empty value and stands for no filter, and INDUSTRIES
 * holds the known list used for lookups by value.
 */
package com.fenratix.rest;

import com.fenratix.Application;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Industry {

	/**
	 * Stays null until assigned elsewhere; until then instanceByValue falls back to ANY.
	 */
	public static List<Industry> INDUSTRIES;
	
	public static String ANY_NAME = Application.ANY_NAME;
	public static String ANY_VALUE = "";
	public static Industry ANY = new Industry(ANY_NAME, ANY_VALUE);
	
	private String name;
	
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name ;
	}

	public Industry() {
		super();
	}

	public Industry(String name, String value) {
		super();
		this.name = name;
		this.value = value;
	}
	
	/**
	 * Returns ANY for the empty value, for any value not found in INDUSTRIES, or when INDUSTRIES
	 * is null.
	 */
	public static Industry instanceByValue(String industryValue) {
		if (Industry.ANY_VALUE.equals(industryValue)) {
			return Industry.ANY;
		}
		if (INDUSTRIES != null) {
			for (Industry industry : INDUSTRIES) {
				if (industryValue.equals(industry.getValue())) {
					return industry;
				}
			}
		}
		return Industry.ANY;
	}

	public String getValue() {
		return value;
	}


	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Equality and hash use only value, so two entries with different names but the same value are
	 * equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Industry other = (Industry) obj;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}
	
	/**
	 * Compares by identity, not equals, so only the ANY instance itself shows as empty; any other
	 * Industry with an empty value shows its name.
	 */
	public String getDisplayName() {
		if (this == ANY) {
			return "";
		}
		return getName();
	}
}
