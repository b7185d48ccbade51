package com.mc.api.util;

import java.util.Map;

/**
 * A map whose values also identify their keys, so a key can be found or removed by its value. Each
 * value maps to at most one key.
 */
public interface BidirectionalMap<KEY, VALUE> extends Map<KEY, VALUE>
{

   /**
    * Returns the key associated with the specified value. Returns null if none.
    *
    * @param value
    *            value to search for
    * @return
    *            key associated with the specified value; otherwise, null if none
    */
   KEY getKey(VALUE value);

   /**
    * Returns an inverted copy of this map, i.e. a map which has values as keys and keys as values
    *
    * @return
    *            an inverted copy of this map
    */
   BidirectionalMap<VALUE, KEY> inverseMap();

   /**
    * Removes the key (and it's corresponding value) associated with the
    * specified value from this map if present.
    *
    * @param value
    *            value
    * @return
    *            previous key associated with the specified value, or null if
    *            there was no mapping for value.
    */
   KEY removeValue(VALUE value);

}
