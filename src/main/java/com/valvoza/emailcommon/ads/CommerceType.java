package com.valvoza.emailcommon.ads;

public enum CommerceType
{
    /**
     * A front-side advertisement shown to FREE accounts
     */
    Ad,
    /**
     * A transparent service provider enabled for FREE accounts
     */
    Free,
    /**
     * A transparent service provider available to PRO accounts
     */
    Pro,
    /**
     * A transparent service provider enabled for accounts that
     * have access to that particular feature
     */
    Privileged
}
