/*
 * Turns the raw fields a client sends for one email into a PCEEmailData record. MimeInputHandler
 * fills the threading fields first, then the plain text is wrapped in an EPT, the HTML is checked
 * for processing, object arrays and contacts are converted, and plain values are copied. Contacts
 * are rebuilt with cleaned names and their third field dropped. No exception leaves getEmailData:
 * any failure yields a minimal record flagged as failed, so callers see errors only through failed
 * and digestionStatus.
 */
package com.valvoza.pce;

import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.interfaces.IInputAdaptationEngine;
import com.valvoza.commons.interfaces.IUsersManagerToDbProxyGetter;
import com.valvoza.commons.interfaces.results.BooleanResult;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.commons.utils.ContactData;
import com.valvoza.commons.utils.ExternalObjectData;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.MimeInputHandler;
import com.valvoza.commons.utils.PCEEmailData;
import com.valvoza.commons.utils.htmlUtils.HtmlDataToParsingContentExtractor;
import com.valvoza.contentParsing.ParsingUtils.ContactParser;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class InputAdaptationEngine implements IInputAdaptationEngine {

    private static final Logger logger = Logger.getLogger(InputAdaptationEngine.class);

    /**
     * The logger name is "userdata." followed by this class's logger name, so the trace lines that
     * print email text and HTML can be switched on apart from the ordinary debug and error logs.
     */
    private static final Logger userDataLogger = Logger.getLogger("userdata."+logger.getName());

    IUsersManagerToDbProxyGetter usersManagerGetter;

    public void setUsersManagerGetter(IUsersManagerToDbProxyGetter usersManagerGetter) {
        this.usersManagerGetter = usersManagerGetter;
    }


    @Override
    public PCEEmailData getEmailData(String userId, String clientId, String plainText, String html, ExternalObjectData[] embeddedObjects, ExternalObjectData[] nonEmbeddedObjects,
                                     String mimeHeaderFields, String subject, ContactData from, ContactData via,
                                     ContactData[] to, ContactData[] cc,
                                     ContactData[] bcc,
                                     String clientConversationId,
                                     String clientThreadId,
                                     String receivedTime,
                                     long receivedTimestamp,
                                     String messageId,
                                     String inReplyTo,
                                     String references, String threadIndex, boolean isMessageIdCertain, Boolean isSentItem) {
        try {
            LogMF.debug(logger, "Generating EmailData for email with client id {0}", clientId);
            // The guard skips the substring work when tracing is off; StringUtils.substring
            // returns null for a null text rather than throwing.
            if (userDataLogger.isTraceEnabled()) {
                LogMF.trace(userDataLogger, "Generating EmailData for email with client id {0}, text starting in [{1}]",
                        clientId, StringUtils.substring(plainText, 0, 20));
            }
            PCEEmailData ret = new PCEEmailData(userId);

            // MIME handling runs before the null text check, but a throw from either lands in the
            // catch, which discards this record entirely.
            MimeInputHandler.handleMime(mimeHeaderFields, isMessageIdCertain, messageId, inReplyTo, references, threadIndex, ret);

            ret.clientId = clientId;
            ret.isSentItem = isSentItem;

            // Only null is rejected; an empty string passes and is wrapped in an EPT like any
            // other text.
            if(plainText == null) {
                throw new IllegalArgumentException("plain text of email cannot be null or empty");
            }

            ret.ept = new EPT(plainText);

            if (userDataLogger.isTraceEnabled()) {
                LogMF.trace(userDataLogger, "Html recieved is : \n {0}  \n", html);
            }

            // A null result leaves html unset. Otherwise the HTML is kept even when it is
            // rejected; a rejection sets failed, together with the checker's status.
            BooleanResult htmlValidForProcessing = HtmlDataToParsingContentExtractor.checkIfValidHtmlForProcessing(html);
            if(htmlValidForProcessing != null) {
                ret.html = html;
                if (!htmlValidForProcessing.getResult() ){
                    ret.failed = true;
                    ret.digestionStatus = htmlValidForProcessing.getStatus();
                }
            }

            // Both object arrays go through ListUtil.toDefaultArray with the element class.
            ret.embeddedObjects = ListUtil.toDefaultArray(embeddedObjects, ExternalObjectData.class);
            ret.nonEmbeddedObjects = ListUtil.toDefaultArray(nonEmbeddedObjects, ExternalObjectData.class);

            ret.clientConversationId = clientConversationId;
            ret.clientThreadId = clientThreadId;

            ret.from = convertContact(from);
            ret.via = convertContact(via);

            ret.to = new LinkedList<ContactData>();
            // convertContacts writes each cleaned contact back with set, so the list from
            // toListSafe must allow replacement; for example three recipients give a three-entry
            // list of rebuilt contacts, with null entries kept as null.
            ret.to = convertContacts(ListUtil.toListSafe(to));
            ret.cc = convertContacts(ListUtil.toListSafe(cc));
            ret.bcc = convertContacts(ListUtil.toListSafe(bcc));

            ret.subject = subject;

            ret.receivedTime = receivedTime;
            // Both received-time values are stored exactly as given; the text form and the numeric
            // timestamp are not checked against each other.
            ret.receivedTimestamp = receivedTimestamp;

            LogMF.trace(userDataLogger, "generated email data {0}", ret);

            return ret;
        } catch (Exception exception) {
            // Any failure, including the null text check, returns a fresh record holding only
            // userId, failed=true and UNKNOWN_ERROR. Fields set before the failure are dropped.
            logger.error("Caught exception", exception);
            //Returning error email representation
            PCEEmailData ret = new PCEEmailData(userId);
            ret.failed = true;
            ret.digestionStatus = ExternalResultsStatus.UNKNOWN_ERROR;
            return ret;
        }
    }

    /**
     * A null contact stays null. Otherwise a new ContactData keeps the email address as given,
     * runs the name through ContactParser.cleanContactName, and passes null as the third argument.
     */
    private ContactData convertContact(ContactData contactData) {
        if (contactData == null) {
            return null;
        }
        return new ContactData(ContactParser.cleanContactName(contactData.getName()),
                contactData.getEmailAddress(),
                null);
    }

    /**
     * Replaces each entry in place and returns the same list it was given, so an empty list comes
     * back unchanged and no copy is made.
     */
    private List<ContactData> convertContacts(List<ContactData> contactDatas) {
        for (int i=0; i<contactDatas.size(); i++) {
            contactDatas.set(i, convertContact(contactDatas.get(i)));
        }
        return contactDatas;
    }

}
