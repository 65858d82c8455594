/*
 * Runs the app under Robolectric as a device would and keeps its own record of open activities in
 * stack, top last. session boots the launcher activity, then reads one command per line from
 * standard input, runs it and calls settle. settle idles the main looper in 20 ms steps, launches
 * each intent the app started and drops finished activities, resuming whatever is left on top.
 * launch pauses the old top before building the new activity and stops it afterwards, in the order
 * a device uses. windows reads the window manager's root views by reflection; show, find, tap and
 * back all work from that list.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone for the start command: Robolectric runs the app as Android would (the App application, then
 * the launcher activity) and this class plays the device's part only. It starts the activities that
 * intents name, finishes and resumes them, lets the main looper and background work run, and reads typed
 * commands: show, tap ID [N], type ID TEXT, back, wait MS, quit. Tests drive the same methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    /** The activities started so far, the top one last. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Numbers the saved pictures: the first call to picture writes screen-001.png.
     */
    private int shots = 0;

    /**
     * Runs this class through JUnit so that the session runs inside Robolectric's sandbox.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        // The exit code is 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The typed session of the start command. */
    @Test
    public void session() throws Exception {
        // The media player plays the raw sounds (an hour long each, so that no loop ends).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // The launcher activity is loaded by name at run time.
        boot(Class.forName("com.synotor.trivial.MainScreenActivity"));
        System.out.println("Started. Commands: show | tap ID [N] | type ID TEXT | back | wait MS | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // The session ends at end of input, when readLine returns null.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so a command script can carry
            // notes.
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The split keeps at most three parts so that typed text keeps its spaces: "type name
            // Ann Lee" gives "type", "name" and "Ann Lee".
            String[] p = line.split(" ", 3);
            System.out.println("> " + line);
            try {
                switch (p[0]) {
                    case "show": System.out.print(show()); break;
                    // Without N the first matching view is tapped; "tap btn 2" taps the second.
                    case "tap": tap(p[1], p.length > 2 ? Integer.parseInt(p[2].trim()) : 1); break;
                    case "type": type(p[1], p.length > 2 ? p[2] : ""); break;
                    case "back": back(); break;
                    // wait settles for MS itself, which is why the extra settle below is skipped
                    // for it.
                    case "wait": waitMs(Long.parseLong(p[1])); break;
                    case "quit": return;
                    default: System.out.println("unknown command");
                }
            } catch (Throwable t) {
                System.out.println("error: " + t);
            }
            // After each other command the app gets 400 ms of real time to react.
            if (!p[0].equals("wait")) settle(400);
            // Once every activity has finished there is nothing left to drive, so the session
            // ends.
            if (stack.isEmpty()) return;
            System.out.println("top: " + top().getClass().getSimpleName());
        }
    }

    /** Gives the app free storage and opens the first screen (InstalledApp has granted the permissions). */
    public Phone boot(Class<?> first) {
        Application app = RuntimeEnvironment.getApplication();
        // Registers 100000 total, free and available blocks for external storage, so the app's
        // free-space checks see room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        launch(new Intent(app, first));
        // Lets the first screen run the work it posted while starting.
        settle(400);
        return this;
    }

    /**
     * The top activity; throws IndexOutOfBoundsException when the stack is empty.
     */
    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and the app's clock along with real time, and carries out started and finished activities. */
    public void settle(long ms) {
        // With do-while at least one step runs, even for ms of 0.
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                // Advances the looper's clock 20 ms and runs what falls due; an exception from app
                // code is printed, not thrown, so the session survives it.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            } catch (Throwable t) {
                System.out.println("app error: " + t);
                t.printStackTrace(System.out);
            }
            Intent next;
            // Each intent the app started since the last step is taken from the shadow
            // application's queue and launched, in order.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                launch(next);
            }
            dropFinished();
            // Stops early once no activity is left.
            if (stack.isEmpty()) return;
            try {
                // The real 20 ms sleep lets background threads progress while the looper's clock
                // moves the same 20 ms, so app time roughly follows wall time.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the settle early.
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Waits until the background work that the app started (AsyncTask's pool, Parse's threads and saves) has ended and its
     * results have reached the main thread: the app's database is static, and work left over would write into the
     * next test's app. Tests call it when they end.
     */
    public static void finishBackground() throws Exception {
        // Parse's network executor is private and static, so it is read by reflection.
        Field network = Class.forName("com.parse.ParseRequest").getDeclaredField("NETWORK_EXECUTOR");
        network.setAccessible(true);
        // All three are cast to ThreadPoolExecutor below; a pool of another kind would throw
        // ClassCastException.
        Executor[] pools = {AsyncTask.THREAD_POOL_EXECUTOR, bolts.Task.BACKGROUND_EXECUTOR, (Executor) network.get(null)};
        // The command cache's pending count is read by reflection and invoked as a static method
        // returning int.
        Method eventually = Class.forName("com.parse.ParseCommandCache").getDeclaredMethod("getPendingCount");
        eventually.setAccessible(true);
        // Ends after three quiet polls in a row, or after 600 polls, about 30 s of 50 ms sleeps.
        for (int quiet = 0, i = 0; quiet < 3 && i < 600; i++) {
            // Busy while the main looper holds tasks or the command cache still has pending
            // commands.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || (int) eventually.invoke(null) > 0;
            for (Executor e : pools) {
                ThreadPoolExecutor pool = (ThreadPoolExecutor) e;
                // A pool counts as busy while fewer tasks have completed than were submitted.
                busy |= pool.getCompletedTaskCount() < pool.getTaskCount();
            }
            // Any busy poll resets the count, so at least 150 ms of quiet are needed.
            quiet = busy ? 0 : quiet + 1;
            // Runs what is queued on the main looper, which is how results posted back from the
            // pools reach the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * The command name for settle.
     */
    public void waitMs(long ms) {
        settle(ms);
    }

    private void launch(Intent intent) {
        ComponentName cn = intent.getComponent();
        Application app = RuntimeEnvironment.getApplication();
        // Only explicit intents for this app's own package are started; others are printed with
        // their extras.
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            System.out.println("intent for outside the app: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            return;
        }
        try {
            // asSubclass throws ClassCastException for a class that is not an Activity; the catch
            // below reports it.
            Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
            // With CLEAR_TOP the lowest entry of the same class and every entry above it are
            // finished and closed, then a fresh instance is built: from [Main, Question, Final],
            // starting Main this way closes all three and pushes a new Main.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = 0; i < stack.size(); i++) {
                    if (stack.get(i).get().getClass() == cls) {
                        while (stack.size() > i) {
                            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
                            c.get().finish();
                            close(c);
                        }
                        break;
                    }
                }
            }
            if (!stack.isEmpty()) {
                // The old top pauses before the new activity is created, as on a device.
                stack.get(stack.size() - 1).pause();
            }
            // setup runs create, start, post-create, resume and makes the window visible.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            // Gives the new activity window focus.
            c.windowFocusChanged(true);
            // The old top is stopped only after the new one is up; a finishing one is left for
            // dropFinished, which pauses, stops and destroys it.
            if (stack.size() > 0 && !stack.get(stack.size() - 1).get().isFinishing()) {
                stack.get(stack.size() - 1).stop();
            }
            stack.add(c);
        } catch (Throwable t) {
            System.out.println("could not start " + cn.getClassName() + ": " + t);
            t.printStackTrace(System.out);
        }
    }

    /**
     * Runs the rest of the lifecycle; an error is printed so that the other activities can still
     * be closed.
     */
    private void close(ActivityController<? extends Activity> c) {
        try {
            c.pause().stop().destroy();
        } catch (Throwable t) {
            System.out.println("error while closing " + c.get().getClass().getSimpleName() + ": " + t);
        }
    }

    /**
     * Walks from the top down so that removing an index does not shift entries still to be
     * checked.
     */
    private void dropFinished() {
        boolean topGone = false, some = !stack.isEmpty();
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                // Records whether the current top was removed: for [A, B, C] with only B finishing
                // this stays false.
                topGone |= i == stack.size() - 1;
                stack.remove(i);
                close(c);
            }
        }
        // When the top went away, the new top is restarted, resumed and refocused, as on returning
        // to it.
        if (topGone && !stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
            c.restart().resume().windowFocusChanged(true);
        }
        // some tells an emptied stack from one already empty, so the message prints once.
        if (some && stack.isEmpty()) {
            System.out.println("the app has closed");
        }
    }

    /** The windows on screen, the activity's first and the top one last. */
    @SuppressWarnings("unchecked")
    public List<View> windows() {
        try {
            // WindowManagerGlobal is a hidden framework class; its mViews list holds the root view
            // of each added window.
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object global = g.getMethod("getInstance").invoke(null);
            Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            // The list is copied so that changes to the window manager's list do not affect this
            // walk.
            List<View> all = new ArrayList<>((List<View>) f.get(global));
            List<View> shown = new ArrayList<>();
            List<View> decors = new ArrayList<>();
            // Every stacked activity's decor view is left out of the loop below, so windows of
            // activities beneath the top never show.
            for (ActivityController<? extends Activity> c : stack) decors.add(c.get().getWindow().getDecorView());
            View decor = top().getWindow().getDecorView();
            for (View v : all) {
                // Only visible windows are kept, in the window manager's order.
                if (v.getVisibility() == View.VISIBLE && !decors.contains(v)) {
                    shown.add(v);
                }
            }
            shown.remove(decor);
            // The top activity's decor goes first, so dialogs and pop-ups follow it.
            shown.add(0, decor);
            return shown;
        } catch (Exception e) {
            // Reflection failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /** The top screen as text (an open pop-up or dialog first) and as a PNG under target/screens/. */
    public String show() {
        StringBuilder sb = new StringBuilder();
        List<View> w = windows();
        sb.append("screen ").append(top().getClass().getSimpleName()).append('\n');
        // Windows print from last to first, so the top pop-up comes first and the activity, index
        // 0, last.
        for (int i = w.size() - 1; i >= 0; i--) {
            sb.append(i == 0 ? "[activity]\n" : "[pop-up]\n");
            dump(w.get(i), 1, sb);
        }
        sb.append("picture: ").append(picture(w)).append('\n');
        return sb.toString();
    }

    private void dump(View v, int depth, StringBuilder sb) {
        // An invisible view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : null;
        // Only views with an id or non-empty text print, but every visible child is walked at
        // depth + 1, so indentation follows the tree depth.
        if (id != null || (text != null && !text.isEmpty())) {
            sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
            if (id != null) sb.append(" #").append(id);
            if (text != null) sb.append(" \"").append(text).append('"');
            if (v instanceof EditText) sb.append(" (field)");
            if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? " [on]" : " [off]");
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) sb.append(" [image]");
            if (!v.isEnabled()) sb.append(" [disabled]");
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, sb);
        }
    }

    private static String idName(View v) {
        // Views without an id get no name, so find can never match them.
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            // An id with no resource entry name prints as its number.
            return "" + v.getId();
        }
    }

    private String picture(List<View> w) {
        try {
            View decor = w.get(0);
            // The canvas takes the activity window's size; Math.max keeps each side at least 1,
            // since createBitmap rejects a zero size.
            int width = Math.max(1, decor.getWidth()), height = Math.max(1, decor.getHeight());
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.BLACK);
            List<Animation> waiting = new ArrayList<>();
            // Animations waiting for their first frame are collected before drawing, because
            // drawing starts them.
            for (View v : w) waiting(v, waiting);
            for (View v : w) {
                canvas.save();
                // Each window is centred: a 400 px wide pop-up on a 720 px canvas is drawn from x
                // = 160, and a window wider than the canvas from 0.
                canvas.translate(Math.max(0, (width - v.getWidth()) / 2f), Math.max(0, (height - v.getHeight()) / 2f));
                v.draw(canvas);
                canvas.restore();
            }
            // Drawing starts a view animation that waits for its first frame, and Robolectric's runner then drops it: it waits again.
            for (Animation a : waiting) a.setStartTime(Animation.START_ON_FIRST_FRAME);
            File dir = new File("target/screens");
            dir.mkdirs();
            // shots is incremented before formatting, so numbering starts at 001.
            File f = new File(dir, String.format("screen-%03d.png", ++shots));
            try (FileOutputStream out = new FileOutputStream(f)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return f.getPath();
        } catch (Exception e) {
            // A failure yields "none (...)" so that show still returns its text.
            return "none (" + e + ")";
        }
    }

    private static void waiting(View v, List<Animation> out) {
        // Walks the whole subtree, visible or not, collecting each view animation still set to
        // start on its first frame.
        if (v.getAnimation() != null && v.getAnimation().getStartTime() == Animation.START_ON_FIRST_FRAME) out.add(v.getAnimation());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) waiting(((ViewGroup) v).getChildAt(i), out);
    }

    /** The n-th visible view with this id name, top window first. */
    public View find(String id, int n) {
        List<View> w = windows();
        List<View> found = new ArrayList<>();
        // Windows are searched top first, each in tree order, so n counts across windows and the
        // top pop-up's matches come first.
        for (int i = w.size() - 1; i >= 0; i--) collect(w.get(i), id, found);
        // n is 1-based; asking for more matches than exist throws, naming the id.
        if (found.size() < n) throw new IllegalArgumentException("no view #" + id + (n > 1 ? " number " + n : "") + " on screen");
        return found.get(n - 1);
    }

    private void collect(View v, String id, List<View> found) {
        // Views inside an invisible subtree are never found.
        if (v.getVisibility() != View.VISIBLE) return;
        if (id.equals(idName(v))) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), id, found);
        }
    }

    /** A tap goes, as a touch does, to the view (a plain widget that takes no clicks passes it to its parent); a list's item is clicked as the list does it. */
    public void tap(String id, int n) {
        // Climbs from a framework widget that takes no clicks to its nearest clickable ancestor: a
        // TextView inside a clickable LinearLayout taps the layout. The climb stops at the app's
        // own view classes, at a list row and at the root.
        View v = find(id, n);
        while (!v.isClickable() && v.getClass().getName().startsWith("android.") && !(v.getParent() instanceof AdapterView)
                && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        // A row of an AdapterView with no click listener of its own is clicked the way the list
        // does it, with its position and that position's item id.
        if (v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
            return;
        }
        // Otherwise performClick runs the view's click listener.
        v.performClick();
    }

    /**
     * Sets the first matching view's text directly, with no key events; throws ClassCastException
     * when that view is not a TextView.
     */
    public void type(String id, String text) {
        ((TextView) find(id, 1)).setText(text);
    }

    /** Back closes the top dialog or pop-up, else it goes to the top activity. */
    public void back() throws Exception {
        // The top window is the last in the list.
        List<View> w = windows();
        View topWindow = w.get(w.size() - 1);
        // Only when a dialog or pop-up lies above the activity.
        if (w.size() > 1) {
            // A shown dialog whose decor view is the top window gets the back press.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.getWindow() != null && d.getWindow().getDecorView() == topWindow) {
                    d.onBackPressed();
                    return;
                }
            }
            // Otherwise a field of type PopupWindow declared on the top window's own class, not on
            // its superclasses, is looked for and that pop-up is dismissed.
            for (Field f : topWindow.getClass().getDeclaredFields()) {
                if (f.getType() == PopupWindow.class) {
                    f.setAccessible(true);
                    ((PopupWindow) f.get(topWindow)).dismiss();
                    return;
                }
            }
        }
        // With no such dialog or pop-up, back goes to the top activity.
        top().onBackPressed();
    }
}
