package com.valvoza.emailcommon.logging;

import static org.junit.Assert.assertTrue;

import com.valvoza.emailcommon.utility.ProcessTypeUtility;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * log4j is configured once per process and writes to the file of the process type, here the
 * Exchange process's file, which is flushed on every line.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigureLog4JTest {

	@After
	public void tearDown() {
		ProcessTypeUtility.notifyOnServiceExistence(ProcessTypeUtility.ServiceType.MAIN_APPLICATION);
	}

	@Test
	public void logsGoToTheFileOfTheProcessType() throws Exception {
		ProcessTypeUtility.notifyOnServiceExistence(ProcessTypeUtility.ServiceType.EXCHANGE_APPLICATION);
		ConfigureLog4J._isConfigured.set(false);

		assertTrue(ConfigureLog4J.configure());
		assertTrue(ConfigureLog4J.configure());
		Logger.getLogger("com.valvoza.exchange.Sync").info("sync started");
		Logger.getLogger("com.valvoza.exchange.Sync").debug("below the level");

		String log = FileUtils.readFileToString(
				new File(ConfigureLog4J.FOLDER_PATH + ConfigureLog4J.exchangeAppLogFilename), "UTF-8");
		assertTrue(log, log.contains("sync started"));
		assertTrue(log, !log.contains("below the level"));
	}
}
