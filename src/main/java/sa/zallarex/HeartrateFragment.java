/*
 * Measures pulse from camera preview frames and keeps a history of saved readings. Each frame's
 * red average, from ImageProcessing, feeds a small live graph and a six-slot rolling average. A
 * frame below that average marks a beat, and the intervals between beats give a bpm estimate that
 * is shown live and, once nine valid intervals exist, offered for saving through DatabaseHelper.
 * Saved readings fill a line chart that pages with horizontal swipes and shows tooltips on tapped
 * entries. Measurement state is static and shared by the camera callback, the Runnables posted to
 * mHandler and the button listeners. onActivityCreated must run before a measurement because it
 * creates mSeries1 and pulse, and release reads the wake lock that startHeartrateMeasurement
 * creates.
 */
package sa.zallarex;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.db.chart.Tools;
import com.db.chart.listener.OnEntryClickListener;
import com.db.chart.model.LineSet;
import com.db.chart.view.ChartView;
import com.db.chart.view.LineChartView;
import com.db.chart.view.XController;
import com.db.chart.view.YController;
import com.db.chart.view.animation.easing.linear.LinearEase;
import com.db.chart.view.animation.style.DashAnimation;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import sa.zallarex.db.DatabaseHelper;
import sa.zallarex.heartrate.ImageProcessing;
import sa.zallarex.model.Heartrate;
import sa.zallarex.view.ButtonFlatIcon;
import sa.zallarex.view.HeartProgressView;

public class HeartrateFragment extends Fragment {

    /**
     * Lets only one preview frame be analysed at a time. compareAndSet claims it on entry, and
     * every return after that claim sets it back to false.
     */
    private static final AtomicBoolean processing = new AtomicBoolean(false);
    ButtonFlatIcon btnStartMeasurement;
    DatabaseHelper dbHelper;

    private static GraphView graph;
    private static LineGraphSeries<DataPoint> mSeries1;
    private static LinearLayout llBeforeMeasurement, llActions;
    private static LineChartView mLineChart;
    private static RelativeLayout rlBtnStartMeasurement, rlDuringMeasurement, rlDuringMeasurementCenterView, rlAfterMeasurement;
    static TextView tvHeartrate, tvMeasuredHeartrate;
    EditText etComment;

    private static SurfaceView preview = null;
    private static SurfaceHolder previewHolder = null;
    private static Camera camera = null;
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Next write slot in averageArray. It wraps to 0 when it reaches averageArraySize, so the
     * array acts as a ring of the last six frames that passed the brightness check.
     */
    private static int averageIndex = 0;
    private static final int averageArraySize = 6;
    /**
     * Slots still at 0 are left out of the sum, but the divisor is always the full length 6. With
     * only 230 and 240 stored, the rolling average is 470 / 6 = 78.
     */
    private static final int[] averageArray = new int[averageArraySize];

    private static List<Long> measuredHeartrateTime = new ArrayList<>();
    /**
     * Milliseconds between consecutive detected beats, kept only when under 5000. The callback
     * takes the bpm estimate from these.
     */
    private static List<Integer> betweenHeartrates = new ArrayList<>();
    /**
     * Time of the last detected beat. It starts at 0, so the first interval is far above 5000 ms
     * and is discarded.
     */
    private static Long previousHeartrate = 0L;

    private static int colorRed;

    /**
     * Final bpm. It is set when a measurement completes, shown in the result view and written to
     * the database by the save button.
     */
    private static int HEARTRATE = 0;
    /**
     * Minimum horizontal travel in pixels between touch down and touch up before the chart treats
     * the gesture as a page swipe.
     */
    static final int MIN_DISTANCE = 150;

    /**
     * State of the previous analysed frame. A beat is counted only on the change from NORMAL to
     * BEAT, not on every frame below the average.
     */
    private static COLORSCAN currentType = COLORSCAN.NORMAL;
    /**
     * Number of records per chart page. loadHeartrates lowers it to the record count when there
     * are fewer than ten, and updateLineChart also uses it as padding on the y range.
     */
    private static int HEARTBEATS_VISIBLE = 10;
    /**
     * Recent red averages for the live graph. The size check before each add keeps at most 31
     * entries.
     */
    private static List<Integer> colorMeasures = new ArrayList<>();
    private Paint mLineGridPaint;
    private static Handler mHandler = new Handler();
    static ButtonFlatIcon btnCancel, btnAgain, btnSave;
    static Animation pulse;
    static HeartProgressView pbMeasuringHeartbeat;
    private ImageView ivHelper;

    PowerManager pm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_heartrate, container, false);

        preview = (SurfaceView) rootView.findViewById(R.id.cameraPreview);
        llBeforeMeasurement = (LinearLayout) rootView.findViewById(R.id.llBeforeMeasurement);

        mLineChart = (LineChartView) rootView.findViewById(R.id.lcView);

        rlBtnStartMeasurement = (RelativeLayout) rootView.findViewById(R.id.rlBtnStartMeasurement);
        btnStartMeasurement = (ButtonFlatIcon) rootView.findViewById(R.id.btnStartMeasurement);

        rlDuringMeasurement = (RelativeLayout) rootView.findViewById(R.id.rlDuringMeasurement);
        graph = (GraphView) rootView.findViewById(R.id.graph);

        rlDuringMeasurementCenterView = (RelativeLayout) rootView.findViewById(R.id.rlDuringMeasurementCenterView);
        pbMeasuringHeartbeat = (HeartProgressView) rootView.findViewById(R.id.pbMeasuringHeartbeat);

        tvHeartrate = (TextView) rootView.findViewById(R.id.tvHeartrate);

        rlAfterMeasurement = (RelativeLayout) rootView.findViewById(R.id.rlAfterMeasurement);
        tvMeasuredHeartrate = (TextView) rootView.findViewById(R.id.tvMeasuredHeartrate);
        etComment = (EditText) rootView.findViewById(R.id.etComment);

        llActions = (LinearLayout) rootView.findViewById(R.id.llActions);
        btnCancel = (ButtonFlatIcon) rootView.findViewById(R.id.btnCancel);
        btnAgain = (ButtonFlatIcon) rootView.findViewById(R.id.btnAgain);
        btnSave = (ButtonFlatIcon) rootView.findViewById(R.id.btnSave);

        ivHelper = (ImageView) rootView.findViewById(R.id.ivHelper);

        // Entry taps open or swap tooltips, plain taps dismiss them, and the touch listener turns
        // horizontal swipes into page changes.
        mLineChart.setOnEntryClickListener(lineEntryListener);
        mLineChart.setOnClickListener(lineClickListener);
        mLineChart.setOnTouchListener(onTouchListener);

        // Dashed stroke paint that updateLineChart uses for the chart's horizontal grid lines.
        mLineGridPaint = new Paint();
        mLineGridPaint.setColor(getResources().getColor(R.color.darkRed));
        mLineGridPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        mLineGridPaint.setStyle(Paint.Style.STROKE);
        mLineGridPaint.setAntiAlias(true);
        mLineGridPaint.setStrokeWidth(Tools.fromDpToPx(.75f));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.heartrate));

        dbHelper = new DatabaseHelper(getActivity());
        colorRed = getActivity().getResources().getColor(R.color.nancy_primary);

        // The chart is drawn only when records exist, because updateLineChart takes
        // Collections.min of valuesData, which throws on an empty list.
        if (loadHeartrates()) {
            updateLineChart();
        }

        btnStartMeasurement.setOnClickListener(onClickListener);

        btnCancel.setOnClickListener(onClickListener);
        btnAgain.setOnClickListener(onClickListener);
        btnSave.setOnClickListener(onClickListener);

        // Live series for the red averages. mUpdateGraph replaces its data after every analysed
        // frame.
        mSeries1 = new LineGraphSeries<>();
        mSeries1.setColor(getResources().getColor(R.color.nancy_primary_dark));
        graph.addSeries(mSeries1);

        graph.getGridLabelRenderer().setVerticalLabelsVisible(false);
        graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);

        // A fixed x range of 0 to 30 matches the at most 30 points that generateData produces.
        graph.getViewport().setMinX(0);
        graph.getViewport().setMaxX(30);
        graph.getViewport().setXAxisBoundsManual(true);

        // A grid colour of 0 is fully transparent ARGB, so no grid lines are drawn on the live
        // graph.
        graph.getGridLabelRenderer().setGridColor(0);

        pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
    }

    /**
     * Builds points with x equal to the list index and y equal to the red average, using at most
     * the first 30 entries. With 31 stored values, count stays 30 and the newest value is left
     * out.
     */
    private static DataPoint[] generateData() {
        int count = 30;
        if (colorMeasures.size() <= 30) {
            count = colorMeasures.size();
        }
        DataPoint[] values = new DataPoint[count];
        for (int i = 0; i < count; i++) {
            double x = i;
            DataPoint v = new DataPoint(x, colorMeasures.get(i));
            values[i] = v;
        }
        return values;
    }

    /**
     * Runs on mHandler after each frame is added. It fits the y axis to the stored values and
     * widens a span under 10 by 5 on each side, so 230–236 becomes 225–241 instead of magnifying
     * noise.
     */
    static Runnable mUpdateGraph = new Runnable() {
        @Override
        public void run() {
            int min = Collections.min(colorMeasures);
            int max = Collections.max(colorMeasures);
            if (max - min < 10) {
                min -= 5;
                max += 5;
            }
            graph.getViewport().setMinY(min);
            graph.getViewport().setMaxY(max);
            graph.getViewport().setYAxisBoundsManual(true);

            mSeries1.resetData(generateData());
        }
    };

    /**
     * Posted once per accepted beat to play the pulse animation on the centre view.
     */
    static Runnable mBeatheart = new Runnable() {
        @Override
        public void run() {
            rlDuringMeasurementCenterView.startAnimation(pulse);
        }
    };


    /**
     * Analyses each preview frame. It skips frames while another is still being processed and
     * frames whose red average sits at 0 or 255. It then records the value for the live graph and,
     * for frames above 220, runs beat detection and the bpm estimate.
     */
    private static Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            // With no intervals yet, the progress heart shows a fill of 1.
            if (betweenHeartrates.size() == 0) {
                pbMeasuringHeartbeat.setFillValue(1);
            }
            if (data == null) throw new NullPointerException();
            Camera.Size size = cam.getParameters().getPreviewSize();
            if (size == null) throw new NullPointerException();

            if (!processing.compareAndSet(false, true)) return;

            int width = size.width;
            int height = size.height;

            // The decoder gets a copy of the frame buffer instead of the camera's array.
            int imgAvg = ImageProcessing.decodeYUV420SPtoRedAvg(data.clone(), height, width);
            if (imgAvg == 0 || imgAvg == 255) {
                processing.set(false);
                return;
            }

            int averageArrayAvg = 0;
            int averageArrayCnt = averageArray.length;

            // Removing the oldest value before adding keeps the list at 31 entries at most.
            if (colorMeasures.size() > 30) {
                colorMeasures.remove(0);
            }
            colorMeasures.add(imgAvg);
            mHandler.post(mUpdateGraph);

            // Only frames brighter than 220 take part in beat detection and the rolling average.
            // Other frames only feed the live graph.
            if (imgAvg > 220) {
                for (int i = 0; i < averageArray.length; i++) {
                    if (averageArray[i] > 0) {
                        averageArrayAvg += averageArray[i];
                    }
                }

                int rollingAverage = (averageArrayCnt > 0) ? (averageArrayAvg / averageArrayCnt) : 0;
                COLORSCAN newType = currentType;
                // A frame below the rolling average counts as a beat, and a frame above it resets
                // the state to NORMAL. A frame equal to the average keeps the current state.
                if (imgAvg < rollingAverage) {
                    newType = COLORSCAN.BEAT;
                    if (newType != currentType) {
                        int between = (int) (System.currentTimeMillis() - previousHeartrate);
                        // A gap of 5000 ms or more is not recorded, but the timestamp still moves,
                        // so the next interval is measured from this beat.
                        if (between < 5000) {
                            betweenHeartrates.add(between);
                            mHandler.post(mBeatheart);
                        }
                        previousHeartrate = System.currentTimeMillis();
                    }
                } else if (imgAvg > rollingAverage) {
                    newType = COLORSCAN.NORMAL;
                }

                // The ring is written after the comparison, so the current frame is never part of
                // the average it is tested against.
                if (averageIndex == averageArraySize) averageIndex = 0;
                averageArray[averageIndex] = imgAvg;
                averageIndex++;

                // Transitioned from one state to another
                if (newType != currentType) {
                    currentType = newType;
                }

                // Needs at least four intervals. Newest first, it sums up to nine intervals
                // strictly between 300 and 2000 ms, looking at no more than the newest 16, and
                // converts them to bpm as count × 60000 / sum. Nine intervals of 750 ms give 6750
                // ms, which is 6.75 s, so 9 / 6.75 = 1.333 beats per second, or 80 bpm.
                if (betweenHeartrates.size() > 3) {
                    List<Integer> reverseList = new ArrayList<>(betweenHeartrates);
                    Collections.reverse(reverseList);
                    int countSucces = 0;
                    int sumval = 0;
                    for (int j = 0; j < reverseList.size(); j++) {
                        int integer = reverseList.get(j);
                        if (countSucces < 9 && j < 16 && integer > 300 && integer < 2000) {
                            sumval += integer;
                            countSucces++;
                        }
                    }
                    pbMeasuringHeartbeat.setFillValue(countSucces);
                    double diff = sumval / (double) 1000;
                    double bps = countSucces / diff;
                    double bpm = 60 * bps;
                    int bpmFinal = (int) bpm;
                    // Estimates outside 30–180 are not shown. If no interval qualified, 0 / 0.0 is
                    // NaN and the int cast gives 0, so this branch also catches that case.
                    if (bpmFinal < 30 || bpmFinal > 180) {
                        processing.set(false);
                        return;
                    }
                    tvHeartrate.setText(String.valueOf(bpmFinal));
                    // Nine qualifying intervals finish the measurement with the current estimate.
                    if (countSucces > 8) {
                        HEARTRATE = bpmFinal;
                        heartrateMeasurementComplete();
                    }
                }
            }

            processing.set(false);
        }
    };

    public static enum COLORSCAN {
        NORMAL, BEAT;
    }

    List<Heartrate> storedHeartrates = new ArrayList<>();

    private TextView mLineTooltip;
    private final TimeInterpolator enterInterpolator = new DecelerateInterpolator(1.5f);
    private final TimeInterpolator exitInterpolator = new AccelerateInterpolator();
    /**
     * How many pages back from the newest record the chart shows; 0 means the newest page.
     */
    private int STEPS = 0;
    private ArrayList<String> labelsData = new ArrayList<>(), labelsVisible;
    private ArrayList<Float> valuesData = new ArrayList<>(), valuesVisible;
    /**
     * X positions 0 to HEARTBEATS_VISIBLE − 1, passed with the visible labels and values to the
     * chart's point set.
     */
    private ArrayList<Integer> xIndicesData = new ArrayList<>();

    /**
     * Rebuilds all label and value lists from the database in stored order. It gives the chart and
     * start button layout weights of 3:1 when records exist, or 0:4 when there are none. It
     * returns true only when there is at least one record, which callers need before drawing.
     */
    private boolean loadHeartrates() {
        boolean result = false;
        xIndicesData.clear();
        labelsData.clear();
        valuesData.clear();
        storedHeartrates = dbHelper.getAllHeartrates();

        Calendar date = Calendar.getInstance();
        for (Heartrate h : storedHeartrates) {
            date.setTime(h.getDate());
            // Calendar months start at 0, so a reading on 5 March gets the label "3-5".
            labelsData.add((date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DAY_OF_MONTH));
            valuesData.add(h.getValue() * 1.0f);
        }

        int heartbeatCount = storedHeartrates.size();

        if (heartbeatCount == 0) {
            mLineChart.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    0.0f
            ));

            rlBtnStartMeasurement.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    4.0f
            ));
        } else {
            mLineChart.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    3.0f
            ));

            rlBtnStartMeasurement.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1.0f
            ));

            result = true;

            if (heartbeatCount != 0 && heartbeatCount < 10) {
                HEARTBEATS_VISIBLE = heartbeatCount;
            }

            for (int i = 0; i < HEARTBEATS_VISIBLE; i++) {
                xIndicesData.add(i);
            }

            if (labelsData.size() > HEARTBEATS_VISIBLE) {
                // Takes the page that is STEPS pages back from the newest record, the start clamped
                // at 0. Example: 25 records, 10 visible and STEPS 0 give subList(15, 25).
                labelsVisible = new ArrayList<>(labelsData.subList(Math.max(0, labelsData.size() - HEARTBEATS_VISIBLE * (STEPS + 1)), labelsData.size() - HEARTBEATS_VISIBLE * (STEPS)));
                valuesVisible = new ArrayList<>(valuesData.subList(Math.max(0, valuesData.size() - HEARTBEATS_VISIBLE * (STEPS + 1)), valuesData.size() - HEARTBEATS_VISIBLE * (STEPS)));
            } else {
                labelsVisible = new ArrayList<>(labelsData);
                valuesVisible = new ArrayList<>(valuesData);
            }

        }

        return result;
    }

    /**
     * Cancel releases the camera and goes back to the start view. Start posts the helper
     * animation, which then begins a measurement. Again reopens the camera directly. Save stores
     * HEARTRATE with the current time and the comment, then redraws the chart.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnCancel:
                    stopHeartrateMeasurement(true);
                    break;
                case R.id.btnStartMeasurement:
                    mHandler.post(startMeasurement);
                    break;
                case R.id.btnAgain:
                    startHeartrateMeasurement();
                    break;
                case R.id.btnSave:
                    dbHelper.createHeartrate(new Heartrate(
                            HEARTRATE,
                            Calendar.getInstance().getTime(),
                            (etComment.getText().length() > 0) ? etComment.getText().toString() : ""));
                    // Passes false because heartrateMeasurementComplete has already released the
                    // camera and wake lock.
                    stopHeartrateMeasurement(false);
                    if (loadHeartrates()) {
                        updateLineChart();
                    }
                    llActions.setVisibility(View.GONE);
                    rlAfterMeasurement.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Hides the start view and fades out the helper image. The measurement begins only in
     * onAnimationEnd, once the fade has finished.
     */
    private Runnable startMeasurement = new Runnable() {
        @Override
        public void run() {
            llBeforeMeasurement.setVisibility(View.GONE);
            ivHelper.setVisibility(View.VISIBLE);
            Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast_delay);
            ivHelper.startAnimation(a);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ivHelper.setVisibility(View.GONE);
                    startHeartrateMeasurement();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });


        }
    };

    /**
     * Acquires a screen wake lock, opens the camera and attaches the preview callback. It clears
     * the frame and interval buffers and switches the views to measuring mode. The preview itself
     * starts in surfaceChanged once the surface has a size. Errors from attaching here are ignored
     * because surfaceCreated attaches again when the surface exists.
     */
    private void startHeartrateMeasurement() {
        pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
        previewHolder = preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        RelativeLayout.LayoutParams previewParms = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // release shrinks the preview to 0×0, so it is sized again here to give the surface room.
        preview.setLayoutParams(previewParms);

        wakeLock.acquire();
        // opens the camera
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(previewHolder);
            camera.setPreviewCallback(previewCallback);
        } catch (Throwable t) {
        }

        colorMeasures.clear();
        measuredHeartrateTime.clear();
        betweenHeartrates.clear();

        llBeforeMeasurement.setVisibility(View.GONE);
        rlDuringMeasurement.setVisibility(View.VISIBLE);

        rlAfterMeasurement.setVisibility(View.GONE);
        llActions.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);
        btnAgain.setVisibility(View.GONE);
        btnSave.setVisibility(View.GONE);

        Animation slide_up = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        mLineChart.startAnimation(slide_up);
    }

    /**
     * Returns the views to the start state and gives the chart and button the same weights as
     * loadHeartrates. shouldRelease is false when the camera and wake lock are already freed.
     */
    private void stopHeartrateMeasurement(boolean shouldRelease) {
        if (shouldRelease) {
            release();
        }
        llBeforeMeasurement.setVisibility(View.VISIBLE);
        rlDuringMeasurement.setVisibility(View.GONE);

        rlAfterMeasurement.setVisibility(View.GONE);

        llActions.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);

        if (storedHeartrates.size() == 0) {
            mLineChart.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    0.0f
            ));

            rlBtnStartMeasurement.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    4.0f
            ));
        } else {
            mLineChart.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    3.0f
            ));

            rlBtnStartMeasurement.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1.0f
            ));
        }

        Animation slide_down = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        mLineChart.startAnimation(slide_down);
    }

    /**
     * Frees the camera and wake lock, then switches to the result view with cancel, again and save
     * shown and the final bpm displayed.
     */
    private static void heartrateMeasurementComplete() {

        release();

        btnCancel.setVisibility(View.VISIBLE);
        btnAgain.setVisibility(View.VISIBLE);
        btnSave.setVisibility(View.VISIBLE);

        tvMeasuredHeartrate.setText(HEARTRATE + "");

        llBeforeMeasurement.setVisibility(View.GONE);
        rlDuringMeasurement.setVisibility(View.GONE);
        rlAfterMeasurement.setVisibility(View.VISIBLE);
    }

    /**
     * Collapses the preview, drops the wake lock if it is held, and shuts down the camera. It
     * relies on startHeartrateMeasurement having created wakeLock. The callback is cleared before
     * stopPreview so no further frames reach the analysis, and nulling camera makes surfaceChanged
     * skip setup.
     */
    private static void release() {
        RelativeLayout.LayoutParams previewParms = new RelativeLayout.LayoutParams(
                0,
                0
        );
        preview.setLayoutParams(previewParms);

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                camera.setPreviewDisplay(previewHolder);
                camera.setPreviewCallback(previewCallback);
            } catch (Throwable t) {
                Log.e("PreviewDemo", "Exception in setPreviewDisplay()", t);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                Camera.Size size = getSmallestPreviewSize(width, height, parameters);
                if (size != null) {
                    parameters.setPreviewSize(size.width, size.height);
                }
                camera.setParameters(parameters);
                camera.startPreview();
            } else {
                Log.i("error", "error");
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    /**
     * Among supported sizes no wider and no taller than the surface, returns the one with the
     * smallest area, or null when none fits. For a 1080×300 surface offering 640×480, 320×240 and
     * 176×144, the last two fit and 176×144 wins (25344 < 76800).
     */
    private static Camera.Size getSmallestPreviewSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size result = null;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea < resultArea) result = size;
                }
            }
        }

        return result;
    }

    /**
     * X position recorded on touch down and compared on touch up.
     */
    private float x1;
    /**
     * A swipe to the right moves one page toward older records and a swipe to the left moves
     * toward newer ones, then the chart is redrawn. With 25 records and 10 per page, STEPS stops
     * at 2 because 2 × 10 is not below 25 − 5. STEPS 1 shows subList(5, 15). With no more records
     * than fit on a page, the whole list stays visible.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;

            int startVisible = 0;
            int endVisible = labelsData.size();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x1 = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    float x2 = event.getX();
                    float deltaX = x2 - x1;
                    if (Math.abs(deltaX) > MIN_DISTANCE) {
                        if (x2 > x1) {
                            if (STEPS * HEARTBEATS_VISIBLE < labelsData.size() - (labelsData.size() % HEARTBEATS_VISIBLE)) {
                                STEPS++;
                            }
                            result = true;
                            if (labelsData.size() > HEARTBEATS_VISIBLE) {
                                startVisible = (labelsData.size() - HEARTBEATS_VISIBLE * (STEPS + 1) >= 0) ? labelsData.size() - HEARTBEATS_VISIBLE * (STEPS + 1) : 0;
                                endVisible = (labelsData.size() - HEARTBEATS_VISIBLE * (STEPS) > 8) ? (labelsData.size() - HEARTBEATS_VISIBLE * (STEPS)) : 8;
                            }

                            labelsVisible = new ArrayList<>(labelsData.subList(startVisible, endVisible));
                            valuesVisible = new ArrayList<>(valuesData.subList(startVisible, endVisible));
                            updateLineChart();
                        } else {
                            if (STEPS > 0) {
                                STEPS--;
                            }
                            result = true;
                            if (labelsData.size() > HEARTBEATS_VISIBLE) {
                                startVisible = (labelsData.size() - HEARTBEATS_VISIBLE * (STEPS + 1) >= 0) ? labelsData.size() - HEARTBEATS_VISIBLE * (STEPS + 1) : 0;
                                endVisible = (labelsData.size() - HEARTBEATS_VISIBLE * (STEPS) > 8) ? (labelsData.size() - HEARTBEATS_VISIBLE * (STEPS)) : 8;
                            }

                            labelsVisible = new ArrayList<>(labelsData.subList(startVisible, endVisible));
                            valuesVisible = new ArrayList<>(valuesData.subList(startVisible, endVisible));
                            updateLineChart();
                        }
                    }
                    break;
            }

            // Returns true only for a recognised swipe. Returning false lets the chart's own touch
            // handling, including its click listener, receive the event.
            return result;
        }
    };

    /**
     * Redraws the chart from the visible page. The y bounds come from all stored values, not just
     * the page, padded by HEARTBEATS_VISIBLE. The maximum is then adjusted so the span divides by
     * 4, giving four grid bands. Values 62–95 with 10 visible give 52–105, a span of 53; 53 % 4 =
     * 1 lowers the maximum to 104, so each step is 13.
     */
    private void updateLineChart() {
        mLineChart.reset();
        LineSet dataSet = new LineSet();

        dataSet.addPoints(labelsVisible, valuesVisible, xIndicesData);
        dataSet.setDots(true)
                .setDotsColor(getResources().getColor(R.color.darkRed)) // Red color
                .setDotsRadius(Tools.fromDpToPx(5))
                .setDotsStrokeThickness(Tools.fromDpToPx(2))
                .setDotsStrokeColor(getResources().getColor(R.color.nancy_primary))
                .setLineColor(getResources().getColor(R.color.nancy_primary))
                .setLineThickness(Tools.fromDpToPx(3));

        mLineChart.addData(dataSet);
        com.db.chart.view.animation.Animation anim = new com.db.chart.view.animation.Animation();
        anim.setDuration(150);
        anim.setEasing(new LinearEase());
        mLineChart.addData(dataSet);

        int LINE_MIN = Collections.min(valuesData).intValue() - HEARTBEATS_VISIBLE;
        int LINE_MAX = Collections.max(valuesData).intValue() + HEARTBEATS_VISIBLE;
        int diff = LINE_MAX - LINE_MIN;
        if ((diff % 4) == 2) {
            LINE_MAX += 2;
        }
        if ((diff % 4) == 1) {
            LINE_MAX -= 1;
        }
        if ((diff % 4) == 3) {
            LINE_MAX += 1;
        }

        final int LINE_AXES = (LINE_MAX - LINE_MIN) / 4;

        mLineChart.setBorderSpacing(Tools.fromDpToPx(4))
                .setGrid(ChartView.GridType.HORIZONTAL, mLineGridPaint)
                .setXAxis(false).setXLabels(XController.LabelPosition.OUTSIDE)
                .setYAxis(false).setYLabels(YController.LabelPosition.OUTSIDE)
                .setAxisBorderValues(
                        LINE_MIN,
                        LINE_MAX,
                        LINE_AXES)
                .setLabelsMetric(" bpm")
                .show(anim);

        // Plays a dash animation along the first data set after the chart is shown.
        mLineChart.animateSet(0, new DashAnimation());
    }

    /**
     * Opens a tooltip when none is shown. Otherwise it dismisses the current one and, through the
     * entry index, opens one on the tapped entry.
     */
    private final OnEntryClickListener lineEntryListener = new OnEntryClickListener() {
        @Override
        public void onClick(int setIndex, int entryIndex, Rect rect) {

            if (null == mLineTooltip) {
                showLineTooltip(setIndex, entryIndex, rect);
            } else {
                dismissLineTooltip(setIndex, entryIndex, rect);
            }
        }
    };

    @SuppressLint("NewApi")
    private void showLineTooltip(int setIndex, int entryIndex, Rect rect) {

        mLineTooltip = (TextView) getActivity().getLayoutInflater().inflate(R.layout.circular_tooltip, null);
        mLineTooltip.setText(Integer.toString(Math.round(valuesVisible.get(entryIndex))));

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams((int) Tools.fromDpToPx(35), (int) Tools.fromDpToPx(35));
        layoutParams.leftMargin = rect.centerX() - layoutParams.width / 2;
        layoutParams.topMargin = rect.centerY() - layoutParams.height / 2;

        mLineTooltip.setLayoutParams(layoutParams);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            mLineTooltip.setPivotX(layoutParams.width / 2);
            mLineTooltip.setPivotY(layoutParams.height / 2);
            mLineTooltip.setAlpha(0);
            mLineTooltip.setScaleX(0);
            mLineTooltip.setScaleY(0);

            mLineTooltip.animate()
                    .setDuration(150)
                    .alpha(1)
                    .scaleX(1)
                    .scaleY(1)
                    .rotation(360)
                    .setInterpolator(enterInterpolator);
        }

        mLineChart.showTooltip(mLineTooltip);
    }

    @SuppressLint("NewApi")
    private void dismissLineTooltip(final int setIndex, final int entryIndex, final Rect rect) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mLineTooltip.animate().setDuration(100)
                    .scaleX(0).scaleY(0)
                    .alpha(0)
                    .setInterpolator(exitInterpolator)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {

                            mLineChart.removeView(mLineTooltip);
                            mLineTooltip = null;

                            if (entryIndex != -1) {
                                showLineTooltip(setIndex, entryIndex, rect);
                            }
                        }
                    });
        } else {
            mLineChart.dismissTooltip(mLineTooltip);
            mLineTooltip = null;
            if (entryIndex != -1) {
                showLineTooltip(setIndex, entryIndex, rect);
            }
        }
    }

    /**
     * A tap on the chart outside an entry closes any open tooltip. The −1 index means no new
     * tooltip is opened.
     */
    private final View.OnClickListener lineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != mLineTooltip) dismissLineTooltip(-1, -1, null);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A measurement that the pause released starts again.
        if (rlDuringMeasurement.getVisibility() == View.VISIBLE) startHeartrateMeasurement();
    }

    /**
     * Frees the camera while measuring but leaves the measuring view visible, which is how
     * onResume knows to start again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (rlDuringMeasurement.getVisibility() == View.VISIBLE) release();
    }
}
