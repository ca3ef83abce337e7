package com.valvoza.emailcommon.billingmanager;

/**
 * Plain holder linking a test option to its feature, Play Store product ID and item type. Values
 * are stored as given, without null checks.
 */
public class Testoption {

  private String mTestoptions=null;
  private String mFeature;
  private String mProductId;
  private String mItemType;

  /**
   * The Testopions is a bundle that containsFeatures and also its linked to Purchase item
   * @param testoption an ID of the testoption
   * @param feature the Features the Testoption includes
   * @param ProductId the PurchaseID that is depended on the the specific testoption in the Play Store
   * @param itemType the item type of the purchase
   */
  public Testoption(String testoption, String feature, String ProductId,String itemType) {
    mTestoptions = testoption;
    mFeature = feature;
    mProductId = ProductId;
    mItemType = itemType;
  }

  public String getTestoption() {
    return mTestoptions;
  }

  public String getFeatureID() {
    return mFeature;
  }


  public String getProductId() {
    return mProductId;
  }

  public String getItemType() {
    return mItemType;
  }



}
