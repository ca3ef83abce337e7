/*
 * Gathers string keys for feature flags, plus two enums naming the fields of custom content. Some
 * constants hold values that differ from their names: SUDO_SEND_LOGS holds "USER_EXTRA",
 * BLOCK_BOOK holds "MAILWISE_1", and IS_EXCHANGE_UPGRADED_USER holds "exchange_license". Lookups
 * therefore match on the string value, not on the constant name.
 */
package com.valvoza.emailcommon.parseimpl;

public class FeaturesIds {
    public static final String TTS = "TTS";
    public static final String IS_PRO_USER = "IS_PRO_USER";
    public static final String SUDO_SEND_LOGS = "USER_EXTRA";
    public static final String GLOBAL_CUSTOM_PRO = "GLOBAL_CUSTOM_PRO";
    public static final String CUSTOM_PRO = "CUSTOM_PRO";
    public static final String CUSTOM_PUSH_PRO = "CUSTOM_PUSH_PRO";
    public static final String PRO_DONT_REMIND = "PRO_DONT_REMIND";
    public static final String CUSTOM_PARSE_CONNECTION = "CUSTOM_PARSE_CONNECTION";
    public static final String IS_SPHERE_CONFIGURABLE = "IS_SPHERE_CONFIGURABLE";
    public static final String BLOCK_BOOK = "MAILWISE_1";
    public static final String DISCOUNTED_PRO_5 = "DISCOUNTED_PRO_5";
    public static final String DONATED_USER = "DONATED";
    public static final String DONATE_DONT_REMIND = "DONATE_DONT_REMIND";
    public static final String BOOK_LOCATIONS = "BOOK_LOCATIONS";
    public static final String BLOCK_PRIVILEGED_USER = "BLOCK_PRIVILEGED_USER";
    public static final String IS_EXISTING_PRIVLAGED_USER = "IS_EXISTING_PRIVLAGED_USER";
    public static final String IS_PRIVILEGED_USER = "IS_PRIVILEGED_USER";
    public static final String EXCHANGE_BLOCKED_FEATURE = "EXCHANGE_LIMITED";
    public static final String IS_EXCHANGE_UPGRADED_USER = "exchange_license";
    /**
     * The constants are lower case, so name() returns the exact key string; price_text.name()
     * gives "price_text".
     */
    public static enum CUSTOM_PRO_CONTENT {
        pro_test_option,
        price_text,
        pre_discount_price_text,
        
        /**
         * These three repeat the names of the three above, each with subscription added.
         */
        pro_subscription_testoption, 
        subscription_price_text, 
        subscription_pre_discount_price_text
        
    }
    
    /**
     * A single key, connection_string, read through name().
     */
    public static enum CUSTOM_PARSE_CONNECTION_CONTENT {
        connection_string
    }
}
