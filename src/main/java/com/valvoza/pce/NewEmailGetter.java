/*
 * Finds or creates the stored email record for preprocessed email data. Data flagged as failed
 * always gets a new record with no hash computed. Otherwise a hash is computed and looked up, and
 * a completely digested email found under it is reused; otherwise a new record is created carrying
 * that hash. Whichever record is returned gets the client id mapped to it. A hash that cannot be
 * computed is replaced by a random one, and any exception during the whole process makes getEmail
 * return null.
 */
package com.valvoza.pce;

import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.utils.EmailHashCalculationData;
import com.valvoza.commons.utils.EmailHashCalculator;
import com.valvoza.commons.utils.PCEEmailData;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class NewEmailGetter {

    private static final Logger logger = Logger.getLogger(NewEmailGetter.class);

    IDBProxyWrapper dbProxyWrapper;

    /**
     * Computes the hash used to recognise the same email arriving under different client ids.
     */
    private EmailHashCalculator emailHashCalculator;

    public IEmail getEmail(PCEEmailData emailData) {
        PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("NewEmailGetter: getEmail");

        IEmail res = findOrCreateEmail(emailData);

        // The stop is always reached because findOrCreateEmail catches every exception and returns
        // null instead.
        perfUtil.stop();
        return res;
    }

    private IEmail findOrCreateEmail(PCEEmailData emailData) {
        try {
            // failed set to true means pre-processing flagged an error. A new record is created
            // without computing a hash, so such emails are never matched to existing ones.
            if(emailData.failed) { //If there was already an error or critical issue in the email data, then return a new email.
                LogMF.debug(logger, "Email had critical error while pre-processing. It will not be digested. " +
                        "client id: [{0}]. A new email record will be created.", emailData.clientId);
                IEmail newEmail = dbProxyWrapper.getDBProxy().newEmail(emailData);
                // The client id mapping is added even for failed emails, so such a record can
                // still be looked up by its client id.
                dbProxyWrapper.getDBProxy().addClientIdToEmailMapping(newEmail, emailData.clientId);
                return newEmail;
            } else { //Otherwise apply regular logic
                // The search result always carries a non-empty hash: either the computed one or a
                // generated random one.
                ExistingEmailSearchResult existingEmailSearchResult = searchExistingEmail(emailData);
                IEmail existingEmail = existingEmailSearchResult.existingEmail;
                if(existingEmail != null) { //OK - email was already found!
                    LogMF.info(logger, "Email matching orig client id [{0}] was already found in db, on email id [{1}]", emailData.clientId, existingEmail.getId());

                    dbProxyWrapper.getDBProxy().addClientIdToEmailMapping(existingEmail, emailData.clientId);
                    // Counts each reuse of an existing email under a new client id in the "Email
                    // Digestion" state counter.
                    StatisticsCollector.getStateCounterUtilByName("Email Digestion").addToValue("Different ClientId, same email",1L);

                    return existingEmail;
                }
                //No existing email found - create a new email.
                String emailHash = existingEmailSearchResult.emailHash;
                LogMF.debug(logger, "The emailHash calculated ([{0}]) for email with orig client id [{1}] was not found in db " +
                        "- this is an unknown email. A new email record will be created.", emailHash, emailData.clientId);
                IEmail newEmail = dbProxyWrapper.getDBProxy().newEmail(emailData);
                // When the match at the hash was found but not completely digested, the search
                // drops it and keeps the hash, so this new record receives the same hash as that
                // earlier record.
                newEmail.getEmailMetadata().setEmailHash(emailHash);

                dbProxyWrapper.getDBProxy().addClientIdToEmailMapping(newEmail, emailData.clientId);
                return newEmail;
            }
        } catch (Exception exception) {
            // Callers of getEmail must handle a null result, which covers failures in record
            // creation, mapping or lookup.
            logger.error("Failed getting an email for email data. Returning null.", exception);
            return null;
        }
    }

    /**
     * Check if an email is already in DB, according to its email hash.
     */
    private ExistingEmailSearchResult searchExistingEmail(PCEEmailData emailData) {
        ExistingEmailSearchResult res = new ExistingEmailSearchResult();
        try {
            EmailHashCalculationData calculationData = new EmailHashCalculationData(emailData);
            // A null or empty hash from the calculator skips the lookup below and ends in the
            // random-hash branch.
            res.emailHash = emailHashCalculator.calculateEmailHash(calculationData);

            if (!StringUtils.isEmpty(res.emailHash)) { //If an emailHash has been set, check to see the email under it
                res.existingEmail = dbProxyWrapper.getDBProxy().getEmailByEmailHash(res.emailHash);
                if(res.existingEmail != null) {
                    if(logger.isTraceEnabled()) {
                        LogMF.trace(logger, "Email matching orig client id [{0}] and email hash [{1}] was already found in DB, on email id {2}."
                                , emailData.clientId, res.emailHash, res.existingEmail.getId());
                    }

                    // Only a completely digested email counts as a match; an incomplete one is
                    // cleared so that a new record is made instead.
                    if(!res.existingEmail.isCompletelyDigested()) { //An email found under this hash was not completely digested - treat it as not found.
                        LogMF.warn(logger, "Email matching orig client id [{0}] and email hash {1} was already found in DB, on email id [{2}] which was not completely digested. Error.", emailData.clientId, res.emailHash, res.existingEmail.getId());
                        res.existingEmail = null;
                    }
                }
                return res;
            }
        } catch (Exception exception) {
            logger.error("Failed calculating emailHash (or getting email to match it).", exception);
        }
        // Reached when the hash came back empty or the calculation threw; for example an empty
        // hash becomes "RANDOM-" plus a new UUID, no lookup happens, and existingEmail stays null,
        // so the caller creates a new record.
        if(StringUtils.isEmpty(res.emailHash)) {
            String randEmailHash = "RANDOM-" + UUID.randomUUID().toString();
            logger.error("Failed calculating emailHash for orig client id: [" + emailData.clientId + "]. A random emailHash has been generated: [" + randEmailHash + "]");
            res.emailHash = randEmailHash;
        }
        return res;
    }

    public void setEmailHashCalculator(EmailHashCalculator emailHashCalculator) {
        this.emailHashCalculator = emailHashCalculator;
    }

    public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
        this.dbProxyWrapper = dbProxyWrapper;
    }

    /**
     * Bundles the hash with any matched email; both fields start as null until searchExistingEmail
     * fills them.
     */
    private class ExistingEmailSearchResult {
        String emailHash = null;
        IEmail existingEmail = null;
    }
}
