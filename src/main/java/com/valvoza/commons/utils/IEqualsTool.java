package com.valvoza.commons.utils;

/**
 * Two-argument equality check that is supplied as a separate strategy object.
 */
public interface IEqualsTool {

  boolean equals(Object obj1, Object obj2);

}
