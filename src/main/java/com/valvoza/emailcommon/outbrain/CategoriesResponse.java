/*
 * Holds the category list it is given, keeping and returning the same reference with no copy or
 * null check.
 */
package com.valvoza.emailcommon.outbrain;

import com.valvoza.emailcommon.outbrain.model.Category;

import java.util.List;

public class CategoriesResponse {
  private List<Category> mCategories;

  public CategoriesResponse(final List<Category> results) {
    mCategories =  results;
  }

  public List<Category> getCategories() {
    return mCategories;
  }
}
