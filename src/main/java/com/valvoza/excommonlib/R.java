package com.valvoza.excommonlib;

public final class R {
    public static final class attr {
        /**  Drawable for the background of an alternates chip. They are usually
         shown with a dashed or dotted border. 
         <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
         or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         */
        public static final int chipAlternatesLayout = 0x7f010004;
        /**  Drawable for the background of a RecipientChip 
         <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
         or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         */
        public static final int chipBackground = 0x7f010001;
        /**  Drawable for the background of a pressed RecipientChip 
         <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
         or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         */
        public static final int chipBackgroundPressed = 0x7f010002;
        /**  Drawable for the delete icon in a RecipientChip. 
         <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
         or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         */
        public static final int chipDelete = 0x7f010003;
        /**  Height of the RecipientChip. 
         <p>Must be a dimension value, which is a floating point number appended with a unit such as "<code>14.5sp</code>".
         Available units are: px (pixels), dp (density-independent pixels), sp (scaled pixels based on preferred font size),
         in (inches), and mm (millimeters).
         */
        public static final int chipHeight = 0x7f010006;
        /**  Padding inside a RecipientChip. 
         <p>Must be a dimension value, which is a floating point number appended with a unit such as "<code>14.5sp</code>".
         Available units are: px (pixels), dp (density-independent pixels), sp (scaled pixels based on preferred font size),
         in (inches), and mm (millimeters).
         */
        public static final int chipPadding = 0x7f010005;
        /**  Size of text in a RecipientChip 
         <p>Must be a dimension value, which is a floating point number appended with a unit such as "<code>14.5sp</code>".
         Available units are: px (pixels), dp (density-independent pixels), sp (scaled pixels based on preferred font size),
         in (inches), and mm (millimeters).
         */
        public static final int chipFontSize = 0x7f010007;
        /**  Drawable for the background of a RecipientChip that represents
         an invalid recipient. 
         <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
         or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         */
        public static final int invalidChipBackground = 0x7f010000;
    }
    
    public static final class dimen {
        /** The height of the recipient chip */
        public static final int chip_height = 2131492876;
        /**  Padding inside of a RecipientChip (for small font size) */
        public static final int chip_padding =2131492875;
        /** The text size for the recipient chip */
        public static final int chip_text_size =2131492877;
        /** The space between lines in the to field. For small font adaptation */
        public static final int line_spacing_extra =2131492878;
    }
    public static final class integer {
        public static final int chips_max_lines = 2131427329;
    }
    public static final class styleable {
        /** Attributes that can be used with a RecipientEditTextView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #RecipientEditTextView_chipAlternatesLayout com.android.ex.chips:chipAlternatesLayout}</code></td><td> Drawable for the background of an alternates chip. </td></tr>
           <tr><td><code>{@link #RecipientEditTextView_chipBackground com.android.ex.chips:chipBackground}</code></td><td> Drawable for the background of a RecipientChip </td></tr>
           <tr><td><code>{@link #RecipientEditTextView_chipBackgroundPressed com.android.ex.chips:chipBackgroundPressed}</code></td><td> Drawable for the background of a pressed RecipientChip </td></tr>
           <tr><td><code>{@link #RecipientEditTextView_chipDelete com.android.ex.chips:chipDelete}</code></td><td> Drawable for the delete icon in a RecipientChip. </td></tr>
           <tr><td><code>{@link #RecipientEditTextView_chipFontSize com.android.ex.chips:chipFontSize}</code></td><td> Size of text in a RecipientChip </td></tr>
           <tr><td><code>{@link #RecipientEditTextView_chipHeight com.android.ex.chips:chipHeight}</code></td><td> Height of the RecipientChip. </td></tr>
           <tr><td><code>{@link #RecipientEditTextView_chipPadding com.android.ex.chips:chipPadding}</code></td><td> Padding inside a RecipientChip. </td></tr>
           <tr><td><code>{@link #RecipientEditTextView_invalidChipBackground com.android.ex.chips:invalidChipBackground}</code></td><td> Drawable for the background of a RecipientChip that represents
           an invalid recipient. </td></tr>
           </table>
           @see #RecipientEditTextView_chipAlternatesLayout
           @see #RecipientEditTextView_chipBackground
           @see #RecipientEditTextView_chipBackgroundPressed
           @see #RecipientEditTextView_chipDelete
           @see #RecipientEditTextView_chipFontSize
           @see #RecipientEditTextView_chipHeight
           @see #RecipientEditTextView_chipPadding
           @see #RecipientEditTextView_invalidChipBackground
         */
        public static final int[] RecipientEditTextView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007
        };
        /**
          <p>This symbol is the offset where the <code>{@link com.valvoza.excommonlib.R.attr#chipAlternatesLayout}</code>
          attribute's value can be found in the {@link #RecipientEditTextView} array.


          <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
             or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
             @attr name com.android.ex.chips:chipAlternatesLayout
        */
        public static final int RecipientEditTextView_chipAlternatesLayout = 4;
        /**
          <p>This symbol is the offset where the <code>{@link com.valvoza.excommonlib.R.attr#chipBackground}</code>
          attribute's value can be found in the {@link #RecipientEditTextView} array.


          <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
             or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
             @attr name com.android.ex.chips:chipBackground
        */
        public static final int RecipientEditTextView_chipBackground = 1;
        /**
          <p>This symbol is the offset where the <code>{@link com.valvoza.excommonlib.R.attr#chipBackgroundPressed}</code>
          attribute's value can be found in the {@link #RecipientEditTextView} array.


          <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
             or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
             @attr name com.android.ex.chips:chipBackgroundPressed
        */
        public static final int RecipientEditTextView_chipBackgroundPressed = 2;
        /**
          <p>This symbol is the offset where the <code>{@link com.valvoza.excommonlib.R.attr#chipDelete}</code>
          attribute's value can be found in the {@link #RecipientEditTextView} array.


          <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
             or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
             @attr name com.android.ex.chips:chipDelete
        */
        public static final int RecipientEditTextView_chipDelete = 3;
        /**
          <p>This symbol is the offset where the <code>{@link com.valvoza.excommonlib.R.attr#chipFontSize}</code>
          attribute's value can be found in the {@link #RecipientEditTextView} array.


          <p>Must be a dimension value, which is a floating point number appended with a unit such as "<code>14.5sp</code>".
             Available units are: px (pixels), dp (density-independent pixels),
             sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
             @attr name com.android.ex.chips:chipFontSize
        */
        public static final int RecipientEditTextView_chipFontSize = 7;
        /**
          <p>This symbol is the offset where the <code>{@link com.valvoza.excommonlib.R.attr#chipHeight}</code>
          attribute's value can be found in the {@link #RecipientEditTextView} array.


          <p>Must be a dimension value, which is a floating point number appended with a unit such as "<code>14.5sp</code>".
             Available units are: px (pixels), dp (density-independent pixels),
             sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
             @attr name com.android.ex.chips:chipHeight
        */
        public static final int RecipientEditTextView_chipHeight = 6;
        /**
          <p>This symbol is the offset where the <code>{@link com.valvoza.excommonlib.R.attr#chipPadding}</code>
          attribute's value can be found in the {@link #RecipientEditTextView} array.


          <p>Must be a dimension value, which is a floating point number appended with a unit such as "<code>14.5sp</code>".
             Available units are: px (pixels), dp (density-independent pixels),
             sp (scaled pixels based on preferred font size), in (inches), and mm (millimeters).
             @attr name com.android.ex.chips:chipPadding
        */
        public static final int RecipientEditTextView_chipPadding = 5;
        /**
          <p>This symbol is the offset where the <code>{@link com.valvoza.excommonlib.R.attr#invalidChipBackground}</code>
          attribute's value can be found in the {@link #RecipientEditTextView} array.


          <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
             or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
             @attr name com.android.ex.chips:invalidChipBackground
        */
        public static final int RecipientEditTextView_invalidChipBackground = 0;
    };
    public static final class style {
        /** Default style for the RecipientEditTextView component 
         */
        public static final int RecipientEditTextView = 0x7f090000;
    }
    public static final class layout {
    	/** The layout used for a list item when it doesn't fit a chip and needs to be shown in the
    	 * list of alternates for the destination
    	 */
		public static final int chips_alternate_item = 2130968624;        	
		
		/** The layout of the drop down list item (recipient points) */
		public static final int chips_recipient_dropdown_item = 2130968625;
		
		/** The layout of the "waiting for directory result" item */
		public static final int chips_waiting_for_directory_search = 2130968626;

        public static final int more_item = 2130968706;

        public static final int copy_chip_dialog_layout = 2130968653;
    }
	
    /** Drawables used for chips */
    public static final class drawable {
    	/** The background for the recipient chip */
    	public static final int chip_background = 2130837647;
    	/** The background for the recipient chip (when it is invalid) */
    	public static final int chip_background_invalid = 2130837648;
    	/** The background for the recipient chip (when it is selected) */
    	public static final int chip_background_selected = 2130837649;
    	/** A check mark for selection lists */
    	public static final int chip_checkmark = 2130837650;
    	/** Renders the "delete" X for the chips when they may be deleted */
        public static final int chip_delete = 2130837651;
        public static final int list_item_font_primary = 2130837903;
        public static final int list_item_font_secondary = 2130837904;
        public static final int bg_separator = 2130837578;
        public static final int bg_separator_inset = 2130837579;
    	/** The generic contact icon */
		public static final int ic_contact_picture = 2130837810;
    }
    
    public static final class id {
        public static final int text1 = 0x7f1100ba;
        public static final int progress_circular = 0x7f1100bb;
    }

    /** String resources are used for RecipientEditTextView */
    public static final class string {
    	/** Searching for people in remote directories*/
    	public static final int chips_waiting_for_directory_result = 2131558418;
    	
    	/** Copy address */
    	public static final int copy_email = 2131558415;
    	/** Copy number */
    	public static final int copy_number = 2131558416;
        /** "Done" */
    	public static final int done = 2131558417;
    	/** "More" */
    	public static final int more_string = 2131558414;
    }
}
