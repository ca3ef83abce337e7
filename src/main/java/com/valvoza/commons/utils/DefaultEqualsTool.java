package com.valvoza.commons.utils;

/**
 * Equality by the objects' own equals method; two nulls are equal.
 */
public class DefaultEqualsTool implements IEqualsTool {
  private static final DefaultEqualsTool instance = new DefaultEqualsTool();

  public static IEqualsTool getInstance() {
    return instance;
  }

  @Override
  public boolean equals(Object obj1, Object obj2) {
    return obj1 == null ? obj2 == null : obj1.equals(obj2);
  }
}
