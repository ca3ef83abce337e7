/*
 * A content consumer that can also hand back the identification data it has found.
 */
package com.valvoza.contentParsing;

import com.valvoza.additionLearning.IContentConsumer;

public interface IContentAMIdentifier extends IContentConsumer {

	public AMIdentificationData getIdentificationData();
}
