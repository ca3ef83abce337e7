package com.valvoza.email.activity.vip;

import android.app.Fragment;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.valvoza.email.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper for starting an activity for selection a ringtone , and constructing 
 * tha approriate intent fields acording to the state of the app.
 *
 */
public class ContactSoundSelectorHelper {
    /**
     * Used for the ringtone selection activity request, gets incremented as we start activities
     * and thus need more unique IDs.
     */
    private int mCurrentNotificationRequestId;
    private Fragment mFragment;
    private Callback mCallback;


    /**
     * Map from a request id to a contacts email for which the request has been done.
     */
    private Map<Integer, String> mRequestIdTotag = new HashMap<>();

    /**
     * Calback to be called when the sound to be selected has changed.
     *
     */
    public interface Callback {
        void onNotificationSelected(String tag, String newNotificationSound);
    }

    /**
     * Construct the helper.
     * @param fragment owning fragment needed for activity starting and for passing the results.
     * @param callback Callback to be called when the sound to be selected has changed.
     */
    public ContactSoundSelectorHelper(final Fragment fragment, final Callback callback) {
        mFragment = fragment;
        mCallback = callback;
    }

    /**
     * Starts a sound selection activity
     * @param tag tag for which selection has been requested. will be used in the call back.
     * @param defaultNotificationUri The sound to show as currently selected, or null or empty for none.
     */
    public void startNotificationSelectionActivity(String tag, String defaultNotificationUri) {
        // A null or empty string becomes a null Uri, so the picker opens with no sound
        // preselected.
        Uri existingOrDefaultNotification = (defaultNotificationUri == null || defaultNotificationUri.isEmpty()) ? null :  Uri.parse(defaultNotificationUri);

        //keep track of the request id and the contact key so if needed we can pass this key after receiving the selection
        mRequestIdTotag.put(++mCurrentNotificationRequestId, tag);

        // The tag is stored under the new id before the picker starts, so the result can be
        // matched back to it. Ids start at 1 and grow by one per request.
        startRigntoneSelectionActivity(mFragment, existingOrDefaultNotification, mCurrentNotificationRequestId);
    }
    public void onAcitivtyResult(int requestCode, Intent data) {
        // Removing the entry means each request id is delivered at most once. Request codes this
        // helper did not issue map to null and are ignored.
        String tag = mRequestIdTotag.remove(requestCode);
        String chosenRingtone;
        Uri uri;

        //Not for us
        if (tag == null) {
            return;
        }

        // The picker returns a null URI when the user chooses silent. That null is passed on to
        // the callback unchanged.
        uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        if (uri != null) {
            chosenRingtone = uri.toString();
        } else {
            chosenRingtone = null;
        }

        mCallback.onNotificationSelected(tag, chosenRingtone);
    }


    private static Uri getDefaultNotificationUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Sartting a ringtone selection activity
     * @param fragment the owning fragment
     * @param existingNotification the current notification, could be null
     * @param requestId The request id used to start the selection activity.
     */
    private static void startRigntoneSelectionActivity(final Fragment fragment, final Uri existingNotification, int requestId) {

        // Any failure to start the picker, such as no activity handling the action, is swallowed.
        // No callback follows.
        try {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, fragment.getString(R.string.vip_select_sound));
            // The system default notification sound is what the picker's default entry maps to.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, getDefaultNotificationUri());
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingNotification);

            fragment.startActivityForResult(intent, requestId);
        } catch (Exception ex) {
            // Failing to start the picker is ignored
        }
    }
}
