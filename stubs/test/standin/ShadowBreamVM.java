/*
 * Stand-in for the native script VM (library "om"): a Robolectric shadow of BreamVM giving only
 * what the Java side needs of a VM: the value stack, references for strings, arrays, longs and
 * objects, object fields and statics, and a log of each entry, event and command the Java side
 * runs, with the values pushed for it. It interprets no bytecode.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import com.opera.bream.vm.BreamVM;

@Implements(BreamVM.class)
public class ShadowBreamVM {

    /** One entry, event or command run by the Java side, with the values pushed for it. */
    public static final class Call {
        public final String kind;
        public final int id;
        public final List<Object> values;

        Call(String kind, int id, List<Object> values) {
            this.kind = kind;
            this.id = id;
            this.values = values;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(kind).append(' ').append(id).append(' ');
            List<String> shown = new ArrayList<>();
            for (Object v : values) {
                shown.add(describe(v));
            }
            return sb.append(shown).toString();
        }
    }

    private static final Object LOCK = new Object();
    private static final List<Call> log = new ArrayList<>();
    private static final List<long[]> stack = new ArrayList<>(); // {isRef, value}
    private static final List<Object> refs = new ArrayList<>();
    private static final Map<Long, Integer> fields = new HashMap<>();
    private static final Map<Integer, Integer> statics = new HashMap<>();
    private static int[] building = new int[0];
    private static int buildingCount;
    private static int programSize = -1;

    @Resetter
    public static void reset() {
        synchronized (LOCK) {
            log.clear();
            stack.clear();
            refs.clear();
            fields.clear();
            statics.clear();
            building = new int[0];
            buildingCount = 0;
            programSize = -1;
        }
    }

    // ---- what tests and the start command read ----

    public static List<Call> calls() {
        synchronized (LOCK) {
            return new ArrayList<>(log);
        }
    }

    /** The last call of this kind and id, or null. */
    public static Call last(String kind, int id) {
        synchronized (LOCK) {
            for (int i = log.size() - 1; i >= 0; i--) {
                Call c = log.get(i);
                if (c.kind.equals(kind) && c.id == id) {
                    return c;
                }
            }
            return null;
        }
    }

    /** Waits up to timeoutMillis for a call of this kind and id. */
    public static Call await(String kind, int id, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (LOCK) {
            Call c;
            while ((c = last(kind, id)) == null && System.currentTimeMillis() < end) {
                LOCK.wait(50);
            }
            return c;
        }
    }

    public static int programSize() {
        return programSize;
    }

    public static int staticValue(int index) {
        synchronized (LOCK) {
            Integer v = statics.get(index);
            return v == null ? 0 : v;
        }
    }

    /** An object field the Java side wrote, 0 when never written. */
    public static int fieldValue(int obj, int index) {
        synchronized (LOCK) {
            Integer v = fields.get(((long) obj << 32) | index);
            return v == null ? 0 : v;
        }
    }

    /** A reference to the value, as the script would hold it. */
    public static int ref(Object value) {
        synchronized (LOCK) {
            return newRef(value);
        }
    }

    /** The stack from bottom to top, references resolved to what they hold. */
    public static List<Object> stackValues() {
        synchronized (LOCK) {
            List<Object> values = new ArrayList<>();
            for (long[] slot : stack) {
                values.add(slot[0] == 1 ? resolve((int) slot[1]) : Integer.valueOf((int) slot[1]));
            }
            return values;
        }
    }

    /** Pushes a value as the script would: Integer/Boolean as ints, anything else as a reference. */
    public static void push(Object value) {
        synchronized (LOCK) {
            if (value instanceof Integer) {
                stack.add(new long[] {0, (Integer) value});
            } else if (value instanceof Boolean) {
                stack.add(new long[] {0, ((Boolean) value) ? 1 : 0});
            } else {
                stack.add(new long[] {1, value == null ? 0 : newRef(value)});
            }
        }
    }

    /** Pops the top value, references resolved. */
    public static Object pop() {
        synchronized (LOCK) {
            long[] slot = stack.remove(stack.size() - 1);
            return slot[0] == 1 ? resolve((int) slot[1]) : Integer.valueOf((int) slot[1]);
        }
    }

    static String describe(Object v) {
        if (v instanceof String) {
            return '"' + (String) v + '"';
        }
        if (v instanceof byte[]) {
            return "bytes[" + ((byte[]) v).length + "]";
        }
        if (v instanceof int[]) {
            List<String> items = new ArrayList<>();
            for (int r : (int[]) v) {
                items.add(describe(resolve(r)));
            }
            return items.toString();
        }
        return String.valueOf(v);
    }

    private static int newRef(Object value) {
        refs.add(value);
        return refs.size();
    }

    private static Object resolve(int ref) {
        synchronized (LOCK) {
            return ref > 0 && ref <= refs.size() ? refs.get(ref - 1) : null;
        }
    }

    private static void run(String kind, int id) {
        synchronized (LOCK) {
            Call call = new Call(kind, id, stackValues());
            stack.clear();
            log.add(call);
            LOCK.notifyAll();
            System.out.println("vm: " + call);
        }
    }

    // ---- the natives ----

    @Implementation
    protected void invokeEntry(int entry) {
        run("entry", entry);
    }

    @Implementation
    protected void execute(int event) {
        run("event", event);
    }

    @Implementation
    protected void invokeFunction(int command) {
        run("command", command);
    }

    @Implementation
    protected void loadProgram_n(byte[] data, int size, byte[] sfi, int sfiSize, boolean update) {
        programSize = size;
    }

    @Implementation
    protected void ipush(int value) {
        synchronized (LOCK) {
            stack.add(new long[] {0, value});
        }
    }

    @Implementation
    protected void apush(int ref) {
        synchronized (LOCK) {
            stack.add(new long[] {1, ref});
        }
    }

    @Implementation
    protected int ipop() {
        synchronized (LOCK) {
            return (int) stack.remove(stack.size() - 1)[1];
        }
    }

    @Implementation
    protected int apop() {
        return ipop();
    }

    @Implementation
    protected int ipeek() {
        synchronized (LOCK) {
            return (int) stack.get(stack.size() - 1)[1];
        }
    }

    @Implementation
    protected int apeek() {
        return ipeek();
    }

    @Implementation
    protected int wrapUTF8String(byte[] data, int offset, int length) {
        synchronized (LOCK) {
            return newRef(new String(data, offset, length, StandardCharsets.UTF_8));
        }
    }

    @Implementation
    protected String loadString(int ref) {
        return (String) resolve(ref);
    }

    @Implementation
    protected String loadString(int ref, int offset, int length) {
        return ((String) resolve(ref)).substring(offset, offset + length);
    }

    @Implementation
    protected int getStringSize(int ref) {
        return ((String) resolve(ref)).length();
    }

    @Implementation
    protected int wrapNativeByteArrayDataN(byte[] data, int offset, int length) {
        synchronized (LOCK) {
            return newRef(Arrays.copyOfRange(data, offset, offset + length));
        }
    }

    @Implementation
    protected byte[] getNativeByteArrayDataN(int ref, int offset, int count) {
        return Arrays.copyOfRange((byte[]) resolve(ref), offset, offset + count);
    }

    @Implementation
    protected int getNativeByteArraySize(int ref) {
        return ((byte[]) resolve(ref)).length;
    }

    @Implementation
    protected void setNativeByteArrayData(byte[] data, int dataOffset, int ref, int offset, int count) {
        System.arraycopy(data, dataOffset, (byte[]) resolve(ref), offset, count);
    }

    @Implementation
    protected int wrapNativeIntArrayDataN(int[] data, int offset, int length) {
        synchronized (LOCK) {
            return newRef(Arrays.copyOfRange(data, offset, offset + length));
        }
    }

    @Implementation
    protected int[] getNativeIntArrayData(int ref, int offset, int count) {
        return Arrays.copyOfRange((int[]) resolve(ref), offset, offset + count);
    }

    @Implementation
    protected int[] getNativeArrayData(int ref, int offset, int count) {
        return getNativeIntArrayData(ref, offset, count);
    }

    @Implementation
    protected int getNativeIntArraySize(int ref) {
        return ((int[]) resolve(ref)).length;
    }

    @Implementation
    protected int getNativeArraySize(int ref) {
        return getNativeIntArraySize(ref);
    }

    @Implementation
    protected void setNativeIntArrayData(int[] data, int dataOffset, int ref, int offset, int count) {
        System.arraycopy(data, dataOffset, (int[]) resolve(ref), offset, count);
    }

    @Implementation
    protected void allocateNativeArrayData(int size) {
        synchronized (LOCK) {
            building = new int[size];
            buildingCount = 0;
        }
    }

    @Implementation
    protected void nativeArrayDataAddN(int ref) {
        synchronized (LOCK) {
            if (buildingCount == building.length) {
                building = Arrays.copyOf(building, buildingCount + 1);
            }
            building[buildingCount++] = ref;
        }
    }

    @Implementation
    protected int wrapNativeArrayData() {
        synchronized (LOCK) {
            return newRef(Arrays.copyOf(building, buildingCount));
        }
    }

    @Implementation
    protected int wrapLong(long value) {
        synchronized (LOCK) {
            return newRef(Long.valueOf(value));
        }
    }

    @Implementation
    protected long loadLong(int ref) {
        return (Long) resolve(ref);
    }

    @Implementation
    protected int wrapObject(int baseType, int length, Object handle) {
        synchronized (LOCK) {
            return newRef(handle);
        }
    }

    @Implementation
    protected Object loadObject(int ref) {
        return resolve(ref);
    }

    @Implementation
    protected void iputField(int obj, int index, int value) {
        synchronized (LOCK) {
            fields.put(((long) obj << 32) | index, value);
        }
    }

    @Implementation
    protected void aputField(int obj, int index, int value) {
        iputField(obj, index, value);
    }

    @Implementation
    protected int getField(int obj, int index) {
        synchronized (LOCK) {
            Integer v = fields.get(((long) obj << 32) | index);
            return v == null ? 0 : v;
        }
    }

    @Implementation
    protected void iputStatic(int index, int value) {
        synchronized (LOCK) {
            statics.put(index, value);
        }
    }

    @Implementation
    protected void aputStatic(int index, int value) {
        iputStatic(index, value);
    }

    @Implementation
    protected int igetStatic(int index) {
        return staticValue(index);
    }

    @Implementation
    protected int agetStatic(int index) {
        return staticValue(index);
    }
}
