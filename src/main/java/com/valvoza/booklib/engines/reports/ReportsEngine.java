package com.valvoza.booklib.engines.reports;

import com.valvoza.booklib.data.DBSyncCatalog;
import com.valvoza.booklib.data.EmailBody;
import com.valvoza.booklib.data.SyncCatalog.EmailReportingPhase;
import com.valvoza.booklib.data.SyncType;
import com.valvoza.booklib.dataaccess.EmailBodyCatalog;
import com.valvoza.booklib.systemvalidation.DeviceStateReturn;
import com.valvoza.booklib.systemvalidation.ISystemStateValidator;
import com.valvoza.booklib.utils.IAccountDataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Sends the downloaded bodies waiting for report to the report server in batches and stores the
 * report phase the server gives each of them.
 */
public class ReportsEngine {

	private static final Logger LOG = Logger.getLogger(ReportsEngine.class);

	/** Bodies sent in one request */
	private static final int REPORT_BATCH_SIZE = 10;
	/** Requests in one run; what is left is sent on the next (has more) run */
	private static final int MAX_BATCHES_PER_RUN = 5;

	private DBSyncCatalog mDBSyncCatalog;
	private EmailBodyCatalog mEmailBodyCatalog;
	private IReportsAgent mReportsAgent;
	private ISystemStateValidator mStateValidator;
	private IAccountDataUtil mAccountDataUtil;

	@Inject
	public ReportsEngine(DBSyncCatalog dbSyncCatalog, EmailBodyCatalog emailBodyCatalog, IReportsAgent reportsAgent,
			ISystemStateValidator stateValidator, IAccountDataUtil accountDataUtil) {
		mDBSyncCatalog = dbSyncCatalog;
		mEmailBodyCatalog = emailBodyCatalog;
		mReportsAgent = reportsAgent;
		mStateValidator = stateValidator;
		mAccountDataUtil = accountDataUtil;
	}

	public SendReportResult sendReportToServer(SyncType syncType) {
		DeviceStateReturn deviceState = mStateValidator.checkDeviceStateForExecution(syncType);
		if (!deviceState.isValidToExecute()) {
			LOG.info("sendReportToServer will not run. Device state blocked " + deviceState);
			return SendReportResult.Retry;
		}

		List<EmailBody> waiting = new ArrayList<EmailBody>(mDBSyncCatalog.getWaitingForReport());
		LogMF.debug(LOG, "Found {0} waiting for report", waiting.size());
		String mailwiseId = mAccountDataUtil.getMailWiseId();
		int sent = 0;
		for (int batch = 0; batch < MAX_BATCHES_PER_RUN && sent < waiting.size(); batch++) {
			Collection<EmailBody> bodies = waiting.subList(sent, Math.min(sent + REPORT_BATCH_SIZE, waiting.size()));
			sent += bodies.size();

			Map<Long, EmailReportingPhase> phases = new HashMap<Long, EmailReportingPhase>();
			Map<Long, String> bodiesByHeaderId = new HashMap<Long, String>();
			for (EmailBody emailBody : bodies) {
				String body = emailBody.getBody(mEmailBodyCatalog);
				if (body == null) {
					// The body file is gone, there is nothing to report.
					phases.put(emailBody.headerId, EmailReportingPhase.NotReportable);
				} else {
					bodiesByHeaderId.put(emailBody.headerId, body);
				}
			}
			if (!bodiesByHeaderId.isEmpty()) {
				Map<Long, EmailReportingPhase> serverPhases = mReportsAgent.sendReport(mailwiseId, bodiesByHeaderId);
				if (serverPhases == null) {
					LOG.warn("Failed sending report batch");
					mDBSyncCatalog.updateReportPhase(phases);
					return SendReportResult.Retry;
				}
				for (Map.Entry<Long, EmailReportingPhase> entry : serverPhases.entrySet()) {
					if (bodiesByHeaderId.containsKey(entry.getKey())
							&& entry.getValue() != EmailReportingPhase.WaitingForReport
							&& entry.getValue().isPermitedFrom(EmailReportingPhase.InitialDefaultState)) {
						phases.put(entry.getKey(), entry.getValue());
					}
				}
			}
			if (!mDBSyncCatalog.updateReportPhase(phases)) {
				LOG.warn("Failed saving report phases");
				return SendReportResult.Retry;
			}
		}
		return sent < waiting.size() ? SendReportResult.HasMore : SendReportResult.Finished;
	}
}
