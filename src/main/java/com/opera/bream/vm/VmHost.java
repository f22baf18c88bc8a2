/*
 * Callbacks a VM host supplies: lifecycle notices (start, step, suspend, resume, close, finish),
 * permission and readiness checks, and stream, frame and object data. BreamVM's constructor passes
 * the host only to nativeVmCreate.
 */
package com.opera.bream.vm;

import java.io.InputStream;

public interface VmHost {
    boolean isActive();
    void onStart();
    void onStep(int screen);
    void onClose();
    void onError();
    void onFinish();
    void onIndex(int index);
    boolean isAllowed(String url);
    byte[] readFrame(int byteData, int byteLength, int offset, int length, int flags);
    boolean isReady();
    InputStream openStream(String path);
    void onResume();
    void onSuspend();
    void onBoot();
    void onShutdown();
    void onRange(int byteData, int byteLength);
    void onFlag(boolean flag);
    void onObject(Object handle);
}
