/*
 * Holds a category's alternate name, which also serves as its id, and its display name; equality
 * compares only the alternate name.
 */
package com.valvoza.emailcommon.outbrain.model;

public class Category {
    public static final String ALL_CATEGORY_NAME = "All";
    public static final String ALL_CATEGORY_ID = "all";
    
    public Category(String altName, String name) {
        mAltName = altName;
        mDisplayName = name;
    }
    
    public Category(Category category) {
        mAltName = category.mAltName;
        mDisplayName = category.mDisplayName;
    }
    private String mAltName; 
    private String mDisplayName;
    
    public String getDisplayName() {
        return mDisplayName;
    }
    
    public String getAltName() {
        return mAltName;
    }
    
    public String getId() {
        return getAltName();
    }
    
    /**
     * Two categories whose alt names are both null are equal, and a null alt name never equals a
     * non-null one. The display name plays no part, so ("x","A") equals ("x","B").
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Category) {
            if (null == mAltName && null == ((Category)o).mAltName) {
                return true;
            }
            if (null == mAltName) {
                return false;
            }
            return mAltName.equals(((Category)o).mAltName); 
        }
        return false;
    }
}
