/*
 * Runs a singleton context for conversation removal, with all of its state in static fields.
 * startConversationRemovalContext creates the instance, registers it with the configuration,
 * creates a fresh exception holder and builds three handlers. finishConversationRemoval runs each
 * handler's finish step in list order, checks the transaction and the held exception after each
 * one, and then clears the state; clearContext cancels every handler instead. Only one context can
 * be open at a time: a second start is logged and ignored until the first is finished or cleared.
 */
package com.valvoza.digestionContext;

import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.IDigestionContext;
import com.valvoza.commons.interfaces.IDigestionContextConfiguration;
import com.valvoza.commons.utils.ExceptionHolder;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConversationRemovalContext implements IDigestionContext {
	private static final Logger logger = Logger.getLogger(ConversationRemovalContext.class);
	private static List<IDigestionContextHandler> handlers = null;
	private static Map<String, IDigestionContextHandler> handlersByName = null;
	private static ConversationRemovalContext instance = null;
	private static DigestionContextConfiguration configuration;
	private static ExceptionHolder exceptionHolder = null;

	private ConversationRemovalContext() {
	}

	/**
	 * List order is the finish order, so the HTML data update runs before the database commit, and
	 * the serializer's transaction manager and holder are reset last. Each handler is also indexed
	 * by its getName value.
	 */
	private void initHandlers() {
		handlers = new ArrayList<IDigestionContextHandler>();
		handlersByName = new HashMap<String, IDigestionContextHandler>();
		handlers.add(new HtmlAmParsingDigestionContextHandler(configuration));
		handlers.add(new DatabaseCommitDigestionContextHandler(configuration));
		handlers.add(new ExceptionHolderAndTransactionManagerHandler(configuration, exceptionHolder));
		for (IDigestionContextHandler handler : handlers) {
			handlersByName.put(handler.getName(), handler);
		}
	}

	public static void startConversationRemovalContext(DigestionContextConfiguration digestionContextConfiguration) {
		if (instance != null) {
			logger.error(
					"StartDigestionContext: DigestionContext already started, finishDigestion before starting a new Digestion Context");
			return;
		}
		if (digestionContextConfiguration == null) {
			logger.error("StartDigestionContext: empty digestionContextConfiguration");
			return;
		}

		logger.debug("Entering digestion context.");
		instance = new ConversationRemovalContext();
		configuration = digestionContextConfiguration;
		// Passes the new instance on to the configuration's DB proxy, so the configuration must
		// already hold a DB proxy.
		digestionContextConfiguration.setDigestionContext(instance);
		// Created before initHandlers so that the exception-holder handler receives this holder
		// rather than null.
		exceptionHolder = new ExceptionHolder();
		instance.initHandlers();
	}

	/**
	 * The handlers list itself is left in place; the next start replaces it.
	 */
	public void InternalClearDigestionContext() {
		handlersByName.clear();
		handlersByName = null;
		configuration.setDigestionContext(null);
		configuration = null;
		exceptionHolder = null;
		instance = null;
	}

	public static void clearContext() {
		if (instance == null) {
			return;
		}
		PerformanceUtil perfUtilFinishDigestion = StatisticsCollector
				.getPerformanceUtilByName("cancelDigestion: Digestion Context Handlers cancelDigestion");
		for (IDigestionContextHandler handler : handlers) {
			handler.cancelDigestion();
		}
		exceptionHolder = null;
		instance.InternalClearDigestionContext();
		perfUtilFinishDigestion.stop();
	}

	public static void finishConversationRemoval() {
		if (instance == null) {
			logger.error("finishDigestion: DigestionContext was not started, startDigestionContext before finishDigestiont");
			return;
		}
		PerformanceUtil perfUtilFinishDigestion = StatisticsCollector
				.getPerformanceUtilByName("finishDigestion: Digestion Context Handlers finishDigestion");
		for (IDigestionContextHandler handler : handlers) {
			handler.finishDigestion(configuration);
			// An exception thrown here propagates out of this method, skipping the remaining
			// handlers and the clearing step below.
			instance.stopIfNeeded();
		}
		instance.InternalClearDigestionContext();
		logger.info("Exiting digestion context.");
		perfUtilFinishDigestion.stop();
	}

	public static ConversationRemovalContext getCurrentContext() {
		if (instance == null) {
			// Outside an active context this logs and returns null.
			logger.error("getDigestionContext: trying to get a null DigestionContext, first startDigestionContext");
		}

		return instance;
	}

	/**
	 * Marking does nothing in this context, and no handler is looked up by name here.
	 */
	public void markAMForParsingDataChangeHandling(Integer id) {

	}

	public void markEmailForSpecificInfoRequest(String reason) {

	}

	public void collectHeaderOnMessageForEmailMarking(EPT header) {

	}

	/**
	 * stop the transaction if needed and throw the held exception if there is one
	 */
	public void stopIfNeeded() {
		// The transaction check runs first, so it still happens when a held exception is then
		// thrown.
		configuration.getTransactionManager().stopIfNeeded();
		if (!exceptionHolder.isEmpty()) {
			String errMessage = "Stopping because of an unknown error while in digestion context.";
			logger.warn(errMessage);
			throw exceptionHolder.getException();
		}
	}

	public IDigestionContextConfiguration getDigestionContextConfiguration() {
		return configuration;
	}

}
