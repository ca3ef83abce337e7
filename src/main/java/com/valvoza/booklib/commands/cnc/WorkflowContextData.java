/*
 * Serializable pair of flags carried by StartCNCMgr.Msg: whether to run a sync and whether to
 * force a stat report. Only the sync flag can change after construction.
 */
package com.valvoza.booklib.commands.cnc;

import java.io.Serializable;

public class WorkflowContextData implements Serializable{
    
	private static final long serialVersionUID = 1L;
	
	boolean mForceStatReport;
	boolean mShouldRunSync;
    
    public boolean isForceStatReport() {
        return mForceStatReport;
    }


    /**
     * The arguments come in the reverse of field order: new WorkflowContextData(true, false) runs
     * a sync without forcing a report.
     */
    public WorkflowContextData(boolean shouldRunSync, boolean forceStatReport) {
        this.mForceStatReport = forceStatReport;
        this.mShouldRunSync = shouldRunSync;
    }


    public boolean shouldRunSync() {
		return mShouldRunSync;
	}


	public void setShouldRunSync(boolean shouldRunSync) {
		this.mShouldRunSync = shouldRunSync;
	}


	@Override
	public String toString() {
		// forceStatReport is left out of this text, so two objects that differ only in it print
		// the same.
		return "WorkFlowContextData [shouldRunSync=" + mShouldRunSync + "]";
	}
    
    

}
