/*
 * Reads the header line of the traffic statistics table and records, for each of six known column
 * names, its zero-based position, so NetworkTrafficInfo can index data rows.
 */
package com.valvoza.emailcommon;

/**
 * Holds networks traffic info general header lines
 *
 */
public class NetworkTrafficInfoHeader {
	static final String HEADER_IDX = "idx";
	static final String HEADER_IFACE = "iface";
	static final String HEADER_TAG  ="acct_tag_hex";
	static final String HEADER_RX_BYTES ="rx_bytes";
	static final String HEADER_TX_BYTES = "tx_bytes";
	static final String HEADER_UID  ="uid_tag_int";
	
	private String[] mHeaderLineSplitted = null;
	/**
	 * Each index stays -1 when its column name is absent from the header.
	 */
	private  int mLineIndex = -1;
	private  int mInterfaceIndex = -1;
	private  int mTagIndex = -1;
	private  int mUidIndex = -1;
	private  int mRxBytesIndex = -1;
	private  int mTxBytesIndex = -1;
	
	public NetworkTrafficInfoHeader(String headerLine) {
		mHeaderLineSplitted = headerLine.split("\\s+");
		int index = 0;
		// Names match case-insensitively and a repeated name keeps its last position; e.g. "idx
		// iface acct_tag_hex uid_tag_int cnt_set rx_bytes rx_packets tx_bytes" gives idx 0, iface
		// 1, tag 2, uid 3, rx 5, tx 7.
		for(String s : mHeaderLineSplitted ) {
			if (HEADER_IDX.equalsIgnoreCase(s)) {
				 mLineIndex = index;
			}
			else if (HEADER_IFACE.equalsIgnoreCase(s)) {
				mInterfaceIndex = index;
			}
			else if (HEADER_TAG.equalsIgnoreCase(s)) {
				mTagIndex = index;
			}
			else if (HEADER_UID.equalsIgnoreCase(s)) {
				mUidIndex = index;
			}
			else if (HEADER_RX_BYTES.equalsIgnoreCase(s)) {
				mRxBytesIndex = index;
			}
			else if (HEADER_TX_BYTES.equalsIgnoreCase(s)) {
				mTxBytesIndex = index;
			}
			index++;
		}
	}

	public int getInterfaceModeIndex() {
		return mInterfaceIndex;
	}
	public int getTagHexIndex() {
		return mTagIndex;
	}
	public int getUidIndex() {
		return mUidIndex;
	}
	public int getRxBytesIndex() {
		return mRxBytesIndex;
	}
	public int getTxBytesIndex() {
		return mTxBytesIndex;
	}
	public int getLineIndex() {
		return mLineIndex;
	}
}
