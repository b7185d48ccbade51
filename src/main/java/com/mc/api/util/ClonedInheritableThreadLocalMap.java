package com.mc.api.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A thread local map; a thread started from another begins with a copy of the other's map.
 */
public class ClonedInheritableThreadLocalMap<K, V> extends InheritableThreadLocal<Map<K, V>>
{
   @Override
   protected Map<K, V> childValue(Map<K, V> parentValue)
   {
      return new HashMap<K, V>(parentValue);
   }

   @Override
   protected Map<K, V> initialValue()
   {
      return new HashMap<K, V>();
   }
}
