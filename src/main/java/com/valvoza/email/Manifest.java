/*
 * Holds permission name strings as constants in a nested permission class, referenced by name.
 */
package com.valvoza.email;

public final class Manifest
{
    public static final class permission
    {
        public static final String ACCESS_PROVIDER="com.valvoza.email.permission.ACCESS_PROVIDER";
        public static final String READ_ATTACHMENT="com.valvoza.email.permission.READ_ATTACHMENT";
    }

}
