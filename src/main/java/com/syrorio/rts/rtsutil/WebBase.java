package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.SubMetaDataEnumeration;
import com.syrorio.rt.util.TreeNode;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides access to the table and relationship definitions of a webbase.
 */
public final class WebBase implements Cloneable {
    static AgModifiedFilter g_modifiedFilter = new AgModifiedFilter(null);

    // ------------------------------------
    // STATICS
    // ------------------------------------

    /**
     * Returns a webbase given a URL.
     *
     * @param brokerURL The URL of the webbase.
     * @return WebBase Object that represents the url.
     * @throws com.syrorio.rt.util.AgoException If the webbase can't be obtained.
     */
    public static WebBase fromURL(URL brokerURL) throws AgoException {
        Host host = Host.fromURL(brokerURL);
        String file = brokerURL.getFile();
        // The name is the first path segment after the leading '/'. "/mybase/tables" gives start 7
        // and "mybase", and "/mybase" gives "mybase". An empty path makes substring(1, 0) throw.
        int start = file.indexOf('/', 1);
        if (start < 0) {
            start = file.length();
        }
        return host.getWebbase(file.substring(1, start));
    }

    /**
     * The next load sends no If-Modified-Since time and reads the full schema.
     */
    public void resetModifiedSince() { m_lastModifiedTime = null; }

	/**
     * Retrieves again from the server tables meta data that this WebBase
	 * represents.
	 *
	 * @exception AgoException on any exception broadcast to client.
	 */
	public void refreshFromServer() throws AgoException {
		try {
			setNewMetaData(loadSchemaMeta(true));
		} catch (AgoUnrecoverableSystemException e) {
			// We reach here if HTTP returns status 304.
			// This just means the server tables were not modified since we last loaded them.
			// So there is nothing for us to do here.
		}
    }

	/**
	 * Rebinds existing Table and Relationship objects to nodes of the new tree, so references held
	 * by callers stay valid. Objects whose name no longer appears in the tree are dropped and
	 * invalidated. buildHashtables then adds objects for names that are new.
	 */
	private void setNewMetaData(MetaData metaData) throws AgoException
	{
		m_schemaMeta = metaData;
		m_layoutMeta = null;

		// the tables may not yet be loaded.
		if (m_tables == null) {
			buildHashtables();
		}

		Enumeration enumTables = m_tables.elements();
		while (enumTables.hasMoreElements())
			{
			Table tab = (Table) enumTables.nextElement();

			String tabName = tab.getName();
			MetaData md = m_schemaMeta.findChild
				(tab.getMetaData().getType(), "Name", tabName);
			if (md == null)
				{
				m_tables.remove(tabName);
				tab.invalidate();
				}
			else
				{
				tab.setNewMetaData(md);
				}
			}

		Enumeration enumRelationships = getRelationships();
        while (enumRelationships.hasMoreElements())
            {
            Relationship rel = (Relationship) enumRelationships.nextElement();

			String relName = rel.getName();
			MetaData md = m_schemaMeta.findChild
				(rel.getMetaData().getType(), "Name", relName);
			if (md == null)
				{
				m_relationships.remove(relName);
				m_relsIDManager.removeIdentifier(relName);
				rel.invalidate();
				}
			else
				{
				rel.setNewMetaData(md);
				}
            }
		// Existing entries are kept, but relationships found as FOREIGNKEY children of tables are
		// always rebuilt and replace the entry of the same name.
		buildHashtables();
	}


    /**
     * Creates a WebBase that is not shared, and is used for
     * intermediate changes during a design session.
	 *
	 * @exception AgoException on any exception broadcast to client.
     * @return a WebBase that can be temporarily modified without affecting
     *	other sessions accessing the same WebBase
     */
    public WebBase getScratchCopy() throws AgoException
	{
        // The copy gets its own clone of the schema tree and the same last-modified time. Its
        // tables and relationships are built lazily from that clone.
        WebBase copy = new WebBase(m_URL, m_host);

        if (m_schemaMeta == null) {
			// load from server
            m_schemaMeta = loadSchemaMeta(false);
		}

        copy.m_schemaMeta = (MetaData) m_schemaMeta.clone();
        copy.m_lastModifiedTime = m_lastModifiedTime;

        return copy;
    }

    /**
     * Copies one WebBase instance into another.
     *
     * @param target WebBase into which this webbase is to be copied.
     */
    public void copyInto(WebBase target)
	{
		// this effectively calls invalidate() on all Tables and Relationships
		// in the target webbase.
		target.m_tables = null;			// recreated by buildHashtables()
		target.m_relationships = null;	// recreated by buildHashtables()
		target.m_layoutMeta = null;		// recreated if we need it

		// If the target has not loaded a schema, only the time is copied, and the target reads
		// from the server on its next access.
		if (target.m_schemaMeta != null) {
			target.m_schemaMeta.clear();
        	m_schemaMeta.copyInto(target.m_schemaMeta);
		}
        target.m_lastModifiedTime = m_lastModifiedTime;
    }


    /**
     * Updates the webbase with all of the pending changes in this WebBase.
     *
     * @param checkModified Indicates if the last modified time should be
     *                      sent along with the changes.
	 *
	 * @exception AgoException on any exception broadcast to the client.
     */
    public void updateTables(boolean checkModified) throws AgoException
	{
		String tablesPath = URLLocs.TABLES_REL_PATH;
        URL url = AGC.buildRelativeUrl(m_URL, tablesPath);

        // The filter is static and shared by all instances, so its root must be set to this tree
        // right before streaming.
        synchronized (g_modifiedFilter) {
        g_modifiedFilter.setRoot(m_schemaMeta); // webbase schemaMeta
        MetaDataStreamer.toURL(m_schemaMeta, url, g_modifiedFilter,
				1,
				null,
				null,
				checkModified ? m_lastModifiedTime : null,
				false );
        }

		try {
			// On success the stored time follows the server. If it can't be read, the old time is
			// kept.
			m_lastModifiedTime = AgoURLHelper.getLastModifiedDate(url);
		} catch (Exception e2) {
			// ignored; the last modified time is simply not updated.
		}

		// Drops State markers and removes nodes marked 2 before rebinding. Objects whose nodes
		// were removed are then invalidated by setNewMetaData.
		clearState();
        setNewMetaData(m_schemaMeta);
    }

    /**
     * Returns the host that this WebBase is on.
     *
     * @return Host the <code>Host</code> that this WebBase is on.
     */
    public Host getHost() { return m_host; }

    /**
     * Returns the URL of this WebBase.
     *
     * @return URL The <code>URL</code> of this WebBase.
     */
    public URL getURL() { return m_URL; }

    /**
     * Returns the name of this WebBase.
     *
     * @return name The name of this WebBase.
     */
    public String getName() { return AgoURLHelper.getUrlName(m_URL); }

    public boolean getUpperIdentifiers()
	{
		return getBooleanProfileValue("INFORMATION", "UpperCase", false);
	}
    public boolean getLowerIdentifiers()
	{
		return getBooleanProfileValue("INFORMATION", "LowerCase", false);
	}

    public Object getProfileValue(String sectionName, String propertyName)
    {
		// Building the hashtables ensures the schema is loaded. A load failure returns null, the
		// same as a missing value.
		try {
			if (m_schemaMeta == null) {
				buildHashtables();
			}

			MetaData profileSectionMeta
				= m_schemaMeta.findChild(sectionName, null, null);
			if (profileSectionMeta == null) {
				// no such profile section
				return null;
			} else {
	        	return profileSectionMeta.getProperty(propertyName);
			}
		} catch (AgoException agoEx) {
			return null;
		}
    }

    public boolean getBooleanProfileValue(String sectionName,
											String propertyName,
											boolean defaultValue)
    {
		Object oVal = getProfileValue(sectionName, propertyName);
		if (oVal instanceof Boolean)
		{
			return ((Boolean) oVal).booleanValue();
		}
		else if (oVal instanceof Integer)
		{
			// Only the Integer 1 counts as true. Other values and types give the default.
			return (((Integer) oVal).intValue() == 1) ? true : false;
		}
		else
		{
			return defaultValue;
		}
    }

    /**
     * Returns the <code>Relationship</code> given a relationship's name.
     *
     * @return Relationship The Relationship for the name.
     * @exception AgoException if the Relationship could not be found.
     */
    public Relationship getRelationship(String name) throws AgoException {
        if (m_relationships == null) {
            buildHashtables();
        }
        Object o = m_relationships.get(name);
        if (o == null) {
            throw new AgoException(null, Strings.getIC(), 5, name, null);
        }
        return (Relationship) o;
    }

    /**
     * Returns an <code>Enumeration</code> of all of the Relationships within
     *  this WebBase.
     *
     * @return Enumeration of defined relationships
     */
    public Enumeration getRelationships() throws AgoException
	{
    	if (m_relationships == null) {
			buildHashtables();
		}
		return m_relationships.elements();
    }

    /**
     * Returns an <code>Enumeration</code> of all of the Relationships
     * for the given table.
     *
     * @return Enumeration of defined relationships for the specified table.
     */
    public Enumeration getTableRelationships(Table table) throws AgoException
	{
        if (m_relationships == null)
		{
            buildHashtables();
        }
        return new RelationshipEnumeration(m_relationships.elements(), table);
    }


    /**
     * Returns the <code>Table</code> for the given name.
     *
     * @return Table for the specified name.
     * @exception AgoException if the <code>Table</code> could not be found.
     */
    public Table getTable(String name) throws AgoException
	{
		if (m_tables == null)
		{
    		buildHashtables();
		}

        Object o = m_tables.get(name);

        if (o == null)
        {
            throw new AgoException(null, Strings.getIC(), 3, name, null);
        }

        return (Table) o;
    }


    /**
     * Creates an <code>Table</code> for the given name.
     *
     * @return Table that has the specified name.
     * @exception AgoException if a <code>Table</code> with that name already exists.
     */
    public Table createTable(String name) throws AgoException {
        boolean tableExists;
        // Existence is probed through getTable throwing. That call also builds the hashtables.
        try {
            getTable(name);
            tableExists = true;
        } catch (AgoException agoEx) {
            tableExists = false;
        }

        if (tableExists) {
            throw new AgoException(null, Strings.getIC(),
                    6,
                    name, null);
        }

        MetaData md = new MetaData();
        return Table.newTable(this, name, md);
    }


    /**
     * Returns an <code>Enumeration</code> of all of the <code>Table</code>
     * within this WebBase.
     *
     * @return Enumeration of defined tables
     */
    public Enumeration getTables() throws AgoException
	{
		if (m_tables == null)
		{
    		buildHashtables();
		}

        Vector v = new Vector();

		// Iterate through the schema tree rather than the hash table,
		// so the tables are returned in the tree's order.
		//
		for (MetaData md = m_schemaMeta.getFirstChild(); md != null; md = md.getNextMetaData())
		{
		    String type = md.getType();
	    	if ("TABLE".equals(type) || "VIEW".equals(type))
	    	{
				String name = md.getStringValue("Name");
	    		Table temp = getTable(name);
		    	v.addElement(temp);
	    	}
		}
        return v.elements();
    }

    private MetaData getTablesMeta() throws AgoException {
        if (m_schemaMeta == null) {
            m_schemaMeta = loadSchemaMeta(false);
        }
        return m_schemaMeta;
    }


    /**
     * Add MD for new relationship.
     */
	void addRelationshipMeta (MetaData relMd) throws AgoException
	{
		getTablesMeta().addChild(relMd);
	}


    /**
     * Returns a copy of the meta data for the tables of this webbase.
     *
     * @return a copy of the meta data for the tables of this webbase.
     */
    public MetaData getCopyOfTablesMeta() throws AgoException {
        return (MetaData) getTablesMeta().clone();
    }


    /**
     * Returns the layout meta data for the webbase.
     */
    public MetaData getLayoutMeta() throws AgoException {
        if (m_layoutMeta == null) {
            MetaData tablesMeta = getTablesMeta();

            // A missing layout block is added to the schema tree itself, so later updates also
            // send it.
            m_layoutMeta = tablesMeta.findChild("RELSLAYOUT", null, null);
			if (m_layoutMeta == null)
			{
    		    m_layoutMeta = tablesMeta.addChild();
        		m_layoutMeta.setType("RELSLAYOUT");
				m_layoutMeta.setValue("Name", "RelsLayout");
			}
        }
        return m_layoutMeta;
    }


    /**
     * Create a new relationship in this WebBase, and add it to
     * the list of relationships returned by getRelationships().
	 *
	 * @param foreign The relationship's 'from' Field.
	 * @param primary The relationship's 'to' Field.
     *
	 * @exception AgoException on any exception broadcast to the client.
     */
    public Relationship createRelationship(Field foreign, Field primary) throws AgoException {
	
		String relName = getRelationshipName(foreign, primary);
        Relationship check = null;
        try {
            check = getRelationship(relName);
        } catch (AgoException axOK) {
            // this is ok..the rel doesn't already exist.
        }
        // The name depends only on the two table names, so the new relationship replaces any
        // existing one between the same tables. If the existing one was created here and is marked
        // 2, its node is taken out of the tree so it isn't saved next to the new one.
        if (check != null && check.wasCreated() && 2 == check.getState()) {
            TreeNode tn = check.getMetaData();
            if (tn != null) {
                tn.remove(); // delete the old md from the tree
            }
        }
        Relationship relationship = new Relationship(this, foreign, primary);
        // m_relationships is non-null here because getRelationship builds the hashtables even when
        // it throws.
        m_relationships.put(relationship.getName(), relationship);
        return relationship;
    }

    /**
     * Remove a relationship that has been created.
	 * Note that this does *not* patch tables.
     */
    public void uncreateRelationship(Relationship rel)
	{
        // Only a relationship that is new (state 1), or created this session and marked 2, may be
        // removed. Tables are not patched.
        Assert.isTrue(   rel.getState() == 1
				      || (rel.getState() == 2 && rel.wasCreated()),
					 "can't uncreate saved relationship");

        rel.getMetaData().remove(); // delete the md from the tree
        m_relationships.remove(rel.getName());

        // remove the id from the manager
        relationshipDeleted(rel);
    }


    /**
     * dump the meta data associated with the webbase.
     * For debugging purposes only.
     */
    public void dumpMetaData() {
        try {
            if (m_schemaMeta == null) {
                m_schemaMeta = loadSchemaMeta(false);
            }
            MetaDataStreamer.toStream(m_schemaMeta, System.out, null, 65536);
        } catch (Exception e) {
            // ignore
        }
    }


    /**
     * We need to rehash our tables and resort the children of m_schemaMeta.
     */
    void tableNameChanged(String oldName, String newName) {
        // oldName must be registered. Otherwise the table is null and the Hashtable put throws.
        Table table = (Table) m_tables.remove(oldName); // delete and save
        m_tables.put(newName, table); // add a revised one

        // since the name has changed, we need to resort the MD children
        m_schemaMeta.sortChildren("Name");
    }

    void commitTable(Table table)
    {
        m_schemaMeta.addChild(table.getMetaData());

        m_tables.put(table.getName(), table);

        // Re-sorting places the new table in the tree order that getTables returns.
        m_schemaMeta.sortChildren("Name");
    }

    void uncommitTable(Table table) {
        MetaData md = table.getMetaData();
        md.remove(); // remove the MD from the tree
        m_tables.remove(table.getName());
    }

	public String makeNewRelationshipIdentifier(String baseName)
	{
		return m_relsIDManager.makeNewIdentifier(baseName, false);
	}

	void relationshipCreated(Relationship rel)
	{
		String id = rel.getName();
		m_relsIDManager.addIdentifier(id);
	}

	void relationshipDeleted(Relationship rel)
	{
		m_relsIDManager.removeIdentifier(rel.getName());
	}

    boolean relationshipNameChangeOK(String oldName, String newName, AgiMessageDisplay msgDisplay)
    {
		// An unchanged name needs no check and leaves the identifier manager untouched.
		if (newName.equals(oldName))
		{
			return true;
		}
		Assert.isNonNull(m_relationships, "Relationships must be loaded");
        if (AgoIdentifierManager.isIdentifierOKAndUnique(m_relsIDManager, newName, msgDisplay))
		{
			// Add it.
			//
			m_relsIDManager.addIdentifier(newName);
			//
			// Remove the old name.
			//
			if (oldName != null)
			{
				m_relsIDManager.removeIdentifier(oldName);
			}
			return true;
		}
        return false;
    }



    // -----------------------------------
    // IMPLEMENTATION
    // -----------------------------------

    WebBase(URL u, Host host) {
        m_URL = u;
        m_host = host;
		m_relsIDManager = new PvIdentifierManager();
    }

    /**
     * Clears the state for the given MetaData object and it's children.
     * Returns true if the given MetaData should be removed by the caller.
     */
    static boolean clearStateHelper(MetaData md) {
        if (md == null) {
            return false;
        }

        // State 2 marks a node for removal. Its children are not visited, and the caller removes
        // it.
        if (md.getIntValue("State", -1) == 2) {
            return true;
        }

        md.deleteProperty("State");

        // Removals wait until the enumeration is done so the child list isn't changed while it is
        // walked. The return value is ignored for a root, so a root is never removed.
        Vector deletes = new Vector();
        Enumeration en = new SubMetaDataEnumeration(md);
        while (en.hasMoreElements()) {
            MetaData child = (MetaData) en.nextElement();
            if (clearStateHelper(child)) {
                deletes.addElement(child);
            }
        }

        for (int i=0; i<deletes.size(); i++) {
            MetaData del = (MetaData) deletes.elementAt(i);
            del.remove();
        }
        return false;
    }


    /**
     * builds a relationship name from the names of the two fields' tables.
     */
    private String getRelationshipName(Field f1, Field f2)
	{
        // The foreign field's table comes first, for example tables "Orders" and "Customer" give
        // "Orders_Customer".
        return f1.getTable().getName() + "_" + f2.getTable().getName();
    }


	/**
     * Loads the metadata tree representing
     * the tables definition for the WebBase.
	 *
	 * @exception AgoException on any exception broadcast to client.
     */
    private MetaData loadSchemaMeta(boolean forceRead) throws AgoException
	{
        try {
			String tablesPath = URLLocs.TABLES_REL_PATH;
            URL url = AGC.buildRelativeUrl(m_URL, tablesPath);
            Object[] result = MetaDataParser.fromURLWithInfo(url, null,
                                                             forceRead ? null : m_lastModifiedTime);
            MetaData schemaMd = (MetaData) result[0];
            m_lastModifiedTime = (String) result[1];

			// sort the children so that TABLE and VIEW entries come first,
			// followed by all other types.
			MetaData.sortChildren(schemaMd, new String[] {  "Type", "Name",
			                                      "TABLE", "a", "VIEW", "a",
												  "*", "b"
												});
            return schemaMd;
        } catch (AgoUnrecoverableSystemException e) {
            // A 304 is passed on unchanged only when an If-Modified-Since time was held, so
            // callers such as refreshFromServer can treat it as "not modified"; every other
            // failure is rethrown as an AgoException.
            if (m_lastModifiedTime != null && e.getStatus() == 304) {
                throw e;
            }
			AgoException.rethrow(e, null, 0);
        } catch (Exception e) {
			AgoException.rethrow(e, null, 0);
        }
		return null;
    }

    /**
     * Convert the metadata tree representing the tables definition
     * for the WebBase into Table and Relationship objects.
     */
    private synchronized void buildHashtables() throws AgoException
	{
        if (m_schemaMeta == null) {
            m_schemaMeta = loadSchemaMeta(false);
        }

        Hashtable tables = m_tables;
        if (tables == null) {
            tables = new Hashtable();
        }

        if (m_relationships == null) {
            m_relationships = new Hashtable();
        }

        // first, create a Table for every TABLE/VIEW block
		//
		for (MetaData md = m_schemaMeta.getFirstChild(); md != null; md = md.getNextMetaData())
		{
		    String type = md.getType();
	    	if ("TABLE".equals(type) || "VIEW".equals(type))
	    	{
				String name = md.getStringValue("Name");
	    		Object commitedTable = tables.get(name);
	    		if (commitedTable == null)
	    		{
    	    		Table t = new Table(this, md);
		    		tables.put(name, t);
    		    }
	    	}
		}

        m_tables = tables;

        // now create Relationship objects for the top level relationships,
		// and load the supported constraints
		//
		for (MetaData md = m_schemaMeta.getFirstChild(); md != null; md = md.getNextMetaData())
		{
		    String type = md.getType();
			if ("FOREIGNKEY".equals(type) || "RELATIONSHIP".equals(type))
			{
				String name = md.getStringValue("Name");
				if (m_relationships.get(name) == null)
				{
					try
					{
						Relationship rel = new Relationship(this, md);
						m_relationships.put(rel.getName(), rel);
					}
					catch (AgoException agoEx)
					{
						// A relationship that fails to load is reported and skipped so that the
						// rest of the schema still loads.
						System.err.println(new StringBuffer().append("Error loading relationship: ").append(agoEx.getMessage()).toString());
					}
				}
			}
			else if ("SUPPORTED".equals(type))
			{
				MetaData deleteMd = md.findChild("DELETECONSTRAINT", null, null);
				boolean dc = deleteMd != null;
				MetaData updateMd = md.findChild("UPDATECONSTRAINT", null, null);
				boolean uc = updateMd != null;

				// Each array is indexed 0 to 7 in the order of the properties read. Index 1 is
				// always true. The others are false when the block is absent.
				m_deleteConstraints[0] = dc ? deleteMd.getBooleanValue("Cascade", false) : false;
				m_deleteConstraints[1] = true;
				m_deleteConstraints[2] = dc ? deleteMd.getBooleanValue("SetNull", false) : false;
				m_deleteConstraints[3] = dc ? deleteMd.getBooleanValue("NoAction", false) : false;
				m_deleteConstraints[4] = dc ? deleteMd.getBooleanValue("SetDefault", false) : false;
				m_deleteConstraints[5] = dc ? deleteMd.getBooleanValue("InitiallyDeferred", false) : false;
				m_deleteConstraints[6] = dc ? deleteMd.getBooleanValue("InitiallyImmediate", false) : false;
				m_deleteConstraints[7] = dc ? deleteMd.getBooleanValue("NotDeferrable", false) : false;

				m_updateConstraints[0] = uc ? updateMd.getBooleanValue("Cascade", false) : false;
				m_updateConstraints[1] = true;
				m_updateConstraints[2] = uc ? updateMd.getBooleanValue("SetNull", false) : false;
				m_updateConstraints[3] = uc ? updateMd.getBooleanValue("NoAction", false) : false;
				m_updateConstraints[4] = uc ? updateMd.getBooleanValue("SetDefault", false) : false;
				m_updateConstraints[5] = uc ? updateMd.getBooleanValue("InitiallyDeferred", false) : false;
				m_updateConstraints[6] = uc ? updateMd.getBooleanValue("InitiallyImmediate", false) : false;
				m_updateConstraints[7] = uc ? updateMd.getBooleanValue("NotDeferrable", false) : false;
			}
		}

		// finally, create Relationship objects for the foreign keys
		// defined within each table
		//
		Enumeration tableEnum = getTables();
		while (tableEnum.hasMoreElements())
		{
			Table tbl = (Table) tableEnum.nextElement();
			MetaData tblMD = tbl.getMetaData();

			for (MetaData tmp = tblMD.getFirstChild(); tmp != null; tmp = tmp.getNextMetaData())
			{
				String curType = tmp.getType();
				if ("FOREIGNKEY".equals(curType))
				{
					try
					{
						Relationship rel = new Relationship(this, tmp);
						m_relationships.put(rel.getName(), rel);
					}
					catch (AgoException agoEx)
					{
						System.err.println(new StringBuffer().append("Error loading relationship: ").append(agoEx.getMessage()).toString());
					}
				}
			}
		}
	}



    // -----------------------------------
    // DATA
    // -----------------------------------

    private Host            m_host;
    private URL             m_URL;
    private String          m_lastModifiedTime;

    private MetaData        m_schemaMeta;
    private MetaData        m_layoutMeta;
    private Hashtable       m_tables;
    private Hashtable       m_relationships;
	private PvIdentifierManager m_relsIDManager;



    private boolean m_deleteConstraints[] = new boolean[8]; // indexed by constraint kind
	/**
	 * Returns the internal array, so changes by the caller affect this WebBase.
	 */
	public boolean[] getDeleteConstraints() { return m_deleteConstraints; };

    private boolean m_updateConstraints[] = new boolean[8]; // indexed by constraint kind
	/**
	 * Returns the internal array, so changes by the caller affect this WebBase.
	 */
	public boolean[] getUpdateConstraints() { return m_updateConstraints; };

	public void DEBUGDumpUpdate() {
		g_modifiedFilter.setRoot(m_schemaMeta); // webbase schemaMeta
		System.out.println("\n\nupdating tables");
		try {
		MetaDataStreamer.toStream(m_schemaMeta, System.out, g_modifiedFilter, 65537);
		} catch (IOException e) {
		}
	}

    // after an attempt to update the database has been made, we
    // need to clear the state flags so another attempt can be made.
    void clearState()
	{
        clearStateHelper(m_schemaMeta);
        // m_layoutMeta may be null; clearStateHelper returns at once on null.
        clearStateHelper(m_layoutMeta);
    }


	    public static Table getTable(URL loc, String tName) {
        // A null location, or any failure to find the webbase or table, gives null.
        if (loc == null) {
            return null;
        }
        try {
            WebBase wb = fromURL(loc);
            return wb.getTable(tName);
        } catch (Exception axe) {
        }
        return null;
    }



}
