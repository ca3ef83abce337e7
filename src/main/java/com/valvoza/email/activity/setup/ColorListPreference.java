/*
 * A settings preference that stores an account color as a decimal integer string and lets the user
 * pick it from a grid of color swatches shown in a dialog. The palette is a resource int array
 * loaded at construction. The grid adapter paints one swatch per entry. A tap records its
 * position, runs the positive-button path and dismisses the dialog. onDialogClosed then maps that
 * position back to a color, asks the change listener and stores it, and setValue repaints the
 * row's chip.
 */
package com.valvoza.email.activity.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.valvoza.email.R;

public class ColorListPreference extends ListPreference {
    protected final Context mContext;
    protected int[] mEntries;

    private int mClickedDialogEntryIndex;
    private View mColorChip;
    private int mColor;
    private LayoutInflater mInflater;

    public ColorListPreference(Context context, AttributeSet attr) {
        super(context, attr);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        setColors();
    }

    public ColorListPreference(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        setColors();
    }

    /**
     * Both constructors call this only after mContext is assigned, because it reads resources
     * through mContext.
     */
    protected void setColors() {
        mEntries = mContext.getResources().getIntArray(R.array.combined_view_account_colors);
    }

    @Override
    public void setValue(String value) {
        // The value must be a decimal integer string, or parseInt throws NumberFormatException;
        // Integer.toString of a palette entry round-trips here.
        mColor = Integer.parseInt(value);
        // Before the row view is bound there is no chip to paint; onBindView applies the stored
        // mColor later.
        if (mColorChip == null) {
            super.setValue(value);
        } else {
            mColorChip.setBackgroundColor(mColor);
            super.setValue(value);
            // Asks for the row to be rebound so it reflects the new value.
            notifyChanged();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mColorChip = view.findViewById(R.id.account_settings_color_selection_chip);
        mColorChip.setBackgroundColor(mColor);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // With no positive button, tapping a swatch is the only way to choose a color.
        builder.setPositiveButton(null, null);
    }

    @Override
    protected View onCreateDialogView() {
        GridView colorsView = (GridView) mInflater.inflate(
                R.layout.account_settings_color_grid, null);
        colorsView.setAdapter(new ColorsAdapter());
        colorsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                mClickedDialogEntryIndex = position;
                // A tap on a color acts as the positive button of the dialog
                ColorListPreference.this.onClick(
                        ColorListPreference.this.getDialog(), DialogInterface.BUTTON_POSITIVE);
                getDialog().dismiss();
            }
        });
        return colorsView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult) {
            return;
        }
        // A positive result only comes from a swatch tap, which sets the index first; tapping the
        // third swatch gives position 2 and stores mEntries[2].
        final int result = mEntries[mClickedDialogEntryIndex];
        if (callChangeListener(result)) {
            setValue(Integer.toString(result));
        }
    }

    private class ColorsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mEntries.length;
        }

        @Override
        public Object getItem(int position) {
            // Item and id are just the position; getView reads the color straight from mEntries.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled grid cell is reused, and a new one is inflated only when none is offered.
            View colorItem = convertView;
            if (colorItem == null) {
                colorItem = mInflater.inflate(R.layout.account_settings_color_list_item, parent,
                        false);
            }
            View colorChip = colorItem.findViewById(R.id.account_preference_color_list_chip);
            colorChip.setBackgroundColor(mEntries[position]);
            return colorItem;
        }
    }
}
