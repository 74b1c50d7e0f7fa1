// ============================================================================
// JavaSleepBugFix
// ============================================================================
public class JavaSleepBugFix {

    // Loading this class starts a daemon thread that sleeps forever. While a long sleep is
    // pending, the JVM keeps the OS on its high-resolution timer, so short Thread.sleep calls
    // elsewhere are not rounded up to a coarse tick.
    static {
	Thread t = new Thread("JavaSleepBugFix") {
	    public void run() {
		while(true) {
		    G.sleep(Long.MAX_VALUE);
		}
	    }
	};
	t.setDaemon(true);
	t.start();
    }

    /**
     * Callers call this first, only to make sure the class is loaded.
     */
    public static void ref() { }

    // END CLASS
}
