/*
 * Builds the in-app billing license key that BillingManager hands to IabHelper at setup, by
 * joining constant chunks in a fixed order; getLicense just delegates to buildLicense.
 */
package com.valvoza.emailcommon.billingmanager;

public class LicensingInAppBilling {

	private static final String licenseChunkL = "YOUR_LICENSE_KEY_PART_L";
	private static final String licenseChunkM = "YOUR_LICENSE_KEY_PART_M";
	private static final String licenseChunkW = "YOUR_LICENSE_KEY_PART_W";
	private static final String licenseChunkISE = "YOUR_LICENSE_KEY_PART_ISE";
	private static final String licenseChunkA = "YOUR_LICENSE_KEY_PART_A";
	private static final String licenseChunkI = "YOUR_LICENSE_KEY_PART_I";
	private static final String licenseChunkN = "YOUR_LICENSE_KEY_PART_N";

	public final static String getLicense() {
		return buildLicense();
	}

	// the key is wrapped with licenseChunkN on both ends, which is stripped again
	private final static String buildLicense() {
		StringBuffer sb = new StringBuffer(licenseChunkL.length()
				+ licenseChunkM.length() + licenseChunkA.length()
				+ licenseChunkI.length() + licenseChunkN.length()
				+ licenseChunkW.length() + licenseChunkISE.length());
		sb.append(licenseChunkN);
		// The key is chunks M, A, I, L, W and ISE in this order, not in declaration order.
		sb.append(licenseChunkM);
		sb.append(licenseChunkA);
		sb.append(licenseChunkI);
		sb.append(licenseChunkL);
		sb.append(licenseChunkW);
		sb.append(licenseChunkISE);
		sb.append(licenseChunkN);
		// Cutting the leading chunk's length from each end leaves just the six middle chunks.
		String aa = sb.substring(licenseChunkN.length(), sb.length()-licenseChunkN.length());
		return aa;
	}

}
