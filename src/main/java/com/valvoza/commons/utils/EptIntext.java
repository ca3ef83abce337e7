/*
 * Serializable list of intext operations that always stays sorted by ascending index(), because
 * each insertion goes through a binary search. Callers read the operations only through an
 * unmodifiable view.
 */
package com.valvoza.commons.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.ListUtils;
import org.apache.log4j.Logger;

public class EptIntext implements Serializable {
  private static final long serialVersionUID = 2237018350902346788L;
  private static final Logger _log = Logger.getLogger(EptIntext.class);
  private static final IntextOperationComparator _operationComparator = new IntextOperationComparator();

  private final ArrayList<IIntextOperation> _operations = new ArrayList<IIntextOperation>();

  public EptIntext() {
  }
  
  /**
   * Inserts the operations one by one, so the input order does not matter.
   */
  public EptIntext(List<IIntextOperation> operations) {
    for (IIntextOperation operation : operations) {
      addOperation(operation);
    }
  }
  
  public List<IIntextOperation> getOperations() {
    return ListUtils.unmodifiableList(_operations);
  }

  public void addOperation(IIntextOperation operation) {
    // For example, with indices [2, 5], adding 4 returns -2, which becomes position 1 and gives
    // [2, 4, 5]. On an equal index the new operation goes in at the position of the match that was
    // found.
    int pos = Collections.binarySearch(_operations, operation, _operationComparator);
    if (pos < 0) {
      // We assume that an identical operation isn't added and
      // insert at the position
      pos = -pos - 1;
    }
    _operations.add(pos, operation);
  }
  
}
