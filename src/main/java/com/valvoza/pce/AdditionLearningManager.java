/*
 * Feeds a newly digested email to two groups of learners: each message learner gets the email's
 * atomic messages, then each suffix learner gets the whole email. Both learner lists are set
 * through setters and must be set before learnAdditions runs, which is timed by a named
 * performance counter.
 */
package com.valvoza.pce;

import com.valvoza.additionLearning.IAMAdditionLearner;
import com.valvoza.additionLearning.IEmailSuffixLearner;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class AdditionLearningManager implements IAdditionLearningManager {

    private static final Logger logger = Logger.getLogger(AdditionLearningManager.class);

    List<IAMAdditionLearner> amAdditionLearners;
    List<IEmailSuffixLearner> emailSuffixLearners;

    @Override
    public void learnAdditions(IEmail email) {
        PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("AdditionLearningManager : learnAdditions");
        LogMF.debug(logger, "Learning additions for email id [{0}]",email.getId());

        //go over the atomic messages and feed them to the addition learners
        List<IAtomicMessage> messages = email.getMessages();
        for (IAtomicMessage message : messages)
        {   //If this email is not the first email with the message - we don't digest the message
            // Skips messages whose first digesting email is another email, so a shared message is
            // learned only through the email that first carried it.
            if (message.getFirstEmailDigestedWithMessage().getId() != email.getId())
                continue;
            for (IAMAdditionLearner additionLearner : amAdditionLearners) {
                additionLearner.learnAdditions(message);
                // The flag is set inside the learner loop, so it is set only when at least one
                // message learner is configured.
                message.setValidForSuffixLearning(true);
            }
        }
        
        // Email-level learners run after all messages are processed, so they see the flags set
        // above.
        for (IEmailSuffixLearner additionLearner : emailSuffixLearners) {
        	additionLearner.learnAdditions(email);
        }  
        perfUtil.stop();
    }

    public void setAmAdditionLearners(List<IAMAdditionLearner> amAdditionLearners) {
        this.amAdditionLearners = amAdditionLearners;
    }
    
    public void setEmailSuffixLearners(List<IEmailSuffixLearner> emailSuffixLearners) {
        this.emailSuffixLearners = emailSuffixLearners;
    }

}
