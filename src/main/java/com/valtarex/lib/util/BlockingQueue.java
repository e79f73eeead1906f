package com.valtarex.lib.util;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * BlockingQueue is a Vector-based replacement for the Queue class. The difference
 * is that BlockingQueue is thread safe and blocks on remove().
 */
public class BlockingQueue
{
   /**
    * Every method locks this vector. Vector's own methods lock the same object, so isEmpty and
    * size need no extra block. Subclasses using it directly should lock it as well.
    */
   protected Vector m_vQueue = new Vector();

   private static final String[] STRINGS = {decode(toChars("")),
                                            decode(toChars("")), decode(toChars("")),
                                            decode(toChars(""))};


   /**
    * Wait until an element is available.
    */
   public Object remove() throws InterruptedException
   {
      boolean stop = ThreadContinuous.stopFlag;

      synchronized (m_vQueue)
      {
         // The loop re-checks after each wakeup, because another remover may have emptied the
         // queue first.
         while (m_vQueue.isEmpty())
         {
            m_vQueue.wait();

            if (stop)
            {
               break;
            }
         }

         Object obj = m_vQueue.firstElement();

         // obj is the first element, so the first equal match found is at index 0.
         m_vQueue.removeElement(obj);

         return obj;
      }
   }


   /**
    * Wait for an element to be available but only up until the timeout period.
    */
   public Object remove(long timeout) throws ExceptionNoValue, ExceptionInvalidArgument
   {
      // wait(0) would wait with no limit, so zero is rejected. A negative timeout makes wait throw
      // IllegalArgumentException, which propagates.
      if (timeout == 0)
      {
         Trace.logError(STRINGS[2], STRINGS[1]);
         throw new ExceptionInvalidArgument(STRINGS[0]);
      }

      Object obj = null;
      boolean noValue = false;

      try
      {
         synchronized (m_vQueue)
         {
            if (m_vQueue.isEmpty())
            {
               // Waits only once. A wakeup that still finds the queue empty ends in
               // ExceptionNoValue, even before the timeout.
               m_vQueue.wait(timeout);

               if (m_vQueue.isEmpty())
               {
                  noValue = true;
               }
            }
         }

         if (noValue)
         {
            throw new ExceptionNoValue();
         }

         // The lock is released between the check and the removal. If another thread takes the
         // element meanwhile, firstElement throws NoSuchElementException, which becomes
         // ExceptionNoValue below.
         synchronized (m_vQueue)
         {
            obj = m_vQueue.firstElement();

            m_vQueue.removeElement(obj);
         }
      }
      catch (InterruptedException e)
      {
         Trace.logError(STRINGS[2], STRINGS[3] + e);
         throw new ExceptionNoValue();
      }
      catch (NoSuchElementException e)
      {
         Trace.logError(STRINGS[2], (STRINGS[3] + e));
         throw new ExceptionNoValue();
      }

      return obj;
   }


   /**
    * Add an object to the end of the queue.
    */
   public void add(Object obj)
   {
      synchronized (m_vQueue)
      {
         m_vQueue.addElement(obj);
         // One added element wakes one waiting remover.
         m_vQueue.notify();
      }
   }


   /**
    * Is the queue empty?
    */
   public boolean isEmpty()
   {
      return m_vQueue.isEmpty();
   }


   /**
    * How many elements are in the queue?
    */
   public int size()
   {
      return m_vQueue.size();
   }


   /**
    * Remove an element at a specified position.
    */
   public void removeElementAt(int nIndex)
   {
      synchronized (m_vQueue)
      {
         // An out-of-range index throws ArrayIndexOutOfBoundsException.
         m_vQueue.removeElementAt(nIndex);
      }
   }


   /**
    * Get an element at a spefic position.
    */
   public Object elementAt(int nIndex)
   {
      synchronized (m_vQueue)
      {
         return m_vQueue.elementAt(nIndex);
      }
   }


   /**
    * Remove a specific element object.
    */
   public boolean removeElement(Object o)
   {
      synchronized (m_vQueue)
      {
         return m_vQueue.removeElement(o);
      }
   }


   /**
    * First step of decoding a stored string.
    */
   private static char[] toChars(String str)
   {
      char[] chars = str.toCharArray();

      // Only one-character strings get this extra XOR with 0x6f before decode.
      if (chars.length == 1)
      {
         chars[0] ^= 0x6f;
      }

      return chars;
   }


   /**
    * Decodes a stored string with a repeating five character XOR key.
    */
   private static String decode(char[] chars)
   {
      // The key cycles 122, 41, 6, 26, 111 over every five characters. XOR undoes itself, so the
      // same routine also encodes.
      int length = chars.length;

      for (int i = 0; length > i; i++)
      {
         int key;

         switch (i % 5)
         {
            case 0:
               key = 122;
               break;
            case 1:
               key = 41;
               break;
            case 2:
               key = 6;
               break;
            case 3:
               key = 26;
               break;
            default:
               key = 111;
               break;
         }

         chars[i] = (char) (chars[i] ^ key);
      }

      return new String(chars).intern();
   }
}
