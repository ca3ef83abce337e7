package com.valvoza.emailcommon.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvoza.email.provider.EmailProviderTest;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.HostAuth;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The helpers the app's jobs rest on: provider counts, account kinds, file names, hashes and the
 * meeting start time.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void firstRowQueriesGiveTheValueOrTheDefault() {
		Account account = EmailProviderTest.saveAccount(mContext, "dana@example.com");
		EmailProviderTest.saveAccount(mContext, "eli@example.com");

		assertEquals(Integer.valueOf(2), Utility.getFirstRowInt(mContext, Account.CONTENT_URI,
				new String[] { "count(*)" }, null, null, null, 0));
		assertEquals(Long.valueOf(account.mId), Utility.getFirstRowLong(mContext, Account.CONTENT_URI,
				Account.ID_PROJECTION, "emailAddress=?", new String[] { "dana@example.com" }, null, 0));
		assertEquals(Long.valueOf(-5), Utility.getFirstRowLong(mContext, Account.CONTENT_URI,
				Account.ID_PROJECTION, "emailAddress=?", new String[] { "nobody" }, null, 0, -5L));
	}

	@Test
	public void gmailAccountsAreToldByTheirServerAndArchive() {
		Account other = EmailProviderTest.saveAccount(mContext, "dana@example.com");
		Account gmail = new Account();
		gmail.mEmailAddress = "dana@company.com";
		HostAuth recv = gmail.getOrCreateHostAuthRecv(mContext);
		recv.mProtocol = "imap";
		recv.mAddress = "imap.gmail.com";
		gmail.getOrCreateHostAuthSend(mContext).mProtocol = "smtp";
		gmail.save(mContext);

		assertTrue(Utility.isGmailAccount(mContext, gmail.mId));
		assertTrue(Utility.shouldArchiveInsteadOfDelete(mContext, gmail.mId));
		assertFalse(Utility.isGmailAccount(mContext, other.mId));
		assertFalse(Utility.isGmailAccount(mContext, 999));
		assertTrue(Utility.isGmailEmailAddress("Someone@GMAIL.com"));
		assertFalse(Utility.isGmailEmailAddress(null));
	}

	@Test
	public void uniqueFileNamesNumberTheCopies() throws Exception {
		File dir = mContext.getCacheDir();
		assertEquals(new File(dir, "a.txt"), Utility.createUniqueFile(dir, "a.txt"));
		new File(dir, "a.txt").createNewFile();
		new File(dir, "a-2.txt").createNewFile();
		assertEquals(new File(dir, "a-3.txt"), Utility.createUniqueFile(dir, "a.txt"));
	}

	@Test
	public void meetingStartIsReadInBothDateTimeForms() {
		long expected = 1325545201000L; // 2012-01-02 23:00:01 UTC
		assertEquals(expected, Utility.parseEmailDateTimeToMillis("2012-01-02T23:00:01.000Z"));
		assertEquals(expected, Utility.parseEmailDateTimeToMillis("20120102T230001Z"));
	}

	@Test
	public void hashesAndPrivateFormsAreStable() {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utility.getShaHash("abc"));
		assertEquals("a9993e364706816a", Utility.getMediumHash("abc"));
		assertEquals("YWJj", Utility.base64Encode("abc"));
		assertNull(Utility.base64Encode(null));
		assertEquals("*@example.com", Utility.getNonPrivateEmailAddress("dana@example.com"));
	}
}
