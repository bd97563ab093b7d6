/*
 * A button that draws its text in a font read from the app's assets. The two constructors that
 * take attributes, which layout inflation uses, apply the font; the one-argument constructor keeps
 * the default typeface.
 */
package com.braritro.thirdeye.component;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.braritro.thirdeye.util.Logger;

public class ButtonMyriadProRegular extends AppCompatButton {

  private Typeface typeface = null;

  public ButtonMyriadProRegular(Context context) {
    super(context);
  }

  public ButtonMyriadProRegular(Context context, AttributeSet attrs) {
    super(context, attrs);

    loadTypeface(context);
  }

  public ButtonMyriadProRegular(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    loadTypeface(context);
  }

  /**
   * Returns false and leaves the current typeface when the asset can't be opened. The field
   * belongs to each instance, so every new button reads the font file again.
   */
  private boolean loadTypeface(Context context) {

    try {
      if (typeface == null)
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadPro-Regular.otf");

    } catch (Exception e) {
      e.printStackTrace();
      Logger.info("TextView", "Could not get typeface: " + e.getMessage());

      return false;
    }

    setTypeface(typeface);
    return true;
  }
}
