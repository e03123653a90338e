/*
 * Keeps a single static Hazelcast instance and offers typed get, set and remove on its maps, keyed
 * by DistributedMapName. Every operation first checks that initialize has received a non-null
 * instance and that its lifecycle is still running. When either check fails, reads return an empty
 * collection or null, and writes do nothing.
 */
package com.fendenex.environet.evo.imdg;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class ImdgService {

  private static HazelcastInstance hazelcastInstance;
  private static boolean isInitialized = false;


  private static final ImdgService instance = new ImdgService();

  private ImdgService() {
  }

  public static synchronized ImdgService getInstance() {
    return instance;
  }

  public static boolean isInitialized() {
      return isInitialized;
  }
  
  /**
   * A null argument stores null but leaves isInitialized unchanged.
   */
  static void initialize(HazelcastInstance providedHazelcastInstance) {
    hazelcastInstance = providedHazelcastInstance;
    if (hazelcastInstance != null) {
      isInitialized = true;
    }
  }
  
  /**
   * Copies every entry into a new HashMap, so callers get a local snapshot rather than a live
   * view.
   */
  public <K,V> Map<K,V> getMap(DistributedMapName mapName) {
    Map<K,V> results = new HashMap<>();

    if (isInitialized && hazelcastInstance.getLifecycleService().isRunning()) {
      IMap<K,V> map = hazelcastInstance.getMap(mapName.name());
      map.forEach((k, v) -> results.put(k, v));
    }

    return results;
  }

  /**
   * Keys are passed through a HashSet, so duplicates collapse. getAll returns only keys that are
   * present, so the list can be shorter than keys and its order is not tied to theirs.
   */
  public <K,V> List<V> getMapValues(DistributedMapName mapName, List<K> keys) {
    List<V> results = new ArrayList<>();

    if (CollectionUtils.isNotEmpty(keys) &&isInitialized && hazelcastInstance.getLifecycleService().isRunning()) {
      IMap<K,V> map = hazelcastInstance.getMap(mapName.name());
      results.addAll(map.getAll(new HashSet<>(keys)).values());
    }

    return results;
  }

  public <K,V> V getMapValue(DistributedMapName mapName, K key) {
    if (isInitialized && hazelcastInstance.getLifecycleService().isRunning()) {
      IMap<K,V> map = hazelcastInstance.getMap(mapName.name());
      return map.get(key);
    }

    return null;
  }

  public <K,V> void setMapValue(DistributedMapName mapName, K key, V value) {

    // A null key or value makes the call a no-op.
    if (key == null || value == null) {
      return;
    }

    if (isInitialized && hazelcastInstance.getLifecycleService().isRunning()) {
      IMap<K,V> map = hazelcastInstance.getMap(mapName.name());
      // Reads the stored value first and writes only when equals says it differs. set does not
      // return the previous value.
      if (!value.equals(map.get(key))) {
        map.set(key, value);
      }
    }

  }

  public void remove(DistributedMapName mapName, String key) {
    if (isInitialized && hazelcastInstance.getLifecycleService().isRunning()) {
      hazelcastInstance.getMap(mapName.name()).remove(key);
    }
  }

  /**
   * The constant's name() is used as the Hazelcast map name, so renaming a constant points it at a
   * different map.
   */
  public enum DistributedMapName {
    POINT_VALUE,
    POINT_STATUS,
    COMPONENT_STATUS,
    LAST_SUCCESSFUL_POLL,
    USER_AUTH_SCHEME;
  }

}
