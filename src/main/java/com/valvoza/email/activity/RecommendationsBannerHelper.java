/*
 * Fills a recommendation banner view from a Recommendation and routes its clicks to a callback.
 * bindRecommendationsBanner looks up the child views into a fresh view holder, fills them through
 * bindRecommendationsItem, and makes the whole view report item clicks. The web-view variant
 * performs the same binding and then hides the discover button.
 */
package com.valvoza.email.activity;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.emailcommon.imagecachewrapper.ImageCacheWrapper;
import com.valvoza.emailcommon.outbrain.model.Recommendation;

public class RecommendationsBannerHelper {


    public interface IRecommendationBannerCallback {
        public void onOutbrainItemClick(Recommendation item);

        public void onOutbrainDiscoverClicked(Recommendation item);

    }

    public static void bindRecommendationsItem(Context context, View view, ConversationsAdapter.RecommendationItemViewHolder viewHolder,
            final Recommendation recommendation, final IRecommendationBannerCallback callback) {

        // A null recommendation hides the whole view and returns before the holder is touched.
        if (recommendation == null) {
            view.setVisibility(View.GONE);
            return;
        }

        view.setVisibility(View.VISIBLE);
        viewHolder.mBody.setText(recommendation.getBody());
        boolean promoted = recommendation.isPromoted();
        viewHolder.mPromoted.setVisibility(promoted ? View.VISIBLE : View.GONE);

        // Example: with no site and promoted true, the source shows the promoted text; with no
        // site and promoted false, it shows the unknown text.
        if (recommendation.getSite() != null) {
            viewHolder.mSourceName.setText(recommendation.getSite().getSiteName());
        } else {
            int textResourceId = promoted ? R.string.sphere_promoted_text : R.string.sphere_unknown_text;
            viewHolder.mSourceName.setText(context.getString(textResourceId));
        }
        viewHolder.mDiscoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onOutbrainDiscoverClicked(recommendation);

            }
        });
        // The holder keeps the bound recommendation so later code can read it from the holder.
        viewHolder.mRecommendation = recommendation;

        // The default image stays in place until the URL loads, or remains if loading fails.
        new ImageCacheWrapper(view).applyImage(viewHolder.mImageView, recommendation.getImageURL(), R.drawable.default_outbrain_image,
                7);
    }

    public static void bindRecommendationsBanner(Context context, View view, final Recommendation recommendation,
            final IRecommendationBannerCallback callback) {
        // A new holder is created and each child is looked up again on every call; nothing is
        // cached on the view.
        ConversationsAdapter.RecommendationItemViewHolder viewHolder = new ConversationsAdapter.RecommendationItemViewHolder();

        viewHolder.mBody = UiUtilities.getView(view, R.id.body);
        viewHolder.mSourceName = UiUtilities.getView(view, R.id.source_value);
        viewHolder.mImageView = UiUtilities.getView(view, R.id.image);
        viewHolder.mDiscoverButton = UiUtilities.getView(view, R.id.discover_button);
        viewHolder.mPromoted = UiUtilities.getView(view, R.id.promoted);

        bindRecommendationsItem(context, view, viewHolder, recommendation, callback);

        // This listener is set even for a null recommendation; the view is hidden then, and the
        // callback would receive null.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callback.onOutbrainItemClick(recommendation);
            }

        });

    }

    public static void bindRecommendationsBannerInWebView(Context context, View view, Recommendation recommendation,
            IRecommendationBannerCallback callback) {
        bindRecommendationsBanner(context, view, recommendation, callback);
        
        // Hidden after binding because bindRecommendationsItem never changes the discover button's
        // visibility.
        ImageButton discoverButton = UiUtilities.getView(view, R.id.discover_button);
        discoverButton.setVisibility(View.GONE);
    }
}
