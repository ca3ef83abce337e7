package com.valvoza.commons.externalDataModel;

import com.valvoza.commons.dataModel.IImageToSourceMapping;

/**
 * The mapping from an image to all possible sources for this image
 *
 */
public interface IImageToSourceMappingEx extends IImageToSourceMapping {
}
