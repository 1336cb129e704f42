/*
 * Records undoable actions in a ring of MAX_UNDO + 1 slots addressed by the growing counters
 * first, current and last, with first <= current <= last. Events from first up to current can be
 * undone and from current up to last redone; doIt discards the redo part before recording. The
 * owner's undo menu is refreshed only when undo or redo availability changes, and a flag tracks
 * changes since mark.
 */
package com.syrorio.rt.util;

public class UndoChain
implements AgiUndoChain
{
   public static final int      MAX_UNDO = 100;
   /**
    * One spare slot over MAX_UNDO; counters map to slots modulo MAX_UNDO + 1.
    */
   private       Undoable []    queue    = new Undoable[MAX_UNDO + 1];
   private       int            first;
   private       int            last;
   private       int            current = 0;
   private       boolean        m_hasChangedSinceMarked;
   private       AgiUndoChainOwner m_owner;
   private       AgiUndoChainObserver m_observer;


   /*
    * Constructor.
    */
   public UndoChain(AgiUndoChainOwner subprog)
   {
      first = last = 0;
      m_owner = subprog;
   }


   /*
    * Debugging.
    */
   public void DEBUGDump()
   {
      System.out.println("Undo chain: first = "+first+", last = "+last+", current = "+current);
      for ( int i = first; i < last; i++ )
      {
         if ( i == current )
            System.out.println("["+i+"] c "+getEvent(i));
         else
            System.out.println("["+i+"]   "+getEvent(i));
      }
   }
   

   /*
    * AgiUndoChain interface methods.
    */
   public boolean canRedo()
   {
      return current < last;
   }

   public boolean canUndo()
   {
      return current > first;
   }

   public void clear()
   {
      boolean updatemenus;
      // Menus are refreshed only if the chain held entries.
      updatemenus = first != last;
      if (m_observer != null)
         m_observer.clearUndo();
      recycle(first, last);
      first = last = current = 0;
      if (updatemenus)
      {
         m_owner.updateUndoMenu();
      }
      m_hasChangedSinceMarked = false;
   }
   
   public void doIt (Undoable u) throws AgoException
   {
      boolean updatemenus = current < last;
      recycle(current, last);
      // A new action merged into the previous event is recycled instead of recorded, and the redo
      // entries are gone.
      if ( current > first && getEvent(current - 1).combine(u))
      {
         u.recycle();
         last = current;
         if (updatemenus)
         m_owner.updateUndoMenu();
      }
      else
      {
         u.doIt();
         setEvent(current, u);
         last = ++current;
         // Keeps at most MAX_UNDO undoable events: with first 0, the 101st action makes last 101
         // and drops the oldest by moving first to 1.
         if ( last == first + MAX_UNDO + 1)
         {
            first++;
         }
         // current == first + 1 means undo has just become possible.
         if ( current == first + 1 || updatemenus)
         m_owner.updateUndoMenu();
      }
      m_hasChangedSinceMarked = true;
   }

   private Undoable getEvent (int i)
   {
      return queue[i % (MAX_UNDO + 1)];
   }

   public boolean hasChangedSinceMarked()
   {
      return m_hasChangedSinceMarked;
   }

   public void mark()
   {
      m_hasChangedSinceMarked = false;
   }


   private void recycle (int from, int to)
   {
      for ( int i = from; i < to; i++ )
      if ( getEvent(i) != null )
      {
         getEvent(i).recycle();
         setEvent(i, null);
      }
   }

   public void redo () throws AgoException
   {
      if ( current < last )
      {
         current++;
         // Refresh when undo becomes possible or redo runs out, before the event's own redo runs.
         if ( current == first + 1 || current == last )
         m_owner.updateUndoMenu();
         getEvent(current-1).redo();
      }
      m_hasChangedSinceMarked = true;
   }

   private void setEvent (int i, Undoable u)
   {
      queue[i % (MAX_UNDO + 1)] = u;
   }

   public void setUndoObserver(AgiUndoChainObserver observer)
   {
      m_observer = observer;
   }

   public void undo () throws AgoException
   {
      if ( current > first )
      {
         current--;
         // Refresh when undo runs out or redo becomes possible, before the event's own undo runs.
         if ( current == first || current + 1 == last )
         m_owner.updateUndoMenu();
         getEvent(current).undo();
      }
      m_hasChangedSinceMarked = true;
   }
}
