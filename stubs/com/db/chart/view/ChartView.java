/*
 * Stand-in for the chart library's ChartView class
 * (written here because no served version of the library has the API that HeartrateFragment calls).
 * Draws line sets with a horizontal grid, y labels on the left and x labels along the bottom,
 * and reports taps on dots to an OnEntryClickListener. Animations show the chart at once.
 */
package com.db.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.db.chart.Tools;
import com.db.chart.listener.OnEntryClickListener;
import com.db.chart.model.LineSet;
import com.db.chart.view.animation.Animation;
import com.db.chart.view.animation.style.DashAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * Works out a plot area from the padding, label sizes and dot insets, and maps values linearly
 * between the axis border values. Each draw paints the grid, labels, lines and dots, and records
 * each dot's bounds so that onTouchEvent can report taps; until a first draw there are no bounds,
 * so no tap is reported.
 */
public abstract class ChartView extends RelativeLayout {

    public enum GridType {
        HORIZONTAL
    }

    private final List<LineSet> data = new ArrayList<LineSet>();
    private final List<Rect[]> dotRects = new ArrayList<Rect[]>();
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private float borderSpacing;
    private GridType gridType;
    private Paint gridPaint;
    private boolean xAxis = true;
    private boolean yAxis = true;
    private XController.LabelPosition xLabels = XController.LabelPosition.OUTSIDE;
    private YController.LabelPosition yLabels = YController.LabelPosition.OUTSIDE;
    private int minValue;
    private int maxValue = 100;
    private int step = 10;
    private String metric = "";
    private OnEntryClickListener entryListener;

    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setColor(Color.GRAY);
        labelPaint.setTextSize(Tools.fromDpToPx(12));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public ChartView setBorderSpacing(float spacing) {
        borderSpacing = spacing;
        return this;
    }

    public ChartView setGrid(GridType type, Paint paint) {
        gridType = type;
        gridPaint = paint;
        return this;
    }

    public ChartView setXAxis(boolean show) {
        xAxis = show;
        return this;
    }

    public ChartView setXLabels(XController.LabelPosition position) {
        xLabels = position;
        return this;
    }

    public ChartView setYAxis(boolean show) {
        yAxis = show;
        return this;
    }

    public ChartView setYLabels(YController.LabelPosition position) {
        yLabels = position;
        return this;
    }

    public ChartView setAxisBorderValues(int min, int max, int step) {
        minValue = min;
        maxValue = max;
        this.step = step;
        return this;
    }

    public ChartView setLabelsMetric(String metric) {
        this.metric = metric == null ? "" : metric;
        return this;
    }

    /**
     * The animation argument is ignored and the chart is redrawn at once, whereas the chart
     * library plays the given entry animation.
     */
    public void show(Animation animation) {
        setWillNotDraw(false);
        invalidate();
    }

    public void addData(LineSet set) {
        data.add(set);
    }

    public void reset() {
        data.clear();
        dotRects.clear();
        invalidate();
    }

    /**
     * Only redraws; the dash animation that the library would run along the set's line does not
     * happen here.
     */
    public void animateSet(int setIndex, DashAnimation animation) {
        invalidate();
    }

    public void showTooltip(View tooltip) {
        addView(tooltip);
    }

    public void dismissTooltip(View tooltip) {
        removeView(tooltip);
    }

    public void setOnEntryClickListener(OnEntryClickListener listener) {
        entryListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        dotRects.clear();
        float textGap = Tools.fromDpToPx(6);
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        boolean hasGrid = step > 0 && maxValue > minValue;

        float leftMargin = 0;
        if (yLabels != null && hasGrid) {
            for (int v = minValue; v <= maxValue; v += step) {
                leftMargin = Math.max(leftMargin, labelPaint.measureText(v + metric));
            }
            leftMargin += textGap;
        }
        float bottomMargin = xLabels != null ? textHeight + textGap : 0;
        float dotInset = 0;
        int columns = 1;
        for (LineSet set : data) {
            if (set.hasDots()) {
                dotInset = Math.max(dotInset, set.getDotsRadius() + set.getDotsStrokeThickness() / 2);
            }
            for (int i = 0; i < set.size(); i++) {
                columns = Math.max(columns, set.getColumn(i) + 1);
            }
        }
        float vInset = Math.max(dotInset, textHeight / 2);
        float plotLeft = getPaddingLeft() + leftMargin;
        float plotRight = getWidth() - getPaddingRight();
        float plotTop = getPaddingTop() + vInset;
        float plotBottom = getHeight() - getPaddingBottom() - bottomMargin - vInset;
        float innerLeft = plotLeft + borderSpacing + dotInset;
        float innerRight = plotRight - borderSpacing - dotInset;

        if (hasGrid) {
            for (int v = minValue; v <= maxValue; v += step) {
                float y = toY(v, plotTop, plotBottom);
                if (gridType == GridType.HORIZONTAL && gridPaint != null) {
                    canvas.drawLine(plotLeft, y, plotRight, y, gridPaint);
                }
                if (yLabels != null) {
                    labelPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(v + metric, plotLeft - textGap, y - (fm.ascent + fm.descent) / 2,
                            labelPaint);
                }
            }
        }
        if (xAxis) {
            canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, labelPaint);
        }
        if (yAxis) {
            canvas.drawLine(plotLeft, plotTop, plotLeft, plotBottom, labelPaint);
        }

        boolean[] labelled = new boolean[columns];
        labelPaint.setTextAlign(Paint.Align.CENTER);
        for (LineSet set : data) {
            int n = set.size();
            float[] xs = new float[n];
            float[] ys = new float[n];
            path.reset();
            for (int i = 0; i < n; i++) {
                int column = set.getColumn(i);
                xs[i] = columns > 1 ? innerLeft + column * (innerRight - innerLeft) / (columns - 1)
                        : (innerLeft + innerRight) / 2;
                ys[i] = toY(set.getValue(i), plotTop, plotBottom);
                if (i == 0) {
                    path.moveTo(xs[i], ys[i]);
                } else {
                    path.lineTo(xs[i], ys[i]);
                }
                if (xLabels != null && column >= 0 && !labelled[column]) {
                    labelled[column] = true;
                    canvas.drawText(set.getLabel(i), xs[i],
                            getHeight() - getPaddingBottom() - fm.descent, labelPaint);
                }
            }
            linePaint.setColor(set.getLineColor());
            linePaint.setStrokeWidth(set.getLineThickness());
            canvas.drawPath(path, linePaint);

            Rect[] rects = new Rect[n];
            float r = set.getDotsRadius();
            for (int i = 0; i < n; i++) {
                rects[i] = new Rect((int) (xs[i] - r), (int) (ys[i] - r),
                        (int) (xs[i] + r), (int) (ys[i] + r));
                if (set.hasDots()) {
                    dotPaint.setStyle(Paint.Style.FILL);
                    dotPaint.setColor(set.getDotsColor());
                    canvas.drawCircle(xs[i], ys[i], r, dotPaint);
                    if (set.getDotsStrokeThickness() > 0) {
                        dotPaint.setStyle(Paint.Style.STROKE);
                        dotPaint.setStrokeWidth(set.getDotsStrokeThickness());
                        dotPaint.setColor(set.getDotsStrokeColor());
                        canvas.drawCircle(xs[i], ys[i], r, dotPaint);
                    }
                }
            }
            dotRects.add(rects);
        }
    }

    private float toY(float value, float top, float bottom) {
        if (maxValue <= minValue) {
            return (top + bottom) / 2;
        }
        return bottom - (value - minValue) / (maxValue - minValue) * (bottom - top);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_UP) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        if (entryListener != null) {
            for (int s = 0; s < dotRects.size(); s++) {
                Rect[] rects = dotRects.get(s);
                for (int i = 0; i < rects.length; i++) {
                    Rect rect = rects[i];
                    // The hit area is twice the dot radius around the dot centre.
                    float slack = rect.width();
                    if (Math.abs(x - rect.exactCenterX()) <= slack
                            && Math.abs(y - rect.exactCenterY()) <= slack) {
                        entryListener.onClick(s, i, new Rect(rect));
                        return true;
                    }
                }
            }
        }
        performClick();
        return true;
    }
}
