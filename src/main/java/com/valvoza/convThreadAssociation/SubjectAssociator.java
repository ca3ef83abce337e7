/*
 * Offers conversation roots as possible ancestors of an email when the conversation's subject is
 * compatible with the email's. Candidates are fetched by the stripped subject, then each is
 * checked against the unstripped searchable subject with the subject utility's areCompatible. Both
 * digest methods return false, so this class contributes only through getPossibleAncestorMessages.
 */
package com.valvoza.convThreadAssociation;

import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.dataModel.IConversation;
import com.valvoza.commons.dataModel.IEmail;
import com.valvoza.commons.interfaces.IDBProxyWrapper;
import com.valvoza.commons.utils.ListUtil;
import com.valvoza.pceUtils.IConvThreadAssociator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class SubjectAssociator implements IConvThreadAssociator {


	private static final Logger logger = Logger.getLogger(SubjectAssociator.class);
	/**
	 * Separate logger category, prefixed with userdata, for log lines that contain subject text.
	 */
	private static final Logger dataLogger =  Logger.getLogger("userdata." + logger.getName());
	IDBProxyWrapper dbProxyWrapper;
	AssociationSetter associationSetter;

	/**
	 * Compares the email's unstripped subject with the candidate conversation's subject through
	 * the DB proxy's subject utility.
	 */
	private boolean isSubjectMatch(IEmail email, String subject, IConversation candidate) {
		String candidateSubj = candidate.getSubject();
		
		LogMF.debug(logger, "Checking conversation candidate id [{0}], by subject.", candidate.getId());
		
		if (dbProxyWrapper.getDBProxy().getEmailSubjectUtil().areCompatible(subject, 
				candidateSubj)) {
			LogMF.debug(logger, "Conversation match found for email id [{0}], emailHash [{1}], according to subject. Conversation id [{2}].", 
					email.getId(), email.getEmailMetadata().getEmailHash(), candidate.getId());
			return true;
			
		}
		/**
		 * No match
		 */
		return false;
	}


	@Override
	public boolean digest(IAtomicMessage message) {
		return false;
	}


	@Override
	public boolean digest(IEmail email) {
		return false;
	}


	public void setDbProxyWrapper(IDBProxyWrapper dbProxyWrapper) {
		this.dbProxyWrapper = dbProxyWrapper;
	}


	public void setAssociationSetter(AssociationSetter associationSetter) {
		this.associationSetter = associationSetter;
	}


	/**
	 * The database lookup uses the stripped subject, while the match test uses the unstripped one.
	 * Roots are gathered in a set, so conversations sharing a root count once. No candidates gives
	 * an empty set.
	 */
	@Override
	public Collection<IAtomicMessage> getPossibleAncestorMessages(IEmail email) {
		String subject = email.getSearchableSubject();
		
		//email's subject, stripped for comparison
		String strippedSubject = dbProxyWrapper.getDBProxy().getEmailSubjectUtil().stripSubjectForComparison(subject);
		LogMF.debug(dataLogger, "Digesting email id [{0}], emailHash [{1}], subject [{2}], stripped subject [{3}]", email.getId(), email.getEmailMetadata().getEmailHash(), subject, strippedSubject );
		List<IConversation> candidates = dbProxyWrapper.getDBProxy().getConversationsBySubject(strippedSubject);
		if (ListUtil.isEmpty(candidates)) {
			return Collections.emptySet();
		}

		Set<IAtomicMessage> possibleAncestors = new HashSet<>();
		for (IConversation candidate : candidates) {
			if (isSubjectMatch(email, subject, candidate)) {
				possibleAncestors.add(candidate.getRoot());
			}
		}
		LogMF.debug(logger, "Found {0} subject ancestor candidates.", possibleAncestors.size());
		
		return possibleAncestors;
	}


}
