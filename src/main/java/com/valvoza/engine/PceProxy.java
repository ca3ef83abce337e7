package com.valvoza.engine;

import com.valvoza.commons.interfaces.results.IntegerResult;
import com.valvoza.commons.utils.PCEEmailData;

import org.apache.log4j.Logger;

/**
 * A proxy for the PceManager. Requests made to the proxy are forwarded to the PceManager if
 * the proxy is active; otherwise the failure is logged and the request is ignored.
 */
public class PceProxy implements IPceManager {
	private static Logger LOG = Logger.getLogger(PceProxy.class);
	/**
	 * Null until activated and again after deactivation; the forwarding methods rely on the
	 * resulting exception being caught.
	 */
	private PceManager m_pceManager;

	/**
	 * C'tor
	 */
	public PceProxy()
	{
		if (LOG.isTraceEnabled())
		{
			LOG.trace("A new PceProxy was created");
		}
	}

	/**
	 * Each proxy instance gets assigned a {@link PceManager} instance. As long as an instance is set, all actions are
	 * forwarded. Can be called more than once (each call replaces the instance set by the previous call).
	 * A null instance is ignored.
	 *
	 * Note that any actions made before the proxy is activated are ignored, and wont be executed again if the proxy is activated later.
	 *
	 * @param pceManager The {@link PceManager} instance to activate with.
	 */
	public void activateProxy(PceManager pceManager)
	{
		if (pceManager == null)
		{
			return;
		}
		
		if (LOG.isTraceEnabled())
		{
			LOG.trace("Activating PceProxy for - " + this.hashCode());
		}

		// Replaces any manager set earlier.
		m_pceManager = pceManager;
	}

	@Override
	public IntegerResult syncDigest(PCEEmailData emailData) {
		try
		{
			// Any Throwable, including the NullPointerException when not activated, is logged and
			// turned into a null result.
			return m_pceManager.syncDigest(emailData);
		}
		catch (Throwable th)
		{
			LOG.error("SyncDigestFailed, PceProxy is not activated for proxy.", th);
			return null;
		}
	}

	@Override
	public void syncDisableAddittionLearning(int msgId) {
		try
		{
			// Failures are logged and swallowed; the caller cannot tell the call was dropped.
			m_pceManager.syncDisableAddittionLearning(msgId);
		}
		catch (Throwable th)
		{
			LOG.error("syncDisableAddittionLearning(), PceProxy is not activated for proxy", th);
		}

	}

	@Override
	public void syncEnableAddittionLearning(int msgId) {
		try
		{
			m_pceManager.syncEnableAddittionLearning(msgId);
		}
		catch (Throwable th)
		{
			LOG.error("syncEnableAddittionLearning(), PceProxy is not activated for proxy", th);
		}
	}

	@Override
	public void stopCurrentTask(boolean isTimeout)
	{
		try
		{
			m_pceManager.stopCurrentTask(isTimeout);
		}
		catch (Throwable th)
		{
			LOG.error("stopCurrentTask(), PceProxy is not activated for proxy", th);
		}
	}

	/**
	 * Set the active delegate in the proxy to null, so that forwarded requests are no longer executed
	 */
	public void deactivateProxy()
	{
		if (LOG.isTraceEnabled())
		{
			LOG.trace("deactivateProxy() - for - " + this.hashCode());
		}
		
		m_pceManager = null;
	}

	@Override
	public int getNumberOfTimeoutsForEmailId(String emailClientId) {
		try
		{
			return m_pceManager.getNumberOfTimeoutsForEmailId(emailClientId);
		}
		catch (Throwable th)
		{
			LOG.error("getNumberOfTimeoutsForEmailId(), PceProxy is not activated for proxy", th);
			return 0;
		}
	}

	@Override
	public boolean clearStaticCache()
	{
		// Returns false when no manager is set, matching PceManager when the PCE is missing.
		if (m_pceManager != null) {
			return m_pceManager.clearStaticCache();
		}
		return false;
	}
}
