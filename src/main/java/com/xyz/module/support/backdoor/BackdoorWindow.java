/*
 * Shows, for each target view, an overlay popup along the bottom of the screen that lists text
 * messages newest first, with a time stamp each, and copies a message on long press. Static maps
 * keyed by target hold each target's window, display listeners and queued messages. sendMessage
 * queues text until show creates the window, which then replays the queue; after that each message
 * travels as a local broadcast tagged with the target's identity hash, and every window's receiver
 * keeps only its own. log goes to whichever target was used last, and destroy unregisters the
 * receiver, drops the window and clears the queue.
 */
package com.xyz.module.support.backdoor;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xyz.base.app.adapter.StateHolder;
import com.xyz.base.utils.L;
import com.xyz.module.support.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("ValidFragment")
public class BackdoorWindow extends PopupWindow {

    /**
     * One action for sender and all receivers; the broadcasts go through LocalBroadcastManager, so
     * they stay inside the app's process.
     */
    private static final String ACTION_BACKDOOR = "com.callara.vlive.BACKDOOR";

    private RecyclerView recyclerView;

    private Adapter adapter;
    private BackdoorTarget target;

    public interface DisplayListener {
        void onShow();

        void onHide();
    }

    public interface BackdoorTarget {
        View getView();

    }


    /**
     * At most one window per target: show adds it, and only destroy removes it, so hide leaves it
     * here.
     */
    private static Map<BackdoorTarget, BackdoorWindow> windowMap = new ConcurrentHashMap<>();
    /**
     * Lists are created on demand by addListener, and its contains check keeps a listener from
     * being added twice to the same target.
     */
    private static Map<BackdoorTarget, List<DisplayListener>> listenerMap = new ConcurrentHashMap<>();
    // Messages sent to a target before its window has been created
    private static Map<BackdoorTarget, Queue<String>> pendingMessages = new ConcurrentHashMap<>();

    /**
     * Target used by log(); show and sendMessage set it, and destroy clears it.
     */
    private static BackdoorTarget currentTarget;

    public static void addListener(BackdoorTarget target, DisplayListener listener) {
        List<DisplayListener> listeners = listenerMap.get(target);
        if (listeners == null) {
            listeners = new ArrayList<>();
            listenerMap.put(target, listeners);
        }
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public static void addListenerToAll(DisplayListener listener) {
        // Only targets that already have a window get the listener; targets shown later do not.
        for (BackdoorTarget key : windowMap.keySet()) {
            addListener(key, listener);
        }
    }

    public static void removeListener(DisplayListener listener) {
        // Removes the listener from every target's list; as addListener skips duplicates, one
        // remove per list is enough.
        for (BackdoorTarget key : listenerMap.keySet()) {
            List<DisplayListener> listeners = listenerMap.get(key);
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Created only from show. Full screen width and a third of the height, e.g. 1920 px tall
     * gives 640. Not focusable, so key input stays with the views below.
     */
    private BackdoorWindow(Context context, BackdoorTarget target) {
        super(context);
        this.target = target;
        setFocusable(false);
        setWidth(context.getResources().getDisplayMetrics().widthPixels);
        setHeight(context.getResources().getDisplayMetrics().heightPixels / 3);
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(false);

        initView(context);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BACKDOOR);
        // Every window registers for the same action; the receiver keeps only broadcasts
        // addressed to its own target. destroy unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    private void initView(Context ctx) {
        LinearLayout contentView = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.layout_backdoor_window, null, false);
        setContentView(contentView);
        recyclerView = contentView.findViewById(R.id.rcv_msg_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
    }

    public static void show(BackdoorTarget target, boolean focusNow) {
        // Runs on the main thread 16 ms later, even when called from the main thread, so the
        // window does not exist yet when show returns.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (windowMap.get(target) == null) {
                BackdoorWindow backdoorWindow = new BackdoorWindow(target.getView().getContext(), target);
                // The window goes into the map before the queue is drained, so each replayed
                // sendMessage finds it and broadcasts instead of queueing the message again.
                windowMap.put(target, backdoorWindow);
                Queue<String> messageQueue = pendingMessages.get(target);
                if (messageQueue != null) {
                    String msg = messageQueue.poll();
                    while (msg != null) {
                        sendMessage(target, msg);
                        msg = messageQueue.poll();
                    }
                }
            }
            // With focusNow false the window is created and the queue replayed, but it is not
            // displayed; the listeners' onShow and currentTarget are still updated below.
            if (focusNow)
                windowMap.get(target).showAtLocation(target.getView(), Gravity.BOTTOM | Gravity.END, 0, 0);
            List<DisplayListener> listeners = listenerMap.get(target);
            if (listeners != null) {
                for (DisplayListener listener : listeners) {
                    listener.onShow();
                }
            }
            currentTarget = target;
        }, 16);
    }

    public static boolean isAnyShowing() {
        for (BackdoorTarget key : windowMap.keySet()) {
            // True as soon as one window is visible; hidden windows remain in the map and are
            // skipped.
            if (windowMap.get(key).isShowing())
                return true;
        }
        return false;
    }

    public static boolean isTargetShowing(BackdoorTarget target) {
        return windowMap.get(target) != null && windowMap.get(target).isShowing();
    }

    /**
     * Does nothing without a window. The window stays in windowMap, so a later show reuses it
     * with its messages.
     */
    public static void hide(BackdoorTarget target) {
        BackdoorWindow window = windowMap.get(target);
        if (window != null) {
            window.dismiss();
            List<DisplayListener> listeners = listenerMap.get(target);
            if (listeners != null) {
                for (DisplayListener listener : listeners) {
                    listener.onHide();
                }
            }
        }
    }

    private void appendMessage(String msg) {
        // Inserting at index 0 puts the newest message on top, and scrolling to 0 keeps it in
        // view.
        adapter.messages.add(0, new Message(msg, System.currentTimeMillis()));
        adapter.notifyItemInserted(0);
        recyclerView.scrollToPosition(0);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_BACKDOOR.equals(intent.getAction())) {
                // A broadcast without a "target" extra is accepted by every window; one with the
                // extra is kept only when it equals System.identityHashCode of this window's
                // target.
                if (intent.hasExtra("target")
                        && intent.getIntExtra("target", 0) != System.identityHashCode(target)) {
                    return;
                }
                String msg = intent.getStringExtra("msg");
                L.s("msg: %s", msg);
                appendMessage(msg);
            }
        }
    };


    private void unregisterReceiver() {
        // LocalBroadcastManager.getInstance keeps one manager per application, so this context
        // reaches the same manager the constructor registered with.
        LocalBroadcastManager.getInstance(getContentView().getContext()).unregisterReceiver(receiver);
    }

    public static void destroy(BackdoorTarget target) {
        // Removing the window first makes any later sendMessage for this target queue again
        // instead of broadcasting.
        BackdoorWindow window = windowMap.remove(target);
        if (window != null) {
            window.unregisterReceiver();
            window.dismiss();
        }
        // The queue is emptied but its entry stays in pendingMessages, so later messages reuse it.
        Queue<String> messageQueue = pendingMessages.get(target);
        if (messageQueue != null) {
            messageQueue.clear();
        }
        // Cleared whichever target is destroyed, so log drops messages until show or sendMessage
        // sets a target again.
        currentTarget = null;
    }

    /**
     * A null target drops the message. Without a window, messages queue in order for show to
     * replay.
     */
    public static void sendMessage(BackdoorTarget target, String msg) {
        if (target == null) return;
        currentTarget = target;
        // Messages sent between a show call and its delayed run land in this queue and are
        // replayed when the window is created.
        if (windowMap.get(target) == null) {
            Queue<String> messageQueue = pendingMessages.get(target);
            if (messageQueue == null) {
                messageQueue = new LinkedList<>();
                pendingMessages.put(target, messageQueue);
            }
            messageQueue.add(msg);
        } else {
            // LocalBroadcastManager.sendBroadcast delivers on the main thread after a post, so
            // appendMessage and the adapter are only touched on the main thread, and the message
            // appears after this call returns.
            LocalBroadcastManager.getInstance(target.getView().getContext())
                    .sendBroadcast(new Intent(ACTION_BACKDOOR).putExtra("msg", msg)
                            .putExtra("target", System.identityHashCode(target)));
        }
    }

    public static void sendFormatted(BackdoorTarget target, String fmt, Object... args) {
        // A format that does not match args throws before anything is sent or queued.
        sendMessage(target, String.format(Locale.getDefault(), fmt, args));
    }

    public static void log(String msg) {
        // With currentTarget null, sendMessage returns at once and the message is lost.
        sendMessage(currentTarget, msg);
    }

    private class Message {
        Message(String msg, long millis) {
            this.text = msg;
            this.timeMillis = millis;
        }

        private String text;
        private long timeMillis;
    }

    private class Adapter extends RecyclerView.Adapter<StateHolder<Message>> {
        /**
         * Index 0 is the newest message; appendMessage is the only code that adds to this list.
         */
        List<Message> messages = new ArrayList<>();

        @Override
        public void onBindViewHolder(@NonNull StateHolder<Message> holder, int position) {
            holder.bind(messages.get(position), position, getItemCount());
        }

        @Override
        @NonNull
        public StateHolder<Message> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new StateHolder<Message>(parent, R.layout.item_backdoor_list) {
                private TextView messageView;
                private TextView timeView;

                {
                    messageView = itemView.findViewById(R.id.tv_msg);
                    timeView = itemView.findViewById(R.id.tv_time);
                }

                @Override
                public void bindItem(Message item, int position) {
                    messageView.setText(item.text);
                    // The listener copies the text the view shows at the time of the long press,
                    // which is the text of the message bound last.
                    messageView.setOnLongClickListener(longClickListener);
                    Date date = new Date(item.timeMillis);
                    // The pattern prints a time such as 14:05:09.123 in square brackets, in the
                    // device's default locale.
                    String formattedTime = new SimpleDateFormat("[HH:mm:ss.SSS]", Locale.getDefault()).format(date);
                    timeView.setText(formattedTime);
                }

                private View.OnLongClickListener longClickListener = v -> {
                    ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    String msg = messageView.getText().toString();
                    if (clipboardManager != null) {
                        clipboardManager.setText(msg);
                    }
                    Toast.makeText(messageView.getContext(), "已复制: " + msg, Toast.LENGTH_SHORT).show();
                    // Returning false leaves the long click unconsumed after copying.
                    return false;
                };
            };
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }

    public static void toggle(BackdoorTarget target) {
        // When a window exists but is hidden, show reuses it with its messages rather than
        // building a new one.
        if (isTargetShowing(target)) {
            hide(target);
        } else {
            show(target, true);
        }
    }
}
