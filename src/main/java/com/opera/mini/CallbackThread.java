/*
 * Base for worker threads whose outcome is reported back into the Bream VM through a handle. The
 * constructor reserves a handle and registers the thread under a new task id. run calls the
 * subclass's execute, reports a failure unless cancel was called, then frees the handle and
 * unregisters. Subclasses deliver results through the sendResult variants.
 */
package com.opera.mini;

import com.opera.bream.vm.BreamVM;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

abstract class CallbackThread extends Thread {

    private static int idCounter;
    protected String name;
    protected Integer taskId;
    protected boolean cancelled;

    private int handle;

    CallbackThread(String name, int type) {
        this.name = name;
        handle = Application.allocateHandle(type);
        // Pre-increment, so ids start at 1; this id is the registration key removed again at the
        // end of run.
        taskId = new Integer(++ idCounter);
        Application.registerCallback(taskId, this);
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception err) {
            // A cancelled task reports nothing, even when execute failed.
            if (!cancelled) {
                sendResult(errorCode(err), errorMessage(err));
            }
        }
        // Reached after execute returns or throws an Exception, so the handle and the registration
        // are released in both cases.
        Application.freeHandle(handle);
        Application.unregisterCallback(taskId);
    }

    protected abstract void execute()
        throws IOException;

    protected final void sendResult(int errorCode) {
        // Handle 0 means there is nothing to report to, so the call is skipped.
        if (handle != 0) {
            Application.instance.sendInt(Application.getNativeHandle(handle), errorCode);
        }
    }

    protected abstract void sendResult(int errorCode, String value);

    /**
     * Pushes the code, the message and a native string array of headers, or 0 when there are none,
     * onto the VM stack. A cancel seen after beginCall ends the call with nothing pushed, and
     * runtime errors are ignored.
     */
    protected void sendResult(int errorCode, String errorMessage, Vector headers) {
        if (handle != 0
                && Application.instance != null
                && !Application.instance.isClosed())
        {
            try {
                Application.instance.beginCall();
                if (cancelled) {
                    Application.instance.endCall();
                    return;
                }
                Application.breamVm.ipush(errorCode);
                Application.breamVm.apush(Application.breamVm.wrapString(errorMessage));
                if (headers != null && !headers.isEmpty()) {
                    Application.breamVm.allocateNativeArrayData(headers.size());
                    Enumeration en = headers.elements();
                    while (en.hasMoreElements()) {
                        Application.breamVm.pushString((String) en.nextElement());
                    }
                    Application.breamVm.apush(Application.breamVm.wrapNativeArrayData());
                } else {
                    Application.breamVm.apush(0);
                }
            } catch (RuntimeException swallow) {}
        }
    }

    protected int errorCode(Exception err) {
        return 0;
    }

    protected String errorMessage(Exception err) {
        String msg = err.getMessage();
        return msg != null ? msg : err.toString();
    }

    /**
     * Joins a VM array of alternating names and values into name:value lines; e.g. [a, b, c, d]
     * gives a:b and c:d separated by a newline. An odd last element is dropped, and a 0 ref gives
     * null.
     */
    protected static String readStringPairs(int objRef) {
        String result = null;
        if (objRef != 0) {
            StringBuffer sb = new StringBuffer();
            int headerCount = Application.breamVm.getNativeArraySize(objRef);
            Application.breamVm.loadIntArray(objRef, headerCount);
            for (int i = 0; i < headerCount / 2; i++) {
                if (sb.length() != 0) {
                    sb.append('\n');
                }
                sb.append(Application.breamVm.loadString(Application.breamVm.intArray[2 * i]));
                sb.append(':');
                sb.append(Application.breamVm.loadString(Application.breamVm.intArray[2 * i + 1]));
            }
            result = sb.toString();
        }
        return result;
    }

}
