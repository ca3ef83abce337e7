package com.valvoza.booklib.dataaccess;

public interface IBookStatisticsLastRunAccess {

	/**
	 * @return the time the book statistics were last sent, 0 if never
	 */
	long getLastBookStatsTime();

	void setLastBookStatTime(long time);
}
