package com.syrorio.des.impl.misc;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataTypeEnumeration;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Maps class names to ClassHelpInfo entries. The map is filled from the class list metadata by a
 * background thread.
 */
class ClassHelpInfoCache
{
	private MetaData m_meta;
	private Thread m_loadThread;
	private Throwable m_e;
	private HashMap m_classInfos = new HashMap();

   /**
    Add a help info entry to the current repository of help entry info.
    If an entry already exists for the class we simply return the
    entry. 
    
    @param  className      The class whose entry is being added.
    @param  meta           The MetaData associated with this class.
    @return ClassHelpInfo  The entry added to the repository (or alternatively,
                           an existing entry that was already associated with the class).
    @throws Exception
    ****************************************************************************/            
   public ClassHelpInfo addClassHelpInfo(String className, MetaData meta)
      throws Exception
   {
      // This call also waits for loading. An existing entry wins and the given meta is then
      // ignored.
      ClassHelpInfo info = getClassHelpInfo(className);
      if (info == null)
      {
         info = new ClassHelpInfo(className, meta);
         m_classInfos.put(className, info);
      }
      return info;
   }
   
	public ClassHelpInfo getClassHelpInfo(String className)
		throws Exception
	{
		// make sure meta data is loaded
		if (m_meta == null)
		{
			try
			{
				load();
				// The loader runs at minimum priority. It is raised before joining so the waiting
				// caller is not held back by other threads.
				if (m_loadThread.isAlive())
				{
					m_loadThread.setPriority(Thread.NORM_PRIORITY);
					m_loadThread.join();
				}
			}
			catch (Throwable e)
			{
				synchronized (this)
				{
					if (m_e == null)
					{
						m_e = e;
					}
				}
			}
		}

		// throw any loading exception
		if (m_e != null)
		{
			// A load failure is rethrown on every call, since m_e is never cleared.
			throw new AgoException(m_e, null);
		}

		// return specified class ClassHelpInfo
		if (className != null)
		{
		   return (ClassHelpInfo)m_classInfos.get(className);
		}
		return null;
	}

	public ClassHelpInfo[] getClassHelpInfos()
		throws Exception
	{
		// make sure meta info has loaded
		getClassHelpInfo(null);

		// return array of ClassHelpInfos
		ClassHelpInfo[] infos = new ClassHelpInfo[m_classInfos.size()];
		m_classInfos.values().toArray(infos);
		return infos;
	}

	public void load()
	{
		// The thread is started at most once. As a daemon it does not keep the JVM running.
		if (m_loadThread == null)
		{
			m_loadThread= new LoadThread(this);
			m_loadThread.setDaemon(true);
			m_loadThread.setPriority(Thread.MIN_PRIORITY);
			m_loadThread.start();
		}
	}

	/********************************************************************************
	LoadThread loads the ClassHelpInfo.meta file from the resources path in a
	separate thread and builds the class list of the cache.
	****************************************************************************/
	static class LoadThread extends Thread
	{
		
		private ClassHelpInfoCache cache;

		/***************************************************************************
		Constructor for Load Thread.
		***************************************************************************/
		public LoadThread(ClassHelpInfoCache cache)
		{
			super();
			
			this.cache = cache;			
			this.cache = cache;
		}

		/**********************************************************************
		Populate the look up map with the class list.
		@param meta the root node for the class list MetaData.
		**********************************************************************/		
		private void buildClassList(MetaData meta)
		{
			Enumeration e = null;

			if(null!=meta)
			{
				meta = meta.findChild("ClassList", null, null);	//$NON-NLS-1$

				if (meta != null)
				{
					e = new MetaDataTypeEnumeration(meta, "Class", false, false, true);	//$NON-NLS-1$
					while(e.hasMoreElements())
					{
						meta = (MetaData)e.nextElement();
						String className = meta.getStringValue("Name", null);	//$NON-NLS-1$
						// Class nodes without a Name are skipped.
						if(null != className)
						{
							cache.m_classInfos.put(className,new ClassHelpInfo(meta));
						}
					}
				}				
			}
		}
		
		/**********************************************************************
		* Overrides the Thread run method. This method will load the
		* ClassHelpInfo.meta file into MetaData and build the
		* class list map.
		**********************************************************************/				
		public void run()
		{
			try
			{
				URL url = AGC.buildUrlFromFile(new File(AGC.getResourcesPath("ClassHelpInfo.meta")));//$NON-NLS-1$
				MetaData meta = MetaDataParser.fromURL(url);
				buildClassList(meta);
				
				// m_meta is set only after the map is built, so a non-null m_meta means the class
				// list is complete.
				synchronized (this)
				{
					cache.m_meta = meta;
				}
			}
			catch (Throwable e)
			{
				synchronized (this)
				{
					cache.m_e = e;
				}
			}
		}
	}
}
