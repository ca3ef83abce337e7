/*
 * Holds one attachment as a file name, a MIME type and the payload, which is Base64-encoded once
 * at construction; only the encoded text is kept.
 */
package com.uservoice.uservoicesdk.model;

import android.util.Base64;

public class TicketAttachment
{
  private String dataBase64 = null;
  private String contentType = null;
  private String name = null;
  
  public TicketAttachment(String filename, String mimeType, byte[] imageData)
  {
  	contentType = mimeType;
  	name = filename;
  	// Base64.DEFAULT breaks the output into lines with newline characters.
  	dataBase64 = Base64.encodeToString(imageData, Base64.DEFAULT);
  }
  
  protected String getDataBase64()
  {
    return this.dataBase64;
  }

  public String getContentType()
  {
    return this.contentType;
  }

  public String getName()
  {
    return this.name;
  }
}
