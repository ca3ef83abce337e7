package com.valvoza.email.activity;

/**
 * This class is used to store all the commonly used http links.
 */
public class CommonHttpLinks {

    public static final String MAIL_WISE_HOME_PAGE = "http://product.example";

    /**
     * The other links are built from the home page, so changing it moves them all.
     */
    public static final String MAIL_WISE_FAQ = MAIL_WISE_HOME_PAGE + "/faq";

    public static final String MAIL_WISE_PRIVACY = MAIL_WISE_HOME_PAGE + "/privacy";

    public static final String MAIL_WISE_LICENSE = MAIL_WISE_HOME_PAGE + "/eula";
}
