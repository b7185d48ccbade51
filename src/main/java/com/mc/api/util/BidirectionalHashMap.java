/*
 * A HashMap that also keeps a reverse map from value to key, so a key can be found from its value
 * without a scan. put keeps the two sides one-to-one by dropping any entry that already uses the
 * new key or the new value. remove, removeValue and clear update both sides. clone and inverseMap
 * build new instances from copies of both maps.
 */
package com.mc.api.util;

import java.util.HashMap;
import java.util.Map;

public class BidirectionalHashMap<KEY, VALUE> extends HashMap<KEY, VALUE> implements BidirectionalMap<KEY, VALUE>
{
   /**
    * default serial version id
    */
   private static final long serialVersionUID = 3458098843209731522L;
   /**
    * Mirror of the forward entries with value as key. The overridden mutators keep it in step with
    * the inherited map.
    */
   private final HashMap<VALUE, KEY> reverseMap;

   public BidirectionalHashMap()
   {
      reverseMap = new HashMap<VALUE, KEY>();
   }

   /**
    * Used by clone and inverseMap. Both maps are copied here: super(keyMap) through HashMap's copy
    * constructor, the reverse side through new HashMap. The new instance therefore shares no map
    * with its source.
    */
   private BidirectionalHashMap(HashMap<KEY, VALUE> keyMap, HashMap<VALUE, KEY> valueMap)
   {
      super(keyMap);
      reverseMap = new HashMap<VALUE, KEY>(valueMap);
   }

   /* (non-Javadoc)
    * @see com.mc.api.util.BidirectionalMap#getKey(VALUE)
    */
   @Override
   public KEY getKey(VALUE value)
   {
      return reverseMap.get(value);
   }

   /* (non-Javadoc)
    * @see com.mc.api.util.BidirectionalMap#inverseMap()
    */
   @Override
   public BidirectionalMap<VALUE, KEY> inverseMap()
   {
      // Passing reverseMap as the forward side and this as the reverse side swaps the roles.
      // Because both are copied, later changes to either map do not reach the other.
      return new BidirectionalHashMap<VALUE, KEY>(this.reverseMap, this);
   }

   /* (non-Javadoc)
    * @see com.mc.api.util.BidirectionalMap#removeValue(VALUE)
    */
   @Override
   public synchronized KEY removeValue(VALUE value)
   {
      KEY key = reverseMap.get(value);
      if (key != null)
      {
         remove(key);
         reverseMap.remove(value);
         return key;
      }
      else
      {
         return null;
      }
   }

   /* (non-Javadoc)
    * @see java.util.AbstractMap#clear()
    */
   @Override
   public synchronized void clear() {
      super.clear();
      reverseMap.clear();
   }

   /* (non-Javadoc)
    * @see java.util.AbstractMap#clone()
    */
   @Override
   public Object clone() {
      return new BidirectionalHashMap<KEY, VALUE>(this, reverseMap);
   }

   /* (non-Javadoc)
    * @see java.util.AbstractMap#put(java.lang.Object, java.lang.Object)
    */
   @Override
   public synchronized VALUE put(KEY key, VALUE value) {
      // Keeps the mapping one-to-one. Example: with {a=1, b=2}, put(a,2) first drops b, the old
      // owner of 2, then drops 1 from reverseMap because a held it. The result is {a=2}, and the
      // call returns 1.
      if (reverseMap.containsKey(value)) {
         KEY oldKey = reverseMap.remove(value);
         super.remove(oldKey);
      }
      if (super.containsKey(key)) {
         reverseMap.remove(super.get(key));
      }
      reverseMap.put(value, key);
      return super.put(key, value);
   }

   /* (non-Javadoc)
    * @see java.util.HashMap#putAll(java.util.Map)
    */
   @Override
   public void putAll(Map<? extends KEY, ? extends VALUE> m) {
      // Goes through put for each entry so the one-to-one rule holds; a later entry of m wins over
      // an earlier conflicting one.
      for (java.util.Map.Entry<? extends KEY, ? extends VALUE> entry : m.entrySet()){
         put(entry.getKey(), entry.getValue());
      }
   }

   /* (non-Javadoc)
    * @see java.util.AbstractMap#remove(java.lang.Object)
    */
   @Override
   public synchronized VALUE remove(Object key) {
      // If key was absent, value is null and only a null-valued reverse entry would be touched.
      VALUE value = super.remove(key);
      if (reverseMap.containsKey(value)) {
         reverseMap.remove(value);
      }
      return value;
   }


}
