/*
 * Reports the fixed target name "fabric" through one static method that takes no input and holds
 * no state.
 */
package architectury_inject_logbookcompanion_common_f634ef72b3d646998e947e7a154612e7_51756c8b1a795b940f8dfdb812e8d9f3d04e4899c59f80a5baeab6662df5040clogbookcompanionmc1201common200beta2devjar;

/**
 * Fabric platform methods implementation.
 */
public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
