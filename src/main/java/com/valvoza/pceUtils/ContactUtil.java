/*
 * Fills in missing email addresses on the contacts of a conversation's messages by looking up
 * same-named contacts in the database. optimizeContacts walks every message and replaces the
 * sender and the entries of the to and cc lists. Contacts that already have an address are left
 * untouched. The database is reached through a wrapper, so setDbProxyWrapper must be called first.
 */
package com.valvoza.pceUtils;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IContact;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.utils.ListUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ContactUtil {
	private static final Logger logger = Logger.getLogger(ContactUtil.class);
	
	IDBProxyWrapper dbProxyWrapper;
	
	/**
	 * Replaces the from, to and cc contacts of the conversation's messages that have no email
	 * address with same-named contacts that have one. A null conversation is left as it is.
	 */
	public void optimizeContacts(IConversation conversation) {
		if (conversation == null) {
			return;
		}
		for (IAtomicMessage message : conversation.getMessages()) {
			IContact from = message.getFrom();
			IContact optimizedFrom = (from == null) ? null : findContactWithEmailByName(from);
			if (optimizedFrom != null) {
				message.setFrom(optimizedFrom);
			}
			List<IContact> to = message.getTo();
			if (!ListUtil.isEmpty(to) && replaceWithOptimizedContacts(to)) {
				message.setTo(to);
			}
			List<IContact> cc = message.getCc();
			if (!ListUtil.isEmpty(cc) && replaceWithOptimizedContacts(cc)) {
				message.setCc(cc);
			}
		}
	}
	
	/**
	 * Changes the list in place and returns true when at least one contact was swapped. Replaced
	 * contacts are removed first and their substitutes appended at the end, so for [A, B, C] where
	 * only B is replaced, the list becomes [A, C, B'].
	 */
	private boolean replaceWithOptimizedContacts(List<IContact> contacts) {
		List<IContact> forReplace = new ArrayList<IContact>(contacts.size());
		List<IContact> forAdding = new ArrayList<IContact>(contacts.size());
		
		for (IContact contact : contacts) {
			IContact optimized = findContactWithEmailByName(contact);
			if (optimized == null) 
				continue;
			forReplace.add(contact);
			forAdding.add(optimized);
		}
		
		for (IContact remove : forReplace) {
			contacts.remove(remove);
		}
		for (IContact add : forAdding) {
			contacts.add(add);
		}
		return forReplace.size() > 0;
	}
	
	/**
	 * Returns null when the contact already has an address or when no match is found. Otherwise it
	 * returns the first match with a non-empty address, trying names in the contact's order and
	 * matches in the order the database returns them.
	 */
	private IContact findContactWithEmailByName(IContact contact) {
		if (!StringUtils.isEmpty(contact.getEmailAddress()))
			return null;
		for (String name : contact.getNames()) {
			List<IContact> byName = dbProxyWrapper.getDBProxy().getContactsByName(name);
			for (IContact contactWithMatchingName : byName) {
				if (!StringUtils.isEmpty(contactWithMatchingName.getEmailAddress())) {
					return contactWithMatchingName;
				}
			}
		}
		return null;
	}

	public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
		this.dbProxyWrapper = dbProxyWrapper;
	}
}
