/*
 * Draws a custom title bar: a dark gradient, an optional left button, a large title and a row of
 * right buttons, each either a Drawable icon or a String label. Buttons come from layout
 * attributes or from the add and set methods. draw lays out the right buttons from the right edge
 * leftwards and records each width. onTouchEvent walks those widths to map a tap to a button
 * index, or -1 for the left button, for the listener. Sizes scale with screen density.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talnora.android.followme.truckworld2012.R;

import java.util.ArrayList;

public class ActionBar extends View {
	private int paddingThickness;
	private int height;
	private String text;
	private int textColor;
	private int textSize;
	private boolean leftJustifyText = true;

	private int leftButtonWidth;
	/**
	 * Kept parallel to rightButtons: entry i is button i's pixel width from the last draw, 0 until
	 * then. Every mutator changes both lists together.
	 */
	private ArrayList<Integer> rightButtonWidths;
	
	/**
	 * Holds a Drawable or a String; any other object is drawn as a zero-width slot.
	 */
	private Object leftButton;
	private ArrayList<Object> rightButtons;

	public interface ActionBarOnItemPressedListener {
		public void onItemPressed(ActionBar actionBar, int index);
	}
	
	private ActionBarOnItemPressedListener onItemPressedListener; 
	
	public void setOnItemPressedListener(ActionBarOnItemPressedListener listener) {
		onItemPressedListener = listener;
	}

	public ActionBar(Context ctx) {
		super(ctx);
		initActionBar();
	}

	private void initActionBar() {
		rightButtons = new ArrayList<Object>();
		rightButtonWidths = new ArrayList<Integer>();
		
		PaintDrawable pd = new PaintDrawable();
		pd.setShape(new RectShape());
		// The gradient runs top to bottom from grey (80,80,80) to black and is rebuilt for
		// whatever height the shape is resized to.
		pd.setShaderFactory(new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, 0, height, Color.argb(255,
						80, 80, 80), Color.argb(255, 0, 0, 0),
						Shader.TileMode.MIRROR);
			}
		});
		Resources r = getContext().getResources();
		setBackgroundDrawable(pd);
		// scale is densityDpi / 160. At 320 dpi the bar is 96 px high, padding is 16 px, labels
		// are 28 px and the title is 56 px.
		double scale = r.getDisplayMetrics().densityDpi / 160.;
		height = (int) (48 * scale);
		paddingThickness = (int) (8 * scale);
		textSize = (int) (14 * scale);
	}

	public ActionBar(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		initActionBar();
		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.ActionBar);
		setTextColor(a.getColor(R.styleable.ActionBar_textColor, Color.WHITE));
		String s = a.getString(R.styleable.ActionBar_title);
		text = SyncEngine.localizeString(ctx, s);
		
		Drawable d = a.getDrawable(R.styleable.ActionBar_rightButton);
		
		// The rightButton icon takes precedence over rightLabel. The second icon is appended after
		// either, so it is drawn rightmost.
		if (d != null) {
			rightButtons.add(d);
			rightButtonWidths.add(0);
		} else {
			s = a.getString(R.styleable.ActionBar_rightLabel);
			
			if(s != null) {
				rightButtons.add(s);
				rightButtonWidths.add(0);
			}
		}
		
		d = a.getDrawable(R.styleable.ActionBar_secondRightButton);
		
		if (d != null) {
			addRightButton(d);
		}
		
		d = a.getDrawable(R.styleable.ActionBar_leftButton);
		
		if (d != null) {
			leftButton = d;
		} else {
			s = a.getString(R.styleable.ActionBar_leftLabel);
			
			if(s != null) {
				leftButton = s;
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Paint lineColor = new Paint();
		lineColor.setColor(Color.argb(255, 80, 80, 80));
		canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, lineColor);

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(textColor);
		Rect textBounds = new Rect();
		// leftButtonWidth is set only while drawing. An icon is a square the height of the bar; a
		// label is its text width plus padding on both sides, but never narrower than the bar
		// height.
		if (leftButton != null) {
			if (leftButton instanceof Drawable) {
				leftButtonWidth = height;
				Drawable d = (Drawable) leftButton;
				d.setBounds(new Rect(paddingThickness, paddingThickness, height
						- paddingThickness, height - paddingThickness));
				d.draw(canvas);
			} else if (leftButton instanceof String) {
				String text = (String) leftButton;
				p.setTextSize(textSize);
				p.getTextBounds(text, 0, text.length(), textBounds);
				leftButtonWidth = Math.max(textBounds.width() + 2*paddingThickness,
						height);
				int textOffset = (leftButtonWidth - textBounds.width()) / 2;
				// ascent is negative, so a baseline of height/2 - ascent/2 lowers the text by half
				// its ascent and centres it vertically.
				canvas.drawText(text, textOffset,
						height / 2 - p.ascent() / 2, p);
			} else {
				//No button -- skip
				leftButtonWidth = 0;
			}
			canvas.drawLine(leftButtonWidth, 0,
					leftButtonWidth, getHeight(), lineColor);
		}

		// The title uses twice the label size and starts just after the left button, or is centred
		// across the full width when leftJustifyText is false.
		p.setTextSize(textSize * 2);
		if (leftJustifyText) {
			canvas.drawText(text,
					leftButtonWidth + paddingThickness, height / 2 - p.ascent()
							/ 2, p);
		} else {
			p.getTextBounds(text, 0, text.length(), textBounds);
			canvas.drawText(text,
					(getWidth() - textBounds.width()) / 2, height / 2
							- p.ascent() / 2, p);
		}

		int x = getWidth();

		// Buttons are placed from last to first, so the last one added sits at the right edge. For
		// example, at 480 px wide with 96 px icons, index 1 spans 384–480 and index 0 spans
		// 288–384.
		for (int i = rightButtons.size() - 1; i >= 0; i--) {
			Object button = rightButtons.get(i);
			
			if (button instanceof Drawable) {
				rightButtonWidths.set(i, height);
				x -= height;
				Drawable d = (Drawable) button;
				d.setBounds(new Rect(paddingThickness + x, paddingThickness,
						height + x - paddingThickness, height - paddingThickness));
				
				d.draw(canvas);
			} else if (button instanceof String) {
				String text = SyncEngine
						.localizeString(getContext(), (String) button);
				p.setTextSize(textSize);
				p.getTextBounds(text, 0, text.length(), textBounds);
				
				int buttonWidth = Math.max(textBounds.width() + 2*paddingThickness, height);
				rightButtonWidths.set(i, buttonWidth);
				x -= buttonWidth;
				int textOffset = (buttonWidth - textBounds.width()) / 2;
				canvas.drawText(text, 
						x + textOffset,
						height / 2 - p.ascent() / 2, p);
			} else {
				//No button, skip
				rightButtonWidths.set(i, 0);
			}
			
			canvas.drawLine(x, 0,
					x, getHeight(), lineColor);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	/**
	 * Width takes whatever size the parent offers, or 100 px when unconstrained. measureHeight
	 * ignores its spec and always returns the density-scaled bar height.
	 */
	private int measureWidth(int measureSpec) {
		int result;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.UNSPECIFIED) {
			result = 100;
		} else {
			result = specSize;
		}
		return result;

	}

	private int measureHeight(int measureSpec) {
		return height;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public void setText(String text) {
		this.text = SyncEngine.localizeString(getContext(), text);
	}
	
	/**
	 * On finger-up, x steps left from the right edge by each recorded width until it is at or left
	 * of the tap. Using the example above, a tap at 350 stops at x=288 with i=0. A tap at 100 also
	 * ends at i=0, but x=288 is still right of it, so nothing is reported. Widths are 0 before the
	 * first draw, so no right-button press can be reported yet.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int i = rightButtons.size();
			int x = getWidth();
			
			while (x > event.getX() && i > 0) {
				x -= rightButtonWidths.get(--i);
			}
			if (event.getX()< leftButtonWidth && leftButton != null) {
				if(onItemPressedListener != null)
					onItemPressedListener.onItemPressed(this, -1);
			} else if (i >= 0 && x < event.getX()){
				if(onItemPressedListener != null)
					onItemPressedListener.onItemPressed(this, i);
			}
		}

		// Returning true for every event, including the down event, is what makes the view receive
		// the later ACTION_UP.
		return true;
	}
	
	
//Low-level config functions for changing views on the fly
	
	public void clearButtons() {
		leftButton = null;		
		rightButtons.clear();
		rightButtonWidths.clear();
		invalidate();
	}
	
	public void setLeftButton(Object btn) {
		leftButton = btn;
		// The width stays 0 until the next draw measures the new button.
		leftButtonWidth = 0;
		invalidate();
	}
	
	public void addRightButton(Object btn) {
		rightButtons.add(btn);
		rightButtonWidths.add(0);
		invalidate();
	}
	
	public void setRightButton(Object btn, int index) {
		// index must already exist; ArrayList.set throws IndexOutOfBoundsException otherwise.
		rightButtons.set(index, btn);
		rightButtonWidths.set(index, 0);
		invalidate();
	}

}
