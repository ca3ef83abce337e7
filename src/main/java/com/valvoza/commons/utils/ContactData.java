/*
 * Serializable value record of a contact: name, email address, client id and optional via name and
 * address. Both constructors turn null into empty strings and lowercase the main address, so
 * addresses differing only in case compare equal. equals and hashCode cover all five fields, and
 * isEmpty reports whether every field is blank.
 */
package com.valvoza.commons.utils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

// Those objects can be returned to external callers

public class ContactData implements Serializable {

	/**
	 * Fixed so serialized instances stay readable across builds while the fields stay compatible.
	 */
	private static final long serialVersionUID = -7958447832379025315L;
	
	private static final Logger _log = Logger.getLogger(ContactData.class);

	private final String name;
	private final String emailAddress;
	private final String clientId;
	
    private final String viaName;
	private final String viaAddress;

	public ContactData(String nameParam, String emailAddressParam, String clientIdParam) {
		name = StringUtils.defaultString(nameParam);
		emailAddress = StringUtils.defaultString(emailAddressParam).toLowerCase();
		clientId = StringUtils.defaultString(clientIdParam);
		// The short form leaves both via fields empty, so it equals a five-argument instance given
		// null or empty via values.
		viaName = "";
		viaAddress = "";
	}
	
	public ContactData(String nameParam, String emailAddressParam, String clientIdParam, String viaNameParam, String viaAddressParam) {
		name = StringUtils.defaultString(nameParam);
		emailAddress = StringUtils.defaultString(emailAddressParam).toLowerCase();
		clientId = StringUtils.defaultString(clientIdParam);
		viaName = StringUtils.defaultString(viaNameParam);
		viaAddress = StringUtils.defaultString(viaAddressParam);
	}


	@Override
	public String toString() {
		return "ContactData [name=" + name + ", emailAddress=" + emailAddress + ", clientId=" + clientId
		+ ", viaName=" + viaName + ", viaAddress=" + viaAddress+ "]";
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes the same five fields equals compares, in a fixed order with multiplier 31, so
		// equal contacts get equal hashes.
		result = prime * result + ((clientId == null) ? 0 : clientId.hashCode());
		result = prime * result + ((emailAddress == null) ? 0 : emailAddress.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((viaAddress == null) ? 0 : viaAddress.hashCode());
		result = prime * result + ((viaName == null) ? 0 : viaName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance never equals a plain ContactData.
		if (getClass() != obj.getClass())
			return false;
		ContactData other = (ContactData) obj;
		if (clientId == null) {
			if (other.clientId != null)
				return false;
		} else if (!clientId.equals(other.clientId))
			return false;
		if (emailAddress == null) {
			if (other.emailAddress != null)
				return false;
		} else if (!emailAddress.equals(other.emailAddress))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (viaAddress == null) {
			if (other.viaAddress != null)
				return false;
		} else if (!viaAddress.equals(other.viaAddress))
			return false;
		if (viaName == null) {
			if (other.viaName != null)
				return false;
		} else if (!viaName.equals(other.viaName))
			return false;
		return true;
	}

	public String getName() {
		return name;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getClientId() {
		return clientId;
	}

	public String getViaName() {
		return viaName;
	}

	public String getViaAddress() {
		return viaAddress;
	}

	/**
	 * Blank covers null, empty and whitespace-only, so a contact whose fields are all spaces
	 * counts as empty.
	 */
	public boolean isEmpty() {
		return StringUtils.isBlank(clientId) && StringUtils.isBlank(name) && StringUtils.isBlank(emailAddress) && StringUtils.isBlank(viaName) && StringUtils.isBlank(viaAddress);
	}


}
