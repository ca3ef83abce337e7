package com.valvoza.booklib.init;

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
import com.valvoza.booklib.dataaccess.SyncCommandRequestStateHanlderAccess;
import com.valvoza.booklib.dataaccess.SyncStateAccess;
import com.valvoza.booklib.engines.AccountProcessEngine;
import com.valvoza.booklib.engines.emailsync.EmailSyncUtilFactory;
import com.valvoza.booklib.engines.emailsync.IEmailSyncUtilFactory;
import com.valvoza.booklib.engines.reports.IReportsAgent;
import com.valvoza.booklib.engines.reports.ReportAgent;
import com.valvoza.booklib.infra.DataCollectionContext;
import com.valvoza.booklib.infra.IDataCollectionContext;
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
import com.valvoza.booklib.pubsub.IBookAlarmManager;
import com.valvoza.booklib.pubsub.IPubSub;
import com.valvoza.booklib.pubsub.MsgToCommandTranslator;
import com.valvoza.booklib.pubsub.PubSub;
import com.valvoza.booklib.pubsub.PubSubEnqueuer;
import com.valvoza.booklib.systemvalidation.AndroidStateValidator;
import com.valvoza.booklib.systemvalidation.EmailDiscoverValidationConfig;
import com.valvoza.booklib.systemvalidation.IAndroidStateGetter;
import com.valvoza.booklib.systemvalidation.IAndroidStateValidationConfig;
import com.valvoza.booklib.systemvalidation.ISystemStateValidator;
import com.valvoza.booklib.utils.IAccountDataUtil;
import com.valvoza.booklib.utils.IPersistencyUtil;
import com.valvoza.booklib.utils.TimeUtil;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.report.ErrorAnalyticsAgent;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manager for a specific module in the object graph. Used to create {@link
 * Binding}s which contain the information required to inject the fields of a
 * type ("members injection") or construct an instance of a type ("provision").
 */
public final class DaggerSystemInit$$ModuleAdapter extends ModuleAdapter<DaggerSystemInit> {
  /**
   * Members-injection keys carry the "members/" prefix, which keeps them apart from provision
   * keys. This list must match the injects attribute on DaggerSystemInit.
   */
  private static final String[] INJECTS = {
      "members/com.valvoza.booklib.clients.TimerClient", 
      "members/com.valvoza.booklib.pubsub.MsgExecutor", 
      "members/com.valvoza.booklib.clients.BookManagerHelperClient", 
      "members/com.valvoza.booklib.engines.emailsync.ImapSyncUtil", 
      "members/com.valvoza.booklib.engines.emailsync.ExchangeSyncUtil", 
  };

  /**
   * Empty because the module declares no static injections.
   */
  private static final Class<?>[] STATIC_INJECTIONS = { 
      
};
  private static final Class<?>[] INCLUDES = {
      
};

  public DaggerSystemInit$$ModuleAdapter() {
    // These arguments mirror the @Module attributes: the injects list, overrides false, complete
    // true and library true.
    super(DaggerSystemInit.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true , true );
  }

  @Override
  public void getBindings(BindingsGroup map, DaggerSystemInit module) {
    // Each key is the fully qualified type name. Keys for @Actual or @Proxy bindings add an
    // "@qualifier()/" prefix. An injection point is resolved only when its key string equals one
    // registered here. Renaming a provided type or qualifier therefore means changing the string
    // here and in that adapter's super call.
    map.contributeProvidesBinding("com.valvoza.booklib.data.FilterSettings", new ProvidesFilterSettingsProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.managers.ParseBookStatReport", new ProvidesParseBookStatReportProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.emailcommon.Preferences", new ProvidesPreferencesProvidesAdapter(module));
    map.contributeProvidesBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.ICNCMgr", new ProvidesCNCMgrProxyProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.engines.reports.IReportsAgent", new ProvidesReportAgentProvidesAdapter(module));
    map.contributeProvidesBinding("@com.valvoza.booklib.infra.init.Actual()/com.valvoza.booklib.managers.IEmailSyncMgr", new ProvideEmailSyncMgrProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.pubsub.IBookAlarmManager", new ProvidesBookAlarmManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.pubsub.MsgToCommandTranslator", new ProvideMsgToCommandTranslatorProvidesAdapter(module));
    map.contributeProvidesBinding("@com.valvoza.booklib.infra.init.Actual()/com.valvoza.booklib.managers.IAnalysisMgr", new ProvideAnalysisMgrProvidesAdapter(module));
    map.contributeProvidesBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IReportsMgr", new ProvidesReportsMgrProxyProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.dataaccess.ISyncCatalogAccess", new ProvideSyncCatalogAccessProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.pubsub.PubSubEnqueuer", new ProvidePubSubEnqueuerProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.infra.IDataCollectionContext", new ProvidesDataCollectionContextProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.engines.AccountProcessEngine", new ProvidesAccountProcessEngineProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.dataaccess.EmailBodyCatalog", new ProvidesEmailBodyCatalogProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.pubsub.IPubSub", new ProvidePubSubProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.data.SyncCatalog", new ProvidesSyncCatalogProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.utils.IAccountDataUtil", new ProvidesAccountDataUtilProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.engines.emailsync.IEmailSyncUtilFactory", new ProvideSyncUtilFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.systemvalidation.AndroidStateValidator", new PrividesAndroidStateValidatorProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.Context", new ProvidesContextProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.utils.IPersistencyUtil", new ProvidesPersistencyUtilProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.ContentResolver", new ProvidesContentResolverProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.dataaccess.IBookStatisticsLastRunAccess", new ProvidesBookStatisticsLastRunAccessProvidesAdapter(module));
    map.contributeProvidesBinding("@com.valvoza.booklib.infra.init.Actual()/com.valvoza.booklib.managers.IWorkflowMgr", new ProvidesWorkflowMgrProvidesAdapter(module));
    // Registers the ICNCMgr overload of provideAnalysisMgr. The 2 suffix only separates this
    // adapter from the IAnalysisMgr one, which has the same method name.
    map.contributeProvidesBinding("@com.valvoza.booklib.infra.init.Actual()/com.valvoza.booklib.managers.ICNCMgr", new ProvideAnalysisMgrProvidesAdapter2(module));
    map.contributeProvidesBinding("com.valvoza.booklib.systemvalidation.IAndroidStateGetter", new ProvidesAndroidStateGetterProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.systemvalidation.ISystemStateValidator", new ProvidesSystemStateValidatorProvidesAdapter(module));
    map.contributeProvidesBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IAnalysisMgr", new ProvideAnalysisMgrProxyProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.dataaccess.ISyncStateAccess", new ProvideSyncStateAccessProvidesAdapter(module));
    map.contributeProvidesBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IEmailSyncMgr", new ProvideEmailSyncMgrProxyProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.dataaccess.IFilterSettingsAccess", new ProvidesFilterSettingsAccessProvidesAdapter(module));
    map.contributeProvidesBinding("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IWorkflowMgr", new ProvidesWorkflowMgrProxyProvidesAdapter(module));
    map.contributeProvidesBinding("@com.valvoza.booklib.infra.init.Actual()/com.valvoza.booklib.managers.IReportsMgr", new ProvidesReportsMgrProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.emailcommon.report.ErrorAnalyticsAgent", new ProvidesErrorAnalyticsAgentProvidesAdapter(module));
    map.contributeProvidesBinding("com.valvoza.booklib.systemvalidation.IAndroidStateValidationConfig", new ProvideAndroidStateValidationConfigProvidesAdapter(module));
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class PrividesAndroidStateValidatorProvidesAdapter extends ProvidesBinding<AndroidStateValidator>
      implements Provider<AndroidStateValidator> {
    /**
     * The module whose provider method get() calls. That method reads the module's mContext.
     */
    private final DaggerSystemInit module;
    private Binding<IAndroidStateGetter> androidStateGetter;
    private Binding<IAndroidStateValidationConfig> androidValidationConfig;

    public PrividesAndroidStateValidatorProvidesAdapter(DaggerSystemInit module) {
      // The arguments give the key, the scope, and the module class and method this binding stands
      // for. NOT_SINGLETON means every get() builds a new validator.
      super("com.valvoza.booklib.systemvalidation.AndroidStateValidator", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "prividesAndroidStateValidator");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Both lookups go by key string, naming DaggerSystemInit as the requester. These keys must
      // match the ones registered in getBindings.
      androidStateGetter = (Binding<IAndroidStateGetter>)linker.requestBinding("com.valvoza.booklib.systemvalidation.IAndroidStateGetter", DaggerSystemInit.class, getClass().getClassLoader());
      androidValidationConfig = (Binding<IAndroidStateValidationConfig>)linker.requestBinding("com.valvoza.booklib.systemvalidation.IAndroidStateValidationConfig", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Listed so graph validation covers every binding that get() reads.
      getBindings.add(androidStateGetter);
      getBindings.add(androidValidationConfig);
    }

    @Override
    public AndroidStateValidator get() {
      // Calls get() on each dependency every time. Since neither of them is a singleton here, each
      // new validator gets its own getter and config.
      return module.prividesAndroidStateValidator(androidStateGetter.get(), androidValidationConfig.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvideAnalysisMgrProvidesAdapter extends ProvidesBinding<IAnalysisMgr>
      implements Provider<IAnalysisMgr> {
    private final DaggerSystemInit module;
    private Binding<AnalysisMgr> analysisMgrProxy;

    public ProvideAnalysisMgrProvidesAdapter(DaggerSystemInit module) {
      // The @Actual key for IAnalysisMgr. Unscoped, so whether instances are shared depends on how
      // AnalysisMgr itself is scoped.
      super("@com.valvoza.booklib.infra.init.Actual()/com.valvoza.booklib.managers.IAnalysisMgr", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "provideAnalysisMgr");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Asks for the concrete AnalysisMgr by its plain class key, without a qualifier.
      analysisMgrProxy = (Binding<AnalysisMgr>)linker.requestBinding("com.valvoza.booklib.managers.AnalysisMgr", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(analysisMgrProxy);
    }

    @Override
    public IAnalysisMgr get() {
      // Goes to the IAnalysisMgr overload of provideAnalysisMgr, chosen by the AnalysisMgr
      // argument type.
      return module.provideAnalysisMgr(analysisMgrProxy.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvideAnalysisMgrProvidesAdapter2 extends ProvidesBinding<ICNCMgr>
      implements Provider<ICNCMgr> {
    private final DaggerSystemInit module;
    private Binding<CNCMgr> cnc;

    public ProvideAnalysisMgrProvidesAdapter2(DaggerSystemInit module) {
      // The method name matches the IAnalysisMgr adapter's, but the key is the @Actual ICNCMgr
      // key, so the two never collide.
      super("@com.valvoza.booklib.infra.init.Actual()/com.valvoza.booklib.managers.ICNCMgr", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "provideAnalysisMgr");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Resolves the concrete CNCMgr class, not the ICNCMgr interface. Asking for the interface
      // here would make the binding depend on itself.
      cnc = (Binding<CNCMgr>)linker.requestBinding("com.valvoza.booklib.managers.CNCMgr", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(cnc);
    }

    @Override
    public ICNCMgr get() {
      // The CNCMgr argument type selects the ICNCMgr overload of provideAnalysisMgr.
      return module.provideAnalysisMgr(cnc.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvideAnalysisMgrProxyProvidesAdapter extends ProvidesBinding<IAnalysisMgr>
      implements Provider<IAnalysisMgr> {
    private final DaggerSystemInit module;
    private Binding<AnalysisMgrProxy> analysisMgrProxy;

    public ProvideAnalysisMgrProxyProvidesAdapter(DaggerSystemInit module) {
      // The @Proxy key for IAnalysisMgr. Injection points marked @Proxy receive the command proxy,
      // not the manager.
      super("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IAnalysisMgr", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "provideAnalysisMgrProxy");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // The proxy class lives in the commands package, so its key differs from the manager's.
      analysisMgrProxy = (Binding<AnalysisMgrProxy>)linker.requestBinding("com.valvoza.booklib.commands.analysis.AnalysisMgrProxy", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(analysisMgrProxy);
    }

    @Override
    public IAnalysisMgr get() {
      return module.provideAnalysisMgrProxy(analysisMgrProxy.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvideAndroidStateValidationConfigProvidesAdapter extends ProvidesBinding<IAndroidStateValidationConfig>
      implements Provider<IAndroidStateValidationConfig> {
    private final DaggerSystemInit module;
    private Binding<EmailDiscoverValidationConfig> config;

    public ProvideAndroidStateValidationConfigProvidesAdapter(DaggerSystemInit module) {
      // An unqualified interface key. Each get() hands out whatever the
      // EmailDiscoverValidationConfig binding supplies.
      super("com.valvoza.booklib.systemvalidation.IAndroidStateValidationConfig", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "provideAndroidStateValidationConfig");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // The only source of validation config. Changing the bound class here changes what every
      // AndroidStateValidator checks against.
      config = (Binding<EmailDiscoverValidationConfig>)linker.requestBinding("com.valvoza.booklib.systemvalidation.EmailDiscoverValidationConfig", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(config);
    }

    @Override
    public IAndroidStateValidationConfig get() {
      return module.provideAndroidStateValidationConfig(config.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvideEmailSyncMgrProvidesAdapter extends ProvidesBinding<IEmailSyncMgr>
      implements Provider<IEmailSyncMgr> {
    private final DaggerSystemInit module;
    private Binding<EmailSyncMgr> emailSyncMgrProxy;

    public ProvideEmailSyncMgrProvidesAdapter(DaggerSystemInit module) {
      // The @Actual key for IEmailSyncMgr. Not scoped at this key.
      super("@com.valvoza.booklib.infra.init.Actual()/com.valvoza.booklib.managers.IEmailSyncMgr", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "provideEmailSyncMgr");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // The field is named emailSyncMgrProxy but holds the concrete EmailSyncMgr binding.
      emailSyncMgrProxy = (Binding<EmailSyncMgr>)linker.requestBinding("com.valvoza.booklib.managers.EmailSyncMgr", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(emailSyncMgrProxy);
    }

    @Override
    public IEmailSyncMgr get() {
      return module.provideEmailSyncMgr(emailSyncMgrProxy.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvideEmailSyncMgrProxyProvidesAdapter extends ProvidesBinding<IEmailSyncMgr>
      implements Provider<IEmailSyncMgr> {
    private final DaggerSystemInit module;
    private Binding<EmailSyncMgrProxy> emailSyncMgrProxy;

    public ProvideEmailSyncMgrProxyProvidesAdapter(DaggerSystemInit module) {
      // The @Proxy key for IEmailSyncMgr, paired with the @Actual binding above.
      super("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IEmailSyncMgr", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "provideEmailSyncMgrProxy");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      emailSyncMgrProxy = (Binding<EmailSyncMgrProxy>)linker.requestBinding("com.valvoza.booklib.commands.emailsync.EmailSyncMgrProxy", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(emailSyncMgrProxy);
    }

    @Override
    public IEmailSyncMgr get() {
      return module.provideEmailSyncMgrProxy(emailSyncMgrProxy.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvideMsgToCommandTranslatorProvidesAdapter extends ProvidesBinding<MsgToCommandTranslator>
      implements Provider<MsgToCommandTranslator> {
    private final DaggerSystemInit module;
    private Binding<CNCMgrFactory> cncMgrFactory;
    private Binding<WorkflowMgrFactory> workflowMgrFactory;
    private Binding<ReportsMgrFactory> reportsMgrFactory;
    private Binding<AnalysisMgrFactory> analysisMgrFactory;
    private Binding<EmailSyncMgrFactory> emailSyncMgrFactory;

    public ProvideMsgToCommandTranslatorProvidesAdapter(DaggerSystemInit module) {
      // IS_SINGLETON mirrors @Singleton: the graph caches the first get() result, so
      // provideMsgToCommandTranslator runs once.
      super("com.valvoza.booklib.pubsub.MsgToCommandTranslator", IS_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "provideMsgToCommandTranslator");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Five factory lookups. All five must resolve, or the translator binding cannot be linked.
      cncMgrFactory = (Binding<CNCMgrFactory>)linker.requestBinding("com.valvoza.booklib.managers.CNCMgrFactory", DaggerSystemInit.class, getClass().getClassLoader());
      workflowMgrFactory = (Binding<WorkflowMgrFactory>)linker.requestBinding("com.valvoza.booklib.managers.WorkflowMgrFactory", DaggerSystemInit.class, getClass().getClassLoader());
      reportsMgrFactory = (Binding<ReportsMgrFactory>)linker.requestBinding("com.valvoza.booklib.managers.ReportsMgrFactory", DaggerSystemInit.class, getClass().getClassLoader());
      analysisMgrFactory = (Binding<AnalysisMgrFactory>)linker.requestBinding("com.valvoza.booklib.managers.AnalysisMgrFactory", DaggerSystemInit.class, getClass().getClassLoader());
      emailSyncMgrFactory = (Binding<EmailSyncMgrFactory>)linker.requestBinding("com.valvoza.booklib.managers.EmailSyncMgrFactory", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // All five factories are reported, so a missing factory shows up when the graph is
      // validated, not later when a message arrives.
      getBindings.add(cncMgrFactory);
      getBindings.add(workflowMgrFactory);
      getBindings.add(reportsMgrFactory);
      getBindings.add(analysisMgrFactory);
      getBindings.add(emailSyncMgrFactory);
    }

    @Override
    public MsgToCommandTranslator get() {
      // Runs only on the first request because the binding is a singleton. Later calls return the
      // cached translator, and the factories are not fetched again.
      return module.provideMsgToCommandTranslator(cncMgrFactory.get(), workflowMgrFactory.get(), reportsMgrFactory.get(), analysisMgrFactory.get(), emailSyncMgrFactory.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidePubSubEnqueuerProvidesAdapter extends ProvidesBinding<PubSubEnqueuer>
      implements Provider<PubSubEnqueuer> {
    private final DaggerSystemInit module;

    public ProvidePubSubEnqueuerProvidesAdapter(DaggerSystemInit module) {
      // Not scoped and has no dependencies, so there is no attach or getDependencies override.
      // Each get() builds a new enqueuer over mContext.
      super("com.valvoza.booklib.pubsub.PubSubEnqueuer", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providePubSubEnqueuer");
      this.module = module;
      setLibrary(true );
    }

    @Override
    public PubSubEnqueuer get() {
      return module.providePubSubEnqueuer();
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidePubSubProvidesAdapter extends ProvidesBinding<IPubSub>
      implements Provider<IPubSub> {
    private final DaggerSystemInit module;
    private Binding<PubSub> pubsub;

    public ProvidePubSubProvidesAdapter(DaggerSystemInit module) {
      // Unscoped interface key. Whether PubSub instances are shared depends on the scope of the
      // PubSub binding.
      super("com.valvoza.booklib.pubsub.IPubSub", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providePubSub");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      pubsub = (Binding<PubSub>)linker.requestBinding("com.valvoza.booklib.pubsub.PubSub", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(pubsub);
    }

    @Override
    public IPubSub get() {
      return module.providePubSub(pubsub.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvideSyncCatalogAccessProvidesAdapter extends ProvidesBinding<ISyncCatalogAccess>
      implements Provider<ISyncCatalogAccess> {
    private final DaggerSystemInit module;
    private Binding<SyncCatalog> syncCatalog;
    private Binding<DBSyncCatalog> dbSyncCatalog;
    private Binding<EmailBodyCatalog> emailBodyCatalog;
    private Binding<IAccountDataUtil> accountDataUtil;

    public ProvideSyncCatalogAccessProvidesAdapter(DaggerSystemInit module) {
      // Singleton, so one ISyncCatalogAccess serves the whole graph. ParseBookStatReport and
      // AccountProcessEngine both receive this instance.
      super("com.valvoza.booklib.dataaccess.ISyncCatalogAccess", IS_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "provideSyncCatalogAccess");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // SyncCatalog is itself a singleton. EmailBodyCatalog is not, but this binding fetches it
      // only once because its own result is cached.
      syncCatalog = (Binding<SyncCatalog>)linker.requestBinding("com.valvoza.booklib.data.SyncCatalog", DaggerSystemInit.class, getClass().getClassLoader());
      dbSyncCatalog = (Binding<DBSyncCatalog>)linker.requestBinding("com.valvoza.booklib.data.DBSyncCatalog", DaggerSystemInit.class, getClass().getClassLoader());
      emailBodyCatalog = (Binding<EmailBodyCatalog>)linker.requestBinding("com.valvoza.booklib.dataaccess.EmailBodyCatalog", DaggerSystemInit.class, getClass().getClassLoader());
      accountDataUtil = (Binding<IAccountDataUtil>)linker.requestBinding("com.valvoza.booklib.utils.IAccountDataUtil", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(syncCatalog);
      getBindings.add(dbSyncCatalog);
      getBindings.add(emailBodyCatalog);
      getBindings.add(accountDataUtil);
    }

    @Override
    public ISyncCatalogAccess get() {
      // Runs once. Later requests return the cached access object.
      return module.provideSyncCatalogAccess(syncCatalog.get(), dbSyncCatalog.get(), emailBodyCatalog.get(), accountDataUtil.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvideSyncStateAccessProvidesAdapter extends ProvidesBinding<ISyncStateAccess>
      implements Provider<ISyncStateAccess> {
    private final DaggerSystemInit module;
    private Binding<SyncStateAccess> access;

    public ProvideSyncStateAccessProvidesAdapter(DaggerSystemInit module) {
      // Caches at the interface key. Injecting SyncStateAccess directly follows that class's own
      // scope and can give a different instance.
      super("com.valvoza.booklib.dataaccess.ISyncStateAccess", IS_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "provideSyncStateAccess");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      access = (Binding<SyncStateAccess>)linker.requestBinding("com.valvoza.booklib.dataaccess.SyncStateAccess", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(access);
    }

    @Override
    public ISyncStateAccess get() {
      return module.provideSyncStateAccess(access.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvideSyncUtilFactoryProvidesAdapter extends ProvidesBinding<IEmailSyncUtilFactory>
      implements Provider<IEmailSyncUtilFactory> {
    private final DaggerSystemInit module;
    private Binding<EmailSyncUtilFactory> emailSyncUtilFactory;

    public ProvideSyncUtilFactoryProvidesAdapter(DaggerSystemInit module) {
      // Unscoped. Each get() returns whatever the EmailSyncUtilFactory binding supplies at that
      // moment.
      super("com.valvoza.booklib.engines.emailsync.IEmailSyncUtilFactory", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "provideSyncUtilFactory");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      emailSyncUtilFactory = (Binding<EmailSyncUtilFactory>)linker.requestBinding("com.valvoza.booklib.engines.emailsync.EmailSyncUtilFactory", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(emailSyncUtilFactory);
    }

    @Override
    public IEmailSyncUtilFactory get() {
      return module.provideSyncUtilFactory(emailSyncUtilFactory.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesAccountDataUtilProvidesAdapter extends ProvidesBinding<IAccountDataUtil>
      implements Provider<IAccountDataUtil> {
    private final DaggerSystemInit module;

    public ProvidesAccountDataUtilProvidesAdapter(DaggerSystemInit module) {
      // Singleton with no dependencies. The first get() creates the one AccountDataUtil, which
      // keeps mContext for the life of the graph.
      super("com.valvoza.booklib.utils.IAccountDataUtil", IS_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesAccountDataUtil");
      this.module = module;
      setLibrary(true );
    }

    @Override
    public IAccountDataUtil get() {
      return module.providesAccountDataUtil();
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesAccountProcessEngineProvidesAdapter extends ProvidesBinding<AccountProcessEngine>
      implements Provider<AccountProcessEngine> {
    private final DaggerSystemInit module;
    private Binding<TimeUtil> timeUtil;
    private Binding<ISyncCatalogAccess> syncCatalogAccess;
    private Binding<IAccountDataUtil> accountDataUtil;
    private Binding<SyncCommandRequestStateHanlderAccess> syncCommandRequestStateHanlderAccess;

    public ProvidesAccountProcessEngineProvidesAdapter(DaggerSystemInit module) {
      // Not scoped, so each get() builds a new engine. The engines still share the singleton
      // catalog access and account util.
      super("com.valvoza.booklib.engines.AccountProcessEngine", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesAccountProcessEngine");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // TimeUtil and SyncCommandRequestStateHanlderAccess are not provided in this module. They
      // must resolve through @Inject constructors or other modules in the graph.
      timeUtil = (Binding<TimeUtil>)linker.requestBinding("com.valvoza.booklib.utils.TimeUtil", DaggerSystemInit.class, getClass().getClassLoader());
      syncCatalogAccess = (Binding<ISyncCatalogAccess>)linker.requestBinding("com.valvoza.booklib.dataaccess.ISyncCatalogAccess", DaggerSystemInit.class, getClass().getClassLoader());
      accountDataUtil = (Binding<IAccountDataUtil>)linker.requestBinding("com.valvoza.booklib.utils.IAccountDataUtil", DaggerSystemInit.class, getClass().getClassLoader());
      syncCommandRequestStateHanlderAccess = (Binding<SyncCommandRequestStateHanlderAccess>)linker.requestBinding("com.valvoza.booklib.dataaccess.SyncCommandRequestStateHanlderAccess", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(timeUtil);
      getBindings.add(syncCatalogAccess);
      getBindings.add(accountDataUtil);
      getBindings.add(syncCommandRequestStateHanlderAccess);
    }

    @Override
    public AccountProcessEngine get() {
      // A new engine on every call, with the dependencies fetched fresh each time.
      return module.providesAccountProcessEngine(timeUtil.get(), syncCatalogAccess.get(), accountDataUtil.get(), syncCommandRequestStateHanlderAccess.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesAndroidStateGetterProvidesAdapter extends ProvidesBinding<IAndroidStateGetter>
      implements Provider<IAndroidStateGetter> {
    private final DaggerSystemInit module;

    public ProvidesAndroidStateGetterProvidesAdapter(DaggerSystemInit module) {
      // Not scoped and has no dependencies. Each get() wraps mContext in a new state getter.
      super("com.valvoza.booklib.systemvalidation.IAndroidStateGetter", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesAndroidStateGetter");
      this.module = module;
      setLibrary(true );
    }

    @Override
    public IAndroidStateGetter get() {
      return module.providesAndroidStateGetter();
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesBookAlarmManagerProvidesAdapter extends ProvidesBinding<IBookAlarmManager>
      implements Provider<IBookAlarmManager> {
    private final DaggerSystemInit module;
    private Binding<TimeUtil> timeUtil;

    public ProvidesBookAlarmManagerProvidesAdapter(DaggerSystemInit module) {
      // Not scoped, so each get() builds a new alarm manager that uses the current TimeUtil
      // binding.
      super("com.valvoza.booklib.pubsub.IBookAlarmManager", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesBookAlarmManager");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      timeUtil = (Binding<TimeUtil>)linker.requestBinding("com.valvoza.booklib.utils.TimeUtil", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(timeUtil);
    }

    @Override
    public IBookAlarmManager get() {
      return module.providesBookAlarmManager(timeUtil.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesBookStatisticsLastRunAccessProvidesAdapter extends ProvidesBinding<IBookStatisticsLastRunAccess>
      implements Provider<IBookStatisticsLastRunAccess> {
    private final DaggerSystemInit module;
    private Binding<BookStatisticsLastRunAccess> access;

    public ProvidesBookStatisticsLastRunAccessProvidesAdapter(DaggerSystemInit module) {
      // Unscoped interface key that delegates to the concrete access class.
      super("com.valvoza.booklib.dataaccess.IBookStatisticsLastRunAccess", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesBookStatisticsLastRunAccess");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      access = (Binding<BookStatisticsLastRunAccess>)linker.requestBinding("com.valvoza.booklib.dataaccess.BookStatisticsLastRunAccess", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(access);
    }

    @Override
    public IBookStatisticsLastRunAccess get() {
      return module.providesBookStatisticsLastRunAccess(access.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesCNCMgrProxyProvidesAdapter extends ProvidesBinding<ICNCMgr>
      implements Provider<ICNCMgr> {
    private final DaggerSystemInit module;
    private Binding<CNCMgrProxy> proxy;

    public ProvidesCNCMgrProxyProvidesAdapter(DaggerSystemInit module) {
      // The @Proxy key for ICNCMgr, paired with the @Actual key registered through
      // ProvideAnalysisMgrProvidesAdapter2.
      super("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.ICNCMgr", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesCNCMgrProxy");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      proxy = (Binding<CNCMgrProxy>)linker.requestBinding("com.valvoza.booklib.commands.cnc.CNCMgrProxy", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(proxy);
    }

    @Override
    public ICNCMgr get() {
      return module.providesCNCMgrProxy(proxy.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesContentResolverProvidesAdapter extends ProvidesBinding<ContentResolver>
      implements Provider<ContentResolver> {
    private final DaggerSystemInit module;
    private Binding<Context> context;

    public ProvidesContentResolverProvidesAdapter(DaggerSystemInit module) {
      // Depends on the Context binding, so the resolver always belongs to the module's mContext.
      super("android.content.ContentResolver", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesContentResolver");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Resolves the Context registered by this same module.
      context = (Binding<Context>)linker.requestBinding("android.content.Context", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public ContentResolver get() {
      return module.providesContentResolver(context.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesContextProvidesAdapter extends ProvidesBinding<Context>
      implements Provider<Context> {
    private final DaggerSystemInit module;

    public ProvidesContextProvidesAdapter(DaggerSystemInit module) {
      // The root Context binding. Other adapters request "android.content.Context" and end up
      // here, receiving the module's mContext.
      super("android.content.Context", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesContext");
      this.module = module;
      setLibrary(true );
    }

    @Override
    public Context get() {
      return module.providesContext();
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesDataCollectionContextProvidesAdapter extends ProvidesBinding<IDataCollectionContext>
      implements Provider<IDataCollectionContext> {
    private final DaggerSystemInit module;
    private Binding<DataCollectionContext> dataCollectionContextStub;

    public ProvidesDataCollectionContextProvidesAdapter(DaggerSystemInit module) {
      // Unscoped. The field is named dataCollectionContextStub but holds the concrete
      // DataCollectionContext binding.
      super("com.valvoza.booklib.infra.IDataCollectionContext", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesDataCollectionContext");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      dataCollectionContextStub = (Binding<DataCollectionContext>)linker.requestBinding("com.valvoza.booklib.infra.DataCollectionContext", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(dataCollectionContextStub);
    }

    @Override
    public IDataCollectionContext get() {
      return module.providesDataCollectionContext(dataCollectionContextStub.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesEmailBodyCatalogProvidesAdapter extends ProvidesBinding<EmailBodyCatalog>
      implements Provider<EmailBodyCatalog> {
    private final DaggerSystemInit module;
    private Binding<Context> context;

    public ProvidesEmailBodyCatalogProvidesAdapter(DaggerSystemInit module) {
      // Not scoped, so each get() builds a new catalog over the same cache directory path.
      // ISyncCatalogAccess fetches it only once.
      super("com.valvoza.booklib.dataaccess.EmailBodyCatalog", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesEmailBodyCatalog");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<Context>)linker.requestBinding("android.content.Context", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public EmailBodyCatalog get() {
      return module.providesEmailBodyCatalog(context.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesErrorAnalyticsAgentProvidesAdapter extends ProvidesBinding<ErrorAnalyticsAgent>
      implements Provider<ErrorAnalyticsAgent> {
    private final DaggerSystemInit module;
    private Binding<Context> context;

    public ProvidesErrorAnalyticsAgentProvidesAdapter(DaggerSystemInit module) {
      // Not scoped, so each get() builds a new agent over the graph's Context.
      super("com.valvoza.emailcommon.report.ErrorAnalyticsAgent", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesErrorAnalyticsAgent");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<Context>)linker.requestBinding("android.content.Context", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public ErrorAnalyticsAgent get() {
      return module.providesErrorAnalyticsAgent(context.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesFilterSettingsAccessProvidesAdapter extends ProvidesBinding<IFilterSettingsAccess>
      implements Provider<IFilterSettingsAccess> {
    private final DaggerSystemInit module;
    private Binding<FilterSettingsAccess> access;

    public ProvidesFilterSettingsAccessProvidesAdapter(DaggerSystemInit module) {
      // Unscoped interface key that delegates to FilterSettingsAccess.
      super("com.valvoza.booklib.dataaccess.IFilterSettingsAccess", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesFilterSettingsAccess");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      access = (Binding<FilterSettingsAccess>)linker.requestBinding("com.valvoza.booklib.dataaccess.FilterSettingsAccess", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(access);
    }

    @Override
    public IFilterSettingsAccess get() {
      return module.providesFilterSettingsAccess(access.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesFilterSettingsProvidesAdapter extends ProvidesBinding<FilterSettings>
      implements Provider<FilterSettings> {
    private final DaggerSystemInit module;
    private Binding<TimeUtil> timeUtil;

    public ProvidesFilterSettingsProvidesAdapter(DaggerSystemInit module) {
      // Singleton, so one FilterSettings per graph, bound to the FILTER_PREFERENCES_FILE
      // preferences.
      super("com.valvoza.booklib.data.FilterSettings", IS_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesFilterSettings");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      timeUtil = (Binding<TimeUtil>)linker.requestBinding("com.valvoza.booklib.utils.TimeUtil", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(timeUtil);
    }

    @Override
    public FilterSettings get() {
      // Runs once. Later calls return the cached settings, and TimeUtil is not fetched again.
      return module.providesFilterSettings(timeUtil.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesParseBookStatReportProvidesAdapter extends ProvidesBinding<ParseBookStatReport>
      implements Provider<ParseBookStatReport> {
    private final DaggerSystemInit module;
    private Binding<ISyncCatalogAccess> syncCatalogAccess;
    private Binding<IAccountDataUtil> accountDataUtil;

    public ProvidesParseBookStatReportProvidesAdapter(DaggerSystemInit module) {
      // Not scoped. Each new parser receives the shared singleton ISyncCatalogAccess and
      // IAccountDataUtil.
      super("com.valvoza.booklib.managers.ParseBookStatReport", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesParseBookStatReport");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      syncCatalogAccess = (Binding<ISyncCatalogAccess>)linker.requestBinding("com.valvoza.booklib.dataaccess.ISyncCatalogAccess", DaggerSystemInit.class, getClass().getClassLoader());
      accountDataUtil = (Binding<IAccountDataUtil>)linker.requestBinding("com.valvoza.booklib.utils.IAccountDataUtil", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(syncCatalogAccess);
      getBindings.add(accountDataUtil);
    }

    @Override
    public ParseBookStatReport get() {
      return module.providesParseBookStatReport(syncCatalogAccess.get(), accountDataUtil.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesPersistencyUtilProvidesAdapter extends ProvidesBinding<IPersistencyUtil>
      implements Provider<IPersistencyUtil> {
    private final DaggerSystemInit module;

    public ProvidesPersistencyUtilProvidesAdapter(DaggerSystemInit module) {
      // Singleton with no dependencies. SyncCatalog receives this one instance.
      super("com.valvoza.booklib.utils.IPersistencyUtil", IS_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesPersistencyUtil");
      this.module = module;
      setLibrary(true );
    }

    @Override
    public IPersistencyUtil get() {
      return module.providesPersistencyUtil();
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesPreferencesProvidesAdapter extends ProvidesBinding<Preferences>
      implements Provider<Preferences> {
    private final DaggerSystemInit module;
    private Binding<Context> context;

    public ProvidesPreferencesProvidesAdapter(DaggerSystemInit module) {
      // The Context dependency is still fetched and listed even though the provider reads the
      // module's mContext, so the graph must provide a Context for this binding to link.
      super("com.valvoza.emailcommon.Preferences", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesPreferences");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<Context>)linker.requestBinding("android.content.Context", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public Preferences get() {
      return module.providesPreferences(context.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesReportAgentProvidesAdapter extends ProvidesBinding<IReportsAgent>
      implements Provider<IReportsAgent> {
    private final DaggerSystemInit module;
    private Binding<ReportAgent> reportAgent;

    public ProvidesReportAgentProvidesAdapter(DaggerSystemInit module) {
      // Unscoped interface key that delegates to the concrete ReportAgent binding.
      super("com.valvoza.booklib.engines.reports.IReportsAgent", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesReportAgent");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      reportAgent = (Binding<ReportAgent>)linker.requestBinding("com.valvoza.booklib.engines.reports.ReportAgent", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(reportAgent);
    }

    @Override
    public IReportsAgent get() {
      return module.providesReportAgent(reportAgent.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesReportsMgrProvidesAdapter extends ProvidesBinding<IReportsMgr>
      implements Provider<IReportsMgr> {
    private final DaggerSystemInit module;
    private Binding<ReportsMgr> reportMgrProxy;

    public ProvidesReportsMgrProvidesAdapter(DaggerSystemInit module) {
      // The @Actual key for IReportsMgr. The field is named reportMgrProxy but holds the concrete
      // ReportsMgr binding.
      super("@com.valvoza.booklib.infra.init.Actual()/com.valvoza.booklib.managers.IReportsMgr", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesReportsMgr");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      reportMgrProxy = (Binding<ReportsMgr>)linker.requestBinding("com.valvoza.booklib.managers.ReportsMgr", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(reportMgrProxy);
    }

    @Override
    public IReportsMgr get() {
      return module.providesReportsMgr(reportMgrProxy.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesReportsMgrProxyProvidesAdapter extends ProvidesBinding<IReportsMgr>
      implements Provider<IReportsMgr> {
    private final DaggerSystemInit module;
    private Binding<ReportMgrProxy> reportMgrProxy;

    public ProvidesReportsMgrProxyProvidesAdapter(DaggerSystemInit module) {
      // The @Proxy key for IReportsMgr. Note the type is ReportMgrProxy, singular "Report", unlike
      // the ReportsMgr key above.
      super("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IReportsMgr", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesReportsMgrProxy");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      reportMgrProxy = (Binding<ReportMgrProxy>)linker.requestBinding("com.valvoza.booklib.commands.reports.ReportMgrProxy", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(reportMgrProxy);
    }

    @Override
    public IReportsMgr get() {
      return module.providesReportsMgrProxy(reportMgrProxy.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesSyncCatalogProvidesAdapter extends ProvidesBinding<SyncCatalog>
      implements Provider<SyncCatalog> {
    private final DaggerSystemInit module;
    private Binding<IPersistencyUtil> persistencyUtil;

    public ProvidesSyncCatalogProvidesAdapter(DaggerSystemInit module) {
      // Singleton. Both the SyncCatalog key and the SyncCatalogAccess built from it see this one
      // instance.
      super("com.valvoza.booklib.data.SyncCatalog", IS_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesSyncCatalog");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      persistencyUtil = (Binding<IPersistencyUtil>)linker.requestBinding("com.valvoza.booklib.utils.IPersistencyUtil", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(persistencyUtil);
    }

    @Override
    public SyncCatalog get() {
      // Runs once, so the preferences file is opened a single time for this binding.
      return module.providesSyncCatalog(persistencyUtil.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesSystemStateValidatorProvidesAdapter extends ProvidesBinding<ISystemStateValidator>
      implements Provider<ISystemStateValidator> {
    private final DaggerSystemInit module;
    private Binding<AndroidStateValidator> stateValidator;

    public ProvidesSystemStateValidatorProvidesAdapter(DaggerSystemInit module) {
      // Unscoped interface key. Each get() goes through the AndroidStateValidator binding and so
      // yields a new validator.
      super("com.valvoza.booklib.systemvalidation.ISystemStateValidator", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesSystemStateValidator");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      stateValidator = (Binding<AndroidStateValidator>)linker.requestBinding("com.valvoza.booklib.systemvalidation.AndroidStateValidator", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(stateValidator);
    }

    @Override
    public ISystemStateValidator get() {
      return module.providesSystemStateValidator(stateValidator.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesWorkflowMgrProvidesAdapter extends ProvidesBinding<IWorkflowMgr>
      implements Provider<IWorkflowMgr> {
    private final DaggerSystemInit module;
    private Binding<WorkflowMgr> workflowMgrProxy;

    public ProvidesWorkflowMgrProvidesAdapter(DaggerSystemInit module) {
      // The @Actual key for IWorkflowMgr. The field is named workflowMgrProxy but holds the
      // concrete WorkflowMgr binding.
      super("@com.valvoza.booklib.infra.init.Actual()/com.valvoza.booklib.managers.IWorkflowMgr", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesWorkflowMgr");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      workflowMgrProxy = (Binding<WorkflowMgr>)linker.requestBinding("com.valvoza.booklib.managers.WorkflowMgr", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(workflowMgrProxy);
    }

    @Override
    public IWorkflowMgr get() {
      return module.providesWorkflowMgr(workflowMgrProxy.get());
    }
  }

  /**
   * A {@link ProvidesBinding} which implements {@link javax.inject.Provider}.
   *
   * <p>Used to construct instances (provide bindings) of a class.
   */
  public static final class ProvidesWorkflowMgrProxyProvidesAdapter extends ProvidesBinding<IWorkflowMgr>
      implements Provider<IWorkflowMgr> {
    private final DaggerSystemInit module;
    private Binding<WorkflowMgrProxy> workflowMgrProxy;

    public ProvidesWorkflowMgrProxyProvidesAdapter(DaggerSystemInit module) {
      // The @Proxy key for IWorkflowMgr, backed by the command proxy in the workflow package.
      super("@com.valvoza.booklib.infra.init.Proxy()/com.valvoza.booklib.managers.IWorkflowMgr", NOT_SINGLETON, "com.valvoza.booklib.init.DaggerSystemInit", "providesWorkflowMgrProxy");
      this.module = module;
      setLibrary(true );
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      workflowMgrProxy = (Binding<WorkflowMgrProxy>)linker.requestBinding("com.valvoza.booklib.commands.workflow.WorkflowMgrProxy", DaggerSystemInit.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(workflowMgrProxy);
    }

    @Override
    public IWorkflowMgr get() {
      return module.providesWorkflowMgrProxy(workflowMgrProxy.get());
    }
  }
}
