/*
 * Holds message grouping state for the UI: an enabled flag, a conversation id filter and an
 * optional group subject. isEnabled combines the stored flag with a global preference, so it can
 * report false even after setEnabled(true). The Parcel form writes an int flag, then a long
 * filter, then the subject string, and reads them back in the same order.
 */
package com.valvoza.email.activity.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valvoza.emailcommon.Preferences;

/**
 * This class will encapsulate the necessary information on the group usually in regard to the UI.
 *
 */
public final class MessageGroupMode implements Parcelable{
  
  /**
   * These constants are shared static instances with public setters, so a setter called on one
   * changes it for every holder of the constant.
   */
  public static final MessageGroupMode DISABLED_MODE = new MessageGroupMode(false, -1);
  public static final MessageGroupMode ENABLED_MODE = new MessageGroupMode(true, -1);
  private boolean m_isEnabled;
  /**
   * Stays -1 when a constructor takes no filter id.
   */
  private long m_groupConversationIdFilter  = -1;
  private String m_groupConversationSubject;
  
  /**
   * Leaves the filter at -1 and the subject null.
   */
  public MessageGroupMode(boolean enabled){
    m_isEnabled = enabled;    
  }
  
  public MessageGroupMode(boolean enabled, long groupConversationIdFilter){
    m_isEnabled = enabled;
    m_groupConversationIdFilter = groupConversationIdFilter;
  }
  
  public MessageGroupMode(boolean enabled, long groupConversationIdFilter, String groupSubject){
    m_isEnabled = enabled;
    m_groupConversationIdFilter = groupConversationIdFilter;
    m_groupConversationSubject = groupSubject;
	}
  
	public boolean isEnabled() {
		// The stored flag and the global preference must both be true. For example, a stored true
		// with grouping off in preferences returns false.
		return m_isEnabled & Preferences.isEmailGroupingEnabled();
	}
	
	public void setEnabled(boolean isEnabled){
		m_isEnabled = isEnabled;
	}
	
	public long getGroupConversationIdFilter() {
		return m_groupConversationIdFilter;
	}
	
	public void setGroupConversationIdFilter(long groupConversationIdFilter){
		m_groupConversationIdFilter  = groupConversationIdFilter;
	}
	
	public void setSubject(String groupSubject){
		m_groupConversationSubject = groupSubject;
	}
	
	public String getSubject(){
		return m_groupConversationSubject;
	}


  @Override
  public int describeContents() {
    return 0;
  }


  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Writes the raw stored flag, not the preference-combined isEnabled value, as int 1 or 0.
    out.writeInt(m_isEnabled ? 1 : 0);
    out.writeLong(m_groupConversationIdFilter);
    out.writeString(m_groupConversationSubject);
    
  }
  
  // Create content from the parcel
  public static final Parcelable.Creator<MessageGroupMode> CREATOR =
      new Parcelable.Creator<MessageGroupMode>() {
          public MessageGroupMode createFromParcel(Parcel in) {
              return new MessageGroupMode(in);
          }

          public MessageGroupMode[] newArray(int size) {
              return new MessageGroupMode[size];
          }
      };

  private MessageGroupMode(Parcel in){
    // Only an int equal to 1 restores true; order matches writeToParcel: int, long, string.
    m_isEnabled = in.readInt() == 1;
    m_groupConversationIdFilter = in.readLong();
    m_groupConversationSubject =  in.readString();
    
  }
}
