/*
 * Drives MainActivity under Robolectric for the tests. launch builds the activity from an intent
 * carrying NETPIO_HOST and NETPIO_PORT. settle and poll advance the paused main looper while
 * background AsyncTasks finish. The other helpers read the ExpandableListView back through its
 * adapter: each child row becomes a "user | status | name" string, screen joins them into one
 * searchable text snapshot, and find, row and tap locate a row by group caption and user name. The
 * static running controller is shared so tests can drive lifecycle changes after launch, and each
 * launch overwrites it.
 */
package de.brabefen.netpio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the Android host for a launch: starts MainActivity from a link and runs its main looper. */
class Host {
    /**
     * Controller of the most recent launch. Tests use it to pause, stop, restart and resume that
     * same activity.
     */
    static ActivityController<MainActivity> running;

    static MainActivity launch(String host, int port) {
        Intent link = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("NETPIO_HOST", host).putExtra("NETPIO_PORT", port);
        // setup() takes the activity through create, start and resume. settle then lets any work
        // started there finish before the activity is handed back.
        running = Robolectric.buildActivity(MainActivity.class, link).setup();
        settle();
        return running.get();
    }

    /** Runs the main looper until no background task of the app is left, for 20 s at most. */
    static void settle() {
        // AsyncTask's shared pool is cast so its active count can be read. The loop continues
        // while a task still runs or the looper has queued work, because a finished task posts its
        // result back to the main looper.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The 20 s cap keeps a task that never ends from hanging the test. When it is reached,
        // settle simply returns and later assertions see whatever state exists then.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads and the board's replies time to arrive
                // between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends settling at once.
                return;
            }
        } while ((pool.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end);
    }

    /** Lets the 5 s poll timer fire once. */
    static void poll() {
        // Advancing the clock by 5000 ms runs every message due in that span. A poll fired here
        // runs as a background task, so settle follows to collect its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        settle();
    }

    static ExpandableListView list(MainActivity app) {
        return (ExpandableListView) app.findViewById(R.id.expandableListView1);
    }

    static String text(View v, int id) {
        View t = v.findViewById(id);
        // Gives null when the view has no such child, and row relies on that to tell the kinds of
        // row apart.
        return t == null ? null : ((TextView) t).getText().toString();
    }

    /** The row of a channel as the list shows it: "user | status | name". */
    static String row(View v) {
        // The status comes from whichever widget the row has, checked in this order. A toggle
        // gives [HIGH] or [LOW] from its checked state. ImageViewH gives HIGH when visible and LOW
        // otherwise. A row with none of these and no textView2 shows its button label in brackets,
        // e.g. [RESET 1].
        String status = text(v, R.id.textView2);
        ToggleButton toggle = (ToggleButton) v.findViewById(R.id.toggleButton1);
        View high = v.findViewById(R.id.ImageViewH);
        if (toggle != null)
            status = toggle.isChecked() ? "[HIGH]" : "[LOW]";
        else if (high != null)
            status = high.getVisibility() == View.VISIBLE ? "HIGH" : "LOW";
        else if (status == null)
            status = "[" + text(v, R.id.button1) + "]";
        return text(v, R.id.textView1) + " | " + status + " | " + text(v, R.id.textView3);
    }

    static View child(MainActivity app, int group, int child) {
        ExpandableListView elv = list(app);
        // Builds a fresh view from the adapter instead of reading the one on screen, so it works
        // for rows of collapsed groups too. A null convertView means nothing is recycled. Clicks
        // on it reach the listeners the adapter attached.
        return elv.getExpandableListAdapter().getChildView(group, child, false, null, elv);
    }

    /** Finds the group and child of the row that starts with the given user name. */
    static int[] find(MainActivity app, String groupName, String userName) {
        ExpandableListAdapter a = list(app).getExpandableListAdapter();
        // The group caption must match exactly. The row must start with the name plus " | ", so a
        // shorter name never matches a longer one that begins with it. The first match in adapter
        // order wins.
        for (int g = 0; g < a.getGroupCount(); g++)
            if (text(a.getGroupView(g, false, null, list(app)), R.id.textView1).equals(groupName))
                for (int c = 0; c < a.getChildrenCount(g); c++)
                    if (row(child(app, g, c)).startsWith(userName + " | "))
                        return new int[] {g, c};
        // The error carries the whole screen, so a failed lookup shows what was actually listed.
        throw new AssertionError("no row " + groupName + " / " + userName + " in\n" + screen(app));
    }

    static View row(MainActivity app, String groupName, String userName) {
        int[] at = find(app, groupName, userName);
        return child(app, at[0], at[1]);
    }

    /** Taps a row of the list, as a finger on the channel would. */
    static void tap(MainActivity app, String groupName, String userName) {
        int[] at = find(app, groupName, userName);
        ExpandableListView elv = list(app);
        // The group is expanded so the child has a position in the flat list. performItemClick
        // with that position then goes through the list's own child-click handling.
        elv.expandGroup(at[0]);
        int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1]));
        elv.performItemClick(child(app, at[0], at[1]), flat, at[1]);
    }

    /** What the main screen shows: title, host, port, caption, each group and its rows. */
    static String screen(MainActivity app) {
        StringBuilder s = new StringBuilder();
        // Every line ends in a newline, so tests can anchor on text such as "caption: X\n"
        // followed directly by the first group's name.
        s.append("title: ").append(app.getTitle()).append('\n');
        s.append("host: ").append(text(app.getWindow().getDecorView(), R.id.textViewHost)).append('\n');
        s.append("port: ").append(text(app.getWindow().getDecorView(), R.id.TextViewPort)).append('\n');
        s.append("caption: ").append(text(app.getWindow().getDecorView(), R.id.CaptionTextView)).append('\n');
        ExpandableListView elv = list(app);
        ExpandableListAdapter a = elv.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            // Groups appear by caption with their children indented two spaces. This gives the
            // patterns tests search for, like "STATUS\n  Kessel | ...".
            s.append(text(a.getGroupView(g, false, null, elv), R.id.textView1)).append('\n');
            for (int c = 0; c < a.getChildrenCount(g); c++)
                s.append("  ").append(row(child(app, g, c))).append('\n');
        }
        return s.toString();
    }
}
