// Stand-in for the host platform: distributed lock (here: a per-key lock inside the JVM).
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lock per key. tryLock does not wait: it returns false at once when another thread holds the key
 * (the wait time is not honoured). close() releases a hold this object still has.
 */
public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    private int holds;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock create(String key) {
        return new DLock(LOCKS.computeIfAbsent(key, k -> new ReentrantLock()));
    }

    public boolean tryLock(long waitMillis) {
        if (lock.tryLock()) {
            holds++;
            return true;
        }
        return false;
    }

    public void unlock() {
        if (holds > 0) {
            holds--;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (holds > 0) {
            unlock();
        }
    }
}
