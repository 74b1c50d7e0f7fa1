// ============================================================================
// HighResolutionTimer
// ============================================================================
public class HighResolutionTimer {

    static { JavaSleepBugFix.ref(); }

    /**
     * The nanoTime at construction or reset; every reading is relative to it.
     */
    private long m_start;

    public HighResolutionTimer() { reset(); }
    public void reset() { m_start = G.nanoTime(); }

    public long ns() { return G.nanoTime() - m_start; }
    public long us() { return (G.nanoTime() - m_start) / 1000; }
    public long ms() { return (G.nanoTime() - m_start) / 1000000; }

    public void spinUntil(long target_ns)
    {
	if (G.g_bHRT) {
	    // Busy-waits for precision, taking a whole core while it waits, and returns at once if the
	    // target has already passed.
	    while(ns() < target_ns) { }
	} else {
	    // Sleep in whole milliseconds, rounded up
	    G.sleep((target_ns - ns() + 999999) / 1000000); 
	}
    }

    // END CLASS
}
