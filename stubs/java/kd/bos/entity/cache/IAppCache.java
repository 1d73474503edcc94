// Stand-in for the host platform: an application cache region.
package kd.bos.entity.cache;

/** Key/value cache of one region. */
public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void put(String key, Object value, int timeoutSeconds);

    void remove(String key);
}
