package com.valvoza.email.activity;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvoza.email.MessageListContext;
import com.valvoza.email.R;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.ads.AdsCursorWrapper;

import org.apache.log4j.Logger;

/**
 * This fragment list the conversation group elements.
 */
public class ConversationGroupViewFragment extends MessageListFragment {

    private static final Logger LOG = Logger.getLogger(ConversationGroupViewFragment.class);

    private TextView mGroupSubject;
    private TextView mGroupsCountTextView;
    private boolean mIsConversationGroupShownReported = false;

    /**
     * Creates a new instance of the ConversationGroupViewFragment
     */
    public static MessageListFragment newInstance(MessageListContext listContext) {
        return newConversationGroupInstance(listContext);
    }

    /**
     * Creates a new instance of the ConversationGroupViewFragment, typed as such
     */
    public static ConversationGroupViewFragment newConversationGroupInstance(MessageListContext listContext) {
        ConversationGroupViewFragment f = new ConversationGroupViewFragment();
        MessageListFragment.newInstanceBase(listContext, f);
        return f;
    }

    /**
     * We override this method in order to inflate a different layout
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

        // With a null root the view is not attached here, and the container's layout parameters
        // are not applied.
        final View result =
                inflater.inflate(R.layout.conversation_group_view_fragment, null /* root */);

        initializeArgCache();

		// Configure the conversation and its count
		mGroupSubject = UiUtilities.getView(result, R.id.conv_subject);
		mGroupsCountTextView = UiUtilities.getView(result, R.id.conversation_count_holder);

		mGroupSubject.setText(mListContext.getMessageGroupMode().getSubject());

        initializeViewContainers(result);

        return result;
    }

    @Override
    protected boolean isValidCursor(Cursor groupConversionsCursor) {
        // A null or empty cursor is rejected, and the callback is told that the group is empty.
        if (groupConversionsCursor == null || groupConversionsCursor.getCount() == 0) {
            // Empty group: let the callback handle it
            mCallback.onGroupConversationListEmpty();
            return false;
        }

        return true;
    }


    @Override
    protected void onCursorLoadFinished() {
        super.onCursorLoadFinished();

		int messageCount = mListAdapter.getCount();

        // check if ads are displayed, if an AdsCursorWrapper is currently being used then
        // take the count from the wrapped cursor so that ads are not counted
        if ( isAdsDisplayed() ) {

            // If this fails, messageCount keeps the adapter count, which then includes ad rows.
            try {
                Cursor c = mListAdapter.getCursor();
                // Assumes the adapter cursor is a CursorWrapper whose wrapped cursor is itself a
                // CursorWrapper; any other shape throws and is caught below.
                CursorWrapper cursorWapper = (CursorWrapper) ( (CursorWrapper)c ).getWrappedCursor();
                if ( cursorWapper instanceof AdsCursorWrapper ) {
                    // Count the cursor beneath the ads wrapper, so ad rows are left out of the
                    // shown count.
                    messageCount = cursorWapper.getWrappedCursor().getCount();
                }


            } catch (Exception e) {
                LOG.error( "onCursorLoadFinished() - error", e );
            }

        }

		mGroupsCountTextView.setText(String.valueOf(messageCount));
		mGroupsCountTextView.setVisibility(View.VISIBLE);
		// Counted once per fragment instance, and only after a load with at least one message;
		// later reloads are not counted again.
		if (!mIsConversationGroupShownReported && messageCount > 0){
			mIsConversationGroupShownReported = true;
			Preferences.getPreferences(getActivity()).increaseConversationGroupScreenDisplayed();
		}
    }

    /**
     * No header for the conversation group screen
     */
    @Override
    protected int determineHeaderMode() {
        return HEADER_MODE_NONE;
    }

    /**
     * No footer for the conversation group screen
     */
    @Override
    protected int determineFooterMode() {
        return FOOTER_MODE_NONE;
    }

}
