package com.valvoza.commons.utils;

import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * Orders intext operations by ascending index(). The result is negative when o1 comes first and
 * zero when both share an index.
 */
public class IntextOperationComparator implements Comparator<IIntextOperation> {
  private static final Logger logger = Logger.getLogger(IntextOperationComparator.class);

  @Override
  public int compare(IIntextOperation o1, IIntextOperation o2) {
    return o1.index() - o2.index();
  }

}
