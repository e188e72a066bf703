/*
 * Mutable Jackson bean for one fax contact: ID, name, fax number, company, and shared and group
 * flags. Unknown JSON properties are ignored.
 */
package biz.brarorex.pcng.service.scan;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FaxContactJson {
	private String ID;
	private String Name;
	private String FaxNumber;
	private String Company;
	private boolean IsShared;
	private boolean IsGroup;

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public void setName(String name) {
		Name = name;
	}

	public void setFaxNumber(String faxNumber) {
		FaxNumber = faxNumber;
	}

	public void setCompany(String company) {
		Company = company;
	}

	/**
	 * Under Jackson's default bean naming, setIsShared binds the input property isShared, while
	 * the isShared getter serialises as shared.
	 */
	public void setIsShared(boolean IsShared) {
		this.IsShared = IsShared;
	}

	public void setIsGroup(boolean IsGroup) {
		this.IsGroup = IsGroup;
	}

	public String getName() {
		return Name;
	}

	public String getFaxNumber() {
		return FaxNumber;
	}

	public String getCompany() {
		return Company;
	}

	public boolean isShared() {
		return IsShared;
	}

	public boolean isGroup() {
		return IsGroup;
	}
}
