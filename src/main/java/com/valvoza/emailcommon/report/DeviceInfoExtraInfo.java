package com.valvoza.emailcommon.report;

import android.content.Context;

/**
 * Adds the device details (ReportUtil.createDeviceExtraInfo) to a report's log zip.
 */
public class DeviceInfoExtraInfo implements IReportExtraInfo {

	private final Context mContext;

	public DeviceInfoExtraInfo(Context context) {
		mContext = context;
	}

	@Override
	public boolean hasExtraInfo() {
		return true;
	}

	@Override
	public String getExtraInfoLogFileName() {
		return "deviceInfo.txt";
	}

	@Override
	public String getExtraInfoLogsData() {
		return ReportUtil.createDeviceExtraInfo(mContext);
	}
}
