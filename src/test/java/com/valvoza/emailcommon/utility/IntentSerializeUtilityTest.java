package com.valvoza.emailcommon.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Data handed to a service goes through a cache file: stored under a name, read back once from the
 * returned path, and stale files of a prefix are trimmed.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentSerializeUtilityTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void storedDataIsReadBackOnceFromThePath() {
		ArrayList<String> data = new ArrayList<String>(Arrays.asList("a", "b"));
		String path = IntentSerializeUtility.storeDataForCallback(mContext, "exch-1-0-x", data);

		assertEquals(new File(mContext.getCacheDir(), "exch-1-0-x").getAbsolutePath(), path);
		assertEquals(data, IntentSerializeUtility.getDataFromFile(path));
		assertFalse(new File(path).exists());
		assertNull(IntentSerializeUtility.getDataFromFile(path));
	}

	@Test
	public void unserializableDataGivesNoPath() {
		assertNull(IntentSerializeUtility.storeDataForCallback(mContext, "PubSub-1", new Object()));
		assertFalse(new File(mContext.getCacheDir(), "PubSub-1").exists());
	}

	@Test
	public void trimCacheDeletesOnlyOldFilesOfThePrefix() {
		String oldOfPrefix = IntentSerializeUtility.storeDataForCallback(mContext, "PubSub-old", "x");
		String newOfPrefix = IntentSerializeUtility.storeDataForCallback(mContext, "PubSub-new", "x");
		String oldOther = IntentSerializeUtility.storeDataForCallback(mContext, "exch-old", "x");
		long dayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
		new File(oldOfPrefix).setLastModified(dayAgo);
		new File(oldOther).setLastModified(dayAgo);

		IntentSerializeUtility.trimCache(mContext, "PubSub-", 24 * 60 * 60 * 1000L);

		assertFalse(new File(oldOfPrefix).exists());
		assertTrue(new File(newOfPrefix).exists());
		assertTrue(new File(oldOther).exists());
	}
}
