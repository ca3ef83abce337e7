package com.valvoza.emailcommon.utility;

/**
 * A callback taking an int and a long, e.g. the id and the interval of a fired TimeoutTrigger.
 */
public interface IIntLongCallbale {
	void run(int intValue, long longValue);
}
