package com.valvoza.emailcommon;

public enum BookApprovedVolumeValues {
	/*
	 * Exactly 0.
	 */
	noneOrUnknown,
	/*
	 * Below 5.
	 */
	veryLow,
	/*
	 * Range 5-9.
	 */
	low,
	/*
	 * Range 10-34.
	 */
	mediumLow,
	/*
	 * Range 35-79.
	 */
	mediumHigh,
	/*
	 * Range 80-249.
	 */
	high,
	/*
	 * 250 and up.
	 */
	veryHigh;

	/**
	 * Returns an Volume represening corresponding number.
	 * 
	 * @param number
	 *            - the number to map.
	 * @return the matching volume
	 */
	static public BookApprovedVolumeValues getVolumeByNumber(int number) {
		// Bounds are checked in ascending order, so each branch only sees numbers at or above the
		// previous bound. Example: 34 gives mediumLow and 35 gives mediumHigh. Negative numbers
		// fall into veryLow.
		if (number == 0) {
			return noneOrUnknown;
		} else if (number < 5) {
			return veryLow;
		} else if (number < 10) {
			return low;
		} else if (number < 35) {
			return mediumLow;
		} else if (number < 80) {
			return mediumHigh;
		} else if (number < 250) {
			return high;
		} else {
			return veryHigh;
		}
	}
}
