/*
 * Validates parsed contacts and merges contacts that appear twice, using the database proxy
 * reached through the wrapper given to setDbProxyWrapper, which must be set before any path that
 * queries it. mergeContactList pairs each original with at most one duplicate via compareContacts
 * (equal ids or overlapping database matches), merges the pair's ContactData field by field, and
 * uses chooseBestContact to pick the stored contact for the merged data. Duplicates left unpaired
 * are appended at the end.
 */
package com.valvoza.contentParsing.ParsingUtils;

import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.utils.ContactData;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.commons.utils.SpecificContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Contact utilities required for both parsers and identifiers 
 *
 */
public class ContactParserUtils {

	private static final Logger log = Logger
			.getLogger(ContactParserUtils.class);
	private static final Logger userDataLog = Logger
			.getLogger("userdata." + log.getName());

	/**
	 * Set only through setDbProxyWrapper; every database lookup in this class goes through it.
	 */
	IDBProxyWrapper dbProxyWrapper;
	
	/**
	 * Uses Contact Resolution mechanism combined with DB knowledge to check the connection's
	 * validity
	 */
	public boolean checkContactValidity(ContactData contactData) {
		// Null fails at once; a non-empty address is enough; a name-only contact passes only when
		// the database finds, and updates, a matching contact.
		if (contactData == null) {
			return false;
		}

		if (!StringUtils.isEmpty(contactData.getEmailAddress())) {
			return true;
		} else {
			return dbProxyWrapper.getDBProxy().getAndUpdateContactByContactData(contactData) != null;
		}
	}
	
	public ContactData mergeContactData(ContactData original, ContactData duplicate) {
			
		if (original == null) {
			return duplicate;
		}
		if (duplicate == null) {
			return original;
		} 
		
		String emailAddress = original.getEmailAddress();
		if (StringUtils.isBlank(emailAddress)) {
			emailAddress = duplicate.getEmailAddress();
		}
		String name = original.getName();
		if (StringUtils.isBlank(name)) {
			name = duplicate.getName();
		}
		String clientId = original.getClientId();
		if (StringUtils.isBlank(clientId)) {
			clientId = duplicate.getClientId();
		}
		return new ContactData(name, emailAddress, clientId) ;
	}
	
	/**
	 * When either list is empty, the other is converted with toSpecificContacts, so on that
	 * shortcut entries that are not SpecificContact are dropped instead of wrapped.
	 */
	public List<SpecificContact> mergeContactList(List<IContact> originalList, List<IContact> duplicateList) {
		
		// If one is empty, we will just return the other.
		if (ListUtil.isEmpty(originalList)) {
			return toSpecificContacts(duplicateList);
		} else if (ListUtil.isEmpty(duplicateList)) {
			return toSpecificContacts(originalList);
		}
		
		// Ids of duplicates already paired; each duplicate is consumed once and is skipped by the
		// final pass.
		List<Integer> duplicateIdsList = new ArrayList<Integer>();
		List<SpecificContact> res = new ArrayList<SpecificContact>();
		
		for (int i=0; i<originalList.size(); i++) {
			IContact originalContact = originalList.get(i);
			if (originalContact instanceof SpecificContact) {
				// Look for duplicates:
				SpecificContact specificOriginal = (SpecificContact) originalContact;
				boolean foundDuplicate = false;
				IContact duplicateContact = null;
				// The first unconsumed duplicate accepted by compareContacts wins; later matches
				// are ignored.
				for (Integer indexOfDuplicate = 0; indexOfDuplicate < duplicateList.size(); indexOfDuplicate++) {
					duplicateContact = duplicateList.get(indexOfDuplicate);
					if (duplicateIdsList.contains(duplicateContact.getId())) {
						continue; // allready handled this duplicate.
					}
					if (compareContacts(originalContact,duplicateContact)) {
						foundDuplicate = true;
						duplicateIdsList.add(duplicateContact.getId());
						break;
					}
				}
				if (!foundDuplicate) {
					res.add(specificOriginal);
				} else {
					// A plain duplicate carries no ContactData to merge, so the original is kept
					// as is while the duplicate still counts as consumed.
					if (!(duplicateContact instanceof SpecificContact)) {
						res.add(specificOriginal);
						continue;
					}
					SpecificContact specificDuplicate = (SpecificContact) duplicateContact;
					ContactData originalContactData = specificOriginal.getContactData();
					ContactData mergedContactData = mergeContactData(originalContactData, specificDuplicate.getContactData());
					// If merging added nothing to the original's data, the original is kept and no
					// database query is made.
					if (originalContactData != null && originalContactData.equals(mergedContactData)) {
						// there is nicer data on the original contact data, no need to replace it.
						res.add(specificOriginal);
						continue;
					}
					Collection<IContact> newChosenContact = dbProxyWrapper.getDBProxy().getContactsByContactData(mergedContactData);
					res.add(chooseBestContact(newChosenContact, specificOriginal, mergedContactData));
				}
					
			} else {
				// A plain original whose id was already consumed as a duplicate is dropped;
				// otherwise it is wrapped with only its client id.
				boolean foundDuplicate = duplicateIdsList.contains(originalContact.getId());
				if (!foundDuplicate) {
					res.add(new SpecificContact(originalContact, new ContactData(null, null, originalContact.getClientId())));
				}
			}
		}
		
		// Now add all that is missing from the duplicate list. Note that anything that was duplicate
		// is skipped here.
		for (IContact duplicateContact : duplicateList) {
			// Remaining duplicates are added in list order, plain ones wrapped with their client
			// id.
			if (duplicateIdsList.contains(duplicateContact.getId())) {
				continue;
			}
			if (!(duplicateContact instanceof SpecificContact)) {
				res.add(new SpecificContact(duplicateContact, new ContactData(null, null, duplicateContact.getClientId())));
			} else {
				res.add((SpecificContact)duplicateContact);
			}
		}
		
		return res;
	}
	
	/**
	 * No candidates keeps the original's contact; one candidate is taken as is; otherwise a
	 * candidate with the original's id wins, else the one with the fewest names, keeping the
	 * earlier on ties.
	 */
	private SpecificContact chooseBestContact(Collection<IContact> possibleContacts, SpecificContact originalContactData, ContactData wantedContactData) {
		
		if (ListUtil.isEmpty(possibleContacts)) {
			return new SpecificContact(originalContactData, wantedContactData);
		}
		
		if (possibleContacts.size()==1) {
			return new SpecificContact(possibleContacts.iterator().next(), wantedContactData);
		}
		
		IContact bestFoundContact = null;
		for (IContact possibleContact : possibleContacts) {
			if (possibleContact.getId() == originalContactData.getId()) {
				return new SpecificContact(possibleContact, wantedContactData);
			}
			if (bestFoundContact == null) {
				bestFoundContact = possibleContact;
			} else {
				if (bestFoundContact.getNames().size() > possibleContact.getNames().size()) {
					bestFoundContact = possibleContact; 
				}
			}
		}
		return new SpecificContact(bestFoundContact, wantedContactData);
	}

	private List<SpecificContact> toSpecificContacts(List<IContact> list) {
		if (ListUtil.isEmpty(list)) {
			return Collections.emptyList();
		}
		List<SpecificContact> res = new ArrayList<SpecificContact>();
		for (int i=0; i<list.size(); i++) {
			IContact contact = list.get(i);
			if (contact instanceof SpecificContact) {
				res.add((SpecificContact) contact);
			}
		}
		return res;
	}

	public boolean compareContacts(IContact contact1, IContact contact2) {
		// Contacts match when ids are equal or their sets of possible stored contacts share at
		// least one element.
		if (contact1.getId() == contact2.getId()) {
			return true;
		} else {
			Collection<IContact> possibleContacts1 = getPossibleContacts(contact1);
			Collection<IContact> possibleContacts2 = getPossibleContacts(contact2);
			return !Collections.disjoint(possibleContacts1,possibleContacts2);
		}
	}

	private Collection<IContact> getPossibleContacts(IContact contact) {
		// A SpecificContact resolves to its database matches, falling back to itself when the
		// lookup returns none.
		if (! (contact instanceof SpecificContact)) {
			// If not a specific contact, the contact could not be changed, so this is the only possibility
			return Collections.singleton(contact);
		}
		SpecificContact specificContact = (SpecificContact) contact;
		ContactData contactData = specificContact.getContactData();
		Collection<IContact> matchingContacts = dbProxyWrapper.getDBProxy().getContactsByContactData(contactData);
		if (!ListUtil.isEmpty(matchingContacts)) {
			return matchingContacts;
		} else {
			// The general log gets only the contact id; the full contact data goes to the userdata
			// log.
			LogMF.warn(log, "When searching for matching contacts for given contact {0}, failed. See private log for more info", contact.getId(), contactData);
			LogMF.warn(userDataLog, "When searching for matching contacts for given contact {0}, failed. ContactData: {1}.", contact, contactData);
			return Collections.singleton(contact);
		}
	}


	public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
		this.dbProxyWrapper = dbProxyWrapper;
	}

}
