package com.valvoza.contentParsing.ParsingUtils;

import com.valvoza.commons.utils.ContactData;
import com.valvoza.commons.utils.Pair;
import com.valvoza.commons.utils.statistics.StateCounterUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class ContactParser 
{
	private static final Logger log = Logger.getLogger(ContactParser.class);
	private static final Logger userDataLog = Logger.getLogger("userdata." + log.getName());

	/**
	 * Matches dot-separated runs of letters, digits, underscore and hyphen on both sides of one
	 * "@", with a final label of at least two letters. Any other character, such as "+", fails the
	 * match.
	 */
	private static Pattern emailPattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*" +
														"@[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
	
	private static String mailtoPrefix = "mailto:"; 
	
	private static String listSeparator = ";"; 
	
	private static String commaSeparator = ",";
	
	private static String hyperlinkPrefix = "HYPERLINK \"mailto:";
	private static String quote = "\"";
	private static String quoteSpaceNewline = "\" \n";
	private static String quoteSpaceEscapedNewline = "\" \\n";
	private static String quoteNewline = "\"\n";
	private static String quoteEscapedNewline = "\"\\n";
	
	private static String[] trashSuffixes = new String[] {quoteEscapedNewline, quoteNewline, quoteSpaceEscapedNewline,
									quoteSpaceNewline, quote}; 
	
	// a pair like <,> are delimiters - the address is expected to be in between.
	private static char[][] delimiterPairs = new char[][]{{'<','>'}, {'[',']'}};
	
	private static String onBehalfOfPhrase = "on behalf of";
	
	private static final ContactData emptyContact = new ContactData("", "", null)  ;

	public static ContactData parseSingleContact(String contactStr)
	{
		// Blank input gives null, which callers treat as no contact.
		if (StringUtils.isBlank(contactStr)) {
			return null;
		}

		String origContactStr = contactStr;
		// Splits at the first case-insensitive "on behalf of": in "X on behalf of Y", X becomes
		// the via contact and Y the actual one. Without the phrase, the via fields come from
		// emptyContact and stay empty.
		Pair<String, String> onBehalfOfParsing = splitOnBehalfOf(contactStr);

		ContactData resVia = emptyContact;
		
		if (onBehalfOfParsing != null) {
			resVia = parseContactStrict(onBehalfOfParsing.first);
			if (resVia == null) {
				// But there is a chance that resVia is indeed a contact which is per definition different than
				// the "on behalf of", and if we threw it away just because we don't have a way to parse
				// it comprehensively, we've lost too much data!
				// That's why we use the cleanContactName method to clean the name from unwanted characters - 
				// quotes etc.
				resVia = new ContactData(cleanContactName(onBehalfOfParsing.first),"",null);
			}
			contactStr = onBehalfOfParsing.second;
		}
		
		ContactData resActual = parseContactStrict(contactStr);
		if (resActual == null) {
			// well, the actual contact data was not strictly parsable - this can mean that the strict
			// parsing is not complete. We should try using the lenient variant (parseContactLenient):
			resActual = parseContactLenient(contactStr);
			// what we will do in this case is take the name of the contact, as parsed now, and leave out
			// the address - it will be better to assume this is missing data which we can't fill
			// rather than put some false assumption (which is not the same as the sender).
			resActual = new ContactData(resActual == null ? "" : resActual.getName(),"",null);
		}
		ContactData res = new ContactData(resActual.getName(), resActual.getEmailAddress(), null,
		                                  resVia.getName(),resVia.getEmailAddress()); 
		LogMF.trace(userDataLog,"Extracted contact from string [{0}] is [{1}].", origContactStr, res );
		return res;
	}

	private static Pair<String, String> splitOnBehalfOf(String contactStr) {
		
		int onBehalfOfIndex = StringUtils.indexOfIgnoreCase(contactStr, onBehalfOfPhrase);
		if (onBehalfOfIndex == -1) {
			return null;
		}
		String before = StringUtils.substring(contactStr, 0, onBehalfOfIndex);
		String after = StringUtils.substring(contactStr, onBehalfOfPhrase.length() + onBehalfOfIndex);
		return new Pair<String, String>(before, after);
	}
	
 	/**
 	 * Null becomes empty. Surrounding single and double quotes are removed, then whitespace, so
 	 * the result is never null.
 	 */
 	public static String cleanContactName(String name) {
		return StringUtils.strip(StringUtils.defaultString(name).trim(),"'\"").trim();
	}

	/**
	 * Returns the pair whose opening character appears first in the string, so "[x] <y>" is parsed
	 * by square brackets.
	 */
	private static char[] findDelimiterPair(String contactStr)
	{
		for (int i = 0; i < contactStr.length(); i++)
		{
			char c = contactStr.charAt(i);

			for (char[] pair : delimiterPairs)
			{
				if (c == pair[0]) {
					return pair;
				}
			}
		}
		return null;
	}

	private static ContactData parseByDelimiter(final String contactStr)
	{
		ContactData res=null;
		StateCounterUtil contactParsingCounter = StatisticsCollector.getStateCounterUtilByName("Parse Contacts By Delimiter");
		
		//Parse contacts by several delimiters: <>, [].
		char [] foundDelimiterPair = findDelimiterPair(contactStr);
		
		if (foundDelimiterPair == null) {
			// No symmetric delimiter presented: The format of the contact is not contactName <contactLink>. 
			return null;
		}
		
		res = parseBetweenDelimiters(contactStr, foundDelimiterPair[0], foundDelimiterPair[1]);
		
		if (res == null) {
			log.debug("Warning: open delimiter found, but we failed to parse by it.");
			userDataLog.debug("Warning: open delimiter found, but we failed to parse by it.- contact string is "+contactStr );
			contactParsingCounter.addToValue("Open delimiter error", 1L);
			// we will return null so that we won't get the whole contact string as a single name
			return null;
		}
		
		// Re-parses the text between the delimiters to catch a nested pair. Recursion ends because
		// each level drops at least the two delimiter characters. With no nested pair, the outer
		// address is kept if valid, else blanked. A nested pair whose name equals its address
		// supplies the inner address. Any other nested pair leaves the outer result unchanged.
		ContactData res2 = parseByDelimiter(res.getEmailAddress());
		if (res2 == null) {
			if (isEmailAddress(res.getEmailAddress())) {
				// this is an address with no name, that's fine - don't change the contact
			} else {
				log.debug("Warning: tryParseContactsByDelimiters identified an invalid Email address.");
				userDataLog.debug("Warning: tryParseContactsByDelimiters identified an invalid Email address.- contact string is "+res.getEmailAddress());
				contactParsingCounter.addToValue("ERROR: invalid EmailAddress", 1L);
				res = new ContactData(res.getName(), "", res.getClientId());
			}
		} else if (!res2.getName().equals(res2.getEmailAddress()))	{ // res2 represents a valid contact
			// the nested contact is a name <address> pair - this is not really valid (and inconsistent with the email),
			// so we can't accept this.
			log.debug("Warning: Error parsing contact - a nested email address was found, but it's inconsistent with the outer address. See private logs for details");
			userDataLog.debug("Warning: Error parsing contact - a nested email address was found, but it's inconsistent with the outer address: ["+
					contactStr + "]. The original address will be used: [" +res.getEmailAddress()+"]");
			contactParsingCounter.addToValue("Mismatching address error", 1L);
		} else { // res2 is succesful continue
			contactParsingCounter.addToValue("Success", 1L);
			res = new ContactData(res.getName(), res2.getEmailAddress(),null) ;
		}
		 
		return res;
	}

	private static ContactData parseBySpace(String contactStr)
	{
		String name;
		String address;
		// The last space-separated token becomes the address if it matches the e-mail pattern, and
		// the text before it is the uncleaned name. Otherwise the whole string, stripped of
		// quotes, becomes a name with an empty address. A trailing space leaves an empty token, so
		// the whole string is a name.
		Integer lastSpaceIndex = StringUtils.lastIndexOf(contactStr, " ");
		if (lastSpaceIndex == -1)
		{
			if (isEmailAddress(contactStr))
			{
				name = "";
				address = normalizeAddress(contactStr);
				return new ContactData(name, address, null);
			}
			else
			{
				name = cleanContactName(contactStr);
				address = "";
				return new ContactData(name, address, null);
			}
		}

		String suspectedAddress = StringUtils.substring(contactStr, lastSpaceIndex + 1);
		suspectedAddress = normalizeAddress(suspectedAddress);
		
		if (isEmailAddress(suspectedAddress))
		{
			name = StringUtils.substring(contactStr, 0, lastSpaceIndex);
			address = suspectedAddress;
			return new ContactData(name, address, null);
		}

		name = cleanContactName(contactStr);
		address = "";
		return new ContactData(name, address, null);
	}

	/**
	 *  an InvalidEmailAddresses sometimes happen when a user clicks inside the textBox 
	 *  where the email address is located. One can find an HYPERLINK class declaration there which starts with : 
	 *                              					'HYPERLINK "mailto:<email address> "'     (a space and a quote is attached at the end)
	 *  therefore we get that the email address is NOT a valid address. 
	 *  Comment : there is also an option that this string is attached  '\n'  like the following string: 
	 *  					' "HYPERLINK "mailto:<email address>" \n'  
	 *  this string will be replaced by an empty string.
	 */
	private static String stripHyperlinkTrash(String contactStr)
	{
		String hyperlinkPrefixValue = hyperlinkPrefix ; 
		int idx = contactStr.indexOf(hyperlinkPrefixValue);
		
		if (idx == -1)
		{
			return contactStr;
		}

		try 
		{
			String b4Trash = contactStr.substring(0,idx);
			String afterTrash = contactStr.substring(idx+hyperlinkPrefixValue.length());
			
			String trashSuffix = "";
			// Suffixes are tried in list order, not by position, so the newline forms win over the
			// bare quote. If none occurs, the loop ends with idx -1 and the bare quote as suffix,
			// so afterTrash.substring(0) keeps the whole remainder and only the prefix is removed.
			for (int i=0; i<trashSuffixes.length; i++) {
				trashSuffix = trashSuffixes[i];
				idx = afterTrash.indexOf(trashSuffix);
				if (idx != -1) {
					break;
				}
			}
			return b4Trash + afterTrash.substring(idx + trashSuffix.length(),afterTrash.length());
		} 
		catch (Exception exception)
		{
			log.error("Caught exception",exception);
		}
		
		// noticed a bug ... return the original string
		return contactStr;
	}
	
	private static ContactData parseBetweenDelimiters(String contactStr, char addressStartDelimiter, char addressEndDelimiter)	
	{
		StateCounterUtil contactParsingCounter = StatisticsCollector.getStateCounterUtilByName("Parse Contacts By Several Delimiters");
		int mailtoIdx = contactStr.indexOf(addressStartDelimiter);
		if (mailtoIdx != -1) {
			// The closing delimiter must be the last character. The address is everything between
			// the first opening delimiter and that last character. "A B <addr>" gives name "A B"
			// and address "addr"; "A B <addr> x" is rejected.
			int lastIndex = contactStr.length()-1;
			if (contactStr.charAt(lastIndex) != addressEndDelimiter) {
				// INCONSISTENT - there is an open delimiter with no closing at the end!
				// Don't return a single name = the whole string, because this is surely wrong (we've
				// mistook a "name [" as an input address
				log.debug("Problem parsing contact - open delimiter is not matched by a closing delimiter at the end of the string.");
				userDataLog.debug("Problem parsing contact - open delimiter is not matched by a closing delimiter at the end of the string: " + contactStr);
				contactParsingCounter.addToValue("ERROR: Unclosed delimiter", 1L);
				return null;
			}
			String emailAddressPart = contactStr.substring(mailtoIdx+1, lastIndex);
			String address = normalizeAddress(emailAddressPart);
			String name = cleanContactName(contactStr.substring(0,mailtoIdx));
			contactParsingCounter.addToValue("Success", 1L);
			return new ContactData(name, address, null);
		} else {
			contactParsingCounter.addToValue("ERROR: No delimiter found", 1L);
			return null;
		}
	}
	
	private static String normalizeAddress(String address) {
		// Every "mailto:" is removed wherever it occurs, after the hyperlink prefix is stripped.
		return stripHyperlinkTrash(address.trim()).replace(mailtoPrefix, "");
	}
	
	public static boolean isEmailAddress(String address)
	{
		if (StringUtils.isEmpty(address))
		{
			return false;
		}
		
		Matcher matcher = emailPattern.matcher(address);
		return matcher.matches();
	}
	
	/**
	 * Returns null when strict parsing fails, and an empty string for a name-only contact.
	 */
	public static String parseAsAddress(String contactString) {
		ContactData contactData = parseContactStrict(contactString);
		if (contactData == null) {
			return null;
		}
		
		return contactData.getEmailAddress();
	}
	
	private static ContactData parseContactStrict(String contactStr)
	{
		if (StringUtils.isBlank(contactStr)) {
			return null;
		}
		
		String normalized = normalizeAddress(contactStr);
		
		// A delimiter result is accepted only with a valid address. Otherwise the string is
		// rejected outright rather than retried by space splitting.
		ContactData ret = parseByDelimiter(normalized);
		if (ret != null) {
			if (isEmailAddress(ret.getEmailAddress())) {
				return ret;
			} else {
				return null;
			}
		}
		
		// parseBySpace never returns null, so strict parsing fails only on blank input or a bad
		// delimited address.
		return parseBySpace(normalized);
	}
	
	private static ContactData parseContactLenient(String contactStr) {
		if (StringUtils.isBlank(contactStr)) {
			return null;
		}
		
		String normalized = normalizeAddress(contactStr);
		
		ContactData ret = parseByDelimiter(normalized);
		if (ret != null) {
			return ret;
		}
		
		return parseBySpace(normalized);
		
	}
	
	public static List<ContactData> parseMultipleContacts(String contactsStr)
	{
		List<ContactData> ret = new LinkedList<ContactData>();
		String [] suspectedContacts;
		ContactData currRes = null;
		
		// ";" takes precedence: a string with both separators is split only on ";", and its commas
		// stay inside the pieces. Blank pieces give null and are skipped.
		if (contactsStr.indexOf(listSeparator) != -1) {	 
			suspectedContacts = contactsStr.split(listSeparator);
		}
		else if (contactsStr.indexOf(commaSeparator) != -1) {	
			suspectedContacts = contactsStr.split(commaSeparator);
		}
		else 
		{
			//No separator between the contacts was specified, either way 
			//will try parse contact string as a single contact.
			currRes = parseSingleContact(contactsStr);
			if (currRes != null) {
				ret.add(currRes);
			}
			return ret;
		}
			
		for (String suspectedContact : suspectedContacts)
		{
			currRes = parseSingleContact(suspectedContact);
			if (currRes != null) {
				ret.add(currRes);
			}
		}
		
		return ret;
	}
}
