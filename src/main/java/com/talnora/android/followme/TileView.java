package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A scrollable view of content drawn in square tiles. Subclasses draw each tile in getTile; the
 * view keeps the tiles it has drawn, scrolls with drags and flings, and reports taps in content
 * pixels.
 */
public abstract class TileView extends View implements GestureDetector.OnGestureListener {
	private int tileSize = 256;
	private int offsetX, offsetY;
	private int virtualWidth, virtualHeight;
	private HashMap<Long, Drawable> tiles = new HashMap<Long, Drawable>();
	private ArrayList<Drawable> spareTiles = new ArrayList<Drawable>();
	private GestureDetector gestures;
	private Scroller scroller;

	public TileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TileView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		gestures = new GestureDetector(context, this);
		scroller = new Scroller(context);
	}

	/**
	 * Draws the tile at the column and row, into reuse when it is given (a tile no longer shown).
	 */
	abstract Drawable getTile(int col, int row, Drawable reuse);

	/**
	 * Draws over the tiles, in view coordinates.
	 */
	protected void drawOverlay(Canvas canvas) {
	}

	/**
	 * A single tap at content pixels x and y.
	 */
	protected Boolean onSingleTapUp(MotionEvent e, int x, int y) {
		return true;
	}

	public void setTileSize(int size) {
		tileSize = size;
		clearCache();
	}

	public int getTileSize() {
		return tileSize;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	/** Scrolls to the content pixel; it may lie outside the content, to centre a part of it. */
	public void setOffsetX(int x) {
		offsetX = x;
		invalidate();
	}

	public void setOffsetY(int y) {
		offsetY = y;
		invalidate();
	}

	public void setVirtualWidth(int width) {
		virtualWidth = width;
	}

	public void setVirtualHeight(int height) {
		virtualHeight = height;
	}

	/** Forgets every drawn tile; their drawables are reused for the next ones. */
	public void clearCache() {
		spareTiles.addAll(tiles.values());
		tiles.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (scroller.computeScrollOffset()) {
			setOffsetX(scroller.getCurrX());
			setOffsetY(scroller.getCurrY());
		}
		int firstCol = Math.max(0, offsetX) / tileSize, lastCol = Math.min(offsetX + getWidth(), virtualWidth - 1) / tileSize;
		int firstRow = Math.max(0, offsetY) / tileSize, lastRow = Math.min(offsetY + getHeight(), virtualHeight - 1) / tileSize;
		// tiles out of sight are given back for reuse
		for (Long key : new ArrayList<Long>(tiles.keySet())) {
			int col = (int) (key >> 32), row = (int) (long) key;
			if (col < firstCol || col > lastCol || row < firstRow || row > lastRow) {
				spareTiles.add(tiles.remove(key));
			}
		}
		for (int row = firstRow; row <= lastRow; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				long key = ((long) col << 32) | row;
				Drawable tile = tiles.get(key);
				if (tile == null) {
					tile = getTile(col, row, spareTiles.isEmpty() ? null : spareTiles.remove(spareTiles.size() - 1));
					tiles.put(key, tile);
				}
				tile.setBounds(col * tileSize - offsetX, row * tileSize - offsetY, (col + 1) * tileSize - offsetX, (row + 1) * tileSize - offsetY);
				tile.draw(canvas);
			}
		}
		drawOverlay(canvas);
		if (!scroller.isFinished()) invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	public boolean onDown(MotionEvent e) {
		scroller.forceFinished(true);
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return onSingleTapUp(e, (int) e.getX() + offsetX, (int) e.getY() + offsetY);
	}

	/** A drag scrolls, within the content. */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		setOffsetX(Math.max(0, Math.min(offsetX + (int) distanceX, virtualWidth - getWidth())));
		setOffsetY(Math.max(0, Math.min(offsetY + (int) distanceY, virtualHeight - getHeight())));
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		scroller.fling(offsetX, offsetY, (int) -velocityX, (int) -velocityY, 0, Math.max(0, virtualWidth - getWidth()), 0, Math.max(0, virtualHeight - getHeight()));
		invalidate();
		return true;
	}
}
