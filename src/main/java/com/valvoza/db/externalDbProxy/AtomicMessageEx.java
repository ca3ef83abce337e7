/*
 * Exposes an internal atomic message through the external interface by delegating each call to the
 * wrapped message. Any returned model objects, single or in arrays, are wrapped in their matching
 * external classes through DBIntefaceCoverter. Fetching the HTML, the conversation, the parents
 * and the children is timed with named performance counters from StatisticsCollector, and the HTML
 * and conversation times are logged at trace level on a separate performance logger. Equality and
 * hashing follow the wrapped message.
 */
package com.valvoza.db.externalDbProxy;

import com.google.common.primitives.Ints;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.commons.externalDataModel.IContactEx;
import com.valvoza.commons.externalDataModel.IContentObjectEx;
import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.commons.externalDataModel.IImageToSourceMappingEx;
import com.valvoza.commons.formats.ept.EPT;
import com.valvoza.commons.utils.htmlUtils.HtmlDataObject;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class AtomicMessageEx implements IAtomicMessageEx, IDataModelExInternalFunctions {
    private static final Logger logger = Logger.getLogger(DBProxyEx.class);
    /**
     * Prefixing the category with "performance." lets timing output be enabled or routed apart
     * from normal logging.
     */
    private static final Logger performanceLogger = Logger.getLogger("performance." + logger.getName());
    /**
     * The wrapped message that every getter reads from; only the constructor assigns it.
     */
    IAtomicMessage atomicMessage;

    public AtomicMessageEx(IAtomicMessage implementor) {
        atomicMessage = implementor;
    }

    @Override
    public int getId() {
        return atomicMessage.getId();
    }

    @Override
    public EPT getEpt() {
        return atomicMessage.getEpt();
    }

    @Override
    public HtmlDataObject getHtmlData() {
        // The counter comes from StatisticsCollector by a fixed name, and the value logged is what
        // stopping it returns once the HTML has been fetched.
        final PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: AtomicMessage - gettingHtmlData");
        final HtmlDataObject htmlData = atomicMessage.getHtmlData();
        LogMF.trace(performanceLogger, "Requested html of messages with id {0}. Total processing time is {1} milliseconds.", getId(), perfUtil.stop());
        perfUtil.stop();
        return htmlData;
    }

    @Override
    public IContentObjectEx[] getEmbeddedObjects() {
        // Embedded and non-embedded objects are wrapped the same way, as ContentObjectEx arrays.
        return DBIntefaceCoverter.convertList(atomicMessage.getEmbeddedObjects(), ContentObjectEx.class);
    }

    @Override
    public Boolean hasNonEmbeddedObjects() {
        return atomicMessage.hasNonEmbeddedObjects();
    }

    @Override
    public IContentObjectEx[] getNonEmbeddedObjects() {
        return DBIntefaceCoverter.convertList(atomicMessage.getNonEmbeddedObjects(), ContentObjectEx.class);
    }

    @Override
    public IConversationEx getConversation() {
        final PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: AtomicMessage - getConversation");
        final IConversation conversation = atomicMessage.getConversation();
        // The first log gives the time to fetch the conversation alone; the second, after
        // conversion, gives the total including the wrapping.
        LogMF.trace(performanceLogger, "Requested conversation of message id {0}. Recieved object in {1} milliseconds.", getId(), perfUtil.getCurrentIterationTime());
        final ConversationEx convert = DBIntefaceCoverter.convert(conversation, ConversationEx.class);
        LogMF.trace(performanceLogger, "Requested conversation of message id {0}. Total processing time is {1} milliseconds.", getId(), perfUtil.stop());
        return convert;
    }

    @Override
    public IEmailEx getFirstEmailDigestiedWithMessage() {
        return DBIntefaceCoverter.convert(atomicMessage.getFirstEmailDigestedWithMessage(), EmailEx.class);
    }

    @Override
    public IEmailEx getEmailContainingActualContent() {
        return DBIntefaceCoverter.convert(atomicMessage.getEmailContainingActualContent(), EmailEx.class);
    }

    @Override
    public IEmailEx getEmailAsPrimary() {
        return DBIntefaceCoverter.convert(atomicMessage.getEmailAsPrimary(), EmailEx.class);
    }

    @Override
    public boolean isPrimary() {
        return atomicMessage.isPrimary();
    }

    @Override
    public IEmailEx[] getContainingEmails() {
        return DBIntefaceCoverter.convertList(atomicMessage.getContainingEmails(), EmailEx.class);
    }

    @Override
    public int[] getContainingEmailIds() {
        // Guava's Ints.toArray unboxes the ids into a new int array; a null id in the collection
        // would throw a NullPointerException.
        return Ints.toArray(atomicMessage.getIdsOfContainingEmails());
    }

    @Override
    public IAtomicMessageEx[] getParents() {
        final PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: AtomicMessage - getParents");
        // Parents and children are wrapped as AtomicMessageEx too, so callers can walk the message
        // tree through the external interface alone.
        final AtomicMessageEx[] parents = DBIntefaceCoverter.convertList(atomicMessage.getParents(), AtomicMessageEx.class);
        perfUtil.stop();
        return parents;
    }

    @Override
    public boolean isParentImmediate() {
        return atomicMessage.isParentImmediate();
    }

    @Override
    public IAtomicMessageEx[] getChildren() {
        final PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("External: AtomicMessage - getChildren");
        final AtomicMessageEx[] res = DBIntefaceCoverter.convertList(atomicMessage.getChildren(), AtomicMessageEx.class);
        perfUtil.stop();
        return res;
    }

    @Override
    public String getReceivedTime() {
        return atomicMessage.getReceivedTime();
    }

    @Override
    public long getReceivedTimestamp() {
        return atomicMessage.getReceivedTimestamp();
    }

    @Override
    public IContactEx getFrom() {
        // A single contact goes through convert, while the recipient lists below go through
        // convertList, which gives one ContactEx per entry.
        return DBIntefaceCoverter.convert(atomicMessage.getFrom(), ContactEx.class);
    }

    @Override
    public IContactEx[] getTo() {
        return DBIntefaceCoverter.convertList(atomicMessage.getTo(), ContactEx.class);
    }

    @Override
    public IContactEx[] getCc() {
        return DBIntefaceCoverter.convertList(atomicMessage.getCc(), ContactEx.class);
    }

    @Override
    public IContactEx[] getBcc() {
        return DBIntefaceCoverter.convertList(atomicMessage.getBcc(), ContactEx.class);
    }

    @Override
    public IImageToSourceMappingEx getImageToSourceMapping() {
        return DBIntefaceCoverter.convert(atomicMessage.getImageToSourceMapping(), ImageToSourceMappingEx.class);
    }

    @Override
    public String getSubject() {
        return atomicMessage.getSubject();
    }

    @Override
    public IDataModelElement getImplementor() {
        // Returns the wrapped internal message itself, so internal code can get back from the
        // external view to the model object.
        return atomicMessage;
    }

    @Override
    public boolean isRoot() {
        return atomicMessage.isRoot();
    }

    @Override
    public boolean hasChildren() {
        return atomicMessage.hasChildren();
    }

    @Override
    public IContactEx getVia() {
        return DBIntefaceCoverter.convert(atomicMessage.getVia(), ContactEx.class);
    }

    @Override
    public int hashCode() {
        // Delegating to the wrapped message keeps hashCode consistent with equals below.
        return atomicMessage.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Only another AtomicMessageEx can be equal; a wrapper of another type around the same
        // message is not, even though its hashCode may match.
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AtomicMessageEx)) {
            return false;
        }
        final AtomicMessageEx other = (AtomicMessageEx)obj;
        return atomicMessage.equals(other.atomicMessage);
    }

    @Override
    public Boolean hasEmbeddedImages() {
        return atomicMessage.hasEmbeddedImages();
    }
}
