/*
 * Installs itself as the security manager for the length of one action, so that a call to
 * System.exit records its status and throws instead of stopping the JVM. The previous manager is
 * always put back, even when the action throws.
 */
package support;

/**
 * Runs an action that ends the process, keeping the test JVM alive: System.exit throws instead,
 * and the status it was called with is returned (-1 when it was not called). Lives outside the
 * app's packages so that Robolectric does not instrument it.
 */
public final class ExitTrap extends SecurityManager {
    /**
     * Stays -1 unless checkExit runs.
     */
    private int status = -1;

    public static int run(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            action.run();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
        return trap.status;
    }

    @Override
    public void checkExit(int exitStatus) {
        status = exitStatus;
        throw new SecurityException("exit " + exitStatus);
    }

    /**
     * Left empty so that every other permission check passes, including the one for putting the
     * previous manager back.
     */
    @Override
    public void checkPermission(java.security.Permission perm) {
    }
}
