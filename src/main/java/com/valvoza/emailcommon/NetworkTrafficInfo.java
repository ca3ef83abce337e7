/*
 * Parses one whitespace-separated data row of the traffic statistics table, picking fields by the
 * column positions found in the header. It sums received and transmitted bytes and classifies the
 * row as mobile data by interface name.
 */
package com.valvoza.emailcommon;

/**
 * holds network traffic info For one interface
 *
 */
public class NetworkTrafficInfo {
	
	String mLineIndex;
	String mTagHex;
	String mRxByte;
	String mTxBytes;
	String mUid;
	String mInterface;
	public NetworkTrafficInfo(NetworkTrafficInfoHeader netTrafficInfoHeader , String line) {
		
		// A header column that was not found has index -1, so the lookups below throw
		// ArrayIndexOutOfBoundsException for such a header.
		String[] splitedLine = line.split("\\s+");
		mLineIndex = splitedLine[netTrafficInfoHeader.getLineIndex()];
		mInterface = splitedLine[netTrafficInfoHeader.getInterfaceModeIndex()];
		mTagHex = splitedLine[netTrafficInfoHeader.getTagHexIndex()];
		mRxByte = splitedLine[netTrafficInfoHeader.getRxBytesIndex()];
		mTxBytes = splitedLine[netTrafficInfoHeader.getTxBytesIndex()];
		mUid = splitedLine[netTrafficInfoHeader.getUidIndex()];
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(",Uid:")
		.append(mUid)
		.append(",iface:")
		.append(mInterface)
		.append(",Tag:")
		.append(mTagHex)
		.append(",Rx:")
		.append(mRxByte)
		.append(",Tx:")
		.append(mTxBytes); 
		return sb.toString();
	}
	
	/**
	 * Returns -1 if either counter is missing or not an int; e.g. rx "1200" and tx "300" give
	 * 1500, added as long.
	 */
	public long getTotalBytesUsed() {
		if(mRxByte != null  && mTxBytes != null) {
			int rxBytes , txBytes;
			
			try 
			{
				rxBytes = Integer.valueOf(mRxByte);
				txBytes = Integer.valueOf(mTxBytes);
			}
			catch (Exception ex)
			{
				return -1;
			}
			
			return (long) rxBytes + txBytes;
		}
		return -1;
	}
	public boolean isMobileData() {
		if ( mInterface == null){
			return false;
		}
		// cdma_rmnet4 needs its own check because it does not start with rmnet.
		return mInterface.startsWith("rmnet") || mInterface.equalsIgnoreCase(
        "cdma_rmnet4")||mInterface.equalsIgnoreCase("ppp0");
	}
	public String getLineIndex() {
		return mLineIndex;
	}
}
