/*
 * Stands in for the Android system with a loop the tests drive. One Service instance per class
 * lives in services, bindService calls get those instances' binders, and AsyncTasks run on one
 * background thread. run keeps draining that thread, idling the main looper and delivering queued
 * startService intents until a round finds nothing left. Tests call it after each action, so every
 * broadcast and state change has landed before they assert.
 */
package com.evdenix.mamamooallsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays the system for the app under Robolectric: launches the manifest's launcher activity, hands
 * bindService the real services' binders, delivers every started service intent to one real
 * instance per service class, and runs background tasks, until nothing is left to do.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * A single thread runs tasks one at a time in submission order, so an empty task submitted
     * after them finishes only when they are done.
     */
    final ExecutorService background = Executors.newSingleThreadExecutor();
    ActivityController<Audio522841> controller;
    private int startId;

    Host() {
        // Each test is a new process: no receivers, playlist or cache maps are left from another.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Audio522841_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Must come before any activity or service runs, so every AsyncTask they start lands on
        // background.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Registering the bindings creates AudioService and AudioCacheService right away; each
        // action needs its own registration because Robolectric matches bindService by intent.
        bind("com.evdenix.mamamooallsong.audio.action.START", AudioService.class);
        bind("com.evdenix.mamamooallsong.audio.action.PLAY", AudioService.class);
        bind("com.evdenix.mamamooallsong.AudioCache.action.START", AudioCacheService.class);
    }

    /** Starts the launcher activity with the given extras, as a tap on its icon would. */
    Audio522841 launch(Intent extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null)
            intent.putExtras(extras);
        // setup() runs create, start, postCreate, resume and visible; run then lets the work the
        // activity started finish.
        controller = Robolectric.buildActivity(Audio522841.class, intent).setup();
        run();
        return controller.get();
    }

    Audio522841 launch() {
        return launch(null);
    }

    /** Long-presses a track row: the context menu its view builds, as the system shows it. */
    Menu contextMenu(int row) {
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        // The row's own view fills the menu, so the items are exactly what its context-menu
        // listener adds.
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** The options menu the action bar shows (AppCompat keeps it in its options panel). */
    Menu optionsMenu() {
        // Panel feature 0 is Window.FEATURE_OPTIONS_PANEL; passing true builds the panel state
        // when it does not exist yet.
        Object panel = ReflectionHelpers.callInstanceMethod(controller.get().getDelegate(), "getPanelState",
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, true));
        return ReflectionHelpers.getField(panel, "menu");
    }

    /** The menu's item of this group. */
    static MenuItem item(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        throw new AssertionError("no item of group " + group);
    }

    /** Taps the menu's item of this group; false when the menu offers none. */
    boolean select(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Passes the item to the activity as a tap would, then runs everything it started
                // before returning.
                controller.get().onContextItemSelected(menu.getItem(i));
                run();
                return true;
            }
        }
        return false;
    }

    /** The tracks' server on http://localhost:8765/ (the address the track arrays name). */
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Backlog 0 selects the system default; create binds the port at once, so a second server
        // fails until tearDown stops the first.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // Created on first request and reused after that, so bind, deliver and the tests all
            // see the same instance.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    private void bind(String action, Class<? extends Service> cls) {
        Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service(cls).onBind(intent));
    }

    /** Runs started services, background tasks and the main looper until all are idle. */
    void run() {
        // Capped at 500 rounds, so an app that keeps scheduling work fails with an assertion
        // instead of hanging the test.
        for (int round = 0; round < 500; round++) {
            drain();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // Starts the round over, because handling the intent may post work or queue more
                // intents.
                deliver(intent);
                continue;
            }
            drain();
            // Returns only when a round found no queued intent and the looper is still idle after
            // a final drain.
            if (shadowOf(Looper.getMainLooper()).isIdle())
                return;
        }
        throw new AssertionError("the app never became idle");
    }

    void deliver(Intent intent) {
        try {
            // The class comes from the intent's explicit component, so the intent must name one.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(cls);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // An IntentService handles intents on its own worker looper; idling it runs
                // onHandleIntent before deliver returns.
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void drain() {
        try {
            // The no-op completes only after every task submitted before it, so waiting on it
            // drains the queue.
            background.submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
