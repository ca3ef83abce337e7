/*
 * Sets up log4j at most once per process through LogConfigurator. Output goes to a rolling file on
 * external storage, named for the current process type, with root level WARN and many per-logger
 * overrides. If setup throws, it switches to logcat-only output and returns false. The
 * _isConfigured flag is claimed before any setup step, so it stays true even after a failure, and
 * later calls then return true without configuring again.
 */
package com.valvoza.emailcommon.logging;

import android.os.Environment;
import android.util.Log;

import com.valvoza.emailcommon.utility.ProcessTypeUtility;
import com.valvoza.emailcommon.utility.Utility;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;

public class ConfigureLog4J {

	/**
	 * Each process type has its own file, chosen by getLogFilePath, so several processes never
	 * write to one file.
	 */
	public final static String mainAppLogFilename = "valvozaLogMain.log";
	public final static String engineAppLogFilename = "valvozaLogEngine.log";
	public final static String exchangeAppLogFilename = "valvozaLogExchange.log";
	public final static String unknownAppLogFilename = "valvozaLogUnknown.log";
	/**
	 * Computed once when the class loads and ends with a separator, so file names can be appended
	 * directly.
	 */
	public static final String FOLDER_PATH = Environment.getExternalStorageDirectory()
			+ File.separator + "Valvoza" + File.separator; // Log's folder location
	
	public static boolean isMainApp = false;

	/**
	 * Whether log4j has already been configured or not.
	 * Used to avoid loading the configuration more than once.
	 */
	public volatile static AtomicBoolean _isConfigured = new AtomicBoolean(false);
	
	/**
	 * Returns true when this call or an earlier one claimed the flag, and false only when the
	 * file-based setup threw.
	 */
	public static boolean configure() {
		// Created outside the try so the catch block can reuse the same settings with the file
		// appender switched off.
		final LogConfigurator logConfigurator = new LogConfigurator();

       try {

    	   // compareAndSet lets only the first caller across threads go on; every other caller
    	   // returns at once.
    	   if(!_isConfigured.compareAndSet(false, true)) {
               //This instance is already configured.
    		   return true;   
    	   }
    	   
			logConfigurator.setUseFileAppender(true);

			// Log to the file specified by the current process
			logConfigurator.setFileName(getLogFilePath());
			// Whether log lines are also mirrored to logcat depends on the shared Utility switch.
			logConfigurator.setUseLogCatAppender(Utility.LOG4J_TO_LOGCAT);
			// Only the EXCHANGE process flushes after every event; the other processes buffer
			// their writes, so they write less often but can lose the last lines if the process
			// dies.
			logConfigurator.setImmediateFlush(ProcessTypeUtility.getTypeOfCurrentProcess() == ProcessTypeUtility.ServiceType.EXCHANGE_APPLICATION);
			// Any logger not matched by a setLevel call below logs only WARN and above.
			logConfigurator.setRootLevel(Level.WARN);
			// Writes tab-separated fields: date, level padded to five characters, thread, the last
			// three dot-separated parts of the logger name, then the message.
			logConfigurator.setFilePattern("%d\t%-5p\t[%t]\t%c{3}\t- %m%n");
			// With a 2 MB limit (2,097,152 bytes) and three backups, the current file plus backups
			// use about 8 MB at most.
			logConfigurator.setMaxBackupSize(3);
			logConfigurator.setMaxFileSize(1024 * 1024 * 2);

                      
			//You can modify the logcat pattern
			logConfigurator
					.setLogCatPattern("\tLog4jFilter \t %d \t%-5p \t%c{2} \t[%t] \t%m%n");
			
			// setLevel applies each level at once, so configure() must not reset the configuration
			// afterwards, or every logger falls back to the root level.
			logConfigurator.setResetConfiguration(false);
			// Log4j applies the most specific logger name. For example com.valvoza.engine is
			// DEBUG, but com.valvoza.engine.tasks stays INFO.
			logConfigurator.setLevel("com.valvoza.ui", Level.INFO);
			logConfigurator.setLevel("com.valvoza.email.engine", Level.INFO);
			logConfigurator.setLevel("com.valvoza.engine.tasks", Level.INFO);
			logConfigurator.setLevel("com.valvoza.email.activity", Level.INFO);
			// Covers every logger under com.valvoza.engine that has no more specific entry, such
			// as tasks, observers or db.DBManager, which stay at INFO.
			logConfigurator.setLevel("com.valvoza.engine", Level.DEBUG);
			logConfigurator.setLevel("com.valvoza.exchange", Level.INFO);
			// Log4j splits logger names only at dots, so this entry does not match
			// ExtendedSearchUtil, which needs its own entry below.
			logConfigurator.setLevel("com.valvoza.exchange.adapter.ExtendedSearch", Level.DEBUG);
			logConfigurator.setLevel("com.valvoza.exchange.adapter.ExtendedSearchUtil", Level.DEBUG);
			logConfigurator.setLevel("com.valvoza.email.engine.service", Level.INFO);
			// Third-party loggers such as ORMLite are listed explicitly so that their level is
			// pinned here.
			logConfigurator.setLevel("com.j256.ormlite", Level.WARN);
			logConfigurator.setLevel("com.valvoza.engine.observers", Level.INFO);
			logConfigurator.setLevel("com.valvoza.emailcommon.BatteryStatusReporter", Level.INFO);
			logConfigurator.setLevel("com.valvoza.email.MessagingController", Level.INFO);
            logConfigurator.setLevel("com.valvoza.email.activity", Level.INFO);
            logConfigurator.setLevel("com.valvoza.engine.db.DBManager", Level.INFO);
            logConfigurator.setLevel("com.valvoza.email.EmailConnectivityManager", Level.INFO);
            logConfigurator.setLevel("com.valvoza.email.service.MailService", Level.INFO);
            logConfigurator.setLevel("com.valvoza.engine.service.MarkEngineFeedTypeOnEmailService", Level.INFO);
            logConfigurator.setLevel("com.valvoza.engine.service.GroupStatisticsUpgradeService", Level.INFO);
            logConfigurator.setLevel("com.valvoza.email.widget", Level.INFO);
            // Raises this one class to DEBUG inside com.valvoza.email.engine, which is otherwise
            // INFO.
            logConfigurator.setLevel("com.valvoza.email.engine.database.connection.EngineDatabaseUtil", Level.DEBUG);
            logConfigurator.setLevel("com.valvoza.email.SecurityPolicy", Level.INFO);
            // Quieter than its package com.valvoza.email.activity, which is INFO.
            logConfigurator.setLevel("com.valvoza.email.activity.ActionBarController", Level.WARN);
            logConfigurator.setLevel("com.valvoza.email.activity.UIControllerBase", Level.INFO);
            logConfigurator.setLevel("com.valvoza.email.activity.display", Level.WARN);
            logConfigurator.setLevel("com.valvoza.email.activity.tasks.DailyReportTask", Level.INFO);
            logConfigurator.setLevel("com.valvoza.email.Controller", Level.INFO);
            logConfigurator.setLevel("com.valvoza.email.activity.tasks.AddImapOrExchangeAccountsToAccountManagerTask", Level.DEBUG);
            logConfigurator.setLevel("com.valvoza.emailcommon.provider.Conversation", Level.DEBUG);
            logConfigurator.setLevel("com.valvoza.engine.group.EmailGroupEngine", Level.DEBUG);
            logConfigurator.setLevel("com.valvoza.email.activity.rate", Level.INFO);
            logConfigurator.setLevel("com.valvoza.email.service.AttachmentDownloadService", Level.INFO);
            logConfigurator.setLevel("com.valvoza.email.activity.Listners.AttachmentControllerResult", Level.INFO);
            logConfigurator.setLevel("com.valvoza.email.activity.rate.RateMeDialog", Level.INFO);
            logConfigurator.setLevel("com.valvoza.emailcommon.NetworkTrafficManager", Level.INFO);
            logConfigurator.setLevel("com.valvoza.email.NotificationController", Level.INFO);
            logConfigurator.setLevel("com.valvoza.email.QuietTimeHelper", Level.INFO);
            logConfigurator.setLevel("com.valvoza.email.activity.setup", Level.INFO);
            logConfigurator.setLevel("com.valvoza.email.provider", Level.INFO);
            logConfigurator.setLevel("com.valvoza.email.activity.setup", Level.INFO);
            logConfigurator.setLevel("com.valvoza.email.activity.HandleSyncStatusResultAsyncTask", Level.DEBUG);
            logConfigurator.setLevel("com.valvoza.emailcommon.share", Level.INFO);
            logConfigurator.setLevel("com.valvoza.emailcommon.parseimpl", Level.INFO);
            logConfigurator.setLevel("com.valvoza.emailcommon.keepalive.KeepAliveAlarmManager", Level.INFO);
            logConfigurator.setLevel("com.valvoza.emailcommon.vip.VipContactStore", Level.INFO);
            logConfigurator.setLevel("com.valvoza.emailcommon.outbrain", Level.INFO);
            logConfigurator.setLevel("com.valvoza.emailcommon.oauth", Level.INFO);
            logConfigurator.setLevel("com.valvoza.email.service.BookMailService", Level.DEBUG);
            logConfigurator.setLevel("com.valvoza.emailcommon.mail.SendMessageRetryManager", Level.INFO);
            // A third-party SDK kept at DEBUG, unlike the other third-party names here.
            logConfigurator.setLevel("com.uservoice.uservoicesdk", Level.DEBUG);
            logConfigurator.setLevel("com.valvoza.email.mail.store.ImapFolder", Level.DEBUG);
            logConfigurator.setLevel("com.valvoza.booklib", Level.DEBUG);
            logConfigurator.setLevel("com.valvoza.email.service.BookService", Level.DEBUG);
            logConfigurator.setLevel("com.valvoza.booklib.pubsub.BookAlarmBroadcastReceiver", Level.DEBUG);
            // Names without dots, such as WebView-JS, SendMessageFlow, structureInfo and
            // performance, are plain logger names that sit directly under the root.
            logConfigurator.setLevel("WebView-JS", Level.DEBUG);
            logConfigurator.setLevel("ExachangeFileLog", Level.DEBUG);
            logConfigurator.setLevel("SendMessageFlow", Level.DEBUG);
            logConfigurator.setLevel("com.valvoza.pce.PCE", Level.INFO);
            logConfigurator.setLevel("structureInfo", Level.DEBUG);
            logConfigurator.setLevel("performance", Level.INFO);
            logConfigurator.setLevel("com.valvoza.emailcommon.internet.Rfc822Output", Level.INFO);
            // Limits every logger under org.apache to ERROR and above.
            logConfigurator.setLevel("org.apache", Level.ERROR);
            logConfigurator.setLevel("com.socialize.android", Level.WARN);
            logConfigurator.setLevel("DaoManager", Level.ERROR);
            logConfigurator.setLevel("AndroidIOC", Level.ERROR);

			// Applies every setting above; any exception here, for example when the external
			// folder cannot be written, goes to the fallback below.
			logConfigurator.configure();
		} catch (Exception e) {
			// Reports through android.util.Log because log4j may not be usable at this point.
			Log.e("Email", "Failed to initialize log4net. Looks like a problem with the sdcard", e);

			// The levels and patterns set earlier stay on the configurator, so the logcat-only
			// setup keeps them.
			try { // We will first try writing only to logcat
				logConfigurator.setUseFileAppender(false);
				logConfigurator.setUseLogCatAppender(true);
				logConfigurator.configure();
			} catch (Exception e2) {
				Log.e("Email",
						"Failed to initialize log4net because of unknown error",
						e2);
			}

			// Returns false even when the logcat-only fallback worked, so callers can tell that
			// file logging is off.
			return false;
		}
		
		return true;

	}

/**
 * Maps the process type to its file; any type other than the three named ones, for example an
 * unrecognised process, writes to valvozaLogUnknown.log.
 */
private static String getLogFilePath(){
	final ProcessTypeUtility.ServiceType processType = ProcessTypeUtility.getTypeOfCurrentProcess();
	
	switch(processType){
	case MAIN_APPLICATION:
		return FOLDER_PATH + mainAppLogFilename;
	case ENGINE_APPLICATION:
		return FOLDER_PATH + engineAppLogFilename;
	case EXCHANGE_APPLICATION:
		return FOLDER_PATH + exchangeAppLogFilename;
	default:
		return FOLDER_PATH + unknownAppLogFilename;
	}
}

}
