/*
 * Sizes an ImageView so its box follows the drawable's proportions, using two mode bits read from
 * XML. onMeasure starts from the spec sizes minus padding and may cap them to a fraction of a
 * chosen ancestor's size. It then applies one of three rules: fit the drawable inside both
 * dimensions, derive height from width, or derive width from height. Each rule passes fixed sizes
 * on to ImageView.onMeasure. With no drawable, a zero intrinsic size or neither bit set, the
 * incoming specs pass through unchanged.
 */
package com.lorvedex.bestlagureligiopick;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 1 of aspectRatioMode; set alone, it keeps the available width and derives the height
	 * from the drawable's ratio.
	 */
	private final boolean keepAspectRatio;
	/**
	 * Bit 2 of aspectRatioMode; set alone, it keeps the available height and derives the width.
	 * With both bits set (mode 3), the drawable is scaled to fit inside both dimensions.
	 */
	private final boolean fitWidth;
	
	/**
	 * Id of an ancestor whose size bounds this view; it is -1 when the attribute is absent, which
	 * turns the cap off.
	 */
	private final int parentViewId;
	/**
	 * Fractions of that ancestor's width and height; the cap is applied only when at least one of
	 * them differs from 1.0.
	 */
	private final double widthRatio, heightRatio;
	
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);       
        keepAspectRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 0x00000001) == 1;
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 0x00000002) == 2;                
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1); // -1 means not found
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();	
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)  {
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        double widthComputed, heightComputed;
        
    	int paddingWidth = getPaddingLeft() + getPaddingRight();
    	int paddingHeight = getPaddingTop() + getPaddingBottom();
    	
    	// Starts from the spec sizes less padding whatever the spec mode; the rules below work in
    	// content pixels and add padding back when they build the final specs.
    	widthComputed = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        heightComputed = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

    	// if the layout specified a relative size  
        // make adjustments based on the size of the specified parent 
        if (parentViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
        	// Walks up the ancestors until one has the configured id; if the walk reaches null, no
        	// cap is applied.
        	View parentView = (View)getParent();        
        	while ((parentView != null) && parentView.getId() != parentViewId) {
        		parentView = (View)parentView.getParent();        		
        	}     
        	
        	if (parentView != null) {
        		ViewGroup.LayoutParams params = parentView.getLayoutParams();
            	if (params != null) {
            		// A positive layout width is an explicit pixel size, while MATCH_PARENT and
            		// WRAP_CONTENT are negative, so the ancestor's last measured width is used
            		// instead. Example: width 1000, widthRatio 0.5 and padding 20 give a cap of
            		// 480.
            		double adjustedParentWidth = params.width > 0 ? params.width : parentView.getMeasuredWidth();
                	double adjustedMaxWidth = (adjustedParentWidth * widthRatio) - paddingWidth; 
                	
                	double adjustedParentHeight = params.height > 0 ? params.height : parentView.getMeasuredHeight();
                	double adjustedMaxHeight = (adjustedParentHeight * heightRatio) - paddingHeight;
                	
                	// A cap can only shrink the size, and it is skipped when it comes out zero or
                	// negative.
                	if ((adjustedMaxWidth > 0) && (widthComputed > adjustedMaxWidth)) {
                		widthComputed = adjustedMaxWidth;
                	}
                	
                	if ((adjustedMaxHeight > 0) && (heightComputed > adjustedMaxHeight)) {
                		heightComputed = adjustedMaxHeight;
                	}   
            	}
        	}        	
        }
        
        Drawable d = getDrawable();        
        if (d != null)        	
        {
        	// Example: 300x300 of content and a 200x100 drawable give factors 1.5 and 3.0; the
        	// smaller one, 1.5, yields 300x150 plus padding, so the image fits both ways.
        	if (keepAspectRatio && fitWidth) {
        		final int drawableWidth = d.getIntrinsicWidth();
        		final int drawableHeight = d.getIntrinsicHeight();
		
        		if (drawableWidth > 0.0 && drawableHeight > 0.0) {
        			// use the smaller scale factor so the image fits within both the width and the height
        			double factor = Math.min(Math.abs(widthComputed / drawableWidth), Math.abs(heightComputed / drawableHeight));
        			heightComputed = (int)(factor * drawableHeight + 0.5); 
        			widthComputed = (int)(factor * drawableWidth + 0.5) + paddingWidth;			
        			heightComputed += paddingHeight;    
        			super.onMeasure(MeasureSpec.makeMeasureSpec((int) widthComputed, MeasureSpec.EXACTLY), 
        					MeasureSpec.makeMeasureSpec((int) heightComputed, MeasureSpec.EXACTLY));
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if (keepAspectRatio) {
        		final int drawableWidth = d.getIntrinsicWidth();
        		final int drawableHeight = d.getIntrinsicHeight();
        		// Example: a content width of 300 and a 200x100 drawable give a height of
        		// (300*100/200)+0.5, truncated to 150. The width keeps its original spec mode, and
        		// the height becomes EXACTLY.
        		if (drawableWidth > 0.0f) {
        			// keep width and compute height based on aspect ratio
	        		heightComputed = (int)((widthComputed * drawableHeight / drawableWidth) + 0.5);
	        		heightComputed += paddingHeight;	        		
	        		super.onMeasure(MeasureSpec.makeMeasureSpec((int) (widthComputed + paddingWidth), widthMode), MeasureSpec.makeMeasureSpec((int) heightComputed, MeasureSpec.EXACTLY));        		  
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}	        		        	
        	} else if (fitWidth) {        	
        		final int drawableWidth = d.getIntrinsicWidth();
        		final int drawableHeight = d.getIntrinsicHeight();
    
        		// Mirrors the branch above: the height keeps its spec mode, and the width is
        		// derived and forced to EXACTLY.
        		if (drawableHeight > 0.0f) {        		
	        		// keep height and compute width based on aspect ratio
	        		widthComputed = (int)((heightComputed * drawableWidth / drawableHeight) + 0.5);
	        		widthComputed += getPaddingLeft();
	        		widthComputed += getPaddingRight();	        		
	        		super.onMeasure(MeasureSpec.makeMeasureSpec((int) widthComputed, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (heightComputed + paddingHeight), heightMode));
	        	} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}  	        	
            } else {
            	// let the image view measure how it wants to...
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }        
        } else {
        	// no drawable set... just keep the measure spec dims
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }    
}
