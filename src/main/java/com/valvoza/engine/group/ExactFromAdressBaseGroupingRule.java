/*
 * Groups mail by one exact sender address. A message belongs when that address appears in its From
 * header. A sent message counts when the address appears in To, Cc or Bcc. A forward counts when
 * the second atomic message of a digested email came from it. The address yields the group hash,
 * while the sender's personal name, or the address when the name is empty, yields the display name
 * and subject. getGroupType and the other remaining IGroupingRule methods come from subclasses.
 */
package com.valvoza.engine.group;

import android.content.Context;

import com.google.common.base.Strings;
import com.valvoza.commons.externalDataModel.IAtomicMessageEx;
import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.emailcommon.mail.Address;
import com.valvoza.emailcommon.provider.EmailContent.Message;
import com.valvoza.engine.R;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class ExactFromAdressBaseGroupingRule implements IGroupingRule {
// how many messages must be analyzed without other indications so it would be a candidate for group
  private static final int MINIMAL_NUMBER_OF_MESSAGES_FOR_GENERAL_GROUPING=10;
  // how many messages must be analyzed without other indications so it would be a candidate for group (out of 4 Ignore mails)
  private static final int MINIMAL_NUMBER_OF_MESSAGES_FOR_COMMERTIAL_GROUPING=4;
  private static final String GROUP_CONVERSATION_UNIQUE_PATTERN = "%s_Email_Group_identifier";
  private static final String GROUP_CONVERSATION_DISPLAYED_NAME_PATTERN = "%s";
  /**
   * The zero-length array only gives toArray the element type; toArray returns a new array sized
   * to the list.
   */
  private static final Address[] emptyAdressArr=new Address[0];
  protected Address mFromAdress;

  public ExactFromAdressBaseGroupingRule(Address fromAdress) {
    mFromAdress=fromAdress;
  }

  private String getAddress() {
    return mFromAdress.getAddress();
  }

  private String getName(){
    String name=mFromAdress.getPersonal();
    if (Strings.isNullOrEmpty(name)){
      return getAddress();
    } else {
      return name;
    }

  }

  @Override
  public String getGroupHash() {
    String fromAdress=getAddress();
    if (Strings.isNullOrEmpty(fromAdress)){
      return fromAdress;
    } else {
      return String.format(GROUP_CONVERSATION_UNIQUE_PATTERN,
          getAddress());
    }
  }

  private boolean isListContainingGroupAddress(Address[] adressList){
    for (Address address : adressList) {
      if (getAddress().compareToIgnoreCase(address.getAddress())==0){
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isPartOfTheGroup(Message message, IEmailEx emailEx,
      IConversationEx conversationEx) {
    return isListContainingGroupAddress(Address.unpack(message.mFrom));
  }

  @Override
  public boolean isSentToGroup(Message message, IEmailEx emailEx,
      IConversationEx conversationEx) {
    if (isListContainingGroupAddress(Address.unpack((message.mTo)))){
      return true;
    }
    if (isListContainingGroupAddress(Address.unpack((message.mCc)))){
      return true;
    }
    if (isListContainingGroupAddress(Address.unpack((message.mBcc)))){
      return true;
    }
    return false;
  }

  @Override
  public boolean isForwardFromGroup(Message message, IEmailEx emailEx,
      IConversationEx conversationEx) {
    if (emailEx!=null && emailEx.getMessageCount()>1){ // forward msg
      // Index 1 is the second atomic message, the forwarded one. Each of its From strings may
      // parse into several addresses, and all of them are checked.
      IAtomicMessageEx secondAM=emailEx.getMessageAtIndex(1);
      if (secondAM!=null && secondAM.getFrom()!=null){
        String[] adressesStr = secondAM.getFrom().getEmailAddresses();
        ArrayList<Address> adresses=new ArrayList<Address>();
        for (String string : adressesStr) {
          adresses.addAll(Arrays.asList(Address.parse(string)));
        }
        if(isListContainingGroupAddress(adresses.toArray(emptyAdressArr))){
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public String getGroupDisplyName() {
    String fromName = getName();
    if (Strings.isNullOrEmpty(fromName)) {
      return fromName;
    } else {
      return String.format(GROUP_CONVERSATION_DISPLAYED_NAME_PATTERN, fromName);
    }
  }

  @Override
  public String getGroupSubject(Context context) {
    String fromName = getName();
    if (Strings.isNullOrEmpty(fromName)) {
      return fromName;
    } else {
      // The prefix resource is used as a format string with the name as its argument.
      return String.format(context.getString(R.string.groups_subject_prefix), fromName);
    }
  }
  
  @Override
  public String getGroupFromList() {
    return mFromAdress.toHeader();
  }
  
  @Override
  public boolean isDisplayGroup(GroupStatistics groupStatistics) {
    if (this.getGroupType()==GroupType.Preset){
      // no minimal conditions for this group type
      return true;
    }
    // Non-preset groups show after 10 messages in total, or after 4 that are complex, too big or
    // ignored. For example, a total of 6 with complex 1, too big 0 and ignore 3 sums to 4, so the
    // group shows.
    if(groupStatistics.mTotalCount >= MINIMAL_NUMBER_OF_MESSAGES_FOR_GENERAL_GROUPING || 
        (groupStatistics.mComplexCount + groupStatistics.mTooBigCount + groupStatistics.mIgnoreCount >= 
        MINIMAL_NUMBER_OF_MESSAGES_FOR_COMMERTIAL_GROUPING)){
      return true;
    } else {
      return false;
    }
  }

}
