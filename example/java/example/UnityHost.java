/*
 * Drives an Android app under Robolectric from lines read on standard input, acting both as the
 * calling game side and as a person at the screen. main starts a PlatformServer, puts its base URL
 * into a system property, then runs session as a single JUnit test. session prepares the fake
 * device, launches the app's launcher activity and passes each input line to run, then calls
 * settle so that looper work and the system step catch up. The host also plays the system: stack
 * and stackIntents mirror the activity back stack, services holds live service controllers, and
 * pendingParent/pendingIntent hold the one outside screen that waits for a result. View commands
 * search the windows that WindowManagerGlobal lists, front window first, and an error on one line
 * is printed instead of ending the session.
 */
package example;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import platformserver.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example Unity host: starts the server stand-in, boots the app under Robolectric with its
 * launcher activity, then reads lines from standard input and does what Unity's C# and a person
 * would do. It is an example, not a test. Lines:
 * <pre>
 *   a.b.Class.Method [arg | arg ...]   call a static method with string arguments (AndroidJavaClass.CallStatic);
 *                                       an Activity or Context argument is the front activity, an interface
 *                                       argument a proxy that prints each call (AndroidJavaProxy)
 *   new NAME a.b.Class [arg | ...]      make an object (AndroidJavaObject); NAME.Method [arg | ...] calls it
 *   NAME = a.b.Class.Method [arg | ...] keep the object a call returns (CallStatic<AndroidJavaObject>) as NAME
 *   start a.b.Activity [key=value ...]  start an activity of the app with string extras
 *   tap ID|"text"                       tap the shown view with that id name (or that text)
 *   type ID text                        type into a text field
 *   select ID position                  pick a row of a spinner or list, or a page of a pager
 *   back                                press the back key
 *   result OK|CANCELED [uri ...]        answer the outside screen that the app started for a result
 *   push key=value ...                  a pushed message to the app's messaging service
 *   alarm [a.b.Receiver key=value ...]  fire the alarms that are due; with a receiver, first set one due now
 *                                       that broadcasts to it (as Unity's notification plugin does; whole numbers go as int extras)
 *   js NAME.method [arg | ...]          the shown web page's script calls an object the app added to its WebView
 *   log [TAG]                           print the app's log lines (of that tag) written since the last log line
 *   wait MS                             let MS milliseconds pass
 *   screen [NAME]                       print the visible texts and draw target/screens/NAME.png
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = {UnityHost.MediaScanner.class, UnityHost.Recorder.class})
public class UnityHost {
    /** The device's media scanner: it indexes each file that exists and answers with its content address. */
    @org.robolectric.annotation.Implements(android.media.MediaScannerConnection.class)
    public static class MediaScanner extends org.robolectric.shadows.ShadowMediaScannerConnection {
        /**
         * Shared by every scan in the process, so each existing file gets the next number in its
         * address: the first file becomes .../file/1 and the second .../file/2.
         */
        private static int scanned;

        /**
         * The answer for each path is posted to the main looper instead of being delivered at
         * once, so a listener runs only when the host idles the looper in settle, after the
         * scanFile call has returned.
         */
        @org.robolectric.annotation.Implementation
        protected static void scanFile(android.content.Context context, String[] paths, String[] mimeTypes, android.media.MediaScannerConnection.OnScanCompletedListener callback) {
            org.robolectric.shadows.ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
            for (String path : paths) {
                // A directory or a missing path is answered with a null address and does not
                // advance scanned.
                Uri uri = new File(path).isFile() ? Uri.parse("content://media/external/file/" + (++scanned)) : null;
                // Each path is answered with its own address; a null callback means the scan is
                // only recorded.
                if (callback != null) new android.os.Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, uri));
            }
        }
    }

    /** The device's media recorder: once started it writes its video file (an MP4 header here) to the output path. */
    @org.robolectric.annotation.Implements(android.media.MediaRecorder.class)
    public static class Recorder extends org.robolectric.shadows.ShadowMediaRecorder {
        @Override
        @org.robolectric.annotation.Implementation
        protected void start() {
            super.start();
            // With no output path set there is nothing to write, so the start is only recorded by
            // the base shadow.
            if (getOutputPath() == null) return;
            // Creates or overwrites the file at the output path; a write failure is printed and
            // not thrown, so the app's start call still returns normally.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0});
            } catch (java.io.IOException e) {
                System.out.println("media recorder: " + e);
            }
        }
    }

    // Activities in launch order; the last one is the front one, and each index matches the same
    // index in stackIntents.
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    // The intent each activity in stack was started with; when that activity finishes, system()
    // hands it to the activity below as the request whose result is delivered.
    private final List<Intent> stackIntents = new ArrayList<>();
    // The activity that started the outside screen now awaiting an answer; only one is kept, so a
    // second outside start before result replaces the first.
    private Activity pendingParent;
    private Intent pendingIntent;
    // Counts unnamed drawings so they are saved as screen1.png, screen2.png and so on.
    private int screens;
    // Number of log items already handled; the log command prints only the items after this index.
    private int logsShown;
    // Permission names refused once; result uses this set to tell a first refusal from a repeated
    // one.
    private final java.util.Set<String> refused = new java.util.HashSet<>();
    // Objects kept by name from new and NAME = lines; call looks a name up here before it treats
    // the name as a class.
    private final java.util.Map<String, Object> objects = new java.util.HashMap<>();
    // At most one controller per component, so a second start of a running service reuses the
    // created instance.
    private final java.util.Map<ComponentName, org.robolectric.android.controller.ServiceController<? extends Service>> services = new java.util.HashMap<>();

    // Starts PlatformServer, runs session through JUnitCore, prints each failure's trace, stops
    // the server and exits with 0 only when the run succeeded.
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        PlatformServer server = PlatformServer.start(0);
        // Set before JUnitCore runs session, so any code in the session that reads this property
        // sees the server's address.
        System.setProperty("obmevio.server", server.baseUrl());
        System.out.println("server stand-in at " + server.baseUrl());
        Result result = new JUnitCore().run(UnityHost.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop();
        // System.exit ends the JVM even while app or server threads are still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device: Google Play services installed, and compatibility changes as for the app's target SDK.
        android.content.pm.PackageInfo gms = new android.content.pm.PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // ... and a messaging app that takes whatever is shared to it.
        ComponentName messaging = new ComponentName("com.android.messaging", "com.android.messaging.ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messaging);
        android.content.IntentFilter send = new android.content.IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messaging, send);
        // ... and a player app that opens videos.
        ComponentName player = new ComponentName("com.android.gallery3d", "com.android.gallery3d.app.MovieActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        android.content.IntentFilter videos = new android.content.IntentFilter(Intent.ACTION_VIEW, "video/*");
        videos.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, videos);
        // The first set lists changes to enable and the second lists changes to disable, so this
        // forces that one change off and leaves the others at their defaults.
        android.compat.Compatibility.setOverrides(new android.compat.Compatibility.ChangeConfig(
                java.util.Collections.<Long>emptySet(), java.util.Collections.singleton(269849258L)));
        // ... and one photo in the gallery (content://media/external/images/media/1) for the pickers.
        android.content.ContentValues photo = new android.content.ContentValues();
        photo.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "photo1.png");
        photo.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The PNG is written through the same resolver, so a picker that opens this address reads
        // a real image.
        Uri photoUri = app.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(photoUri)) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(0x33, 0x99, 0x33));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The launch intent names the activity's component explicitly, which launch needs in order
        // to load the class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launch);
        // Printed after the launcher activity is set up, before any input is read.
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without an echo and without
            // settling.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                run(line);
                // After each command a second of looper time, and about as much real time, passes,
                // so that posted work, network replies and new screens are handled before the next
                // line.
                settle(1000);
            } catch (Throwable e) {
                // A reflective call wraps the app's exception, so its cause is printed instead.
                // Any Throwable is caught, so one bad line never ends the loop.
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("error: " + cause);
            }
        }
    }

    private void run(String line) throws Exception {
        // The first word is the command and the rest is parsed by that command; a first word that
        // is no command is a call, e.g. "a.b.C.m x | y" calls the static C.m("x", "y").
        String[] parts = line.split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap": tap(rest); break;
            case "type": {
                // Only the first space separates the id from the text, so "type name two words"
                // sets "two words"; a view that is not an EditText raises ClassCastException,
                // which session prints.
                String[] words = rest.split(" ", 2);
                ((EditText) find(words[0])).setText(words.length > 1 ? words[1] : "");
                break;
            }
            case "select": {
                String[] words = rest.split(" ");
                View v = find(words[0]);
                int position = Integer.parseInt(words[1]);
                // A pager has no rows, so the position is used as the page index.
                if (v instanceof android.support.v4.view.ViewPager) {
                    ((android.support.v4.view.ViewPager) v).setCurrentItem(position);
                    break;
                }
                AdapterView<?> list = (AdapterView<?>) v;
                list.setSelection(position);
                // A spinner only changes its selection; other adapter views also get an item
                // click, as if the row had been tapped.
                if (!(v instanceof android.widget.Spinner)) {
                    list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
                }
                break;
            }
            case "back": back(); break;
            case "result": result(rest); break;
            case "push": push(rest); break;
            case "alarm": {
                android.app.AlarmManager manager = (android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
                ShadowAlarmManager alarms = shadowOf(manager);
                // "alarm a.b.R id=7 tag=x" sets one broadcast to a.b.R, due now, with int extra
                // id=7 and string extra tag="x"; request code 0 and FLAG_UPDATE_CURRENT update an
                // existing matching pending intent instead of making a new one.
                if (!rest.trim().isEmpty()) {
                    String[] words = rest.trim().split(" ");
                    Intent intent = withExtras(new Intent().setClassName(RuntimeEnvironment.getApplication(), words[0]), words, 1, true);
                    manager.set(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                            android.app.PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE));
                }
                // Copied first because a receiver that runs when an alarm fires can schedule or
                // cancel alarms and change the shadow's list. Each listed alarm is fired in turn.
                for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                    alarms.fireAlarm(alarm);
                }
                break;
            }
            case "new": {
                // "new b a.b.Box x | 3" builds an a.b.Box with a public two-argument constructor
                // and keeps it as b; the limit of three words keeps the spaces inside the
                // arguments.
                String[] words = rest.split(" ", 3);
                objects.put(words[0], invoke(Class.forName(words[1]), null, null, words.length > 2 ? words[2] : ""));
                break;
            }
            case "start": {
                String[] words = rest.split(" ");
                // All extras go in as strings. The intent is started from the front activity, and
                // system() picks it up during settle and launches it.
                front().startActivity(withExtras(new Intent().setClassName(RuntimeEnvironment.getApplication(), words[0]), words, 1, false));
                break;
            }
            case "js": {
                String[] words = rest.split(" ", 2);
                // The part before the last dot is the name the page's interface was added under,
                // and the part after it is the method: "js Bridge.send a | b" calls send("a", "b")
                // on the object added as Bridge.
                int dot = words[0].lastIndexOf('.');
                Object bridge = null;
                // Every root's shown WebView is asked, and a later root's answer replaces an
                // earlier one.
                for (View root : roots()) {
                    View web = webView(root);
                    if (web != null) bridge = shadowOf((android.webkit.WebView) web).getJavascriptInterface(words[0].substring(0, dot));
                }
                if (bridge == null) throw new IllegalArgumentException("no shown page has " + words[0].substring(0, dot));
                invoke(bridge.getClass(), bridge, words[0].substring(dot + 1), words.length > 1 ? words[1] : "");
                break;
            }
            case "log": {
                List<org.robolectric.shadows.ShadowLog.LogItem> logs = org.robolectric.shadows.ShadowLog.getLogs();
                for (org.robolectric.shadows.ShadowLog.LogItem item : logs.subList(logsShown, logs.size())) {
                    if (rest.trim().isEmpty() || rest.trim().equals(item.tag)) System.out.println("log " + item.tag + ": " + item.msg);
                }
                // The index moves to the end even when a tag filter hides lines, so hidden lines
                // are never printed by a later log.
                logsShown = logs.size();
                break;
            }
            case "wait": settle(Long.parseLong(rest.trim())); break;
            case "screen": screen(rest.trim()); break;
            default:
                // "obj = a.b.C.make x" keeps the returned object as obj; without "= " the line is
                // a call whose result is only printed.
                if (rest.startsWith("= ")) {
                    String[] words = rest.substring(2).split(" ", 2);
                    objects.put(parts[0], call(words[0], words.length > 1 ? words[1] : ""));
                } else call(parts[0], rest);
        }
    }

    /** A call by class (or object) and method name, as Unity's AndroidJavaClass.CallStatic makes it. */
    private Object call(String target, String rest) throws Exception {
        // The text before the last dot is first looked up as a kept name, so a kept name takes
        // precedence over a class of the same name; otherwise it must be a full class name, and
        // the method is called on a null receiver, as a static call.
        int dot = target.lastIndexOf('.');
        Object object = objects.get(target.substring(0, dot));
        Class<?> cls = object != null ? object.getClass() : Class.forName(target.substring(0, dot));
        Object result = invoke(cls, object, target.substring(dot + 1), rest);
        // A void method yields Void.TYPE from invoke, which suppresses the "=>" line; a non-void
        // method that returns null still prints "=> null".
        if (result != Void.TYPE) System.out.println("=> " + result);
        return result;
    }

    /** Calls the method (or, with no name, the constructor) whose parameter count fits the arguments. */
    private Object invoke(Class<?> cls, Object object, String name, String rest) throws Exception {
        // Arguments are split on " | " exactly, and the -1 limit keeps empty trailing parts, so "x
        // | " gives the two arguments "x" and "". An empty rest gives zero arguments.
        String[] args = rest.isEmpty() ? new String[0] : rest.split(" \\| ", -1);
        for (java.lang.reflect.Executable e : name == null ? cls.getConstructors() : cls.getMethods()) {
            // Overloads are told apart only by name and count; the first fitting public member in
            // reflection's unspecified order is used, and a conversion failure ends the search
            // instead of trying the next overload.
            if (name != null && !e.getName().equals(name) || e.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            Class<?>[] types = e.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                values[i] = convert(types[i], args[i]);
            }
            if (name == null) return ((java.lang.reflect.Constructor<?>) e).newInstance(values);
            Object result = ((Method) e).invoke(object, values);
            // Void.TYPE marks a void return, so callers can tell it from a method that returned
            // null.
            return ((Method) e).getReturnType() == void.class ? Void.TYPE : result;
        }
        throw new NoSuchMethodException((name == null ? "constructor" : name) + " with " + args.length + " arguments in " + cls.getName());
    }

    private Object convert(Class<?> type, String value) {
        // isAssignableFrom(Activity.class) holds for Activity and all its supertypes, such as
        // Context and Object, so these parameters receive the front activity and the text is
        // dropped; a parameter declared as Object never receives the string.
        if (type.isAssignableFrom(Activity.class)) return front();
        // Every interface except CharSequence becomes a proxy named by the argument text;
        // CharSequence is excluded so that text still arrives as a String.
        if (type.isInterface() && type != CharSequence.class) {
            // Unity's AndroidJavaProxy: the C# side is told of each call.
            return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                // Object's own methods are answered locally: equals by identity, hashCode by the
                // identity hash, and anything else, such as toString, with the argument text.
                if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : value;
                System.out.println("callback " + value + "." + method.getName() + (args == null ? "[]" : java.util.Arrays.stream(args)
                        .map(x -> x instanceof Intent ? "{" + describe((Intent) x) + "}" : String.valueOf(x)).collect(java.util.stream.Collectors.toList())));
                return null;
            });
        }
        // Text is trimmed before parsing because arguments split on " | " may keep spaces; bad
        // numbers throw NumberFormatException, while parseBoolean turns any text except "true", in
        // any case, into false.
        if (type == int.class || type == Integer.class) return Integer.parseInt(value.trim());
        if (type == long.class || type == Long.class) return Long.parseLong(value.trim());
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value.trim());
        if (type == float.class || type == Float.class) return Float.parseFloat(value.trim());
        if (type == double.class || type == Double.class) return Double.parseDouble(value.trim());
        // A comma list with no trimming: "a,b" gives {"a", "b"} and an empty argument gives an
        // empty array. Every other type receives the raw string.
        if (type == String[].class) return value.isEmpty() ? new String[0] : value.split(",");
        return value;
    }

    private void tap(String what) {
        View v = find(what);
        // Climbs from the found view to the first one that is clickable or has a click listener.
        // If a parent on the way is an AdapterView, the climb stops and the tap becomes a row
        // click for that child.
        while (v != null && !v.isClickable() && !v.hasOnClickListeners() && v.getParent() instanceof View) {
            View parent = (View) v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            v = parent;
        }
        // A Checkable is clicked even without a listener, so it toggles.
        if (v.hasOnClickListeners() || v instanceof Checkable) {
            v.performClick();
            return;
        }
        // Views that act on touches, such as the floating ball: a press and a release at the centre.
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // The centre in screen coordinates; both events go to the root, so normal touch routing
        // reaches the view, and the release comes 80 ms after the press so it reads as a short
        // press.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void back() {
        List<View> roots = roots();
        View top = null;
        // The key goes to the front window that takes focus (windows flagged not focusable never get it).
        for (int i = roots.size() - 1; i >= 0 && top == null; i--) {
            ViewGroup.LayoutParams lp = roots.get(i).getLayoutParams();
            if (!(lp instanceof android.view.WindowManager.LayoutParams)
                    || (((android.view.WindowManager.LayoutParams) lp).flags & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) top = roots.get(i);
        }
        Activity front = front();
        // Only a window other than the front activity's decor is handled here; if neither its
        // focused view nor the window handles the key, the key goes on to the activity as well.
        if (top != null && (front == null || top != front.getWindow().getDecorView())) {
            // An overlay or a dialog window in front: the key goes to its focused view.
            View target = top.findFocus() != null ? top.findFocus() : top;
            // The non-short-circuit | still sends the release after a handled press, so listeners
            // that act on ACTION_UP see it.
            boolean handled = target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                    | target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            if (handled) return;
        }
        if (front != null) {
            // The activity window's focused view (e.g. an overlay's key listener) gets the key before onBackPressed.
            View focus = front.getWindow().getDecorView().findFocus();
            if (focus != null && (focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                    | focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))) return;
            // Activity's own onKeyUp calls its own onBackPressed, which pops the fragment back stack first
            // (Robolectric's shadow only finishes); an activity that takes the keys itself (Unity's) never gets there.
            android.app.FragmentManager fragments = front.getFragmentManager();
            try {
                // Pops the fragment back stack only when the activity keeps Activity's own
                // onBackPressed and onKeyUp; with the state saved the pop is skipped, since
                // popping then throws IllegalStateException.
                if (front.getClass().getMethod("onBackPressed").getDeclaringClass() == Activity.class
                        && front.getClass().getMethod("onKeyUp", int.class, KeyEvent.class).getDeclaringClass() == Activity.class
                        && !fragments.isStateSaved() && fragments.popBackStackImmediate()) return;
            } catch (NoSuchMethodException e) {
                // Both are public methods of Activity, so getMethod always finds them.
                throw new IllegalStateException(e);
            }
            // Otherwise the activity receives the key pair itself and decides what back does.
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    private void result(String rest) {
        if (pendingIntent == null) {
            System.out.println("no outside screen waits for a result");
            return;
        }
        String[] words = rest.trim().split(" ");
        // Anything but OK, in any case, counts as CANCELED.
        int code = words[0].equalsIgnoreCase("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        Intent data = null;
        if (words.length > 1) {
            data = new Intent();
            data.setData(Uri.parse(words[1]));
            if (words.length > 2) {
                android.content.ClipData clip = android.content.ClipData.newRawUri("", Uri.parse(words[1]));
                for (int i = 2; i < words.length; i++) clip.addItem(new android.content.ClipData.Item(Uri.parse(words[i])));
                data.setClipData(clip);
            }
        }
        Intent request = pendingIntent;
        Activity parent = pendingParent;
        // Cleared before answering, so a screen that the app starts while handling this answer can
        // become the next pending one.
        pendingIntent = null;
        // System screens answer the way Android's do.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(request.getAction())) {
            // Every requested name gets the same grant or denial in the results extra, and the
            // code sent is RESULT_OK either way, because the outcome travels in the extras.
            String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            int[] results = new int[names.length];
            java.util.Arrays.fill(results, code == Activity.RESULT_OK ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (code == Activity.RESULT_OK) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            // A first refusal leaves the rationale to show; a second one is "don't ask again".
            else for (String n : names) shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(n, refused.add(n));
            data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            code = Activity.RESULT_OK;
        } else if (android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(request.getAction())) {
            // This answer only changes what canDrawOverlays reports; the chosen code and data are
            // passed on unchanged.
            org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(code == Activity.RESULT_OK);
        } else if (code == Activity.RESULT_OK && request.getComponent() != null
                && request.getComponent().getClassName().contains("MediaProjection")) {
            // The capture consent screen hands back a projection token.
            final android.os.Binder token = new android.os.Binder();
            // The proxy answers asBinder with the token and null for everything else;
            // attachInterface lets queryLocalInterface return it to code that reads the binder
            // from the extras.
            token.attachInterface((android.media.projection.IMediaProjection) java.lang.reflect.Proxy.newProxyInstance(
                    android.media.projection.IMediaProjection.class.getClassLoader(), new Class<?>[]{android.media.projection.IMediaProjection.class},
                    (proxy, method, args) -> method.getName().equals("asBinder") ? token : null), "android.media.projection.IMediaProjection");
            android.os.Bundle extras = new android.os.Bundle();
            extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
            data = new Intent().putExtras(extras);
        }
        // The parent's shadow matches the request intent against the starts it recorded for a
        // result and calls onActivityResult with that request code.
        shadowOf(parent).receiveResult(request, code, data);
    }

    private void push(String rest) throws Exception {
        // Limited to the app's package so resolveService finds the app's own handler for this
        // action; "push title=Hi body=x" becomes two string extras.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        startService(withExtras(intent, rest.trim().split(" "), 0, false));
    }

    /** Puts the key=value words from index from on as extras; with ints, whole numbers go in as int extras. */
    private static Intent withExtras(Intent intent, String[] words, int from, boolean ints) {
        // A word without "=" or starting with it, such as "x" or "=y", is skipped. With ints, "42"
        // and "-7" become ints; at most nine digits always fits an int, so "1234567890" stays a
        // string.
        for (int i = from; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq <= 0) continue;
            String key = words[i].substring(0, eq), value = words[i].substring(eq + 1);
            if (ints && value.matches("-?\\d{1,9}")) intent.putExtra(key, Integer.parseInt(value)); else intent.putExtra(key, value);
        }
        return intent;
    }

    // region the system's part: starting what the app starts, handing results back

    private void launch(Intent intent) throws Exception {
        // The intent must name a component whose class is on the classpath and extends Activity;
        // setup takes the activity through create, start, postCreate, resume and visible before it
        // is pushed together with its intent.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        stackIntents.add(intent);
        System.out.println("activity " + cls.getSimpleName() + " started");
    }

    private void startService(Intent intent) throws Exception {
        // An explicit component takes priority; otherwise the package manager picks the service
        // for the intent, and an intent that resolves to nothing is reported and ignored.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info != null ? info.serviceInfo.name : null;
        if (name == null) {
            System.out.println("no service for " + intent);
            return;
        }
        Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
        ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), cls);
        org.robolectric.android.controller.ServiceController<? extends Service> controller = services.get(component);
        // Only the first start creates the service; every start, including the first, delivers
        // onStartCommand with the new intent, flags 0 and start id 1.
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(component, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
        System.out.println("service " + cls.getSimpleName() + " started");
    }

    private void stopService(ComponentName component) {
        // Removed first, so stopping a component twice, or one never started, does nothing.
        org.robolectric.android.controller.ServiceController<? extends Service> controller = services.remove(component);
        if (controller != null) {
            controller.destroy();
            System.out.println("service " + component.getShortClassName() + " stopped");
        }
    }

    private Activity front() {
        // null until something is launched and after the last activity has finished.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets time pass: the main thread runs what is due and what the network threads hand back. */
    private void settle(long millis) throws Exception {
        // Time passes in 50 ms slices: wait 120 gives 120/50 = 2 slices, and wait 30 rounds to 0
        // and is raised to 1. Each slice advances the looper clock, runs system(), then sleeps 50
        // ms of real time so background threads can deliver.
        long steps = Math.max(1, millis / 50);
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            system();
            Thread.sleep(50);
        }
        // Runs whatever background threads posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void system() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Activities the app started.
        Intent next;
        // An implicit intent is resolved through the package manager. One that lands in the app's
        // own package is launched; anything else, including an intent no app handles, becomes the
        // pending outside screen.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = next.getComponent();
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(next, 0);
                if (info != null) component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
            boolean ours = component != null && component.getPackageName().equals(app.getPackageName());
            Activity parent = front();
            if (ours) {
                Intent copy = new Intent(next).setComponent(component);
                launch(copy);
                // The stack keeps the app's own intent, not the copy with the component filled in,
                // so that receiveResult can match it against what the app recorded.
                stackIntents.set(stackIntents.size() - 1, next);
            } else {
                System.out.println("outside screen: " + describe(next));
                pendingParent = parent;
                pendingIntent = next;
            }
        }
        // Services the app started.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            startService(next);
        }
        // Services the app stopped, or that stopped themselves.
        while ((next = shadowOf(app).getNextStoppedService()) != null) {
            // Stops are matched by component, so a stop for a service that is not running has no
            // effect.
            stopService(next.getComponent());
        }
        // The keys are copied because stopService removes entries during the loop.
        for (ComponentName component : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(component).get()).isStoppedBySelf()) stopService(component);
        }
        // Activities that finished hand their result to the one below.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) continue;
            ShadowActivity shadow = shadowOf(activity);
            Intent request = stackIntents.get(i);
            // The result code and intent are read later from the shadow, which still holds them
            // after destroy.
            stack.get(i).pause().stop().destroy();
            // As Android does after destroy: windows the activity leaked (a dialog still showing) are closed.
            for (View root : roots()) {
                android.content.Context c = root.getContext();
                while (c != activity && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
                if (c == activity && root != activity.getWindow().getDecorView()) activity.getWindowManager().removeViewImmediate(root);
            }
            stack.remove(i);
            stackIntents.remove(i);
            System.out.println("activity " + activity.getClass().getSimpleName() + " finished");
            // The bottom activity has no parent, so finishing it only empties the stack.
            if (i > 0) {
                Activity parent = stack.get(i - 1).get();
                try {
                    shadowOf(parent).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without a request code: no result to hand back
                }
                // Resumed after the result is delivered, as Android calls onActivityResult before
                // onResume.
                stack.get(i - 1).resume();
            }
        }
    }

    private static boolean hasOwnToString(Object value) {
        try {
            // True when a class other than Object declares toString; getMethod always finds the
            // public toString, and true is returned if that ever failed.
            return value.getClass().getMethod("toString").getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException e) {
            return true;
        }
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) s.append(' ').append(intent.getData());
        if (intent.getType() != null) s.append(" type=").append(intent.getType());
        if (intent.getComponent() != null) s.append(" to ").append(intent.getComponent().flattenToShortString());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                // Arrays print element by element, nested intents recurse inside braces, and a
                // Parcelable with only Object's toString is printed as JSON through Gson so that
                // its fields show.
                s.append(' ').append(key).append('=').append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value)
                        : value instanceof Intent ? "{" + describe((Intent) value) + "}"
                        : value instanceof android.os.Parcelable && !hasOwnToString(value) ? new com.google.gson.Gson().toJson(value) : value);
            }
        }
        return s.toString();
    }
    // endregion

    // region views

    @SuppressWarnings("unchecked")
    private static List<View> roots() {
        // Reads the hidden window list of WindowManagerGlobal, which holds each window's root
        // view, dialogs and overlays included; the copy means windows removed during a caller's
        // loop do not disturb the iteration. Any reflective failure becomes an
        // IllegalStateException.
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shown view with that id name, or with that text when quoted, front window first. */
    private View find(String what) {
        List<View> roots = roots();
        // The front window is the last entry, and the first match found there wins.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), what);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no shown view " + what);
    }

    private static View find(View v, String what) {
        // A view that is not shown hides its whole subtree. Children are searched from last to
        // first, which is topmost first in drawing order, and a match inside a child wins over the
        // group itself.
        if (!v.isShown()) return null;
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), what);
                if (found != null) return found;
            }
        }
        if (what.startsWith("\"")) {
            // Every quote mark is removed, so "\"OK\"" matches a TextView, a Button included,
            // whose text is exactly OK.
            String text = what.replace("\"", "");
            return v instanceof TextView && text.contentEquals(((TextView) v).getText()) ? v : null;
        }
        // Otherwise the id's resource entry name is compared; a view with no id, or with an id
        // that is not a resource, never matches.
        return what.equals(idName(v)) ? v : null;
    }

    private static View webView(View v) {
        // A WebView that is not shown gives null, and the search goes on with its siblings.
        if (v instanceof android.webkit.WebView) return v.isShown() ? v : null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = webView(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static String idName(View v) {
        // An id that is not a resource makes getResourceEntryName throw, and such views count as
        // having no id name.
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private void screen(String name) throws Exception {
        List<View> roots = roots();
        // The canvas is the bounding box of all windows' screen extents, at least 1x1 so that
        // createBitmap never gets a zero size.
        int width = 0, height = 0;
        for (View root : roots) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            width = Math.max(width, at[0] + root.getWidth());
            height = Math.max(height, at[1] + root.getHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        // Shown windows are drawn in list order, so later windows paint over earlier ones; each is
        // listed with its position and size before its texts.
        for (View root : roots) {
            if (!root.isShown()) continue;
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            System.out.println("[window " + root.getClass().getSimpleName() + " at " + at[0] + "," + at[1] + " " + root.getWidth() + "x" + root.getHeight() + "]");
            print(root, "  ");
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        // The notification shade.
        android.app.NotificationManager shade = (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Each active notification is printed with its title and text; a missing one prints as
        // null.
        for (android.service.notification.StatusBarNotification n : shade.getActiveNotifications()) {
            android.os.Bundle extras = n.getNotification().extras;
            System.out.println("[notification " + n.getId() + "] \"" + extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + "\" \"" + extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + "\"");
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // The file is written under target/screens in the working directory and replaces a file of
        // the same name; an unnamed drawing takes the next number.
        File file = new File(dir, (name.isEmpty() ? "screen" + (++screens) : name) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("drawn to " + file.getPath());
    }

    private static void print(View v, String indent) {
        if (!v.isShown()) return;
        String id = idName(v);
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty EditText shows its hint in parentheses, e.g. "(Email)", and a null hint
            // shows as "(null)".
            CharSequence text = t.getText().length() > 0 || !(v instanceof EditText) ? t.getText() : "(" + t.getHint() + ")";
            // A TextView is printed when it has text or an id; other views only when they have an
            // id and are clickable or adapter views.
            if (text != null && text.length() > 0 || id != null) {
                System.out.println(indent + (id != null ? "#" + id + " " : "") + "\"" + text + "\"");
            }
        } else if (v instanceof android.webkit.WebView) {
            System.out.println(indent + "(web page " + shadowOf((android.webkit.WebView) v).getLastLoadedUrl() + ")");
        } else if (id != null && (v.isClickable() || v instanceof AdapterView)) {
            System.out.println(indent + "#" + id + " (" + v.getClass().getSimpleName() + ")");
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            // Children keep the same indent, so each window's views print as a flat list in
            // drawing order.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
    // endregion
}
