/*
 * Enumerates the commerce vendor values: none, admob and sphere.
 */
package com.valvoza.emailcommon.ads;

public enum CommerceVendor
{
    none,
    admob,
    sphere
}
