/*
 * Keeps rows as a tree of TreeDataStoreNode objects under a hidden root TreeNode, and lets
 * DataCursor callers move, insert, delete and read properties through the node each cursor holds.
 * Each cursor-taking method starts with validate, which asserts the cursor belongs to this store
 * and returns its node. A null node means the cursor sits at top level before any row, so
 * top-level moves and inserts go to m_root. Mutations broadcast a pre-event, change the links, put
 * the new row in the cursor, then broadcast the post-event. A node may instead own a child
 * DataStore, which gotoChild enters in place of TreeNode children.
 */
package com.syrorio.rt.util;

public class TreeDataStore extends DataStore
{
   /**
    * Hidden root whose children are the top-level rows; the move methods never put it into a
    * cursor, and gotoParent hands off to the superclass instead of reaching it.
    */
   private TreeNode m_root = new TreeNode();
   
   public TreeDataStore()
   {
      this(null);
   }
   
   public TreeDataStore(DataCursor connectcursor)
   {
      super(connectcursor);
   }
   
   /**
    * True when the node has TreeNode children or a child DataStore; a cursor with no node gives
    * false even when the root has rows.
    */
   public boolean allowsChildren(DataCursor cursor)
   {
      TreeDataStoreNode node = validate(cursor);
      if (node == null)
      {
         return false;
      }
      else
      {
         return (node.getHead() != null) || (node.getChildDS() != null);
      }
   }
   
   public void appendChild(DataCursor cursor)
   {
      // This creates a new child at the end of the child list of the node under the cursor.
      TreeNode newnode = createTreeNode();
      // The flag is false for appendChild and insertAfter and true for insertBefore.
      Object [] info = new Object [] { cursor, Misc.getBoolean(false) };
      broadcast(DATA_ROW_PRE_INSERT, info);
      TreeNode node = validate(cursor);
      // With no node under the cursor, the new row becomes the last top-level row.
      if (node == null)
      {
         m_root.appendTail(newnode);
      }
      else
      {
         node.appendTail(newnode);
      }
      // The cursor moves onto the new row before DATA_ROW_INSERTED, so listeners read the inserted
      // node from it.
      cursor.setObject(newnode);
      broadcast(DATA_ROW_INSERTED, cursor);
   }
   
   /**
    * Factory for new rows; validate casts cursor objects to TreeDataStoreNode, so an override must
    * return that type.
    */
   protected TreeNode createTreeNode()
   {
      return new TreeDataStoreNode();
   }
   
   public DataCursor cursorFromNode(TreeDataStoreNode node)
   {
      // Climbs the parent chain to confirm the node hangs under this store's root; a detached node
      // ends the walk on null and fails the assertion.
      TreeNode p = node.getParent();
      while ((p != null) && (p != m_root))
      {
         p = p.getParent();
      }
      Assert.isNonNull(p, "Node is not in the TreeDataStore");
      return new DataCursor(this, node);
   }
   
   public void delete(DataCursor cursor)
   {
      TreeNode node = validate(cursor);
      broadcast(DATA_ROW_PRE_DELETE, cursor);
      // tempcursor finds where the cursor lands after deletion, while eventcursor keeps pointing
      // at the removed node for the DATA_ROW_DELETED listeners.
      DataCursor tempcursor = cursor.copyCursor();
      DataCursor eventcursor = cursor.copyCursor();
      try
      {
         // Tries the next sibling, then the previous one, then the parent; an exception is ignored
         // and leaves tempcursor where the attempts left it.
         if ((gotoNext(tempcursor)) || (gotoPrev(tempcursor)))
         {
            ; // Cursor set successfully.
         }
         else
         {
            gotoParent(tempcursor);
         }
      }
      catch(Exception e)
      {
         // We don't care if the goto fails, the node is removed anyway.
      }
      // Removal relinks the siblings and renumbers the ones after the node.
      node.remove();
      cursor.setObject(tempcursor.getObject());
      broadcast(DATA_ROW_DELETED, eventcursor);
   }
   
   public int getChildEntryCount(DataCursor cursor)
   {
      TreeDataStoreNode node = validate(cursor);
      if (node == null)
      {
         return m_root.getChildEntryCount();
      }
      else
      {
         return node.getChildEntryCount();
      }
   }
   
   public int getDisplayEntryNumber(DataCursor cursor)
   {
      TreeDataStoreNode node = validate(cursor);
      if (node == null)
      {
         return -1;
      }
      else
      {
         // -1 marks a display number not yet set; it is filled from the entry number and cached,
         // so a row at position 2 reports 2 until setDisplayEntryNumber overrides it.
         int id = node.getDisplayEntryNumber();
         if (id == -1)
         {
            id = node.getEntryNumber();
            node.setDisplayEntryNumber(id);
         }
         return id;
      }
   }

   public int getEntryNumber(DataCursor cursor)
   {
      TreeNode node = validate(cursor);
      if (node == null)
      {
         return -1;
      }
      else
      {
         return node.getEntryNumber();
      }
   }
   
   public Object getProperty(DataCursor cursor, String key)
   {
      AgiPropertyBag node = validate(cursor);
      if (node == null)
      {
         return null;
      }
      else
      {
         return node.getProperty(key);
      }
   }

   protected TreeNode getRoot()
   {
      return m_root;
   }

   public boolean gotoChild(DataCursor cursor) throws AgoSecurityException, 
                                                      AgoTransientSystemException,
                                                      AgoUnrecoverableSystemException
   {
      TreeDataStoreNode tnode = validate(cursor);
      DataStore childDS = null;
      // A child DataStore takes precedence over TreeNode children.
      if ((tnode != null) && ((childDS = tnode.getChildDS()) != null))
      {
         DataCursor newCursor = new DataCursor(childDS);
         // The fresh cursor is stepped to the child store's first row; if there is one the
         // caller's cursor is relocated into that store, otherwise false is returned without
         // trying TreeNode children.
         if (newCursor.gotoNextNT())
         {
            cursor.setLocation(newCursor.getStore(), newCursor.getObject());
            return true;
         }
         return false;
      }
      TreeNode node = null;
      if (tnode == null)
      {
         node = m_root;
      }
      else
      {
         node = tnode;
      }
      // With no cursor node the first top-level row is the child; a node with no children leaves
      // the decision to the superclass.
      node = node.getHead();
      if (node != null)
      {
         cursor.setObject(node);
         return true;
      }
      return super.gotoChild(cursor);
   }
   
   public boolean gotoFirst(DataCursor cursor) throws AgoSecurityException, 
                                                      AgoTransientSystemException,
                                                      AgoUnrecoverableSystemException
   {
      TreeNode node = validate(cursor);
      if (node == null)
      {
         node = m_root.getHead();
      }
      else
      {
         // Moves to the first sibling of the cursor's node, or the first top-level row when it
         // holds none; false only when that list is empty.
         node = node.getParent().getHead();
      }
      if (node == null)
      {
         return false;
      }
      cursor.setObject(node);
      return true;
   }
   
   public boolean gotoLast(DataCursor cursor) throws AgoSecurityException, 
                                                     AgoTransientSystemException,
                                                     AgoUnrecoverableSystemException
   {
      TreeNode node = validate(cursor);
      if (node == null)
      {
         node = m_root.getTail();
      }
      else
      {
         // Mirror of gotoFirst using the tail of the sibling list.
         node = node.getParent().getTail();
      }
      if (node == null)
      {
         return false;
      }
      cursor.setObject(node);
      return true;
   }
   
   public boolean gotoNext(DataCursor cursor) throws AgoSecurityException, 
                                                     AgoTransientSystemException,
                                                     AgoUnrecoverableSystemException
   {
      TreeNode node = validate(cursor);
      // A cursor with no node counts as standing before the first top-level row, so gotoNext from
      // it lands on the root's head.
      if (node == null)
      {
         node = m_root.getHead();
      }
      else
      {
         node = node.getNext();
      }
      if (node == null)
      {
         return false;
      }
      cursor.setObject(node);
      return true;
   }
   
   public boolean gotoParent(DataCursor cursor)
   {
      TreeNode node = validate(cursor);
      if (node == null)
      {
         return super.gotoParent(cursor);
      }
      else
      {
         node = node.getParent();
         // Top-level rows have m_root as parent; instead of exposing the hidden root, the move is
         // passed to the superclass.
         if (node == m_root)
         {
            return super.gotoParent(cursor);
         }
         cursor.setObject(node);
         return true;
      }
   }
   
   public boolean gotoPrev(DataCursor cursor) throws AgoSecurityException, 
                                                     AgoTransientSystemException,
                                                     AgoUnrecoverableSystemException
   {
      TreeNode node = null;
      // Unlike gotoNext there is no row before the start, so a cursor with no node returns false.
      if ((node = validate(cursor)) == null)
      {
         return false;
      }
      if ((node = node.getPrev()) == null)
      {
         return false;
      }
      cursor.setObject(node);
      return true;
   }
   
   public void insertAfter(DataCursor cursor)
   {
      TreeNode newnode = createTreeNode();
      TreeNode node = null;
      node = validate(cursor);
      Object [] info = new Object [] { cursor, Misc.getBoolean(false) };
      broadcast(DATA_ROW_PRE_INSERT, info);
      // With no cursor node the new row becomes the first top-level row, not the last as in
      // appendChild.
      if (node == null)
      {
         m_root.appendHead(newnode);
      }
      else
      {
         node.insertAfter(newnode);
      }
      cursor.setObject(newnode);
      broadcast(DATA_ROW_INSERTED, cursor);
   }
   
   public void insertBefore(DataCursor cursor)
   {
      TreeNode node = null;
      node = validate(cursor);
      // insertBefore needs an existing row, asserted before any event is sent.
      Assert.isNonNull(node, "Invalid cursor");
      Object [] info = new Object [] { cursor, Misc.getBoolean(true) };
      broadcast(DATA_ROW_PRE_INSERT, info);
      TreeNode newnode = createTreeNode();
      node.insertBefore(newnode);
      cursor.setObject(newnode);
      broadcast(DATA_ROW_INSERTED, cursor);
   }

   public void setChildDataStore(DataCursor cursor, DataStore ds)
   {
      TreeDataStoreNode node = null;
      node = validate(cursor);
      Assert.isNonNull(node, "Invalid cursor");
      // A node may have either TreeNode children or a child store, since gotoChild checks the
      // store first and would hide the children.
      Assert.isNull(node.getHead(), "Tree node already has children");
      node.setChildDS(ds);
      // Passes this store and the node to the child store's setLocation.
      ds.setLocation(this, cursor.getObject());
   }
   
   public void setDisplayEntryNumber(DataCursor cursor, int displayentrynumber)
   {
      TreeDataStoreNode node = validate(cursor);
      if (node != null)
      {
         node.setDisplayEntryNumber(displayentrynumber);
      }
   }
   
   public boolean setProperty(DataCursor cursor, String key, Object prop)
   {
      AgiPropertyBag node = validate(cursor);
      if (node == null)
      {
         return false;
      }
      else
      {
         // The old value is read before overwriting so the DATA_ROW_MODIFIED event carries both
         // old and new values.
         Object oldprop = node.getProperty(key);
         node.setProperty(key, prop);
         broadcast(DATA_ROW_MODIFIED, new AgDataChangedInfo(cursor,key,oldprop,prop));
         return true;
      }
   }
   
   protected void setRoot(TreeNode root)
   {
      // Swapping the root replaces the whole tree, so listeners get DATA_RELOADED instead of row
      // events.
      m_root = root;
      broadcast(DATA_RELOADED, null);
   }

   public void sort(String colName)
   {
      // Sorts starting from the hidden root, so the top-level rows are reordered by the named
      // column.
      MetaData.sortChildren(getRoot(), colName, true);
   }

   protected TreeDataStoreNode validate(DataCursor cursor)
   {
      Assert.isNonNull(cursor, "Invalid DataCursor (cannot be null)");
      Assert.isTrue(cursor.getStore() == this, "DataCursor not from this DataStore");
      // The cast requires the cursor object to be a TreeDataStoreNode or null, which the default
      // createTreeNode provides.
      return (TreeDataStoreNode)cursor.getObject();
   }
}
