package com.valvoza.email.engine.model.tasks;

import android.content.Context;

import com.valvoza.email.engine.model.AtomicMessageViewModel;
import com.valvoza.email.engine.model.IAttachmentsLoadCallback;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * this loads the attachments of the email behind the current atomic message 
 * and hands them, with the html whose CID images were replaced, to the view model. 
 * 
 *
 */
public class LoadAttachmentsTask 
   extends EmailAsyncTask<
                            LoadAttachmentsTask.LoadAttachmentsTaskData
                            ,Void
                            ,WrappedAttachmentsResult>{
   
   private static Logger LOG = Logger.getLogger(LoadAttachmentsTask.class);
   
   private Context m_context;
   private AtomicMessageViewModel m_amViewModel;
   private LoadAttachmentsTaskData m_taskData;
   private IAttachmentsLoadCallback m_callback;
   /**
    * Counts the non-embedded attachments added to the view model. Together with the new html, it
    * decides between onLoadSuccess and onNoAttachmentFound.
    */
   private int m_nonEmbeddedAttachmentsCount = 0;
   

   
   
   /**
    * data object for AttachmentsLoaderTask task<br>
    * a data object to avoid many parameters for
    * the constructor <br>
    *
    */
   public static class LoadAttachmentsTaskData 
   {
      /**
       * Email id withing application db
       */
      public final Long appDbMessageId;
   
      /**
       * the map to translate ids of images 
       * saved into email within application DB (key) into 
       * right html identifier to be placed in html document
       * of current atomic message within indexing engine db(value)
       */
      public final HashMap<String, String> imgIdsAppDbEmailToImgIdsInEngineMsg;
   
      public LoadAttachmentsTaskData(Long i_appDbMessageId, 
                                     HashMap<String, String> i_imgIdsInNativeEmailToImgIdsInEngineMsg)
      {
         appDbMessageId = i_appDbMessageId;
         imgIdsAppDbEmailToImgIdsInEngineMsg = i_imgIdsInNativeEmailToImgIdsInEngineMsg;
      }
   }

   /**
    * The task data is not passed here. It is set from the first execute argument in
    * doInBackground, and onSuccess reads it there.
    */
   public LoadAttachmentsTask(Context i_context, 
                              AtomicMessageViewModel i_amViewModel,
                              Tracker i_taskTracker,
                              IAttachmentsLoadCallback i_callback)
   {
      super(i_taskTracker);
      m_context = i_context;
      m_amViewModel = i_amViewModel;
      m_callback = i_callback; 
   }



   @Override
   protected WrappedAttachmentsResult doInBackground(LoadAttachmentsTaskData... params) 
   {
      // Only the first argument is used. Calling execute with no arguments fails with an index out
      // of bounds.
      m_taskData = params[0];
      
      if(LOG.isDebugEnabled()) LOG.debug("try getting attachments in the background for email id ="+
         m_taskData.appDbMessageId);
      
      Thread.currentThread().setName("Load AM Attachments email id="+m_taskData.appDbMessageId);
      
      EmailContent.Attachment[] attachemnts = EmailContent.Attachment.restoreAttachmentsWithMessageId(m_context,m_taskData.appDbMessageId);
      
      // A null array ends the task without html processing. The null result makes onSuccess report
      // onNoAttachmentFound.
      if(attachemnts == null) {
          return null;
      }
      
      
      //wrap all related results together : 
      WrappedAttachmentsResult wrappedAttachmentsResults = 
         new WrappedAttachmentsResult(
            m_context,
            m_taskData.appDbMessageId,
            m_amViewModel.getHtml(),
            m_taskData.imgIdsAppDbEmailToImgIdsInEngineMsg,
            attachemnts,
            true//treat it all as a loading
         );

      return wrappedAttachmentsResults;
   }



   /**
    * add the loaded attachments and the new html to the view model and notify the callback.<br>
    * @param attachmentsResult
    */
   @Override
   protected void onSuccess(WrappedAttachmentsResult attachmentsResult) 
   {
      try{  
         if(LOG.isTraceEnabled()) LOG.trace("onSuccess()");
         
         // Only the null result from doInBackground arrives here, not an empty attachment list.
         if(attachmentsResult == null){
            if(LOG.isDebugEnabled()) LOG.debug("No attachments found for email");
            m_callback.onNoAttachmentFound();
            
            return;
         }

         
         LogMF.debug(LOG,"Received attachmetns for current AM: amId = {0}, emailExId = {1}, "
                                 + "nonEmbeddedAttachments = {2}, "
                                 + "embeddedAttachments = {3}",
            m_amViewModel.getAtomicMessageId(),
            m_taskData.appDbMessageId,
            attachmentsResult.getNonEmbeddedAttachments(),attachmentsResult.getEmbeddedAttachments());

         
         List<EmailContent.Attachment> nonEmbeddedAttachments = attachmentsResult.getNonEmbeddedAttachments();
         
         // Only non-embedded attachments are listed in the view model and mark it as having
         // attachments. Embedded ones only affect the html.
         if(nonEmbeddedAttachments.size() != 0)
         {
            for(EmailContent.Attachment attachment : nonEmbeddedAttachments)
            {
               m_amViewModel.addAttachment( m_context, attachment);
               
               m_nonEmbeddedAttachmentsCount++;
               
               //mark the atomic message as having attachments
               m_amViewModel.setHasAttachment(true);
             }
         }

         
         String newHtml = attachmentsResult.getNewHtml();
         // A null html leaves the view model's html unchanged.
         if(newHtml != null)
         {
            if(LOG.isDebugEnabled()) LOG.debug("The HTML changed - CID images ids replaced by its URI ");
            m_amViewModel.setHtmlWithEmbededImages(newHtml,m_context);
         }
         
         
         //if we have no visible results here, we notify the outside
         if(m_nonEmbeddedAttachmentsCount <=0 &&
            newHtml == null)
         {
            if(LOG.isDebugEnabled()) LOG.debug("Found attachments but not relevant for display here ..");
            m_callback.onNoAttachmentFound();
         }
         else
         {
            //load success, notify the outside
            m_callback.onLoadSuccess();
         }
         
         
      
      }catch(Exception e){
         LOG.error("error while add attachments to view model",e);
      }
   }   
}
