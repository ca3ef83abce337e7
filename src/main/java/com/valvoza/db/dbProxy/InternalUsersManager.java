/*
 * Keeps one shared table of engine users and, for each user, a separate database reached through
 * an InternalDBProxy. These proxies are built on first need and cached in dbProxies, keyed by the
 * user's record id. initialize must run before anything else, because it opens the user table and
 * creates the empty cache that the other methods read. Adding a user inserts its record and then
 * recreates that user's database; removing a user drops the database before deleting the record.
 * Priority changes, cache flushes and forced drops act only on proxies already cached. Cleanup,
 * email counting and statistics walk every stored user and build any missing proxies.
 */
package com.valvoza.db.dbProxy;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ReferenceObjectCache;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.valvoza.commons.interfaces.IConversationCleaner;
import com.valvoza.commons.interfaces.IInternalDBProxy;
import com.valvoza.commons.interfaces.IInternalUsersManager;
import com.valvoza.commons.interfaces.IUsersManagerToDbProxyGetter;
import com.valvoza.commons.interfaces.results.BooleanResult;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.commons.interfaces.results.IntegerResult;
import com.valvoza.commons.utils.CurrentTransactionManager;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.TaskController;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;
import com.valvoza.db.dbProxy.Connection.ConnectionParams;
import com.valvoza.db.utils.DaoWrapper;
import com.valvoza.db.utils.DatabaseHelper;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class InternalUsersManager implements IInternalUsersManager, IUsersManagerToDbProxyGetter {

  private static final Logger log = Logger.getLogger(InternalUsersManager.class);
  private static final Logger structureLog = Logger.getLogger("structureInfo." + log.getName());
  private static final Logger performanceLog = Logger.getLogger("performance." + log.getName());
  /**
   * Cache of per-user proxies keyed by EngineUser.getId(). It is created in initialize, filled by
   * createDaoSet and emptied entry by entry in dropUserDatabase.
   */
  Map<Integer, InternalDBProxy> dbProxies;
  ConnectionSource connectionSource;
  /**
   * DAO for the shared user table at the basic URL, taken from daoHandler in initialize.
   */
  Dao<EngineUser, Integer> engineUserDao;
  ConnectionParams connectionParams;
  TaskController taskController;
  private DaoWrapper<EngineUser> engineUserDaoWrapper;
  private IDBDaoHandler<EngineUser> daoHandler;
  private DaoSetUtils daoSetUtils;
  private DatabaseHelper databaseHelper;
  private IConversationCleaner conversationCleaner;
  private CurrentTransactionManager currentTransactionManager;
  /**
   * Set by raiseDBPriority and cleared by lowerDBPriority, so a second raise or lower in a row
   * returns without touching any dao set.
   */
  private boolean highPriorityActive = false;

  public Dao<EngineUser, Integer> getEngineUserDao() {
    return engineUserDao;
  }

  public ConnectionParams getConnectionParams() {
    return connectionParams;
  }

  public void setConnectionParams(ConnectionParams connectionParams) {
    this.connectionParams = connectionParams;
  }

  public DaoSetUtils getDaoSetUtils() {
    return daoSetUtils;
  }

  public void setDaoSetUtils(DaoSetUtils DBProxyUtils) {
    this.daoSetUtils = DBProxyUtils;
  }

  /**
   * Requires connectionParams and engineUserDaoWrapper to be set first. The connection source
   * feeds the handler, the handler yields the DAO, the DAO gets its object cache before
   * DatabaseHelper receives it, and the proxy map is created last.
   */
  public void initialize() throws SQLException {
    connectionSource = connectionParams.getConnectionSourceFactory().getConnectionSource(connectionParams.getBasicDBUrl());
    daoHandler = engineUserDaoWrapper.createDaoHandlerForConnection(connectionSource);
    engineUserDao = daoHandler.getDao();
    // A weak reference cache lets unused EngineUser objects be reclaimed; flushCache also clears
    // it explicitly.
    DaoSetUtils.initDao(engineUserDao, ReferenceObjectCache.makeWeakCache());
    Set<Dao<?, ?>> daos = new HashSet<Dao<?, ?>>();
    daos.add(engineUserDao);
    databaseHelper = new DatabaseHelper(connectionSource, daos);
    databaseHelper.initialize();
    dbProxies = new HashMap<Integer, InternalDBProxy>();
  }

  /**
   * Returns without adding anything if the id already exists or its hash is already taken. SQL
   * failures are logged and swallowed, so the caller sees no exception either way.
   */
  @Override
  public void addUser(String userId) {
    LogMF.info(log, "Trying to add user {0}", userId);
    if (userExists(userId)) {
      LogMF.warn(log, "While trying to add user {0}, found out it already exists.", userId);
      return;
    }
    Integer id;
    try {
      // The user's database is named by the hash of its id (getDatabaseUrl), so an id that shares
      // its hash with another user would open, and recreate, that user's database.
      if (!engineUserDao.queryBuilder().where().eq("_userIdHash", new SelectArg(userId.hashCode())).query().isEmpty()) {
        LogMF.error(log, "Not adding user {0}, its id hash belongs to another user.", new Object[]{userId});
        return;
      }
      // The record is inserted only after both checks pass; the returned id is used just for the
      // log line below.
      id = InternalDBProxy.addUser(daoHandler, userId);
    } catch (SQLException exception) {
      log.error("Failed to add new user. Encountered exception: ", exception);
      return;
    }
    LogMF.info(structureLog, "Added user for userId [{0}]. User id hash is {1}. Record id: {2}.", userId,
        userId.hashCode(), id);

    // Reads the new record back to build its proxy, then recreates that user's database.
    initializeUserDB(userId);
  }

  /**
   * The database is dropped before the record is deleted, because dropUserDatabase needs the
   * record to find or build the proxy. If the delete then fails, the database is already gone
   * while the record remains.
   */
  @Override
  public void removeUser(String userId) {
    LogMF.info(structureLog, "Trying to remove user {0}", userId);
    if (!userExists(userId)) {
      LogMF.info(log, "User {0} doesn't exists.", userId);
      return;
    }

    EngineUser user = InternalDBProxy.getUserById(engineUserDao, userId);
    dropUserDatabase(user);
    try {
      engineUserDao.delete(user);
    } catch (SQLException exception) {
      log.error("Failed to remove user record. Encountered exception: ", exception);
    }
  }

  /**
   * For a proxy built here, initEngineState runs twice: once inside createDBProxy and again after
   * recreateDB, so the engine state is set up against the recreated database.
   */
  private void initializeUserDB(String userId) {
    InternalDBProxy dbProxy = getDBProxyForUser(userId);
    // Null means either no record exists or the dao set could not be built; both cases are already
    // logged downstream.
    if (dbProxy == null) {
      return;
    }
    try {
      dbProxy.getDaoSet().recreateDB();
      dbProxy.initEngineState();
    } catch (SQLException exception) {
      log.error("caught exception while trying to create DB: ", exception);
    }
  }

  private boolean userExists(String userId) {
    return InternalDBProxy.doesUserExist(engineUserDao, userId);
  }

  private InternalDBProxy getDBProxyForUser(String userId) {
    EngineUser engineUser = InternalDBProxy.getUserById(engineUserDao, userId);
    if (engineUser == null) {
      LogMF.info(log, "Non-existing user for DBProxy creation. user Id {0}", userId);
      return null;
    }
    return getOrCreateDBProxy(engineUser);
  }

  /**
   * Returns null on an SQL failure or a null dao set and leaves the cache unchanged, so the next
   * call tries again. Example: the first call for record id 7 builds and stores the proxy, and
   * later calls return dbProxies.get(7) directly.
   */
  private InternalDBProxy getOrCreateDBProxy(EngineUser engineUser) {
    if (!dbProxies.containsKey(engineUser.getId())) {
      boolean res;
      try {
        res = createDaoSet(engineUser);
      } catch (SQLException exception) {
        log.error("caught exception: ", exception);
        return null;
      }
      if (!res) {
        return null; // failed creating dao set.
      }
    }
    return dbProxies.get(engineUser.getId());
  }

  /**
   * Each user gets its own connection source, opened from the factory at the user's derived URL
   * rather than the shared one.
   */
  private boolean createDaoSet(EngineUser engineUser) throws SQLException {
    LogMF.info(log, "Creating dao set for user {0}.", engineUser);
    String databaseUrl = getDatabaseUrl(engineUser);
    ConnectionSource connectionSource = connectionParams.getConnectionSourceFactory().getConnectionSource(
        databaseUrl);
    DaoSet daoSet = daoSetUtils.createDaoSetFromConnection(connectionSource);

    if (daoSet == null) {
      LogMF.error(log, "Failed to create a daoSet for engine user {0}. Emails from this user will not be digested.",
          new Object[]{engineUser});
      return false;
    }

    InternalDBProxy dbProxy = createDBProxy(daoSet);

    // Only a fully built proxy, with engine state already initialized, is put in the cache.
    dbProxies.put(engineUser.getId(), dbProxy);
    return true;
  }

  private InternalDBProxy createDBProxy(DaoSet daoSet) {
    InternalDBProxy dbProxy = new InternalDBProxy(daoSet);
    dbProxy.initEngineState();
    return dbProxy;
  }

  /**
   * Appends the user's id hash to the basic URL; for example, base URL "base" and hash 123 give
   * "base_123".
   */
  private String getDatabaseUrl(EngineUser engineUser) {
    return connectionParams.getBasicDBUrl() + "_" + engineUser.getUserIdHash();
  }

  /**
   * Adjusts only the proxies cached at the moment of the call.
   */
  @Override
  public void prepareForHighPriorityEmail() {
    log.debug("Received notification that the next expected email is high priority"
        + " - tweaking DB accordingly.");
    adjustDBPriority(true, dbProxies.values());
  }

  @Override
  public void finishedHighPriorities() {
    log.debug("Received notification that there are no high priority emails expected"
        + " - reducing priority to normal and performing a DB checkpoint.");
    // Lowering runs only if a raise happened earlier; otherwise lowerDBPriority returns at once.
    adjustDBPriority(false, dbProxies.values());

  }

  private void adjustDBPriority(boolean isHighPriority, Collection<InternalDBProxy> dbProxies) {
    if (isHighPriority) {
      raiseDBPriority(dbProxies);
    } else {
      lowerDBPriority(dbProxies);
    }
  }

  /**
   * The flag is checked before the timer starts, so a call that does nothing records no timing.
   */
  private void lowerDBPriority(Collection<InternalDBProxy> dbProxies) {
    if (!highPriorityActive) {
      return;
    }
    // The named timer starts here; stop() in the log call below returns the elapsed milliseconds.
    PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("tweakDBPriorityLow");
    log.debug("DB was adjusted to prefer not to perform a checkpoint"
        + " - it will now be returned it to normal.");

    for (InternalDBProxy dbProxy : dbProxies) {
      daoSetUtils.adjustCheckpointSizeToNormal(dbProxy.getDaoSet());
    }
    highPriorityActive = false;
    LogMF.info(performanceLog, "tweaking DB Priority to low."
        + "Total handling time was {0} milliseconds.", perfUtil.stop());
  }

  private void raiseDBPriority(Collection<InternalDBProxy> dbProxies) {
    if (highPriorityActive) {
      log.debug("DB should be adjusted to prefer not to perform a checkpoint"
          + " - but it already is adjusted so no need to do anything.");
      return;
    }
    PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("tweakDBPriorityToHigh");
    log.debug("DB is being adjusted to prefer not to perform a checkpoint.");

    for (InternalDBProxy dbProxy : dbProxies) {
      daoSetUtils.adjustCheckpointSizeToHigh(dbProxy.getDaoSet());
    }
    highPriorityActive = true;
    LogMF.info(performanceLog, "tweaking DB Priority to high."
        + "Total handling time was {0} milliseconds.", perfUtil.stop());
  }

  /**
   * Clears each cached proxy's cache and then the user DAO's object cache. The proxies themselves
   * stay in dbProxies.
   */
  @Override
  public void flushCache() {
    log.debug("Flushing cache due to users manager command.");
    for (InternalDBProxy dbProxy : dbProxies.values()) {
      dbProxy.flushCache();
    }
    engineUserDao.clearObjectCache();
  }

  @Override
  public void clearDB() {
    removeAllUsers();
  }

  /**
   * Drops each user's database first, then clears the tables held by databaseHelper and flushes
   * caches. If listing the users fails, the drops are skipped but the clear and flush still run.
   */
  @Override
  public void removeAllUsers() {
    PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("removeAllUsers");
    log.info("Removing all configured users.");
    structureLog.info("Removing all users and clearing database.");
    try {
      List<EngineUser> allUsers = getAllUsers();
      for (EngineUser engineUser : allUsers) {
        // The loop walks the query result, not dbProxies, so removing map entries inside
        // dropUserDatabase does not disturb it.
        dropUserDatabase(engineUser);
      }
    } catch (SQLException exception) {
      log.error("caught exception: ", exception);
    }
    log.info("Deleting users from history");
    databaseHelper.clearDB();
    flushCache();
    LogMF.debug(performanceLog, "Clearing DB. Total processing time was {0} milliseconds.",
        perfUtil.stop());
  }

  /**
   * A proxy that is not cached yet is built just to drop its database. The map entry is removed
   * whether or not a proxy was obtained, and nothing is dropped if it could not be built.
   */
  private void dropUserDatabase(EngineUser engineUser) {
    LogMF.info(log, "Remove database for user {0}", engineUser);
    LogMF.info(structureLog, "Remove database for user {0}", engineUser);
    InternalDBProxy dbProxy = getOrCreateDBProxy(engineUser);

    if (dbProxy != null) {
      dbProxy.forceDropDB();
    }

    if (dbProxies.containsKey(engineUser.getId())) {
      dbProxies.remove(engineUser.getId());
    }
  }

  /**
   * Drops only databases of cached proxies. The proxies stay in dbProxies and the user records are
   * left untouched.
   */
  @Override
  public void forceDropDB() {
    for (InternalDBProxy dbProxy : dbProxies.values()) {
      dbProxy.forceDropDB();
    }

    flushCache();
  }

  public DaoWrapper<EngineUser> getEngineUserDaoWrapper() {

    return engineUserDaoWrapper;
  }

  public void setEngineUserDaoWrapper(DaoWrapper<EngineUser> engineUserDaoWrapper) {

    this.engineUserDaoWrapper = engineUserDaoWrapper;
  }

  /**
   * Returns null when no record exists or the proxy cannot be built; otherwise it builds and
   * caches the proxy on the first request.
   */
  @Override
  public IInternalDBProxy getDBProxy(String userId) {
    EngineUser engineUser = InternalDBProxy.getUserById(engineUserDao, userId);
    if (engineUser == null) {
      LogMF.debug(log, "Failed getting db proxy for user [{0}].", userId);
      return null;
    }
    return getOrCreateDBProxy(engineUser);
  }

  @Override
  public BooleanResult checkIfUserExists(String userID) {
    // The status is always OK. The value is true only when a proxy could be obtained, so a stored
    // user whose database cannot be opened reports false.
    return new BooleanResult(ExternalResultsStatus.OK, getDBProxy(userID) != null);
  }

  @Override
  public BooleanResult removeOldConversations() {
    PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("removeOldConversations");
    BooleanResult result = cleanOldConversations();
    LogMF.info(performanceLog, "Removing old conversations and unassociated emails."
        + "Total handling time was {0} milliseconds.", perfUtil.stop());
    return result;
  }

  /*
   * For each user: (1) collect and remove old conversations, (2) collect and remove old unassociated emails.
   * A STOPPED status ends the whole run at once; any other failure is kept in the returned status and the next user
   * is handled.
   */
  private BooleanResult cleanOldConversations() {
    log.info("Received clean old Conversations command.");
    ExternalResultsStatus resStatus = ExternalResultsStatus.OK;
    IntegerResult res;
    List<EngineUser> engineUsersList;
    try {
      engineUsersList = getAllUsers();
    } catch (SQLException exception) {
      // A listing failure ends the run with UNKNOWN_ERROR before any user is touched.
      log.error("caught exception while trying to remove old conversations. Failing.: ", exception);
      return new BooleanResult(ExternalResultsStatus.UNKNOWN_ERROR, false);
    }

    for (EngineUser engineUser : engineUsersList) {
      LogMF.debug(log, "Going to remove old conversations for user {0}", engineUser);
      final InternalDBProxy dbProxyForUser = getOrCreateDBProxy(engineUser);
      // Collection runs as a task under taskController for this user's proxy. The callable returns
      // the number of conversations found by collectConversationsForRemoval.
      res = taskController.runTask(dbProxyForUser, (new Callable<Integer>() {
        @Override
        public Integer call() throws Exception {
          PerformanceUtil internalPerfUtil = StatisticsCollector
              .getPerformanceUtilByName("Collect Conversations For User");
          int digestImplRes = countConversationsForRemoval(engineUser);
          LogMF.info(performanceLog, "Collecting conversation for user {0} took {1} milliseconds.",
              engineUser.getId(), internalPerfUtil.stop());
          return digestImplRes;
        }
      }));
      if (res.getStatus() == ExternalResultsStatus.STOPPED) {
        LogMF.info(log, "Stopping old conversation removal while handling user {0}", engineUser);
        return new BooleanResult(res.getStatus(), false);
      } else if (res.getStatus() != ExternalResultsStatus.OK) {
        LogMF.warn(log, "Encountered error while collecting old conversation removal data for user {0}",
            engineUser);
        // resStatus keeps only the latest non-OK status; for example, user A failing with X and
        // user B with Y returns Y. A failed collection also skips the email steps for this user,
        // because they sit in the else branch.
        resStatus = res.getStatus();
      } else { // successfully collected conversations to remove:
        if (res.getResult() == 0) { // nothing to remove
          log.debug("No conversations are needed for removal.");
        } else {
          LogMF.debug(log, "Going to remove {0} conversations for user {1}.", res.getResult(), engineUser);
          res = conversationCleaner.removeConversationsCollected(engineUser, dbProxyForUser, taskController,
              currentTransactionManager);
          if (res.getStatus() == ExternalResultsStatus.STOPPED) {
            LogMF.info(log, "Stopping old conversation removal while handling user {0}", engineUser);
            return new BooleanResult(res.getStatus(), false);
          } else if (res.getStatus() != ExternalResultsStatus.OK) {
            LogMF.warn(log, "Encountered error while performing old conversation removal for user {0}",
                engineUser);
            resStatus = res.getStatus();
          }
        }

        // Email collection also runs when no conversations were found, or when conversation
        // removal failed with a status other than STOPPED.
        LogMF.debug(log, "Going to collect old unassociated emails for user {0}", engineUser);
        PerformanceUtil internalPerfUtil = StatisticsCollector
            .getPerformanceUtilByName("Collect Email For User");
        Integer numberOfEmailsToBeRemoved = conversationCleaner.collectUnassociatedEmailsForRemoval(
            engineUser, dbProxyForUser, currentTransactionManager);
        LogMF.info(performanceLog, "Collecting {0} emails for user {1} took {2} milliseconds.",
            numberOfEmailsToBeRemoved, engineUser.getId(), internalPerfUtil.stop());

        if (numberOfEmailsToBeRemoved == 0) { // nothing to remove.
          log.debug("No unassociated emails are needed for removal.");
          continue;
        }
        LogMF.debug(log, "Going to remove {0} emails for user {1}.", numberOfEmailsToBeRemoved,
            engineUser);
        IntegerResult emailres = conversationCleaner.removeUnassociatedEmailsCollected(engineUser,
            dbProxyForUser, taskController, currentTransactionManager);
        if (emailres.getStatus() == ExternalResultsStatus.STOPPED) {
          LogMF.info(log, "Stopping old unassociated email removal while handling user {0}", engineUser);
          return new BooleanResult(emailres.getStatus(), false);
        } else if (emailres.getStatus() != ExternalResultsStatus.OK) {
          LogMF.warn(log, "Encountered error while performing old unassociated email removal for user {0}",
              engineUser);
          resStatus = emailres.getStatus();
          // Moves to the next user, keeping the failure status.
          continue;
        }
        LogMF.debug(log, "Finished removing conversations for ununassociated emails for user {0} ", engineUser);
      }
    }
    // Returns true whenever the loop completes, even when resStatus carries an error. It returns
    // false only on a STOPPED status or a failure to list users.
    return new BooleanResult(resStatus, true);
  }

  private List<EngineUser> getAllUsers() throws SQLException {
    return engineUserDao.queryForAll();
  }

  /**
   * getOrCreateDBProxy returns the cached instance the caller already obtained. stopIfNeeded is
   * called after collection and before the count is handed back to the task.
   */
  private Integer countConversationsForRemoval(EngineUser engineUser) {
    Integer numberOfConversationsToBeRemoved = conversationCleaner.collectConversationsForRemoval(engineUser,
        getOrCreateDBProxy(engineUser), currentTransactionManager);
    currentTransactionManager.stopIfNeeded();
    return numberOfConversationsToBeRemoved;
  }

  public IConversationCleaner getConversationCleaner() {
    return conversationCleaner;
  }

  public void setConversationCleaner(IConversationCleaner conversationCleaner) {
    this.conversationCleaner = conversationCleaner;
  }

  public CurrentTransactionManager getCurrentTransactionManager() {
    return currentTransactionManager;
  }

  public void setCurrentTransactionManager(CurrentTransactionManager currentTransactionManager) {
    this.currentTransactionManager = currentTransactionManager;
  }

  public TaskController getTaskController() {
    return taskController;
  }

  public void setTaskController(TaskController taskController) {
    this.taskController = taskController;
  }

  /**
   * The status is always OK. A failure to list users gives 0, and users whose proxy cannot be
   * built are skipped; for example, users with 3 and 5 emails and one broken user give 8.
   */
  @Override
  public IntegerResult getTotalNumberOfEmails() {
    int numberOfEmails = 0;
    List<EngineUser> usersList = null;
    try {
      usersList = getAllUsers();
    } catch (SQLException exception) {
      log.error("caught exception: ", exception);
    }

    if (usersList == null || ListUtil.isEmpty(usersList)) {
      log.debug("No users are currently defined.");
    } else {
      for (EngineUser engineUser : usersList) {
        InternalDBProxy dbProxy = getOrCreateDBProxy(engineUser);
        if (dbProxy == null) {
          LogMF.warn(log, "Error when trying to count emails for user {0}.", engineUser.getUserId());
          continue;
        }
        numberOfEmails += dbProxy.getEmailsCount();
      }
    }
    return new IntegerResult(ExternalResultsStatus.OK, numberOfEmails);
  }

  /**
   * The user count is logged at info level. Per-user and total email counts are logged only when
   * performanceLog is at debug level, and counting can build proxies for users not yet cached.
   */
  @Override
  public void printStatistics() {
    List<EngineUser> usersList;
    try {
      usersList = getAllUsers();
    } catch (SQLException exception) {
      log.error("caught exception: ", exception);
      return;
    }
    if (usersList == null || usersList.isEmpty()) {
      performanceLog.info("No users are defined in the system.");
      return;
    }
    LogMF.info(performanceLog, "Number of users defined : {0}.", usersList.size());
    if (!performanceLog.isInfoEnabled()) {
      return;
    }
    Long emailCount = 0L;
    if (performanceLog.isDebugEnabled()) {
      for (EngineUser engineUser : usersList) {
        InternalDBProxy dbProxy = getOrCreateDBProxy(engineUser);
        if (dbProxy == null) {
          LogMF.warn(performanceLog, "Error when trying to count emails for user {0}.", engineUser.getUserId());
          continue;
        }

        Long emailsCountForUser = dbProxy.getEmailsCount();
        LogMF.info(performanceLog, "Number of emails for user [{0}] is : {1}.", engineUser.getUserId(),
            emailsCountForUser);
        emailCount += emailsCountForUser;
      }
      LogMF.info(performanceLog, "Total email count is {0}.", emailCount);
    }
  }

}
