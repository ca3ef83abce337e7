package com.valvoza.emailcommon.parseimpl;

import android.content.Context;
import android.os.Build;

import com.google.common.base.Strings;
import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.R;
import com.valvoza.emailcommon.utility.Utility;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide Parse setup, login and ACL-protected saves. All state is in static fields, so every
 * caller shares one Parse user and one init status.
 */
public class ParseHelper {
	private static final Logger LOG = Logger.getLogger(ParseHelper.class);

	private static final int FAILED = 5;

	private static final int FAILED_TO_SIGNUP = 4;

	private static final int USER_NAME_TAKEN = 3;

	private static final int FAILED_TO_LOGIN = 2;

	private static final int SUCCESS = 1;

	/**
	 * Failed remote reads beyond this count make getRemoteUserData return the "-1" placeholder
	 * without querying. With the count at 11 the query is no longer sent, and only a successful
	 * query resets it to 0.
	 */
	private static final int MAX_RETRY_COUNT = 10;
	public static final boolean CHECK_ON_SERVER = true;
	private static int sCurrentRetryCount = 0;

	private static final String MAILWISE_ID_COMLUMN = "mailwiseID";
	private static final String RATING_TABLE = "Ratings";
	private static final String RATING_DATE_COLUMN = "sentOn";
	private static final String RATING_VALUE_COLUMN = "ratingValue";

	// default server connection string: the "parse.server" setting (runs point it at the backend on this
	// machine, stubs/parse-server), else DEFAULT_CONNECTION_STRING
	private static final String PARSE_SERVER_SETTING = "parse.server";
	private static final String DEFAULT_CONNECTION_STRING = "https://parseapi.back4app.com/";

	/**
	 * Set only when the SDK is up and the current user is no longer anonymous-linked, or anonymous
	 * mode was chosen. Cleared when a save or session fails in a way that needs the user
	 * re-established, so the next init call retries.
	 */
	private static boolean sFullInitAllDone = false;
	private static Object sEnableUserAndSecurityLock = new Object();

	private static boolean sIsParseInitialized = false;

	// we will use this in order to prevent reentrance problems with parse
	private static AtomicBoolean sIsOtherTaskInProgress = new AtomicBoolean();
	private static boolean securityEnabled = false;
	private static boolean useAnnonymous = false;
	// time of the last login/signup attempt
	private static long mLastLoginAttemptAttempt = 0;

	public static boolean initParseAndLoginIfNeeded(Context context) {
		return initParseIfNeeded(context, false);
	}

	public static boolean initParseIfNeededSkipLogin(Context context) {
		return initParseIfNeeded(context, true);
	}

	/**
	 * If all init is already done, will tyr to reinit if needed only.
	 * 
	 * @param skiplogin
	 *            Skips the login call to parse, used when we are in a bad state
	 * @return true if parse is initilized
	 */
	private static boolean initParseIfNeeded(Context context, boolean skiplogin) {
		Context appContext = context.getApplicationContext();
		// Once fully initialized, no SDK or login work is repeated.
		if (sFullInitAllDone) {
			LOG.info("parse init attempt skipped since were fully initilized - " + sFullInitAllDone);
			return true;
		}

		initParseSdkIfneeded(appContext);

		if (!skiplogin) {
			enableUserAndSecurityIfPossible(appContext);
		}

		// While the user is still anonymous-linked and anonymous mode was not chosen, this stays
		// false, so each later call repeats the login path, throttled to once per 30 seconds.
		sFullInitAllDone = sIsParseInitialized && (useAnnonymous || !ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
		LOG.info("parse init attempt finished - " + sFullInitAllDone);
		// Returns the SDK status, not the full-init status, so callers can use Parse while login
		// is still pending.
		return sIsParseInitialized;
	}

	private static void enableUserAndSecurityIfPossible(Context appContext) {
		// The window check and its update are under the lock, so concurrent callers produce at
		// most one login attempt per 30 seconds.
		synchronized (sEnableUserAndSecurityLock) {
			// lets wait until 30 seconds tiem window pass and retry
			if ((mLastLoginAttemptAttempt + 30000L) < System.currentTimeMillis()) {
				LOG.debug("Trying to login/signup to Parse");
				loginOrSignupToParseIfNeeded(appContext);
				// Stamped after the attempt, so the 30 second window counts from when the attempt
				// ended, failed or not.
				mLastLoginAttemptAttempt = System.currentTimeMillis();
				// even if it fails , its ok we will login the next time
				// this will allow us to save data when there is no network
				// better then not having acl set and nobody can see the data
				enableUserSecurity(appContext);
			}
		}
	}

	/**
	 * Synchronized so two threads can't both see sIsParseInitialized false and initialize the SDK
	 * twice.
	 */
	private synchronized static void initParseSdkIfneeded(Context context) {
		if (!sIsParseInitialized) {
			String ParseAppId = context.getString(R.string.parse_app_id);
			String ParseClientId = context.getString(R.string.parse_client_key);

			// The local datastore must be enabled before Parse.initialize; the pin and unpin calls
			// in this class depend on it.
			LOG.debug("Enabling Parse Local data store");
			// Enable Local Datastore.
			Parse.enableLocalDatastore(context);

			String connectionString = getParseConnectionString(context);

			LOG.info("Initilizing parse");
			Parse.Configuration.Builder parseConfBuilder = new Parse.Configuration.Builder(context).applicationId(ParseAppId)
					.clientKey(ParseClientId).server(connectionString);
			parseConfBuilder.enableLocalDataStore();
			Parse.initialize(parseConfBuilder.build());

			LOG.debug("Enabling parse automatic user");
			// With automatic user on, getCurrentUser() returns a local anonymous user before any
			// login; the code below dereferences it without a null check.
			ParseUser.enableAutomaticUser();

			sIsParseInitialized = true;
		}
	}

	/**
	 * A connection string from the coupon feature overrides the default. A JSON error or an empty
	 * value falls back to the parse.server setting or DEFAULT_CONNECTION_STRING.
	 */
	private static String getParseConnectionString(Context context) {
		// first check custom feature
		String connectionString = null;
		if (ParseCouponHelper.isFeatureCouponEnabled(context, "CUSTOM_PARSE_CONNECTION")) {
			JSONObject couponExtraContent = ParseCouponHelper.getCouponExtraContentJson(context, "CUSTOM_PARSE_CONNECTION");
			try {
				connectionString = couponExtraContent.getString(FeaturesIds.CUSTOM_PARSE_CONNECTION_CONTENT.connection_string
						.name());
			} catch (JSONException e) {
				LOG.error("Failed to fetch custom connection string to arse",e);
			}
		} 
		if (!Strings.isNullOrEmpty(connectionString)){
			return connectionString;
		}

		return System.getProperty(PARSE_SERVER_SETTING, DEFAULT_CONNECTION_STRING);
	}

	private static void loginOrSignupToParseIfNeeded(Context appContext) {
		if (!useAnnonymous) {
			// if the current user is not anonymous and has no pending user name - we are good
			if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()) || ParseUser.getCurrentUser().isDirty("username")) {
				loginOrSignup(appContext);
			} else {
				LOG.info("Already authinticated to Parse from previous run of the application");
			}
		} else {
			LOG.info("Using annonymous parse user");
			if (ParseUser.getCurrentUser().getObjectId() == null) {
				try {
					ParseUser.getCurrentUser().save();
				} catch (ParseException e) {
					LOG.info("Can't save anonymous user");
					handleParseExceptions(e, appContext);
				}
			}
		}
	}

	/**
	 * The alternate id is tried only when the device id's username is taken. If both are taken,
	 * anonymous mode holds for the rest of the process, since nothing resets useAnnonymous.
	 */
	private static void loginOrSignup(Context appContext) {
		try {
			// access the device id
			String mailwiseID = Device.getDeviceId(appContext);
			int retCoe = loginOrSignupWithID(appContext, mailwiseID);
			if (USER_NAME_TAKEN == retCoe) {
				String alternateId = Device.getAlternateId(appContext);
				retCoe = loginOrSignupWithID(appContext, alternateId);
				// both ids are taken - stay with the anonymous user
				if (USER_NAME_TAKEN == retCoe) {
					useAnnonymous = true;
				}
			}

		} catch (IOException e2) {
			LOG.warn("Probably an Error Getting The Device ID For the signup", e2);
		}
	}

	/**
	 * Username is the given id and the password is derived from it with Build.DEVICE. A null
	 * password returns FAILED without contacting the server.
	 */
	private static int loginOrSignupWithID(Context appContext, String mailwiseID) {
		String userName = mailwiseID;
		String password = SimpleCrypto.encrypt(Build.DEVICE, mailwiseID);
		if (password != null) {
			try {
				ParseUser.logIn(userName, password);
				LOG.info("logged into parse succsufuly");
				return SUCCESS;

			} catch (ParseException e) {
				if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
					LOG.warn("Can't login - Auto-Generated User will be used", e);
					saveCurrentUserIfNeeded();
					return FAILED_TO_LOGIN;
				}
				boolean tryToSignUp = true;
				if (tryToSignUp) {
					try {

						LOG.debug("Can't login but we have a connection & error code indicate user doesn't exist - we will try to sign up");
						ParseUser user = ParseUser.getCurrentUser();
						// Signup converts the current anonymous user, so that user has to exist on
						// the server first; an unsaved user returns FAILED.
						saveCurrentUserIfNeeded();

						// If we are locked in a bad state we will not save
						// anything
						// we have to use the anonymous user generated in
						// this case for the entire run
						if (user.getObjectId() != null) {
							user.setUsername(userName);
							user.setPassword(password);
							user.signUp();
							return SUCCESS;
						} else {
							return FAILED;
						}
					} catch (NullPointerException e1) { // review - do we
						// need this ?
						LOG.error("Failed to SignUp - Null pointer exception", e1);
						return FAILED_TO_SIGNUP;
					} catch (ParseException e1) {
						// Reported apart from other failures so loginOrSignup can retry with the
						// alternate id.
						if (e1.getCode() == ParseException.USERNAME_TAKEN) {
							LOG.info("The user name is taken the anonymous user will have to be good enough");
							return USER_NAME_TAKEN;
						}
						LOG.error("Failed to SignUp - Parse exception", e1);
						return FAILED_TO_SIGNUP;
					} catch (IllegalArgumentException e1) {
						LOG.error("Failed to SignUp - Illegal argumant exception", e1);
						return FAILED_TO_SIGNUP;
					}
				} else {
					return FAILED;
				}
			}
		} else {
			LOG.error("Failed to generate a password - we will use an Auto-Generated User", null);
			return FAILED;
		}
	}

	public static ParseResponseRatingDataHandler getRemoteUserData(Context appContext) {
		// Only one caller runs at a time; others get null at once instead of waiting. The finally
		// block clears the flag on every return or exception.
		boolean didWeRan = sIsOtherTaskInProgress.compareAndSet(false, true);
		if (didWeRan) {
			try {
				String mailwiseID;
				try {
					mailwiseID = Device.getDeviceId(appContext);
				} catch (IOException e) {
					LOG.error("Failed to get the device id", e);
					sCurrentRetryCount++;
					return null;
				}
				if (sCurrentRetryCount > MAX_RETRY_COUNT) {
					LOG.warn("getRemoteUserData() will not executed becuase the max retry count is passed", null);
					// "-1" for both date and value is the no-data placeholder, also returned when
					// no row matches.
					return new ParseResponseRatingDataHandler(mailwiseID, "-1", "-1");
				}
				initParseAndLoginIfNeeded(appContext);
				ParseQuery<ParseObject> headerScoreQuery = ParseQuery.getQuery(RATING_TABLE);
				// Stored ids are hashed, so the match is against the SHA hash of the id.
				headerScoreQuery.whereEqualTo(MAILWISE_ID_COMLUMN, Utility.getShaHash(mailwiseID));
				try {
					List<ParseObject> headerScoreResults = headerScoreQuery.find();
					if (headerScoreResults != null && headerScoreResults.size() != 0) {
						// Only the first matching row is used.
						ParseObject remoteObject = headerScoreResults.get(0);
						String positionDatestr = remoteObject.getString(RATING_DATE_COLUMN);
						String positionValuestr = remoteObject.getString(RATING_VALUE_COLUMN);
						sCurrentRetryCount = 0;
						return new ParseResponseRatingDataHandler(mailwiseID, positionDatestr, positionValuestr);
					} else { // if there result are null or empty we will count
								// the
						// try as ok
						sCurrentRetryCount = 0;
						return new ParseResponseRatingDataHandler(mailwiseID, "-1", "-1");
					}
				} catch (ParseException e) {
					LOG.error("Failed to retrieve result from server", e);
					sCurrentRetryCount++;
					return null;
				}
			} finally {
				sIsOtherTaskInProgress.set(false);
			}
		} else {
			LOG.warn("getRemoteUserData() will not executed becuase anpther task is in progress", null);
			return null;
		}
	}

	public static List<ParseObject> runQueryFromServerAndPinIt(String queryLabel, ParseQuery<ParseObject> parseQuery) {
		// An empty label falls back to the class name so the pin group still has a name.
		if (queryLabel == null || queryLabel.isEmpty()) {
			queryLabel = parseQuery.getClassName();
			LOG.error("invalid ot empty query label was recived to run and cache");
		}
		List<ParseObject> accountsResult = null;
		try {
			accountsResult = parseQuery.find();
		} catch (ParseException e) {
			LOG.error("Error trying to query parse", e);
			handleParseExceptions(e, null);
			return null;
		}
		try {
			// Unpinning first leaves the label holding exactly this result, with rows gone from
			// the server dropped locally. If find failed above, the old pins are kept.
			ParseObject.unpinAll(queryLabel);
			ParseObject.pinAll(queryLabel, accountsResult);
		} catch (ParseException e) {
			LOG.error("Error trying to pin query results", e);
			handleParseExceptions(e, null);
			return null;
		}
		return accountsResult;
	}

	/**
	 * The empty default ACL with current-user access gives each new object read and write for its
	 * creating user only. A user without an objectId leaves security off and returns false, so a
	 * later call retries.
	 */
	public static boolean enableUserSecurity(Context context) {
		if (!securityEnabled) {
			saveCurrentUserIfNeeded();
			if (ParseUser.getCurrentUser().getObjectId() != null) {
				ParseACL defaultACL = new ParseACL();
				ParseACL.setDefaultACL(defaultACL, true);
				securityEnabled = true;
				LOG.debug("Default ACL security enabled");
			} else {
				LOG.warn("No User in Parse yet can't enable Default ACL security enabled");
				return false;
			}
		}
		return true;
	}

	// save only if needed - we can reach to this state only if we are in bad
	// state.
	private static void saveCurrentUserIfNeeded() {
		ParseUser user = ParseUser.getCurrentUser();
		if (user.getObjectId() == null) {
			try {
				LOG.debug("Will try to save user to parse");
				user.save();
			} catch (ParseException e) {
				LOG.info("Failed to save user to parse");
				int parseExceptionCode = e.getCode();
				// OBJECT_NOT_FOUND here means the server rejects the local user. Logging out drops
				// it and clearing full-init makes the next init start over.
				if (ParseException.OBJECT_NOT_FOUND == parseExceptionCode) {
					sFullInitAllDone = false;
					LOG.error("Parse is at bad state - attempting to logout A");
					ParseUser.logOut();
				}
				handleParseExceptions(e, null);
			} catch (IllegalArgumentException e) {
				LOG.error("Parse is at bad state - attempting to logout B");
				ParseUser.logOut();
				LOG.error("Failed to save user to parse", e);
			}
		}
	}

	/**
	 * Only INVALID_SESSION_TOKEN is acted on; other codes are ignored. With a context, re-login is
	 * queued through the intent service rather than run inline.
	 */
	static void handleParseExceptions(ParseException e, Context context) {
		int parseExceptionCode = e.getCode();
		if (ParseException.INVALID_SESSION_TOKEN == parseExceptionCode) {
			// review notice that we might not need to switch to annonymous since
			// our token is linked to our uuid - so un log in - login would be a
			// better option
			sFullInitAllDone = false;
			LOG.error("Parse INVALID_SESSION_TOKEN - attempting to logout");
			ParseUser.logOutInBackground();
			if (context != null) {
				LOG.error("Parse attempting to logback in");
				ParseIntentService.initParseAndLogin(context);
			}
		}
	}

	public static boolean updatePraseObjectIfNeeded(ParseObject accountPraseObject, String columnName, Object ObjectToStore) {
		// update only if the value changed
		Object currentVal = accountPraseObject.get(columnName);
		LogMF.debug(LOG, "Requested to updated if needed sendValue= {0} ObjectsValue = {1}", ObjectToStore, currentVal);
		// Returns true only when the object changed, so callers can skip a save. Example: stored
		// 5, new 5 gives false; stored 5, new null stores JSONObject.NULL and gives true; stored
		// null, new null gives false.
		if (ObjectToStore != null && !ObjectToStore.equals(currentVal)) {
			accountPraseObject.put(columnName, ObjectToStore);
			return true;
		} else if (ObjectToStore == null && currentVal != null) {
			accountPraseObject.put(columnName, JSONObject.NULL);
			return true;
		} else {
			return false;
		}
	}

	public static boolean saveWithAcl(ParseObject keepAliveObject) {
		ParseUser user = ParseUser.getCurrentUser();
		// if we are locked in a bad state we will not save anything
		// no reason to update anything we will not upload it
		saveCurrentUserIfNeeded();
		// The object's ACL grants access to the current user only. Nothing is saved while that
		// user has no objectId.
		if (user.getObjectId() != null) {
			keepAliveObject.setACL(new ParseACL(user));
			try {
				keepAliveObject.save();
				return true;
			} catch (ParseException e) {
				LOG.error("Exception while saving", e);
				int parseExceptionCode = e.getCode();
				if (ParseException.OBJECT_NOT_FOUND == parseExceptionCode) {
					sFullInitAllDone = false;
					LOG.error("Parse can't find current user - attempting to logout C");
					ParseUser.logOut();
				}
				handleParseExceptions(e, null);
				return false;
			}
		}
		return false;
	}

	public static void cacheClassInBackground(final String className) {
		ParseQuery<ParseObject> pubsQuery = new ParseQuery<ParseObject>(className);
		pubsQuery.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> posts, ParseException e) {
				// The result and the error are checked independently, so results that arrive are
				// pinned even when an error is also reported.
				if (posts != null) {
					ParseObject.pinAllInBackground(className, posts);
				}
				if (e != null) {
					LOG.error("Error while retriving a query from Parse", e);
					handleParseExceptions(e, null);
				}
			}
		});
	}

	/**
	 * Puts the value in the column, or JSONObject.NULL when the value is null.
	 * 
	 * @param statsObject
	 * @param columnName
	 * @param value
	 */
	public static void safePut(ParseObject statsObject, String columnName, Object value) {
		if (value != null) {
			statsObject.put(columnName, value);
		} else {
			statsObject.put(columnName, JSONObject.NULL);
		}
	}

	public static boolean isInitilized() {
		return sIsParseInitialized;
	}
}
