package com.valvoza.contentParsing;

import com.valvoza.commons.utils.ListUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * This class is used to keep track of identified {@link AMIdentificationData}s in a given position. As
 * more than one identification data can be obtained at a certain position, this object gets all optional identification datas for that position, and
 * finds the best one out of them (currently - the longest one).
 */
public class AMIdentificationDataHandler {

  private static final Logger  logger         = Logger.getLogger(AMIdentificationDataHandler.class);
  private static final Logger  userDataLogger = Logger.getLogger("userdata." + logger.getName());

  /**
   * Holds every candidate added since the last reset, duplicates included, in the order they were
   * added, which is also the order they are compared in.
   */
  private List<AMIdentificationData>      identificationDataList;

  public AMIdentificationDataHandler() {
    identificationDataList = new ArrayList<AMIdentificationData>();
  }

  /**
   * Reset the list of {@link #identificationDataList}s
   */
  public void reset() {
    // Call between positions, otherwise candidates from an earlier position would compete with
    // those of the current one.
    identificationDataList = new ArrayList<AMIdentificationData>();
  }

  public void addFoundIdentificationData(AMIdentificationData identificationData) { 
    userDataLogger.trace(String.format("Found identification data is : %s", identificationData));
    identificationDataList.add(identificationData);
  }

  /**
   * Returns null when nothing was added, and a single candidate without any comparison. Otherwise
   * each candidate is weighed against the best so far.
   */
  public AMIdentificationData getBestIdentification() {
    if (ListUtil.isEmpty(identificationDataList)) {
      // no identifications occured
      return null;
    }
    if (identificationDataList.size() == 1) {
      AMIdentificationData identificationData = identificationDataList.get(0);
      logger.debug("Only one identification data was added. See private logs for details.");
      LogMF.debug(userDataLogger, "Only one identification data was added. The identification data is [{0}]", identificationData);
      return identificationData;
    } // else there is more than one identification data - choose the best one.
    LogMF.trace(logger, "[{0}] identification datas have been identified at the current location. Looking for the best (longest header).",
        identificationDataList.size());
    AMIdentificationData bestIdentificationData = null;
    for (AMIdentificationData identificationData : identificationDataList) {
      // On the first pass the best so far is still null, so compareByLocation must accept null as
      // its second argument.
      if (AMIdentificationData.compareByLocation(identificationData, bestIdentificationData)) {
        bestIdentificationData = identificationData;
        LogMF.trace(userDataLogger, "Best identification data so far: [{0}]", bestIdentificationData);
      }
    }
    LogMF.debug(userDataLogger,
        "[{0}] identifications have been found at the current location. The best (longest header) is [{1}].",
        identificationDataList.size(), bestIdentificationData);
    return bestIdentificationData;
  }

}
