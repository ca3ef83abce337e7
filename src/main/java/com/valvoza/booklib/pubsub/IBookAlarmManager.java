package com.valvoza.booklib.pubsub;

/**
 * Schedules alarms by BookAlarmType; all times are in milliseconds.
 */
public interface IBookAlarmManager {

	void setAlarm(long timeInMS, BookAlarmType alarmType);
	
	void setIntervalAlarm(long intervalInMS, BookAlarmType alarmType); 
	
}
