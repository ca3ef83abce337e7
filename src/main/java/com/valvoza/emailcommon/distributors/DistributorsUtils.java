/*
 * Decides once which distributor this install belongs to and keeps the answer in Preferences.
 * setupDisrtibutorSettingIfNeeded acts only while the stored id is UNKNOWN. It tries each path in
 * a ';'-separated list, either the fixed list or a simulated path from Preferences. The first file
 * that opens selects the non-store id; if none opens, PLAY_STORE is chosen. The id is then
 * reported to analytics. An opened file first stores a default signature, then its signature and
 * security_policy elements may overwrite the signature and set the Exchange bypass flag; the is*
 * and signature getters read those stored values back.
 */
package com.valvoza.emailcommon.distributors;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.google.common.base.Strings;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.R;
import com.valvoza.emailcommon.report.AnalyticsManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DistributorsUtils {

	private static final String XML_CONFIG_ELEMENT = "config";
	private static final String XML_SIGNATURE_ELEMENT = "signature";
	private static final String XML_SECURITY_ELEMENT = "security_policy";

	/**
	 * A security_policy value enables the bypass only when it is exactly "1"; any other value, or
	 * a missing attribute (null), stores false.
	 */
	private static final String BYPASS_ENABLED_VALUE = "1";

	private static String LOG_TAG = DistributorsUtils.class.getSimpleName();

	private static final String DEFAULT_SIGNATURE_SUFFIX = "Northwind";

	public static final int SIGNATURE_ID = 1001;

    /**
     * Built once, when the class loads, from the external storage root path.
     */
    public static final String DEFAULT_DEBUG_SIGNATURE_FILE_PATH = Environment.getExternalStorageDirectory().getPath()+"/Valvoza/mailwise_config.xml";

	/**
	 * Two candidate config paths joined by ';'; isDistributor1 splits them and tries them in
	 * order.
	 */
	private static final String SIGNATURE_FILE_PATH =
			"/oem/MailWise/mailwise_config.xml;/system/app/MailWise/mailwise_config.xml";

	/**
	 * With simulation switched on this is true whatever id is stored; otherwise it is true only
	 * for the non-store id that setup writes when a config file opens.
	 */
	public static boolean isDistributor(Context context){
		Preferences prefs = Preferences.getPreferences(context);
		if(prefs.isSimulateDistributorSignature()){
			return true;
		}
		String distributor  = prefs.getDistributorId();
		return MailWiseDistributorIds.BENQ.equals(distributor);
	}

	/**
	 * Also true while the id is still UNKNOWN, so code that runs before setup finishes treats the
	 * install as a store install.
	 */
	public static boolean isPlayStoreDistributor(Context context){
		Preferences prefs = Preferences.getPreferences(context);
		String distributor  = prefs.getDistributorId();
		return MailWiseDistributorIds.PLAY_STORE.equals(distributor) || isUnknownDistributor(context);
	}

	public static boolean isUnknownDistributor(Context context){
		Preferences prefs = Preferences.getPreferences(context);
		String distributor  = prefs.getDistributorId();
		return MailWiseDistributorIds.UNKNOWN.equals(distributor);
	}

	public static String getDistributorSignature(Context context){
		// Only a null stored signature falls back to the formatted resource string; an empty
		// string is returned as it is.
		String distributorSignature  = Preferences.getPreferences(context).getDistributorSignature();
		if(distributorSignature == null){
			distributorSignature = getDefaultDistributorSignature(context);
		}
		return distributorSignature;
	}

	public static String getDefaultDistributorSignature(Context context){
		return context.getString(R.string.default_distributor_signature, DEFAULT_SIGNATURE_SUFFIX);
	}

    private static String getSettingsFilePaths(Context context){
        String signaturesFilePath;
        Preferences prefs = Preferences.getPreferences(context);
        // With simulation on, the path comes from Preferences and may hold one path or several
        // separated by ';'.
        if(prefs.isSimulateDistributorSignature()){
            signaturesFilePath = prefs.getSimulatedDistributorConfigFilePath();
        }else{
            signaturesFilePath = SIGNATURE_FILE_PATH;
        }
        // An empty result is only logged; isDistributor1 then returns false, so setup stores
        // PLAY_STORE.
        if (Strings.isNullOrEmpty(signaturesFilePath)){
            Log.e(LOG_TAG, "Empty signaturesFilePath !!!!");
        }
        return signaturesFilePath;
    }

	public static void setupDisrtibutorSettingIfNeeded(Context context){
		//if we already set the distributor once we don't setup each time
		if(!isUnknownDistributor(context)){
			// Any stored id other than UNKNOWN ends setup here, so config files are read and the
			// analytics event is sent only while the id is UNKNOWN.
			return;
		}
		Preferences prefs = Preferences.getPreferences(context);
        String settingsFilePaths = getSettingsFilePaths(context);
        if(isDistributor1(context, settingsFilePaths)){
			prefs.setDistributorId(MailWiseDistributorIds.BENQ);
		}else{
			prefs.setDistributorId(MailWiseDistributorIds.PLAY_STORE);
		}


		// The id is read back from Preferences, so the log and the event carry the value actually
		// stored above.
		Log.i(LOG_TAG, "Reporting DISTRIBUTOR_ID = " + prefs.getDistributorId() + " to Analytics");


		AnalyticsManager am = new AnalyticsManager(context,null);
		am.logEvent("distributor_id", prefs.getDistributorId());
	}

	private static boolean isDistributor1(Context context,String settingFilePaths) {
		if (!Strings.isNullOrEmpty(settingFilePaths)) {
			// Paths are tried in order and the loop stops at the first file that opens; for "a;b"
			// with a missing, b is parsed.
			String[] paths = settingFilePaths.split(";");
			for (String path : paths) {
				if (parseDistibutor1SettingFile(context, path)) return true;
			}
		}
		return false;
	}

	/**
	 * Returns true as soon as the file opens, whether or not its XML parses; only
	 * FileNotFoundException gives false.
	 */
	private static boolean parseDistibutor1SettingFile(Context context,String settingFilePath){

		FileInputStream is = null;
        if(Strings.isNullOrEmpty(settingFilePath)){
            Log.e(LOG_TAG, "parseDistibutor1SettingFile NullOrEmpty FileInputStream");
            return false;
        }
		try {
			is = new FileInputStream(settingFilePath);

			// Stored before parsing, so a file without a signature element still leaves a non-null
			// signature in Preferences.
			String defaultSignature = getDefaultDistributorSignature(context);
            // setting into preferences until we get an explicit signnature

            Preferences.getPreferences(context).setDistributorSignature(defaultSignature);
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(is, "UTF-8");
				parseInternal(context, parser);

			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to parse the distributor setting file",e);
			}
		} catch (FileNotFoundException e) {
            Log.i(LOG_TAG, "File not found. This is not distributor1",e);
			return false;
		} finally {
			// When the constructor throws FileNotFoundException, is stays null and there is
			// nothing to close.
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
		}
		return true;
	}

	private static void parseInternal(Context context, XmlPullParser parser) throws XmlPullParserException, IOException{

		// Walks every parser event but acts only on start tags.
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// the config element is a container, its children are handled in later iterations
			if (name.equals(XML_SIGNATURE_ELEMENT)) {
				parseSignature(context, parser);
			} else if (name.equals(XML_CONFIG_ELEMENT)) {
				continue;
			} else if (name.equals(XML_SECURITY_ELEMENT)) {
				parseSecurityPolicy(context, parser);
			}

			else {
				// Unknown elements are skipped together with their whole subtree, so a signature
				// nested inside one is ignored.
				skip(parser);
			}
		}
	}

	private static void parseSignature(Context context, XmlPullParser parser) throws XmlPullParserException, IOException{
		// A missing value attribute gives null, which is stored as is and makes
		// getDistributorSignature fall back to the default.
		String value  = getValueAttribute(parser);
		Log.i(LOG_TAG, "parseSignature value = " + value);
		Preferences.getPreferences(context).setDistributorSignature(value);
	}

	private static void parseSecurityPolicy(Context context, XmlPullParser parser) throws XmlPullParserException, IOException{
		String value  = getValueAttribute(parser);
		Log.i(LOG_TAG, "parseSecurityPolicy value = " + value);
		Preferences.getPreferences(context).setIsExchangeBypassPermitted(BYPASS_ENABLED_VALUE.equals(value));
	}

	private static String getValueAttribute(XmlPullParser parser) {
		return parser.getAttributeValue(null, "value");
	}

	/**
	 * Consumes events up to the matching end tag by counting depth: for <a><b/></a> entered at a,
	 * depth goes 1 to 2 at b, back to 1 at /b and 0 at /a. It must be called on a START_TAG, or it
	 * throws IllegalStateException.
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

}
