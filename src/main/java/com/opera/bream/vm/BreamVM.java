/*
 * Java face of a virtual machine whose state sits on the native side and is reached through native
 * methods; objects, strings and arrays are handled as int references. The constructor creates the
 * native side with a VmHost before anything else can run. Java helpers turn strings and char
 * ranges into UTF-8 bytes for wrapUTF8String, read a whole program stream for loadProgram_n, and
 * stage array data in the shared intArray and bytecode buffers. The map and load methods record
 * intOffset and byteOffset, and the matching flush call writes the buffer back there, so a flush
 * must follow the map or load it belongs to.
 */
package com.opera.bream.vm;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BreamVM {
    /**
     * Java-side int buffer: filled by loadIntArray or mapIntArray, replaced by fresh zeroed arrays
     * in allocateIntArray and resizeIntArray, and read back into the VM by flushIntArray and
     * wrapIntArray.
     */
    public int[] intArray;
    /**
     * Handle replaced by releaseWeakRef with whatever allocateWeakReference_n returns.
     */
    private int weakRef;
    /**
     * Byte buffer shared by several helpers: allocateBytecode, allocateByteArray and loadByteArray
     * each replace it, while wrapBytecodeString, wrapByteArray and flushByteArray read it.
     */
    public byte[] bytecode;
    private int stackTop;
    private int frameCount;
    private long memoryUsage;
    private int argCount;
    private int localCount;
    private int depth;
    /**
     * Native location recorded by mapIntArray and loadByteArray, and set to 0 by loadIntArray;
     * flushIntArray and flushByteArray both write there, so the int and byte helpers share one
     * position and the latest map or load call decides it.
     */
    private int intOffset;
    private int byteOffset;
    private boolean running = false;
    /**
     * Single exception object created in the constructor and handed out by newException and
     * getException; it is not rebuilt per call.
     */
    private RuntimeException pendingException;



    public final int getWeakRef() {
        return this.weakRef;
    }
    public final void setWeakRef(int weakRef) {
        this.weakRef = weakRef;
    }
    public final int getStackTop() {
        return this.stackTop;
    }
    public final void setStackTop(int stackTop) {
        this.stackTop = stackTop;
    }
    public final int getArgCount() {
        return this.argCount;
    }
    public final void setArgCount(int argCount) {
        this.argCount = argCount;
    }
    public final int getLocalCount() {
        return this.localCount;
    }
    public final void setLocalCount(int localCount) {
        this.localCount = localCount;
    }
    public final int getDepth() {
        return this.depth;
    }
    public final void setDepth(int depth) {
        this.depth = depth;
    }
    /**
     * Called by newException with a null message.
     */
    private native void throwNewException(int type, String message);

    private native void finalize_n();

    private native void gc_n(int refCount, int[] references);

    private native int allocateWeakReference_n(int weakRef, int targetWeakRef);

    /**
     * Called only from the constructor, after pendingException is set.
     */
    private static native void nativeVmCreate(BreamVM vm, VmHost host);

    public native void accessStringData(int obj);

    public native int agetStatic(int index);

    public native void apush(int value);

    public native void aputField(int obj, int index, int value);

    public native void aputStatic(int index, int value);

    public native void allocateNativeArrayData(int size);

    private native void nativeArrayDataAddN(int value);

    public native int allocateObject(int flags, int nativeType);

    public native int allocatedIntSize(int memSize);

    public native void connectDebugger(DataInputStream dataInputStream,
                                       DataOutputStream dataOutputStream,
                                       boolean doWaitForConnect);

    public native void execute(int entry);

    public native void finishInitialization();

    public native int gcCounter();

    public native int gcCounter2();

    public native int apeek();

    public native int apop();

    private native int[] getNativeArrayData(int arrayRef, int offset, int count);

    private native byte[] getNativeByteArrayDataN(int intData, int byteData, int memSize);

    public native int getEntryOffset(int scriptIdx);

    public native int getField(int obj, int index);

    public native long getMemoryUsage();

    public native int getNativeArraySize(int arrayRef);

    public native int getNativeByteArraySize(int intData);

    public native int[] getNativeIntArrayData(int intData, int byteData, int memSize);

    public native int getNativeIntArraySize(int intData);

    public native int getNativeType(int nativeType);

    public native int getNewReference(int nativeType);

    public native Object[] getObjectMemory();

    public native int getStringSize(int obj);

    public native int igetStatic(int index);

    public native int ipeek();

    public native int ipop();

    public native void ipush(int value);

    public native void iputField(int obj, int index, int value);

    public native void iputStatic(int index, int value);

    /**
     * Used by load, which passes a zero-length second buffer and false for the last flag.
     */
    private native void loadProgram_n(byte[] classesData,
                                      int classesDataSize,
                                      byte[] sfiDdata,
                                      int sfiDataSize,
                                      boolean updateStackTrance);

    public native void invokeEntry(int scriptIndex);

    public native void invokeFunction(int memSize);

    public native int invokeIntEntry(int arrayRef);

    public native long loadLong(int obj);

    public native Object loadObject(int obj);

    public native String loadString(int obj);

    public native String loadString(int obj, int offset, int length);

    public native void markObject(int obj);

    public native void markObjects(int[] indices, int a, int b);

    public native void nonNull(int obj);

    public native String prettyPrint(int obj, int nativeType);

    public native void putField(int dest, int index, int src);

    public native void reset();

    public native void setNativeIntArray(int arrayRef, int idx, int val);

    private native void setNativeArrayData(int[] javaData,
                                               int javaDataOffset,
                                               int intsOnly,
                                               int vmStartOffset,
                                               int javaDataLength);

    private native void setNativeByteArrayData(byte[] javaData,
                                               int javaDataOffset,
                                               int intData,
                                               int byteData,
                                               int count);

    private native void setNativeIntArrayData(int[] javaData,
                                              int javaDataOffset,
                                              int intData,
                                              int byteData,
                                              int count);

    public native void setThis(int obj);

    public native void startInitialization();


    public native boolean checkCallWhileSuspended();
    public native boolean checkSuspend(Object object);

    public native void updateReferences(int[] references, int offset, int length);

    private native int wrapNativeByteArrayDataN(byte[] javaData,
                                                int offset,
                                                int length);

    private native int wrapNativeIntArrayDataN(int[] javaData,
                                               int offset,
                                               int length);

    public native int wrapLong(long nativeType);

    public native int wrapNativeArrayData();

    public native int wrapObject(int baseType, int length, Object handle);

    public native int wrapUTF8String(byte[] data, int offset, int length);

    public native int wrapUTF8String2(byte[] data,
                                      int offset,
                                      int startPos,
                                      byte[] data2,
                                      int endPos,
                                      int length);

    public native void claimVmForThisThread();

    /**
     * Assigns pendingException before nativeVmCreate, so the shared exception object already
     * exists when the native VM is created.
     */
    public BreamVM(VmHost host) {
        this.pendingException = new RuntimeException();
        nativeVmCreate(this, host);
    }

    /**
     * Reads the stream to its end into memory, then hands the whole program to loadProgram_n in
     * one call; the stream is not closed here. An IOException from available or read propagates
     * before loadProgram_n runs.
     */
    public final void load(InputStream stream) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // A stream that reports nothing available still gets a buffer, or read would return 0 forever.
        byte[] buffer = new byte[Math.max(stream.available(), 4096)];
        int n;
        while (true) {
            // Returning -1 at end of stream is the only way out of this loop.
            n = stream.read(buffer);
            if (n == -1) {
                break;
            }
            buf.write(buffer, 0, n);
        }
        byte[] data = buf.toByteArray();
        // toByteArray has already returned a copy, so resetting buf does not touch data.
        buf.reset();
        // A zero-length second buffer, passed with size 0, means no second data block is supplied.
        byte[] sfiData = new byte[0];
        loadProgram_n(data, data.length, sfiData, sfiData.length, false);
    }

    public static void init() {
    }

    /**
     * Raises an exception of the given type in the VM.
     *
     * @param type The exception type class reference to throw.
     * @return The preallocated exception instance.
     */
    public final RuntimeException newException(int type) {
        // Whatever type is, the returned object is the same pendingException instance each time,
        // not one built for this type.
        throwNewException(type, null);
        return pendingException;
    }

    /**
     * Sizes the byte array with Utf8Codec.utf8Length(String), which counts 4 bytes per high
     * surrogate and skips the char after it; the loop below combines pairs the same way, so it
     * fills bs exactly.
     */
    public final int wrapString(String s) {
        byte[] bs = new byte[IOUtils.utf8Length(s)];
        int j = 0;
        for (int i = 0; i < s.length(); i++) {
            int codePoint;
            char c = s.charAt(i);
            // Any char outside D800–DBFF, including a lone low surrogate, is encoded as itself in
            // 1 to 3 bytes.
            if (c < Character.MIN_HIGH_SURROGATE || c > Character.MAX_HIGH_SURROGATE) {
                codePoint = c;
            } else {
                i++;
                // Shift binds weaker than minus, so this is 0x10000 + ((high - 0xD800) << 10) +
                // (low - 0xDC00); for D83D DE00 that gives 0x10000 + 0xF400 + 0x200 = 0x1F600. A
                // high surrogate as the last char makes charAt throw
                // StringIndexOutOfBoundsException.
                codePoint = (Character.MIN_SUPPLEMENTARY_CODE_POINT
                        + (c - Character.MIN_HIGH_SURROGATE << 10))
                        + (s.charAt(i) - Character.MIN_LOW_SURROGATE);
            }
            // encodeChar returns the number of bytes it wrote, which advances j to the next free
            // slot.
            j += IOUtils.encodeChar(codePoint, bs, j);
        }
        return wrapUTF8String(bs, 0, bs.length);
    }

    /**
     * Same encoding as wrapString, but over charArray[offset .. offset+count) and with its own
     * sizing pass.
     */
    public final int wrapChars(char[] charArray, int offset, int count) {
        int bufferSize = 0;
        int i = 0;
        while (i < count) {
            char c = charArray[offset + i];
            if (c < Character.MIN_HIGH_SURROGATE || c > Character.MAX_HIGH_SURROGATE) {
                bufferSize += Utf8Codec.utf8Length(c);
            } else {
                // A pair is sized as 4 bytes and its low half is skipped, matching the single code
                // point the second loop writes for it.
                bufferSize += 4;
                i++;
            }
            i++;
        }
        byte[] bs = new byte[bufferSize];
        int j = 0;
        for (int k = 0; k < count; k++) {
            int codePoint = charArray[offset + k];
            if (codePoint >= Character.MIN_HIGH_SURROGATE && codePoint <= Character.MAX_HIGH_SURROGATE) {
                k++;
                codePoint = (Character.MIN_SUPPLEMENTARY_CODE_POINT
                        + (codePoint - Character.MIN_HIGH_SURROGATE << 10))
                        + (charArray[offset + k] - Character.MIN_LOW_SURROGATE);
            }
            j += IOUtils.encodeChar(codePoint, bs, j);
        }
        return wrapUTF8String(bs, 0, bufferSize);
    }

    public final int pushEmptyString() {
        return wrapString("");
    }

    /**
     * Returns null when loadString yields null, otherwise a new char array holding the string.
     */
    public final char[] stringAt(int ref) {
        String str = loadString(ref);
        return str != null ? str.toCharArray() : null;
    }

    /**
     * Discards the previous bytecode buffer; same effect as allocateByteArray.
     */
    public final void allocateBytecode(int size) {
        this.bytecode = new byte[size];
    }

    public static void reserved() {
    }

    /**
     * Treats the whole bytecode buffer as UTF-8 text.
     */
    public final int wrapBytecodeString() {
        return wrapUTF8String(this.bytecode, 0, this.bytecode.length);
    }

    /**
     * Passes 0 with the current handle and keeps the returned value as the new weakRef.
     */
    public final void releaseWeakRef() {
        this.weakRef = allocateWeakReference_n(0, this.weakRef);
    }

    public final void addArrayData(int obj) {
        nativeArrayDataAddN(obj);
    }

    /**
     * Wraps s as a UTF-8 string and adds its reference through the same native call as
     * addArrayData.
     */
    public final void pushString(String s) {
        nativeArrayDataAddN(wrapString(s));
    }

    /**
     * Fetches native array data from position 0 and clears both recorded offsets, so a later flush
     * writes at 0; byteData is passed as the count argument.
     */
    public final void loadIntArray(int intData, int byteData) {
        this.intOffset = 0;
        this.byteOffset = 0;
        this.intArray = getNativeArrayData(intData, 0, byteData);
    }

    public final void allocateIntArray(int size) {
        intArray = new int[size];
    }

    /**
     * Wraps every element of intArray, so intArray must be set first; a null buffer throws
     * NullPointerException.
     */
    public final int wrapIntArray() {
        return wrapNativeIntArrayDataN(intArray, 0, intArray.length);
    }

    /**
     * Like allocateIntArray, nothing is copied, so earlier contents are lost.
     */
    public final void resizeIntArray(int newSize) {
        intArray = new int[newSize];
    }

    /**
     * Records where the data lives for flushIntArray; with nativeMem false the buffer is a zeroed
     * array of memSize ints instead of data fetched from native memory.
     */
    public final void mapIntArray(int intData, int byteData, int memSize, boolean nativeMem) {
        this.intOffset = intData;
        this.byteOffset = byteData;
        this.intArray = nativeMem ? getNativeIntArrayData(intData, byteData,
                memSize) : new int[memSize];
    }

    /**
     * Writes the full intArray back at the offsets from the most recent mapIntArray, loadIntArray
     * or loadByteArray call.
     */
    public final void flushIntArray() {
        setNativeIntArrayData(intArray, 0, intOffset, byteOffset, intArray.length);
    }

    public final void allocateByteArray(int size) {
        bytecode = new byte[size];
    }

    public final int wrapByteArray() {
        return wrapBytes(bytecode);
    }

    /**
     * A null array yields reference 0 without calling native code; the three-argument overload has
     * no such check.
     */
    public final int wrapBytes(byte[] array) {
        return array != null ? wrapNativeByteArrayDataN(array, 0, array.length) : 0;
    }

    public final int wrapBytes(byte[] array, int offset, int length) {
        return wrapNativeByteArrayDataN(array, offset, length);
    }

    /**
     * Byte counterpart of mapIntArray: it records the offsets for flushByteArray and, with
     * nativeMem false, starts from memSize zero bytes.
     */
    public final void loadByteArray(int intData, int byteData, int memSize,
                                    boolean nativeMem) {
        this.intOffset = intData;
        this.byteOffset = byteData;
        bytecode = nativeMem ? getNativeByteArrayDataN(intData, byteData,
                memSize) : new byte[memSize];
    }

    /**
     * Writes only the first byteDataLength bytes of bytecode, at the most recently recorded
     * offsets, which an int helper may have set.
     */
    public final void flushByteArray(int byteDataLength) {
        setNativeByteArrayData(bytecode, 0, intOffset, byteOffset, byteDataLength);
    }

    /**
     * Reads the whole array: its size comes from getNativeByteArraySize, and arrayRef is passed as
     * intData with byteData 0.
     */
    public final byte[] getByteArray(int arrayRef) {
        return getNativeByteArrayDataN(arrayRef, 0, getNativeByteArraySize(arrayRef));
    }

    public static int unsupported() {
        throw new RuntimeException("TODO");
    }

    public final void collectGarbage(int refCount) {
        // Runs collection with no extra reference array.
        gc_n(refCount, null);
    }

    public final void collectGarbageRefs(int[] temporaryReferences) {
        // Passes refCount 0 together with the given references.
        gc_n(0, temporaryReferences);
    }

    public final RuntimeException getException() {
        return this.pendingException;
    }

    public static void noop() {
    }

    @Override
    protected void finalize() throws Throwable {
        // finalize_n runs first; the finally block still calls super.finalize if it throws.
        try {
            finalize_n();
        } finally {
            super.finalize();
        }
    }
}
