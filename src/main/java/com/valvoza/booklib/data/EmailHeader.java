package com.valvoza.booklib.data;

import com.valvoza.booklib.utils.HashUtils;
import com.valvoza.booklib.utils.UriUtils;
import com.valvoza.emailcommon.mail.Address;

import java.io.Serializable;

/**
 * This class is basically an extended value object - i.e. it attempts to do as less as possible - and in case it does -
 * it is more about self related computations of fields. Above all it holds data and nothing else
 * 
 */
public class EmailHeader implements Serializable {
  /**
   * Marks a header that did not come from the DB; dbId holds it until the header is saved and
   * reloaded.
   */
  public final static long              NOT_SAVED        = -1;

  private static final long             serialVersionUID = 1L;

  /**
   * Transient, so it is not serialized and reads back as 0 rather than NOT_SAVED after
   * deserialization. It is not part of equals or hashCode.
   */
  public final transient long           dbId;           // the serial id generated
                                                        // by the db and identifying
                                                        // the header, NOT_SAVED if
                                                        // not loaded from the DB

  public final long                     timestamp;

  public final long                     accountId;

  public final long                  mailboxId;

  public final String                   id;

  // Extracted headers
  public final String                   senderAddress;
  public final String                   subject;

  public final String                   headerHash;
  public final String                   uri;

  /**
   * constructs a {@link EmailHeader} object based on the given values, calculating the hash fields.
   * 
   * @param accountId
   * @param mailboxId
   * @param id
   * @param from
   * @param subject
   * @param timestamp
   */
  public EmailHeader(final long accountId, final long mailboxId, final String id, final String from, final String subject, final long timestamp) {
    this(NOT_SAVED, accountId, mailboxId, id, from, subject, timestamp);
  }

  /**
   * constructs a {@link EmailHeader} object based on the given values, calculating the hash fields.
   * 
   * @param dbId
   * @param accountId
   * @param mailboxId
   * @param id
   * @param from
   * @param subject
   * @param timestamp
   */
  public EmailHeader(final long dbId, final long accountId, final long mailboxId, final String id, final String from, final String subject, final long timestamp) {
    this.dbId = dbId;
    this.accountId = accountId;
    this.mailboxId = mailboxId;
    this.id = id;
    this.senderAddress = from;
    this.subject = subject;
    this.timestamp = timestamp;
    // Must run after the sender, subject, timestamp and account are assigned, since the hash reads
    // those fields.
    headerHash = calcHeaderHash();
    uri = UriUtils.getEmailUri(accountId, mailboxId, id);
  }

  /**
   * 
   * @return a hash of the account, sender, subject and timestamp by which 2 different headers can be compared
   *         (see {@link HashUtils} for details)
   */
  private String calcHeaderHash() {
    // Fields are joined as text, e.g. account 7, sender "a@b", subject "Hi", timestamp 1000 give
    // "7a@bHi1000". A null sender or subject appends "null". Id and mailbox are not part of the
    // hash.
    final String headerData = new StringBuilder().append(accountId).append(senderAddress).append(subject).append(timestamp).toString();
    return HashUtils.getHash(headerData);
  }

  /**
   * Uses the same fields as equals, dbId excluded, so an unsaved header and its loaded copy match.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) (accountId ^ (accountId >>> 32));
    result = prime * result + ((headerHash == null) ? 0 : headerHash.hashCode());
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    result = prime * result + (int) (mailboxId ^ (mailboxId >>> 32));
    result = prime * result + ((senderAddress == null) ? 0 : senderAddress.hashCode());
    result = prime * result + ((subject == null) ? 0 : subject.hashCode());
    result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
    result = prime * result + ((uri == null) ? 0 : uri.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    EmailHeader other = (EmailHeader) obj;
    if (accountId != other.accountId) {
      return false;
    }
    if (headerHash == null) {
      if (other.headerHash != null) {
        return false;
      }
    } else if (!headerHash.equals(other.headerHash)) {
      return false;
    }
    if (id == null) {
      if (other.id != null) {
        return false;
      }
    } else if (!id.equals(other.id)) {
      return false;
    }
    if (mailboxId != other.mailboxId) {
      return false;
    }
    if (senderAddress == null) {
      if (other.senderAddress != null) {
        return false;
      }
    } else if (!senderAddress.equals(other.senderAddress)) {
      return false;
    }
    if (subject == null) {
      if (other.subject != null) {
        return false;
      }
    } else if (!subject.equals(other.subject)) {
      return false;
    }
    if (timestamp != other.timestamp) {
      return false;
    }
    if (uri == null) {
      if (other.uri != null) {
        return false;
      }
    } else if (!uri.equals(other.uri)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {

    StringBuilder output = new StringBuilder();
    String NEW_LINE = "\n";

    output.append("booklib.data.EmailHeader: ").append(NEW_LINE);
    // Fields
    output.append("id: ").append(id).append(NEW_LINE);
    output.append("senderAddress: ").append(senderAddress).append(NEW_LINE);
    output.append("subject: ").append(subject).append(NEW_LINE);
    output.append("timestamp: ").append(timestamp).append(NEW_LINE);
    output.append("headerHash: ").append(headerHash).append(NEW_LINE);
    output.append("accountId: ").append(accountId).append(NEW_LINE);
    output.append("mailboxId: ").append(mailboxId).append(NEW_LINE);
    output.append("uri: ").append(uri).append(NEW_LINE);

    return output.toString();
  }

  /**
   * Returns only the bare address of the first parsed sender, or "" when the string yields no
   * address.
   */
  public static String getFrom(String from) {
    Address[] addresses = Address.parse(from);
    if ((addresses == null) || (addresses.length == 0)) {
      return "";
    }
    // assuming there is only 1 sender
    return addresses[0].getAddress();
  }

}
