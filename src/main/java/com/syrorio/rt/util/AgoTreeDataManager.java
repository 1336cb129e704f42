package com.syrorio.rt.util;

import com.syrorio.rt.event.AgoRowSetSupport;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The AgoTreeDataManager manages a tree of rows of data
 * that can be used to populate a visual tree or a data band.  
 * Each row of data is assumed to have a set of column descriptors 
 * that describe the data values and are referenced by the row 
 * implementation by the column name or ordinal column number. 
 * Each row in the tree of data may be associated with a child 
 * AgoTreeDataManager.  
 */
public class AgoTreeDataManager 
	implements Externalizable
{
	/////////////////////////////////
	// constants
	/////////////////////////////////
	/** Standard reference to the DataStore as a property */
	public static final String TREE_DATA_MANAGER = "_TreeDataManager_";
	
	
	/////////////////////////////////
	// instance variables
	/////////////////////////////////	
	private Store m_store;
	
	private String m_rowtype;
	
	private int m_arraysize = -1;
	
	
	/////////////////////////////////
	// constructor
	/////////////////////////////////	
	/**
	 * For deserialization only: readExternal sets the store.
	 */
	public AgoTreeDataManager()
	{
	}
	
	
	/**
	 * Manages the list of data in <i>data</i> using the list of the column
	 * names in <i>columnnames</i> for subsequent <code>AgiRowCursors</code>.  
	 * 
	 * If <i>data</i> is <code>null</code>, an empty <code>Store</code> is 
	 * created.  Each element of <i>data</i> is stored as the row data of
	 * one node.
	 * 
	 * @param data
	 * the <code>List</code> object containing the row data.  The 
	 * contents of the <i>data</i> are not touched by the 
	 * <code>AgoTreeDataStore</code> object.
	 * 
	 * @param columnnames
	 * the columnnames of the associated columns of the <i>data</i>.  
	 * This can be <code>null</code>.
	 * 
	 * @see AgoTreeDataManager#AgoTreeDataManager(List, String[], String)
	 */
	public AgoTreeDataManager(List data, String[] columnnames)
	{		
		this(data, columnnames, null);
	}
	
	
	/**
	 * Manages the list of data in <i>data</i> using the list of the column
	 * names in <i>columnnames</i> for subsequent <code>AgiRowCursors</code>.
	 * 
	 * If <i>data</i> is <code>null</code>, an empty <code>Store</code> is 
	 * created.  Each element of <i>data</i> is stored as the row data of
	 * one node.
	 * 
	 * @param data
	 * the <code>List</code> object containing the row data.  The 
	 * contents of the <i>data</i> are not touched by the 
	 * <code>AgoTreeDataStore</code> object.
	 * 
	 * @param columnnames
	 * the columnnames of the associated columns of the <i>data</i>.  
	 * This can be <code>null</code>.
	 * 
	 * @param bandname
	 * this is a convenience parameter for those who manage a tree structure
	 * within an AgoBand data object.  The standard Band name can be associated
	 * the AgoTreeDataManager object via a property named [Bandname]. 
	 * 
	 * @see AgoTreeDataManager#AgoTreeDataManager(List, String[])
	 */
	public AgoTreeDataManager(List data, String[] columnnames, String bandname)
	{
		m_store = createStore(data, columnnames, bandname);			
	}
	
	
	/////////////////////////////////
	// protected methods
	/////////////////////////////////
	/**
	 * Returns <code>true</code> if the 
	 * data managed by this <code>AgoTreeDataManager</code>
	 * can manage and it is possible for the row position
	 * pointed to be the parent of a set of child data.
	 * @see TreeDataStore#allowsChildren
	 */
	protected boolean allowsChildren(AgiRowCursor cursor)
	{
		return true;
	}
	
	
	/**
	 * Return a <code>AgoTreeDataManager</code> that configures the 
	 * child data store, or <code>null</code> if there is none.
	 */
	protected AgoTreeDataManager createChildDataManager(AgiRowCursor cursor)
	{
		return null;
	}
	
	
	/////////////////////////////////
	// private methods
	/////////////////////////////////
	// factory method to create the store implementation
	private Store createStore(List data, String[] columnnames, String bandname)
	{
		Store store = new Store(this, columnnames, bandname);
		if (data != null)
		{
			store.init(data);	
		}
				
		return store;
	}
	

	
	/**
	 * Get the root row cursor for rendering the tree view
	 * inside the control.
	 */
	public AgiRowCursor getRootRowCursor()
	{
		return m_store.getCursor();
	}	
	

	/////////////////////////////////////////////
	// methods implementing Externalizable
	/////////////////////////////////////////////
	/**
	 * @see AgoTreeDataManager#readExternal(ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		int ver = in.readByte();
		if (ver != 1)
		{
			throw new IOException(
				"AgoTreeManager serialized Stream is a newer version("+ver+")");
		}	
		
		m_store = (Store)in.readObject();
		m_store.manager = this;
	}	
	
	/////////////////////////////////////////////
	// public methods
	/////////////////////////////////////////////
	/**
	 * Set the data of <i>childmgr</i> as the child data of <i>parentnode</i>.
	 * @param parentnode 
	 * the node which will contain the <i>childdata</i>.  The <i>parentnode</i>
	 * <b>MUST</b> be a valid instance of this <code>AgoTreeDataManager</code>.   
	 * @param childmgr 
	 * the child data.
	 * @throws IllegalArgumentException if <i>parentnode</i> is of the wrong type
	 */
	public void setChildDataManager(AgiRowCursor parentnode, AgoTreeDataManager childmgr) throws AgoException
	{
		if (parentnode instanceof DataCursor == false)
		{
			throw new IllegalArgumentException("'parentnode' is wrong type");
		}		
		
		DataCursor dc = (DataCursor)parentnode;
		Store childstore = childmgr.m_store;
		dc.setChildDataStore(childstore);						
	}
	
	/**
	 * Sets the Java Row Store Data Type. When configuring each row in the tree, these 
	 * row items will be used to instantiate and store the row data. For
	 * example, this method can be used to specify a custom java bean class 
	 * for row storage which has get and set methods corresponding to the columns. 
	 * 
	 * @param classname the classname for the row Datatype. An instance of
	 * the class is instantiated and stored as the row data.
	 */
	public void setRowStoreType(String classname)
	{
		setRowStoreType(classname, -1);
	}	
	
	/**
	 * Sets the Java Row Store Data Type on the control. When configuring each 
	 * row in the tree, these row items will be used to instantiate and store the 
	 * row data. For example, this method can be used to specify a custom java
	 * bean class for row storage which has get and set methods corresponding to
	 * the columns. 	
	 * 
	 * @param classname the classname for the Row Datatype. If <i>length</i> is
	 * positive, an array of this class is stored as the row data. Otherwise an
	 * instance of the class is instantiated and stored as the row data.
	 * 
	 * @param length the length of the array of the row data. If 0 then 
	 * an array of the same length of the column descriptors is used.
	 * If -1 then an Java Bean type is used to store the row data.
	 */
	public void setRowStoreType(String classname, int length)
	{
		m_rowtype = classname;
		m_arraysize = length;
	}		
	

	/////////////////////////////////////////////
	// methods implementing Externalizable
	/////////////////////////////////////////////
	/**
	 * @see AgoTreeDataManager#writeExternal(ObjectOutput)
	 */	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeByte(1);           // version
		out.writeObject(m_store);
	}		
	
	
	/////////////////////////////////
	// private classes
	/////////////////////////////////
	/**
	 * The tree data store backing an <code>AgoTreeDataManager</code>.
	 */
	static class Store
		extends TreeDataStore
		implements Externalizable
	{
		// private fields
		private AgoTreeDataManager manager;
		private String[] m_columnnames;
		private String   m_bandname;
		private int 	 NODE_ROW;
		private final int NODE_MAP   = 1;
		private final int NODE_BAG   = 2;

		/////////////////////////////////
		// constructor
		/////////////////////////////////		
		// for deserialization only: readExternal and the manager's readExternal set the fields
		public Store()
		{
		}
		
		Store(AgoTreeDataManager manager, String[] columnnames, String bandname)
		{
			this.manager = manager;
			this.manager = manager;
			
			m_columnnames = columnnames;
			m_bandname = bandname;
			// setup rowset support
			setRowSetSupport(new AgoRowSetSupport(this));
		}


		/////////////////////////////////////////////////////////
		// implements the DataStore required methods
		/////////////////////////////////////////////////////////		
		/* (non-Javadoc)
		 * @see com.syrorio.rt.util.TreeDataStore#allowsChildren(com.syrorio.rt.util.DataCursor)
		 */
		public boolean allowsChildren(DataCursor cursor)
		{
			return manager.allowsChildren(cursor);
		}
		
		
		/* (non-Javadoc)
		 * @see com.syrorio.rt.util.TreeDataStore#createChildDataStore(com.syrorio.rt.util.DataCursor)
		 */
		public DataStore createChildDataStore(DataCursor cursor)
		{
			AgoTreeDataManager mgr = manager.createChildDataManager(cursor);
			DataStore store = null;
			if (mgr!=null)
			{
				store = mgr.m_store;
				setChildDataStore(cursor, store);	
			}
			return store;
		}
		
		
		/* (non-Javadoc)
		 * @see com.syrorio.rt.util.TreeDataStore#createTreeNode()
		 */
		protected TreeNode createTreeNode()
		{
			Object datarow = null;
			Class rowclass = null;
			if (manager.m_rowtype != null)
			{
				try
				{					
					ClassLoader cl = Thread.currentThread().getContextClassLoader();
					if (cl != null)
						rowclass = cl.loadClass(manager.m_rowtype);
					else
						rowclass = Class.forName(manager.m_rowtype);
				} 		
				catch (ClassNotFoundException cnf)
				{
					throw new AgoApplicationException(cnf, "Invalid Datatype for Row Data");
				}
			}
				
			if (rowclass != null)
			{
				// create the new object
				int length = manager.m_arraysize;
				if (length == 0)
				{
					if (m_columnnames == null)
					{
						throw new IllegalArgumentException("Invalid array size for Row Data");
					}
					length = m_columnnames.length;
				}
					
				try
				{										
					if (length > 0)
					{
						// create a new array of Object
						datarow = Array.newInstance(rowclass, length);
					}
					else
					{
						// create a new bean element
						datarow = rowclass.newInstance();
					}					
				}
				catch (Exception ex)
				{
					throw new AgoApplicationException(ex, "Invalid Datatype for Row Data");
				}					
			}
			
			return new Node(datarow);
		}


		/* (non-Javadoc)
		 * @see com.syrorio.rt.util.TreeDataStore#getColumnCount(com.syrorio.rt.util.DataCursor)
		 */
		public int getColumnCount(DataCursor dc)
		{
			if (m_columnnames==null)
			{
				return 0;
			}
			return m_columnnames.length;
		}


		/* (non-Javadoc)
		 * @see com.syrorio.rt.util.TreeDataStore#getColumnDescriptors(int)
		 */
		public String[] getColumnDescriptors(int level)
		{
			return m_columnnames;
		}
	

		/* (non-Javadoc)
		 * @see com.syrorio.rt.util.TreeDataStore#getNameFromOrdinal(int, com.syrorio.rt.util.DataCursor)
		 */
		public String getNameFromOrdinal(int colnum, DataCursor dc)
		{		
			if (colnum >= 0 &&
				m_columnnames != null && 
				colnum < m_columnnames.length)
			{
				return m_columnnames[colnum];
			}
			
			return null;				
		}


		/* (non-Javadoc)
		 * @see com.syrorio.rt.util.TreeDataStore#getOrdinalFromName(java.lang.String, com.syrorio.rt.util.DataCursor)
		 */
		public int getOrdinalFromName(String name, DataCursor dc)
		{
			int ans = -1;		
			if (m_columnnames != null)
			{
				for (int i=0; i<m_columnnames.length; i++)
				{
					if (m_columnnames[i].equalsIgnoreCase(name))
					{
						ans = i;
						break;
					}
				}
			}										
			return ans;			
		}


		/* (non-Javadoc)
		 * @see com.syrorio.rt.util.TreeDataStore#getProperty(com.syrorio.rt.util.DataCursor, int)
		 */
		public Object getProperty(DataCursor dc, int colnum)
		{			
			Object obj = null;
			Node tnode = (Node)validate(dc);
			if (tnode != null)
				obj = tnode.getProperty(colnum);
				
			return obj;
		}


		/* (non-Javadoc)
		 * @see com.syrorio.rt.util.TreeDataStore#getProperty(com.syrorio.rt.util.DataCursor, java.lang.String)
		 */
		public Object getProperty(DataCursor dc, String name)
		{
			Object obj = null;
			Node tnode = (Node)validate(dc);
			if (tnode != null)
				obj = tnode.getProperty(name);

			if (obj==null && "[Bandname]".equals(name))
			{
				obj = m_bandname;
			}
			
			if (obj == null && TREE_DATA_MANAGER.equals(name))
			{
				obj = manager;
			}
			
			return obj;
		}


		/////////////////////////////////////////////////////////
		// protected and private methods
		/////////////////////////////////////////////////////////
		// called by the constructor to initialize a data manager
		void init(List data)
		{
			TreeNode root = new TreeNode();
			int count = data.size();
			for (int i=0; i<count; i++)
			{
				Object datarow = data.get(i);
				Node node = new Node(datarow);
				root.appendTail(node);
			}
			// set the root node
			setRoot(root);
		}		
		
		/////////////////////////////////////////////
		// methods implementing Externalizable
		/////////////////////////////////////////////
		/**
		 * @see AgoTreeDataManager.Store#readExternal(ObjectInput)
		 */
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
		    // read the stream version
		    int ver = in.readByte();
			if (ver != 1)
			{
				throw new IOException(
					"AgoTreeManager.Store serialized Stream is a newer version("+ver+")");
			}			

			m_columnnames = (String[])in.readObject();
			m_bandname = in.readUTF();
			if (m_bandname.length() == 0) m_bandname = null;
			
			// populate the store with the rows
			TreeNode root = new TreeNode();
			Node node;
			
			while ((node = (Node)in.readObject()) != null)
			{
				root.appendTail(node);
			}
			
			// set the root node
			setRoot(root);
						
			// setup rowset support
			setRowSetSupport(new AgoRowSetSupport(this));
		}		
		
		/////////////////////////////////////////////
		// "setter" methods
		/////////////////////////////////////////////
		/* (non-Javadoc)
		 * @see com.syrorio.rt.util.TreeDataStore#setProperty(com.syrorio.rt.util.DataCursor, int, java.lang.Object)
		 */
		public boolean setProperty(DataCursor dc, int colnum, Object value)
		{
			boolean ans = false;			
			Object oldprop = null;
			Node tnode = (Node)validate(dc);
			if (tnode != null)
			{
				oldprop = tnode.getProperty(colnum);
				ans = tnode.setProperty(colnum, value);				
			}
			
			if (ans)
			{
				broadcast(
					DATA_ROW_MODIFIED,
					new AgDataChangedInfo(
							dc,
							getNameFromOrdinal(colnum, dc), // property Name at the position
							oldprop,
							value));
			}

			return ans;
		}


		/* (non-Javadoc)
		 * @see com.syrorio.rt.util.TreeDataStore#setProperty(com.syrorio.rt.util.DataCursor, java.lang.String, java.lang.Object)
		 */
		public boolean setProperty(DataCursor dc, String name, Object value)
		{
			boolean ans = false;
			Object oldprop = null;
			Node tnode = (Node)validate(dc);
			if (tnode != null)
			{
				oldprop = tnode.getProperty(name);
				ans = tnode.setProperty(name, value);
			}
			
			if (ans)
			{
				broadcast(
					DATA_ROW_MODIFIED,
					new AgDataChangedInfo(
							dc,
							name, // property Name at the position
							oldprop,
							value));
			}
						
			return ans;
		}
		
		
		/////////////////////////////////////////////
		// methods implementing Externalizable
		/////////////////////////////////////////////
		/**
		 * @see AgoTreeDataManager.Store#writeExternal(ObjectOutput)
		 */
		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeByte(1);           // version
			out.writeObject(m_columnnames);
			out.writeUTF(m_bandname == null ? "" : m_bandname);
			
			// output the root node
			TreeNode root = getRoot();
			Node node = (Node)root.getHead();
			while (node != null)
			{
				out.writeObject(node);
				node = (Node)node.getNext();
			}
			
			// terminate the rows!
			out.writeObject(null);					
		}

	
		/**
		 * A tree node holding one row of data as an object array,
		 * a map, a property bag or a java bean.
		 */
		class Node
			extends TreeDataStoreNode
			implements Externalizable
		{
			// instance variables
			private Object[] m_rowdata;
			private Map m_map;

			private AgiPropertyBag m_bag;

			private Object m_bean;
			
			/////////////////////////////////
			// constructor
			/////////////////////////////////		
			Node(Object row)
			{
				if (row instanceof Object[])
				{
					m_rowdata = (Object[])row;
				}
				else if (row instanceof AgiPropertyBag)
				{
					m_bag = (AgiPropertyBag)row;
				}
				else if (row instanceof Map)
				{
					m_map = (Map)row;
				}				
				else if (row == null) 
				{
					m_map = new HashMap();
				}
				else
				{
					// any other object is a java bean with get and set methods for the columns
					m_bean = row;
				}
				
			}

			
			/////////////////////////////////////////////
			// methods implementing Externalizable
			/////////////////////////////////////////////
			/**
			 * @see AgoTreeDataManager.Store.Node#readExternal(ObjectInput)
			 */
			public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
			{
			    // read the stream version
			    int ver = in.readByte();
				if (ver != 1)
				{
					throw new IOException(
						"AgoTreeManager.Store.Node serialized Stream is a newer version("+ver+")");
				}
			}


			/////////////////////////////////////////////////////////
			// methods implementing TreeDataStoreNode
			/////////////////////////////////////////////////////////
			public Object getProperty(int colnum)
			{
				Object ans = null;
				if (m_rowdata == null)
				{
					String name = getNameFromOrdinal(colnum, null);
					ans = getProperty(name);
				}
				else if (colnum >= 0 && colnum < m_rowdata.length)
				{
					ans = m_rowdata[colnum];
				}
		
				return ans;
			} // end getProperty(int)


			public Object getProperty(String name)
			{
				Object ans = null;
				if (m_rowdata != null)
				{
					// lookup the column number from the name
					int num = getOrdinalFromName(name, null);
					ans = getProperty(num);
				}
				else if (m_bag != null)
				{
					ans = m_bag.getProperty(name);
				}
				else if (m_map != null)
				{
					ans = m_map.get(name);
				}
				else if (m_bean != null)
				{
					Method getter = getBeanMethod(name, false);
					if (getter != null)
						ans = invokeBean(getter, new Object[0]);
				}
		
				return ans;
			} // end getProperty(String)
			

			public boolean setProperty(int colnum, Object value)
			{
				boolean ans = false;
				if (m_rowdata != null)
				{
					if (colnum >= 0 && colnum < m_rowdata.length)
					{
						m_rowdata[colnum] = value;
						ans = true;
					}
				}
				else
				{
					String name = getNameFromOrdinal(colnum, null);
					if (name != null)
						ans = setProperty(name, value);
				}

				return ans;
			}
			
			public boolean setProperty(String name, Object value)
			{
				boolean ans = false;
				if (m_rowdata != null)
				{
					// lookup the column number from the name
					int num = getOrdinalFromName(name, null);
					ans = setProperty(num, value);
				}
				else if (m_bag != null)
				{
					ans = m_bag.setProperty(name, value);
				}
				else if (m_map != null)
				{
					m_map.put(name, value);
					ans = true;
				}
				else if (m_bean != null)
				{
					Method setter = getBeanMethod(name, true);
					if (setter != null)
					{
						invokeBean(setter, new Object[] { value });
						ans = true;
					}
				}
			
				return ans;
			}
			
			// the bean's set or get method of the property named by the column, matched
			// ignoring case as the column names are, or null if the bean has none
			private Method getBeanMethod(String name, boolean write)
			{
				try
				{
					PropertyDescriptor[] props = Introspector.getBeanInfo(m_bean.getClass()).getPropertyDescriptors();
					for (int i=0; i<props.length; i++)
					{
						if (props[i].getName().equalsIgnoreCase(name))
							return write ? props[i].getWriteMethod() : props[i].getReadMethod();
					}
					return null;
				}
				catch (IntrospectionException ex)
				{
					throw new AgoApplicationException(ex, "Invalid Datatype for Row Data");
				}
			}
			
			private Object invokeBean(Method method, Object[] args)
			{
				try
				{
					return method.invoke(m_bean, args);
				}
				catch (Exception ex)
				{
					throw new AgoApplicationException(ex, "Invalid Datatype for Row Data");
				}
			}
			
			
			/////////////////////////////////////////////
			// methods implementing Externalizable
			/////////////////////////////////////////////
			/**
			 * @see AgoTreeDataManager.Store.Node#writeExternal(ObjectOutput)
			 */
			public void writeExternal(ObjectOutput out) throws IOException
			{
				out.writeByte(1);           // version
				
				if (m_rowdata != null)
				{
					out.writeByte(NODE_ROW);	
					out.writeObject(m_rowdata);
				}
				else if (m_map != null)
				{
					out.writeByte(NODE_MAP);					
					out.writeObject(m_map);					
				}
				else
				{
					out.writeByte(NODE_BAG);					
					out.writeObject(m_bag);					
				}								
			}	
		} // end class Node
	} // end class Store
	
}
