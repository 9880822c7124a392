/*
 * Checks that the Glide instance built for the application decodes images as ARGB_8888.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFromTheManifestDecodesArgb8888() {
        // Glide 3 defaults to PREFER_RGB_565; the manifest's module changes that.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The decode format is read through ReflectionHelpers by method name, so a rename of
        // getDecodeFormat fails at run time, not at compile time.
        DecodeFormat format = ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat");
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format);
    }
}
