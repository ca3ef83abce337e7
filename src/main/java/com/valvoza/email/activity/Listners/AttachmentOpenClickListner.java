/*
 * Opens an attachment from a clicked view whose tag holds its AttachmentInfoModel, running the
 * same checks in the same order as the attachment-info listener. If viewing is denied, it shows
 * the info dialog built from the deny flags and stops. An installable attachment needs save
 * permission, mounted external storage and a saved file, and is saved on demand; if any of these
 * fails, the not-saved toast is shown. Only then is the model's intent started, and a failing
 * start shows the display toast.
 */
package com.valvoza.email.activity.Listners;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.valvoza.email.R;
import com.valvoza.email.activity.AttachmentInfoDialog;
import com.valvoza.email.engine.model.AttachmentInfoModel;
import com.valvoza.email.engine.model.AttachmentInfoRepository;
import com.valvoza.emailcommon.utility.Utility;

import org.apache.log4j.Logger;

/**
 * 
 * Create a new attachment intent. 
 *
 */
public class AttachmentOpenClickListner implements View.OnClickListener {
	private static Logger LOG = Logger.getLogger(AttachmentOpenClickListner.class);
	
	
	public AttachmentOpenClickListner() {
	}

	@Override
	public void onClick(View v) {

		AttachmentInfoModel attachmentInfoModel = (AttachmentInfoModel) v.getTag();
		LOG.debug("onClick() click on open attachment name:" + attachmentInfoModel.mName);

		Activity activty = (Activity) v.getContext();

		if (!attachmentInfoModel.mAllowView){
			LOG.warn("not allow to view ");			
			AttachmentInfoDialog info = AttachmentInfoDialog.newInstance(v.getContext(), attachmentInfoModel.mDenyFlags);
			info.show(activty.getFragmentManager(), null);
			return;
		}else if (attachmentInfoModel.mAllowInstall){
			if (!attachmentInfoModel.mAllowSave || !Utility.isExternalStorageMounted()) {
	            Utility.showToast(activty, R.string.message_view_status_attachment_not_saved);
	            return;
			}
			else {
				//in case the file is not saved, try to save it.
				if (!AttachmentInfoRepository.getInstance().isFileSaved(attachmentInfoModel) && attachmentInfoModel.performSave(v.getContext()) == null) {
			        Utility.showToast(activty, R.string.message_view_status_attachment_not_saved);
			        return;
			    }
			}
		}
		
		try {						
			Intent intent = attachmentInfoModel.getAttachmentIntent(activty, attachmentInfoModel.getAccount());
			activty.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Utility.showToast(v.getContext(),
					R.string.message_view_display_attachment_toast);
		}catch (Exception e){
			LOG.error("onClick() - error while try to open attachment ", e);
			Utility.showToast(v.getContext(),
					R.string.message_view_display_attachment_toast);
		}

	}

}
