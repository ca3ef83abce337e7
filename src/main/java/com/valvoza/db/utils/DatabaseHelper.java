/*
 * Creates a table for each configured Dao if it is missing, remembers the table configs whose
 * creation succeeded, and later empties or drops exactly those tables. initialize takes each
 * config from the Dao itself or from its data class, maps the config to its Dao, and records it in
 * createdTableConfigs only after createTable returns. clearDB truncates every recorded table and
 * drops and recreates the ones that fail, while forceDropDB drops them and forgets each one
 * dropped. Each successful truncate or drop clears the mapped Dao's object cache through
 * daosByTableConfig.
 */
package com.valvoza.db.utils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class DatabaseHelper implements IDatabaseHelper {

	private final static Logger logger = Logger.getLogger(DatabaseHelper.class);

	/**
	 * Set of tables successfully created.
	 */
	private final Set<DatabaseTableConfig<?>> createdTableConfigs = new HashSet<DatabaseTableConfig<?>>();

	/**
	 * All Daos that handle the tables.
	 */
	private final Map<DatabaseTableConfig<?>, Dao<?, ?>> daosByTableConfig = new HashMap<DatabaseTableConfig<?>, Dao<?, ?>>();

	/**
	 * Source of connections to the DB
	 */
	private ConnectionSource connectionSource;

	/**
	 * All Daos that need tables in the DB.
	 */
	private Set<Dao<?, ?>> configuredDaos;

	/**
	 * The Dao set may be null here and supplied later through setConfiguredDaos; initialize
	 * rejects a null set.
	 */
	public DatabaseHelper(ConnectionSource connectionSource,
						  Set<Dao<?, ?>> configuredDaos) {
		this.connectionSource = connectionSource;
		this.configuredDaos = configuredDaos;
		daosByTableConfig.clear();
	}

	/**
	 * Creates the table in DB, if not exists.
	 * 
	 * @param tableConfig
	 *            - the table config
	 * @throws SQLException
	 */
	private void createTable(DatabaseTableConfig<?> tableConfig)
			throws SQLException {
		// Only the existence check uses this connection; the finally block releases it on every
		// path, including the early return when the table exists.
		DatabaseConnection connection = connectionSource.getReadOnlyConnection();

		try {
			// check if the table exists.
			if (connection.isTableExists(tableConfig.getTableName())) {
				logger.trace(String
						.format("Table <%s> already exists. No need to recreate.",
								tableConfig.getTableName()));
				return;
			}
			logger.trace(String.format("Trying to create table <%s>",
					tableConfig.getTableName()));
			try {
				TableUtils.createTable(connectionSource, tableConfig);
			} catch (SQLException exception) {
				// A failure whose message contains "already exists" is treated as success, so a
				// create that collides with an existing table does not fail; any other
				// SQLException is rethrown to initialize or clearDB.
				if (!exception.getMessage().contains("already exists")) {
					logger.error(
							"while trying to create table caught exception: ",
							exception);
					throw exception;
				} else {
					logger.trace(String.format(
							"Trying to create table <%s> that already exists. Continuing",
							tableConfig.getTableName()));
				}
			}
		} finally {
			if (connection != null) {
				connectionSource.releaseConnection(connection);
			}
		}

	}

	@Override
	/**
	 * Creates the tables in DB
	 */
	public void initialize() throws SQLException {

		// A null set fails fast with SQLException, while an empty set passes and creates no
		// tables.
		if (configuredDaos == null) {
			throw new SQLException("configuredDaos was not set in "
					+ getClass().getSimpleName());
		}

		for (Dao<?, ?> dao : configuredDaos) {
			Class<?> clazz = dao.getDataClass();
			DatabaseTableConfig<?> tableConfig = null;
			boolean isBaseDao = dao instanceof BaseDaoImpl;
			try {
				// A BaseDaoImpl can carry its own table config; when it is not one, or its config
				// is null, the config is built from the data class with
				// DatabaseTableConfig.fromClass.
				if (isBaseDao) {
					tableConfig = ((BaseDaoImpl) dao).getTableConfig();
				}
				if (tableConfig == null) {
					tableConfig = DatabaseTableConfig.fromClass(connectionSource, clazz);
				}
				
				// A skipped class is neither mapped nor recorded, so clearDB and forceDropDB never
				// touch its table.
				if (tableConfig == null) {
					logger.error(String.format("Can't find table configs for clazz %s", clazz));
					continue;
				}

				LogMF.debug(logger, "Creating table for clazz {0}", clazz);
				// The mapping is stored before createTable, so it stays even if creation fails;
				// clearDaoCache later looks the Dao up here.
				daosByTableConfig.put(tableConfig, dao);
				
				createTable(tableConfig);

				// the table exists now, remember it
				createdTableConfigs.add(tableConfig);
				logger.trace(String.format(
						"Added tableConfig to createdClasses : %s",
						tableConfig.toString()));
			} catch (Exception e) {
				// Any exception for one Dao is logged and the loop moves on, leaving that table
				// out of createdTableConfigs.
				logger.error(String.format(
						"Was unable to create table for %s", clazz.toString()),
						e);
			}

		}

		// The connection source is closed once every Dao has been handled, including those whose
		// table creation failed.
		connectionSource.close();
	}

	/**
	 * Clears the cached objects of the Dao mapped to this config after its rows are removed; a
	 * config initialize never mapped only logs a warning.
	 */
	private void clearDaoCache(DatabaseTableConfig<?> tableConfigToClear) {
		Dao<?, ?> daoToClear = daosByTableConfig.get(tableConfigToClear);
		if (daoToClear == null) {
			logger.warn(String.format(
					"Unable to clear dao for table %s. This might mean the database is not initialized.",
					tableConfigToClear.getTableName()));
			return;
		}
		logger.trace("Clearing object cache for table "
				+ tableConfigToClear.getTableName());
		daoToClear.clearObjectCache();
	}

	/**
	 * Drops the table in DB, if exists.
	 * 
	 * @param tableConfig
	 *            - the table config
	 * @throws SQLException
	 */
	private void dropTable(DatabaseTableConfig<?> tableConfig)
			throws SQLException {
		DatabaseConnection connection = connectionSource.getReadOnlyConnection();
		try {
			// check if the table exists.
			if (!connection.isTableExists(tableConfig.getTableName())) {
				logger.trace(String
						.format("Table <%s> is not in the DB. No need to drop.",
								tableConfig.getTableName()));
				return;
			}
			logger.trace(String.format("Trying to drop table <%s>",
					tableConfig.getTableName()));
			// With ignoreErrors false, a failed drop throws, and the Dao cache is cleared only
			// after the drop succeeds.
			TableUtils.dropTable(connectionSource, tableConfig, false);
			clearDaoCache(tableConfig);
		} finally {
			if (connection != null) {
				connectionSource.releaseConnection(connection);
			}
		}

	}

	/**
	 * Clears the the table opf the sepcified class.
	 * 
	 * @param tableConfigToClear
	 *            - the table config
	 * @return whether or not it truncated the table successfully.
	 */
	private boolean truncateTable(DatabaseTableConfig<?> tableConfigToClear) {
		try {
			logger.debug(String.format(
					"Trying to clear table for class %s.",
					tableConfigToClear.toString()));
			// Any exception here is logged and reported as false, which makes clearDB fall back to
			// dropping and recreating the table.
			TableUtils.clearTable(connectionSource, tableConfigToClear);
		} catch (Exception e) {
			logger.warn("Was unable to clear table for "
					+ tableConfigToClear.getDataClass());
			logger.warn(e);
			return false;
		}
		clearDaoCache(tableConfigToClear);
		return true;
	}

	/**
	 * Truncates all created tables; tables that can't be truncated are dropped
	 * and created again.
	 */
	@Override
	public void clearDB() {
		logger.debug("Trying to truncate all the tables. If we fail, we'll drop the DB and recreate it.");
		logger.trace(String.format(
				"Trying to truncate %d created Classses : %s",
				createdTableConfigs.size(), createdTableConfigs.toString()));
		// Failures are collected so that only those tables go through the drop-and-recreate path.
		Set<DatabaseTableConfig<?>> tablesNotTruncated = new HashSet<DatabaseTableConfig<?>>();
		for (DatabaseTableConfig<?> classToClear : createdTableConfigs) {
			if (!truncateTable(classToClear)) {
				tablesNotTruncated.add(classToClear);
			}
		}

		if (tablesNotTruncated.isEmpty()) {
			return;
		}
		logger.warn("Failed to truncate all tables. Trying to recover by dropping and creating them.");

		for (DatabaseTableConfig<?> classToClear : tablesNotTruncated) {
			logger.debug(String
					.format("Dropping and creating the following table : %s",
							classToClear.getTableName()));
			// Drop and create are tried separately, so a failed drop still attempts createTable,
			// which skips a table that still exists; errors are only logged, so clearDB never
			// throws.
			try {
				dropTable(classToClear);
			} catch (SQLException exception) {
				logger.error("When trying to drop table, caught exception: ",
						exception);
			}
			try {
				createTable(classToClear);
			} catch (SQLException exception) {
				logger.error(
						"when trying to create table (after dropping) caught exception: ",
						exception);
			}
		}

	}

	@Override
	public void forceDropDB() throws SQLException {
		logger.debug("Trying to drop all the tables. If we fail, we'll drop the DB and recreate it.");
		logger.debug(String.format(
				"Trying to drop %d created Classses : %s",
				createdTableConfigs.size(), createdTableConfigs.toString()));
		Set<DatabaseTableConfig<?>> classesToClear = new HashSet<DatabaseTableConfig<?>>();
		// An SQLException from dropping one table is caught and logged here, and that config stays
		// recorded.
		for (DatabaseTableConfig<?> candidateToClear : createdTableConfigs) {
			try {
				logger.trace(String.format(
						"Trying to truncate tables for class %s.",
						candidateToClear.toString()));
				dropTable(candidateToClear);
			} catch (SQLException e) {
				logger.warn("Was unable to drop table for "
						+ candidateToClear.getDataClass());
				logger.warn("Exception caught was :", e);
				continue;
			}
			classesToClear.add(candidateToClear);
		}
		// Removal waits until after the loop because removing from createdTableConfigs while
		// iterating it would throw ConcurrentModificationException.
		for (DatabaseTableConfig<?> classToClear : classesToClear) {
			createdTableConfigs.remove(classToClear);
		}

		// Whatever remains recorded is a table whose drop failed, so a later clearDB or
		// forceDropDB only sees those.
		if (createdTableConfigs.isEmpty()) {
			return;
		}
		
		logger.error("Failed to drop all tables.");
	}

	@Override
	public void setConnectionSource(ConnectionSource connectionSource) {
		this.connectionSource = connectionSource;
	}

	/**
	 * A set given here replaces the one from the constructor for the next initialize call.
	 */
	@Override
	public void setConfiguredDaos(Set<Dao<?, ?>> configuredDaos) {
		this.configuredDaos = configuredDaos;
	}

}
