package com.valvoza.booklib.dataaccess;

import java.util.Set;

public interface IFilterSettingsAccess {

	Set<String> getInterestingSenders();

	void setInterestingSenders(Set<String> sendersList);

	long getLatestUpdateTimestamp();

	void setFilteringConfiguration(String regEx);

	String getFilteringConfiguration();
}
