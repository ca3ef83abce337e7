package com.valvoza.commons.dataModel;

import com.valvoza.commons.formats.contentData.IContentDataMatchingObject;

import java.util.List;
import java.util.Map;

/**
 * Map a certain appearance of an atomic message in an email, provide additional info on it.
 */

public interface IAtomicMessageToEmailMapping extends IDataModelElement {

  /**
   * Return the id of the atomic message being mapped to email
   */

  int getAtomicMessageId();

  /**
   * returns the id of the email to which the message is mapped
   */
  int getEmailId();

  /**
   * True if the atomic message is primary in its email, false if it is secondary.
   */
  public abstract boolean isPrimary();

  /**
   * Return the index in which the message appears in the email, as found by the simple email parser
   */
  public abstract int getMessageIndexInEmail();

  /**
   * Set if this message can be extracted with another cleanPlainText which may have other info on the message
   * 
   * @param canExtractMessageFromCleanPlaintext If this message can be extracted with another
   *       cleanPlainText
   */
  public abstract void setCanExtractMessageFromCleanPlaintext(
      boolean canExtractMessageFromCleanPlaintext);

  /**
   * Map between uniqueIDs used to identify the image objects in the RAMM detection stage, and the
   * HTML strings representing them in the original HTML (images tags and styling blocks).
   */
  public abstract Map<String, String> getHtmlImgStringsMap();

  /**
   * In the highly cases where we can, extract the message from cleanPlainText and get its location
   */
  public abstract int getLocationInCleanPlaintext();

  /**
   * In the highly cases where we can, extract the message from cleanPlainText and
   * then save location persistently from within the original email
   * @param locationInCleanPlaintext the location of the message in the clean plaintext
   */
  public abstract void setLocationInCleanPlaintext(int locationInCleanPlaintext);

  /**
   * Returns the original matching objects of this A2E as they came from the outer layer, as a list
   * of IContentDataMatchingObject. Note that this may or may not be the results of
   * updateDuplicateMatchesObjectsForImageTags, depending on wether all A2Es with same order entities
   * were merged into one entities. This function expects to receive the ramm matched objects with
   * new suffixes (i.e. transfer(prevRamm) suffixes applied onto the matched data when it was
   * calculated). It then modifies the data to comply with this parameters.
   * 
   * @param originalRammMatchedObjectsForCurrentMessage Original matching objects of img tags
   */
  public abstract void addOriginalMatchesObjectsForImageTags(
      List<IContentDataMatchingObject> originalRammMatchedObjectsForCurrentMessage);

  /**
   * Appends duplicated matching objects (in terms of image tags data) to the original matching
   * objects that calculated for atomicMessage which appears in major email (will be gathered at
   * addOriginalMatchesObjectsForImageTags fnc). This function is used to handle the case where this
   * message appears in more than one email, and in some of these email it appears with different
   * indexes that other emails. In this case: 1. This message may have better matched
   * suffixes for the location that appears in minor emails, thus - it is better to use them for all
   * occurrences (they check if suffixes are the same). We can't verify RAMMs from further layers
   * because there may be more RAMMs in the content. This is handled in preprocess tree and merge
   * RammToEntityMappings. 2. There may be also additinal image tags in this context, which we'd
   * like to duplicate as well.
   * 
   * @param originalRammMatchedObjectsForCurrentMessageForEveryGUID matching objects of the current
   *        atomic message in different emails.
   * @param index the index of the appearance
   */
  public abstract void updateDuplicateMatchesObjectsForImageTags(
      List<IContentDataMatchingObject> originalRammMatchedObjectsForCurrentMessageForEveryGUID,
      int index);

  /**
   * Returns the suttaibility (can-ability) of this mapping to extract outerlayer ramms from
   * cleanPlain of a concrete email.
   */
  public abstract boolean canExtractMessageFromCleanPlaintext();

  /**
   * Returns the email which is mapped here.
   */
  public abstract IEmail getEmail();
}
