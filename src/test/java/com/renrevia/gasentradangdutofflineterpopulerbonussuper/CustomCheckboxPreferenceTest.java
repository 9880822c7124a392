/*
 * Checks that binding CustomCheckboxPreference to a row turns off single-line mode on the row's
 * title view.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void bindingLetsTheTitleWrap() {
        Application app = RuntimeEnvironment.getApplication();
        // The preference is created from this application, so the application gets the support
        // library's preference theme overlay first.
        app.setTheme(android.support.v7.preference.R.style.PreferenceThemeOverlay);
        LinearLayout row = new LinearLayout(app);
        TextView title = new TextView(app);
        title.setId(android.R.id.title);
        // The title starts single-line, so the final assertion shows that binding changed it.
        title.setSingleLine(true);
        row.addView(title);
        assertTrue(title.isSingleLine());

        new CustomCheckboxPreference(app).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertFalse(title.isSingleLine());
    }
}
