package com.zenrorio.lfm.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.SearchManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.media3.session.MediaSessionService;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.zenrorio.lfm.BuildConfig;
import com.zenrorio.lfm.PlaybackService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import stubs.media.FakeMediaStore;
import stubs.net.WifiNetwork;

/**
 * The device: Robolectric creates the Application as a device does, then the launcher activity that the manifest
 * names is started, and typed commands drive the screen, one a line:
 * tap ID|TEXT, hold ID|TEXT, scroll ID, type ID|HINT TEXT, submit ID, search TEXT, back, menu ID|TITLE, deny,
 * pick FILE, texts, shot FILE.png, wait MS, quit. Permission prompts are answered as the user taps Allow (deny refuses
 * the next one). The app's data and the permissions allowed are kept in target/run/app/ between runs, as a device
 * keeps them. The main looper runs on its own thread, as on a device (the Application runs a nested loop on it), and
 * each command runs on that thread. The audio output plays in real time ({@link Speaker}); the search service gives
 * the manifest's searchable info ({@link Searchables}); the network is Wi-Fi, told to each callback registered
 * ({@link WifiNetwork}).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Speaker.class, Searchables.class, Tags.class, Samples.class, Mp4Writer.class, Bands.class, WifiNetwork.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Device {
    private static final File DATA = new File("target/run/app/data");
    private static final File PERMISSIONS = new File("target/run/app/permissions");
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
    private Application app;
    private Intent picking;
    private int startId;
    private boolean deny;

    @Test
    public void run() throws Exception {
        // The app's data folder (its databases, settings and files) is target/run/app/data, kept between runs as a
        // device keeps it: the folder that Robolectric makes for the run's app data points there before the
        // Application is created. The permissions that the user allowed are granted again.
        DATA.mkdirs();
        Files.createSymbolicLink(RuntimeEnvironment.getTempDirectory().getBasePath().resolve(BuildConfig.APPLICATION_ID + "-dataDir"),
                DATA.getAbsoluteFile().toPath());
        app = RuntimeEnvironment.getApplication();
        if (PERMISSIONS.isFile()) shadowOf(app).grantPermissions(Files.readAllLines(PERMISSIONS.toPath()).toArray(new String[0]));
        System.out.println("application: " + app.getClass().getName());
        // The storage has room, and the services that the app binds are there to bind, as a device creates them at
        // the first bind: the player and the downloader's own service.
        ShadowStatFs.registerStats(app.getCacheDir(), 100_000, 100_000, 100_000);
        // The shared storage is target/run/media (Music/, Movies/), and the media store holds what is in it. Its rows
        // are kept in target/run/media-store.db between runs, as a device keeps them: a file keeps its id.
        ShadowEnvironment.setExternalStorageDirectory(new File("target/run/media").getAbsoluteFile().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(new File("target/run/media").getAbsoluteFile().toPath());
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            System.out.println("media store: " + FakeMediaStore.install(new File("target/run/media-store.db")).scan() + " files in target/run/media");
            bindable(PlaybackService.class, new Intent(app, PlaybackService.class),
                    new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService.class.getName()));
            bindable(FileDownloadService.SeparateProcessService.class, new Intent(app, FileDownloadService.SeparateProcessService.class));
        });
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            System.out.println("the manifest names no launcher activity");
        } else {
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> start(launch));
            idle();
            InstrumentationRegistry.getInstrumentation().runOnMainSync(this::startPending);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("> ");
        System.out.flush();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("quit")) break;
            if (!line.isEmpty()) {
                if (line.startsWith("wait ")) {
                    waitFor(Long.parseLong(line.substring(5).trim()));
                } else {
                    String command = line;
                    InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
                        try {
                            command(command);
                        } catch (Throwable t) {
                            System.out.println("error: " + t);
                        }
                    });
                }
                idle();
                InstrumentationRegistry.getInstrumentation().runOnMainSync(this::startPending);
            }
            System.out.print("> ");
            System.out.flush();
        }
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (w[0]) {
            case "tap": {
                // A finger's tap goes to the view or to the nearest container that takes a click.
                View v = find(arg);
                if (v != null) v = clickable(v);
                // A row of a list without its own click (a popup menu's item, a dialog's choice) is picked as the list picks it.
                if (v != null && v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int at = list.getPositionForView(v);
                    System.out.println(list.performItemClick(v, at, list.getItemIdAtPosition(at)) ? "picked " + arg : "tapped " + arg + " (no item listener)");
                    break;
                }
                System.out.println(v == null ? "no view " + arg : (v.performClick() ? "tapped " + arg : "tapped " + arg + " (no click listener)"));
                break;
            }
            case "hold": {
                // A finger held on the view: the long press goes to it or to the nearest container that takes one.
                View v = find(arg);
                while (v != null && !v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                if (v == null || v.performLongClick()) {
                    System.out.println(v == null ? "no view " + arg : "held " + arg);
                    break;
                }
                // No long-click listener takes it: the finger goes down on the view's centre, stays past the long-press
                // time and lifts, through the window as touches, so that a list's own gesture (a row dragged and
                // dropped where it was) sees it.
                int[] at = new int[2];
                v.getLocationInWindow(at);
                float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
                long down = SystemClock.uptimeMillis();
                v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
                v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                System.out.println("held " + arg + " (as touches)");
                break;
            }
            case "scroll": {
                View v = find(arg);
                if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
                    // A finger's scroll first pulls the sheet the list sits in (if any) up to its full height.
                    for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
                        try {
                            BottomSheetBehavior.from((View) p).setState(BottomSheetBehavior.STATE_EXPANDED);
                            break;
                        } catch (IllegalArgumentException notTheSheet) {
                            // Its parent may be.
                        }
                    }
                    ((RecyclerView) v).smoothScrollToPosition(Math.max(0, ((RecyclerView) v).getAdapter().getItemCount() - 1));
                }
                System.out.println(v instanceof RecyclerView ? "scrolling " + arg + " to its end" : "no list " + arg);
                break;
            }
            case "type": {
                View v = find(w[1]);
                String text = w.length > 2 ? w[2] : "";
                if (v == null) {
                    // A field with neither id nor hint, as in a dialog: the first field of the topmost window.
                    List<View> roots = roots();
                    v = field(roots.get(roots.size() - 1));
                    System.out.print(v != null ? "no view " + w[1] + "; the window's field: " : "");
                }
                if (v instanceof SearchView) ((SearchView) v).setQuery(text, false);
                else if (v instanceof TextView) ((TextView) v).setText(text);
                System.out.println(v instanceof TextView || v instanceof SearchView ? "typed into " + w[1] : "no view " + w[1]);
                break;
            }
            case "submit": {
                View v = find(arg);
                if (v instanceof SearchView) ((SearchView) v).setQuery(((SearchView) v).getQuery(), true);
                else if (v instanceof TextView) ((TextView) v).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
                System.out.println(v == null ? "no view " + arg : "submitted " + arg);
                break;
            }
            case "back": {
                // The key goes to the topmost window, as on a device: an open dialog or popup takes it before the activity.
                List<View> roots = roots();
                if (roots.isEmpty()) break;
                View top = roots.get(roots.size() - 1);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            }
            case "menu": {
                if (activities.isEmpty()) break;
                Activity a = activities.peek().get();
                MenuBuilder menu = new MenuBuilder(a);
                a.onCreateOptionsMenu(menu);
                a.onPrepareOptionsMenu(menu);
                MenuItem item = menuItem(menu, arg);
                System.out.println(item == null ? "no menu item " + arg + "; items: " + titles(menu)
                        : (a.onOptionsItemSelected(item) ? "picked " + item.getTitle() : "not handled: " + item.getTitle()));
                break;
            }
            case "search": {
                // What the search view sends when a query is submitted: the search intent to the searchable activity.
                if (activities.isEmpty()) break;
                Activity a = activities.peek().get();
                a.startActivity(new Intent(Intent.ACTION_SEARCH).setComponent(a.getComponentName()).putExtra(SearchManager.QUERY, arg));
                System.out.println("searched " + arg);
                break;
            }
            case "pick": {
                // The user picks the file in the picker that the latest intent for a result opened (another app's):
                // the result goes back with the file's content address in the media store.
                if (picking == null || activities.isEmpty()) {
                    System.out.println("no intent waits for a result");
                    break;
                }
                File file = new File(arg).getAbsoluteFile();
                if (!file.isFile()) {
                    System.out.println("no file " + arg);
                    break;
                }
                Uri uri = mediaUri(file);
                shadowOf(activities.peek().get()).receiveResult(picking, Activity.RESULT_OK,
                        new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                picking = null;
                System.out.println("picked " + uri);
                break;
            }
            case "deny":
                deny = true;
                System.out.println("the next permission prompt is refused");
                break;
            case "texts":
                for (View root : roots()) print(root, "");
                break;
            case "shot": {
                List<View> roots = roots();
                View root = roots.get(roots.size() - 1);
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + arg);
                break;
            }
            default:
                System.out.println("commands: tap ID|TEXT, hold ID|TEXT, scroll ID, type ID|HINT TEXT, submit ID, search TEXT, back, menu ID|TITLE, deny, pick FILE, texts, shot FILE.png, wait MS, quit");
        }
    }

    private void waitFor(long ms) throws InterruptedException {
        for (long left = ms; left > 0; left -= 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            InstrumentationRegistry.getInstrumentation().runOnMainSync(this::startPending);
        }
        System.out.println("waited " + ms + " ms");
    }

    private void start(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        try {
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            // The started activity's window shows and has the focus, as on a device (a search view's suggestions drop down).
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
            c.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
            activities.push(c);
            System.out.println("started " + cls.getSimpleName());
        } catch (ClassNotFoundException e) {
            System.out.println("activity " + name + " is not in the build yet");
        } catch (RuntimeException e) {
            System.out.println("activity " + name + " failed to start:");
            e.printStackTrace(System.out);
        }
    }

    /** True when the intent goes to the activity on top and its launch mode keeps one instance there. */
    private boolean singleTopOn(Intent next) {
        Activity top = activities.peek().get();
        if (!top.getComponentName().equals(next.getComponent())) return false;
        try {
            return app.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_MULTIPLE;
        } catch (Exception e) {
            return false;
        }
    }

    /** The service, created at its first start or bind; the activity manager lists it running, as a device does. */
    private ServiceController<? extends Service> service(Class<? extends Service> cls) {
        return services.computeIfAbsent(cls.getName(), name -> {
            System.out.println("created " + cls.getSimpleName());
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, cls);
            running.add(info);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
            return Robolectric.buildService(cls).create();
        });
    }

    private void bindable(Class<? extends Service> cls, Intent... binds) {
        ServiceController<? extends Service> c = service(cls);
        for (Intent bind : binds) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, cls), c.get().onBind(bind));
        }
    }

    /** Closes the activities that finished themselves, then starts the services and activities the app asked for. */
    private void startPending() {
        for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> c = it.next();
            if (c.get().isFinishing()) {
                it.remove();
                c.pause().stop().destroy();
                System.out.println("closed " + c.get().getClass().getSimpleName());
            }
        }
        // The latest intent for a result to another app (a picker) waits for pick.
        for (ShadowActivity.IntentForResult r; !activities.isEmpty() && (r = shadowOf(activities.peek().get()).getNextStartedActivityForResult()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction())
                    && (r.intent.getComponent() == null || !r.intent.getComponent().getPackageName().equals(app.getPackageName()))) picking = r.intent;
        }
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()) && !activities.isEmpty()) answer(next);
            else if (next.getComponent() != null && !activities.isEmpty() && singleTopOn(next)) activities.peek().newIntent(next);
            else if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) start(next);
            else System.out.println("intent to another app: " + next);
        }
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                service(cls).withIntent(next).startCommand(0, ++startId);
                System.out.println("started " + cls.getSimpleName());
            } catch (Exception e) {
                System.out.println("service " + next + " failed to start: " + e);
            }
        }
    }

    /** Answers a permission prompt as the device's user does: Allow (granted to the app), or Deny once after deny. */
    private void answer(Intent prompt) {
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        if (deny) Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        else {
            shadowOf(app).grantPermissions(names);
            try {
                Files.write(PERMISSIONS.toPath(), Arrays.asList(names), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.out.println("permissions not kept: " + e);
            }
        }
        System.out.println((deny ? "denied " : "allowed ") + String.join(", ", names));
        deny = false;
        // The prompt is an activity of its own over the app's: the activity on top is paused while it shows, gets the
        // answer, then is resumed.
        ActivityController<? extends Activity> top = activities.peek();
        boolean resumed = top.get().isResumed();
        if (resumed) top.pause();
        shadowOf(top.get()).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        if (resumed) top.resume();
    }

    /** The file's row in the media store (images for an image, else downloads), added as the scanner adds it. */
    private Uri mediaUri(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        Uri table = type != null && type.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        try (Cursor c = app.getContentResolver().query(table, new String[] {"_id"}, "_data = ?", new String[] {file.getPath()}, null)) {
            if (c.moveToFirst()) return ContentUris.withAppendedId(table, c.getLong(0));
        }
        ContentValues row = new ContentValues();
        row.put("_display_name", file.getName());
        row.put("_data", file.getPath());
        return app.getContentResolver().insert(table, row);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shown windows, bottom to top as on a device: the activities in the order they were started, each one's own
     * window under the dialogs and popups it shows, whenever they were added. The windows left by a destroyed activity
     * (its dialogs) go with it, as a device closes them.
     */
    @SuppressWarnings("unchecked")
    private List<View> roots() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> out = new ArrayList<>();
        for (View v : new ArrayList<>((List<View>) views.get(instance))) {
            Activity owner = owner(v.getContext());
            if (owner != null && owner.isDestroyed()) owner.getWindowManager().removeViewImmediate(v);
            else if (v.isShown()) out.add(v);
        }
        out.sort(Comparator.comparingInt(this::layer));
        return out;
    }

    /** The window's layer: its activity's place in the stack, the activity's own window under its others; a window of no activity on top. */
    private int layer(View root) {
        int i = activities.size();
        for (ActivityController<? extends Activity> c : activities) {
            i--;
            if (root == c.get().getWindow().peekDecorView()) return 2 * i;
            if (owner(root.getContext()) == c.get()) return 2 * i + 1;
        }
        return 2 * activities.size();
    }

    /** The activity that a dialog's or popup's context wraps. */
    private static Activity owner(Context c) {
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** The topmost shown view whose id name (the app's, else the platform's) or text is {@code key}. */
    private View find(String key) throws Exception {
        List<View> roots = roots();
        int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
        int platform = app.getResources().getIdentifier(key, "id", "android");
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = id != 0 ? byId(roots.get(i), id) : null;
            if (v == null && platform != 0) v = byId(roots.get(i), platform);
            if (v == null) v = byText(roots.get(i), key);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    /** Shown and on the screen, where a finger reaches it: a pager's pages beside the current one are laid out off it. */
    private static boolean onScreen(View v) {
        return v.isShown() && v.getGlobalVisibleRect(new Rect());
    }

    /** The first shown view with that id: a hidden one earlier in the tree (another bar's control) does not hide it. */
    private static View byId(View v, int id) {
        if (!onScreen(v)) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byId(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View byText(View v, String text) {
        if (!onScreen(v)) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return clickable(v);
        if (v instanceof EditText && ((EditText) v).getHint() != null && text.contentEquals(((EditText) v).getHint())) return v;
        if (v.getContentDescription() != null && text.contentEquals(v.getContentDescription())) return clickable(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View field(View v) {
        if (v instanceof EditText && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = field(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static View clickable(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable() || p.getParent() instanceof AdapterView) return p;
        }
        return v;
    }

    private void print(View v, String indent) {
        if (!v.isShown()) return;
        String id = v.getId() != View.NO_ID && (v.getId() >>> 24) != 0 ? idName(v.getId()) : null;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + (id != null ? "[" + id + "] " : "") + ((TextView) v).getText());
        } else if (id != null && v.isClickable()) {
            System.out.println(indent + "[" + id + "]" + (v.getContentDescription() != null ? " " + v.getContentDescription() : ""));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    private String idName(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    private MenuItem menuItem(Menu menu, String key) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (key.contentEquals(String.valueOf(item.getTitle())) || key.equals(idName(item.getItemId()))) return item;
        }
        return null;
    }

    private static String titles(Menu menu) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) out.add(String.valueOf(menu.getItem(i).getTitle()));
        return String.join(", ", out);
    }
}
