/*
 * Keeps snapshots of one list and three maps of string-keyed lists per integer id, held in four
 * parallel SparseArrays. store copies its arguments into the slots for an id, the getters hand
 * back the stored copies, and clearId empties all four slots. The variants without an id all use
 * id 0.
 */
package app.storage;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListCache {
  private static final ListCache instance = new ListCache();

  private final SparseArray lists = new SparseArray();
  private final SparseArray maps1 = new SparseArray();
  private final SparseArray maps2 = new SparseArray();
  private final SparseArray extra = new SparseArray();

  private ListCache() {}

  public static synchronized ListCache getInstance() {
    return instance;
  }

  public void clear() {
    clearId(0);
  }

  public void clearId(int id) {
    lists.remove(id);
    maps1.remove(id);
    maps2.remove(id);
    extra.remove(id);
  }

  /**
   * Has no id variant, so only slot 0 of the extra maps can be read.
   */
  public Map getExtraMaps() {
    return (Map)extra.get(0);
  }

  public Map getAltMaps() {
    return getAltMaps(0);
  }

  /**
   * Returns the stored copy itself, so changes made through it change the cache. Returns null when
   * nothing is stored for id.
   */
  public Map getAltMaps(int id) {
    return (Map)maps2.get(id);
  }

  public Map getListMaps() {
    return getListMaps(0);
  }

  public Map getListMaps(int id) {
    return (Map)maps1.get(id);
  }

  public List getLists() {
    return getLists(0);
  }

  public List getLists(int id) {
    return (List)lists.get(id);
  }

  /**
   * Each argument is copied one level deep: a new list, or a new map of new lists, while the
   * elements themselves are shared. A null argument removes that slot instead of storing it. Map
   * entries with null values are dropped, so {"a": [x], "b": null} is stored as {"a": [x]}. A
   * non-String key with a non-null value throws ClassCastException.
   */
  public void store(int id, List list, Map map1, Map map2, Map map3) {
    if (list != null) {
      lists.put(id, new ArrayList(list));
    } else {
      lists.remove(id);
    }

    if (map1 != null) {
      Map copyMap = new HashMap(map1.size());
      for (Iterator iter = map1.entrySet().iterator(); iter.hasNext(); ) {
        Map.Entry entry = (Map.Entry)iter.next();
        Object val = entry.getValue();
        if (val != null) {
          copyMap.put((String)entry.getKey(), new ArrayList((Collection)val));
        }
      }
      maps1.put(id, copyMap);
    } else {
      maps1.remove(id);
    }

    if (map2 != null) {
      Map copyMap2 = new HashMap(map2.size());
      for (Iterator iter = map2.entrySet().iterator(); iter.hasNext(); ) {
        Map.Entry entry = (Map.Entry)iter.next();
        Object val = entry.getValue();
        if (val != null) {
          copyMap2.put((String)entry.getKey(), new ArrayList((Collection)val));
        }
      }
      maps2.put(id, copyMap2);
    } else {
      maps2.remove(id);
    }

    if (map3 != null) {
      Map copyMap3 = new HashMap(map3.size());
      for (Iterator iter = map3.entrySet().iterator(); iter.hasNext(); ) {
        Map.Entry entry = (Map.Entry)iter.next();
        Object val = entry.getValue();
        if (val != null) {
          copyMap3.put((String)entry.getKey(), new ArrayList((Collection)val));
        }
      }
      extra.put(id, copyMap3);
    } else {
      extra.remove(id);
    }
  }

  public void storeDefault(List list, Map map1, Map map2, Map map3) {
    store(0, list, map1, map2, map3);
  }
}
