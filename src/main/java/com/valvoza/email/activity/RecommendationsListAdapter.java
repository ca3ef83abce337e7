/*
 * Supplies list rows that show content recommendations, each with body text, an image, a source
 * site, an optional first topic and a promoted label. The list comes from swapData, which stores
 * it and refreshes the view. getView reuses a recycled row or builds one with newView, then always
 * fills it through bindView. The like buttons carry their Site or Topic in the view tag, and the
 * shared click listeners flip that model's interested flag in place, report the change to the
 * Callback and redraw so the heart colours follow the new state.
 */
package com.valvoza.email.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.emailcommon.imagecachewrapper.ImageCacheWrapper;
import com.valvoza.emailcommon.outbrain.model.Recommendation;
import com.valvoza.emailcommon.outbrain.model.Site;
import com.valvoza.emailcommon.outbrain.model.Topic;
import com.valvoza.ui.activity.SphereIconTextView;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * An adapter for showing a list of recommendations
 */
public class RecommendationsListAdapter extends BaseAdapter {

    private static final Logger LOG = Logger.getLogger(RecommendationsListAdapter.class);
    private Context mContext;
    private Callback mCallback;
    private List<Recommendation> mRecommendations;
    /**
     * One listener is shared by every row's site button and finds its Site through the tag that
     * bindView sets. A row with no site has a null tag and is ignored. The callback gets the state
     * being entered, so a site that was interested triggers onSiteUnLiked before the flag is
     * cleared.
     */
    private View.OnClickListener ON_LIKE_SITE_LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Site site = (Site) v.getTag();
            if (site == null) {
                return;
            }
            boolean isInterested = site.isInterested();
            if (isInterested) {
                mCallback.onSiteUnLiked(site.getId());
            } else {
                mCallback.onSiteLiked(site.getId());
            }
            site.setInterested(!isInterested);
            notifyDataSetChanged();
        }
    };
    /**
     * Works like the site listener for the topic button, which only ever carries the
     * recommendation's first topic.
     */
    private View.OnClickListener ON_LIKE_TOPIC_LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Topic topic = (Topic) v.getTag();
            if (topic == null) {
                return;
            }
            boolean isInterested = topic.isInterested();
            if (isInterested) {
                mCallback.onTopicUnLiked(topic.getId());
            } else {
                mCallback.onTopicLiked(topic.getId());
            }
            topic.setInterested(!isInterested);
            notifyDataSetChanged();
        }
    };

    public RecommendationsListAdapter(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    public int getCount() {
        // The list stays null until swapData is called, so the list shows no rows before then.
        if (mRecommendations == null) {
            return 0;
        }
        return mRecommendations.size();
    }

    @Override
    public Object getItem(int position) {
        if (mRecommendations == null) {
            return null;
        }
        return mRecommendations.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (mRecommendations == null) {
            return 0;
        }
        // Row ids come from the recommendation's unique id rather than its position.
        return mRecommendations.get(position).getUniqueId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // A recycled row already holds its ViewHolder from newView but still shows the previous
        // item, so bindView runs in both cases.
        if (convertView == null) {
            v = newView(position, parent);
        } else {
            v = convertView;
        }

        bindView(v, position);
        return v;

    }

    public View newView(int position, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(mContext);

        // The wrapper gets a fixed row height from a dimension resource. The back view is added
        // first, and FrameLayout draws later children on top, so the inflated front view covers
        // it.
        FrameLayout fl = new FrameLayout(parent.getContext());
        fl.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) mContext.getResources().getDimension(R.dimen.recommendation_list_item_height)));
        final View view = inflater.inflate(R.layout.recommendation_list_item, null);
        view.setId(R.id.rec_front_view);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mImage = UiUtilities.getView(view, R.id.image);
        viewHolder.mBody = UiUtilities.getView(view, R.id.body);
        viewHolder.mSourceName = UiUtilities.getView(view, R.id.source_value);
        viewHolder.mSourceHeart = UiUtilities.getView(view, R.id.source_heart_icon);
        viewHolder.mLikeSiteView = UiUtilities.getView(view, R.id.site_button);
        // Listeners are attached once per created row, and only the tags change on each bind.
        viewHolder.mLikeSiteView.setOnClickListener(ON_LIKE_SITE_LISTENER);
        viewHolder.mTopicName = UiUtilities.getView(view, R.id.topic_name);
        viewHolder.mTopicHeart = UiUtilities.getView(view, R.id.topic_heart_icon);
        viewHolder.mLikeTopicView = UiUtilities.getView(view, R.id.topic_button);
        viewHolder.mLikeTopicView.setOnClickListener(ON_LIKE_TOPIC_LISTENER);
        viewHolder.mPromoted = UiUtilities.getView(view, R.id.promoted);
        viewHolder.mRoot = view;

        View backView = new View(parent.getContext());
        backView.setId(R.id.rec_back_view);
        fl.addView(backView);
        fl.addView(viewHolder.mRoot);
        // The holder goes on the wrapper, not the inflated view, because getView hands the wrapper
        // to bindView.
        fl.setTag(viewHolder);
        return fl;
    }

    public void bindView(View view, int position) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();
            final Recommendation recommendation = mRecommendations.get(position);
            holder.mBody.setText(recommendation.getBody());
            Site site = recommendation.getSite();
            // This is the not-selected colour, which is kept whenever the branches below do not
            // set a selected one.
            int sourceHeartColor = R.color.recommendation_list_item_not_selected_heart_color;
            // Three cases are handled here. With no site, the label reads promoted or unknown and
            // the heart is hidden. With a site but no alt name, the site name shows without a
            // heart. Otherwise the site name shows with a heart coloured by its interested flag.
            if (site == null) {
                boolean isPromoted = recommendation.isPromoted();
                int strId;
                if (isPromoted) {
                    strId = R.string.sphere_promoted_text;
                } else {
                    strId = R.string.sphere_unknown_text;
                }
                holder.mSourceName.setText(mContext.getString(strId));
                holder.mSourceHeart.setVisibility(View.GONE);
            } else if (site.getAltName() == null) {
                holder.mSourceName.setText(site.getSiteName());
                holder.mSourceHeart.setVisibility(View.GONE);
                holder.mSourceHeart.setTextColor(mContext.getResources().getColor(sourceHeartColor));
            } else {
                holder.mSourceName.setText(site.getSiteName());
                if (site.isInterested()) {
                    sourceHeartColor = R.color.recommendation_list_item_selected_heart_color;
                } else {
                    sourceHeartColor = R.color.recommendation_list_item_not_selected_heart_color;
                }
                holder.mSourceHeart.setTextColor(mContext.getResources().getColor(sourceHeartColor));
                holder.mSourceHeart.setVisibility(View.VISIBLE);
            }
            // The site is tagged even when it is null, which clears a stale Site left on a
            // recycled row so the site listener ignores the click.
            holder.mLikeSiteView.setTag(site);
            holder.mSourceHeart.setTextColor(mContext.getResources().getColor(sourceHeartColor));
            holder.mLikeSiteView.setTag(site);
            // With no topics, the site button uses the standalone background, the topic button is
            // hidden and the name gets the wider max width. Otherwise the site button takes the
            // left-hand background and shares the row with the first topic.
            if (recommendation.getTopics().size() == 0) {
                setBackgroundDrable(holder.mLikeSiteView, R.drawable.rec_like_button);
                holder.mLikeTopicView.setVisibility(View.GONE);
                holder.mSourceName.setMaxWidth((int) mContext.getResources().getDimension(R.dimen.recommendation_list_item_site_name_max_width_alone));
            } else {
                setBackgroundDrable(holder.mLikeSiteView, R.drawable.rec_like_button_left_bg);
                holder.mLikeTopicView.setVisibility(View.VISIBLE);
                Topic topic = recommendation.getTopics().get(0);
                holder.mSourceName.setMaxWidth((int) mContext.getResources().getDimension(R.dimen.recommendation_list_item_site_name_max_width));
                holder.mTopicName.setText(topic.getTopicName());
                int topicHeartColor;
                if (topic.isInterested()) {
                    topicHeartColor = R.color.recommendation_list_item_selected_heart_color;
                } else {
                    topicHeartColor = R.color.recommendation_list_item_not_selected_heart_color;
                }
                holder.mTopicHeart.setTextColor(mContext.getResources().getColor(topicHeartColor));
                holder.mLikeTopicView.setTag(topic);
            }
            // The promoted label is visible only when isPromoted is true.
            holder.mPromoted.setVisibility(recommendation.isPromoted() ? View.VISIBLE : View.GONE);
            //Applying the image using the image cache wrapper:
            final ImageCacheWrapper imageCache = new ImageCacheWrapper(view);
            // The default image resource is used as the fallback for the recommendation's image
            // URL.
            imageCache.applyImage(holder.mImage, recommendation.getImageURL(), R.drawable.default_outbrain_image, 7);
        } catch (Exception e) {
            LOG.error("Failt to bind a recommendation view", e);
        }
    }

    /**
     * setBackgroundResource can replace the view's padding with the drawable's own padding. Saving
     * the four values first and restoring them afterwards keeps the button's layout unchanged when
     * its background switches.
     */
    private static void setBackgroundDrable(View view, int res) {
        int pL = view.getPaddingLeft();
        int pT = view.getPaddingTop();
        int pR = view.getPaddingRight();
        int pB = view.getPaddingBottom();
        view.setBackgroundResource(res);
        view.setPadding(pL, pT, pR, pB);
    }

    public void swapData(List<Recommendation> recommendations) {
        // Only a different list reference triggers a refresh, so changing the same list in place
        // needs its own notifyDataSetChanged. Passing null empties the list.
        if (mRecommendations == recommendations) {
            return;
        }
        mRecommendations = recommendations;
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views so that rebinding skips the view lookups.
     */
    private class ViewHolder {
        View mRoot;

        TextView mBody;
        ImageView mImage;

        TextView mSourceName;
        SphereIconTextView mSourceHeart;
        View mLikeSiteView;

        TextView mTopicName;
        SphereIconTextView mTopicHeart;
        View mLikeTopicView;
        TextView mPromoted;

    }

    /**
     * Receives the ids of sites or topics whose like state the user toggled. The topic methods get
     * a topic id through the parameter named siteId.
     */
    public interface Callback{
        public void onSiteLiked(String siteId);
        public void onTopicLiked(String siteId);
        public void onSiteUnLiked(String siteId);
        public void onTopicUnLiked(String siteId);
    }

}
