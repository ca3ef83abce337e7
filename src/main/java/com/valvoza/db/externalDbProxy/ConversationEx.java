/*
 * Wraps an internal conversation object behind the external conversation interface, delegating
 * each query to the wrapped object. Methods that return messages, emails, contacts or client ids
 * pass the internal results through DBIntefaceCoverter, which builds AtomicMessageEx, EmailEx,
 * ContactEx or String objects by reflection. Several of these calls are timed with named
 * PerformanceUtil counters and traced to a separate performance logger. The wrapped reference is
 * the only state.
 */
package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.commons.externalDataModel.IContactEx;
import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.commons.interfaces.IEmailStructureEx;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This class is our "public" class that warps a structual convesation.
 */
public class ConversationEx implements IConversationEx, IDataModelExInternalFunctions {

	private static final Logger logger = Logger.getLogger(ConversationEx.class);
	/**
	 * The logger name is the class logger's name with a "performance." prefix, so these timing
	 * traces can be switched on apart from ordinary logging.
	 */
	private static final Logger performanceLogger = Logger.getLogger("performance." + ConversationEx.logger.getName());
	
	/**
	 * The constructor does no null check, and every delegating method dereferences this field.
	 */
	IConversation implementor;
	
	public ConversationEx(IConversation implementor) {
		this.implementor = implementor;
	}


	@Override
	public int getId() {
		return implementor.getId();
	}

	
	@Override
	public IAtomicMessageEx[] getMessages() {
		final PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: Conversation - getMessages");
		// The cast succeeds because convertList builds its array with AtomicMessageEx as the
		// runtime component type. A conversion failure throws IllegalStateException, and then the
		// timer is not stopped.
		AtomicMessageEx[] res = (AtomicMessageEx[]) DBIntefaceCoverter.convertList(implementor.getOrderedMessages() , AtomicMessageEx.class);
		perfUtil.stop();
		return res;
	}
	
	@Override
	public IAtomicMessageEx getMessageAtIndex(Integer index) {
		final PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: Conversation - getMessageAtIndex");
		IAtomicMessage message = implementor.getMessageAtIndex(index);
		// getCurrentIterationTime is read before conversion and stop is read after it, so the two
		// traces separate fetch time from total time.
		LogMF.trace(performanceLogger, "Requested message at index {0} of conversation  id {1}. Recieved object in {2} milliseconds.", index,getId(), perfUtil.getCurrentIterationTime());
		// Gives null both for a null message and for a failed conversion; a failure is only
		// logged.
		AtomicMessageEx convert = DBIntefaceCoverter.convert(message , AtomicMessageEx.class);
		LogMF.trace(performanceLogger, "Requested  message at index {0} of conversation  id {1}. Total processing time is {2} milliseconds.", index,getId(), perfUtil.stop());
		return convert;
	}
	

	@Override
	public IAtomicMessageEx getRoot() {
		// Not timed; a null root converts to null.
		return DBIntefaceCoverter.convert(implementor.getRoot() , AtomicMessageEx.class);
	}




	@Override
	public IEmailEx[] getEmails() {
		final PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: Conversation - getEmails");
		EmailEx[] res = (EmailEx[]) DBIntefaceCoverter.convertList(implementor.getEmails() , EmailEx.class);
		perfUtil.stop();
		return res;
	}
	
	@Override
	public String[] getEmailClientIds() {
		final PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: Conversation - getEmails");
		// Each id is copied through String's one-argument constructor, because it is the only
		// public one whose parameter accepts a String.
		String[] res = (String[]) DBIntefaceCoverter.convertList(implementor.getEmailClientIds() , String.class);
		perfUtil.stop();
		return res;
	}
	
	@Override
	public String getSubject() {
		// Returns the displayable subject, not a raw one.
		return implementor.getDisplayableSubject();
	}

	@Override
	public IDataModelElement getImplementor() {
		return implementor;
	}


	@Override
	public Integer getLatestEmailId() {
		return implementor.getLatestEmailId();
	}


	@Override
	public long getLatestEmailTimestamp() {
		return implementor.getLatestEmailTimestamp();
	}


	@Override
	public long getLastChangeGeneration() {
		return implementor.getLastChangeGeneration();
	}


	@Override
	public int getMessageCount() {
		return implementor.getMessageCount();
	}


	@Override
	public IContactEx[] getConversationContacts() {
		final PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: Conversation - getContacts");
		ContactEx[] res = (ContactEx[]) DBIntefaceCoverter.convertList(implementor.getConversationContacts() , ContactEx.class);
		perfUtil.stop();
		return res;
	}


	@Override
	public IEmailStructureEx getConversationStructure() {
		return null;
	}


	@Override
	public Integer[] getMessageIds() {
		final PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: Email - getMessageIds");
		List<Integer> messages = implementor.getOrderedMessagesIds();
		LogMF.trace(performanceLogger, "Requested message ids of email id {0}. Received object in {1} milliseconds.", getId(),  perfUtil.getCurrentIterationTime());
		// A null id list becomes an empty array.
		Integer[] convertList = DBIntefaceCoverter.convertIntegerList(messages);
		LogMF.trace(performanceLogger, "Requested message ids of email id {0}. Total processing time is {1} milliseconds.", getId(),  perfUtil.stop());
		return convertList;
	}



	@Override
	public int getNumberOfEmails() {
		return implementor.getNumberOfEmails();
	}



}
