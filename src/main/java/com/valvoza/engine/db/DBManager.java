/*
 * Process-wide singleton that wraps the engine's database proxy, input adaptation engine and users
 * manager behind simple calls. One of the two initialize methods must run first: the
 * PceInterfaceGetter variant sets all three, while the DbInterfaceGetter variant sets the proxy
 * and a caller-given users manager. The query methods return null or false while no proxy is set,
 * and account add and remove go through the users manager. The rest of the engine reaches the
 * shared adaptation engine through getInputAdaptationEngine.
 */
package com.valvoza.engine.db;

import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.commons.interfaces.IExternalDBProxy;
import com.valvoza.commons.interfaces.IInputAdaptationEngine;
import com.valvoza.commons.interfaces.IUsersManagerActions;
import com.valvoza.commons.interfaces.results.BooleanResult;
import com.valvoza.commons.interfaces.results.EmailExResult;
import com.valvoza.commons.interfaces.results.IConversationExResult;
import com.valvoza.commons.interfaces.results.IEngineStatisticsExResult;
import com.valvoza.commons.interfaces.statistics.IEngineCountersMapEx;
import com.valvoza.commons.interfaces.statistics.IEngineStatisticsEx;
import com.valvoza.loading.DbInterfaceGetter;
import com.valvoza.loading.PceInterfaceGetter;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * singleton class to access the engine's DBMS
 * 
 */
public class DBManager {
	private static Logger LOG = Logger
			.getLogger(DBManager.class);

	/**
	 * Created lazily by getInstance and kept for the life of the class.
	 */
	static private DBManager s_instance = null;
	private IExternalDBProxy m_dbProxy = null;
	private IUsersManagerActions m_usersManager = null;
	private IInputAdaptationEngine m_iae = null;

	// must use getInstance
	private DBManager() {
	}

	/**
	 * get singleton instance, creating it on first use
	 * @return reference to the instance
	 */
	synchronized static public DBManager getInstance() {
		// The method is synchronized on the class, so concurrent first calls still create only one
		// instance.
		if (s_instance == null) {
			s_instance = new DBManager();
		} 
		return s_instance;
	}

	public final IInputAdaptationEngine getInputAdaptationEngine()
	{
		 // Null until the PceInterfaceGetter form of initialize has run.
		 return m_iae;
	}
	
	/**
	 * initialize the module
	 * 
	 * @param pxInterfaceGetter
	 * @return true if succeded, otherwise false
	 */
	public boolean initialize(PceInterfaceGetter pxInterfaceGetter) {
		if (pxInterfaceGetter == null) {
			return false;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("initialize()");
		}
		m_dbProxy = pxInterfaceGetter.getExternalDBProxy();
		m_iae = pxInterfaceGetter.getInputAdaptationEngine();
		m_usersManager = pxInterfaceGetter.getUsersManagerActions();
		// Success needs both the proxy and the adaptation engine; the users manager may be null
		// and then addAccount only logs a warning.
		return (m_dbProxy != null) && (m_iae != null);
	}

	/**
	 * initialize the module
	 * 
	 * @param pxInterfaceGetter
	 * @return true if succeded, otherwise false
	 */
	public boolean initialize(DbInterfaceGetter pxInterfaceGetter,IUsersManagerActions usersManager) {
		if (pxInterfaceGetter == null) {
			return false;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("initialize()");
		}
		m_dbProxy = pxInterfaceGetter.getExternalDBProxy();
		// This variant does not touch m_iae, so any adaptation engine set by an earlier initialize
		// stays in place.
		m_usersManager = usersManager;
		return (m_dbProxy != null);
	}

	/**
	 * @return if module was initialize
	 */
	public boolean isInitialize() {
		// Only the proxy is checked, so this can be true while the adaptation engine or users
		// manager is still null.
		return m_dbProxy != null;
	}
	
	/**
	 * return a Email 
	 * 
	 * @param accountId
	 * @param userKey
	 * 		email user key
	 * 
	 * @return Email object or null if there isn't
	 */
	public IEmailEx getEmail(long accountId, String userKey) {
		if (m_dbProxy == null) {
			return null;
		}

		if (LOG.isTraceEnabled()) {
			String log = String.format("getEmail() accountId = %d , email user key = %s", accountId, userKey);
			LOG.trace(log);
		}

		// call to  engine
		EmailExResult emailResult = m_dbProxy.getEmailByClientId(String.valueOf(accountId), userKey);
		return emailResult.getResult();
	}
	
	public boolean isEmailExist(long accountId, String userKey) {
		if (m_dbProxy == null) {
			return false;
		}

		if (LOG.isTraceEnabled()) {
			String log = String.format("isEmailExist() accountId = %d , email user key = %s", accountId, userKey);
			LOG.trace(log);
		}

		// call to  engine
		BooleanResult result =  m_dbProxy.emailWithClientIdExistsAndCompletelyHandled(String.valueOf(accountId), userKey);
		// A null result from the proxy is read as "not present", so the method returns false.
		Boolean retValue = result.getResult();
		if (retValue == null){ 
			return false;
		}
		
		boolean isInDbResult = retValue.booleanValue();
		if (! isInDbResult && LOG.isDebugEnabled()){
			LOG.debug("isEmailExist() - Email  was not found in engine db userKey=" + userKey);
		}

		return isInDbResult;
	}

	/**
	 * Gets a conversation from DB by its id
	 * 
	 * @param accountId
	 * @param conversationId
	 * @return Conversation or null if there isn't
	 */
	public IConversationEx getConversation(long accountId, int conversationId) {
		if (m_dbProxy == null) {
			return null;
		}

		if (LOG.isTraceEnabled()) {
			String log = String.format("getConversation() accountId = %d , conversationId = %s", accountId, conversationId);
			LOG.trace(log);
		}

		// call to  engine
		IConversationExResult  conversationResult =  m_dbProxy.getConversation(String.valueOf(accountId), conversationId);
	
		return conversationResult.getResult();
	}

	public Map<String, String> getEngineStatistics() {
		Map<String, String> map = new HashMap<String, String>();

		// Unlike the other queries this does not check m_dbProxy, so initialize must have
		// succeeded first.
		IEngineStatisticsExResult statistics = m_dbProxy.getEngineStatistics();
		IEngineStatisticsEx statisticsResult = statistics.getResult();

		String[] statisticsResultTags = statisticsResult.getStatisticsList();
		for (String statisticsTag : statisticsResultTags) {
			IEngineCountersMapEx countersMap = statisticsResult.getCountersOfAStatistic(statisticsTag);
			String[] counterList = countersMap.getCountersList();
			for (String counterListTag: counterList) {
				// Flattens statistic and counter names into one key, for example statistic "parse"
				// with counter "count" gives "parse_count"; a later pair that builds the same
				// string replaces the earlier value.
				String tag = statisticsTag + "_" + counterListTag;
				map.put(tag, countersMap.getCounterValue(counterListTag).toString());
			}
		}
		return map;
	}

	public void addAccount(long accountId) {
		
		if (m_usersManager == null) {
			LOG.warn("removeUser(), user manager does not initialize");
			return;
		}
		// Only non-negative ids are passed to the users manager, as decimal strings; negative ids
		// are logged and skipped.
		if (accountId >= 0) {
			if (LOG.isInfoEnabled()) {
				LogMF.info(LOG, "addAccount(), account id = {0}", accountId);
			}
			m_usersManager.addUser(String.valueOf(accountId));
		} else {
			LogMF.warn(LOG, "addAccount(), try to add invalid account id = {0}", accountId);
		}
	}
		
	public void removeAccount(long accountId) {
		// Any Exception raised during removal is caught and logged as a warning, so the caller
		// sees no failure.
		try {
			if (m_usersManager == null) {
				LOG.warn("removeUser(), user manager does not initialize");
			}
			if (accountId >= 0) {
				if (LOG.isInfoEnabled()) {
					LogMF.info(LOG, "addAccount(), account id = {0}", accountId);
				}
				m_usersManager.removeUser(String.valueOf(accountId));
			} else {
				LogMF.warn(LOG, "removeUser(), try to remove invalid account id = {0}", accountId);
			}
		} catch (Exception e) {
			LogMF.warn(LOG, e, "removeUser(), can not remove account id = {0}", new Object[] { Long.valueOf(accountId) });
		}
	}
}
