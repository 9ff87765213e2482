/*
 * Draws a round color swatch: a filled circle in the paint color, plus an outer ring in the same
 * color while the view is selected. setColor only changes the paint, so the new color shows on the
 * next draw.
 */
package com.selreren.ws.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorItemView extends View {
    private Paint paint;

    public ColorItemView(Context context) {
        super(context);
        initView();
    }

    public ColorItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ColorItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public ColorItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView(){
        paint=new Paint();
        paint.setAntiAlias(true);
    }

    public void setColor(int color){
        paint.setColor(color);
    }
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int height=getHeight()-getPaddingTop()-getPaddingBottom();
        int width=getWidth()-getPaddingLeft()-getPaddingRight();
        paint.setStyle(Paint.Style.FILL);
        // The center uses the full view size, but the fill radius comes from the padded height:
        // 80% of half of it, so a padded height of 100 gives radius 40.
        canvas.drawCircle(getWidth()/2,getHeight()/2,(int)(height*0.8/2),paint);
        if (isSelected()){
            paint.setStyle(Paint.Style.STROKE);
            // With a padded height of 100, the stroke is 5 and the ring radius is 45. The ring
            // spans about 42.5 to 47.5, so it sits just outside the 40-radius fill.
            int radius=height/2;
            int stroke=height/20;
            paint.setStrokeWidth(stroke);
            canvas.drawCircle(getWidth()/2,getHeight()/2,radius-stroke,paint);
        }
    }
}
