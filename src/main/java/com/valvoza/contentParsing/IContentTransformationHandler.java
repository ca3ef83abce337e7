/*
 * Marker type: a content consumer that adds no members of its own.
 */
package com.valvoza.contentParsing;

import com.valvoza.additionLearning.IContentConsumer;

public interface IContentTransformationHandler extends IContentConsumer {
}
