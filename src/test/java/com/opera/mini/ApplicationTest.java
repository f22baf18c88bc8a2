/*
 * Drives the application core through its life cycle under Robolectric, using a subclass that
 * records its hooks and a ShadowBreamVM that logs each call it receives. Each test starts from a
 * reset VM and a freshly started TestApplication, and onFinish closes it afterwards. The checks
 * read the steps string the overrides append to and the values the VM saw. They also cover how
 * calls are held: values are pushed after beginCall, a command blocks its sender until it has run,
 * and nothing may begin once the script has ended.
 */
package com.opera.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ShadowBreamVM;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApplicationTest {
    private TestApplication app;

    /** The core as a subclass sees it; the platform only opens the shipped script program. */
    static class TestApplication extends Application {
        /**
         * Each overridden hook appends a token here, so tests compare the order of hooks as one
         * string such as "init;start;network;".
         */
        final StringBuilder steps = new StringBuilder();

        TestApplication() {
            // The dynamic proxy answers only openStream, by opening the named asset of the
            // Robolectric application; every other BrowserApi method returns null.
            super((BrowserApi) Proxy.newProxyInstance(BrowserApi.class.getClassLoader(),
                    new Class<?>[] {BrowserApi.class}, (proxy, method, args) -> {
                        if (method.getName().equals("openStream")) {
                            return RuntimeEnvironment.getApplication().getAssets().open((String) args[0]);
                        }
                        return null;
                    }));
        }

        /**
         * onInit calls through to the core before recording, unlike the other hooks, so the core's
         * own initialization still runs.
         */
        @Override public void onInit() { super.onInit(); steps.append("init;"); }
        @Override public void onStart() { steps.append("start;"); }
        @Override public void trimMemory(boolean ultra) { steps.append("trim " + ultra + ";"); }
        @Override protected boolean isDialogOpen() { return false; }
        @Override protected void markActiveDocument(LogicalDocument document) { }
        @Override protected void onNetworkReady() { steps.append("network;"); }
        @Override protected void onViewportChanged() { }
        @Override protected void paint(int screen) { }
        @Override public boolean isEnabled() { return true; }
    }

    @Before
    public void startApplication() throws IOException {
        // The VM shadow's state is static, so it is reset before each test to drop calls and the
        // program left by the previous one.
        ShadowBreamVM.reset();
        app = new TestApplication();
        app.startUp();
        // startUp must leave the core ready before start is called; the assertion stops the test
        // early otherwise.
        assertTrue(app.isReady());
        app.start();
    }

    @After
    public void finish() {
        app.onFinish();
    }

    @Test
    public void loadsTheProgramThenInitsAndStartsOnItsThread() throws Exception {
        // Waits on the VM shadow first, so the application thread has had time to run its hooks
        // before they are checked.
        ShadowBreamVM.await("never", 0, 300);
        // available() on the shipped asset gives the byte count the VM should have received when
        // the program was loaded.
        int size = RuntimeEnvironment.getApplication().getAssets().open("v").available();
        assertEquals(size, ShadowBreamVM.programSize());
        assertEquals("init;start;network;", app.steps.toString());
        assertFalse(app.isClosed());
    }

    @Test
    public void aProgramStreamThatReportsNothingAvailableStillLoadsWhole() throws IOException {
        byte[] program = new byte[10000];
        // An available() of 0 checks that load reads until end of stream rather than sizing the
        // program from available; all 10000 bytes must arrive.
        Application.breamVm.load(new java.io.ByteArrayInputStream(program) {
            @Override
            public synchronized int available() {
                return 0;
            }
        });
        assertEquals(program.length, ShadowBreamVM.programSize());
    }

    @Test
    public void scriptCallsReachTheVmWithTheirValues() throws Exception {
        // Values pushed between beginCall and dispatch become the entry's arguments in push order:
        // 7, then the wrapped "key".
        app.beginCall();
        Application.breamVm.ipush(7);
        Application.breamVm.apush(Application.breamVm.wrapString("key"));
        app.dispatch(9);
        assertEquals(Arrays.asList(7, "key"), ShadowBreamVM.last("entry", 9).values);

        app.beginCall();
        Application.breamVm.ipush(1);
        // An event takes its values the same way, pushed after its own beginCall.
        app.postEvent(48);
        assertEquals(Arrays.asList(1), ShadowBreamVM.last("event", 48).values);
    }

    @Test
    public void aCommandRunsOnTheApplicationThreadBeforeItsSenderGoesOn() throws Exception {
        // The command is sent from a second thread, so the test can check that sendCommand returns
        // only once the application thread has run it.
        Thread sender = new Thread(() -> {
            app.beginCall();
            Application.breamVm.ipush(1);
            app.sendCommand(50);
        });
        sender.start();
        sender.join();
        // the sender returns once the command has run, and the call is free again
        assertEquals(Arrays.asList(1), ShadowBreamVM.last("command", 50).values);
        // isBusy being false shows that the call begun on the sender thread was released when the
        // command finished.
        assertFalse(app.isBusy());
    }

    @Test
    public void anotherThreadSeesTheCallBusyUntilItEnds() throws Exception {
        app.beginCall();
        boolean[] busy = new boolean[1];
        // Read on another thread, the begun call shows as busy, while the owning thread reads
        // false at the next check, so isBusy reports calls held by other threads.
        Thread other = new Thread(() -> busy[0] = app.isBusy());
        other.start();
        other.join();
        assertTrue(busy[0]);
        assertFalse(app.isBusy());
        app.endCall();
        other = new Thread(() -> busy[0] = app.isBusy());
        other.start();
        other.join();
        assertFalse(busy[0]);
    }

    @Test
    public void anUnknownNativeCallThrowsAndLeavesTheStack() {
        // 5 is pushed before the unknown id, so the test can check that the throw leaves the stack
        // untouched.
        Application.breamVm.ipush(5);
        try {
            app.handleNativeCall(-999);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(Arrays.asList(5), ShadowBreamVM.stackValues());
        // -597 is a native id the core knows: it reaches trimMemory with Application.isLowMemory()
        // as its flag.
        app.handleNativeCall(-597);
        assertTrue(app.steps.toString().contains("trim " + Application.isLowMemory()));
    }

    @Test
    public void noCallBeginsOnceTheScriptHasEnded() {
        // Finishing inside the test closes the script early; the @After finish then runs on a core
        // that is already closed.
        app.onFinish();
        assertTrue(app.isClosed());
        try {
            // beginCall on a closed core must throw IllegalStateException.
            app.beginCall();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
