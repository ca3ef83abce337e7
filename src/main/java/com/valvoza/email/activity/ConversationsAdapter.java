package com.valvoza.email.activity;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.emailcommon.ads.AdsCursorWrapper;
import com.valvoza.emailcommon.outbrain.model.Recommendation;

/**
 * The rows of the conversation list: a {@link MessageListItem} per conversation, and the
 * recommendation row at the place the ads cursor keeps for it.
 */
public class ConversationsAdapter extends CursorAdapter {

    private static final int VIEW_TYPE_CONVERSATION = 0;
    private static final int VIEW_TYPE_RECOMMENDATION = 1;

    /**
     * The views of a recommendation row.
     */
    public static class RecommendationItemViewHolder {
        public TextView mBody;
        public TextView mSourceName;
        public ImageView mImageView;
        public ImageButton mDiscoverButton;
        public View mPromoted;
        public Recommendation mRecommendation;
    }

    /** Fills the recommendation row; null when there is none. */
    public interface RecommendationBinder {
        void bindRecommendation(View view, RecommendationItemViewHolder viewHolder);
    }

    private final IMessageListActionsListner mListener;
    private final RecommendationBinder mRecommendationBinder;
    private long mMailboxId;

    public ConversationsAdapter(Context context, IMessageListActionsListner listener,
            RecommendationBinder recommendationBinder) {
        super(context, null, 0);
        mListener = listener;
        mRecommendationBinder = recommendationBinder;
    }

    public void setMailboxId(long mailboxId) {
        mMailboxId = mailboxId;
    }

    /**
     * @return the position of the recommendation row, or -1
     */
    public int getAdsPosition() {
        Cursor c = getCursor();
        while (c instanceof CursorWrapper) {
            if (c instanceof AdsCursorWrapper) {
                return ((AdsCursorWrapper) c).getAdsPosition();
            }
            c = ((CursorWrapper) c).getWrappedCursor();
        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == getAdsPosition() ? VIEW_TYPE_RECOMMENDATION : VIEW_TYPE_CONVERSATION;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == VIEW_TYPE_CONVERSATION;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (cursor.getPosition() == getAdsPosition()) {
            View view = inflater.inflate(R.layout.recommendation_conversation_list_item, parent, false);
            RecommendationItemViewHolder holder = new RecommendationItemViewHolder();
            holder.mBody = UiUtilities.getView(view, R.id.body);
            holder.mSourceName = UiUtilities.getView(view, R.id.source_value);
            holder.mImageView = UiUtilities.getView(view, R.id.image);
            holder.mDiscoverButton = UiUtilities.getView(view, R.id.discover_button);
            holder.mPromoted = UiUtilities.getView(view, R.id.promoted);
            view.setTag(holder);
            return view;
        }
        return inflater.inflate(R.layout.conversation_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (view instanceof MessageListItem) {
            ((MessageListItem) view).bind(cursor, mMailboxId, cursor.getPosition(), mListener);
        } else {
            mRecommendationBinder.bindRecommendation(view, (RecommendationItemViewHolder) view.getTag());
        }
    }
}
