package com.valvoza.emailcommon.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The packed address form the provider keeps, and the parsing the compose and engine rely on.
 */
public class AddressTest {

    @Test
    public void packedListReadsBackWithNamesHoldingCommasQuotesAndAccents() {
        Address[] addresses = new Address[] {
            new Address("lee@example.test", "Park, Lee"),
            new Address("ana@example.test", "Ana \"the boss\" Cruz"),
            new Address("zoe@example.test", "Zoë Müller"),
            new Address("bob@example.test", null),
        };
        Address[] unpacked = Address.unpack(Address.pack(addresses));
        assertEquals(4, unpacked.length);
        for (int i = 0; i < addresses.length; i++) {
            assertEquals(addresses[i].getAddress(), unpacked[i].getAddress());
            assertEquals(addresses[i].getPersonal(), unpacked[i].getPersonal());
        }
        assertEquals("Park, Lee, Ana \"the boss\" Cruz, Zoë Müller, bob@example.test",
                Address.toFriendly(unpacked));
        assertEquals("", Address.pack(new Address[0]));
        assertNull(Address.pack(null));
        assertEquals(0, Address.unpack(null).length);
        assertEquals("zoe@example.test", Address.unpackFirst(Address.pack(new Address[] { addresses[2] })).getAddress());
    }

    @Test
    public void parseKeepsOnlyValidAddressesAndIsAllValidRejectsAnyInvalid() {
        Address[] parsed = Address.parse("Lee <lee@example.test>, not an address, ana@example.test");
        assertEquals(2, parsed.length);
        assertEquals("lee@example.test", parsed[0].getAddress());
        assertEquals("Lee", parsed[0].getPersonal());
        assertEquals("ana@example.test", parsed[1].getAddress());
        assertTrue(Address.isAllValid("lee@example.test, Ana <ana@example.test>"));
        assertTrue(Address.isAllValid(""));
        assertFalse(Address.isAllValid("lee@example.test, ana"));
        assertFalse(Address.isAllValid("lee@@example.test"));
    }

    @Test
    public void headerFormEncodesNonAsciiNamesAndEqualityIgnoresNames() {
        String header = new Address("zoe@example.test", "Zoë").toHeader();
        assertTrue(header, header.startsWith("=?UTF-8?"));
        assertEquals("Zoë", Address.unpackFirst(header).getPersonal());
        assertEquals(new Address("a@example.test", "A"), new Address("a@example.test", "Other"));
    }
}
