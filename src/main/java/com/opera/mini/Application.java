/*
 * Runs the script VM on its own application thread and lets only one thread call into it at a
 * time. The thread loads the program from the platform stream "v", runs onInit, waits for start(),
 * runs onStart, and then serves queued commands until onFinish sets exiting. Other threads enter
 * with beginCall, push values on breamVm, and finish with dispatch, postEvent or sendCommand, each
 * of which ends the call; caller and callDepth let one thread nest calls while the others wait.
 * The VM reports back through the VmHost methods at the end, and subclasses supply painting,
 * memory trimming and document activation.
 */
package com.opera.mini;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import com.opera.bream.vm.BreamVM;
import com.opera.bream.vm.VmHost;
import com.opera.mini.android.OupengUtils;

import unnamed.ShowMessageTask;

/**
 * The core of the client: it owns the script VM and its application thread, and lets one call at a
 * time into the script: beginCall takes the call, the caller pushes its values, then dispatch
 * (an entry), postEvent (an event) or sendCommand (a command) runs it and ends the call.
 * Commands are served by the application thread; entries and events run on the caller's thread.
 */
public abstract class Application implements Runnable, VmHost {
    /**
     * Set by startUp; the static helpers reach the running application through it.
     */
    public static Application instance;
    /** The script VM and its value stack. */
    public static BreamVM breamVm;
    /**
     * Set by the constructor; the platform's streams, settings, screen size and clipboard all come
     * through it.
     */
    public static BrowserApi platform;
    public static FileStore fileStore;
    /** The file roots and record kinds of the file store. */
    public static FileSystem fileSystem;

    public int mode;
    /**
     * The LogicalDocument objects handed over through onObject, each added once; onIndex selects
     * among them by position.
     */
    public Vector documents = new Vector();
    public LogicalDocument activeDocument;
    /**
     * onStep paints only while this is set.
     */
    public Graphics graphics;
    /**
     * Set by onRange; the same size also serves as the thumbnail size.
     */
    public int viewWidth;
    public int viewHeight;
    /** True while the script runs in the foreground. */
    public boolean active;
    /** True once the script program is loaded and onInit has run. */
    public boolean initialized;
    /** The tab whose page holds the field being edited; 0 for none. */
    public int activeTabId;

    /** Decoded images, kept while memory allows. */
    final MemoryCache imageCache = new MemoryCache();

    /** Requests running on their own threads, by task id. */
    private static final Hashtable callbacks = new Hashtable();
    /** Result receivers of running requests: handle n holds the event of its receiver at n - 1. */
    private static final Vector handles = new Vector();

    /**
     * The application thread; sendCommand compares the current thread with it to choose between
     * queueing the command and running it at once.
     */
    private Thread thread;
    /**
     * The thread that holds the call into the script, or null. A thread that sends a command
     * passes the call to the application thread.
     */
    private Thread caller;
    /**
     * How many beginCall calls of the holder have not yet ended; the call is free again only when
     * this reaches zero.
     */
    private int callDepth;
    /**
     * Command numbers in arrival order; the application thread takes them from the front.
     */
    private final Vector commands = new Vector();
    /**
     * queued counts commands handed over and served counts commands run. A sender waits until
     * served reaches its own ticket, which is correct because commands run in the order they were
     * queued.
     */
    private long queued;
    private long served;
    /**
     * Starts true, so beginCall refuses calls until the program is loaded; it is true again once
     * the thread ends.
     */
    private boolean closed = true;
    private boolean exiting;
    private boolean started;
    private boolean networkReady;

    protected Application(BrowserApi platform) {
        Application.platform = platform;
    }

    /** Makes this the running application and starts its thread. */
    public final void startUp() {
        // instance is set before the thread starts, so code run by the thread can already reach
        // it.
        instance = this;
        thread = new Thread(this, "Application");
        thread.start();
    }

    /**
     * The application thread: creates the VM, loads the script program and runs it, then onInit and,
     * once the activity has started, onStart; then serves commands until exit.
     */
    public void run() {
        try {
            breamVm = new BreamVM(this);
            // The program stream is closed even when loading fails; an IOException ends the thread
            // through the handler below.
            InputStream in = platform.openStream("v");
            try {
                breamVm.startInitialization();
                breamVm.load(in);
                breamVm.finishInitialization();
            } finally {
                in.close();
            }
            synchronized (this) {
                // Calls are allowed once the program is loaded, so onInit can already enter the
                // script.
                closed = false;
            }
            onInit();
            synchronized (this) {
                initialized = true;
                notifyAll();
                // Waits for start() from the activity. onFinish also ends the wait, and onStart is
                // then skipped.
                while (!started && !exiting) {
                    wait();
                }
            }
            if (!exiting) {
                onStart();
                active = true;
                AppUtils.sessionActive = true;
                setNetworkReady(true);
            }
            // serveCommands returns only when exiting is set or the thread is interrupted.
            serveCommands();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // However the thread ends, the session is marked over and threads waiting in isReady
            // or beginCall are woken to see closed.
            AppUtils.sessionActive = false;
            synchronized (this) {
                closed = true;
                notifyAll();
            }
        }
    }

    private void serveCommands() throws InterruptedException {
        while (true) {
            int command;
            synchronized (this) {
                while (commands.isEmpty() && !exiting) {
                    wait();
                }
                if (exiting) {
                    return;
                }
                // The command is taken under the lock, but the script runs outside it, so other
                // threads can queue commands and call isBusy in the meantime.
                command = ((Integer) commands.remove(0)).intValue();
            }
            try {
                breamVm.invokeFunction(command);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // The call is ended and served is increased even after a failure, so the sender
                // waiting for this ticket is always released.
                endCall();
                synchronized (this) {
                    served++;
                    notifyAll();
                }
            }
        }
    }

    /** Waits until the script program is loaded and initialized; false if the application ended first. */
    public final synchronized boolean isReady() {
        // Polls every 200 ms instead of relying only on notifyAll, so a thread that died without
        // notifying is still noticed. Before startUp, thread is null and the wait goes on.
        while (!initialized && !exiting && !(closed && thread != null && !thread.isAlive())) {
            try {
                wait(200L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt gives up, reports not ready, and keeps the interrupt status.
                return false;
            }
        }
        return initialized;
    }

    /** The activity has started: lets the application thread go on to onStart. */
    public final synchronized void start() {
        started = true;
        notifyAll();
    }

    /** Takes the call into the script, waiting while another thread holds it. */
    public final void beginCall() {
        synchronized (this) {
            Thread current = Thread.currentThread();
            // The holder may enter again; any other thread waits until endCall frees the call.
            while (caller != null && caller != current) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted");
                }
            }
            // Checked after the wait, because the application may have closed while this thread
            // was waiting.
            if (closed || exiting) {
                throw new IllegalStateException("script is closed");
            }
            caller = current;
            callDepth++;
        }
        breamVm.claimVmForThisThread();
    }

    /** Ends the call without running anything. */
    public final synchronized void endCall() {
        // An extra endCall when no call is held does nothing, so the count never goes below zero.
        if (callDepth > 0 && --callDepth == 0) {
            caller = null;
            notifyAll();
        }
    }

    /** Runs the script entry with the values pushed since beginCall, then ends the call. */
    public final void dispatch(int entry) {
        // Ending the call in finally frees it even when the script throws, so other threads are
        // not left waiting.
        try {
            breamVm.invokeEntry(entry);
        } finally {
            endCall();
        }
    }

    /** Runs the script event with the values pushed since beginCall, then ends the call. */
    public final void postEvent(int event) {
        try {
            breamVm.execute(event);
        } finally {
            endCall();
        }
    }

    /**
     * Hands the command, with the values pushed since beginCall, to the application thread, which
     * runs it and ends the call; returns once it has run. On the application thread itself the
     * command runs at once.
     */
    public final void sendCommand(int command) {
        synchronized (this) {
            // From another thread, the call passes to the application thread, which ends it after
            // running the command; other threads wait in beginCall until then.
            if (Thread.currentThread() != thread) {
                caller = thread;
                commands.addElement(Integer.valueOf(command));
                // Example: with two commands queued earlier, this one gets ticket 3, and the
                // sender returns once served reaches 3.
                long ticket = ++queued;
                notifyAll();
                // exiting also releases the sender, and the command may then never run. An
                // interrupt returns early with the command still queued.
                while (served < ticket && !exiting) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                return;
            }
        }
        try {
            // On the application thread, for example inside a command, the command runs directly,
            // because queueing it would wait on itself forever.
            breamVm.invokeFunction(command);
        } finally {
            endCall();
        }
    }

    /** Shows the message to the user through the script. */
    public final void showMessage(String message) {
        new ShowMessageTask(message, "").run();
    }

    /**
     * Pushes the value for the script and runs the event that receives it, as one call.
     */
    public final void sendInt(int event, int value) {
        // The value must be pushed after beginCall and before the event runs, so these three steps
        // must stay in this order.
        beginCall();
        breamVm.ipush(value);
        postEvent(event);
    }

    /** Gives a request a handle on the receiver of its results, the script event given. */
    static synchronized int allocateHandle(int event) {
        // The first freed slot is reused: with [5, null, 7], event 9 takes slot 1 and gets handle
        // 2. Handles start at 1, so 0 never names a receiver.
        int index = handles.indexOf(null);
        if (index < 0) {
            handles.addElement(Integer.valueOf(event));
            index = handles.size() - 1;
        } else {
            handles.setElementAt(Integer.valueOf(event), index);
        }
        return index + 1;
    }

    static synchronized void freeHandle(int handle) {
        // The slot stays in place as null, so later handles keep their numbers; handle must be one
        // that allocateHandle gave.
        handles.setElementAt(null, handle - 1);
    }

    /** The script event behind the handle. */
    static synchronized int getNativeHandle(int handle) {
        // Only live handles may be looked up; a freed slot holds null and no event.
        return ((Integer) handles.elementAt(handle - 1)).intValue();
    }

    static void registerCallback(Integer taskId, CallbackThread task) {
        callbacks.put(taskId, task);
    }

    static void unregisterCallback(Integer taskId) {
        callbacks.remove(taskId);
    }

    /** The file-store name of the cache a key belongs to. */
    static String getCacheStoreName(int cacheKey) {
        // Example: key 3 gives the store "cache3".
        return "cache" + cacheKey;
    }

    /** The record name of an entry in that cache: its own name, or the key for an unnamed one. */
    static String getCacheEntryName(int cacheKey, String name) {
        // Example: key 3 with no name gives "3".
        return name == null ? String.valueOf(cacheKey) : name;
    }

    /** True while another thread holds the call or a command waits to run. */
    public final synchronized boolean isBusy() {
        // The calling thread's own call does not count, so a thread may check this while it holds
        // the call.
        return (caller != null && caller != Thread.currentThread()) || !commands.isEmpty();
    }

    /** True until the script program runs, and again once it has ended. */
    public final synchronized boolean isClosed() {
        return closed || exiting;
    }

    public final synchronized boolean isExiting() {
        return exiting;
    }

    public final void setNetworkReady(boolean ready) {
        // Only a change from not ready to ready calls onNetworkReady; setting true twice calls it
        // once.
        boolean wasReady = networkReady;
        networkReady = ready;
        if (ready && !wasReady) {
            onNetworkReady();
        }
    }

    /**
     * Native calls the core answers. An id it does not know throws before the stack is touched,
     * so the subclass can tell its own ids apart.
     */
    public void handleNativeCall(int nativeId) {
        switch (nativeId) {
        case -597:
            // The script asks for memory back: a full trim when memory runs low.
            trimMemory(isLowMemory());
            break;
        case -601:
            // The crash report: the platform takes it up; the core has nothing more to do.
            break;
        default:
            throw new IllegalArgumentException("Unknown native call " + nativeId);
        }
    }

    /** True when less than an eighth of the heap limit is left. */
    public static boolean isLowMemory() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        // Example: with a 256 MB limit and 230 MB used, 26 MB is left, which is below 32 MB, so
        // the result is true.
        return runtime.maxMemory() - used < runtime.maxMemory() / 8;
    }

    public static BrowserApi getBrowserApi() {
        return platform;
    }

    /** The width the script lays speed-dial thumbnails out at (native -631). */
    public static int getThumbnailWidth() {
        // Reads instance, so startUp must have run first.
        return instance.viewWidth;
    }

    /** The height the script lays speed-dial thumbnails out at (native -631). */
    public static int getThumbnailHeight() {
        return instance.viewHeight;
    }

    /** The product and build numbers of the installed version, "product[.minor].build". */
    public static BuildInfo getBuildInfo() {
        // The first and last dot-separated parts are used: "7.1.1234" and "7.1234" both give
        // product 7 and build 1234. A part that is not a number throws NumberFormatException.
        String[] parts = OupengUtils.getVersion().split("\\.");
        return new BuildInfo(Integer.parseInt(parts[0]), Integer.parseInt(parts[parts.length - 1]));
    }

    public static final class BuildInfo {
        private final int productNumber;
        private final int buildNumber;

        BuildInfo(int productNumber, int buildNumber) {
            this.productNumber = productNumber;
            this.buildNumber = buildNumber;
        }

        public int getProductNumber() {
            return productNumber;
        }

        public int getBuildNumber() {
            return buildNumber;
        }
    }

    /** The system clipboard, as the platform hands it out. */
    public ClipboardHelper getClipboard() {
        return platform.getClipboard();
    }

    /**
     * The script reference of the tab with the given id, to push for it; the id the editor keeps
     * is that reference, 0 for none.
     */
    public static int resolveTab(int tabId) {
        // The id is returned unchanged.
        return tabId;
    }

    /** Lets the script collect the tab the editor no longer refers to. */
    public static void releaseTab(int tabId) {
        // Only the tab the editor holds is cleared; a different id, or 0, leaves activeTabId
        // unchanged.
        if (tabId != 0 && instance != null && instance.activeTabId == tabId) {
            instance.activeTabId = 0;
        }
    }

    /** A setting of this build, as the platform reads it; null when unset. */
    public static String getSetting(String key) {
        // Read through the platform's getHeaderValue.
        return platform.getHeaderValue(key);
    }

    /** The resolution that fits the screen: svga, vga or qvga by its shorter side. */
    public static String getDefaultResolution() {
        int side = Math.min(platform.getScreenWidth(), platform.getScreenHeight());
        // Example: 720x1280 gives "svga", 480x800 gives "vga" and 320x480 gives "qvga".
        return side >= 600 ? "svga" : side >= 480 ? "vga" : "qvga";
    }

    /** Empties the image cache. */
    public void releaseCaches() {
        // Every primary slot of the image cache is cleared, with both flags set.
        for (int slot = 0; slot < imageCache.primary.length; slot++) {
            imageCache.clearSlot(slot, true, true);
        }
    }

    /** Shrinks the document list to its size after a trim. */
    public void compact() {
        documents.trimToSize();
    }

    public void onInit() {
        // Cleared so that the first setNetworkReady(true) after startup calls onNetworkReady.
        networkReady = false;
        // The platform's settings open the file store (fileStore, fileSystem).
        platform.getSettings();
    }

    public void onStart() {
    }

    public abstract void trimMemory(boolean ultra);

    protected abstract boolean isDialogOpen();

    protected abstract void markActiveDocument(LogicalDocument document);

    protected abstract void onNetworkReady();

    protected abstract void onViewportChanged();

    protected abstract void paint(int screen);

    public abstract boolean isEnabled();

    // VmHost: what the VM asks of its host.

    public final boolean isActive() {
        // The VM sees the application as active only while it is in the foreground and the
        // subclass reports it enabled.
        return active && isEnabled();
    }

    public final void onStep(int screen) {
        // Before a Graphics is set there is nothing to paint on, so the step draws nothing.
        if (graphics != null) {
            paint(screen);
        }
    }

    public final void onClose() {
        synchronized (this) {
            // Wakes threads waiting in isReady and beginCall so they see that the script is
            // closed.
            closed = true;
            notifyAll();
        }
    }

    public final void onError() {
        active = false;
    }

    public final synchronized void onFinish() {
        // Ends the wait for start in run, the command loop, and any sender waiting in sendCommand.
        exiting = true;
        notifyAll();
    }

    public final void onIndex(int index) {
        // An index outside the list is ignored.
        if (index >= 0 && index < documents.size()) {
            activate((LogicalDocument) documents.elementAt(index));
        }
    }

    public final boolean isAllowed(String url) {
        return url != null && !isExiting();
    }

    public final byte[] readFrame(int byteData, int byteLength, int offset, int length, int flags) {
        // The VM is asked to load offset + length bytes. Then length bytes starting at offset are
        // copied out of its bytecode buffer into a new array that the caller keeps.
        breamVm.loadByteArray(byteData, byteLength, offset + length, true);
        byte[] frame = new byte[length];
        System.arraycopy(breamVm.bytecode, offset, frame, 0, length);
        return frame;
    }

    public final InputStream openStream(String path) {
        return platform.openStream(path);
    }

    public final void onResume() {
        active = true;
    }

    public final void onSuspend() {
        active = false;
    }

    public final void onBoot() {
        synchronized (this) {
            closed = false;
        }
    }

    public final void onShutdown() {
        onFinish();
    }

    public final void onRange(int width, int height) {
        // The size is stored before onViewportChanged runs, so the subclass reads the new values.
        viewWidth = width;
        viewHeight = height;
        onViewportChanged();
    }

    public final void onFlag(boolean ready) {
        setNetworkReady(ready);
    }

    public final void onObject(Object handle) {
        if (handle instanceof LogicalDocument) {
            // A document handed over again is activated but not added a second time.
            if (!documents.contains(handle)) {
                documents.addElement(handle);
            }
            activate((LogicalDocument) handle);
        }
    }

    /** Makes the document the active one; the one it replaces is no longer active. */
    private void activate(LogicalDocument document) {
        // The old document is deactivated only when it is a different one, so activating the
        // current document again leaves it active.
        if (activeDocument != null && activeDocument != document) {
            activeDocument.setActive(false);
        }
        activeDocument = document;
        markActiveDocument(document);
    }
}
