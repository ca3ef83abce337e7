package com.valvoza.emailcommon.ads;

public enum CommercePosition
{
    /**
     * An advertisment shown in the label folder's action bar
     */
    Actionbar,
    /**
     * An advertisement shown within the list of conversations of a folder
     */
    List,
    Banner,
    Hidden
}
