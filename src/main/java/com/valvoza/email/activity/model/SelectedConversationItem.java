package com.valvoza.email.activity.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valvoza.emailcommon.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Description of the selected item in the conversation list fragment. 
 *
 */
public final class SelectedConversationItem implements Parcelable{
  
  private static Logger LOG = Logger.getLogger(SelectedConversationItem.class);
  
  //the ID of the selected conversation
  private long m_conversationId;
  // The account id of the selected conversation
  private long m_accountId;
  //does this selected conversation related account supports archive features  
  private boolean m_isAccountSupportArchive;
  //the type of the conversation
  private int m_convType;
  
  
  /**
   * The archive flag is looked up once here through the context, and the context is not kept.
   * Later account changes are not reflected in this item.
   */
  public SelectedConversationItem(Context context, long convId, long accountId, int type){
    m_conversationId = convId;
    m_accountId = accountId;
    m_isAccountSupportArchive = Utility.shouldArchiveInsteadOfDelete(context,  accountId);
    m_convType = type;
  }


  public long getConversationId() {
    return m_conversationId;
  }


  public long getAccountId() {
    return m_accountId;
  }


  public boolean isAccountSupportArchive() {
    return m_isAccountSupportArchive;
  }
  
  public int getConversationType() {
  	return m_convType;
  }
  
  
  @Override
  public int describeContents() {
    return 0;
  }


  /**
   * Carries the cached archive flag, so reading it back needs no Context. Write order must match
   * the Parcel constructor.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeLong(m_conversationId);
    out.writeLong(m_accountId);
    out.writeByte((byte)(m_isAccountSupportArchive ? 1 : 0));
    out.writeInt(m_convType);    
  }
  
  // Create content from the parcel
  public static final Parcelable.Creator<SelectedConversationItem> CREATOR =
      new Parcelable.Creator<SelectedConversationItem>() {
          public SelectedConversationItem createFromParcel(Parcel in) {
              return new SelectedConversationItem(in);
          }

          public SelectedConversationItem[] newArray(int size) {
              return new SelectedConversationItem[size];
          }
      };

  private SelectedConversationItem(Parcel in){
    m_conversationId = in.readLong();
    m_accountId = in.readLong();
    m_isAccountSupportArchive = (in.readByte() == 1) ? true : false;
    m_convType = in.readInt();
  }

  
  /**
   * Given params will produce a map from the conversation Id to the selected conversation item. 
   * @param context not stored
   * @param accountId
   * @param convarsationIds
   * @return
   */
  public static Map<Long, SelectedConversationItem> toMap(Context context, long accountId, long[] convarsationIds, int[] conversationTypes){
    // Null ids yield an empty map, and conversationTypes is not read at all.
    if (convarsationIds == null){
      return new HashMap<Long, SelectedConversationItem>(0);
    }
    
    if (LOG.isDebugEnabled()){
      LOG.debug("toMap() - start convert selcted conversations ids to map");
    }
    
    Map<Long, SelectedConversationItem> items = new HashMap<Long, SelectedConversationItem>(convarsationIds.length);
    
    // conversationTypes is read at the same index as the ids, so it must be at least as long. A
    // duplicate id overwrites the earlier entry, so the map can hold fewer items than the input.
    for (int i = 0; i < convarsationIds.length; i++){      
      items.put(convarsationIds[i], new SelectedConversationItem(context, convarsationIds[i], accountId, conversationTypes[i]));
    }
    
    return items;
    
  }
  
  /**
   * Will produce array from the given map 
   * @param items - may be null, then an empty list is returned
   * @return
   */
  public static ArrayList<SelectedConversationItem> toArray(Map<Long, SelectedConversationItem> items){
    if (items == null){
      return new ArrayList<SelectedConversationItem>(0);
    }
    
    // Null input yields an empty list rather than null.
    if (LOG.isDebugEnabled()){
      LOG.debug("toArray() - start convert selcted conversations map to array");
    }
    
    // Element order follows the map's key iteration. For a HashMap built by toMap, this need not
    // match the order of the original ids. A key mapped to null adds a null element.
    ArrayList<SelectedConversationItem> arrayList = new ArrayList<SelectedConversationItem>(items.size());
    Set<Long> keys = items.keySet();
    
    for (long key : keys){      
      arrayList.add(items.get(key));
    }
    
    return arrayList;
    
  }
}
