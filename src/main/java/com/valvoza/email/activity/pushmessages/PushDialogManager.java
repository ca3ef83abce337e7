package com.valvoza.email.activity.pushmessages;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;

import com.valvoza.email.activity.ContainerFragmentActivity;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.parseimpl.ParseIntentService;
import com.valvoza.emailcommon.parseimpl.ParsePushPopupHelper;
import com.valvoza.emailcommon.parseimpl.ParseSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is responsible for deciding which dialog should be shown
 */
public class PushDialogManager {
	
	//highest popup content versions this client knows how to display
	private static final int CURRENT_GENERIC_POPUP_CONTENT_VERSION = 2;  
	/**
	 * The add-account, donate and please-upgrade versions must match exactly, while the generic
	 * popup accepts any version from 1 up to the generic constant.
	 */
	private static final int CURRENT_ADD_ACCOUNT_POPUP_CONTENT_VERSION = 1; 
	private static final int CURRENT_DONATE_POPUP_CONTENT_VERSION = 1;
    private static final int CURRENT_PLEASE_UPGRADE_POPUP_CONTENT_VERSION = 1;

	/**
	 * Keys read from the pushed popup JSON content; changing a value changes which payload field
	 * is read.
	 */
	public static final String JSON_TITLE = "title";	 
	private static final String JSON_VERSION = "version";
	private static final String JSON_CONTENT_ID = "contentId";
	public static final String JSON_BODY = "body1";
	private static final String JSON_BODY_PAGE_1 = "bodyPage1";
	private static final String JSON_BOSY_FONT_SIZE_PAGE_2 = "bodyFontSizePage2";
	private static final String JSON_BODY_FONT_SIZE_PAGE_1 = "bodyFontSizePage1";
	private static final String JSON_BODY_PAGE_2 = "bodyPage2";
	private static final String JSON_BODY_FONT_SIZE = "body_font_size";
	private static final String JSON_UPGRADE_TEXT = "upgrade_button";
	private static final String JSON_LEARN_MORE_TEXT = "learn_more_button";
    private static final String JSON_FOOTER = "footer";
	private static final String JSON_POSITIVE_TEXT = "positiveText";
	private static final String JSON_NEGATIVE_TEXT = "negativeText";
	private static final String JSON_POSITIVE_URL = "positiveURL";
	private static final String JSON_NEGATIVE_URL = "negativeURL";


    /**
     * Shows at most one popup from the stored list, removes its id from preferences and reports it
     * to the backend. A null or empty list returns before preferences or the backend are touched.
     * If nothing could be shown, the backend is still called with an empty list.
     */
    public static void displayPushPopupIfNeeded(Activity activity, FragmentManager fm) {
		Preferences prefs = Preferences.getPreferences(activity);

        List<Integer> popupsToDisplay = prefs.getPushPopupsToDisplay();
		if (popupsToDisplay == null || popupsToDisplay.size() == 0) {
            return;
        }

        ArrayList<Integer> displayedPopupList = displayPopups(activity, fm, popupsToDisplay);
        //the popups we displayed are removed from the preferences, the rest stay for later.
        updatePrefsWithShownPopups(activity, popupsToDisplay, displayedPopupList);

        //update the backend with the popups that were displayed
        ParseIntentService.updateShownPushPopups(activity, displayedPopupList);
	}

    /**
     * update preferences with the new list of popups to diplay (removing the ones that we just displayed)
     * @param context                      app context.
     * @param originalPopupsToDisplayList  the original list of popups we found in the preferences.
     * @param displayedPopupList           the popups we displayed.
     */
    private static void updatePrefsWithShownPopups(Activity context, List<Integer> originalPopupsToDisplayList, List<Integer> displayedPopupList) {
        // Every entry equal to a shown id is dropped, including duplicates. Ids that failed to
        // show, or that no branch handles, stay stored for a later call.
        List<Integer> finalPopupsToDisplayList = new ArrayList<Integer>();
        for (Integer originalPopup : originalPopupsToDisplayList) {
            if (!displayedPopupList.contains(originalPopup)) {
                //only leave the ones that we didn't yet show
                finalPopupsToDisplayList.add(originalPopup);
            }
        }

        // An empty result is stored as null; both readers of this list treat null and empty alike
        // as nothing to show.
        if (finalPopupsToDisplayList.isEmpty()) {
            Preferences.getPreferences(context).setPushPopupsToDisplay(null);
        } else {
            Preferences.getPreferences(context).setPushPopupsToDisplay(finalPopupsToDisplayList);
        }
    }

    /**
     * display the first push popup in the list that can be displayed
     * @param context             app context.
     * @param fm                  fragment manage to display the dialogs.
     * @param popupsToDisplayList list of popups to display.
     * @return the list of popups we displayed
     */
    private static ArrayList<Integer> displayPopups(Activity context, FragmentManager fm, List<Integer> popupsToDisplayList) {
        // Holds at most one id, because the first successful display ends the method.
        ArrayList<Integer> displayedPopupList = new ArrayList<Integer>(); //we will get the list of popupes we actually displayed.
        // Priority follows the order of the stored list, not the id value. Example: for [4, 3]
        // with no add-account content, 4 returns false, 3 is shown, the result is [3], and 4 stays
        // stored.
        for (Integer popupToDisplay : popupsToDisplayList) {
            if (popupToDisplay == ParsePushPopupHelper.FEED_BACK_DIALOG_ID) {
                boolean displayed = displayFeedbackPopupIfNeeded(context, fm);
                if (displayed) {
                    displayedPopupList.add(popupToDisplay);
                    //if we displayend anything, it was more important than the rest, so hide rest.
                    return displayedPopupList;
                }
            }

            if (popupToDisplay == ParsePushPopupHelper.INTRODUCE_DIALOG_ID) {
                boolean displayed = displayIntroiducePopupIfNeeded(context, fm);
                if (displayed) {
                    displayedPopupList.add(popupToDisplay);
                    //if we displayend anything, it was more important than the rest, so hide rest.
                    return displayedPopupList;
                }
            }

            if (popupToDisplay == ParsePushPopupHelper.PLEASE_UPGRADE_DIALOG_ID) {
                boolean displayed = displayPleaseUpgradePopupIfNeeded(context, fm);
                if (displayed) {
                    displayedPopupList.add(popupToDisplay);
                    //if we displayend anything, it was more important than the rest, so hide rest.
                    return displayedPopupList;
                }
            }

            if (popupToDisplay == ParsePushPopupHelper.GENERIC_DIALOG_ID) {
                boolean displayed = displayGenericPopupIfNeeded(context, fm);
                if (displayed) {
                    displayedPopupList.add(popupToDisplay);
                    //if we displayend anything, it was more important than the rest, so hide rest.
                    return displayedPopupList;
                }
            }

            if (popupToDisplay == ParsePushPopupHelper.ADD_ACCOUNT_DIALOG_ID) {
                boolean displayed = displayAddAccountPopupIfNeeded(context, fm);
                if (displayed) {
                    displayedPopupList.add(popupToDisplay);
                    //if we displayend anything, it was more important than the rest, so hide rest.
                    return displayedPopupList;
                }
            }


            if (popupToDisplay == ParsePushPopupHelper.PLEASE_DONATE_DIALOG_ID) {
                boolean displayed = displayDonatePopupIfNeeded(context, fm);

                if (displayed) {
                    displayedPopupList.add(popupToDisplay);
                    return displayedPopupList;
                }
            }

            // break leaves the loop and reaches the same return as the other branches.
            if (popupToDisplay == ParsePushPopupHelper.PURCHASE_PRO_DIALOG_ID) {
                boolean displayed = displayProPopupIfNeeded(context, fm);

                if (displayed) {
                    displayedPopupList.add(popupToDisplay);
                    //if we displayend anything, it was more important than the rest, so hide rest.
                    break;
                }
            }
        }
        return displayedPopupList;
    }

    /**
     * Always shows and returns true, with no content or condition check.
     */
    private static boolean displayIntroiducePopupIfNeeded(Activity activity, FragmentManager fm) {
        TTSIntroducePushDialog pushDialog = TTSIntroducePushDialog.newInstance(activity);
        pushDialog.show(fm, "");
        return true;
    }

    /**
     * Always shows and returns true, with no content or condition check.
     */
    private static boolean displayFeedbackPopupIfNeeded(Activity activity, FragmentManager fm) {
        TTSSendFeedbackPushDialog dialog = TTSSendFeedbackPushDialog.newInstance(activity);
        dialog.show(fm, "");
        return true;

    }

    /**
     * show add account pop up if required by the backend
     * @param activity
     * @param fm
     * @return true if shown false if needs to be ignored
     */
	private static boolean displayAddAccountPopupIfNeeded(Activity activity, FragmentManager fm) {
        // Null means no add-account content is stored; it is also set to null after a successful
        // display.
        String addAccountPopupContent = ParseSharedPreferences.getParseSharedPreferences(activity).getAddAccountPushMessageContentValue();
        //no addAccount content received
        if (addAccountPopupContent == null) {
            return false;
        }
        return displayAddAccountPopup(activity, fm, addAccountPopupContent);
    }

    /**
     * decide if we should display donation popup and if so then displays it
     *
     * @param activity
     * @param fm
     * @return true if shown, false if needs to be ignored
     */
    private static boolean displayDonatePopupIfNeeded(Activity activity, FragmentManager fm) {
        // Both the flag and the content are required. Only the flag is cleared after showing, so
        // the flag alone stops repeats.
        boolean shouldShowDonation = ParseSharedPreferences.getParseSharedPreferences(activity).getShouldShowDonation();
        if (!shouldShowDonation) {
            return false;
        }

        String donatePopupContent = ParseSharedPreferences.getParseSharedPreferences(activity).getDonationPushMessageContentValue();
        //no donation content received
        if (donatePopupContent == null) {
            return false;
        }

        //version check to see if user has new version.
        int versionNum = 1;
        // Malformed JSON or a missing or non-integer version skips the popup and leaves both flag
        // and content stored.
        try {
            JSONObject donatePopupJson = new JSONObject(donatePopupContent);
            versionNum = donatePopupJson.getInt(JSON_VERSION);
        }catch(JSONException e) {
            return false;
        }

        if(versionNum != CURRENT_DONATE_POPUP_CONTENT_VERSION){
            //this sreen needs update
            return false;
        }

        // we are showing the screen now.
        Preferences.getPreferences(activity).markDonationPushRequestCount();

        //donate screen
        ContainerFragmentActivity.startContainerFragmentActivity(activity, ContainerFragmentActivity.DONATION_REMINDER_POPUP);
        // Cleared only after the screen has been started, so a skipped attempt can retry later.
        ParseSharedPreferences.getParseSharedPreferences(activity).setShouldShowDonation(false);

        return true;
    }

    /**
     * displays the Pro Screen Activity
     * @param activity :this(activity )
     * @param fm
     * @return true always.
     */
    private static boolean displayProPopupIfNeeded(Activity activity, FragmentManager fm) {
        //pro screen
        ContainerFragmentActivity.startContainerFragmentActivity(activity, ContainerFragmentActivity.PURCHASE_UPGRADE);
        return true;
    }

	/**
	 * this method displays the add account window built from the given json content
	 * @param:
	 * 		addAccountPopupContentJson the popup content, nothing is displayed if null.
	 * @return true if was displayed
	 */
	public static boolean displayAddAccountPopup(final Activity activity, FragmentManager fm, String addAccountPopupContentJson) {
		// This method is also reached from the notification path, where the content extra can be
		// null.
		if (addAccountPopupContentJson == null) {
			return false;
		}

		String title = null;
		int popupVersion;
		String bodyPage1 = null;
		String bodyPage2 = null;
        int bodyFontSizePage1 = 0;
		int bodyFontSizePage2 = 0;
		// Title, version and both page bodies are required; font sizes are optional and stay 0
		// when absent.
		try {
			JSONObject addAccountPopupJson = new JSONObject(addAccountPopupContentJson);
			title = addAccountPopupJson.getString(JSON_TITLE);
			popupVersion = addAccountPopupJson.getInt(JSON_VERSION);
			bodyPage1 = addAccountPopupJson.getString(JSON_BODY_PAGE_1);
			bodyPage2 = addAccountPopupJson.getString(JSON_BODY_PAGE_2);

            if (addAccountPopupJson.has(JSON_BODY_FONT_SIZE_PAGE_1)) {
                bodyFontSizePage1 = addAccountPopupJson.getInt(JSON_BODY_FONT_SIZE_PAGE_1);
            }
			if (addAccountPopupJson.has(JSON_BOSY_FONT_SIZE_PAGE_2)) {
				bodyFontSizePage2 = addAccountPopupJson.getInt(JSON_BOSY_FONT_SIZE_PAGE_2);
			}

		} catch (JSONException exc) {
			return false;
		}
		// On a version mismatch the content stays stored, so each later stored-list attempt
		// returns false again.
		if (popupVersion != CURRENT_ADD_ACCOUNT_POPUP_CONTENT_VERSION){
			//we don't know how to handle this content version
			return false;
		}

        ContainerFragmentActivity.startAddMoreAccountsPopup(activity, title, bodyPage1, bodyPage2, bodyFontSizePage1, bodyFontSizePage2);
        // Clearing the content after starting the popup stops the stored-list path from showing it
        // again.
        ParseSharedPreferences.getParseSharedPreferences(activity).setAddAccountPushMessageContentValue(null);

        return true;

	}

	/**
     * show generic pop up if its content was received
	 * @param activity
	 * @param fm
	 * @return true if shown
	 */
	private static boolean displayGenericPopupIfNeeded(Activity activity, FragmentManager fm) {
        //get the content from the shared prefs.
        String genericPushContentJson = ParseSharedPreferences.getParseSharedPreferences(activity).getGenericPushMessageContentValue();

        //no generic content received
        if (genericPushContentJson == null) {
            return false;
        }

        return displayGenericPopup(activity, fm, genericPushContentJson);
	}



    private static boolean displayGenericPopup(Activity context, FragmentManager fm, String genericContent){
        if (genericContent == null) {
            return false;
        }

        String title = null;
        int contentId;
        int popupVersion;
        String body = null;
        String positiveText = null;
        String negativeText = null;
        String positiveUrl = null;
        String negativeUrl = null;
        // contentId and version are required. optString gives an empty string for a missing title,
        // body or button text, and the URLs stay null when absent.
        try {
            JSONObject genericPushJson = new JSONObject(genericContent);
            title = genericPushJson.optString(JSON_TITLE);
            contentId = genericPushJson.getInt(JSON_CONTENT_ID);
            popupVersion = genericPushJson.getInt(JSON_VERSION);
            body = genericPushJson.optString(JSON_BODY);
            positiveText = genericPushJson.optString(JSON_POSITIVE_TEXT);
            negativeText = genericPushJson.optString(JSON_NEGATIVE_TEXT);
            if(genericPushJson.has(JSON_POSITIVE_URL)) {
                positiveUrl = genericPushJson.getString(JSON_POSITIVE_URL);
            }
            if(genericPushJson.has(JSON_NEGATIVE_URL)) {
                negativeUrl = genericPushJson.getString(JSON_NEGATIVE_URL);
            }
        } catch (JSONException exc) {
            return false;
        }

        // Accepts versions 1 to 2. For example, 0 or 3 is rejected and the stored content is kept.
        if ( !(popupVersion <= CURRENT_GENERIC_POPUP_CONTENT_VERSION  && popupVersion > 0)){
            //we don't know how to handle this content version
            return false;
        }
        GenericPushDialog dialog;


        dialog = GenericPushDialog.newInstance(contentId, title, body, positiveText, negativeText, positiveUrl, negativeUrl);

        dialog.show(fm, "");
        // Cleared only after show, so rejected content stays stored.
        ParseSharedPreferences.getParseSharedPreferences(context).setGenericPushMessageContentValue(null);
        return true;
    }

    /**
     * display push popup when the user taps on the notification in the notification bar
     * @param activity activity that mainly tried to show the popup
     * @param popupToDisplay popup type
     * @param popupContentJson popup content
     * @return true of success
     */
    public static boolean displayPushPopupFromNotification(Activity activity, int popupToDisplay, String popupContentJson){
        // Returns the result of the chosen display method. Unknown types go to the generic popup,
        // so their content must follow the generic JSON shape.
        FragmentManager fragmentManager = activity.getFragmentManager();
        switch(popupToDisplay){
            case ParsePushPopupHelper.FEED_BACK_DIALOG_ID : return displayFeedbackPopupIfNeeded(activity, fragmentManager);
            case ParsePushPopupHelper.INTRODUCE_DIALOG_ID: return displayIntroiducePopupIfNeeded(activity, fragmentManager);
            case ParsePushPopupHelper.GENERIC_DIALOG_ID: return displayGenericPopup(activity, fragmentManager, popupContentJson);
            case ParsePushPopupHelper.ADD_ACCOUNT_DIALOG_ID: return displayAddAccountPopup(activity, fragmentManager, popupContentJson);
            case ParsePushPopupHelper.PLEASE_UPGRADE_DIALOG_ID: return displayPleaseUpgradePopup(activity, fragmentManager, popupContentJson);
            // Writing both values first sends the donation through the same checks as the
            // stored-list path. If the content then fails those checks, the flag stays true.
            case ParsePushPopupHelper.PLEASE_DONATE_DIALOG_ID:{
                //set the shared prefs variable so that the path from displayPushPopupIfNeeded and here will be same
                ParseSharedPreferences.getParseSharedPreferences(activity).setShouldShowDonation(true);
                ParseSharedPreferences.getParseSharedPreferences(activity).setDonationPushMessageContentValue(popupContentJson);
                return displayDonatePopupIfNeeded(activity, fragmentManager);
            }
            case ParsePushPopupHelper.PURCHASE_PRO_DIALOG_ID: return displayProPopupIfNeeded(activity, fragmentManager);
            default: {
                //default is GENERIC
                return displayGenericPopup(activity, fragmentManager, popupContentJson);
            }
        }
    }

    /**
     * if we have extras with notification id and notification type then, this is a push notification,
     * so show the appropriate dialog according to the type.
     * @param intent Intent that may or may not have the extras needed.
     * @param context activity
     * @return true only if we have indeed displayed something.
     */
    public static boolean displayPushDialogFromNotificationIntentIfExist(Intent intent, Activity context){
        // An id of 0 means the intent has no push notification, and nothing is shown. The popup
        // type defaults to 3, the generic popup. The notification is marked only when a popup was
        // actually shown.
        int notificationId = intent.getIntExtra("PUSH_NOTICATION_ID_EXTRA", 0);
        int popupToDisplay = intent.getIntExtra("EXTRA_PUSH_POPUP_ID", ParsePushPopupHelper.GENERIC_DIALOG_ID);
        boolean shown = false;
        if(notificationId != 0){
            //once the popup of the notification is displayed, mark the notification as shown.
            String notificationContentJson = intent.getStringExtra("PUSH_POPUP_CONTENT_JSON_EXTRA");
            shown = PushDialogManager.displayPushPopupFromNotification(context, popupToDisplay, notificationContentJson);
            if(shown){
                ParseIntentService.markNotificationAsShown(context, notificationId);
            }
        }

        return shown;
    }

    /**
     * Uses the same null-or-empty rule as displayPushPopupIfNeeded. True means that method has a
     * list to try, but it may still show nothing.
     */
    public static boolean shouldDisplayAnyPushPopup(Context context) {
        List<Integer> popupsToDisplay = Preferences.getPreferences(context).getPushPopupsToDisplay();
        if (popupsToDisplay == null || popupsToDisplay.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * show the please upgrade popup if its content was received.
     * @param activity
     * @param fm
     * @return true if shown
     */
    private static boolean displayPleaseUpgradePopupIfNeeded(Activity activity, FragmentManager fm) {
        String pleaseUpgradePopupContent = ParseSharedPreferences.getParseSharedPreferences(activity).getPleaseUpgradePushMessageContentValue();
        //no please upgrade content received
        if (pleaseUpgradePopupContent == null) {
            return false;
        }

        return displayPleaseUpgradePopup(activity, fm, pleaseUpgradePopupContent);

    }

    /**
     * Only version is required and must equal 1. Other texts stay null and the font size stays 0
     * when absent.
     */
    private static boolean displayPleaseUpgradePopup(Activity activity, FragmentManager fm, String pleaseUpgradePopupContent) {
        if (pleaseUpgradePopupContent == null) {
            return false;
        }

        //version check to see if user has new version.
        String title = null;
        int versionNum = 1;
        String body = null;
        String upgradeText = null;
        String learnMoreText = null;
        String footerText = null;
        int bodyFontSize = 0;
        try {
            JSONObject pleaseUpgradePopupJson = new JSONObject(pleaseUpgradePopupContent);
            versionNum = pleaseUpgradePopupJson.getInt(JSON_VERSION);

            if(pleaseUpgradePopupJson.has(JSON_TITLE)){
                title = pleaseUpgradePopupJson.getString(JSON_TITLE);
            }
            if(pleaseUpgradePopupJson.has(JSON_BODY)) {
                body = pleaseUpgradePopupJson.getString(JSON_BODY);
            }
            if(pleaseUpgradePopupJson.has(JSON_UPGRADE_TEXT)) {
                upgradeText = pleaseUpgradePopupJson.getString(JSON_UPGRADE_TEXT);
            }
            if(pleaseUpgradePopupJson.has(JSON_LEARN_MORE_TEXT)) {
                learnMoreText = pleaseUpgradePopupJson.getString(JSON_LEARN_MORE_TEXT);
            }
            if(pleaseUpgradePopupJson.has(JSON_FOOTER)) {
                footerText = pleaseUpgradePopupJson.getString(JSON_FOOTER);
            }
            if(pleaseUpgradePopupJson.has(JSON_BODY_FONT_SIZE)) {
                bodyFontSize = pleaseUpgradePopupJson.getInt(JSON_BODY_FONT_SIZE);
            }

        }catch(JSONException e) {
            return false;
        }

        if(versionNum != CURRENT_PLEASE_UPGRADE_POPUP_CONTENT_VERSION){
            //this sreen needs update
            return false;
        }

        //show pleaseupgrade popupController
        ContainerFragmentActivity.startPleaseUpgradePopup(activity, title, body, upgradeText, learnMoreText, bodyFontSize, footerText);
        // Cleared after the popup is started, so the stored-list path shows it only once.
        ParseSharedPreferences.getParseSharedPreferences(activity).setPleaseUpgradePushMessageContentValue(null);

        return true;
    }

}
