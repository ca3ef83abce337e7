package com.valvoza.contentParsing;

import com.valvoza.commons.utils.ContactData;

import java.util.ArrayList;
import java.util.List;

/**
 * What a header says about the message that follows it. Fields a header does not give stay null,
 * and recipient lists it does not give stay empty.
 */
public class NewAMMetaData {
  public ContactData from;
  public List<ContactData> to = new ArrayList<ContactData>();
  public List<ContactData> cc = new ArrayList<ContactData>();
  public List<ContactData> replyTo = new ArrayList<ContactData>();
  public String subject;
  public String date;
  public String importance;
  public String sensitivity;

  @Override
  public String toString() {
    return "NewAMMetaData [from=" + from + ", to=" + to + ", cc=" + cc + ", replyTo=" + replyTo + ", subject=" + subject
        + ", date=" + date + ", importance=" + importance + ", sensitivity=" + sensitivity + "]";
  }
}
