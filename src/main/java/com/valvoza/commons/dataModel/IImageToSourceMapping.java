/*
 * Declares a lookup from an image to candidate src strings and the email ids that may hold it.
 */
package com.valvoza.commons.dataModel;

import java.util.Collection;
import java.util.Set;

public interface IImageToSourceMapping {

	boolean isEmpty();

	Set<String> getPossibleSrcStrings();

	Collection<Integer> getPossibleCorrespondingEmailIds();

	String getSrcStringForEmail(final String clientId, final Integer emailId);
}
