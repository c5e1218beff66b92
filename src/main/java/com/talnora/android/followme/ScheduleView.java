/*
 * Draws one day as a timeline of 24 hour rows and overlays the user's schedule items as rounded
 * coloured blocks, placing consecutive overlapping items side by side. innerDraw renders into a
 * bitmap cache that onDraw builds on demand. setCurrentDate and removeEventWithRowid clear that
 * cache and invalidate, so the next draw queries the database again. While drawing, innerDraw
 * records each item's row id and rectangle in two lists at matching positions, and the gesture
 * callbacks hit-test those lists to open an item on tap or show its context menu on long press.
 * The view's height is fixed at 24 scaled hour rows.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class ScheduleView extends View implements GestureDetector.OnGestureListener {

    /**
     * Start of the displayed day; items are placed by their offset in seconds from this instant,
     * so it must be set through setCurrentDate before the view first draws.
     */
    Date currentDate;
    /**
     * Rendered day, rebuilt by onDraw when null or when its width differs from the measured width;
     * a height change alone does not rebuild it.
     */
    Bitmap cache;
    private GestureDetector gestureDetector;
    /**
     * Row ids and rectangles of drawn items, kept at matching indexes in drawing order and
     * replaced on every innerDraw.
     */
    private ArrayList<Long> drawnItems;
    private ArrayList<RectF> drawnItemRectangles;
    /**
     * Set by onLongPress just before showContextMenu so getContextMenuInfo can pass it to the
     * menu.
     */
    long contextMenuRowid;

    /**
     * Hour row height in density-independent units; at 240 dpi the scale is 1.5, so each hour is
     * 66 px and the view is 1584 px tall.
     */
    final float HOUR_RENDER_HEIGHT = 44;
    Typeface ssBold;

    public ScheduleView(Context ctx) {
        super(ctx);
        initView(ctx);

        ssBold = Typeface.create("SANS_SERIF", Typeface.BOLD);
    }

    public ScheduleView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initView(ctx);
    }

    private void initView(Context ctx) {
        gestureDetector = new GestureDetector(ctx, this);
        gestureDetector.setIsLongpressEnabled(true);
    }

    public void setCurrentDate(Date date) {
        currentDate = date;
        // Clearing the cache before invalidating makes the next onDraw query and draw the new day
        // instead of reusing the old bitmap.
        resetCache();
        invalidate();
    }

    public Date getCurrentDate() {
        return currentDate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Generate cache if needed
        if (cache == null || cache.getWidth() != getMeasuredWidth()) {
            if (cache != null) {
                // Frees the old bitmap's pixels before a new one is allocated at the current size.
                cache.recycle();
            }
            cache = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            innerDraw(new Canvas(cache));
        }
        canvas.drawBitmap(cache, 0, 0, null);
    }

    public void resetCache() {
        cache = null;
    }

    private void innerDraw(Canvas canvas) {
        drawnItems = new ArrayList<Long>();
        drawnItemRectangles = new ArrayList<RectF>();

        try {
            // Density factor relative to the 160 dpi baseline; the pixel sizes below are
            // multiplied by it.
            float scale = (float)getContext().getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;

            float hourScaledHeight = HOUR_RENDER_HEIGHT * scale;

            Paint p = new Paint();
            Paint white = new Paint();
            Paint darkGray = new Paint();

            p.setARGB(255, 155, 155, 155);
            p.setTypeface(Typeface.SANS_SERIF);
            p.setTextSize(11* scale);

            darkGray.setARGB(255, 80, 80, 80);

            white.setARGB(255, 255, 255, 255);

            // Draw main hour line
            canvas.drawLine(50*scale, 0, 50*scale, getMeasuredHeight(), p);

            // Draw hours
            GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(getContext()));
            // Midnight of currentDate's day in the app's time zone, used only for the hour labels;
            // the loop advances it one hour per row.
            cal.setTime(currentDate);
            cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
            cal.set(GregorianCalendar.MINUTE, 0);
            cal.set(GregorianCalendar.SECOND, 0);

            SimpleDateFormat sdf;
            if (DateFormat.is24HourFormat(getContext())) {
                sdf = new SimpleDateFormat("HH");
            } else {
                sdf = new SimpleDateFormat("h a");
            }
            sdf.setTimeZone(FMDatabase.getTimeZone(getContext()));

            for (int i = 0; i < 24; i++) {
                canvas.drawLine(0 , i*hourScaledHeight, getMeasuredWidth(), i*hourScaledHeight, p);
                canvas.drawLine(50 * scale, i*hourScaledHeight + hourScaledHeight/2, getMeasuredWidth(), i*hourScaledHeight + hourScaledHeight/2, darkGray);

                String text = sdf.format(cal.getTime());

                // Labels are right-aligned to x = 50 and sit one text size below their hour line.
                canvas.drawText(text, 50 - p.measureText(text), i*hourScaledHeight + p.getTextSize(), p);

                cal.add(GregorianCalendar.HOUR_OF_DAY, 1);
            }

            // Draw events
            long startTime = currentDate.getTime() / 1000;
            // The query window is the 86400 seconds after currentDate, in epoch seconds like the
            // date column.
            long endTime = ((currentDate.getTime() /1000) + 86400);

            // Selects non-deleted items that end after the window starts (duration is in minutes,
            // so it is multiplied by 60) and start before it ends, which includes items running
            // over from the previous day. Ordering by date matters because the overlap grouping
            // only compares neighbours.
            String query = "SELECT rowid, name, date, duration, color, location FROM userScheduleItems WHERE IFNULL(isDeleted,0) <> 1 AND ( (date + duration * 60) > "+Long.toString(startTime) + " AND date < "+Long.toString(endTime) + " OR date >= "+Long.toString(startTime) + " AND date < "+Long.toString(endTime) + " ) ORDER BY date";

            System.out.println(query);

            Cursor c = UserDatabase.getDatabase(getContext()).rawQuery(query, null);

            System.out.println("Found "+c.getCount() + " event items");

            // Rectangles are indexed by cursor position, so both passes and the grouping see the
            // items in the same order.
            RectF[] rects = new RectF[c.getCount()];

            // First pass, lay out bounds
            while (c.moveToNext()) {

                System.out.println("Calculating bounds for event "+c.getString(1));

                // The offset from currentDate in hours gives the top, and the duration divided by
                // 60 gives the height in hours. At scale 1.5, an item 9.5 h after currentDate
                // lasting 90 minutes spans y 627 to 726. Items that began the day before get a
                // negative top.
                double seconds = c.getDouble(2) - (currentDate.getTime() / 1000.0);
                double hour = seconds / (3600.0);

                double minutes = c.getDouble(3)/60.0;

                RectF r = new RectF(50*scale, (float)((hour)*hourScaledHeight), getMeasuredWidth(), (float)(((hour)+minutes)*hourScaledHeight));
                rects[c.getPosition()] = r;
            }

            // Place consecutive overlapping events side by side
            for (int i = 0; i < rects.length; ){
                int intersected = 1;

                RectF currentRect = rects[i];

                // Counts the following items that intersect the group's first item and stops at
                // the first one that does not. RectF.intersects is strict, so an item ending at
                // 10:00 and another starting at 10:00 are not grouped. For A 9–10, B 9:30–10:30
                // and C 11–12, A and B form one group and C stands alone.
                for (int next = i+1; next < rects.length; next++) {
                    if (RectF.intersects(currentRect, rects[next])) {
                        intersected++;
                    } else {
                        break;
                    }
                }

                float left = 50*scale;

                // Group members split the event column equally: with two items on a 480 px view at
                // scale 1.5, each is (480 − 75) / 2 = 202.5 px wide, laid out left to right.
                float rectWidth = (getMeasuredWidth() - left) / intersected;

                for (int j = i; j < i+intersected; j++) {
                    RectF rect = rects[j];
                    rects[j] = new RectF(left, rect.top, left + rectWidth, rect.bottom);

                    left += rectWidth;
                }

                i = i + intersected;

            }

            // Second pass, actually draw
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                Paint p2 = new Paint();
                // The colour column holds RGB in its low 24 bits; alpha is forced to opaque.
                p2.setARGB(255, (c.getInt(4)>>16) & 0xFF, (c.getInt(4)>>8) & 0xFF, (c.getInt(4)) & 0xFF);

                RectF r = rects[c.getPosition()];

                canvas.drawRoundRect(r, 10*scale, 10*scale, p2);
                // The clip and the translations below apply only to this block and are undone by
                // restore.
                canvas.save();
                canvas.clipRect(r);

                TextPaint paint = new TextPaint(white);
                paint.setTypeface(ssBold);
                paint.setTextSize(16*scale);

                StaticLayout sl = new StaticLayout(c.getString(1), paint, (int)(r.width()-20*scale), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                // An item that started before the day has a negative top; clamping keeps its title
                // at the top of the visible part.
                float yOffset = (r.top >= 0) ? r.top : 0;

                canvas.translate(r.left + (4*scale), yOffset + (4*scale));
                sl.draw(canvas);

                if (!c.isNull(5) && c.getString(5).length() > 0) {
                    // Draw  location
                    String location = c.getString(5).trim();
                    // Long locations are cut to 18 characters plus two dots, so a 25-character
                    // location becomes 20 characters.
                    if (location.length() > 20) {
                        location = location.substring(0, 18);
                        location +="..";
                    }

                    paint.setTextSize(14*scale);
                    paint.setTypeface(Typeface.SANS_SERIF);

                    sl = new StaticLayout(location, paint, (int)(r.width()-20*scale), Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false);
                    canvas.translate(0, (r.bottom - r.top) - (35));
                    sl.draw(canvas);

                }

                canvas.restore();

                // Recorded in drawing order, so the reverse searches in the hit tests find the
                // item drawn on top first.
                drawnItems.add(c.getLong(0));
                drawnItemRectangles.add(r);
            }

            c.close();

        } catch (Exception e) {
            System.out.println("BAHAHAH");
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int result = 100; // Default

        int specMode = MeasureSpec.getMode(measureSpec);
        int fillWidth = MeasureSpec.getSize(measureSpec);

        // An unspecified width keeps 100 px; both EXACTLY and AT_MOST take the full size offered.
        if (specMode == MeasureSpec.UNSPECIFIED) {
            // Keep the default width
        } else {
            // Fill parent
            result = fillWidth;
        }

        return result;
    }

    private int measureHeight(int measureSpec) {
        float scale = (float)getContext().getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        // The height ignores the spec and is always 24 scaled hour rows.
        return (int)(scale * 24*HOUR_RENDER_HEIGHT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Returns true only when the press lands on a drawn item, claiming the gesture; presses
        // elsewhere return false, so the view does not consume that gesture.
        for (RectF r : drawnItemRectangles) {
            if (r.contains(event.getX(), event.getY()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public class ContextMenuInfo implements ContextMenu.ContextMenuInfo {
        long rowid;
    }

    @Override
    protected ContextMenuInfo getContextMenuInfo() {
        // The framework calls this while building the context menu; it carries the row id that
        // onLongPress stored.
        ContextMenuInfo inf = new ContextMenuInfo();
        inf.rowid = contextMenuRowid;
        return inf;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // Searches from the last drawn item backwards, so where blocks overlap, the one drawn on
        // top wins.
        for (int i = drawnItemRectangles.size() - 1; i >= 0; i--) {
            RectF r = drawnItemRectangles.get(i);
            if (r.contains(event.getX(), event.getY()))
            {
                // Open context menu
                this.contextMenuRowid = drawnItems.get(i);
                this.showContextMenu();
                break;
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        for (int i = drawnItemRectangles.size() - 1; i >= 0; i--) {
            RectF r = drawnItemRectangles.get(i);
            if (r.contains(event.getX(), event.getY()))
            {
                openEventWithRowid(drawnItems.get(i));
                break;
            }
        }
        // Always reports the tap as handled, even when it hit no item.
        return true;

    }

    public void openEventWithRowid(long rowid)
    {
        String query = "SELECT scheduleServerId, rowid FROM userScheduleItems WHERE rowid = ?";
        Cursor c = UserDatabase.getDatabase(getContext()).rawQuery(query, new String[] { Long.toString(rowid) } );

        // An item linked to a server schedule opens that schedule's detail screen, found by
        // serverId in the other database; if no schedule row matches, nothing opens. An item
        // without a server id opens the editor for the user item itself.
        if (c.moveToFirst() && !c.isNull(0) && c.getString(0).length() > 0) {

            Cursor c2 = FMDatabase.getDatabase(getContext()).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] { c.getString(0)});
            if (c2.moveToFirst()) {
                Intent intent = new Intent(getContext(), EventDetail.class);
                intent.putExtra("id", c2.getLong(0));

                getContext().startActivity(intent);
            }

            c2.close();

        } else {
            Intent intent = new Intent(getContext(), EditEvent.class);

            intent.putExtra("id", rowid);

            getContext().startActivity(intent);

        }
        c.close();

    }

    public void removeEventWithRowid(long rowid) {
        // Deletes the row outright rather than setting isDeleted, then redraws without it.
        UserDatabase.getDatabase(getContext()).execSQL("DELETE FROM userScheduleItems WHERE rowid = ?", new String[] { Long.toString(rowid) });
        resetCache();
        invalidate();
    }

}
