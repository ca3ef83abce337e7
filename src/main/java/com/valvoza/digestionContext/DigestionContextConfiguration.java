/*
 * Holds what a digestion context needs from outside: the transaction manager, the DB proxy and a
 * map of named configuration parameters, all filled in through setters. setDigestionContext only
 * passes its argument on to the DB proxy, so setDBProxy must be called before a context starts.
 */
package com.valvoza.digestionContext;

import com.valvoza.commons.interfaces.IDigestionContext;
import com.valvoza.commons.interfaces.IDigestionContextConfiguration;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.MapStringToObjectWrapper;

import java.util.Map;

import org.apache.log4j.Logger;

public class DigestionContextConfiguration implements IDigestionContextConfiguration {
	private static final Logger logger = Logger.getLogger(DigestionContextConfiguration.class);
	private CurrentTransactionManager transactionManager;
	private Map<String, Object> configurationParametersMap;
	private IInternalDBProxy dbProxy = null;

	public CurrentTransactionManager getTransactionManager() {
		return transactionManager;
	}

	public IInternalDBProxy getDBProxy() {
		return this.dbProxy;
	}

	public void setDigestionContext(IDigestionContext digestionContext) {
		getDBProxy().setDigestionContext(digestionContext);
	}

	public void setDBProxy(IInternalDBProxy dbProxyParam) {
		this.dbProxy = dbProxyParam;
	}

	public void setTransactionManager(CurrentTransactionManager transactionManagerParam) {
		this.transactionManager = transactionManagerParam;
	}

	public void setConfigurationParametersMapWrapper(MapStringToObjectWrapper configurationParametersMapWrapperParam) {
		// Keeps the map returned by the wrapper; getConfigurationParameter needs this to have been
		// called first.
		this.configurationParametersMap = configurationParametersMapWrapperParam.getMap();
	}

	@Override
	public Map<String, Object> getConfigurationParametersMap() {
		return configurationParametersMap;
	}

	@Override
	public Object getConfigurationParameter(String parameterName) {
		// A missing key, or one mapped to null, is logged and returned as null, so a caller that
		// dereferences the result needs the parameter to be present.
		Object res = configurationParametersMap.get(parameterName);
		if (res == null) {
			logger.error("Cannot find ConfigurationParameter [" + parameterName
					+ "] Check configuration files for the correct initialization");
		}
		return res;
	}
}
