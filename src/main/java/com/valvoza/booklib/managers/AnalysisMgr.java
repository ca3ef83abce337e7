package com.valvoza.booklib.managers;

import com.valvoza.booklib.data.SyncCommand;
import com.valvoza.booklib.engines.filter.FilterEngine;
import com.valvoza.booklib.infra.init.Proxy;

import javax.inject.Inject;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class AnalysisMgr implements IAnalysisMgr {
    private static final Logger LOG = Logger.getLogger(AnalysisMgr.class.getName());
    private FilterEngine mFilterEngine;
    private final IEmailSyncMgr mEmailSyncMgr;
    
    @Inject
    public AnalysisMgr(@Proxy IEmailSyncMgr emailSyncMgr,FilterEngine filterEngine){
        mFilterEngine = filterEngine;
        mEmailSyncMgr = emailSyncMgr;
    }

    @Override
    public void timer(long timestampMillis) {
        // Only logs; the timer does no work here.
        LOG.debug("Timer started. " + timestampMillis);
        
    }

    @Override
    public void analyzeNewEmails(SyncCommand command) {
        // Filtering finishes before completion is reported, and the same command is passed back so
        // the sync manager can continue its flow.
        int interesting = mFilterEngine.filter();
        LogMF.info(LOG, "AnalysisMgr found {0} interesting emails", interesting);
        mEmailSyncMgr.analyzeNewEmailsFinished(command);
    }

}
