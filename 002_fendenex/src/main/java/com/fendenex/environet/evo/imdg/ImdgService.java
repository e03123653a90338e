/*
 * Wraps one shared Hazelcast instance so callers can read and write named distributed maps without
 * handling an unavailable cluster. The instance arrives through the package-private initialize,
 * which the client manager calls after creating its client. Until then, and whenever the lifecycle
 * service reports the instance is not running, reads return an empty map, an empty list or null,
 * and writes and removals do nothing. Each enum constant's name is used as the Hazelcast map name.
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
	public enum DistributedMapName {
		POINT_VALUE,
		POINT_STATUS,
		COMPONENT_STATUS,
		LAST_SUCCESSFUL_POLL,
		USER_AUTH_SCHEME;
	}
	
	/**
	 * Held statically, so the instance given to initialize is seen by every caller whichever
	 * ImdgService reference they hold.
	 */
	private static HazelcastInstance hazelcastInstance;
	private static boolean isInitialized = false;
	
	private static final ImdgService instance = new ImdgService();
	
	private ImdgService() {
		//Exists only to prevent multiple instances
	}
	
	public static synchronized ImdgService getInstance() {
		return instance;
	}
	
	public static boolean isInitialized() {
		return isInitialized;
	}
	
	/**
	 * Only a non-null instance sets the flag, and nothing in this class clears it.
	 */
	static void initialize(HazelcastInstance providedHazelcastInstance) {
		hazelcastInstance = providedHazelcastInstance;
		
		if (hazelcastInstance != null) {
			isInitialized = true;
		}
	}
	
	/**
	 * Copies every entry into a new local HashMap, so the result is a snapshot: later cluster
	 * changes don't show in it, and edits to it are not written back.
	 */
	public <K, V> Map<K, V> getMap(DistributedMapName mapName) {
		Map<K, V> results = new HashMap<>();
		
		if (isInitialized && hazelcastInstance.getLifecycleService().isRunning()) {
			IMap<K, V> map = hazelcastInstance.getMap(mapName.name());
			map.forEach(results::put);
		}
		
		return results;
	}
	
	/**
	 * Keys are deduplicated through a HashSet and fetched in one getAll call. Absent keys add
	 * nothing, so keys [a, a, b] with only a stored yield one value, and the order follows the
	 * returned map rather than the input list.
	 */
	public <K, V> List<V> getMapValues(DistributedMapName mapName, List<K> keys) {
		List<V> results = new ArrayList<>();
		
		if (CollectionUtils.isNotEmpty(keys) && isInitialized && hazelcastInstance.getLifecycleService().isRunning()) {
			IMap<K, V> map = hazelcastInstance.getMap(mapName.name());
			results.addAll(map.getAll(new HashSet<>(keys)).values());
		}
		
		return results;
	}
	
	public <K, V> V getMapValue(DistributedMapName mapName, K key) {
		if (isInitialized && hazelcastInstance.getLifecycleService().isRunning()) {
			IMap<K, V> map = hazelcastInstance.getMap(mapName.name());
			return map.get(key);
		}
		
		return null;
	}
	
	/**
	 * Null keys or values are ignored. The stored value is read first and set is skipped when it
	 * equals the new one, so an unchanged value causes no write.
	 */
	public <K, V> void setMapValue(DistributedMapName mapName, K key, V value) {
		if (key == null || value == null) {
			return;
		}
		
		if (isInitialized && hazelcastInstance.getLifecycleService().isRunning()) {
			IMap<K, V> map = hazelcastInstance.getMap(mapName.name());
			if (!value.equals(map.get(key))) {
				map.set(key, value);
			}
		}
		
		return;
	}

	public void remove(DistributedMapName mapName, String key) {
		if (isInitialized && hazelcastInstance.getLifecycleService().isRunning()) {
			hazelcastInstance.getMap(mapName.name()).remove(key);
		}
	}
}
