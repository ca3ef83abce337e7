/*
 * Looks up contact info for one email address in the background. Only when a contact is found is
 * it stored in the view model and the data model change callback called. A blank address and any
 * exception from the lookup both yield null, which onSuccess only logs. Unlike the header task,
 * this one triggers a refresh only when a contact was found.
 */
package com.valvoza.email.engine.model.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.valvoza.email.activity.ContactStatusLoader;
import com.valvoza.email.engine.model.AtomicMessageViewModel;
import com.valvoza.email.engine.model.DataModelChangeCallback;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import org.apache.log4j.Logger;

/**
 * retrieve contact information of email sender or recipient <br>
 * 
 */
public class LoadContactInfoTask 
   extends EmailAsyncTask<Void, Void, ContactStatusLoader.Result>
{
   private static Logger LOG = Logger.getLogger(LoadContactInfoTask.class);
   public String m_contactEmail;
   private Context m_context;
   private AtomicMessageViewModel m_amViewModel;
   private DataModelChangeCallback m_dataModelChangeCallback;


   public LoadContactInfoTask(Context i_context, Tracker i_taskTracker, String i_contactEmail,
      AtomicMessageViewModel i_amViewModel,DataModelChangeCallback i_dataModelChangeCallback)
   {
      super(i_taskTracker);
      m_context = i_context;
      m_contactEmail = i_contactEmail;
      m_amViewModel = i_amViewModel;
      m_dataModelChangeCallback = i_dataModelChangeCallback;
   }



   @Override
   protected ContactStatusLoader.Result doInBackground(Void... params) 
   {
      try 
      {
         //if the email is invalid , we skip
         if(TextUtils.isEmpty(m_contactEmail)||
            m_contactEmail.trim().isEmpty())
         {
            // For example, "  " passes TextUtils.isEmpty but trims to empty, so it returns null
            // without a lookup.
            return null;
         }

         if(LOG.isDebugEnabled()) LOG.debug("doInBackground() - get contact info for email:"+m_contactEmail);
         return ContactStatusLoader.getContactInfo(m_context, m_contactEmail);
      } catch (Exception e) 
      {
         // Exceptions are turned into a null result, so onSuccess treats a failed lookup the same
         // as an unknown contact.
         LOG.error("doInBackground() - error", e);
         return null;
      }

   }



   @Override
   protected void onSuccess(ContactStatusLoader.Result result) {
      if(result == null)
      {
         if(LOG.isDebugEnabled()) LOG.debug("onSuccess() - FAIL contact info is unknown for:"+m_contactEmail);
         return;
      }
      
      // The contact info is stored before onChange, so the refresh it triggers already sees the
      // new data.
      m_amViewModel.setContactInfo(result);
      
      //trigger the datamodel to refresh itself, after a task succeeded if needed
      m_dataModelChangeCallback.onChange();
      
      LOG.debug("onSuccess() - contact info Loaded for:"+m_contactEmail);
   }



}
