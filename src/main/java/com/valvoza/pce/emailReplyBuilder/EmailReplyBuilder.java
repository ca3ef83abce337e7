/*
 * Builds the data for replying to one atomic message inside a stored email. getEmailReply runs a
 * chain of checks, and each failed check returns a result with its own status and null data. The
 * requested user must match the email data's user, the email must be found by client id, and both
 * the atomic message and its mapping onto that email must exist. The mapping must also allow
 * extraction from clean plaintext, and the message must not be primary in the email. Only then
 * does buildReplyEmailData copy the email fields, contact and thread headers, and the plaintext
 * tail into a new ReplyEmailData.
 */
package com.valvoza.pce.emailReplyBuilder;

import com.valvoza.commons.externalDataModel.IAtomicMessageMetadataAndContactDataEx;
import com.valvoza.commons.externalDataModel.IAtomicMessageToEmailMappingEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.commons.interfaces.IEmailReplyBuilder;
import com.valvoza.commons.interfaces.IExternalAtomicMessageGetter;
import com.valvoza.commons.interfaces.IExternalDBProxy;
import com.valvoza.commons.interfaces.results.EmailExResult;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.commons.interfaces.results.ReplyEmailData;
import com.valvoza.commons.interfaces.results.ReplyEmailDataResult;
import com.valvoza.commons.utils.EmailDataUtils;
import com.valvoza.commons.utils.PCEEmailData;

import java.util.Objects;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class EmailReplyBuilder implements IEmailReplyBuilder {
	private static final Logger logger = Logger.getLogger(EmailReplyBuilder.class);
	private static final Logger userDataLogger = Logger.getLogger("userdata." + logger.getName());
	private static final Logger performanceLogger = Logger.getLogger("performance." + logger.getName());
	/**
	 * Both collaborators are injected through setters and must be set before getEmailReply is
	 * called.
	 */
	private IExternalDBProxy externalDbProxy;
	private IExternalAtomicMessageGetter externalAtomicMessageGetter;

	@Override
	public ReplyEmailDataResult getEmailReply(String userId, PCEEmailData emailData,	int atomicMessageId) {
		// Objects.equals treats two nulls as equal, so a null userId paired with a null
		// emailData.userId passes this check.
		if(!Objects.equals(emailData.userId, userId)){
			LogMF.warn(logger, "Mismatching userId between email reply requested and emailData supplied. userId requested: {0}, pceData {1}." , userId, emailData.userId);
			return new ReplyEmailDataResult(ExternalResultsStatus.USER_DOESNT_EXIST,null);
		}
		// A non-OK status from the proxy is passed straight through to the caller. An OK status
		// with a null email is reported separately below as EMAIL_DOESNT_EXIST.
		EmailExResult emailWithResults = externalDbProxy.getEmailByClientId(userId, emailData.clientId);
		if(emailWithResults.getStatus()!=ExternalResultsStatus.OK){
			LogMF.warn(logger, "Can't create ReplyEmailData - Problem when getting email. Result status: [{0}]",emailWithResults.getStatus());
			return new ReplyEmailDataResult(emailWithResults.getStatus(),null);
		}
		IEmailEx email = emailWithResults.getResult();
		if(email==null){
			LogMF.warn(logger, "Cant find email with matching client id {0} in database." , emailData.clientId);
			return new ReplyEmailDataResult(ExternalResultsStatus.EMAIL_DOESNT_EXIST,null);
		}
		IAtomicMessageMetadataAndContactDataEx atomicMessage = externalAtomicMessageGetter.getAtomicMessageMetadataAndContactData(userId, atomicMessageId);
		if(atomicMessage==null){
			LogMF.warn(logger, "Cant find atomicMessage with id {0} in database." , atomicMessageId);
			return new ReplyEmailDataResult(ExternalResultsStatus.ATOMIC_MESSAGE_DOESNT_EXIST,null);
		}

		// The mapping is looked up with the fetched email object rather than the client id, so it
		// ties this atomic message to this exact stored email.
		IAtomicMessageToEmailMappingEx atomicMsgToEmailMapping = externalAtomicMessageGetter.getAtomicMessageToEmailMapping(userId, atomicMessageId, email);
		if(atomicMsgToEmailMapping==null){
			LogMF.warn(logger, "Cant find atomic message on email. Email id {0}. Atomic message {1}." , email.getId(), atomicMessageId);
			return new ReplyEmailDataResult(ExternalResultsStatus.ATOMIC_MESSAGE_DOESNT_EXIST,null);
		}
		if(!atomicMsgToEmailMapping.canExtractMessageFromCleanPlaintext()){
			LogMF.warn(logger, "Cant use email {0} to get reply email for Atomic message {1}.", email.getId(), atomicMessageId);
			return new ReplyEmailDataResult(ExternalResultsStatus.CANT_GET_REPLY_EMAIL_FROM_EMAIL,null);
		}
		// A primary message gets its own status rather than OK, so the caller receives no reply
		// data for it even though every lookup succeeded.
		if(atomicMsgToEmailMapping.isPrimary()){
			return new ReplyEmailDataResult(ExternalResultsStatus.ATOMIC_MESSAGE_IS_PRIMARY_IN_EMAIL,null);
		}

		return buildReplyEmailData(emailData, atomicMessage,atomicMsgToEmailMapping);
	}

	private ReplyEmailDataResult buildReplyEmailData(PCEEmailData emailData , IAtomicMessageMetadataAndContactDataEx amMetaData,IAtomicMessageToEmailMappingEx atomicMsgToEmailMapping){
		LogMF.debug(logger, "Creating reply email for message {0} in email {1}", atomicMsgToEmailMapping.getAtomicMessageId(),atomicMsgToEmailMapping.getEmailId());
		ReplyEmailData res = new ReplyEmailData(emailData.userId);
		// Order matters: copyContactAndThreadData runs second and overwrites res.threadTopic when the thread
		// index is certain.
		copyEmailData(emailData,res);
		copyContactAndThreadData(amMetaData,res);
		res.replyPlaintextBody = extractReplyPlaintext(emailData,atomicMsgToEmailMapping);
		return new ReplyEmailDataResult(ExternalResultsStatus.OK,res);
	}

	private void copyContactAndThreadData(
			IAtomicMessageMetadataAndContactDataEx amMetaData,
			ReplyEmailData res) {
		// The message-id headers are copied only when they are certain; otherwise messageId,
		// inReplyTo and references keep whatever ReplyEmailData starts with. The contact fields
		// below are copied unconditionally.
		if(amMetaData.isMessageIdCertain()){
			res.messageId = amMetaData.getMessageId();
			res.inReplyTo = amMetaData.getInReplyTo();
			res.references = amMetaData.getReferences();
		}
		// When the thread index is certain, the topic from the metadata replaces the one that
		// copyEmailData took from the email data.
		if(amMetaData.isThreadIndexCertain()){
			res.threadIndex = amMetaData.getThreadIndex();
			res.threadTopic = amMetaData.getThreadTopic();
		}
		res.from = amMetaData.getFromContactData();
		res.via = amMetaData.getViaContactData();
		res.to = amMetaData.getToContactDatas();
		res.cc = amMetaData.getCcContactDatas();
		res.bcc = amMetaData.getBccContactDatas();

	}

	private void copyEmailData(PCEEmailData emailData, ReplyEmailData res) {
		res.clientConversationId = emailData.clientConversationId;
		res.clientThreadId = emailData.clientThreadId;
		res.embeddedObjects = emailData.embeddedObjects;
		res.nonEmbeddedObjects = emailData.nonEmbeddedObjects;
		res.subject = emailData.subject;
		res.threadTopic = emailData.threadTopic;
	}
	/**
	 * Returns the clean plaintext from the mapped location to its end. For example, location 120
	 * in a 500-character plaintext yields the last 380 characters. The location must lie between
	 * zero and the plaintext length, or substring throws.
	 */
	private String extractReplyPlaintext(PCEEmailData emailData,IAtomicMessageToEmailMappingEx atomicMsgToEmailMapping) {
		String plaintext = EmailDataUtils.getPlaintextFromEmailData(emailData);
		int locationInCleantext = atomicMsgToEmailMapping.getLocationInCleanPlaintext();
		String res = plaintext.substring(locationInCleantext);
		if(logger.isDebugEnabled()){
			LogMF.debug(logger, "Extracted plaintext from email with id {0} for message {1}. Plaintext start index {2}.", atomicMsgToEmailMapping.getEmailId() , atomicMsgToEmailMapping.getAtomicMessageId(),locationInCleantext );
		}
		// The extracted text goes only to the separate userdata logger, and only at trace level,
		// so message content stays out of the main log.
		if(userDataLogger.isTraceEnabled()){
			LogMF.trace(userDataLogger, "Extracted plaintext from email with id {0} for message {1}. Plaintext extracted is :\n{2}.",  atomicMsgToEmailMapping.getEmailId() , atomicMsgToEmailMapping.getAtomicMessageId(), res);
		}
		return res;
	}
	public void setExternalDbProxy(IExternalDBProxy externalDbProxy) {
		this.externalDbProxy = externalDbProxy;
	}

	public void setExternalAtomicMessageGetter(
			IExternalAtomicMessageGetter externalAtomicMessageGetter) {
		this.externalAtomicMessageGetter = externalAtomicMessageGetter;
	}
}
