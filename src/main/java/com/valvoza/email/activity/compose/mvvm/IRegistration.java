/*
 * Contract for keeping listeners of one type, letting callers add, remove, count and clear them.
 */
package com.valvoza.email.activity.compose.mvvm;

public interface IRegistration<T extends Listner> {
	void register(T listner);
	void unregister(T listner);
	int getListnersCount();
	void clearListners();
}
