/*
 * Robolectric tests for heart rate measuring. HeartrateFragment keeps its Camera in a static
 * field, which camera() reads by reflection. measure() pushes synthetic NV21 frames through
 * ShadowCamera's preview callback, switching between a bright and a dark frame with real sleeps in
 * between, so the fragment sees beats until the result panel shows. The tests then check saving a
 * reading, tapping it on the chart, cancelling, paging the chart, and that leaving the screen or
 * the app releases the camera and wake lock. Since that static state outlives a test, measure()
 * first flushes beats left from an earlier run.
 */
package sa.zallarex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.db.chart.view.LineChartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import sa.zallarex.db.DatabaseHelper;
import sa.zallarex.model.Heartrate;
import sa.zallarex.view.HeartProgressView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HeartrateFragment's measuring state is static and outlives a run (and a test): see the warm-up. */
@RunWith(RobolectricTestRunner.class)
public class HeartrateTest {

    @Before
    public void setUp() {
        AppDriver.setUp();
    }

    /**
     * The field is static, so it is read with a null instance. Each new measurement opens a new
     * Camera, so tests keep the returned object to check its release later.
     */
    private static Camera camera() throws Exception {
        Field f = HeartrateFragment.class.getDeclaredField("camera");
        f.setAccessible(true);
        return (Camera) f.get(null);
    }

    /** A grey NV21 frame: red average about 1.164 * (y - 16). */
    private static byte[] frame(Camera camera, int y) {
        // The buffer size follows the fragment's own preview size: width*height luma bytes plus
        // half as many chroma bytes. With chroma at a neutral 128, red depends on luma alone: y =
        // 222 gives about 1.164 * 206 ≈ 239.8, and y = 210 gives about 225.8.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) y);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        return frame;
    }

    /** Beats of about 360 ms (red 239, 225) until the result shows; returns the bpm of the last 9. */
    private static int measure(MainActivity main) throws Exception {
        ShadowCamera camera = shadowOf(camera());
        byte[] high = frame(camera(), 222), low = frame(camera(), 210);
        List<Long> beats = new ArrayList<>();
        // Fill the window; 8 quick beats (< 300 ms) push out an interval from an earlier run's last beat.
        for (int i = 0; i < 6; i++) camera.invokePreviewCallback(high);
        // Low/high pairs sent back to back, with no sleep, are the quick beats the comment above
        // relies on.
        for (int i = 0; i < 8; i++) {
            camera.invokePreviewCallback(low);
            camera.invokePreviewCallback(high);
        }
        // Each pass is one beat: a dark frame, whose time is recorded, then about 180 ms, a bright
        // frame, a 100 ms idle, and another 180 ms. The loop stops as soon as the result panel is
        // visible, or after 14 beats.
        for (int i = 0; i < 14 && !AppDriver.visible(main.findViewById(R.id.rlAfterMeasurement)); i++) {
            camera.invokePreviewCallback(low);
            beats.add(System.currentTimeMillis());
            Thread.sleep(180);
            camera.invokePreviewCallback(high);
            AppDriver.idle(100);
            Thread.sleep(180);
        }
        assertTrue(AppDriver.visible(main.findViewById(R.id.rlAfterMeasurement)));
        int n = beats.size();
        // Nine intervals separate beats n-10 and n-1, so at least 10 beats must have been
        // recorded. For example, if they span 3240 ms (9 × 360), the result is 9 * 60000 / 3240 =
        // 166.67, truncated to 166.
        return (int) (9 * 60000.0 / (beats.get(n - 1) - beats.get(n - 10)));
    }

    @Test
    public void measureAgainSaveThenChartShowsTappedReading() throws Exception {
        MainActivity main = AppDriver.startMain();
        AppDriver.clickDrawerItem(main, 8);
        main.findViewById(R.id.btnStartMeasurement).performClick();
        AppDriver.idle(1000);
        assertTrue(AppDriver.visible(main.findViewById(R.id.rlDuringMeasurement)));
        // Read before measuring, because the result releases this camera and the next run opens
        // another.
        Camera first = camera();
        measure(main);
        assertTrue("released when the result shows", shadowOf(first).isReleased());

        main.findViewById(R.id.btnAgain).performClick();
        AppDriver.idle(500);
        assertTrue(AppDriver.visible(main.findViewById(R.id.rlDuringMeasurement)));
        int expected = measure(main);
        TextView measured = (TextView) main.findViewById(R.id.tvMeasuredHeartrate);
        int bpm = Integer.parseInt(measured.getText().toString());
        // The screen's value is allowed to differ by 3 bpm from the rate worked out from
        // wall-clock beat times.
        assertEquals(expected, bpm, 3);

        ((EditText) main.findViewById(R.id.etComment)).setText("after stairs");
        main.findViewById(R.id.btnSave).performClick();
        AppDriver.idle(1000);
        List<Heartrate> stored = new DatabaseHelper(main).getAllHeartrates();
        assertEquals(1, stored.size());
        assertEquals(bpm, stored.get(0).getValue());
        assertEquals("after stairs", stored.get(0).getComment());

        LineChartView chart = (LineChartView) main.findViewById(R.id.lcView);
        float[] dot = new float[2];
        // A Canvas subclass records the centre of the last circle the chart draws. With a single
        // stored reading, that is the dot to tap.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                dot[0] = cx;
                dot[1] = cy;
            }
        });
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, dot[0], dot[1], 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, dot[0], dot[1], 0));
        AppDriver.idle(500);
        // The last child added to the chart is the tooltip for the tapped point, and it shows the
        // saved bpm.
        assertEquals(String.valueOf(bpm), ((TextView) chart.getChildAt(chart.getChildCount() - 1)).getText().toString());

        // Cancel mid-measurement releases the camera and shows the start again.
        main.findViewById(R.id.btnStartMeasurement).performClick();
        AppDriver.idle(1000);
        Camera third = camera();
        main.findViewById(R.id.btnCancel).performClick();
        AppDriver.idle(500);
        assertTrue(shadowOf(third).isReleased());
        assertTrue(AppDriver.visible(main.findViewById(R.id.llBeforeMeasurement)));
        assertEquals(View.GONE, main.findViewById(R.id.rlDuringMeasurement).getVisibility());
    }

    @Test
    public void saveAfterSwipingToAnOlderPage() throws Exception {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 15; i++) {
            // Each reading is stored straight through the helper, without going through the
            // screen.
            db.createHeartrate(new Heartrate(60 + i, new Date(), ""));
            // Opened at 9 readings, the chart pages 9 at a time from then on.
            if (i == 8) AppDriver.clickDrawerItem(AppDriver.startMain(), 8);
        }
        MainActivity main = AppDriver.startMain();
        AppDriver.clickDrawerItem(main, 8);
        View chart = main.findViewById(R.id.lcView);
        // Swipe right: the older page (the first 8 of 15); then a new reading is saved.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 50, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400, 50, 0));
        main.findViewById(R.id.btnStartMeasurement).performClick();
        AppDriver.idle(1000);
        measure(main);
        main.findViewById(R.id.btnSave).performClick();
        AppDriver.idle(1000);
        // 15 seeded readings plus the one just saved. Saving while an older page is shown must
        // still store it and close the result panel.
        assertEquals(16, db.getAllHeartrates().size());
        assertEquals(View.GONE, main.findViewById(R.id.rlAfterMeasurement).getVisibility());
    }

    @Test
    public void heartFillsAtAnySizeAndValue() {
        // This test has no assertion. It passes as long as laying out larger than the heart's size
        // and both fill values run without throwing.
        HeartProgressView heart = new HeartProgressView(AppDriver.startMain());
        heart.layout(0, 0, 480, 480); // larger than its 200 dp heart
        heart.setFillValue(5);
        heart.setFillValue(50); // above 9 fills the whole heart
    }

    @Test
    public void leavingReleasesTheCameraAndComingBackMeasuresAgain() throws Exception {
        // Written before the activity is built, so its startup already sees it. The test builds
        // MainActivity itself because it needs the controller to pause, stop, start and resume it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("has_shown_welcome", true).commit();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        AppDriver.clickDrawerItem(main, 8);
        main.findViewById(R.id.btnStartMeasurement).performClick();
        AppDriver.idle(1000);
        Camera first = camera();
        app.pause().stop(); // the user leaves the app mid-measurement
        assertTrue(shadowOf(first).isReleased());
        // Stopping mid-measurement must free both the camera and the latest wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        app.start().resume();
        AppDriver.idle(500);
        // Coming back resumes measuring with a fresh, unreleased camera and a held wake lock.
        assertTrue(AppDriver.visible(main.findViewById(R.id.rlDuringMeasurement)));
        Camera second = camera();
        assertFalse(shadowOf(second).isReleased());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Drawer item 1 switches away from the heart rate screen, which must again release the
        // camera and wake lock.
        AppDriver.clickDrawerItem(main, 1); // and then leaves the screen
        assertTrue(shadowOf(second).isReleased());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
