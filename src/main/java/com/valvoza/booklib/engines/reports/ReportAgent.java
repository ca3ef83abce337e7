package com.valvoza.booklib.engines.reports;

import com.valvoza.booklib.data.SyncCatalog.EmailReportingPhase;
import com.valvoza.booklib.utils.HashUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the report server whose base address is the system property book.report.server. With
 * no address set every call fails (null).
 * GET /filter?mailwiseId= gives the subject regex, GET /senders one domain a line, POST /report
 * takes {"mailwiseId":..,"emails":[{"id":..,"body":..}]} and answers {"id":"phase",..}.
 */
public class ReportAgent implements IReportsAgent {

	private static final Logger LOG = Logger.getLogger(ReportAgent.class);

	public static final String REPORT_SERVER_SETTING = "book.report.server";
	private static final int TIMEOUT = 30000;

	@Inject
	public ReportAgent() {
	}

	@Override
	public String getFilterConfigString(String mailwiseId) {
		try {
			return request("/filter?mailwiseId=" + URLEncoder.encode(String.valueOf(mailwiseId), "UTF-8"), null);
		} catch (IOException e) {
			LOG.warn("getFilterConfigString failed", e);
			return null;
		}
	}

	@Override
	public Set<String> getInterestingSenders() {
		try {
			String response = request("/senders", null);
			if (response == null) {
				return null;
			}
			Set<String> result = new HashSet<String>();
			for (String domain : response.split("\n")) {
				String trimmedDomain = domain.trim().toLowerCase(Locale.ENGLISH);
				if (trimmedDomain.length() > 0) {
					result.add(HashUtils.getHash(trimmedDomain));
				}
			}
			return result;
		} catch (IOException e) {
			LOG.warn("getInterestingSenders failed", e);
			return null;
		}
	}

	@Override
	public Map<Long, EmailReportingPhase> sendReport(String mailwiseId, Map<Long, String> bodiesByHeaderId) {
		try {
			JSONArray emails = new JSONArray();
			for (Map.Entry<Long, String> entry : bodiesByHeaderId.entrySet()) {
				emails.put(new JSONObject().put("id", entry.getKey()).put("body", entry.getValue()));
			}
			JSONObject report = new JSONObject().put("mailwiseId", mailwiseId).put("emails", emails);
			String response = request("/report", report.toString());
			if (response == null) {
				return null;
			}
			JSONObject phases = new JSONObject(response);
			Map<Long, EmailReportingPhase> result = new HashMap<Long, EmailReportingPhase>();
			Iterator<String> ids = phases.keys();
			while (ids.hasNext()) {
				String id = ids.next();
				result.put(Long.valueOf(id), EmailReportingPhase.valueOf(phases.getString(id)));
			}
			return result;
		} catch (IOException | JSONException | IllegalArgumentException e) {
			LOG.warn("sendReport failed", e);
			return null;
		}
	}

	/**
	 * GET when body is null, else POST of the JSON body. Returns null when no server is set or the
	 * answer is not 200.
	 */
	private String request(String path, String body) throws IOException {
		String server = System.getProperty(REPORT_SERVER_SETTING);
		if (server == null || server.length() == 0) {
			LOG.warn("No report server set (" + REPORT_SERVER_SETTING + ")");
			return null;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LOG.warn("Report server answered " + connection.getResponseCode() + " for " + path);
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, read);
				}
				return bytes.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
