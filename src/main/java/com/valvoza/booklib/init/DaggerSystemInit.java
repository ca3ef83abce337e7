package com.valvoza.booklib.init;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;

import com.valvoza.booklib.commands.analysis.AnalysisMgrProxy;
import com.valvoza.booklib.commands.cnc.CNCMgrProxy;
import com.valvoza.booklib.commands.emailsync.EmailSyncMgrProxy;
import com.valvoza.booklib.commands.reports.ReportMgrProxy;
import com.valvoza.booklib.commands.workflow.WorkflowMgrProxy;
import com.valvoza.booklib.data.DBSyncCatalog;
import com.valvoza.booklib.data.FilterSettings;
import com.valvoza.booklib.data.SyncCatalog;
import com.valvoza.booklib.dataaccess.BookStatisticsLastRunAccess;
import com.valvoza.booklib.dataaccess.EmailBodyCatalog;
import com.valvoza.booklib.dataaccess.FilterSettingsAccess;
import com.valvoza.booklib.dataaccess.IBookStatisticsLastRunAccess;
import com.valvoza.booklib.dataaccess.IFilterSettingsAccess;
import com.valvoza.booklib.dataaccess.ISyncCatalogAccess;
import com.valvoza.booklib.dataaccess.ISyncStateAccess;
import com.valvoza.booklib.dataaccess.SyncCatalogAccess;
import com.valvoza.booklib.dataaccess.SyncCommandRequestStateHanlderAccess;
import com.valvoza.booklib.dataaccess.SyncStateAccess;
import com.valvoza.booklib.engines.AccountProcessEngine;
import com.valvoza.booklib.engines.emailsync.EmailSyncUtilFactory;
import com.valvoza.booklib.engines.emailsync.IEmailSyncUtilFactory;
import com.valvoza.booklib.engines.reports.IReportsAgent;
import com.valvoza.booklib.engines.reports.ReportAgent;
import com.valvoza.booklib.infra.DataCollectionContext;
import com.valvoza.booklib.infra.IDataCollectionContext;
import com.valvoza.booklib.infra.init.Actual;
import com.valvoza.booklib.infra.init.Proxy;
import com.valvoza.booklib.managers.AnalysisMgr;
import com.valvoza.booklib.managers.AnalysisMgrFactory;
import com.valvoza.booklib.managers.CNCMgr;
import com.valvoza.booklib.managers.CNCMgrFactory;
import com.valvoza.booklib.managers.EmailSyncMgr;
import com.valvoza.booklib.managers.EmailSyncMgrFactory;
import com.valvoza.booklib.managers.IAnalysisMgr;
import com.valvoza.booklib.managers.ICNCMgr;
import com.valvoza.booklib.managers.IEmailSyncMgr;
import com.valvoza.booklib.managers.IReportsMgr;
import com.valvoza.booklib.managers.IWorkflowMgr;
import com.valvoza.booklib.managers.ParseBookStatReport;
import com.valvoza.booklib.managers.ReportsMgr;
import com.valvoza.booklib.managers.ReportsMgrFactory;
import com.valvoza.booklib.managers.WorkflowMgr;
import com.valvoza.booklib.managers.WorkflowMgrFactory;
import com.valvoza.booklib.pubsub.BookAlarmManager;
import com.valvoza.booklib.pubsub.CommandsTranslatorConfig;
import com.valvoza.booklib.pubsub.IBookAlarmManager;
import com.valvoza.booklib.pubsub.IPubSub;
import com.valvoza.booklib.pubsub.MsgToCommandTranslator;
import com.valvoza.booklib.pubsub.PubSub;
import com.valvoza.booklib.pubsub.PubSubEnqueuer;
import com.valvoza.booklib.systemvalidation.AndroidStateGetter;
import com.valvoza.booklib.systemvalidation.AndroidStateValidator;
import com.valvoza.booklib.systemvalidation.EmailDiscoverValidationConfig;
import com.valvoza.booklib.systemvalidation.IAndroidStateGetter;
import com.valvoza.booklib.systemvalidation.IAndroidStateValidationConfig;
import com.valvoza.booklib.systemvalidation.ISystemStateValidator;
import com.valvoza.booklib.utils.AccountDataUtil;
import com.valvoza.booklib.utils.IAccountDataUtil;
import com.valvoza.booklib.utils.IPersistencyUtil;
import com.valvoza.booklib.utils.PersistencyUtil;
import com.valvoza.booklib.utils.TimeUtil;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.report.ErrorAnalyticsAgent;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module(injects={com.valvoza.booklib.clients.TimerClient.class, com.valvoza.booklib.pubsub.MsgExecutor.class, com.valvoza.booklib.clients.BookManagerHelperClient.class, com.valvoza.booklib.engines.emailsync.ImapSyncUtil.class, com.valvoza.booklib.engines.emailsync.ExchangeSyncUtil.class},library = true)
/**
 * This class is used for Dependent Injection(DI) to provide the instances representing the system state
 */
public class DaggerSystemInit {
	
	// SyncCatalog and SyncCatalogAccess both open this one preferences file, so they read and
	// write a shared store. Renaming it leaves data already saved under the old name unread.
	private static final String PREFERENCES_FILE = "SyncCatalog.Prefs";
    // Backing file for FilterSettings. Renaming it has the same effect as renaming
    // PREFERENCES_FILE.
    private static final String FILTER_PREFERENCES_FILE = "Filter.Prefs";
	
	// Kept for the module's whole lifetime and handed to singletons such as AccountDataUtil and
	// PersistencyUtil, so pass the application context, not an Activity.
	private Context mContext;
	
	/**
	 * C'tor.
	 * @param context
	 *            The application context that should be used in the Dagger instances Dependent Injection
	 */
	public DaggerSystemInit(Context context){
		mContext = context;
	}
    
    // One SyncCatalog per graph. MODE_PRIVATE keeps the file readable only by this app.
    @Provides
    @Singleton
    SyncCatalog providesSyncCatalog(IPersistencyUtil persistencyUtil) {
        return new SyncCatalog(mContext.getSharedPreferences(PREFERENCES_FILE, Activity.MODE_PRIVATE), persistencyUtil);
    }


    // One FilterSettings per graph, backed by FILTER_PREFERENCES_FILE in private mode.
    @Provides
    @Singleton
    FilterSettings providesFilterSettings(TimeUtil timeUtil) {
        return new FilterSettings(mContext.getSharedPreferences(FILTER_PREFERENCES_FILE, Activity.MODE_PRIVATE), timeUtil);
    }

    // Not scoped, so every injection builds a new BookAlarmManager. Only the TimeUtil comes from
    // the graph; the context and preferences come from mContext.
    @Provides
    IBookAlarmManager providesBookAlarmManager(TimeUtil timeUtil) {
        return new BookAlarmManager(mContext,timeUtil, Preferences.getPreferences(mContext));
    }

    // Not scoped, so every injection builds a new report parser. It shares the singleton
    // ISyncCatalogAccess and IAccountDataUtil.
    @Provides
    ParseBookStatReport providesParseBookStatReport(ISyncCatalogAccess syncCatalogAccess, IAccountDataUtil accountDataUtil) {
        return new ParseBookStatReport(syncCatalogAccess, mContext, accountDataUtil);
    }

    // The result comes from mContext. The Context binding also returns mContext, so both sources
    // refer to the same context.
    @Provides
    Preferences providesPreferences(Context context){
        return Preferences.getPreferences(mContext);
    }
	
	//Validation
	/**
	 * Creates the Android specific state validator.
	 * @return the validator for phone state
	 */
	@Provides
	AndroidStateValidator prividesAndroidStateValidator(IAndroidStateGetter androidStateGetter,
            IAndroidStateValidationConfig androidValidationConfig){
		return new AndroidStateValidator(androidStateGetter, androidValidationConfig, mContext);
	}
    
    @Provides
    IAndroidStateValidationConfig provideAndroidStateValidationConfig(EmailDiscoverValidationConfig config){
    	return config;
    }

	// Pattern for all five managers: @Actual binds the concrete manager and @Proxy binds its
	// command proxy, and each injection point picks one with the qualifier. This method overloads
	// provideAnalysisMgr below; Java picks the overload by argument type (CNCMgr or AnalysisMgr),
	// and the key types ICNCMgr and IAnalysisMgr keep the two bindings apart.
	@Provides
	@Actual 
	ICNCMgr provideAnalysisMgr(CNCMgr cnc){
		return cnc;
	}
	
	@Provides
	@Proxy 
	ICNCMgr providesCNCMgrProxy(CNCMgrProxy proxy){
		return proxy;
	}
	
	@Provides
	@Actual 
	IWorkflowMgr providesWorkflowMgr(WorkflowMgr workflowMgrProxy){
		return workflowMgrProxy;
	}
	
	@Provides
	@Proxy 
	IWorkflowMgr providesWorkflowMgrProxy(WorkflowMgrProxy workflowMgrProxy){
		return workflowMgrProxy;
	}
	
	@Provides
	@Actual 
	IReportsMgr providesReportsMgr(ReportsMgr reportMgrProxy){
		return reportMgrProxy;
	}
	
	@Provides
	@Proxy 
	IReportsMgr providesReportsMgrProxy(ReportMgrProxy reportMgrProxy){
		return reportMgrProxy;
	}
	
	@Provides
	@Actual 
	IEmailSyncMgr provideEmailSyncMgr(EmailSyncMgr emailSyncMgrProxy){
		return emailSyncMgrProxy;
	}
	
	@Provides
	@Proxy 
	IEmailSyncMgr provideEmailSyncMgrProxy(EmailSyncMgrProxy emailSyncMgrProxy){
		return emailSyncMgrProxy;
	}
	
	// Same method name as the ICNCMgr provider above; this overload takes AnalysisMgr.
	@Provides
	@Actual 
	IAnalysisMgr provideAnalysisMgr(AnalysisMgr analysisMgrProxy){
		return analysisMgrProxy;
	}
	
	@Provides
	@Proxy 
	IAnalysisMgr provideAnalysisMgrProxy(AnalysisMgrProxy analysisMgrProxy){
		return analysisMgrProxy;
	}
	
	@Provides
	IPubSub providePubSub(PubSub pubsub){
		return pubsub;
	}
	
	@Provides
	PubSubEnqueuer providePubSubEnqueuer(){
		return new PubSubEnqueuer(mContext);
	}
	
	// Singleton, so the translator is built once per graph and keeps the five factories it
	// receives on that first call.
	@Provides
    @Singleton
	MsgToCommandTranslator provideMsgToCommandTranslator(CNCMgrFactory cncMgrFactory, WorkflowMgrFactory workflowMgrFactory, ReportsMgrFactory reportsMgrFactory, 
														 AnalysisMgrFactory analysisMgrFactory, EmailSyncMgrFactory emailSyncMgrFactory){
		CommandsTranslatorConfig provider = new CommandsTranslatorConfig();
		return provider.getConfig(cncMgrFactory, workflowMgrFactory, reportsMgrFactory, analysisMgrFactory, emailSyncMgrFactory);
	}
	
	// Data Access
	@Provides 
    @Singleton
	ISyncCatalogAccess provideSyncCatalogAccess(SyncCatalog syncCatalog, DBSyncCatalog dbSyncCatalog, EmailBodyCatalog emailBodyCatalog, IAccountDataUtil accountDataUtil){
		// Opens the same PREFERENCES_FILE as providesSyncCatalog, so this object and the
		// SyncCatalog passed in share stored state. It is built once per graph.
		return new SyncCatalogAccess(syncCatalog, dbSyncCatalog, emailBodyCatalog, accountDataUtil, mContext.getSharedPreferences(
                PREFERENCES_FILE, Activity.MODE_PRIVATE));
	}
    
    // The cache is keyed on the interface: every ISyncStateAccess injection gets the first
    // instance. Injecting SyncStateAccess directly follows that class's own scope instead.
    @Provides
    @Singleton
    ISyncStateAccess provideSyncStateAccess(SyncStateAccess access){
        return access;
    }
    
    // Resolved through the Context binding at the end of this module, which is mContext.
    @Provides
    ContentResolver providesContentResolver(Context context){
    	return context.getContentResolver();
    }
    
    @Provides
    IFilterSettingsAccess providesFilterSettingsAccess(FilterSettingsAccess access){
        return access;
    }

    @Provides
    IBookStatisticsLastRunAccess providesBookStatisticsLastRunAccess(BookStatisticsLastRunAccess access){
        return access;
    }
    

    @Provides
    IReportsAgent providesReportAgent(ReportAgent reportAgent){
        return reportAgent;
    }
    
	
	@Provides
    IEmailSyncUtilFactory provideSyncUtilFactory(EmailSyncUtilFactory emailSyncUtilFactory){
		return emailSyncUtilFactory;
	}
	
    @Provides
    IDataCollectionContext providesDataCollectionContext(DataCollectionContext dataCollectionContextStub){
        return dataCollectionContextStub;
    }
    
    // Singleton, so it holds mContext for the life of the graph.
    @Singleton
    @Provides
    IAccountDataUtil providesAccountDataUtil(){
    	return new AccountDataUtil(mContext);
    }
    
    @Singleton
    @Provides
    IPersistencyUtil providesPersistencyUtil(){
    	return new PersistencyUtil(mContext);
    }
    
    // Not scoped, so each injection gets a new engine. All engines share the singleton
    // ISyncCatalogAccess and IAccountDataUtil.
    @Provides
    AccountProcessEngine providesAccountProcessEngine(TimeUtil timeUtil, ISyncCatalogAccess syncCatalogAccess, IAccountDataUtil accountDataUtil, SyncCommandRequestStateHanlderAccess syncCommandRequestStateHanlderAccess){
    	return new AccountProcessEngine(timeUtil, syncCatalogAccess, accountDataUtil, syncCommandRequestStateHanlderAccess, mContext);
    }
    
    @Provides
    ErrorAnalyticsAgent providesErrorAnalyticsAgent(Context context){
    	return new ErrorAnalyticsAgent(context);
    }
    
    // Files in the cache directory can be deleted by Android when storage runs low, so stored
    // bodies may disappear. Not scoped: each injection wraps the same path in a new catalog.
    @Provides
    EmailBodyCatalog providesEmailBodyCatalog(Context context){
    	return new EmailBodyCatalog(context.getCacheDir().getPath());
    }
    
    
    

    // Systems
	@Provides
	ISystemStateValidator providesSystemStateValidator(AndroidStateValidator stateValidator){
		return stateValidator;
	}

	// Not scoped, so each injection gets a new getter over mContext.
	@Provides
	IAndroidStateGetter providesAndroidStateGetter(){
		return new AndroidStateGetter(mContext);
	}

    // The single Context binding in the graph. The ContentResolver, ErrorAnalyticsAgent,
    // EmailBodyCatalog and Preferences providers all resolve through it.
    @Provides
    Context providesContext() {
        return mContext;
    }
}
