package com.talnora.android.followme;

/**
 * The name, e-mail address and phone number of a contact picked from the device's contacts.
 */
public class ContactInfo {
	private String displayName = "";
	private String emailAddress;
	private String phoneNumber;

	public ContactInfo(String displayName, String emailAddress, String phoneNumber) {
		if (displayName != null) this.displayName = displayName;
		this.emailAddress = emailAddress;
		this.phoneNumber = phoneNumber;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
