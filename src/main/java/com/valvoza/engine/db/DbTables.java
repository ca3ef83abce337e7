/*
 * Holds one fixed list of the 22 persistence classes from the database proxy package and hands it
 * out through a static getter. The list is built once when the class loads and does not change
 * afterwards unless a caller writes into it.
 */
package com.valvoza.engine.db;

import com.valvoza.db.dbProxy.Addition;
import com.valvoza.db.dbProxy.AtomicMessage;
import com.valvoza.db.dbProxy.AtomicMessageHtmlDataWrapper;
import com.valvoza.db.dbProxy.AtomicMessageMetaData;
import com.valvoza.db.dbProxy.AtomicMessageToReferenceMapping;
import com.valvoza.db.dbProxy.ClientIdToContactIdMapping;
import com.valvoza.db.dbProxy.ClientIdToEmailMapping;
import com.valvoza.db.dbProxy.Contact;
import com.valvoza.db.dbProxy.ContactToContactNameMapping;
import com.valvoza.db.dbProxy.ContactToEmailAddressMapping;
import com.valvoza.db.dbProxy.Conversation;
import com.valvoza.db.dbProxy.ConversationStructure;
import com.valvoza.db.dbProxy.ConversationToSubjectMapping;
import com.valvoza.db.dbProxy.Email;
import com.valvoza.db.dbProxy.EmailMetadata;
import com.valvoza.db.dbProxy.EmailSuffixContext;
import com.valvoza.db.dbProxy.EmailToReferenceMapping;
import com.valvoza.db.dbProxy.EngineState;
import com.valvoza.db.dbProxy.EngineUser;
import com.valvoza.db.dbProxy.ExternalObject;
import com.valvoza.db.dbProxy.Intext;
import com.valvoza.db.dbProxy.ParsingDataContentDBWrapper;

/**
 * List all or tables that client try to get
 * 
 */
public class DbTables {

	/**
	 * A single shared array, built once when the class is initialized and kept in this fixed
	 * order.
	 */
	private final static Class<?>[] classes= new Class<?>[] { Addition.class, AtomicMessage.class,
			AtomicMessageHtmlDataWrapper.class, AtomicMessageMetaData.class,
			AtomicMessageToReferenceMapping.class, ContactToEmailAddressMapping.class,
			ContactToContactNameMapping.class, ClientIdToContactIdMapping.class,
			ParsingDataContentDBWrapper.class, Email.class, EmailMetadata.class,
			EmailToReferenceMapping.class, Conversation.class, ConversationToSubjectMapping.class,
			Contact.class, EmailSuffixContext.class, ExternalObject.class, Intext.class,
			EngineState.class, ClientIdToEmailMapping.class, ConversationStructure.class,
			EngineUser.class };
	
	/**
	 * Returns the shared array itself rather than a copy, so callers must not write into it or
	 * every later caller will see the change.
	 */
	public static Class<?>[] getTablesClasses() {
		return classes;
	}
}
