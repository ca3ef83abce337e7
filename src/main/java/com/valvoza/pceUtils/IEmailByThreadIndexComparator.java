package com.valvoza.pceUtils;

import com.valvoza.commons.dataModel.IEmail;

import java.util.Comparator;

/**
 * Orders emails by thread index, lexicographically, so that a thread index sorts just before the
 * thread indices that extend it.
 */
public class IEmailByThreadIndexComparator implements Comparator<IEmail> {

	@Override
	public int compare(IEmail email1, IEmail email2) {
		return email1.getEmailMetadata().getThreadIndex().compareTo(email2.getEmailMetadata().getThreadIndex());
	}
}
