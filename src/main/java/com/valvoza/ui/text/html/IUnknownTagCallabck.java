/*
 * Callback contract for reporting an HTML tag by its name.
 */
package com.valvoza.ui.text.html;

public interface IUnknownTagCallabck {
    public void onUnknownTag(final String tag);
}
