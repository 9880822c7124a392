/*
 * A CheckBoxPreference whose title may wrap over several lines instead of being held to a single
 * line; the constructors only forward to the base class.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

  public CustomCheckboxPreference(Context context) {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder){
    super.onBindViewHolder(holder);
    // The null check covers layouts without a standard title view.
    TextView titleView = (TextView) holder.findViewById(android.R.id.title);
    if (titleView != null) {
      // Lets long titles wrap rather than being cut at one line.
      titleView.setSingleLine(false);
    }
  }
}
