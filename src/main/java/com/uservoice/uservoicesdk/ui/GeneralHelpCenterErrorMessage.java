/*
 * Shows an error dialog whose title, message and button labels come from string resources.
 * Pressing OK sets result code 999 on the hosting activity and sends a report carrying device
 * info; cancel only logs. The listener is a field, so it already exists when show() passes it to
 * the dialog.
 */
package com.uservoice.uservoicesdk.ui;

import android.app.Activity;
import android.os.Parcel;

import com.valvoza.emailcommon.activity.GeneralMessageDialogFragment;
import com.valvoza.emailcommon.report.DeviceInfoExtraInfo;
import com.valvoza.emailcommon.report.IReportExtraInfo;
import com.valvoza.emailcommon.report.ReportUtil;
import com.uservoice.uservoicesdk.R;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GeneralHelpCenterErrorMessage {

  private static final Logger LOG = Logger.getLogger(GeneralHelpCenterErrorMessage.class); 
  
  /**
   * Supplies the strings and fragment manager, and receives the result code.
   */
  private Activity mContext;

  public GeneralHelpCenterErrorMessage(Activity context)
  {
    this.mContext = context;
  }
  
 public void show()
 {
    String dialogTitle = mContext.getString(R.string.uv_general_error_popup_title);
    String dialogMsg = mContext.getString(R.string.uv_general_error_popup_message);    
    GeneralMessageDialogFragment generalMessage = GeneralMessageDialogFragment.newInstance(dialogTitle, dialogMsg, mListener, true, R.string.uv_yes, false, R.string.uv_no);
    generalMessage.show(mContext.getFragmentManager(), "no existing accounts dialog");
 }

  /**
   * Parcel methods write nothing, so this listener carries no saved state.
   */
  private GeneralMessageDialogFragment.OnDialogButtonClicked mListener = new GeneralMessageDialogFragment.OnDialogButtonClicked() {
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      
    }
    
    @Override
    public int describeContents() {
      return 0;
    }
    
    @Override
    public void onPressOkButton() {
      if (LOG.isInfoEnabled())
        LOG.info(this + " onPressOkButton");
      // Capacity 1 fits the single device-info entry added next.
      ArrayList<IReportExtraInfo> extraInfoList = new ArrayList<IReportExtraInfo>(1);
      extraInfoList.add(new DeviceInfoExtraInfo(mContext));
      // Value 999 reaches this activity's caller once it finishes.
      mContext.setResult(999);
      // Sent with null text, -1 for both ids and only the device-info extra.
      ReportUtil.sendReport(mContext, null, -1L, -1L, extraInfoList, true, true);
    }
    
    @Override
    public void onPressCancelButton() {
      if (LOG.isInfoEnabled())
        LOG.info(this + " onPressCancelButton");

    }
    @Override
    public void onNeutralButton() {
      
    } // onNeutralButton()
  };
  
  
  
} //class GeneralHelpCenterErrorMessage
