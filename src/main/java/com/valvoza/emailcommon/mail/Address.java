package com.valvoza.emailcommon.mail;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * An e-mail address with an optional personal name. A list of addresses is packed for the
 * provider in the RFC 822 list form ("Name" &lt;a@b.c&gt;, d@e.f).
 */
public class Address {
    private static final Address[] EMPTY_ADDRESS_ARRAY = new Address[0];

    private String mAddress;
    private String mPersonal;

    public Address(String address, String personal) {
        mAddress = address;
        setPersonal(personal);
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPersonal() {
        return mPersonal;
    }

    /**
     * Surrounding quotes and blanks are dropped; an empty name is null.
     */
    public void setPersonal(String personal) {
        if (personal != null) {
            personal = personal.trim();
            if (personal.length() > 1 && personal.startsWith("\"") && personal.endsWith("\"")) {
                personal = personal.substring(1, personal.length() - 1).trim();
            }
            if (personal.length() == 0) {
                personal = null;
            }
        }
        mPersonal = personal;
    }

    /**
     * The valid addresses of a list; invalid ones are left out.
     */
    public static Address[] parse(String addressList) {
        ArrayList<Address> addresses = new ArrayList<Address>();
        for (Address address : unpack(addressList)) {
            if (isValidAddress(address.mAddress)) {
                addresses.add(address);
            }
        }
        return addresses.toArray(EMPTY_ADDRESS_ARRAY);
    }

    /**
     * @return true when every address of the list is valid (an empty list is)
     */
    public static boolean isAllValid(String addressList) {
        if (TextUtils.isEmpty(addressList)) {
            return true;
        }
        try {
            for (InternetAddress address : InternetAddress.parse(addressList, false)) {
                if (!isValidAddress(address.getAddress())) {
                    return false;
                }
            }
            return true;
        } catch (AddressException e) {
            return false;
        }
    }

    private static boolean isValidAddress(String address) {
        if (address == null) {
            return false;
        }
        int at = address.indexOf('@');
        return at > 0 && at == address.lastIndexOf('@') && at < address.length() - 1
                && address.indexOf(' ') < 0;
    }

    /**
     * "Name" &lt;address&gt;, or the address alone when there is no name.
     */
    @Override
    public String toString() {
        if (mPersonal == null || mAddress == null || mPersonal.equals(mAddress)) {
            return mAddress;
        }
        try {
            return new InternetAddress(mAddress, mPersonal, "UTF-8").toUnicodeString();
        } catch (UnsupportedEncodingException e) {
            return mAddress;
        }
    }

    /**
     * The address as a header value, the name encoded where it isn't plain ASCII.
     */
    public String toHeader() {
        if (mPersonal == null || mAddress == null) {
            return mAddress;
        }
        try {
            return new InternetAddress(mAddress, mPersonal, "UTF-8").toString();
        } catch (UnsupportedEncodingException e) {
            return mAddress;
        }
    }

    /**
     * The name, or the address when there is no name.
     */
    public String toFriendly() {
        return mPersonal != null ? mPersonal : mAddress;
    }

    /**
     * The friendly forms joined by ", ", or null for no addresses.
     */
    public static String toFriendly(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.toFriendly());
        }
        return sb.toString();
    }

    /**
     * The full forms joined by ", " (as typed in a recipients field), or null for no addresses.
     */
    public static String getAddressString(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.toString());
        }
        return sb.toString();
    }

    /**
     * Packs the addresses for the provider; null gives null and no addresses give "".
     */
    public static String pack(Address[] addresses) {
        if (addresses == null) {
            return null;
        }
        if (addresses.length == 0) {
            return "";
        }
        return getAddressString(addresses);
    }

    public String pack() {
        return toString();
    }

    /**
     * Reads a packed list (or any address header); null or "" give no addresses.
     */
    public static Address[] unpack(String packedList) {
        if (TextUtils.isEmpty(packedList)) {
            return EMPTY_ADDRESS_ARRAY;
        }
        ArrayList<Address> addresses = new ArrayList<Address>();
        try {
            for (InternetAddress address : InternetAddress.parseHeader(packedList, false)) {
                if (!TextUtils.isEmpty(address.getAddress())) {
                    addresses.add(new Address(address.getAddress(), address.getPersonal()));
                }
            }
        } catch (AddressException e) {
            return EMPTY_ADDRESS_ARRAY;
        }
        return addresses.toArray(EMPTY_ADDRESS_ARRAY);
    }

    /**
     * @return the first address of the packed list, or null
     */
    public static Address unpackFirst(String packedList) {
        Address[] addresses = unpack(packedList);
        return addresses.length > 0 ? addresses[0] : null;
    }

    /**
     * The packed list in its readable form.
     */
    public static String unpackToString(String packedList) {
        return getAddressString(unpack(packedList));
    }

    /**
     * Two addresses are equal when their addresses are, whatever their names.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Address) {
            return TextUtils.equals(mAddress, ((Address) o).mAddress);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mAddress == null ? 0 : mAddress.hashCode();
    }
}
