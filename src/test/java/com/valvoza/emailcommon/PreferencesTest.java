package com.valvoza.emailcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvoza.emailcommon.ads.CommercePosition;
import com.valvoza.emailcommon.ads.CommerceType;
import com.valvoza.emailcommon.ads.CommerceVendor;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings the app reads at start: a fresh install shows the tutorial until it is done, and
 * the typed settings cached at load come back from the file in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	/** Forgets the loaded instance, as a new process would. */
	private static void newProcess() throws Exception {
		Field instance = Preferences.class.getDeclaredField("sPreferences");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Before
	public void setUp() throws Exception {
		newProcess();
	}

	@Test
	public void tutorialShowsUntilDone() throws Exception {
		Preferences prefs = Preferences.getPreferences(mContext);
		assertTrue(prefs.isNeedDisplayTutorial());

		prefs.setTutorialAsDone();
		newProcess();
		assertFalse(Preferences.getPreferences(mContext).isNeedDisplayTutorial());
	}

	@Test
	public void cachedTypedSettingsAreReloadedInANewProcess() throws Exception {
		Preferences prefs = Preferences.getPreferences(mContext);
		assertFalse(Preferences.isTTSEnabled());
		assertEquals(CommerceType.Ad, prefs.getUserCommerceType());

		prefs.setTTSEnabled(true);
		prefs.setUserCommerceType(CommerceType.Free);
		newProcess();
		prefs = Preferences.getPreferences(mContext);

		assertTrue(Preferences.isTTSEnabled());
		assertEquals(CommerceType.Free, prefs.getUserCommerceType());
		assertEquals(CommerceVendor.none, prefs.getUserCommerceVendor());
		assertFalse(prefs.isAdsEnabled());
		assertEquals(CommercePosition.Actionbar, prefs.getCommercePosition());
	}
}
