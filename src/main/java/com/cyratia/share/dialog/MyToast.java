/*
 * Builds a toast whose view is a padded TextView on a rounded, bordered background. The colours
 * set before show() apply, with white text and border on grey by default.
 */
package com.cyratia.share.dialog;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A short toast of a text in the given text, background and border colours (ARGB).
 */
public class MyToast {

    Context context;
    String text;
    int textColor = 0xffffffff;
    int backgroundColor = 0xff777777;
    int borderColor = 0xffffffff;

    public MyToast(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void show() {
        // Stroke width, corner radius and padding are raw pixel values, so they look smaller on
        // denser screens.
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setStroke(3, borderColor);
        background.setCornerRadius(16);

        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(textColor);
        view.setBackground(background);
        view.setPadding(32, 16, 32, 16);

        // A new Toast is made on each show(), so one MyToast can be shown repeatedly.
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }
}
