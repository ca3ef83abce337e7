package com.valvoza.engine.helper;

import com.google.common.base.Strings;
import com.valvoza.commons.externalDataModel.IContactEx;

import org.apache.log4j.Logger;

/**
 * Picks a display name for a contact, falling back to its first email address when no single
 * usable name is found.
 */
public class ContactAddressUtilities {
	private static final Logger LOG = Logger.getLogger(ContactAddressUtilities.class);

	public static String getFriendlyName(IContactEx p_contactEx) {
		String[] names = p_contactEx.getNames();
		String name = null;
		int i=0;
		
		//If there are more than one name that it might be an address book entry or a copy/paste entry. 
		//See if we can figure out which one is a friendly name for the address (not as an email). There should 
		//be only one such name. If more names or zero were found than there is no name to be shown  and it would be
		//handled as an address of the customer. 
		
		if((names != null))
		{
			if (names.length > 1) {
				for(String curName : names)
				{
					curName = curName.trim();
					if(!Strings.isNullOrEmpty(curName) && !curName.contains("@"))
					{
						name = curName; //presumbably, this is a friendly name just set the first one
						++i;
					}
					if (i > 1) { //more than one friendly name found
						name = null;
						break;
					}
				}
			}
			
			else if(names.length == 1)
			{
				// A single name is taken as is, untrimmed, even if it contains "@".
				name = names[0]; //there is only one name - take the only one
			}
		}
		
		if (Strings.isNullOrEmpty(name)) {
			//It could be that we found the name field to be empty - there might be name field which is actually 
			//an address. We need to take it to the address table in that case
			name = getAddress(p_contactEx);
		}
		
		return name;
	}
	
	public static String getAddress(IContactEx p_contactEx) {

		String[] addresses = null;
		try {
			addresses = p_contactEx.getEmailAddresses();
		} catch (NullPointerException e) {
			LOG.error("Faild fatching adress", e);
		}

		// Never returns null: no addresses or a failed lookup gives "".
		return (((addresses == null) || (addresses.length == 0)) ? "" : addresses[0]);

	}
	
	
}
