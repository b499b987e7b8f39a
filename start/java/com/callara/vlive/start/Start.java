/*
 * The README's start: runs the app as a person would use it, with Robolectric as its host.
 * It starts the backend stand-in (stubs/java/stub/backend) on this machine, creates the application
 * from the manifest (App, its content providers and its whole onCreate), opens the launcher screen,
 * presses the keys it is given (on the command line, or typed in, one or more names a line), and after
 * each step prints what the screen shows (visible texts, the focused view) and saves a picture of it
 * as target/start/step-NN.png. It is not a test and doesn't run with the tests.
 *
 * Keys are KeyEvent names without KEYCODE_: DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER,
 * ENTER, BACK, MENU, 0..9, ...; "wait" lets the app work for 2 s more. With -Dstart.aaa=true the device also
 * has the launcher program's AAA service (its stand-in, stubs/java/com/callara/launcher/aaaservice).
 * -Dstart.mic names the WAV file its microphone hears, -Dstart.probe the speech probe's address.
 */
package com.callara.vlive.start;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.callara.launcher.aaaservice.AAAService;
import com.xyz.aaaservice.service.IAAAService;

import static org.robolectric.Shadows.shadowOf;

@RunWith(Start.HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
// ARouter finds its route tables by listing dex files, which the JVM has none of: ShadowDexFile lists them
// from the class path
@Config(application = com.callara.vlive.app.App.class, qualifiers = "w960dp-h540dp-land-television-mdpi",
        shadows = ShadowDexFile.class)
public class Start {

    /** Robolectric, but with the manifest's content providers created before App.onCreate, as on Android. */
    public static class HostRunner extends RobolectricTestRunner {
        public HostRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrapped) throws Throwable {
            Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
            environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
            super.beforeTest(sandbox, method, bootstrapped);
        }
    }

    public static void main(String[] args) throws Exception {
        File data = new File(System.getProperty("start.data", "stubs/backend"));
        stub.backend.BackendServer backend = stub.backend.BackendServer.start(data, 0);
        System.setProperty("start.backend", "http://127.0.0.1:" + backend.getPort() + "/");
        System.setProperty("start.keys", String.join(" ", args));
        System.out.println("backend stand-in: " + System.getProperty("start.backend") + " (data " + data.getAbsolutePath() + ")");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        backend.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final List<Activity> stack = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int step;
    private ShadowMediaPlayer lastPlayer;
    private Toast lastToast;

    @Test
    public void run() throws Exception {
        // what a device has before the app starts: an id, and the settings that point the app's servers
        // (persist.sys.<name of a *_base_url list>), the DNS-over-HTTPS servers, the proxy daemon's relay, the
        // speech probe and the YouTube parser at the backend stand-in on this machine
        String backend = System.getProperty("start.backend");
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0123456789abcdef");
        for (Field field : com.callara.vlive.R.array.class.getFields()) {
            if (field.getName().endsWith("_base_url")) SystemProperties.set("persist.sys." + field.getName(), backend);
        }
        SystemProperties.set("persist.sys.tvbus_auth_base_url", backend + "tvbus/auth");
        SystemProperties.set("persist.sys.tvbus_mkbroker_base_url", backend + "tvbus/mkbroker");
        SystemProperties.set("persist.sys.doh_cloudflare_url", backend + "dns-query");
        SystemProperties.set("persist.sys.doh_google_url", backend + "resolve");
        SystemProperties.set("persist.sys.udp_ip", "127.0.0.1");
        SystemProperties.set("persist.sys.udp_port", String.valueOf(URI.create(backend).getPort()));
        SystemProperties.set("persist.sys.google_probe_url", URI.create(backend).resolve(System.getProperty("start.probe", "generate_204")).toString());
        SystemProperties.set("persist.sys.findyoutube_url", backend + "parse.php");
        // the device's media stack: a source that answers plays, one that doesn't ends in the player's error
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (answers(source)) return new ShadowMediaPlayer.MediaInfo(3600000, 0);
            ShadowMediaPlayer failed = lastPlayer;
            new Handler(Looper.getMainLooper()).post(() -> failed.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
            return new ShadowMediaPlayer.MediaInfo(0, -1);
        });
        // the device's microphone: each recording hears the sound of a WAV file (-Dstart.mic, by default a tone
        // of the data folder), in the recording's own format, then silence, each read as the audio comes
        File data = new File(System.getProperty("start.data", "stubs/backend"));
        File sound = new File(System.getProperty("start.mic", new File(data, "media/tone-440.wav").getPath()));
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> mics = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> mics.computeIfAbsent(record, r -> microphone(sound, r)));
        Map<Service, Intent> bindable = bindableServices();
        Application app = RuntimeEnvironment.getApplication();
        for (Map.Entry<Service, Intent> service : bindable.entrySet()) {
            services.put(service.getKey().getClass().getName(), ServiceController.of(service.getKey(), service.getValue()).create());
        }
        // as a launcher opens the app
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show("start");

        String given = System.getProperty("start.keys", "").trim();
        if (!given.isEmpty()) {
            for (String key : given.split("\\s+")) if (!stack.isEmpty()) press(key);
            return;
        }
        System.out.println("Type key names (e.g. DPAD_DOWN ENTER BACK), 'wait', or 'quit':");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !stack.isEmpty() && (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            for (String key : line.trim().split("\\s+")) if (!key.isEmpty() && !stack.isEmpty()) press(key);
        }
    }

    /** What a microphone hears: the WAV file's audio at the recording's rate and channels in 16 bits, then silence. */
    private static ShadowAudioRecord.AudioRecordSource microphone(File sound, AudioRecord record) {
        short[] pcm;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new AudioFormat(record.getSampleRate(), 16,
                record.getChannelCount(), true, false), AudioSystem.getAudioInputStream(sound))) {
            ByteBuffer bytes = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            pcm = new short[bytes.remaining() / 2];
            bytes.asShortBuffer().get(pcm);
        } catch (Exception e) {
            throw new IllegalStateException("microphone sound " + sound, e);
        }
        return new ShadowAudioRecord.AudioRecordSource() {
            int heard;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, heard++) data[offset + i] = heard < pcm.length ? pcm[heard] : 0;
                if (blocking) LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(size) / (record.getSampleRate() * record.getChannelCount()));
                return size;
            }
        };
    }

    /**
     * Robolectric runs no service: the host makes one of each service of the manifest and hands its
     * binder to whoever binds it, as Android does; they are created once the application is there.
     */
    private static Map<Service, Intent> bindableServices() throws Exception {
        String pkg = com.callara.vlive.R.class.getPackage().getName();
        // the application isn't there yet, so the manifest (the one the build hands Robolectric) is read here
        Properties build = new Properties();
        try (InputStream in = Start.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            build.load(in);
        }
        NodeList infos = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(build.getProperty("android_merged_manifest"))).getElementsByTagName("service");
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Method register = ShadowInstrumentation.class.getDeclaredMethod(
                "setComponentNameAndServiceForBindServiceForIntent", Intent.class, ComponentName.class, IBinder.class);
        register.setAccessible(true);
        Map<Service, Intent> services = new LinkedHashMap<>();
        for (int i = 0; i < infos.getLength(); i++) {
            String cls = ((Element) infos.item(i)).getAttribute("android:name");
            ComponentName name = new ComponentName(pkg, cls);
            Intent intent = new Intent().setComponent(name);
            Service service = Class.forName(cls).asSubclass(Service.class).getDeclaredConstructor().newInstance();
            register.invoke(instrumentation, intent, name, service.onBind(intent));
            services.put(service, intent);
        }
        if (Boolean.getBoolean("start.aaa")) {
            // the launcher program, installed with its AAA service (the stand-in), which the app binds
            PackageInfo launcher = new PackageInfo();
            launcher.packageName = "com.callara.launcher.aaaservice";
            new ShadowPackageManager().installPackage(launcher); // (its package list is the device's, there before the app)
            Intent aaa = new Intent(IAAAService.class.getName()).setPackage(launcher.packageName);
            register.invoke(instrumentation, aaa, new ComponentName(launcher.packageName, AAAService.class.getName()), new AAAService().onBind(aaa));
        }
        return services;
    }

    private void open(Intent intent) throws Exception {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) stack.forEach(Activity::finish);
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        setTop(intent.getComponent());
        // the screen on top pauses before the new one starts; the screens the new one covers stop after it
        if (!stack.isEmpty() && stack.get(stack.size() - 1).isResumed()) controllers.get(stack.get(stack.size() - 1)).pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        if (covers(controller.get())) stack.forEach(a -> controllers.get(a).stop());
        controllers.put(controller.get(), controller);
        stack.add(controller.get());
    }

    /** Whether a screen hides the ones under it, as Android decides: its window is neither translucent nor floating. */
    private static boolean covers(Activity activity) {
        return !ActivityInfo.isTranslucentOrFloating(activity.getWindow().getWindowStyle());
    }

    /** The system's task list, which the app asks whether its screen is on top. */
    private static void setTop(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /** Whether a player's source answers (the stand-ins serve every playable one over HTTP or as a file). */
    private static boolean answers(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            URLConnection connection = new URL((String) field.get(source)).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.getInputStream().close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void press(String name) throws Exception {
        if (name.equalsIgnoreCase("wait")) {
            settle(2000);
            show(name);
            return;
        }
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            System.out.println("unknown key: " + name);
            return;
        }
        // through the window's ViewRootImpl, as input arrives on a device: it leaves touch mode and
        // moves the focus on D-pad keys that no view takes
        View top = topWindow();
        ViewRootImpl root = top.getViewRootImpl();
        if (!top.hasWindowFocus()) {
            root.windowFocusChanged(true);
            ShadowLooper.idleMainLooper();
        }
        long now = SystemClock.uptimeMillis();
        root.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        ShadowLooper.idleMainLooper();
        root.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        show(name);
    }

    /** Runs the main looper with the clock kept at real time, then follows started and finished activities. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!stack.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            Application app = RuntimeEnvironment.getApplication();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // the one instance of each service
                if (next.getComponent() != null && services.containsKey(next.getComponent().getClassName())) {
                    services.get(next.getComponent().getClassName()).withIntent(next).startCommand(0, 1);
                }
            }
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    // a user who grants what the app asks for
                    String[] names = next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    shadowOf(app).grantPermissions(names);
                    Intent granted = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]);
                    for (Activity a : stack) shadowOf(a).receiveResult(next, Activity.RESULT_OK, granted); // the asker's answers
                } else if (next.getComponent() != null) open(next);
            }
            // what finishes pauses, the screens that come back into sight restart and the top one resumes, then
            // what finished stops and is destroyed (its windows go); when the last screen finishes, the app closes
            List<ActivityController<? extends Activity>> finished = new ArrayList<>();
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).isFinishing()) finished.add(controllers.remove(stack.remove(i)));
            }
            for (ActivityController<? extends Activity> gone : finished) if (gone.get().isResumed()) gone.pause();
            if (stack.isEmpty()) {
                System.out.println("== the app has closed: its last screen finished");
            } else {
                Activity top = stack.get(stack.size() - 1);
                setTop(top.getComponentName());
                if (!top.isResumed()) {
                    for (int i = stack.size() - 1; i >= 0; i--) {
                        controllers.get(stack.get(i)).restart();
                        if (covers(stack.get(i))) break;
                    }
                    controllers.get(top).resume();
                }
            }
            for (ActivityController<? extends Activity> gone : finished) gone.stop().destroy();
        }
    }

    private View topWindow() {
        // the topmost window that can take focus, as Android routes keys
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        String[] names = wm.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View root = wm.getRootView(names[i]);
            if (root != null && root.isShown()
                    && (((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return root;
        }
        return stack.get(stack.size() - 1).getWindow().getDecorView();
    }

    private void show(String what) throws Exception {
        settle(1500);
        if (stack.isEmpty()) return;
        Activity top = stack.get(stack.size() - 1);
        System.out.println("== step " + step + " (" + what + "): " + top.getClass().getSimpleName());
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        List<View> roots = new ArrayList<>();
        for (String n : wm.getViewRootNames()) {
            View root = wm.getRootView(n);
            if (root != null && root.isShown()) roots.add(root);
        }
        View decor = top.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.BLACK);
        for (View root : roots) {
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            System.out.println("  texts: " + texts);
            View focus = root.findFocus();
            if (focus != null) System.out.println("  focus: " + describe(focus));
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        if (lastPlayer != null) System.out.println("  player: " + lastPlayer.getState());
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            List<String> texts = new ArrayList<>();
            if (toast.getView() != null) collectAllTexts(toast.getView(), texts);
            else texts.add(ShadowToast.getTextOfLatestToast());
            System.out.println("  toast: " + texts);
            lastToast = toast;
        }
        File dir = new File("target/start");
        dir.mkdirs();
        File file = new File(dir, String.format("step-%02d.png", step++));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file.getPath());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.isShown()) collectAllTexts(view, texts);
    }

    private static void collectAllTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectAllTexts(group.getChildAt(i), texts);
        }
    }

    private static String describe(View view) {
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        return view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text;
    }
}
