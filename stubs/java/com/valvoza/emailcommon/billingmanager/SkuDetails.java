// Stand-in for the Google Play in-app billing helper's SkuDetails. The billing stand-in never
// answers a product query, so none is ever made.
package com.valvoza.emailcommon.billingmanager;

/**
 * Details of a Play product.
 */
public class SkuDetails {
    String mPrice;

    public String getPrice() {
        return mPrice;
    }
}
