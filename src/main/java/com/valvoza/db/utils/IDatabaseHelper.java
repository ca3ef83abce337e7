/*
 * Contract for a helper that creates, empties and drops database tables, with setters for its
 * connection source and its set of Daos.
 */
package com.valvoza.db.utils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Set;

public interface IDatabaseHelper {
	
	public void initialize() throws SQLException;
	
	public void clearDB();

	public void forceDropDB() throws SQLException;
	
	void setConnectionSource(ConnectionSource connectionSource);

	void setConfiguredDaos(Set<Dao<?, ?>> configuredDaos);

}
