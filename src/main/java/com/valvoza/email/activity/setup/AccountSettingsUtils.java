package com.valvoza.email.activity.setup;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.Editable;
import android.widget.EditText;

import com.valvoza.email.R;
import com.valvoza.emailcommon.provider.Account;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;

/**
 * Saves the settings of an account, checks a typed password, and finds the server settings of
 * well-known mail domains (res/xml/providers.xml).
 */
public class AccountSettingsUtils {
    private static final Logger LOG = Logger.getLogger(AccountSettingsUtils.class);

    /**
     * Setting (system property) prefix: "mail.provider.ID.incoming" / ".outgoing" give another
     * uri for a known provider's server, e.g. a test server on this machine.
     */
    private static final String PROVIDER_SERVER_SETTING = "mail.provider.";

    /**
     * Saves a new account (with its HostAuths), or writes the columns of a saved one.
     */
    public static void commitSettings(Context context, Account account) {
        if (!account.isSaved()) {
            account.save(context);
        } else {
            account.update(context, account.toContentValues());
        }
    }

    /**
     * Marks the field when the password starts or ends with a space, which is seldom meant.
     */
    public static void checkPasswordSpaces(Context context, EditText passwordField) {
        Editable password = passwordField.getText();
        int length = password.length();
        if (length > 0 && (password.charAt(0) == ' ' || password.charAt(length - 1) == ' ')) {
            passwordField.setError(context.getString(R.string.account_password_spaces_error));
        }
    }

    /**
     * The provider of the domain (case is ignored), or null when the domain is not known.
     */
    public static Provider findProviderForDomain(Context context, String domain) {
        XmlResourceParser xml = context.getResources().getXml(R.xml.providers);
        try {
            Provider provider = null;
            int type;
            while ((type = xml.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("provider".equals(xml.getName())) {
                    provider = null;
                    if (domain.equalsIgnoreCase(xml.getAttributeValue(null, "domain"))) {
                        provider = new Provider();
                        provider.id = xml.getAttributeValue(null, "id");
                        provider.label = xml.getAttributeValue(null, "label");
                        provider.domain = domain.toLowerCase();
                    }
                } else if (provider != null && "incoming".equals(xml.getName())) {
                    provider.incomingUriTemplate = System.getProperty(PROVIDER_SERVER_SETTING + provider.id
                            + ".incoming", xml.getAttributeValue(null, "uri"));
                    provider.incomingUsernameTemplate = xml.getAttributeValue(null, "username");
                } else if (provider != null && "outgoing".equals(xml.getName())) {
                    provider.outgoingUriTemplate = System.getProperty(PROVIDER_SERVER_SETTING + provider.id
                            + ".outgoing", xml.getAttributeValue(null, "uri"));
                    provider.outgoingUsernameTemplate = xml.getAttributeValue(null, "username");
                    return provider;
                }
            }
        } catch (Exception e) {
            LOG.error("findProviderForDomain() - reading the providers failed", e);
        } finally {
            xml.close();
        }
        return null;
    }

    /**
     * The servers of a mail domain. The uris are scheme://host[:port] with the scheme imap, imaps,
     * smtp or smtps; the user name templates hold $email and $user (the part before the '@').
     */
    public static class Provider {
        public String id;
        public String label;
        public String domain;
        public String incomingUriTemplate;
        public String incomingUsernameTemplate;
        public String outgoingUriTemplate;
        public String outgoingUsernameTemplate;

        public String incomingUri;
        public String incomingUsername;
        public String outgoingUri;
        public String outgoingUsername;

        /**
         * Fills the uris and user names for the address.
         */
        public void expandTemplates(String email) {
            String user = email.substring(0, email.indexOf('@'));
            incomingUri = incomingUriTemplate;
            incomingUsername = expand(incomingUsernameTemplate, email, user);
            outgoingUri = outgoingUriTemplate;
            outgoingUsername = expand(outgoingUsernameTemplate, email, user);
        }

        private static String expand(String template, String email, String user) {
            return template.replace("$email", email).replace("$user", user);
        }
    }
}
