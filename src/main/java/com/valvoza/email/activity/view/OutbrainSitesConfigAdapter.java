/*
 * Shows one cell per Site, each with a per-site drawable clipped to rounded corners and a heart
 * whose colour reflects whether the site is marked as interesting. A caller supplies the list
 * through swap, which triggers a redraw. getView reuses a recycled cell when one is offered and
 * rebinds it every time. Each cell's tag holds a ViewHolder that also keeps the bound Site, so a
 * click handler can read the site back from the tapped view. Until a list is supplied, the adapter
 * reports zero items.
 */
package com.valvoza.email.activity.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valvoza.email.R;
import com.valvoza.email.activity.UiUtilities;
import com.valvoza.emailcommon.outbrain.model.Site;
import com.valvoza.ui.activity.SphereIconTextView;

import java.util.List;

public class OutbrainSitesConfigAdapter extends BaseAdapter {
	
	
	/**
	 * A site's image is looked up by the name prefix, underscore, alt name; for example, alt name
	 * "abc" gives "sphere_site_icon_abc".
	 */
	private static final String IMAGE_PREFIX = "sphere_site_icon";

	/**
	 * Held by reference and null until swap is called; getCount, getItem and getItemId treat null
	 * as an empty list.
	 */
	private List<Site> mSites;
	
	private Context mContext;
	

	public OutbrainSitesConfigAdapter(Context context) {
		mContext = context;
	}
	
	public void swap(List<Site> sites) {
		mSites = sites;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (mSites == null) {
			return 0;
		}
		return mSites.size();
	}

	@Override
	public Object getItem(int position) {
		if (mSites == null) {
			return null;
		}
		return mSites.get(position);
	}

	@Override
	public long getItemId(int position) {
		Site site = (Site) getItem(position);
		if (site == null) {
			// Returned when no list has been set, since there is no site to take an id from.
			return -1L;
		}
		return site.getUniqueId();
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // The recycled cell already has its ViewHolder tag, so only fresh cells go through
        // newView; both paths are rebound so a reused cell never keeps the previous site's image
        // or heart.
        if (convertView == null) {
            v = newView(position, parent);
        } else {
            v = convertView;
        }
        bindView(v, position);
        return v;
    }

    protected View newView(int position, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.sphere_site_item, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mImageView = (ImageView) UiUtilities.getView(view, R.id.site_image);
        viewHolder.mHeartIcon = (SphereIconTextView) UiUtilities.getView(view, R.id.heart_icon);
        // With the holder stored as the tag, bindView and the fragment's click listener reach the
        // child views and the bound site without searching the hierarchy again.
        view.setTag(viewHolder);

        return view;
    }

    protected void bindView(View view, int position) {
    	ViewHolder viewHolder = (ViewHolder) view.getTag();
        // Reads mSites directly, so this relies on swap having supplied a list; getView is only
        // asked for positions below getCount.
        Site site = mSites.get(position);
        String siteId = site.getAltName();
        String imageResName = IMAGE_PREFIX + "_" + siteId;
        Resources resources = mContext.getResources();
		// The drawable is resolved by name at runtime rather than by a compile-time id.
		int resourceId = resources.getIdentifier(imageResName, "drawable", mContext.getPackageName());
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
        // The corner radius is the configured image radius plus 2 dp converted to pixels, then
        // truncated; for example, a 10 px radius at density 2.0 gives 10 + 4 = 14.
        Bitmap roundedBitmap = getRoundedCornerBitmap(bitmap,
        		(int)(resources.getDimensionPixelSize(R.dimen.site_image_radius) + 2 * resources.getDisplayMetrics().density));
        
        Drawable drawable = new BitmapDrawable(resources, roundedBitmap);
		viewHolder.mImageView.setBackgroundDrawable(drawable);
		
		boolean isInterested = site.isInterested();
		int topicHeartColor;
		if (isInterested) {
			topicHeartColor = R.color.recommendation_list_item_selected_heart_color;
		} else {
			topicHeartColor = R.color.recommendation_list_item_not_selected_heart_color;
		}
		viewHolder.mHeartIcon.setTextColor(mContext.getResources().getColor(topicHeartColor));
		viewHolder.mHeartIcon.setAlpha(210);
		
		// Records which site this cell now shows, for the fragment's click listener.
		viewHolder.mSite = site;
    }
	
	/**
	 * Draws an opaque rounded rectangle the size of the source, then draws the source with SRC_IN,
	 * so only pixels inside the rounded shape survive and the corners stay transparent; pixels is
	 * both the x and y corner radius of the new ARGB_8888 bitmap.
	 */
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		float roundPx = pixels;

		paint.setAntiAlias(true);
		// Starts from fully transparent so the area outside the rounded rectangle stays
		// see-through.
		canvas.drawARGB(0, 0, 0, 0);
		// Only this colour's full alpha matters: SRC_IN keeps the bitmap's pixels scaled by the
		// alpha already drawn, not by this colour.
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		Rect src = rect;
		Rect dst = rect;

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);

		return output;
	}
    
    /**
     * The fields are package-private so the fragment in the same package can read mSite from a
     * tapped view's tag.
     */
    public static class ViewHolder {
    	Site mSite;
    	ImageView mImageView;
    	SphereIconTextView mHeartIcon;
    }

}
