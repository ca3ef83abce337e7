package com.valvoza.commons.externalDataModel;

import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.utils.htmlUtils.HtmlDataObject;

/**
 * Represents a single message, as digested from the external entity and saved to the DB
 */
public interface IAtomicMessageEx extends IDataModelElementEx {

    /**
	 * Atomic messages can participate in more than one email.
	 * This method returns all email id's that contain this message.
	 * The emails returned by this method are not ordered in any specific way!
	 * @return all of the emails that contains this message
	 */
	int[] getContainingEmailIds();

	IContactEx getFrom();

	IContactEx getVia();

	/**
	 * Children and parents are both arrays, so a message can have several parents as well as
	 * several children.
	 */
	IAtomicMessageEx[] getChildren();

	IAtomicMessageEx[] getParents();

	boolean isRoot();

	boolean isPrimary();

	EPT getEpt();

	String getSubject();

	/**
	 * @return true if the message has child messages
	 */
	boolean hasChildren();

	/**
	 * To, Cc and Bcc return arrays, while From and Via are single contacts.
	 */
	IContactEx[] getTo();

	IContactEx[] getCc();

	IContactEx[] getBcc();

	/**
	 * @return A view of the current messages html data
	 */
	HtmlDataObject getHtmlData();

	/**
	 * @return a mapping between an image and a src (either 'soft' for CIDs and plain URLs, or 'hard' for local folder hrefs)
	 */
	IImageToSourceMappingEx getImageToSourceMapping();

	long getReceivedTimestamp();

	String getReceivedTime();

	IConversationEx getConversation();

	IEmailEx getEmailContainingActualContent();

	/**
	 * @return the email in which the message was the primary
	 * (i.e. may have quoted parents to it)
	 */
	IEmailEx getEmailAsPrimary();

	/**
	 * retrieve all the emails from which this instance was extracted
	 */
	IEmailEx[] getContainingEmails();

	/**
	 * @return the first email the digestion process run on and me and my parent is part of
	 */
	IEmailEx getFirstEmailDigestiedWithMessage();

	IContentObjectEx[] getEmbeddedObjects();

	IContentObjectEx[] getNonEmbeddedObjects();

	/**
	 * Boxed Boolean, unlike the primitive hasChildren, so unboxing a null return throws.
	 */
	Boolean hasEmbeddedImages();

	Boolean hasNonEmbeddedObjects();

	boolean isParentImmediate();
}
