/*
 * Draws day columns starting at firstDay, hour rows scaled to fill the height, and the events an
 * EventLoader supplies, and reports taps on those events to a click listener. Events are fetched
 * only by notifyDatasetChanged, which neither the setters nor the constructors call. Event
 * rectangles are rebuilt from the current size before each draw and each tap, and eventRects stays
 * index-aligned with events. A mostly horizontal drag longer than a sixth of the width moves
 * firstDay by one day and reloads.
 */
package sa.zallarex.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import sa.zallarex.R;
import sa.zallarex.util.Utils;

/**
 * A few day columns from a first day, with one row per hour of the day fitted into the height.
 * Geometry: a header row of HEADER_HEIGHT_DP, a time column of TIME_COLUMN_WIDTH_DP, each day
 * column (width - time column) / number of days wide and each hour (height - header) / 24 high.
 */
public class WeekView extends View {

    /**
     * Sizes in dp, turned into pixels once in init.
     */
    private static final int HEADER_HEIGHT_DP = 40;
    private static final int TIME_COLUMN_WIDTH_DP = 48;

    public interface EventLoader {
        List<WeekViewEvent> onLoad(Calendar firstDay, int numberOfDays);
    }

    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    /**
     * Every column width divides the space to the right of the time column by this.
     */
    private int numberOfDays = 3;
    /**
     * Starts at today 00:00:00.000 and is moved only by swipes; the loader gets a clone.
     */
    private Calendar firstDay;
    private List<WeekViewEvent> events = new ArrayList<>();
    // Parallel to events; null for an event outside the shown days.
    private List<RectF> eventRects = new ArrayList<>();
    private EventLoader eventLoader;
    private EventClickListener eventClickListener;
    private DateTimeInterpreter dateTimeInterpreter;
    private GestureDetector gestureDetector;
    /**
     * Signed horizontal travel of the current drag, 0 while the drag is mostly vertical; reset on
     * each down.
     */
    private float swipeDistance;
    private float headerHeight;
    private float timeColumnWidth;
    private float padding;
    private Paint headerPaint;
    private Paint textPaint;
    private Paint linePaint;
    private Paint eventPaint;
    private Paint eventTextPaint;

    public WeekView(Context context) {
        super(context);
        init();
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        firstDay = Utils.updateCalendar(Calendar.getInstance(), 0, 0, 0, 0);
        headerHeight = dp(HEADER_HEIGHT_DP);
        timeColumnWidth = dp(TIME_COLUMN_WIDTH_DP);
        padding = dp(4);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        headerPaint = new Paint();
        headerPaint.setColor(getResources().getColor(R.color.nancy_primary));
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(textSize);
        linePaint = new Paint();
        linePaint.setColor(Color.DKGRAY);
        // 0x40 of 255 leaves the grid lines about a quarter opaque.
        linePaint.setAlpha(0x40);
        linePaint.setStyle(Paint.Style.STROKE);
        eventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        eventTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        eventTextPaint.setTextSize(textSize);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the gesture; otherwise the detector would not go on to
                // report scrolls and the tap.
                swipeDistance = 0;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // e1 can be null; the previous distance is then kept.
                if (e1 != null) {
                    float dx = e2.getX() - e1.getX();
                    // Example: dx -200 with dy 30 stores -200, a swipe left; dx -200 with dy 250
                    // stores 0.
                    swipeDistance = Math.abs(dx) > Math.abs(e2.getY() - e1.getY()) ? dx : 0;
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return handleTap(e.getX(), e.getY());
            }
        });
    }

    private float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setEventLoader(EventLoader eventLoader) {
        this.eventLoader = eventLoader;
    }

    public void setOnEventClickListener(EventClickListener eventClickListener) {
        this.eventClickListener = eventClickListener;
    }

    public void setDateTimeInterpreter(DateTimeInterpreter dateTimeInterpreter) {
        this.dateTimeInterpreter = dateTimeInterpreter;
        invalidate();
    }

    /**
     * Asks the loader again for the events of the shown days and redraws.
     */
    public void notifyDatasetChanged() {
        events = new ArrayList<>();
        if (eventLoader != null) {
            // Replaced, not merged, so events of days no longer shown drop out; a null result
            // leaves the view empty.
            List<WeekViewEvent> loaded = eventLoader.onLoad((Calendar) firstDay.clone(), numberOfDays);
            if (loaded != null) {
                events.addAll(loaded);
            }
        }
        invalidate();
    }

    /**
     * Lays out the events from the view's current size; both drawing and taps use this.
     */
    private void computeEventRects() {
        eventRects = new ArrayList<>();
        // Example: width 1080 with a 144 px time column and 3 days gives 312 px a day; height 2000
        // with a 120 px header gives about 78.3 px an hour.
        float dayWidth = (getWidth() - timeColumnWidth) / numberOfDays;
        float hourHeight = (getHeight() - headerHeight) / 24f;
        for (int i = 0; i < events.size(); i++) {
            WeekViewEvent event = events.get(i);
            int dayIndex = dayIndex(event.getStartTime());
            // Events off the shown days, and every event before layout gives a size, get null so
            // the indexes still match events.
            if (dayIndex < 0 || getWidth() == 0 || getHeight() == 0) {
                eventRects.add(null);
                continue;
            }
            float startHours = minutesOfDay(event.getStartTime()) / 60f;
            // An event running past midnight ends at the bottom of its day.
            float endHours = Utils.isSameDay(event.getStartTime(), event.getEndTime()) ? minutesOfDay(event.getEndTime()) / 60f : 24f;
            // An end not after the start gets half an hour, capped at midnight: a 23:45 event with
            // no length spans 23.75 to 24.
            if (endHours <= startHours) {
                endHours = Math.min(24f, startHours + 0.5f);
            }
            // Events overlapping in time share the column width.
            int overlapping = 1;
            // position counts the overlapping events earlier in the list and decides the event's
            // slot. Example: three events overlapping each other in a 312 px day get slots 103.3
            // px wide at offsets 0, 103.3 and 206.7.
            int position = 0;
            for (int j = 0; j < events.size(); j++) {
                if (j != i && overlaps(event, events.get(j))) {
                    overlapping++;
                    if (j < i) {
                        position++;
                    }
                }
            }
            // The 2 px taken off, with the +1 on the left, leaves a 1 px margin on each side of
            // the day.
            float width = (dayWidth - 2) / overlapping;
            float left = timeColumnWidth + dayIndex * dayWidth + 1 + position * width;
            eventRects.add(new RectF(left, headerHeight + startHours * hourHeight, left + width, headerHeight + endHours * hourHeight));
        }
    }

    private boolean overlaps(WeekViewEvent a, WeekViewEvent b) {
        // The strict comparisons mean an event ending at 10:00 and one starting at 10:00 do not
        // overlap; the events must also start on the same day.
        return Utils.isSameDay(a.getStartTime(), b.getStartTime())
                && a.getStartTime().getTimeInMillis() < b.getEndTime().getTimeInMillis()
                && b.getStartTime().getTimeInMillis() < a.getEndTime().getTimeInMillis();
    }

    private int minutesOfDay(Calendar time) {
        return time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
    }

    /**
     * Walks forward day by day from firstDay; -1 means before or after the shown days.
     */
    private int dayIndex(Calendar time) {
        Calendar day = (Calendar) firstDay.clone();
        for (int i = 0; i < numberOfDays; i++) {
            if (Utils.isSameDay(day, time)) {
                return i;
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return -1;
    }

    private boolean handleTap(float x, float y) {
        // Rebuilt here since the size or the events may have changed after the last draw.
        computeEventRects();
        // The last drawn event is on top, so it is tried first.
        for (int i = events.size() - 1; i >= 0; i--) {
            RectF rect = eventRects.get(i);
            if (rect != null && rect.contains(x, y)) {
                if (eventClickListener != null) {
                    eventClickListener.onEventClick(events.get(i), rect);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        // Checked on lift, after the detector has updated swipeDistance; with width 1080 the drag
        // must exceed 180 px.
        if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(swipeDistance) > getWidth() / 6f) {
            // Swiping to the left shows the next day.
            firstDay.add(Calendar.DAY_OF_MONTH, swipeDistance < 0 ? 1 : -1);
            swipeDistance = 0;
            notifyDatasetChanged();
            handled = true;
        }
        // Anything that neither the detector nor the swipe used goes to the base View.
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dayWidth = (getWidth() - timeColumnWidth) / numberOfDays;
        float hourHeight = (getHeight() - headerHeight) / 24f;

        for (int hour = 0; hour < 24; hour++) {
            float y = headerHeight + hour * hourHeight;
            canvas.drawLine(timeColumnWidth, y, getWidth(), y, linePaint);
            if (dateTimeInterpreter != null) {
                canvas.drawText(dateTimeInterpreter.interpretTime(hour), padding, y + textPaint.getTextSize(), textPaint);
            }
        }

        canvas.drawRect(0, 0, getWidth(), headerHeight, headerPaint);
        // textPaint is shared with the hour labels, so it turns white only for the header and goes
        // back to dark gray after it, ready for the next frame.
        textPaint.setColor(getResources().getColor(R.color.cWhite));
        Calendar day = (Calendar) firstDay.clone();
        for (int i = 0; i < numberOfDays; i++) {
            float left = timeColumnWidth + i * dayWidth;
            canvas.drawLine(left, headerHeight, left, getHeight(), linePaint);
            if (dateTimeInterpreter != null) {
                String label = dateTimeInterpreter.interpretDate(day);
                // Centred across the column, and placed about a third of the text size below the
                // header's middle so that it looks vertically centred.
                canvas.drawText(label, left + (dayWidth - textPaint.measureText(label)) / 2, headerHeight / 2 + textPaint.getTextSize() / 3, textPaint);
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        textPaint.setColor(Color.DKGRAY);

        computeEventRects();
        for (int i = 0; i < events.size(); i++) {
            RectF rect = eventRects.get(i);
            if (rect == null) {
                continue;
            }
            WeekViewEvent event = events.get(i);
            int color = event.getColor();
            // setColor also resets the alpha from the colour, so the fading below never carries
            // over to the next event.
            eventPaint.setColor(color);
            if (event.getStatus() == 1 || event.getStatus() == 2) {
                // Taken and skipped intakes are drawn faded.
                eventPaint.setAlpha(Color.alpha(color) / 2);
            }
            canvas.drawRect(rect, eventPaint);
            canvas.drawRect(rect, linePaint);
            if (event.getName() != null) {
                // Light colours (such as white) get dark text.
                int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
                eventTextPaint.setColor(brightness > 160 ? Color.DKGRAY : getResources().getColor(R.color.cWhite));
                // The clip keeps long names inside the event box; save and restore lift it before
                // the next event.
                canvas.save();
                canvas.clipRect(rect);
                canvas.drawText(event.getName(), rect.left + padding, rect.top + eventTextPaint.getTextSize() + padding / 2, eventTextPaint);
                canvas.restore();
            }
        }
    }
}
