/*
 * Gives each thread its own stack, which starts empty. A thread created by another thread starts
 * with a new stack holding the creator's elements, so pushes and pops in one thread do not change
 * the other's stack, though the element objects themselves are shared.
 */
package com.mc.api.util;

import java.util.Stack;

public class ClonedInheritableThreadLocalStack<E> extends InheritableThreadLocal<Stack<E>>
{
   @Override
   protected Stack<E> childValue(Stack<E> parentValue)
   {
      Stack<E> stack = new Stack<E>();
      stack.addAll(parentValue);
      return stack;
   }

   @Override
   protected Stack<E> initialValue()
   {
      return new Stack<E>();
   }
}
