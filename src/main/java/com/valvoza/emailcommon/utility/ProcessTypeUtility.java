package com.valvoza.emailcommon.utility;

/**
 * Tells which of the app's processes the code runs in. A process is the main application until a
 * service that runs in its own process announces itself with notifyOnServiceExistence.
 */
public class ProcessTypeUtility {

	public enum ServiceType {
		MAIN_APPLICATION, ENGINE_APPLICATION, EXCHANGE_APPLICATION
	}

	private static volatile ServiceType s_serviceType = ServiceType.MAIN_APPLICATION;

	public static ServiceType getTypeOfCurrentProcess() {
		return s_serviceType;
	}

	public static void notifyOnServiceExistence(ServiceType serviceType) {
		s_serviceType = serviceType;
	}
}
