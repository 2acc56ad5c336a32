/*
 * Sizes an image view so that the drawable's proportions decide one or both of its dimensions. The
 * constructor reads the styled attributes once into final fields, and onMeasure uses them on each
 * pass. Each pass starts from the measure-spec sizes minus padding and may cap them by a fraction
 * of a named ancestor's size. It then derives the controlled dimension from the drawable's
 * intrinsic width and height and passes EXACTLY specs to ImageView. Without a drawable, or without
 * a positive intrinsic size, measuring falls back to ImageView's own handling of the incoming
 * specs.
 */
package com.mivorio.dev629509.app623843;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that resizes to maintain an aspect ratio between width and height.
 */
public class AspectRatioImageView extends ImageView
{
	/**
	 * Bit 1 of the aspect attribute: the height is derived from the available width.
	 */
	private final boolean widthAspectFlag;
	/**
	 * Bit 2 of the aspect attribute: the width is derived from the available height. With both
	 * bits set (value 3), the image is fitted inside the available box instead.
	 */
	private final boolean heightAspectFlag;
	/**
	 * Id of the ancestor whose size caps this view, or -1 when the attribute is absent.
	 */
	private final int parentId;
	/**
	 * Fractions of the ancestor's width and height that this view may use, both defaulting to 1.0.
	 * While both stay at 1, onMeasure skips the ancestor lookup entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		widthAspectFlag = (a.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 1) == 1;
		heightAspectFlag = (a.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 2) == 2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray is recycled only after every value has been copied into the fields.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		double width = widthSize - paddingWidth;
		double height = heightSize - paddingHeight;
		double maxWidth = 0;
		double maxHeight = 0;
		// If specified, use the parent view to determine allowed width/height also.
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1))
		{
			View view = (View) getParent();
			while (view != null)
			{
				// Walks up from the direct parent until the id matches, or until a parent that is
				// not a View ends the chain. If no ancestor matches, the spec sizes stay uncapped.
				if (view.getId() != parentId)
					view = view.getParent() instanceof View ? (View) view.getParent() : null;
				else
				{
					ViewGroup.LayoutParams viewLayout = view.getLayoutParams();
					if (viewLayout != null)
					{
						// An explicit positive layout size wins over the measured size, because
						// MATCH_PARENT and WRAP_CONTENT are negative constants. Example: an
						// ancestor 1000 px wide with widthRatio 0.5 and horizontal padding 20
						// gives maxWidth 480, so a 600 px content width is cut to 480.
						double parentWidth = (viewLayout.width > 0) ? viewLayout.width : view.getMeasuredWidth();
						maxWidth = (parentWidth * widthRatio) - paddingWidth;
						double parentHeight =
							(viewLayout.height > 0) ? viewLayout.height : view.getMeasuredHeight();
						maxHeight = (parentHeight * heightRatio) - paddingHeight;
						width = (maxWidth > 0 && width > maxWidth) ? maxWidth : width;
						height = (maxHeight > 0 && height > maxHeight) ? maxHeight : height;
					}
					break;
				}
			}
		}
		Drawable d = getDrawable();
		if (d != null)
		{
			if (widthAspectFlag && heightAspectFlag)
			{
				double intrinsicWidth = d.getIntrinsicWidth();	// Image's current intrinsic width/height
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					// With both flags set, the smaller scale is used so the image fits inside the
					// box. Example: a 300x300 box and a 400x200 drawable give scales 0.75 and 1.5,
					// so 0.75 yields 300x150, sent with padding added as EXACTLY specs.
					double widthScale = Math.abs(width / intrinsicWidth);
					double heightScale = Math.abs(height / intrinsicHeight);
					double scale = Math.min(widthScale, heightScale);
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					width = (intrinsicWidth * scale + 0.5);
					height = (intrinsicHeight * scale + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)width + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)height + paddingHeight, MeasureSpec.EXACTLY));
					return;
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (widthAspectFlag)
			{
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0)
				{
					double intrinsicHeight = d.getIntrinsicHeight();
					// Example: width 200 and a 400x300 drawable give 200*300/400+0.5 = 150.5,
					// which is cast to 150. The original width spec passes through unchanged.
					height = (width * intrinsicHeight / intrinsicWidth + 0.5);
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)height + paddingHeight, MeasureSpec.EXACTLY));
					return;
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (heightAspectFlag)
			{
				double intrinsicHeight = d.getIntrinsicHeight();	// Image's current intrinsic height
				if (intrinsicHeight > 0)
				{
					double intrinsicWidth = d.getIntrinsicWidth();	// Image's current intrinsic width
					// Mirrors the width case: the width follows the height, and the height spec
					// passes through unchanged.
					width = (height * intrinsicWidth / intrinsicHeight + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)width + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
