/*
 * Builds a tappable bottom-panel button: a RelativeLayout holding a centred LinearLayout, which
 * carries either an icon ImageView or a TextView, chosen once in the constructor, plus an optional
 * square badge TextView. Callers add getLayout() to their own parent and then style it through the
 * setters, and setters for the child that was not built do nothing. The click listener sits on the
 * inner layout, so the view handed to the listener is that inner layout. setLayoutParams fits the
 * text size to the current text, so setText should come before it.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;

public class ButtonWithDrawable {
    Context context;
    private RelativeLayout extLayout;
    private LinearLayout innerLayout;
    /**
     * Exactly one of iv and tv is non-null, depending on fIcona; every setter tests them for null
     * to tell which kind of button this is.
     */
    private ImageView iv;
    private TextView tv;
    /**
     * Null when the constructor got no notifica; setBackgroundResource checks it before colouring
     * the badge.
     */
    TextView tvNotifica;

    public ButtonWithDrawable(Context context, View.OnClickListener listener, boolean fIcona, String notifica) {
        this.context = context;

        extLayout = new RelativeLayout(context);
        innerLayout = new LinearLayout(context);

        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels, rounding to nearest: at density 2.0, 5*2+0.5 = 10.5 truncates
        // to 10, so each pixels / 2 margin below is 5 px.
        int pixels = (int) (5 * scale + 0.5f);

        if (fIcona) {
            iv = new ImageView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iv.setLayoutParams(lp);
            innerLayout.addView(iv);
        } else {
            tv = new TextView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp);
            // Starting size only; setLayoutParams replaces it with a size fitted to the button.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_molto_grande));
            tv.setGravity(Gravity.CENTER);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tv.setCompoundDrawablePadding(pixels);
            innerLayout.addView(tv);
        }
        innerLayout.setGravity(Gravity.CENTER);
        // Only the inner layout listens, so taps on the outer margin strip reach extLayout, which
        // has no listener.
        innerLayout.setOnClickListener(listener);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp1.setMargins(pixels / 2, pixels / 2, pixels / 2, pixels / 2);
        extLayout.addView(innerLayout, lp1);
        if (notifica != null) {
            tvNotifica = new TextView(context);
            tvNotifica.setText(notifica);
            // The badge is a 30 dp square; at density 2.0 that is 60 px.
            int size = (int) (30 * scale + 0.5f);
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(size, size);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp2.addRule(RelativeLayout.ALIGN_TOP, innerLayout.getId());
            lp2.setMargins(pixels / 2, pixels / 2, pixels / 2, pixels / 2);
            tvNotifica.setGravity(Gravity.CENTER);
            tvNotifica.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            tvNotifica.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.testo_medio));
            extLayout.addView(tvNotifica, lp2);
        } else {
            tvNotifica = null;
        }
    }
    public void setLayoutParams(LinearLayout.LayoutParams lp){
        extLayout.setLayoutParams(lp);
        if (tv!=null){
            int width = lp.width;
            int height = lp.height;
            // Fits the text into half the height and three quarters of the width. For 200x100 px
            // params this asks findTextSize(50, 150). For WRAP_CONTENT (-2) or MATCH_PARENT (-1)
            // the products truncate to -1 or 0, which findTextSize ignores, so the text keeps
            // testo_grande.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,findTextSize((int)(height*.5f), (int)(width*.75f)));
        }
    }
    public void setPadding(int left, int top, int right, int bottom){
        extLayout.setPadding(left, top, right, bottom);
    }

     /**
      * Starts at testo_grande and steps down one pixel at a time until the measured bounds of tv's
      * current text fit both limits. A limit of zero or less is not checked. Once size reaches
      * testo_molto_piccolo the loop stops even if the text still overflows, so the result never
      * goes below that floor unless testo_grande starts there.
      */
     private int findTextSize(int height, int width){
         Paint paint=new Paint();
         Rect rect = new Rect();
         int size = (int)context.getResources().getDimension(R.dimen.testo_grande);
         String text = tv.getText().toString();
         boolean continua = true;
         while(continua){
             paint.setTextSize(size);
             paint.getTextBounds(text, 0, text.length(), rect);
             int localHeight = rect.height();
             int localWidth = rect.width();
             if (((height<localHeight)&&(height>0))||((width<localWidth)&&(width>0))){
                 //troppo grande
                 if (size<=context.getResources().getDimension(R.dimen.testo_molto_piccolo)){
                     continua = false;
                 } else {
                     size--;
                 }
             } else {
                 continua = false;
             }
         }

         return size;
    }

    public void setBackgroundResource(Drawable background, int textColor, int backgroundColor) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            innerLayout.setBackground(background);
        } else {
            innerLayout.setBackgroundDrawable(background);
        }
        if (tvNotifica != null) {
            // mutate() gives this badge its own drawable state, so recolouring it does not change
            // other drawables loaded from rounded_corners. The cast requires that resource to be a
            // GradientDrawable.
            GradientDrawable shape = (GradientDrawable) context.getResources().getDrawable(R.drawable.rounded_corners).mutate();
            shape.setColor(backgroundColor);
            tvNotifica.setBackground(shape);

            // Rebuilding the colour from its red, green and blue parts makes the badge text fully
            // opaque, whatever alpha textColor had.
            tvNotifica.setTextColor(Color.rgb(Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        }
    }

    public Drawable getBackground(){
        return innerLayout.getBackground();
    }
    public void setText(String text) {
        if (tv != null) {
            tv.setText(text);
        }
    }

    public void setTextColor(int textColor) {
        if (tv != null) {
            tv.setTextColor(textColor);
        }
    }

    public void setImageDrawable(Drawable drawable) {
        if (iv != null) {
            iv.setImageDrawable(drawable);
        }
    }

    public void setCompoundDrawable(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        if (tv != null) {
            // Below API 17 setCompoundDrawables draws with the bounds the drawables already have,
            // and start/end act as left/right. From API 17 intrinsic bounds are applied, and
            // start/end follow the layout direction.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) {
                tv.setCompoundDrawables(start, top, end, bottom);
            } else {
                tv.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
            }
        }
    }

    public void setTag(Object tag) {
        // The tag goes on both layouts, so the view the click listener receives, the inner layout,
        // carries it too.
        extLayout.setTag(tag);
        innerLayout.setTag(tag);
    }

    public RelativeLayout getLayout() {
        return extLayout;
    }
}
