/*
 * Passes one atomic message through a configured list of parsers and times the whole pass. The
 * result of each parser is ignored and true is always returned.
 */
package com.valvoza.atomicMessageParsing;

import com.valvoza.additionIdentification.IAMAdditionIdentifier;
import com.valvoza.commons.dataModel.IAtomicMessage;
import com.valvoza.commons.utils.statistics.PerformanceUtil;
import com.valvoza.commons.utils.statistics.StatisticsCollector;

import java.util.List;

import org.apache.log4j.Logger;

public class TopLevelAMParser implements IAtomicMessageParser {

	private static final Logger LOG = Logger.getLogger(TopLevelAMParser.class);
	
	List<IAtomicMessageParser> parsers;
	List<IAMAdditionIdentifier> additionIdentifiers;
	
	@Override
	public boolean parse(IAtomicMessage message) {
		PerformanceUtil perfUtil = StatisticsCollector.getPerformanceUtilByName("TopLevelAmParser: digest Total");
		// parsers must be set before parse is called. List order is run order, and each parser
		// gets the same message object, so later ones see earlier changes.
		for (IAtomicMessageParser parser: parsers) {
			parser.parse(message);
		}
		perfUtil.stop();
		return true;
	}
	
	public void setParsers(List<IAtomicMessageParser> parsers) {
		this.parsers = parsers;
	}

	public void setAdditionIdentifiers(List<IAMAdditionIdentifier> additionIdentifiers) {
		this.additionIdentifiers = additionIdentifiers;
	}
	
}
