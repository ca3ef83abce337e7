/*
 * Presents an internal contact through the external interface and forwards its simple values.
 * Names become an array, the single email address becomes a one-element array, and prefixes and
 * suffixes become arrays of external wrappers.
 */
package com.valvoza.db.externalDbProxy;

import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IDataModelElement;
import com.valvoza.commons.externalDataModel.IContactEx;
import com.valvoza.commons.externalDataModel.IPrefixEx;
import com.valvoza.commons.externalDataModel.ISuffixEx;

public class ContactEx implements IContactEx, IDataModelExInternalFunctions {
    /**
     * A shared zero-length array used only to type toArray; an empty name list returns this same
     * array, which has no elements and so cannot be changed.
     */
    private static String[] emptyNames = new String[0];
    IContact contact;

    @Override
    public String getClientId() {
        return contact.getClientId();
    }

    public ContactEx(IContact implementor) {
        contact = implementor;
    }

    @Override
    public int getId() {
        return contact.getId();
    }

    @Override
    public String[] getNames() {
        return contact.getNames().toArray(emptyNames);
    }

    @Override
    public String[] getEmailAddresses() {
        // Always exactly one element, holding whatever the contact returns, even null.
        String[] array = { contact.getEmailAddress() };
        return array;
    }

    @Override
    public IPrefixEx[] getPrefixes() {
        return DBIntefaceCoverter.convertList(contact.getPrefixes(), PrefixEx.class);
    }

    @Override
    public ISuffixEx[] getSuffixes() {
        return DBIntefaceCoverter.convertList(contact.getSuffixes(), SuffixEx.class);
    }

    @Override
    public IDataModelElement getImplementor() {
        return contact;
    }

    @Override
    public boolean shouldHaveSuffixes() {
        return contact.shouldHaveSuffixes();
    }

    @Override
    public boolean isNameCertain() {
        return contact.isNameCertain();
    }

    @Override
    public boolean isEmailAddressCertain() {
        return contact.isEmailAddressCertain();
    }
}
