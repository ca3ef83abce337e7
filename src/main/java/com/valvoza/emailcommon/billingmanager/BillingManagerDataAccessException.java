/*
 * Checked exception with no fields of its own, declared by BillingManager.buyTestOption.
 */
package com.valvoza.emailcommon.billingmanager;

public class BillingManagerDataAccessException extends Exception{
}
