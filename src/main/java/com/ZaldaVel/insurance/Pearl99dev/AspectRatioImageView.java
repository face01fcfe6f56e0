/*
 * Sizes the view so its box follows the drawable's intrinsic aspect ratio, in the directions
 * chosen by a bit-flag fit attribute that the constructor reads once. onMeasure can first shrink
 * the available space to a fraction of a named ancestor's size, found by walking up the parent
 * chain. It then scales the drawable into that space and passes exact measure specs to ImageView.
 * With no drawable, no fit flag or no positive intrinsic size, ImageView measures as usual.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

//
//  ImageView that sizes itself to the aspect ratio of its drawable, optionally limited
//  by a ratio of the size of an ancestor view.
//
public class AspectRatioImageView extends ImageView {
	
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int ratioParentId;
	/**
	 * Both ratios default to 1.0, and when both stay 1 the ancestor walk is skipped even if
	 * ratioParentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	
	public AspectRatioImageView(Context context,AttributeSet attrs) {
		
		this(context,attrs,0);
	}
	
	public AspectRatioImageView(Context context,AttributeSet attrs,int defStyle) {
		
		super(context,attrs,defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.AspectRatioImageView,defStyle,0);
		// Bit 0x01 of fit selects width fitting and bit 0x02 height fitting, so a value of 3 fits
		// the drawable inside both limits.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit,0) & 0x01) == 0x01;		
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit,0) & 0x02) == 0x02;		
		// NO_ID means no ancestor is named, and the ancestor limit is then skipped.
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent,View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio,1.0F);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio,1.0F);
		// Every attribute is read before recycling, because the TypedArray must not be touched
		// afterwards.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// These limits are the content area, so padding is added back to the computed sizes below.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		//
		//	Limit the available size to a ratio of the size of the ancestor with the given id.
		//
		if ((ratioParentId != View.NO_ID) &&
					((widthRatio != 1) || (heightRatio != 1))) {
			
			View parent = (View)getParent();
				           
  			// The walk stops at the first ancestor with a matching id; if none matches, the limits
  			// stay as they are.
  			while(parent != null) {
  				
  				if(parent.getId() == ratioParentId) {
  					
  					ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
  					
  					if (parentLayoutParams != null) {
  						
  						double parentWidth = 0;
  						double parentHeight = 0;
  						
  						// Only a fixed positive layout size is used directly; MATCH_PARENT and
  						// WRAP_CONTENT are negative, so the ancestor's last measured size is used,
  						// which is 0 before its first measure pass.
  						if (parentLayoutParams.width > 0) {
  							
  							parentWidth = parentLayoutParams.width;
  							
  						} else {
  							
  							parentWidth = parent.getMeasuredWidth();
  						}
  						
  						if (parentLayoutParams.height > 0) {
  							
  							parentHeight = parentLayoutParams.height;
  							
  						} else {
  							
  							parentHeight = parent.getMeasuredHeight();
  						}
  						
  						// Example: ancestor 1000 wide, widthRatio 0.5, horizontal padding 20 gives
  						// 480, which replaces maxWidth only if positive and smaller.
  						parentWidth = (parentWidth * widthRatio) - horizontalPadding;
  						parentHeight = (parentHeight * heightRatio) - verticalPadding;
  						
  						if ((parentWidth > 0) && (maxWidth > parentWidth)) {
  							
  							maxWidth = parentWidth;
  						}
  						
  						if ((parentHeight > 0) && (maxHeight > parentHeight)) {
  							
  							maxHeight = parentHeight;
  						}
  					}
  					
  					break;
  				}
  				
  				parent = (View)parent.getParent();
  			}
		}	
		
		//
		//	Scale the drawable's intrinsic size to fit the available space.
		//
		Drawable d = getDrawable();

		if(d != null) {

			if (fitWidth && fitHeight) {
				
				double naturalWidth = d.getIntrinsicWidth();
				double naturalHeight = d.getIntrinsicHeight();
				
				if ((naturalWidth > 0) && (naturalHeight > 0)) {
					
		            // These locals shadow the fields. Example: limits 400x300 and a 200x100
		            // drawable give ratios 2 and 3, so the smaller, 2, yields 400x200 plus
		            // padding; adding 0.5 before the cast rounds to nearest.
		            double widthRatio = Math.abs(maxWidth / naturalWidth);
		            double heightRatio = Math.abs(maxHeight / naturalHeight);
		            double ratio = Math.min(widthRatio,heightRatio);
		            
					widthSize = horizontalPadding + (int)(naturalWidth * ratio + 0.5);
		            heightSize = verticalPadding + (int)(naturalHeight * ratio + 0.5);
		            
		            super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize,MeasureSpec.EXACTLY),
		        			MeasureSpec.makeMeasureSpec(heightSize,MeasureSpec.EXACTLY));
	
		            
		        } else {
		            
		            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		        }
			} else if (fitWidth) {
				
				double naturalWidth = d.getIntrinsicWidth();
				double naturalHeight = d.getIntrinsicHeight();
				
				if (naturalWidth > 0) {
            
	                // Only the height is derived from maxWidth, and the width spec is passed on
	                // unchanged; e.g. maxWidth 300 and a 200x100 drawable give 150 plus padding.
	                heightSize = verticalPadding + (int)(0.5 + (maxWidth * naturalHeight / naturalWidth));
		            
		            super.onMeasure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(heightSize,MeasureSpec.EXACTLY));
	        		
		        } else {
		        	
		            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		        }
			} else if (fitHeight) {
				
				double naturalWidth = d.getIntrinsicWidth();
				double naturalHeight = d.getIntrinsicHeight();
				
				if (naturalHeight > 0) {
            
	                // Mirrors the width case: the width is derived from maxHeight while the height
	                // spec passes through unchanged.
	                widthSize = horizontalPadding + (int)(0.5 + (maxHeight * naturalWidth / naturalHeight));
		            
		            super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize,MeasureSpec.EXACTLY),heightMeasureSpec);
		            
		        } else {
		            
		            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		        }
			} else {
			
				super.onMeasure(widthMeasureSpec,heightMeasureSpec);
			}
					
		} else {
		
			super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		}
	}
}
