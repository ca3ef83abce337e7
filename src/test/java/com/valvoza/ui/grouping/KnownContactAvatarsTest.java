package com.valvoza.ui.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.valvoza.ui.R;
import com.valvoza.ui.photomanager.view.ImageCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A known sender's avatar: the brand's picture, cropped to the size asked and kept for the next
 * ask.
 */
@RunWith(RobolectricTestRunner.class)
public class KnownContactAvatarsTest {

    @Test
    public void anAvatarAlreadyShownStaysDrawableWhenItIsAskedAgain() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        KnownContactAvatars avatars = KnownContactAvatars.getInstance();
        Bitmap shown = avatars.getImage("delivers@amazon.com", resources, new ImageCanvas.Dimensions(40, 40, 1f));
        Bitmap larger = avatars.getImage("delivers@amazon.com", resources, new ImageCanvas.Dimensions(80, 80, 1f));
        assertEquals(80, larger.getWidth());
        assertFalse(shown.isRecycled());
        // stored again as it is
        KnownContactAvatarsRepository.getInstance().setAvatar(R.drawable.amazon, larger);
        assertFalse(larger.isRecycled());
    }
}
