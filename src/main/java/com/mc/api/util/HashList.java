/*
 * A LinkedList that also counts each element's occurrences in a HashMap. contains answers from the
 * map instead of scanning, and indexOf and lastIndexOf return -1 without a scan when the element
 * is absent. The overridden add and remove paths call incrementCount and decrementCount, so the
 * map holds the elements present with their counts, and a key leaves the map when its count
 * reaches zero. Mutators are synchronized on the list; contains and the index lookups are not.
 */
package com.mc.api.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class HashList<E> extends LinkedList<E>
{
   /**
    * generated serial version UID
    */
   private static final long serialVersionUID = -188001801617153614L;
   // number of occurrences of each element, used for fast contains checks
   private final Map<E, Integer> lookup = new HashMap<E, Integer>();

   /**
    * Used by clone. The elements and the counts are copied; Integer counts are immutable, so the
    * clone's counts change independently.
    */
   private HashList(HashList<E> hashList)
   {
      super.addAll(hashList);
      lookup.putAll(hashList.lookup);
   }

   public HashList()
   {
   }

   /**
    * A first add sets the count to 1; adding x twice gives x=2.
    */
   private synchronized void incrementCount(E e)
   {
      if (!lookup.containsKey(e))
      {
         lookup.put(e, 0);
      }
      lookup.put(e, lookup.get(e)+1);
   }

   /**
    * Example: a count of 2 becomes 1, and a count of 1 removes the key, so contains stays exact.
    * Elements not in the map are ignored.
    */
   private synchronized void decrementCount(Object e)
   {
      if (lookup.containsKey(e))
      {
         int count = lookup.get(e);
         if (count <= 1)
         {
            lookup.remove(e);
         }
         else
         {
            // The cast is unchecked. It is reached only for a key already in the map, which was
            // put there as an E.
            lookup.put((E)e, count-1);
         }
      }
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#add(java.lang.Object)
    */
   @Override
   public synchronized boolean add(E e)
   {
      if (super.add(e))
      {
         incrementCount(e);
         return true;
      }
      return false;
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#add(int, java.lang.Object)
    */
   @Override
   public synchronized void add(int index, E element)
   {
      super.add(index, element);
      incrementCount(element);
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#addAll(java.util.Collection)
    */
   @Override
   public synchronized boolean addAll(Collection<? extends E> c)
   {
      // Calls the indexed super version directly. LinkedList.addAll(c) delegates to addAll(int,
      // c), which is overridden here and would count each element a second time. Counts are added
      // only if the list changed, so an empty c touches neither side.
      boolean modified = super.addAll(size(), c);
      if (modified)
      {
         for (E e: c)
         {
            incrementCount(e);
         }
      }
      return modified;
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#addAll(int, java.util.Collection)
    */
   @Override
   public synchronized boolean addAll(int index, Collection<? extends E> c)
   {
      boolean modified = super.addAll(index, c);
      if (modified)
      {
         for (E e: c)
         {
            incrementCount(e);
         }
      }
      return modified;
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#clear()
    */
   @Override
   public synchronized void clear()
   {
      super.clear();
      lookup.clear();
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#clone()
    */
   @Override
   public Object clone()
   {
      return new HashList<E>(this);
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#contains(java.lang.Object)
    */
   @Override
   public boolean contains(Object o)
   {
      // Constant-time check against the counts instead of a list scan; it is correct only while
      // lookup stays in step with the list.
      return lookup.containsKey(o);
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#indexOf(java.lang.Object)
    */
   @Override
   public int indexOf(Object o)
   {
      // Absent elements return -1 without walking the list; present ones still need the linear
      // search for their position.
      if (!contains(o))
      {
         return -1;
      }
      else
      {
         return super.indexOf(o);
      }
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#lastIndexOf(java.lang.Object)
    */
   @Override
   public int lastIndexOf(Object o)
   {
      if (!contains(o))
      {
         return -1;
      }
      else
      {
         return super.lastIndexOf(o);
      }
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#remove(int)
    */
   @Override
   public synchronized E remove(int index)
   {
      E element = super.remove(index);
      if (element != null)
      {
         decrementCount(element);
      }
      return element;
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#remove(java.lang.Object)
    */
   @Override
   public synchronized boolean remove(Object o)
   {
      if (super.remove(o))
      {
         decrementCount(o);
         return true;
      }
      return false;
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#removeRange(int, int)
    */
   @Override
   protected synchronized void removeRange(int fromIndex, int toIndex)
   {
      // Counts are lowered before super removes the range, while get(i) can still see the
      // elements. Each get is itself a list walk. Arguments outside the list skip the counting and
      // go to super.removeRange unchanged.
      if (fromIndex >= 0 && fromIndex < size() && toIndex <= size() && toIndex > fromIndex)
      {
         for (int i=fromIndex; i<toIndex; i++)
         {
            decrementCount(get(i));
         }
      }
      super.removeRange(fromIndex, toIndex);
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#set(int, java.lang.Object)
    */
   @Override
   public synchronized E set(int index, E element)
   {
      // Decrementing before incrementing keeps the count right when an element replaces an equal
      // one: a count of 1 drops the key, then the key is restored at 1.
      E oldElement = super.set(index, element);
      decrementCount(oldElement);
      incrementCount(element);
      return oldElement;
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#removeAll(java.util.Collection)
    */
   @Override
   public synchronized boolean removeAll(Collection<?> c)
   {
      // super removes every occurrence of each element of c, so the matching keys are dropped
      // outright rather than counted down.
      if (super.removeAll(c))
      {
         Collection<?> keys = lookup.keySet();
         keys.removeAll(c);
         return true;
      }
      return false;
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#retainAll(java.util.Collection)
    */
   @Override
   public synchronized boolean retainAll(Collection<?> c)
   {
      // Kept elements keep all their occurrences, so their counts stand; only keys not in c are
      // dropped.
      if (super.retainAll(c))
      {
         Collection<?> keys = lookup.keySet();
         keys.retainAll(c);
         return true;
      }
      return false;
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#addFirst(java.lang.Object)
    */
   @Override
   public synchronized void addFirst(E e)
   {
      super.addFirst(e);
      incrementCount(e);
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#addLast(java.lang.Object)
    */
   @Override
   public synchronized void addLast(E e)
   {
      super.addLast(e);
      incrementCount(e);
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#offer(java.lang.Object)
    */
   @Override
   public synchronized boolean offer(E e)
   {
      // Uses super.add rather than this.add, so the element is counted once here and not again
      // through the overridden add.
      if (super.add(e))
      {
         incrementCount(e);
         return true;
      }
      return false;
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#offerFirst(java.lang.Object)
    */
   @Override
   public synchronized boolean offerFirst(E e)
   {
      addFirst(e);
      return true;
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#offerLast(java.lang.Object)
    */
   @Override
   public synchronized boolean offerLast(E e)
   {
      return offer(e);
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#poll()
    */
   @Override
   public synchronized E poll()
   {
      E e = super.poll();
      if (e != null)
      {
         decrementCount(e);
      }
      return e;
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#pollFirst()
    */
   @Override
   public synchronized E pollFirst()
   {
      // poll removes from the head, so pollFirst reuses it with its counting.
      return poll();
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#pollLast()
    */
   @Override
   public synchronized E pollLast()
   {
      // Returns null on an empty list instead of the NoSuchElementException that removeLast would
      // throw.
      if (isEmpty())
      {
         return null;
      }
      return removeLast();
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#push(java.lang.Object)
    */
   @Override
   public synchronized void push(E e)
   {
      addFirst(e);
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#pop()
    */
   @Override
   public synchronized E pop()
   {
      // Goes through the overridden removeFirst, which lowers the count; an empty list throws
      // NoSuchElementException.
      return removeFirst();
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#remove()
    */
   @Override
   public synchronized E remove()
   {
      // Calls super.removeFirst, not this.removeFirst, so the count is lowered only once, here.
      E e = super.removeFirst();
      if (e != null)
      {
         decrementCount(e);
      }
      return e;
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#removeFirst()
    */
   @Override
   public synchronized E removeFirst()
   {
      E e = super.removeFirst();
      if (e != null)
      {
         decrementCount(e);
      }
      return e;
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#removeLast()
    */
   @Override
   public synchronized E removeLast()
   {
      E e = super.removeLast();
      if (e != null)
      {
         decrementCount(e);
      }
      return e;
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#removeFirstOccurrence(java.lang.Object)
    */
   @Override
   public synchronized boolean removeFirstOccurrence(Object o)
   {
      // Example: in [a, b, a], the first occurrence of a is at 0, and remove(0) lowers a's count
      // from 2 to 1 through the overridden remove(int).
      int i = indexOf(o);
      if (i >= 0)
      {
         remove(i);
         return true;
      }
      return false;
   }

   /* (non-Javadoc)
    * @see java.util.LinkedList#removeLastOccurrence(java.lang.Object)
    */
   @Override
   public synchronized boolean removeLastOccurrence(Object o)
   {
      // Example: in [a, b, a], lastIndexOf gives 2, and remove(2) lowers a's count from 2 to 1.
      int i = lastIndexOf(o);
      if (i >= 0)
      {
         remove(i);
         return true;
      }
      return false;
   }
}
