package com.valvoza.ui.photomanager.model;

import android.net.Uri;

/**
 * A contact found for a sender address: the uri of the contact.
 */
public class ContactInfo {

    public final Uri contactUri;

    public ContactInfo(Uri contactUri) {
        this.contactUri = contactUri;
    }
}
