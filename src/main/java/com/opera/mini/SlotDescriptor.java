/*
 * Immutable record that ties a class name, method name, access value and descriptor to an integer
 * slot; toString prints the four keys in braces, followed by the slot.
 */
package com.opera.mini;

final class SlotDescriptor {
    final String className;
    final String methodName;
    final int access;
    final String descriptor;
    final int slot;

    SlotDescriptor(String className, String methodName, int access, String descriptor, int slot) {
        this.className = className;
        this.methodName = methodName;
        this.access = access;
        this.descriptor = descriptor;
        this.slot = slot;
    }

    @Override
    public final String toString() {
        return "{" + this.className + ", " + this.methodName + ", " + this.access + ", " + this.descriptor + "} -> slot " + this.slot;
    }
}
