/*
 * List adapter for the contact addresses that have their own notification sound. Each row shows
 * the address with a remove button and a select-sound button. Both buttons carry the address as
 * their view tag, and two shared listeners read it back. Remove deletes the contact from
 * UniqueNotificationsStore and redraws the list; select-sound forwards the address to the Callback
 * supplied by the owning screen. Both clicks log an analytics event. The list itself arrives
 * through swap, which the fragment calls when the store changes.
 */
package com.valvoza.email.activity.uniquenotifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.emailcommon.report.AnalyticsManager;
import com.valvoza.emailcommon.uniquenotifications.UniqueNotificationsStore;

import java.util.List;

public class UniqueNotificationsSettingsAdapter extends BaseAdapter {

    private UniqueNotificationsStore mStore;
    private Context mContext;
    private List<String> mContacts;
    /**
     * One listener instance serves every row. The contact is identified only by the clicked view's
     * tag.
     */
    private final View.OnClickListener ON_REMOVE_BUTTON_LISTENER = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A view without a tag has no contact to act on, so the click is ignored.
            String email = (String)v.getTag();
            if (email == null) {
                return;
            }

            // Remove the contact
            mStore.removeContact(email);
            // Refresh the contact list
            notifyDataSetChanged();
            // A new AnalyticsManager is created for each click to log the removal under the
            // unique_notifications category.
            AnalyticsManager analyticaManager = new AnalyticsManager(mContext, null);
            analyticaManager.logEvent("unique_notifications", "unique_notifications_ACT", "contact_removed");
        }};
        /**
         * Receives select-sound clicks. It is set once in the constructor.
         */
        private Callback mCallback;
        private final View.OnClickListener ON_SELECT_SOUND_LISTENER = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String email = (String)v.getTag();
                if(email == null) {
                    return;
                }
                // Passes the raw address, and the owner looks up that contact's current sound
                // itself.
                mCallback.onSelectNotificationClicked(email);
                AnalyticsManager analyticaManager = new AnalyticsManager(mContext, null);
                analyticaManager.logEvent("unique_notifications", "unique_notifications_sound_selected_ACT", "");
            }
        };

        public UniqueNotificationsSettingsAdapter(Context context, Callback callback) {
            super();
            mContext = context;
            mCallback = callback;
            // The shared store instance is obtained once and used by the remove listener.
            mStore  = UniqueNotificationsStore.getInstance(context);
        }
        
        /**
         * Replaces the list reference without copying it and redraws. Passing null shows zero
         * rows.
         */
        public void  swap(List<String> contacts) {
            mContacts = contacts;
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            // No list has been swapped in yet, so there are no rows.
            if(mContacts == null) {
                return 0;
            }
            
            return mContacts.size();
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public Object getItem(int postion) {
            if(mContacts == null) {
                return null;
            }
            
            return mContacts.get(postion);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids shift when a contact above is removed.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row view is reused as is and only re-bound below.
            if (view == null) {
                // Inflate a view that matches our content requirements
                view = LayoutInflater.from(mContext).inflate(R.layout.vip_contact_list_item, parent, false);
            }
            // getView is only called for positions below getCount, so mContacts is non-null here.
            String contactDisplay = mContacts.get(position);

            TextView displayNameTextView = UiUtilities.getView(view, R.id.display_name);
            ImageButton removeAccountButton = UiUtilities.getView(view, R.id.remove_contact);
            Button selectNotificationButton = UiUtilities.getView(view, R.id.select_notification);
            
            // Set tags for assisting in click handling
            displayNameTextView.setText(contactDisplay);
            // This is the same string as contactDisplay. The tags are reset on every bind, so a
            // recycled view always carries its current row's address.
            Object item = getItem(position);
            removeAccountButton.setTag(item);
            removeAccountButton.setOnClickListener(ON_REMOVE_BUTTON_LISTENER);
            selectNotificationButton.setTag(item);
            selectNotificationButton.setOnClickListener(ON_SELECT_SOUND_LISTENER);
            return view;
        }

        public interface Callback {
            void onSelectNotificationClicked(String emailAddress);
        }
}
