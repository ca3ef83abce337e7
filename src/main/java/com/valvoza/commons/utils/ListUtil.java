package com.valvoza.commons.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Null-safe helpers for lists and arrays.
 */
public class ListUtil {

  public static boolean isEmpty(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  public static boolean isEmpty(Object[] array) {
    return array == null || array.length == 0;
  }

  /**
   * A mutable list of the array's items; a null array gives an empty list.
   */
  public static <T> List<T> toListSafe(T[] array) {
    if (array == null) {
      return new ArrayList<T>();
    }
    return new ArrayList<T>(Arrays.asList(array));
  }

  /**
   * The array itself, or an empty array of the given type when it is null.
   */
  @SuppressWarnings("unchecked")
  public static <T> T[] toDefaultArray(T[] array, Class<T> type) {
    if (array == null) {
      return (T[]) Array.newInstance(type, 0);
    }
    return array;
  }

  /**
   * A mutable list holding the one item.
   */
  public static <T> List<T> asList(T item) {
    List<T> ret = new LinkedList<T>();
    ret.add(item);
    return ret;
  }

  /**
   * True when both lists hold the same items, each matched once, in any order, as decided by the
   * equals tool.
   */
  public static <T> boolean equalsWithoutOrder(List<T> list1, List<T> list2, IEqualsTool equalsTool) {
    if (list1 == null || list2 == null) {
      return list1 == list2;
    }
    if (list1.size() != list2.size()) {
      return false;
    }
    List<T> unmatched = new LinkedList<T>(list2);
    for (T item : list1) {
      boolean found = false;
      for (java.util.Iterator<T> it = unmatched.iterator(); it.hasNext();) {
        if (equalsTool.equals(item, it.next())) {
          it.remove();
          found = true;
          break;
        }
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }
}
