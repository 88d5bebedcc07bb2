/*
 * Drives one start of the app and prints what it shows, with no assertions. The loop alternates
 * short real sleeps with draining the main looper; then the test dumps the toolbar title, the
 * drawer labels and the visible view tree through the recursive print helper. It also lists the
 * agenda fragment's events, the database counts and the next started activity.
 */
package sa.zallarex;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import sa.zallarex.db.DatabaseHelper;
import sa.zallarex.weekview.WeekViewEvent;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does: builds MainActivity under Robolectric, lets its looper and
 * background tasks run, and prints what the screen shows. Not a test of a job; the README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // 20 rounds of 50 ms give about 1 s of real time: the sleep lets background threads
        // progress, and idleMainLooper runs whatever they posted to the main thread.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        System.out.println("Drawer:");
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            System.out.println("  " + ((TextView) drawer.getAdapter().getView(i, null, drawer)).getText());
        }
        System.out.println("Content:");
        print(activity.findViewById(R.id.main), "  ");
        // The cast expects the agenda to be the fragment shown at start, which
        // StartAndNavigateTest asserts; any other fragment throws ClassCastException here.
        IntakeAgendaFragment agenda = (IntakeAgendaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main);
        System.out.println("Intakes on the agenda's days:");
        // Calls the fragment's loader directly with the current time and 3, then prints each
        // event's name and its start time as a Date in the default time zone.
        for (WeekViewEvent event : agenda.onLoad(Calendar.getInstance(), 3)) {
            System.out.println("  " + event.getName() + " " + event.getStartTime().getTime());
        }
        DatabaseHelper db = new DatabaseHelper(activity);
        System.out.println("Med names matching \"\": " + db.read("").size()
                + ", pharmacies: " + db.getPharmacyList().size());
        // Prints null when no activity was started.
        System.out.println("Next activity: " + shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Walks the tree depth first, indenting each level two more spaces. A view that is not VISIBLE
     * returns before its children are visited, so INVISIBLE and GONE subtrees are left out whole.
     * Every TextView subclass, such as Button or EditText, also prints its text.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String line = view.getClass().getSimpleName();
        if (view instanceof TextView) line += " \"" + ((TextView) view).getText() + "\"";
        System.out.println(indent + line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
