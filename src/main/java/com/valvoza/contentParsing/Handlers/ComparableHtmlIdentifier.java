/*
 * Watches the metadata stream for HTML start tags named A or IMG. For each one, it appends a
 * comparator to the shared parsing content that covers the same indices as the tag. Characters are
 * ignored, and both digest methods always return true, so this handler never stops the parse. If a
 * ParserException is thrown while building a comparator, it is logged, that tag gets no
 * comparator, and parsing continues. setParsingContent must be called before the first tag
 * arrives, because every comparator is added through that object.
 */
package com.valvoza.contentParsing.Handlers;

import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.ParsingDataIndex;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaDataComparators.HtmlImgMetaDataComparator;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaDataComparators.HtmlUrlMetaDataComparator;
import com.valvoza.commons.formats.contentData.metaData.HtmlMetaData;
import com.valvoza.contentParsing.IContentTransformationHandler;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;
import org.htmlparser.util.ParserException;

/**
 * Add comparers for html tags.
 */
public class ComparableHtmlIdentifier implements IContentTransformationHandler{
	private final static Logger logger = Logger.getLogger(ComparableHtmlIdentifier.class);
	/**
	 * Logger under a "userdata." prefixed name that gets the messages carrying tag contents or
	 * exception details; the class logger only gets messages without them.
	 */
	private static final Logger userDataLogger = Logger.getLogger("userdata." + logger.getName());

	private ParsingContentData parsingContent;
	
	public ComparableHtmlIdentifier(){
		
	}
	
	@Override
	public void reset() {
		//Nothing to do		
	}

	@Override
	public void setParsingContent(final ParsingContentData parsingData) {
		parsingContent = parsingData;		
	}

	@Override
	public boolean digest(final ParsingDataIndex dataIndex, final char c) {
		//Nothing to do		
		return true;
	}

	@Override
	public boolean digest(final ParsingDataIndex dataIndex, final ContentMetaData metaData) {
		if(metaData instanceof HtmlMetaData){
			HtmlMetaData htmlMetaData = (HtmlMetaData) metaData;
			// Closing tags are skipped, so each element gets at most one comparator, from its
			// start tag.
			if(htmlMetaData.isEndTag()) {
				return true;
			}
			
			//We will handle urls and images in a similar way. We just need to parse the url/src attribute.
			if(htmlMetaData.getTagName().equals("A")){
				logger.trace("Found an url tag in html. Creating a comparator for it.");
				LogMF.trace(userDataLogger, "Found a url tag in text. Creating a comparator for it. Original metadata : {0}", htmlMetaData);

				try{
					// The comparator reuses the tag's start and end indices and the tag metadata
					// itself; if the constructor throws ParserException, nothing is added for this
					// tag.
					final ContentMetaData htmlUrlComparer = new HtmlUrlMetaDataComparator(htmlMetaData.getStartIndex(), htmlMetaData.getEndIndex(), htmlMetaData);
					parsingContent.addMetadataAfterExisting(htmlUrlComparer);
				}catch(final ParserException exception){
					logger.error("Failed to extract url from html data. Exception in private log.");
					userDataLogger.error("Encountered an exception :", exception);
				}
			}else if(htmlMetaData.getTagName().equals("IMG")){
				logger.trace("Found an url tag in html. Creating a comparator for it.");
				LogMF.trace(userDataLogger, "Found an image tag in text. Creating a comparator for it. Original metadata : {0}", htmlMetaData);
				try{
					final HtmlImgMetaDataComparator htmlImageComparer = new HtmlImgMetaDataComparator(htmlMetaData.getStartIndex(), htmlMetaData.getEndIndex(), htmlMetaData);
					
					// The guard keeps getImageSrc and the tag text from being built when debug
					// output is off.
					if (userDataLogger.isDebugEnabled()) {
						LogMF.debug(userDataLogger, "Generated htmlImageComparer for image src: {0} text: {1}",htmlImageComparer.getImageSrc(), htmlMetaData.getTagText());
					}
					parsingContent.addMetadataAfterExisting(htmlImageComparer);
				}catch(final ParserException exception){
					logger.error("Failed to extract image from html data. Exception in private log.");
					userDataLogger.error("Encountered an exception :", exception);
				}
			}		
			
		}
			
		return true;
	}
}
