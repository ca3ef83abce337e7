/*
 * Records on a native email message how the digest engine handled it, either fed with a digest
 * status or marked not to be fed, and for a successful digest links it to the engine's
 * conversation and to a group conversation. Callers either build intents with the static factory
 * methods, which IntentService delivers to onHandleIntent on its worker thread, or call
 * markAsNotForFeedingSync directly; both paths end in onHandleIntentImpl. That method loads the
 * message, skips it if it is already marked, and writes the message row through the content
 * resolver. It collects conversation updates in a ContentProviderOperation list and applies them
 * as one batch at the end. For an OK digest it may move the message into another native
 * conversation and delete the old one.
 */
package com.valvoza.engine.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.google.common.base.Joiner;
import com.valvoza.commons.externalDataModel.IContactEx;
import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.vip.VipContactStore;
import com.valvoza.engine.data.EmailKeyGenerator;
import com.valvoza.engine.db.DBManager;
import com.valvoza.engine.group.EmailGroupEngine;
import com.valvoza.engine.group.EmailGroupEngineManager;
import com.valvoza.engine.group.MessageCharacteristic;
import com.valvoza.engine.helper.ContactAddressUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class MarkEngineFeedTypeOnEmailService extends IntentService
{
  /**
   * Intent extra keys read back in onHandleIntent; the email id travels as a string and is parsed
   * to a long only in onHandleIntentImpl.
   */
  public static final String PARAM_IS_DO_NOT_FEED_ID = "PARAM_IS_DO_NOT_FEED_ID";
  public static final String PARAM_EMAIL_ID = "EMAIL_ID";
  public static final String PARAM_ACCOUNT_ID = "ACCOUNT_ID";
  public static final String PARAM_DIGEST_STATUS_ID = "DIGEST_STATUS_ID";

  private static final Logger LOG = Logger.getLogger(MarkEngineFeedTypeOnEmailService.class);

  /**
   * Zero-length array passed to Set.toArray so the result is typed Address[]; one shared instance
   * is enough because an empty array holds nothing to change.
   */
  private static Address[] sEmptyAddressArr = new Address[0];

  public MarkEngineFeedTypeOnEmailService()
  {
    super("MarkEngineFeedTypeOnEmailService");
  }

  /**
   * Marks an email as not for feeding on the calling thread.
   */
  public static void markAsNotForFeedingSync(Context context, String accountId, long emailId)
  {
    // Unlike getIntentToMarkAsNotForFeeding, which stores -1, this path stores the UNKNOWN_ERROR
    // code as the message's digest status. It runs on the caller's thread, so the database and
    // provider work blocks that thread.
    int digestStatus = ExternalResultsStatus.UNKNOWN_ERROR.toInt();
    onHandleIntentImpl(context, accountId, String.valueOf(emailId), digestStatus, true);
  }

  public static Intent getIntentToMarkAsFed(Context context, String accountId, long emailId,
      ExternalResultsStatus externalResultsStatus)
  {
    int digestStatusValue = externalResultsStatus.toInt();
    return createIntent(context, accountId, emailId, digestStatusValue, false);
  }

  public static Intent getIntentToMarkAsNotForFeeding(Context context, String accountId, long emailId)
  {
    // The -1 status is written to the message as is, because the do-not-feed branch never looks at
    // it.
    return createIntent(context, accountId, emailId, -1, true);
  }

  private static Intent createIntent(Context context, String accountId, long emailId, int digestStatusValue,
      boolean isDoNotFeed)
  {
    Intent intent = new Intent(context, MarkEngineFeedTypeOnEmailService.class);
    intent.putExtra(PARAM_ACCOUNT_ID, accountId);
    intent.putExtra(PARAM_EMAIL_ID, String.valueOf(emailId));
    intent.putExtra(PARAM_DIGEST_STATUS_ID, digestStatusValue);
    intent.putExtra(PARAM_IS_DO_NOT_FEED_ID, isDoNotFeed);
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String emailId = "";
    String accountId = "";
    try
    {
      accountId = intent.getStringExtra(PARAM_ACCOUNT_ID);
      emailId = intent.getStringExtra(PARAM_EMAIL_ID);
      // If only these two extras are missing, they fall back to -1 and false, so the message is
      // marked fed with a status that matches none of the handled cases and gets group
      // conversation id -1.
      int digestStatus = intent.getIntExtra(PARAM_DIGEST_STATUS_ID, -1);
      boolean isDoNotFeed = intent.getBooleanExtra(PARAM_IS_DO_NOT_FEED_ID, false);
      onHandleIntentImpl(this, accountId, emailId, digestStatus, isDoNotFeed);
    }
    catch(Exception e)
    {
      LOG.error(String.format(
          "onHandleIntent() - cannot mark new email feed in Native db for emailId= %s , accountId=%s", emailId,
          accountId), e);
    }

  }

  /**
   * Does all of the marking. Every exception, including a NumberFormatException from parsing
   * emailId or accountId, is caught and logged here, so neither caller ever sees it.
   */
  private static void onHandleIntentImpl(Context ctxt, String accountId, String emailId, int digestStatus,
       boolean isDoNotFeed)
  {
       try 
         {
         if(LOG.isInfoEnabled()) {
           LOG.info("onHandleIntentImpl() - Start");
         }
         ContentValues updateMessageValues = new ContentValues();
         EmailContent.Message feedMessage= EmailContent.Message.restoreMessageWithId(ctxt, Long.parseLong(emailId));
         //in case this email was deleted meanwhile.
         if (feedMessage == null)
         {
           LOG.warn("onHandleIntentImpl() - cannot mark new email feed in Native db !!");
           return;
         }
  
         //if the email feed type is already assigned (fed and not stopped, or not for feeding),
         //we should not assign it again.
         //feed type 1 = fed, 2 = do not feed.
        if ((( feedMessage.mEngineFeedType == 1) && 
            (feedMessage.mEngineDigestResultStatus !=  ExternalResultsStatus.STOPPED.toInt())
              ||
              (feedMessage.mEngineFeedType == 2)))
        {
        // Reached for a fed message whose status is anything but STOPPED, or for a do-not-feed
        // message. A fed message with STOPPED status, or one with any other feed type, falls
        // through and is marked again.
        LogMF.info(LOG, "onHandleIntentImpl() - email already fed id={0}- not need to Mark again",feedMessage.mId);
         return; 
        } 
         // Stays -1 for do-not-feed messages and for statuses other than OK, EMAIL_TOO_BIG and
         // EMAIL_IS_IGNORED_BY_ENGINE, and that -1 is written to the message.
         long emailGroupConversationId=-1;
         ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
         if (isDoNotFeed)
         {
           updateMessageValues.put("engineFeed", 2);
           if(LOG.isDebugEnabled()) {
             LOG.debug("onHandleIntentImpl() - set mEngineFeedType as ENGINE_FEED_TYPE_DO_NOT_FEED");  
           }
         }
         else
         {
           // Looked up before the status checks, even when no branch below uses it. A non-numeric
           // accountId throws here and ends the call through the outer catch before anything is
           // written.
           EmailGroupEngine groupEngine=EmailGroupEngineManager.getAccountGroupEngine(Long.parseLong(accountId));
           updateMessageValues.put("engineFeed", 1);
           if(LOG.isDebugEnabled()) {
             LOG.debug("onHandleIntentImpl() - set mEngineFeedType as ENGINE_FEED_TYPE_FED");  
                }  
           if (digestStatus == ExternalResultsStatus.OK.toInt())
           {
            // Derives the engine DB key from the native message, so the engine's copy of the email
            // and its conversation can be fetched.
            String messageIdInEngineDb = EmailKeyGenerator.createUserKey(feedMessage);
            IEmailEx emailEx =DBManager.getInstance().getEmail(Long.parseLong(accountId),messageIdInEngineDb);
            if(emailEx == null)
            {
              LOG.warn("onHandleIntentImpl() - CANNOT createNewEngineFedConversation - fail retrive emailEx from engine DB");
              // Returning here, or at the two returns that follow, writes nothing at all: neither
              // the feed type nor the status is stored.
              return;
            }
            IConversationEx conversationEx = emailEx.getConversation();
            if(conversationEx == null)
            {
              LOG.warn("onHandleIntentImpl() - CANNOT createNewEngineFedConversation - fail retrive conversationEx from engine DB");
              return;
            }
            //after we get from engine the engine conversation id.
            //first we check if there is a conversation with that engine conversation id
            //in native db associated with that account,if there is we know that we have 
            //to merge to conversations.
            //if not we fall back to the conversation the message currently belongs to
            //in the native db.
            Conversation conversation = Conversation.restoreConversationWithEngineId(ctxt, accountId,conversationEx.getId());
            if(conversation == null)
            {
              // The fallback keeps the message in its current native conversation. If that row is
              // gone too, the message is left unmarked.
              conversation = Conversation.restoreConversationWithId(ctxt, feedMessage.mConversationId);
              if (conversation == null)
              {
                LOG.warn(
                    "onHandleIntentImpl() - CANNOT createNewEngineFedConversation - fail to create new conversation!!");
                return;
              }
              if (LOG.isDebugEnabled())
              {
                LOG.debug("onHandleIntent() - restore exist conversation with conversation id ="
                    + conversation.mId);
              }
            }
    
            //There is an existing conversation containing the digested email in EMail DB.
            // Delete the message's old conversation and update the Message conversationId field in message table.
            if (feedMessage.mConversationId != conversation.mId)
            {
              // Example: the message sits in native conversation 12 and its engine conversation
              // already maps to native conversation 40, so row 12 is deleted and the message's
              // conversationId becomes 40. A zero delete count is only logged, and the move still
              // goes ahead.
              long oldConversionIdToDelete = feedMessage.mConversationId;
              int numOfRawsDeleted = Conversation.delete(ctxt, Conversation.CONTENT_URI, oldConversionIdToDelete);
              if(LOG.isInfoEnabled()) {
                LOG.info("onHandleIntentImpl() - delete old conversation with id=" +oldConversionIdToDelete+",number of raws deleted="+ numOfRawsDeleted);  
              }
              if(numOfRawsDeleted ==0) {
                LOG.warn("onHandleIntentImpl() - delete old conversation with id=" +oldConversionIdToDelete+"FAILED!!");  
              }
              updateMessageValues.put("conversationId", conversation.mId);
            }
            // Queues the conversation updates into ops rather than writing them, so they are
            // applied in the same batch as the display-status update at the end.
            updateConversationWithDigestedMail(ctxt, conversation, feedMessage, emailEx,conversationEx,ops);
            MessageCharacteristic messageCharacteristic=EmailGroupEngineManager.getDigestedEmailMessageCharacteristic(ctxt,accountId,
                feedMessage,conversation,emailEx,conversationEx);
            // The group engine receives the conversation chosen above. This can differ from
            // feedMessage.mConversationId, because the message row has not been updated yet.
            emailGroupConversationId= groupEngine.processDigestedEmail(ctxt,messageCharacteristic, feedMessage,conversation, emailEx,conversationEx);
           }
           else if (digestStatus == ExternalResultsStatus.EMAIL_TOO_BIG.toInt())
           {
             emailGroupConversationId= groupEngine.processNonDigestedEmail(ctxt,MessageCharacteristic.MessageTooBig,feedMessage);
           }
           else if (digestStatus == ExternalResultsStatus.EMAIL_IS_IGNORED_BY_ENGINE.toInt())
           {
             emailGroupConversationId= groupEngine.processNonDigestedEmail(ctxt,MessageCharacteristic.IgnoredMessage,feedMessage);
           }
           
         }
         // The message row is updated directly, outside the batch, so it is committed even if the
         // batch below fails. The last batch item then marks as shown the conversation the message
         // now belongs to: the new id if it moved, otherwise its existing one.
         updateMessageValues.put("groupConversationId", emailGroupConversationId);
         updateMessageValues.put("digestStatus", digestStatus);
         //store the group conversation id and the feed status.
         ctxt.getContentResolver().update(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, feedMessage.mId),
           updateMessageValues, null, null);
         //the conversation of the email is marked as shown in the list.
         ops.add(ContentProviderOperation.newUpdate(
           ContentUris.withAppendedId(Conversation.CONTENT_URI, updateMessageValues.containsKey("conversationId")
               ? updateMessageValues.getAsLong("conversationId") : feedMessage.mConversationId)).
           withValues(Conversation.getConversationDisplayStatusShown()).build());
         // Batch failures are logged and not rethrown, so the method finishes normally with the
         // message row already updated.
         try
         {
           ctxt.getContentResolver().applyBatch("com.valvoza.email.provider", ops);
         }
         catch(RemoteException e)
         {
           LOG.error("onHandleIntentImpl() - error while trying to update message and conversation display status",e);
         }
         catch(OperationApplicationException e)
         {
           LOG.error("onHandleIntentImpl() - error while trying to update message and conversation display status",e);
         }
         if (LOG.isInfoEnabled())
         {
           LOG.info(String.format(
               "onHandleIntentImpl() - finished marking email feed type in Native db for emailId=%s, accountId=%s, status=%d, feed type=%d",
               emailId, accountId, digestStatus, feedMessage.mEngineFeedType));
           LOG.info("onHandleIntentImpl() - END");
         }
      }
       catch (Exception e)
      {
         LOG.error(
        String.format("onHandleIntentImpl() - cannot mark new email feed in Native db for emailId= %s , accountId=%s", emailId,
            accountId), e);
      }
  }



  /** 
   * Updates the conversation containing the digested email.
    * if the email is the latest message in the thread then the  snippet 
    * and subect, date time stamp fields are updated.
   */
 private static void updateConversationWithDigestedMail(Context ctxt,Conversation conversation,
                                                        EmailContent.Message feedMessage,IEmailEx emailEx,IConversationEx conversationEx,
                                                        ArrayList<ContentProviderOperation> ops)
 {   
   ContentValues updateConversationValues = new ContentValues();
   boolean isUpdateSnippet = false;
   boolean isUpdateSubject = false;
   boolean isUpdateFromSender = false;
   // The latest-email test compares engine ids from emailEx and conversationEx, not native message
   // ids. An older email leaves the subject, snippet, messagesTableId and timeStamp columns as
   // they were.
   if (conversationEx.getLatestEmailId() == emailEx.getId())
   {
     // A null or empty snippet is skipped, so an existing conversation snippet is not overwritten
     // with nothing, while the subject is taken from the engine conversation whenever this branch
     // runs.
     if ((feedMessage.mSnippet != null)&& (!feedMessage.mSnippet.equals("")))
     {
       updateConversationValues.put("snippet", feedMessage.mSnippet);
       isUpdateSnippet = true;
     }
     updateConversationValues.put("subject", conversationEx.getSubject());
     isUpdateSubject = true;
     updateConversationValues.put("messagesTableId", feedMessage.mId);
     updateConversationValues.put("timeStamp", feedMessage.mTimeStamp);
   }
   updateConversationValues.put("engineConversationId", conversationEx.getId());
   updateConversationValues.put("messageCount", conversationEx.getMessageCount());
   updateConversationValues.put("conversationType", 1);
   updateConversationValues.put("conversationDisplayStatus", 1);
   // Contact columns are rebuilt only for conversations of two or more messages; a single-message
   // conversation keeps its current display name, senders and highlight flag.
   if (conversationEx.getMessageCount() > 1)
   {
     StringBuilder conversationDisplayName = new StringBuilder();
     StringBuilder conversationFromList = new StringBuilder();
     getConversationContacts(conversationEx, conversationDisplayName, conversationFromList);

     String fromList = conversationFromList.toString();
     String fromEmailList = Conversation.extractEmailAddreses(fromList);
     boolean isHighlighted = VipContactStore.getInstance(ctxt).isContainingVIPContactAddress(fromEmailList);
     
     updateConversationValues.put("displayName", conversationDisplayName.toString());
     updateConversationValues.put("fromList", fromList);
     updateConversationValues.put("fromEmailList", fromEmailList);
     updateConversationValues.put("isHighlighted", isHighlighted);
     isUpdateFromSender = true;
   }
   // The same values are queued twice for the same row, once against CONTENT_URI and once against
   // CONTENT_URI_UPDATE_FLAGS. Nothing is written until the caller applies ops.
   ops.add(ContentProviderOperation.newUpdate(
       ContentUris.withAppendedId(Conversation.CONTENT_URI, conversation.mId)).
               withValues(updateConversationValues).build());
   ops.add(ContentProviderOperation.newUpdate(
       ContentUris.withAppendedId(Conversation.CONTENT_URI_UPDATE_FLAGS, conversation.mId)).
               withValues(updateConversationValues).build());
   if(LOG.isInfoEnabled())
   {
    LOG.info(String.format("updateConversationWithDigestedMail()- conversation id ="+
             conversation.mId+" subjectUpdate=%B,snippetUpdate=%B,fromSenderUpdate=%B",isUpdateSubject,isUpdateSnippet,isUpdateFromSender));  
  
   }
   if(LOG.isInfoEnabled())
   {
    LOG.info("updateConversationWithDigestedMail() - conversation id ="+
             conversation.mId+" messageId="+
                        conversation.mMessagesId);    
   } 
 }

  /**
   * Fills the two builders with the joined display names and the
   * packed from addresses of the conversation contacts.
   */
  private static void getConversationContacts(IConversationEx conversationEx,StringBuilder displayName,StringBuilder fromList) {
    // Both builders are cleared first, so whatever the caller put in them is discarded.
    IContactEx[] contacts = conversationEx.getConversationContacts();
    displayName.setLength(0);
    fromList.setLength(0);
    // With no contact array, the display name becomes "Unknown" and fromList stays empty.
    if ((contacts == null))
    {
      displayName.append("Unknown");
      return;
    }
    List<String> displayNameList = new ArrayList<String>();
    Set<Address> fromListSet = new HashSet<Address>();
    for (IContactEx contact : contacts)
    {
      String contactDisplayName = ContactAddressUtilities.getFriendlyName(contact);
      String contactAdress= ContactAddressUtilities.getAddress(contact);
      Address adress = new Address(contactAdress,contactDisplayName);
      // HashSet.add returns false for an Address equal to one already seen, so a repeated contact
      // adds no second name: contacts A, B, A give the display name "A,B". The packed fromList
      // follows HashSet iteration order, which need not match contact order.
      boolean isNewContact = fromListSet.add(adress);
      if(isNewContact)
      {
        displayNameList.add(contactDisplayName);        
      }
    }
    
    Joiner joiner = Joiner.on(",");
    displayName.append(joiner.join(displayNameList));
    fromList.append(Address.pack(fromListSet.toArray(sEmptyAddressArr)));

  }
  
/** Extract the name from the Contact */
  public static String getFromContact(IContactEx contact) {
    // A null contact yields "Unknown", the same placeholder getConversationContacts uses for a
    // missing contact array.
    String displayName = "Unknown";
    if (contact != null) 
    {
      displayName = ContactAddressUtilities.getFriendlyName(contact);
    }
    return displayName;
  }


}
