package com.valvoza.booklib.dataaccess;

import com.valvoza.booklib.data.FilterSettings;

import java.util.Set;

import javax.inject.Inject;

/**
 * Access to the filter settings stored by {@link FilterSettings}.
 */
public class FilterSettingsAccess implements IFilterSettingsAccess {

	private FilterSettings mFilterSettings;

	@Inject
	public FilterSettingsAccess(FilterSettings filterSettings) {
		mFilterSettings = filterSettings;
	}

	@Override
	public Set<String> getInterestingSenders() {
		return mFilterSettings.getInterestingSenders();
	}

	@Override
	public void setInterestingSenders(Set<String> sendersList) {
		mFilterSettings.setInterestingSenders(sendersList);
	}

	@Override
	public long getLatestUpdateTimestamp() {
		return mFilterSettings.getLatestUpdateTimestamp();
	}

	@Override
	public void setFilteringConfiguration(String regEx) {
		mFilterSettings.setFilteringConfiguration(regEx);
	}

	@Override
	public String getFilteringConfiguration() {
		return mFilterSettings.getFilteringConfiguration();
	}
}
