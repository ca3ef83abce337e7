package com.valvoza.booklib.pubsub;

import com.valvoza.booklib.commands.CommandFactory;
import com.valvoza.booklib.commands.analysis.AnalyzeNewEmails;
import com.valvoza.booklib.commands.analysis.TimerAnalysisMgr;
import com.valvoza.booklib.commands.cnc.StartCNCMgr;
import com.valvoza.booklib.commands.cnc.TimerCNCMgr;
import com.valvoza.booklib.commands.emailsync.AnalyzeNewEmailsFinished;
import com.valvoza.booklib.commands.emailsync.DiscoverUnprocessedEmails;
import com.valvoza.booklib.commands.emailsync.DiscoverUnprocessedEmailsResult;
import com.valvoza.booklib.commands.emailsync.EmailSyncMangerStartSync;
import com.valvoza.booklib.commands.emailsync.EmailSyncUtilDiscoverIdsCallback;
import com.valvoza.booklib.commands.emailsync.EmailSyncUtilDowloadFullEmailCallback;
import com.valvoza.booklib.commands.emailsync.EmailSyncUtilGetEmailHeadersCallback;
import com.valvoza.booklib.commands.emailsync.FetchEmailHeaders;
import com.valvoza.booklib.commands.emailsync.FetchEmailHeadersResult;
import com.valvoza.booklib.commands.emailsync.FetchFullDataForPendingEmails;
import com.valvoza.booklib.commands.emailsync.FetchFullDataForPendingEmailsResult;
import com.valvoza.booklib.commands.emailsync.MarkRequestedEmailsForRetryDownloadBodies;
import com.valvoza.booklib.commands.emailsync.TimerEmailSyncMgr;
import com.valvoza.booklib.commands.reports.SendDataToServer;
import com.valvoza.booklib.commands.reports.TimerReportsMgr;
import com.valvoza.booklib.commands.workflow.HandleFailedSyncingEmails;
import com.valvoza.booklib.commands.workflow.HandleFinishedCNC;
import com.valvoza.booklib.commands.workflow.HandleFinishedSendingReportSuccessfully;
import com.valvoza.booklib.commands.workflow.HandleFinishedSyncingEmails;
import com.valvoza.booklib.commands.workflow.StartSync;
import com.valvoza.booklib.commands.workflow.TimerWorkflowMgr;
import com.valvoza.booklib.infra.IServiceFactory;
import com.valvoza.booklib.managers.IAnalysisMgr;
import com.valvoza.booklib.managers.ICNCMgr;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.managers.IReportsMgr;
import com.valvoza.booklib.managers.IWorkflowMgr;

/**
 * Wires every message type to the manager service that handles it.
 */
public class CommandsTranslatorConfig {

	/**
	 * Builds a new translator on each call. Registration is keyed by command id, so if two
	 * factories share an id, only the one registered last is kept.
	 */
	public MsgToCommandTranslator getConfig(IServiceFactory<ICNCMgr> cncMgrFactory, 
			IServiceFactory<IWorkflowMgr> workflowMgrFactory,
			IServiceFactory<IReportsMgr> reportsMgrFactory,  
			IServiceFactory<IAnalysisMgr> analysisMgrFactory,
			IServiceFactory<IEmailSyncMgr> emailSyncMgrFactory) {
		MsgToCommandTranslator msgToCommandTranslator = new MsgToCommandTranslator();
		
		// Group order matters only when ids collide, because a later group would overwrite an
		// earlier one.
		registerCncMgrCommands(cncMgrFactory, msgToCommandTranslator);
		registerWorkflowMgrCommands(workflowMgrFactory, msgToCommandTranslator);
		registerReportMgrCommands(reportsMgrFactory, msgToCommandTranslator);
		registerAnalysisMgrCommands(analysisMgrFactory, msgToCommandTranslator);
		registerEmailSyncMgrCommands(emailSyncMgrFactory, msgToCommandTranslator);
		
		return msgToCommandTranslator;
	}

	private void registerCncMgrCommands(IServiceFactory<ICNCMgr> cncMgrFactory, MsgToCommandTranslator msgToCommandTranslator) {
		// Every message type sent through PubSub needs an entry in one of these groups, or
		// getCommand finds no factory for it.
		msgToCommandTranslator.register(new CommandFactory<>(new TimerCNCMgr(), cncMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new StartCNCMgr(), cncMgrFactory));
	}
	
	private void registerWorkflowMgrCommands(IServiceFactory<IWorkflowMgr> workflowMgrFactory, MsgToCommandTranslator msgToCommandTranslator) {
		msgToCommandTranslator.register(new CommandFactory<>(new TimerWorkflowMgr(), workflowMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new HandleFinishedSyncingEmails(), workflowMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new HandleFailedSyncingEmails(), workflowMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new StartSync(), workflowMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new HandleFinishedCNC(), workflowMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new HandleFinishedSendingReportSuccessfully(), workflowMgrFactory));
	}
	
	private void registerReportMgrCommands(IServiceFactory<IReportsMgr> reportsMgrFactory, MsgToCommandTranslator msgToCommandTranslator) {
		msgToCommandTranslator.register(new CommandFactory<>(new TimerReportsMgr(), reportsMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new SendDataToServer(), reportsMgrFactory));
	}
	
	private void registerAnalysisMgrCommands(IServiceFactory<IAnalysisMgr> analysisMgrFactory, MsgToCommandTranslator msgToCommandTranslator) {
		msgToCommandTranslator.register(new CommandFactory<>(new TimerAnalysisMgr(), analysisMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new AnalyzeNewEmails(), analysisMgrFactory));
	}
	
	private void registerEmailSyncMgrCommands(IServiceFactory<IEmailSyncMgr> emailSyncMgrFactory, MsgToCommandTranslator msgToCommandTranslator) {
		// Email sync routes requests, their Result replies and the EmailSyncUtil callbacks through
		// the same IEmailSyncMgr factory.
		msgToCommandTranslator.register(new CommandFactory<>(new TimerEmailSyncMgr(), emailSyncMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new EmailSyncMangerStartSync(), emailSyncMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new MarkRequestedEmailsForRetryDownloadBodies(), emailSyncMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new DiscoverUnprocessedEmails(), emailSyncMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new FetchEmailHeaders(), emailSyncMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new FetchFullDataForPendingEmails(), emailSyncMgrFactory));
		// Result and callback types are registered like requests. Each needs its own distinct id,
		// or it would replace another entry in the map.
		msgToCommandTranslator.register(new CommandFactory<>(new DiscoverUnprocessedEmailsResult(), emailSyncMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new AnalyzeNewEmailsFinished(), emailSyncMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new FetchEmailHeadersResult(), emailSyncMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new FetchFullDataForPendingEmailsResult(), emailSyncMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new EmailSyncUtilDiscoverIdsCallback(), emailSyncMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new EmailSyncUtilDowloadFullEmailCallback(), emailSyncMgrFactory));
		msgToCommandTranslator.register(new CommandFactory<>(new EmailSyncUtilGetEmailHeadersCallback(), emailSyncMgrFactory));
	}
	
}
