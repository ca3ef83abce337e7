/*
 * Presents an IContact whose name or email address can be replaced by a ContactData, when that
 * data holds a non-empty value for the field. The underlying contact is loaded from the database
 * proxy by initContact only when it is first needed, and refresh drops it so the next access
 * reloads it. When built from a ready contact there is no proxy, so that contact is kept for good.
 * All other getters and every setter go to the underlying contact.
 */
package com.valvoza.commons.utils;

import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IDaoHandler;
import com.valvoza.commons.dataModel.IPrefix;
import com.valvoza.commons.dataModel.ISuffix;
import com.valvoza.commons.interfaces.IInternalDBProxy;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Selects a specific data from the contact.
 */
public class SpecificContact implements IContact {

    private static final Logger _log = Logger.getLogger(SpecificContact.class);

    /**
     * Comes from the constructor argument or from the given contact. getId returns it without
     * loading anything.
     */
    private final Integer _contactId;

    private final IInternalDBProxy _dbProxy;

    /**
     * Null until initContact loads it. It is not final because refresh clears it.
     */
    private IContact _contact;
    private final ContactData _specificData;

    /**
     * Stores no contact; the first access that needs one queries dbProxy with contactId.
     */
    public SpecificContact(IInternalDBProxy dbProxy, Integer contactId, ContactData specificData) {
        _dbProxy = dbProxy;
        _contactId = contactId;
        _contact = null;
        _specificData = specificData;
    }

    /**
     * There is no proxy here, so refresh() keeps the given contact, which cannot be reloaded.
     */
    public SpecificContact(IContact contact, ContactData specificData) {
        if (contact == null) {
            // A null contact gives the id 0, and since there is no proxy, _contact stays null.
            _contactId = 0;
        } else {
            _contactId = contact.getId();
        }
        _dbProxy = null;
        _contact = contact;
        _specificData = specificData;
    }

    /**
     * Can return null, either when the proxy finds no contact or when the wrapper was built with a
     * null contact.
     */
    public IContact getOriginalContact() {
        initContact();
        return _contact;
    }

    @Override
    public List<String> getNames() {
        // A certain name is returned as a one-element list without touching the database.
        if (isNameCertain()) {
            return Collections.singletonList(_specificData.getName());
        }
        initContact();

        // With no contact, this returns null, not an empty list.
        if (_contact == null) {
            return null;
        }
        return _contact.getNames();
    }

    /**
     * Loads only when a proxy exists and nothing is cached. If the proxy returns null, the next
     * call asks it again.
     */
    private void initContact() {
        if (_dbProxy == null) {
            return;
        }
        if (_contact == null) {
            _contact = _dbProxy.getContact(_contactId);
        }
    }

    @Override
    public String getEmailAddress() {
        if (isEmailAddressCertain()) {
            return _specificData.getEmailAddress();
        }
        initContact();

        if (_contact == null) {
            return null;
        }
        return _contact.getEmailAddress();
    }

    @Override
    public void setDaoHandler(IDaoHandler<?> daoHandler) {
        // Not relevant here
    }

    /**
     * Like the other delegating methods below, this needs a loaded contact; a null contact raises
     * NullPointerException.
     */
    @Override
    public List<IPrefix> getPrefixes() {
        initContact();
        return _contact.getPrefixes();
    }

    @Override
    public List<ISuffix> getSuffixes() {
        initContact();
        return _contact.getSuffixes();
    }

    @Override
    public int getId() {
        return _contactId;
    }

    @Override
    public void refresh() {
        // The next access reloads the contact when a proxy exists; otherwise the contact is kept.
        if (_dbProxy != null) {
            // Only cleared when a proxy can reload it; otherwise the given contact would be lost
            // for good.
            _contact = null;
        }
        return;
    }

    @Override
    public long getUpdatedToTime() {
        initContact();
        return _contact.getUpdatedToTime();
    }

    @Override
    public String getClientId() {
        initContact();
        return _contact.getClientId();
    }

    @Override
    public boolean shouldHaveSuffixes() {
        initContact();
        return _contact.shouldHaveSuffixes();
    }

    /**
     * Writes go to the underlying contact, not to _specificData, so while the name is certain,
     * getNames still returns the specific name.
     */
    @Override
    public void setNames(List<String> names) {
        initContact();
        _contact.setNames(names);
    }

    @Override
    public void setEmailAddress(String emailAddress) {
        initContact();
        _contact.setEmailAddress(emailAddress);
    }

    @Override
    public void setPrefixes(List<IPrefix> prefixes) {
        initContact();
        _contact.setPrefixes(prefixes);
    }

    @Override
    public void setSuffixes(List<ISuffix> suffixes) {
        initContact();
        _contact.setSuffixes(suffixes);
    }

    @Override
    public void setUpdatedToTime(long updatedToTime) {
        initContact();
        _contact.setUpdatedToTime(updatedToTime);
    }

    @Override
    public void setClientId(String clientId) {
        initContact();
        _contact.setClientId(clientId);
    }

    @Override
    public void setShouldHaveSuffixes(boolean shouldHaveSuffixes) {
        initContact();
        _contact.setShouldHaveSuffixes(shouldHaveSuffixes);
    }

    public ContactData getContactData() {
        return _specificData;
    }

    @Override
    public String toString() {
        return "SpecificContact [_contactId=" + _contactId + ", _specificData=" + _specificData + "]";
    }

    @Override
    public boolean isNameCertain() {
        // A null ContactData, or a null or empty name, gives false, and the name then comes from
        // the underlying contact.
        return (_specificData != null && !StringUtils.isEmpty(_specificData.getName()));
    }

    @Override
    public boolean isEmailAddressCertain() {
        return (_specificData != null && !StringUtils.isEmpty(_specificData.getEmailAddress()));
    }
}
