/*
 * Records image-tag matches for the messages of an email when the context finishes. For each
 * message first digested with this email that has parsing data, it gathers the metadata stored
 * under the HTML image comparator's key and wraps each entry in an image-comparison matching
 * object. It then hands the list to the email's mapping entry for that message. Canceling does
 * nothing, and marked objects are ignored.
 */
package com.valvoza.digestionContext;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IAtomicMessageToEmailMapping;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.formats.contentData.IContentDataMatchingObject;
import com.valvoza.commons.formats.contentData.ParsingContentData;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaData;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaDataComparators.HtmlImgMetaDataComparator;
import com.valvoza.commons.formats.contentData.metaData.ContentMetaDataComparators.ImageComparerContentDataMatchingObject;
import com.valvoza.commons.utils.ListUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class HtmlImageTagHandler implements IDigestionContextHandler
{
    private static final Logger logger = Logger.getLogger(HtmlImageTagHandler.class);
	private final IEmail email;
    public HtmlImageTagHandler(IEmail e)
    {
		this.email = e;
    }

    @Override
    public void markObjectForPostProcessing(Object obj)
    {
    }

    @Override
    public void finishDigestion(DigestionContextConfiguration configuration)
    {
		if (email == null) {
			return;
		}
		List<IAtomicMessage> messages = email.getMessages();
		if (ListUtil.isEmpty(messages)) {
			return;
		}
		Map<Integer, IAtomicMessageToEmailMapping> atomicMessageToEmailMappingMap = email.getAtomicMessageToEmailMappingMap();
		for (IAtomicMessage message : messages) {
			// Messages first digested with another email are skipped, so matches are recorded here
			// only for messages that are new to this email.
			if (message.getFirstEmailDigestedWithMessage().getId() != email.getId()) {
        		continue;
    		}
    		ParsingContentData parsingData = message.getParsingData();
    		if (parsingData == null) {
    			continue;
    		}
    		// The key is Class.toString of the comparator class, which is "class " followed by its
    		// fully qualified name, so entries must be stored under that exact string.
    		Set<ContentMetaData> imageTagsMetadatas = parsingData.getDirectReference(HtmlImgMetaDataComparator.class.toString());
			if (ListUtil.isEmpty(imageTagsMetadatas)) {
	   			continue;
			}
			List<IContentDataMatchingObject> matchesObjects = new ArrayList<IContentDataMatchingObject>();
			for (ContentMetaData contentMetaData : imageTagsMetadatas) {
				// Entries of any other type are logged and left out; if every entry is left out,
				// an empty list is still passed to the mapping.
				if (!(contentMetaData instanceof HtmlImgMetaDataComparator)) {
					LogMF.warn(logger, "Content metadata was marked as an html image comparator but is not: {0}", contentMetaData);
					continue;
				}
				// The message id and the metadata fill both pairs of arguments.
				matchesObjects.add(new ImageComparerContentDataMatchingObject(message.getId(), contentMetaData,
						message.getId(), contentMetaData
						));

			}
    		IAtomicMessageToEmailMapping atomicMessageToEmailMapping = atomicMessageToEmailMappingMap.get(message.getId());
    		atomicMessageToEmailMapping.addOriginalMatchesObjectsForImageTags(matchesObjects);
		}
    }

    @Override
    public void cancelDigestion()
    {
    }

    @Override
    public String getName()
    {
        return "HtmlImageTagHandler";
    }

}
