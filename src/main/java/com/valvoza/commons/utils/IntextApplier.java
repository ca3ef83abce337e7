/*
 * Applies intext edits to an EPT. applyRecursive walks down the chain of contained intexts and
 * applies the innermost one first, passing each result on to the next outer apply.
 */
package com.valvoza.commons.utils;

import com.valvoza.commons.dataModel.IIntext;
import com.valvoza.commons.formats.ept.EPT;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class IntextApplier {
  private static final Logger logger = Logger.getLogger(IntextApplier.class);

  public static EPT applyRecursive(IIntext intext, EPT ept) {
    IIntext contained = intext.getContainedIntext();
    // The recursion ends at an intext that contains no other intext.
    if (contained != null) {
      ept = applyRecursive(contained, ept);
    }
    LogMF.trace(logger, "Applying intext {0} to ept {1}", intext, ept);
    return apply(intext.getEptIntext(), ept);
  }
  
  public static EPT apply(EptIntext intext, EPT ept) {
    // A null intext, or a null or zero-length EPT, is logged as an error and the EPT is returned
    // unchanged.
    if (intext == null) {
      logger.error("Trying to apply null intext to ept[\n" + ept + "\n], returning the original EPT.");
      return ept;
    }    
    if (ept == null || ept.length() == 0) {
      logger.error("Trying to apply intext " + intext + " to empty ept, returning the original EPT.");
      return ept; 
    }
    // XXX Implement IntextApplier.apply?
  	return null;
  }
  
}
