/*
 * Fills an atomic message view model's header data in the background. It copies the sender and
 * addresses from the message into the view model, then, if a sender address is present, looks up
 * that sender's contact info and stores it there too. doInBackground returns true on every path,
 * so onSuccess always calls the data model change callback, whether or not a contact was found.
 */
package com.valvoza.email.engine.model.tasks;

import android.content.Context;

import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.email.activity.ContactStatusLoader;
import com.valvoza.email.engine.model.AtomicMessageViewModel;
import com.valvoza.email.engine.model.DataModelChangeCallback;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import org.apache.log4j.Logger;

/**
 * this task gets the information that we want to show in the header 
 * (such as the atomic message sender, addresses and contact info), and display it.
 */
public class LoadAtomicMessageHeaderDetails extends EmailAsyncTask<Void, Void, Boolean>{

   private static final Logger LOG = Logger.getLogger(LoadAtomicMessageHeaderDetails.class);
   private Context m_context;
   private IAtomicMessageEx mAtomicMessage;
   private AtomicMessageViewModel mAmViewModel;
   private DataModelChangeCallback m_dataModelChangeCallback;
   private Tracker m_taskTracker;
   



   public LoadAtomicMessageHeaderDetails(Context i_context,IAtomicMessageEx i_atomicMessage, 
         Tracker i_taskTracker,AtomicMessageViewModel i_amViewModel,DataModelChangeCallback i_dataModelChangeCallback){
      super(i_taskTracker);
      LOG.trace("create a task for retrieving AM Header info");
      m_context = i_context;
      mAtomicMessage = i_atomicMessage;
      mAmViewModel = i_amViewModel;
      m_dataModelChangeCallback = i_dataModelChangeCallback;
      m_taskTracker = i_taskTracker;
   }


   @Override
   protected Boolean doInBackground(Void... params) {
      if(LOG.isTraceEnabled()) LOG.trace("doInBackground AM id = "+
         mAtomicMessage.getId());
      
      // Names the worker thread after the message id, so logs and thread dumps show which message
      // it is loading.
      Thread.currentThread().setName("LoadAtomicMessageHeaderDetails:" + mAtomicMessage.getId());
      
      // The sender address checked below is read back from the view model, not from the message,
      // after these two setters have run.
      mAmViewModel.setFromContact(mAtomicMessage);
      mAmViewModel.setAddress(mAtomicMessage);

      // load contact info for sender
      String fromAddress = mAmViewModel.getFromAddress();
      // A null or empty sender address skips the contact lookup, but the task still succeeds.
      if( (fromAddress!=null) && !fromAddress.isEmpty()){
         ContactStatusLoader.Result result = 
            ContactStatusLoader.getContactInfo(m_context, fromAddress);
         
         // An unknown contact leaves the view model's contact info untouched and still returns
         // true, so the model is refreshed anyway.
         if(result == null) {
            if(LOG.isDebugEnabled()) LOG.debug("onSuccess() - FAIL contact info is unknown for:"+fromAddress);
            
            return true;
         }
         
         mAmViewModel.setContactInfo(result);
         LOG.debug("doInBackground() - contact info Loaded for:"+fromAddress);
         
      }
      
      return true;
   }
   
  
   
   /**
    * The Boolean result is ignored here, because every path in doInBackground returns true.
    */
   @Override
   protected void onSuccess(Boolean result) {
      LOG.trace("onSuccess AM id = "+
         mAtomicMessage.getId());
      
      //trigger the datamodel to refresh itself, after a task succeeded if needed
      m_dataModelChangeCallback.onChange();

   }

}
