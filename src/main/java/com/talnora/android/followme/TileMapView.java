/*
 * Renders a booth floor plan for one place as 256-pixel tiles and turns taps and zoom buttons into
 * navigation. loadPlace reads the booths, polygon points and exhibitor links for a place from
 * SQLite and sets the map extent. onSizeChanged then picks the minimum and starting zoom, and
 * constrainMap sizes the virtual area that getTile paints. getTile draws the background, then each
 * overlapping booth's fill, caption, logo and border. Taps are counted on a 300 ms timer: one
 * opens the tapped booth's exhibitor or schedule, two zoom in. loadPlace must run before layout
 * and drawing, because place, booths and the map size are read without checks.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TileMapView extends TileView implements ZoomButtonsController.OnZoomListener {
	
	/**
	 * Set by callers. drawOverlay multiplies the X and Y values by zoomLevel to get view pixels
	 * and draws the marker only when the certainty is above a threshold.
	 */
	public float currentLocationCertainty;
	public float currentLocationX, currentLocationY;

	
	/**
	 * Holds one booths row in map units. points stays null for rectangular booths and for booths
	 * with no coordinate rows. path is a reusable cache filled by drawBooth. exhibitorIds holds
	 * exhibitor serverIds and is null when there are none.
	 */
	class Booth {
		long rowid;
		String serverId;
		String number;
		String requiredCaption, fullCaption;
		int backgroundColor;
		boolean isRectangular;
		float boundsX, boundsY, boundsWidth, boundsHeight;
		float captionX, captionY, captionWidth, captionHeight;
		List<TileMapView.Point> points;
		Path path;
		HashSet<String> exhibitorIds;
		String type;
		String image;
	}
	
	public class Point {
		float x, y;
		
		public Point(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * zoomLevel is virtual pixels per map unit. minZoomLevel is the level at which the whole map
	 * fits the view. mapWidth and mapHeight are in map units.
	 */
	float zoomLevel;
	float minZoomLevel;
	float mapWidth, mapHeight;

	ZoomButtonsController mZoomButtonsController;
	
	/**
	 * The id is matched against rowids while loadPlace runs, so setInitialBooth has to come before
	 * loadPlace for initialBooth to be found.
	 */
	private long initialBoothId;
	private Booth initialBooth;
	boolean drawBackground;
	private TileMap.Place place;
	private Handler mHandler = new Handler();
    Bitmap background = null;

	/**
	 * Filled in HashMap iteration order, not query order. getBoothAt returns the first hit in this
	 * order.
	 */
	Booth[] booths;

	Paint boothBorderPaint, defaultBoothPaint;
	HashSet<String> visited;
	TextPaint boothTextSmall, boothTextMedium, boothTextLarge;
	/**
	 * Ordered from large to small, so caption fitting tries the largest size first. textHeights
	 * uses the same indices.
	 */
	TextPaint[] textPaints;
	float[] textHeights;
	HashSet<String> bookmarks, filters;
	String selectedExhibitor;
	/**
	 * Set by getTile when a highlighted booth is drawn. While it is true, onSingleTapUp does no
	 * tap counting.
	 */
	boolean anyBoothSelected;

	/**
	 * These fields are written on the UI thread by onSingleTapUp and read on the Timer thread.
	 */
	Timer multiTapTimeout;
	int tapCount;
	float lastTapX, lastTapY;
	
	public TileMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public TileMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public TileMapView(Context context) {
		super(context);
		initView();
	}
	
	/**
	 * Zoom out starts disabled, and constrainMap enables it once zoomLevel is above minZoomLevel.
	 * Auto-dismiss is off, so the controls stay visible after onDown shows them.
	 */
	private void initView() {
		setTileSize(256);

		mZoomButtonsController = new ZoomButtonsController(this);
		mZoomButtonsController.setOnZoomListener(this);
		mZoomButtonsController.setZoomInEnabled(true);
		mZoomButtonsController.setZoomOutEnabled(false);
		mZoomButtonsController.setAutoDismissed(false);
	}
	
	@Override
	protected void drawOverlay(Canvas canvas) {
		super.drawOverlay(canvas);
		
		// The threshold comes from SyncEngine with a default of 30. The radius is 80 / place.scale
		// map units scaled by zoom: for example, scale 2 and zoom 0.5 give 80 / 2 * 0.5 = 20 px.
		if (currentLocationCertainty > SyncEngine.positiveFloatNamed(getContext(), "minLocationCertainty", 30)) {
			Paint p = new Paint();
			p.setARGB(128, 128, 128, 255);
			p.setStyle(Paint.Style.FILL);
			canvas.drawCircle(currentLocationX * zoomLevel - getOffsetX(), currentLocationY * zoomLevel - getOffsetY(), 80.0f / place.scale * zoomLevel, p); 
		}
	}

	public void setSelectedExhibitor(String id) {
		selectedExhibitor = id;
	}
	
	public void setInitialBooth(long initialBooth) {
		initialBoothId = initialBooth;
	}

	public void setBookmarkedBooths(HashSet<String> bookmarks) {
		this.bookmarks = bookmarks;
	}

	public void setFilteredBooths(HashSet<String> filters) {
		this.filters = filters;
	}

	public void setVisitedBooths(HashSet<String> visited) {
		this.visited = visited;
	}
	
	/**
	 * Runs three queries in order: booths of type null, 'booth' or 'room'; polygon points; and
	 * exhibitor links. Rows for any other booth type get no entry in boothsByRowid and are dropped
	 * by the null checks below.
	 */
	public void loadPlace(TileMap.Place place) {
		SQLiteDatabase db = FMDatabase.getDatabase(getContext());
		this.place = place;
		Cursor boothsc = db.rawQuery("SELECT rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, serverId FROM booths WHERE (type is null or type = 'booth' or type = 'room') AND placeId = ?", new String[] {Long.toString(place.id)});
		HashMap<Long,Booth> boothsByRowid = new HashMap<Long,Booth>();
		// The extent restarts at zero and grows to the farthest right and bottom edges. A booth at
		// x 100 with width 20 raises mapWidth to at least 120.
		mapWidth = 0;
		mapHeight = 0;
		while (boothsc.moveToNext()) {
			Booth b = new Booth();
			b.rowid = boothsc.getInt(0);
			b.number = boothsc.getString(1);
			b.serverId = boothsc.getString(16);
			b.backgroundColor = boothsc.getInt(2);
			b.requiredCaption = boothsc.getString(3);
			// If reading the column throws SQLiteException, fullCaption stays null and getTile
			// falls back to requiredCaption.
			try {
				b.fullCaption = boothsc.getString(4);
			} catch (SQLiteException sqe) {
			}
			b.boundsX = boothsc.getFloat(5);
			b.boundsY = boothsc.getFloat(6);
			b.boundsWidth = boothsc.getFloat(7);
			b.boundsHeight = boothsc.getFloat(8);
			mapWidth = Math.max(mapWidth, b.boundsX + b.boundsWidth);
			mapHeight = Math.max(mapHeight, b.boundsY + b.boundsHeight);

			b.captionX = boothsc.getFloat(9);
			b.captionY = boothsc.getFloat(10);
			b.captionWidth = boothsc.getFloat(11);
			b.captionHeight = boothsc.getFloat(12);
			b.isRectangular = (boothsc.getInt(13) != 0);
			b.image = boothsc.getString(14);
			// A null type is stored as "" so that the equalsIgnoreCase calls in getTile never run
			// on null.
			if (boothsc.getString(15) != null)
				b.type = boothsc.getString(15);
			else
				b.type = "";
			if (b.rowid == initialBoothId) {
				initialBooth = b;
			}
			
			boothsByRowid.put(b.rowid, b);
		}
		boothsc.close();

		Booth[] booths = new Booth[boothsByRowid.size()];
		int i = 0;
		for (Booth b: boothsByRowid.values()) {
			booths[i++] = b;
		}
		this.booths = booths;

		// The ORDER BY puts each booth's points in orderNumber order, which is the order drawBooth
		// joins them into a polygon.
		boothsc = db.rawQuery("SELECT boothId, x, y, orderNumber FROM boothCoordinates INNER JOIN booths ON booths.rowid = boothId WHERE booths.isRectangular = 0 AND booths.placeId = ? ORDER BY boothId, orderNumber", new String[] {Long.toString(place.id)});
		while (boothsc.moveToNext()) {
			// The lookup gives null for booths excluded by the type filter above.
			Booth b = boothsByRowid.get(boothsc.getLong(0));
			if (b != null) {
				if (b.points == null) {
					b.points = new ArrayList<Point>();
				}
				b.points.add(new Point(boothsc.getFloat(1), boothsc.getFloat(2)));
			}
		}
		boothsc.close();

		// Collects exhibitor serverIds, the values getTile checks against the bookmark, filter and
		// visited sets.
		Cursor exhibitorsc = db.rawQuery("SELECT booths.rowid, exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid INNER JOIN booths ON booths.rowid = boothExhibitors.boothId WHERE booths.placeId = ?", new String[] {Long.toString(place.id)});
		while (exhibitorsc.moveToNext()) {
			Booth b = boothsByRowid.get(exhibitorsc.getLong(0));
			if (b != null) {
				if (b.exhibitorIds == null) {
					b.exhibitorIds = new HashSet<String>();
				}
				b.exhibitorIds.add(exhibitorsc.getString(1));
			}
		}
		exhibitorsc.close();

        drawBackground = false;
        // When a background image loads, its size divided by backgroundImageScale replaces the
        // booth-based extent. A 2048-px-wide image at scale 2 gives mapWidth 1024.
        if (place.backgroundImageURL != null) {
            background = ImageCaching.imageForURL(getContext(), place.backgroundImageURL, false);
            drawBackground = (background != null);
        }
        if (background != null) {
            float bgWidth  = ((float)background.getWidth()) / place.backgroundImageScale;
            float bgHeight = ((float)background.getHeight()) / place.backgroundImageScale;
            mapWidth = bgWidth;
            mapHeight = bgHeight;
        }
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Fit-to-view level: an 800x600 view and a 1600x900 map give min(0.5, 0.667) = 0.5.
		minZoomLevel = Math.min(getWidth() / mapWidth, getHeight() / mapHeight);
		// oldw == 0 only on the first layout. Later size changes only recompute minZoomLevel and
		// keep the current zoom and offset.
		if (oldw == 0) {
			if (initialBooth != null) {
				double boothWidth = initialBooth.boundsWidth;
				double boothHeight = initialBooth.boundsHeight;
				
				// Zooms so the booth fills about a quarter of the view. An 800x600 view and a
				// 20x40 booth give min(10, 3.75) = 3.75.
				double widthScale = getWidth() / boothWidth / 4;
				double heightScale = getHeight() / boothHeight / 4;
				
				zoomLevel = (float)Math.min(widthScale, heightScale);
				// constrainMap runs before the offsets are set, so the virtual size already
				// matches the new zoom.
				constrainMap();

				// Puts the booth's centre, shifted by the place offset and scaled, in the middle
				// of the view.
				setOffsetX( (int)(((initialBooth.boundsX + initialBooth.boundsWidth/2.0f - place.offsetX) * zoomLevel) - getWidth() / 2));
				setOffsetY( (int)(((initialBooth.boundsY + initialBooth.boundsHeight/2.0f - place.offsetY) * zoomLevel) - getHeight() / 2));
			} else {
				zoomLevel = minZoomLevel;
				constrainMap();
			}
		}
	}

	private void constrainMap() {
		// The virtual size is the map size times zoom, truncated to whole pixels. The zoom-out
		// button is updated to match.
		setVirtualWidth((int)(mapWidth * zoomLevel));
		setVirtualHeight((int)(mapHeight * zoomLevel));
		mZoomButtonsController.setZoomOutEnabled(canZoomOut());
	}

	private Paint paintedColor(int color) {
		Paint p = new Paint();
		// Forces full alpha so that stored RGB values such as 0xcccccc draw as the opaque
		// 0xffcccccc.
		p.setColor(0xff000000 | color);
		p.setStyle(Paint.Style.FILL);
		return p;
	}

	/**
	 * Runs on every getTile call but builds the paints only once, guarded by boothBorderPaint
	 * being null.
	 */
	void initializePaints() {
		if (boothBorderPaint == null) {
			boothBorderPaint = new Paint();
			boothBorderPaint.setColor(Color.BLACK);
			boothBorderPaint.setStyle(Paint.Style.STROKE);

			defaultBoothPaint = paintedColor(SyncEngine.colorNamed(getContext(), "normalBoothColor", 0xcccccc));

			boothTextSmall = new TextPaint();
			boothTextSmall.setColor(Color.BLACK);
			boothTextSmall.setTextSize(8);
			boothTextSmall.setAntiAlias(true);

			boothTextMedium = new TextPaint();
			boothTextMedium.setColor(Color.BLACK);
			boothTextMedium.setTextSize(11);
			boothTextMedium.setAntiAlias(true);

			boothTextLarge = new TextPaint();
			boothTextLarge.setColor(Color.BLACK);
			boothTextLarge.setTextSize(14);
			boothTextLarge.setAntiAlias(true);

			textPaints = new TextPaint[] {boothTextLarge, boothTextMedium, boothTextSmall};
			
			textHeights = new float[textPaints.length];
			// ascent() is negative, so -ascent + descent gives the full line height.
			textHeights[0] = -boothTextLarge.ascent() + boothTextLarge.descent();
			textHeights[1] = -boothTextMedium.ascent() + boothTextMedium.descent();
			textHeights[2] = -boothTextSmall.ascent() + boothTextSmall.descent();
		}
	}

	/**
	 * Map coordinates become tile pixels as (value - place offset) * scale - tile translation.
	 * Non-rectangular booths are drawn from their points, and their cached Path is rewound and
	 * rebuilt on every call; one without points is drawn as its bounds.
	 */
	private void drawBooth(Booth booth, float coordinateScale, Canvas c, Paint paint, float translationX, float translationY) {
		if (booth.isRectangular || booth.points == null) {
			c.drawRect((booth.boundsX - place.offsetX) * coordinateScale - translationX, 
					(booth.boundsY - place.offsetY) * coordinateScale - translationY, 
					(booth.boundsX + booth.boundsWidth - place.offsetX) * coordinateScale - translationX, 
					(booth.boundsY + booth.boundsHeight - place.offsetY) * coordinateScale - translationY, 
					paint);
		} else {
			// The Path is kept on the booth and reused. rewind clears its contents but keeps the
			// allocated storage.
			if (booth.path == null) {
				booth.path = new Path();
			}
			Path path = booth.path;
			path.rewind();
			boolean first = true;
			for (Point pt: booth.points) {
				if (first) {
					first = false;
					path.moveTo((pt.x - place.offsetX) * coordinateScale - translationX, (pt.y - place.offsetY) * coordinateScale - translationY);
				} else {
					path.lineTo((pt.x - place.offsetX) * coordinateScale - translationX, (pt.y - place.offsetY) * coordinateScale - translationY);
				}
			}
			c.drawPath(path, paint);
		}
	}
	
	@Override
	Drawable getTile(int x, int y, Drawable drawable) {
		initializePaints();
		Bitmap bmp;
		if (drawable != null) {
			bmp = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bmp = Bitmap.createBitmap(getTileSize(), getTileSize(), Bitmap.Config.ARGB_8888);
		}

		Canvas c = new Canvas(bmp);

		c.drawARGB(0xff, 0xff, 0xff, 0xff);
		// Virtual-pixel origin of the tile: tile (2,1) at size 256 starts at (512,256).
		int translationX = x * getTileSize();
		int translationY = y * getTileSize();

        Rect srcBitmapRect = new Rect();
        Rect dstBitmapRect = new Rect();

		if (drawBackground) {
			// Converts virtual pixels to map units (divide by zoom) and then to image pixels
			// (multiply by backgroundImageScale). Translation 512, scale 2 and zoom 1 give srcX
			// 1024 and a 512-px source square.
			int srcX = (int) (translationX * place.backgroundImageScale / zoomLevel);
			int srcY = (int) (translationY * place.backgroundImageScale / zoomLevel);
			int scaledSize = (int) (getTileSize() * place.backgroundImageScale / zoomLevel);
			srcBitmapRect.set(srcX, srcY, srcX + scaledSize, srcY + scaledSize);
			dstBitmapRect.set(0, 0, getTileSize(), getTileSize());
			c.drawBitmap(background, srcBitmapRect, dstBitmapRect, null);
		}

		float coordinateScale = zoomLevel;
		// Top-left corner of the tile in map units, including the place offset, so it can be
		// compared directly with booth bounds.
		float tileX = translationX / coordinateScale + place.offsetX;
		float tileY = translationY / coordinateScale + place.offsetY;
		
		// A tile that starts beyond the map extent is repainted white, covering any background
		// drawn above.
		if ((tileY > mapHeight) || (tileX > mapWidth)) {
			c.drawColor(Color.WHITE);
		}
		
		// Tile size in map units. The strict comparisons skip booths that only touch the tile
		// edge.
		float tileSize = getTileSize() / coordinateScale;
		for (Booth booth : booths) {
			if (booth.boundsX < tileX + tileSize && booth.boundsX + booth.boundsWidth > tileX && booth.boundsY < tileY + tileSize && booth.boundsY + booth.boundsHeight > tileY) {
				boolean isSelected = false;
				boolean hasBookmark = false;
				boolean filtered = false;
				boolean hasVisited = false;

				// A booth is selected if it holds the selected exhibitor; otherwise only the
				// initial booth is.
				if (selectedExhibitor != null && booth.exhibitorIds != null && booth.exhibitorIds.contains(selectedExhibitor)) {
					isSelected = true;
				} else if (initialBooth == booth) {
					isSelected = true;
				}

				// Each flag is true if any of the booth's exhibitors is in the matching set.
				if (bookmarks != null && booth.exhibitorIds != null) {
					for (String serverId: booth.exhibitorIds) {
						if (bookmarks.contains(serverId)) {
							hasBookmark = true;
							break;
						}
					}
				}

				if (filters != null && booth.exhibitorIds != null) {
					for (String serverId: booth.exhibitorIds) {
						if (filters.contains(serverId)) {
							filtered = true;
							break;
						}
					}
				}

				if (visited != null && booth.exhibitorIds != null) {
					for (String serverId: booth.exhibitorIds) {
						if (visited.contains(serverId)) {
							hasVisited = true;
							break;
						}
					}
				}
				Paint fillPaint;
				
				// First match wins: selected, room, filtered, visited, bookmarked, the booth's own
				// colour (>= 0), hidden (-2), then the default. A bookmarked room therefore gets
				// the room colour.
				if (isSelected) {
					anyBoothSelected = true;
					fillPaint = paintedColor(SyncEngine.colorNamed(getContext(), "highlightedBoothColor", 0xe90000));
				} else if (booth.type.equalsIgnoreCase("room")) {
					fillPaint = paintedColor(SyncEngine.colorNamed(getContext(), "normalRoomColor", 0xffa500));
				} else if (filtered) {
					fillPaint = paintedColor(SyncEngine.colorNamed(getContext(), "filteredBoothColor", 0xc14401));
				} else if (hasVisited) {
					fillPaint = paintedColor(SyncEngine.colorNamed(getContext(), "visitedBoothColor", 0x34e200));
				} else if (hasBookmark) {
					fillPaint = paintedColor(SyncEngine.colorNamed(getContext(), "favoritedBoothColor", 0xffee2c));
				} else if (booth.backgroundColor >= 0) {
					fillPaint = paintedColor(booth.backgroundColor);
				} else if (booth.backgroundColor == -2) {
					// a background color of -2 hides the booth
					continue;
				} else {
					fillPaint = defaultBoothPaint;
				}

				// Fill first and border last, so the outline sits on top of the caption
				// and logo.
				drawBooth(booth, coordinateScale, c, fillPaint, translationX, translationY);				

				// Captions and logos are drawn only when the scaled caption box is wider than 40
				// px and taller than the smallest text line.
				float scaledWidth = booth.captionWidth * coordinateScale;
				float scaledHeight = booth.captionHeight * coordinateScale;
				if (scaledWidth > 40 && scaledHeight > textHeights[2]) {
					Bitmap logo = null;
					// If the logo is not already available, ImageCaching.cacheURL is called for it
					// and this tile is drawn without the logo.
					if (booth.image != null)
					{
						logo = ImageCaching.imageForURL(getContext(), booth.image, false);
						if (logo == null)
						{
							ImageCaching.cacheURL(getContext(), booth.image, null);
						}
					}
					float scaledX = (booth.captionX - place.offsetX) * coordinateScale - translationX;
					float scaledY = (booth.captionY - place.offsetY) * coordinateScale - translationY;
					// Text starts at the middle of the caption box, or one large line above its
					// bottom when there is a logo. drawText at textLocation - ascent puts the top
					// of the text at textLocation: scaledY 100 and height 60 give a text top of
					// 130.
					float textLocation = scaledY + scaledHeight / 2;
					if (logo != null) {
						textLocation = scaledY + scaledHeight - textHeights[0];
					}
					boolean drawn = false;
					// Fallback order: fullCaption, then requiredCaption, then number for rooms
					// only. Each is tried large to small, and the first size that fits strictly in
					// both width and height is used. A 60-px text in a 100-px box starts 20 px in.
					String caption = booth.fullCaption;
					if (caption != null) {
						for (TextPaint tp: textPaints) {
							float textWidth = tp.measureText(caption);
							if (textWidth < scaledWidth && -tp.ascent() + tp.descent() < scaledHeight) {
								c.drawText(caption, (scaledWidth - textWidth) / 2 + scaledX, textLocation - tp.ascent(), tp);
								drawn = true;
								break;
							}
						}
					}

					if (!drawn) {
						caption = booth.requiredCaption;
						if (caption != null) {
							for (TextPaint tp: textPaints) {
								float textWidth = tp.measureText(caption);
								if (textWidth < scaledWidth && -tp.ascent() + tp.descent() < scaledHeight) {
									c.drawText(caption, (scaledWidth - textWidth) / 2 + scaledX, textLocation - tp.ascent(), tp);
									drawn = true;
									break;
								}
							}
						}
					}
					
					if (!drawn && booth.type.equalsIgnoreCase("room")) {
						caption = booth.number;
						if (caption != null) {
							for (TextPaint tp: textPaints) {
								float textWidth = tp.measureText(caption);
								if (textWidth < scaledWidth && -tp.ascent() + tp.descent() < scaledHeight) {
									c.drawText(caption, (scaledWidth - textWidth) / 2 + scaledX, textLocation - tp.ascent(), tp);
									drawn = true;
									break;
								}
							}
						}
					}
					
					// A logo is drawn only for booths with exactly one exhibitor. It is fitted to
					// the width, shrunk to the height left under the caption, and never scaled
					// past its natural size. Example: a 120x50 box and a 200x100 logo give 120x60,
					// which is too tall, so 100x50.
					if (logo != null && booth.exhibitorIds != null && booth.exhibitorIds.size() == 1) {
						float scaledHeightWithText = scaledHeight;
						if (drawn) {
							scaledHeightWithText -= textHeights[0];
						}
						float logoAspectRatio = (float)logo.getWidth() / logo.getHeight();
						int dw = (int) scaledWidth;
						int dh = (int)(scaledWidth / logoAspectRatio);
						if (dh > scaledHeightWithText) {
							dw = (int) (scaledHeightWithText * logoAspectRatio);
							dh = (int) scaledHeightWithText;
						}
						if (dw > logo.getWidth()) {
							dw = logo.getWidth();
							dh = logo.getHeight();
						}
						int dx = (int)((scaledWidth - dw) / 2 + scaledX);
						int dy = (int)((scaledHeightWithText - dh) / 2 + scaledY);
						srcBitmapRect.set(0, 0, logo.getWidth(), logo.getHeight());
						dstBitmapRect.set(dx, dy, dx + dw, dy + dh);
						c.drawBitmap(logo, srcBitmapRect, dstBitmapRect, null);
						// The bitmap is recycled once it has been drawn into this tile.
						logo.recycle();
					}
				}
				drawBooth(booth, coordinateScale, c, boothBorderPaint, translationX, translationY);				
			}
		}

		// Returns the same drawable when its bitmap was reused.
		return (drawable == null) ? new BitmapDrawable(bmp) : drawable;
	}

	public void zoomIn() {
		// Zooms around the view centre, given in virtual pixels.
		zoomIn(getOffsetX() + getWidth() / 2, getOffsetY() + getHeight() / 2);
	}

	public void zoomIn(float x, float y) {
		// Doubles the zoom with no upper bound, then centres the given virtual point. Zoom 1, x
		// 500 and width 400 give newOffsetX = 500 * 2 - 200 = 800.
		float newZoomLevel = zoomLevel * 2.0f;
		
		float newOffsetX = (x / zoomLevel) * newZoomLevel - getWidth() / 2;
		float newOffsetY = (y / zoomLevel) * newZoomLevel - getHeight() / 2;

		zoomLevel = newZoomLevel;
		constrainMap();

		this.setOffsetX((int)newOffsetX);
		this.setOffsetY((int)newOffsetY);
		// Cached tiles were drawn at the old zoom, so they are cleared before the redraw.
		clearCache();
		invalidate();
	}

	public boolean canZoomOut() {
		return zoomLevel > minZoomLevel;
	}
	
	public boolean zoomOut() {
		// Returns false and changes nothing when already at the minimum.
		if (zoomLevel > minZoomLevel) {
			// Halves the zoom but stops at the minimum: zoom 1 with minimum 0.6 gives 0.6.
			float newZoomLevel = Math.max(minZoomLevel, zoomLevel / 2);
			// The offsets are computed before zoomLevel changes, because they divide by the old
			// zoom to keep the view centre fixed.
			setOffsetX((int)((getOffsetX() + getWidth() / 2 ) / zoomLevel * newZoomLevel - getWidth() / 2));
			setOffsetY((int)((getOffsetY() + getHeight() / 2) / zoomLevel * newZoomLevel - getHeight() / 2));
			zoomLevel = newZoomLevel;
			constrainMap();
			clearCache();
			invalidate();
			return true;
		}
		return false;
	}

	public void zoomOutFully() {
		zoomLevel = minZoomLevel;
	}
	
	@Override
	protected Boolean onSingleTapUp(MotionEvent e, int x, int y) {
		if (!anyBoothSelected) {
			if (multiTapTimeout != null) {
				multiTapTimeout.cancel();
			}
			// taps are counted until the timeout: one tap opens the booth, two taps zoom in
			multiTapTimeout = new Timer();
			multiTapTimeout.schedule(new TimerTask() {
				@Override
				public void run() {
					switch (tapCount) {
					case 1:
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Uses the position of the last tap in the series.
								Booth booth = getBoothAt(lastTapX, lastTapY);
								if (booth != null) {
									Cursor exhibitor;
									SQLiteDatabase db = FMDatabase.getDatabase(getContext());
									// With the flag on, all linked exhibitors are read along with
									// the booth number. With it off, only the exhibitor matching
									// the booth's exhibitorId is read, or all linked exhibitors
									// when that field is null.
									if (SyncEngine.isFeatureEnabled(getContext(), "multipleExhibitorPrompt", false)) {
										exhibitor = db.rawQuery("SELECT exhibitors.rowid, name, booths.number FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid INNER JOIN booths ON booths.rowid = boothExhibitors.boothId WHERE boothExhibitors.boothId = ?", new String[] {Long.toString(booth.rowid)});
									} else {
										exhibitor = db.rawQuery("SELECT exhibitors.rowid, name FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid INNER JOIN booths ON booths.rowid = boothExhibitors.boothId WHERE (booths.exhibitorId = exhibitors.serverId OR booths.exhibitorId IS NULL) and boothExhibitors.boothId = ?", new String[] {Long.toString(booth.rowid)});
									}
									Cursor schedule = db.rawQuery("SELECT scheduleid FROM boothSchedules WHERE boothSchedules.boothid = ?", new String[] {Long.toString(booth.rowid)});
									// Exhibitors take precedence; the booth's schedule is opened
									// only when no exhibitor row matches.
									if (exhibitor.moveToFirst()) {
										UserDatabase.logAction(getContext(), "Clicked on booth", booth.serverId);
										if (SyncEngine.isFeatureEnabled(getContext(), "multipleExhibitorPrompt", false) && exhibitor.getCount() > 1) {
											int length = exhibitor.getCount();
											String[] exhibitorNames = new String[length];
											final long[] exhibitorIds = new long[length];
											// The booth number is read from the first row before
											// the loop moves the cursor forward.
											String boothNumber = exhibitor.getString(2);
											for (int i = 0; i < length; i++) {
												exhibitorNames[i] = new String(exhibitor.getString(1));
												exhibitorIds[i] = exhibitor.getLong(0);
												exhibitor.moveToNext();
											}
											AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
											builder.setTitle("Booth " + boothNumber);
											
											final Cursor cursor = exhibitor;
											
											// The tapped item's index selects the matching rowid
											// collected in exhibitorIds.
											builder.setItems(exhibitorNames, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int item) {
													long rowid = exhibitorIds[item];
													Intent ex = new Intent(getContext(), ExhibitorDetail.class);
													ex.putExtra("id", rowid);
													getContext().startActivity(ex);
													cursor.deactivate();
												}
											});												
											builder.show();
										} else {
											long rowid = exhibitor.getLong(0);
											Intent ex = new Intent(getContext(), ExhibitorDetail.class);
											ex.putExtra("id", rowid);
											getContext().startActivity(ex);
											exhibitor.deactivate();
										}
									} else if (schedule.moveToFirst()) {
										UserDatabase.logAction(getContext(), "Clicked on Room", booth.serverId);
										// A single schedule opens EventDetail with its scheduleid.
										// Several schedules open Events filtered by the booth's
										// rowid.
										if (schedule.getCount() == 1) {
											Intent sc = new Intent(getContext(), EventDetail.class);
											sc.putExtra("id", schedule.getLong(0));
											getContext().startActivity(sc);
										} else {
											Intent sc = new Intent(getContext(), Events.class);
											sc.putExtra("boothId", booth.rowid);
											getContext().startActivity(sc);
										}
									}
									schedule.close();
									exhibitor.close();

								}
							}
						});
						break;
					case 2:
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								zoomIn(lastTapX, lastTapY);
								mHandler.post(new Runnable() {
									public void run() {
									}
								});
							}
						});
						break;
					}
					// Runs on the Timer thread after the work has been posted, ready for the next
					// tap series.
					tapCount = 0;
				}
			}, 300);
			tapCount++;
			lastTapX = x;
			lastTapY = y;
		}
		return super.onSingleTapUp(e, x, y);
	}

	/**
	 * Tests whether segments p1-p2 and p3-p4 cross. Zero-length segments, and lines whose
	 * normalised dot product is exactly ±1, return false. The crossing point comes from ua along
	 * the first line and counts only if its distances to both ends of each segment add up to that
	 * segment's length within 0.00001. For (0,0)-(2,2) and (0,2)-(2,0): div = -8, ua = 0.5, the
	 * point is (1,1), and the distances sum to 2.828, so the result is true.
	 */
	private boolean linesIntersect(float p1x,float p1y,float p2x,float p2y,float p3x,float p3y,float p4x,float p4y) {
		if (p1x == p2x && p1y == p2y)
			return false;
		if (p3x == p4x && p3y == p4y) 
			return false;

		float xD1,yD1,xD2,yD2,xD3,yD3;
		float dot,deg,len1,len2;
		float segmentLen1,segmentLen2;
		float ua,ub,div;

		xD1=p2x-p1x;
		xD2=p4x-p3x;
		yD1=p2y-p1y;
		yD2=p4y-p3y;
		xD3=p1x-p3x;
		yD3=p1y-p3y;    

		len1=(float) Math.sqrt(xD1 * xD1 + yD1 * yD1);
		len2=(float) Math.sqrt(xD2 * xD2 + yD2 * yD2);

		dot = xD1 * xD2 + yD1 * yD2;
		deg = dot / (len1 * len2);

		// parallel lines
		if (Math.abs(deg) == 1) return false;

		div = yD2*xD1 - xD2*yD1;
		ua = (xD2*yD3 - yD2*xD3) / div;
		ub = (xD1*yD3 - yD1*xD3) / div;
		float ptx = p1x + ua*xD1;
		float pty = p1y + ua*yD1;
		xD1 = ptx - p1x;
		xD2 = ptx - p2x;
		yD1 = pty - p1y;
		yD2 = pty - p2y;
		segmentLen1 = (float) (Math.sqrt(xD1 * xD1 + yD1 * yD1) + Math.sqrt(xD2 * xD2 + yD2 * yD2));

		xD1 = ptx - p3x;
		xD2 = ptx - p4x;
		yD1 = pty - p3y;
		yD2 = pty - p4y;
		segmentLen2 = (float) (Math.sqrt(xD1 * xD1 + yD1 * yD1) + Math.sqrt(xD2 * xD2 + yD2 * yD2));

		// the intersection point must lie on both segments
		if (Math.abs(len1-segmentLen1) > 0.00001 || Math.abs(len2 - segmentLen2) > 0.00001)
			return false;
		else
			return true;

	}

	public Booth getBoothAt(float x, float y) {
		// Converts to map units the same way getTile computes tileX and tileY. Only bounding boxes
		// are tested, even for polygon booths. The first match in the booths array is returned, or
		// null on a miss.
		float mapX = x / zoomLevel + place.offsetX;
		float mapY = y / zoomLevel + place.offsetY;
		for (Booth booth : booths) {
			if (booth.boundsX < mapX && booth.boundsX + booth.boundsWidth > mapX && booth.boundsY < mapY && booth.boundsY + booth.boundsHeight > mapY) {
				return booth;
			}
		}
		return null;
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
	}

	public void zoomChanged() {
		// Brings the zoom-out button back in line with the current zoom.
		mZoomButtonsController.setZoomOutEnabled(canZoomOut());
	}

	@Override
	public void onZoom(boolean zoomIn) {
		// Zooming in always leaves room to zoom out. After zooming out, the button is re-checked
		// only when a step was actually taken.
		if (zoomIn) {
			zoomIn();
			mZoomButtonsController.setZoomOutEnabled(true);
		} else {
			if (zoomOut()) {
				mZoomButtonsController.setZoomOutEnabled(canZoomOut());
			}
		}
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Any touch shows the zoom controls.
		mZoomButtonsController.setVisible(true);
		return super.onDown(e);
	}
}
