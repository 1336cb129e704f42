package com.syrorio.srv.ejb;

import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoDataConcurrencyException;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoEndOfRowsException;
import com.syrorio.rt.util.AgoMissingDataException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rt.util.AgoTooManyRowsException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryColumnInfo;
import com.syrorio.srv.ambry.AmbryDataRowFactory;
import com.syrorio.srv.ambry.AmbryDataSet;
import com.syrorio.srv.ambry.AmbryDataSource;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.ambry.AmbryRowInfo;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.ambry.AmbryUpdateRequest;
import com.syrorio.srv.ambry.AmbryUpdateRow;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.security.AgUser;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.transaction.Transaction;

/**
 * Maps an entity bean's rows onto the datasets EJBBeanDataset and EJBPKeyDataset, and onto
 * per-finder datasets. Every dataset is cached in the owning home's m_dataSets and shared by all
 * callers of that home.
 */
public final class AgoEJBEntityDataManager
{

    // DATA MEMBERS
    //

    /** Maximum number of rows to fetch per getNextRows call. */

    private static final int g_maxReadRows = 1000;

    /** A reference to the info instance holding necessary info for
     * creating an EJBEntity bean. */

    private AgoEJBBeanInfo m_info;

    /** A reference to the EJB container. */

    private AgiEJBContainer m_container;

    /** A reference to the home implementation instance. */

    private AgoEJBEntityHome m_home;

    /** The bean class name, used in error messages. */

    private String m_beanClassName;

    /** A reference to the predefined EJB Entity relational mapping
     * stored inside the system database specifically used by EJB. */

    private AmbryWebbase m_webbase;

    /** The message catalog for this class. */

    private static AgoRsrcMgr m_IC = EJBRsrc.getIC();
    private static AgUser anon;

    static final String g_doubleQuote = "\"";
    static final String g_dot = ".";
    static final String g_null = "";
    static final String g_equals = "=";
    static final String g_and = " AND ";

    // METHODS
    //

    /**
     * Constructs an instance of this class.
     *
     * @param container AgiEJBContainer object.
     * @param info AgoEJBBeanInfo holding necessary info for creating
     *        a finder implementation instance.
     * @param home AgoEJBEntityHome object.
     */

    public AgoEJBEntityDataManager(AgiEJBContainer container, AgoEJBBeanInfo info,
                                   AgoEJBEntityHome home)
    {
        m_container = container;
        m_info = info;
        m_home = home;
        m_beanClassName = m_info.getBeanClassName();
        AgiDatabase db = m_info.getContainer().getDatabase();
        // for map persistent, use predefined EJB mappings
        m_webbase = AgWebbaseMgr.getWebbaseMgr().getWebbase(db.getName());
    }

    /**
     * Returns the finder dataset query expression.
     *
     * @param row An AgiDataRow contains precisely one or
     * more columns for the finder dataset PK columns.
     * @return the finder dataset query expression.
     * @throws RemoteException
     */

    public String buildWhereClauseForPK(AgiDataRow row) throws RemoteException
    {
        AmbryDataSet whereDataSet = getAmbryDataSet("EJBPKeyDataset");
        AmbryRowInfo clientRowInfo = whereDataSet.getClientRowInfo();
        Enumeration allColumns = clientRowInfo.allColumns();
        AgoEditBuffer eb = new AgoEditBuffer(g_null);
        int i = 0;
        while (allColumns.hasMoreElements()) {
            AmbryColumnInfo ci = (AmbryColumnInfo) allColumns.nextElement();
            eb.append(ci.getTableName());
            eb.append(g_dot);
            eb.append(ci.getColumnName());
            eb.append(g_equals);
            int type = ci.getColumnType();
            boolean needQuotes = false;
            switch (type) {
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    needQuotes = true;
                    eb.append(g_doubleQuote);
                    break;
                case Types.BINARY:
                case Types.VARBINARY:
                    // Binary key values have no text form for this clause, so such a PK is
                    // rejected.
                    throw new RemoteException(m_IC.getString(EJBRsrc.ERR_TYPE_NOT_SUPPORTED));
            }
            // The PK row is read by position, so its columns must be in the same order as the PK
            // dataset columns. A null value writes nothing after '=', or an empty pair of quotes
            // for quoted types.
            Object obj = row.getData(i++);
            // Numeric text is left unquoted even when it arrives as a String, since BigDecimal
            // accepts forms such as "-3.2" or "1E+3".
            if (!needQuotes && (obj != null) && !isLiteralValue(obj)) {
                // Anything that is not a plain number or boolean is quoted.
                needQuotes = true;
                eb.append(g_doubleQuote);
            }
            if (obj != null) {
                // Escape embedded double-quote marks in the value.
                String objVal = StringMisc.escape(obj.toString(), "\"");
                eb.append(objVal);
            }
            if (needQuotes) {
                eb.append(g_doubleQuote);
            }
            eb.append(g_and);
        }
        // Trims the last " AND " except its leading blank, leaving one trailing space. For two
        // columns the result reads ORDERS.ID=42 AND ORDERS.CODE="X1" with a trailing blank. The PK
        // dataset needs at least one column, or the length here goes negative.
        eb.setLength(eb.length() - 4);
        return eb.toString();
    }

    /**
     * Returns true if the value can be written unquoted, that is, it
     * is a boolean or its text is a plain decimal number.
     */

    private static boolean isLiteralValue(Object obj)
    {
        if (obj instanceof Boolean) {
            return true;
        }
        try {
            new BigDecimal(obj.toString());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Returns true if any column in the bean dataset is an
     * autoinc (aka "identity") column type.
     *
     * @return boolean.
     * @throws RemoteException
     */

    public boolean checkAutoIncrementInBean() throws RemoteException
    {
        AmbryDataSet beanDataSet = getAmbryDataSet("EJBBeanDataset");
        AmbryRowInfo clientRowInfo = beanDataSet.getClientRowInfo();
        Enumeration allColumns = clientRowInfo.allColumns();
        while (allColumns.hasMoreElements()) {
            AmbryColumnInfo ci = (AmbryColumnInfo) allColumns.nextElement();
            if (ci.isAutoinc()) {
            	return true;
            }
        }
        return false;
    }

    /**
     * Returns true if any column in the PK dataset is an
     * autoinc (aka "identity") column type.
     *
     * @returns boolean.
     * @throws RemoteException
     */

    public boolean checkAutoIncrementInPK() throws RemoteException
    {
        AmbryDataSet pkDataSet = getAmbryDataSet("EJBPKeyDataset");
        AmbryRowInfo clientRowInfo = pkDataSet.getClientRowInfo();
        Enumeration allColumns = clientRowInfo.allColumns();
        while (allColumns.hasMoreElements()) {
            AmbryColumnInfo ci = (AmbryColumnInfo) allColumns.nextElement();
            // A column counts only if it is both part of the primary key and autoinc.
            if (ci.isPrimaryKey() && ci.isAutoinc()) {
            	return true;
            }
        }
        return false;
    }

    /**
     * Check if the PK presents, by rebuilding a pk row out of
     * the bean row, then building a where clause in the same
     * string syntax as used in the finder proxy command, then
     * calling the finder dataset source and attempting
     * to retrieve one row.
     *
     * Note that the AmbryDataSource constructor can potentially
     * throw an AgoTooManyRowsException even when the first
     * call to getNextRows does not, so we must trap this
     * exception in order for our logic here to work properly.
     *
     * @return boolean - true if key exists in underlying RDBMS.
     * @throws AgoApiException in case of error.
     * @throws EJBException in case of rdbms error.
     */

    private boolean checkIfPKExists(AgoEJBEntityBean beanHelper) throws AgoApiException, EJBException
    {
        try {
            AgiDataRow pkRow = generatePKRow(beanHelper.m_row);
            String whereClause = buildWhereClauseForPK(pkRow);
            AmbryDataSet whereDataSet = getAmbryDataSet("EJBPKeyDataset");
            AmbryDataSource dataSource = new AmbryDataSource(whereDataSet, getSession(),
                whereClause, null, 0, false, 0);
            dataSource.setDataRowFactory(new AmbryDataRowFactory(getUser(),
                dataSource.getBandDescriptor()));
            Enumeration rows = null;
            try {
                // Only whether at least one row comes back matters here.
                rows = dataSource.getNextRows(1000);
                if ((rows != null) && rows.hasMoreElements()) {
                    return true;
                }
                return false;
            } finally {
                dataSource.close();
                dataSource = null;
            }
        } catch (AmbryException ex) {
            throw new EJBException(new FinderException(ex.getMessage()));
        } catch (RemoteException ex) {
            throw new EJBException(new FinderException(ex.getMessage()));
        } catch (AgoTooManyRowsException tooMany) {
            return true;
        }
    }

    /**
     * Deletes a row in the entity dataset corresponding to the
     * passed bean instance.
     *
     * @throws EJBException in case of error.
     */

    public Object delete(AgoEJBEntityBean beanHelper) throws EJBException
    {
        AmbryUpdateRequest updateReq = null;
        AmbryDataSource beanDataSource = null;
        try {
            AmbryDataSet beanDataSet = getAmbryDataSet("EJBBeanDataset");
            beanDataSource = new AmbryDataSource(beanDataSet, AmbryThread.getCurrentSession());
            updateReq = (AmbryUpdateRequest) beanDataSource.prepareUpdateRequest();
            updateReq.deleteRow(beanDataSource, beanHelper.m_row);
            updateReq.executeAllUpdates();
            // Deletion always yields null on success.
            return null;
        } catch (AgoApiException sx) {
            // Database and concurrency failures become RemoveException. All other API errors are
            // passed to the EJB object's handler.
            if (sx instanceof AgoSystemDatabaseException || sx instanceof AgoDataConcurrencyException)
            {
            	throw new EJBException(new RemoveException(sx.getMessage()));
            }
            return (
                (AgoEJBObject) m_home.m_ejbObjectImpl
            ).handleSystemExceptions(sx);
        } catch (RemoteException rx) {
            return (
                (AgoEJBObject) m_home.m_ejbObjectImpl
            ).handleSystemExceptions(rx);
        } finally {
            if (updateReq != null) {
                updateReq.close();
            }
            if (beanDataSource != null) {
                beanDataSource.close();
            }
        }
    }

    /**
     * Uses the passed query expression to identify rows in the
     * finder dataset, then returns a list of the matching rows.
     *
     * @param datasetName String contains the name of the
     *        ambry dataset used by the finder.
     * @param queryTerms String contains the content of the
     *        finder element for the finder method.
     * @param orderByTerms String contains the content of the
     *        finder-order-dataset element.
     * @param distinct boolean contains whether or not the
     *        result dataset should ensure all rows are unique.
     * @param maxClientRows int contains the maximum
     *        number of result rows.
     * @return Object
     */

    public Object findByQuery(
        String datasetName,
        String queryTerms,
        String orderByTerms,
        boolean distinct,
        int maxClientRows
    ) throws EJBException {
		ArrayList result = new ArrayList();
        AmbryDataSet finderDataSet = null;
		boolean bMergeWithDataset = false;
		boolean bMergeWithPkey = false;
        AmbryDataSource dataSource = null;
        try {
            AmbryDataSet whereDataSet = getAmbryDataSet(datasetName);
            // There are three paths. Inside a transaction with a non-lazy bean, the finder dataset
            // is merged with the bean dataset and rows are primed to bean layout. Otherwise, any
            // dataset other than the PK dataset is merged with the PK dataset and primed to PK
            // layout. The bean and PK datasets themselves are queried as they are.
            if (!datasetName.equals("EJBBeanDataset")) {
                Transaction trans = m_home.electTransaction();
                if ((trans != null) && (m_home.m_lazyBean == false)) {
                    String dsName = datasetName + "_BEAN_FINDER";
                    finderDataSet = (AmbryDataSet) ((AgoEJBHome) m_home).m_dataSets.get(dsName);
                    if (finderDataSet == null) {
                        // The second lookup inside the lock stops two threads from both merging
                        // and storing a finder dataset under the same name.
                        synchronized (((AgoEJBHome) m_home).m_dataSets) {
                            finderDataSet = (AmbryDataSet) ((AgoEJBHome) m_home).m_dataSets.get(dsName);
                            if (finderDataSet == null) {
								// Make a finder dataset, if we haven't already done so.
                                AmbryDataSet beanDataSet = getAmbryDataSet("EJBBeanDataset");
                                finderDataSet = AmbryDataSet.mergeDataSets(beanDataSet, whereDataSet);
                                ((AgoEJBHome) m_home).m_dataSets.put(dsName, finderDataSet);
                            }
                        }
                    }
					bMergeWithDataset = true;
                } else if (!datasetName.equals("EJBPKeyDataset")) {
					// Merge the finder dataset with the PK dataset.
                    String dsName = datasetName + "_FINDER";
                    finderDataSet = (AmbryDataSet) ((AgoEJBHome) m_home).m_dataSets.get(dsName);
                    if (finderDataSet == null) {
                        synchronized (((AgoEJBHome) m_home).m_dataSets) {
                            finderDataSet = (AmbryDataSet) ((AgoEJBHome) m_home).m_dataSets.get(dsName);
                            if (finderDataSet == null) {
                                AmbryDataSet pkDataSet = getAmbryDataSet("EJBPKeyDataset");
                                finderDataSet = AmbryDataSet.mergeDataSets(pkDataSet, whereDataSet);
                                ((AgoEJBHome) m_home).m_dataSets.put(dsName, finderDataSet);
                            }
                        }
                    }
					bMergeWithPkey = true;
				} else {
					finderDataSet = whereDataSet;
				}
            } else {
				// we're dealing with finding beans
				finderDataSet = whereDataSet;
            }
            dataSource = new AmbryDataSource(finderDataSet, getSession(), queryTerms,
                orderByTerms, 0, distinct, maxClientRows);
            dataSource.setDataRowFactory(
                new AmbryDataRowFactory(getUser(), dataSource.getBandDescriptor()));
            Enumeration rows = null;
            // Rows are read in batches of g_maxReadRows until getNextRows returns null or signals
            // end of rows.
            while (true) {
				try {
					rows = dataSource.getNextRows(g_maxReadRows);
					if (rows == null) {
						break;
					}
				} catch (AgoEndOfRowsException eor) {
					break;
				}
				while (rows.hasMoreElements()) {
					AgiDataRow row = (AgiDataRow) rows.nextElement();
					if (bMergeWithDataset) {
						// The row is rewritten in place, so it must be an AmbryUpdateRow, as
						// primeBeanRow and primePKRow cast it.
						primeBeanRow(finderDataSet, row);
					} else if (bMergeWithPkey) {
						primePKRow(finderDataSet, row);
					}
					result.add(row);
				}
            }
        } catch (AmbryException ax) {
            throw new EJBException(new FinderException(ax.getMessage()));
        } catch (AgoTooManyRowsException mx) {
            return result;
        } catch (AgoApiException sx) {
            // Only database failures become FinderException. Other API errors go to the home's
            // handler.
            if (sx instanceof AgoSystemDatabaseException) {
                throw new EJBException(new FinderException(sx.getMessage()));
            }
            return ((AgoEJBHome) m_home).handleSystemExceptions(sx);
        } catch (RemoteException rx) {
            return ((AgoEJBHome) m_home).handleSystemExceptions(rx);
        } finally {
            if (dataSource != null) {
                dataSource.close();
            }
        }
        return result;
    }

    /**
     * Produces a datarow for the generated PK dataset that can be
     * passed to the AgoEJBHome.populateEntityBeanPK method, derived
     * from the newly generated PK row in the entity row.
     *
     * @param entityRow AgiDataRow contains the newly inserted
     * row returned by the update request.
     * @return AgiDataRow representing the pk dataset row associated
     *  with the bean.
     * @throws RemoteException
     */

    public AgiDataRow generatePKRow(AgiDataRow entityRow) throws RemoteException
    {
        // Copy the values of the PK columns from the bean row into a PK row.
        AmbryDataSet beanDataSet = getAmbryDataSet("EJBBeanDataset");
        AmbryDataSet pkDataSet = getAmbryDataSet("EJBPKeyDataset");
        AmbryRowInfo clientBeanRowInfo = beanDataSet.getClientRowInfo();
        AmbryRowInfo clientPKRowInfo = pkDataSet.getClientRowInfo();
        Object[] objs = new Object[clientPKRowInfo.size()];
        Enumeration allBeanColumns = clientBeanRowInfo.allColumns();
        int i = 0;
        while (allBeanColumns.hasMoreElements()) {
            AmbryColumnInfo beanCi = (AmbryColumnInfo) allBeanColumns.nextElement();
            Enumeration allPKColumns = clientPKRowInfo.allColumns();
            int k = 0;
            while (allPKColumns.hasMoreElements()) {
                AmbryColumnInfo pkCi = (AmbryColumnInfo) allPKColumns.nextElement();
                // Columns are matched by name only, ignoring table name. The first PK column with
                // that name receives the value, and PK columns missing from the bean dataset stay
                // null.
                if (pkCi.getColumnName().equals(beanCi.getColumnName())) {
                    objs[k] = entityRow.getData(i);
                    break;
                }
                k++;
            }
            i++;
        }
        return new AmbryUpdateRow(getUser(), clientPKRowInfo,
            null, objs);
    }

    /**
     * Returns the appropriate AmbryDataSet instance.
     *
     * @param datasetName The name of the webbase dataset.
     * @throws RemoteException
     * @return AmbryDataSet.
     */

    private AmbryDataSet getAmbryDataSet(String datasetName) throws RemoteException
    {
        // A null or empty name is rejected before the cache lookup.
        if ((datasetName == null) || "".equals(datasetName)) {
            throw new RemoteException(m_IC.getString(EJBRsrc.ERR_FINDER_NOT_DEFINED));
        }
        try {
            AmbryDataSet beanDataSet =
                (AmbryDataSet) ((AgoEJBHome) m_home).m_dataSets.get(datasetName);
            if (beanDataSet == null) {
                // Datasets are built once per home and shared through m_dataSets. The lookup is
                // repeated under the lock so only one instance is stored per name.
                synchronized (((AgoEJBHome) m_home).m_dataSets) {
                    beanDataSet = (AmbryDataSet) ((AgoEJBHome) m_home).m_dataSets.get(datasetName);
                    if (beanDataSet == null) {
                        beanDataSet = new AmbryDataSet(m_webbase, m_info.getDataset(datasetName));
                        ((AgoEJBHome) m_home).m_dataSets.put(datasetName, beanDataSet);
                    }
                }
            }
            return beanDataSet;
        } catch (AmbryException ex) {
            throw new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_CANNOT_CREATE_DATASET, datasetName, null), ex);
        }
    }

    public AgiDataRow getDataRowTemplate(String datasetName) throws RemoteException
    {
        // Only these two datasets have templates. A null datasetName fails here with a
        // NullPointerException.
        if (!datasetName.equals("EJBPKeyDataset")
            && !datasetName.equals("EJBBeanDataset"))
        {
            throw new RemoteException(
                m_IC.buildMessage(EJBRsrc.ERR_CANNOT_GET_ROW_TEMPLATE, m_beanClassName, null)
            );
        }

        AmbryDataSet beanDataSet = getAmbryDataSet(datasetName);
        AmbryRowInfo clientRowInfo = beanDataSet.getClientRowInfo();
        int size = clientRowInfo.size();
        Object[] objs = new Object[size];
        // All entries start false, so the template has no column marked present.
        boolean[] columnPresent = new boolean[size];
        return new AmbryUpdateRow(getUser(), clientRowInfo, null, columnPresent, objs);
    }

    /**
     * Returns the single column JDBC type if such exists,
     * else 0.
     *
     * @return int.
     * @throws RemoteException
     */

    public int getPKType() throws RemoteException
    {
        AmbryDataSet whereDataSet = getAmbryDataSet("EJBPKeyDataset");
        AmbryRowInfo clientRowInfo = whereDataSet.getClientRowInfo();
        // Composite keys report 0, the same value as Types.NULL, as does a PK dataset with no
        // columns.
        if (clientRowInfo.size() > 1) {
            return 0;
        }

        // Looks like we should have a single column in the pk dataset
        // - go get the single column.

        Enumeration allColumns = clientRowInfo.allColumns();
        if (!allColumns.hasMoreElements()) {
            return 0;
        }
        AmbryColumnInfo ci = (AmbryColumnInfo) allColumns.nextElement();
        return ci.getColumnType();
    }

    private AgiSession getSession()
    {
        return AmbryThread.getCurrentSession();
    }

    private com.syrorio.srv.security.AgUser getUser()
    {
		// The session principal must be an AgUser, or this cast throws ClassCastException.
		return (com.syrorio.srv.security.AgUser) getSession().getPrincipal();
    }

    /**
     * Inserts a new row in the entity dataset corresponding to
     * the passed bean instance.
     *
     * @param beanHelper the bean whose row is inserted
     * @throws DuplicateKeyException - if row exists already
     * @throws EJBException - upon rdbms error
     */

    public Object insert(AgoEJBEntityBean beanHelper) throws EJBException, DuplicateKeyException
    {
        AmbryUpdateRequest updateReq = null;
        AmbryDataSource beanDataSource = null;
        try {
            AmbryDataSet beanDataSet = getAmbryDataSet("EJBBeanDataset");
            beanDataSource = new AmbryDataSource(beanDataSet, AmbryThread.getCurrentSession());
            beanDataSource.setDataRowFactory(
                new AmbryDataRowFactory(getUser(), beanDataSource.getBandDescriptor()));
            updateReq = (AmbryUpdateRequest) beanDataSource.prepareUpdateRequest();
            updateReq.insertRow(beanDataSource, beanHelper.m_row);
            Enumeration modRows = updateReq.executeAllUpdates();
            AgiDataRow newRow = null;
            // The first modified row is returned, or null if the update request reports none.
            if (modRows.hasMoreElements()) {
                newRow = (AgiDataRow) modRows.nextElement();
            }
            return newRow;
        } catch (AgoSystemDatabaseException sx) {
            try {
                // A failed insert is reported as a duplicate only when the key is not generated by
                // the database and a row with the same key is found. Any error during this check
                // is dropped, and the original failure is reported as a CreateException. The
                // DuplicateKeyException is not caught by the two inner catches, so it leaves the
                // method.
                if (!checkAutoIncrementInPK() && checkIfPKExists(beanHelper)) {
                    throw new DuplicateKeyException(
                        m_IC.buildMessage(EJBRsrc.ERR_BEAN_ALREADY_EXISTS, m_beanClassName, null)
                    );
                }
            } catch (AgoApiException bladdy) {
            } catch (RemoteException gladdy) {
            }
            throw new EJBException(new CreateException(sx.getMessage()));
        } catch (AgoApiException sx) {
            // Missing data becomes a CreateException. Other API errors go to the home's handler.
            if (sx instanceof AgoMissingDataException) {
                throw new EJBException(new CreateException(sx.getMessage()));
            }
            return ((AgoEJBHome) m_home).handleSystemExceptions(sx);
        } catch (RemoteException rx) {
            return ((AgoEJBHome) m_home).handleSystemExceptions(rx);
        } finally {
            if (updateReq != null) {
                updateReq.close();
            }
            if (beanDataSource != null) {
                beanDataSource.close();
            }
        }
    }

    /**
     * Returns true if any PK column in the passed dataset
     * row is set.
     *
     * @param newRow AmbryUpdateRow.
     * @return boolean.
     * @throws RemoteException
     */

    public boolean isPKModified(AgiDataRow newRow) throws RemoteException
    {
        AmbryDataSet beanDataSet = getAmbryDataSet("EJBBeanDataset");
        AmbryRowInfo clientRowInfo = beanDataSet.getClientRowInfo();
        Enumeration allColumns = clientRowInfo.allColumns();
        int i = 0;
        while (allColumns.hasMoreElements()) {
            AmbryColumnInfo ci = (AmbryColumnInfo) allColumns.nextElement();
            if (ci.isPrimaryKey()) {
                // i follows bean dataset column order, so newRow must be laid out like the bean
                // dataset.
                if (newRow.isColumnPresent(i)) {
                    return true;
                }
            }
            i++;
        }
        return false;
    }

    /**
     * Converts incoming primary key to string.
     *
     * @param pk - an EJB primary key.
     * @return String.
     * @throws RemoteException
     */

    public String pkToString(Object pk) throws RemoteException
    {
        AgiDataRow row = m_home.depopulateEntityBeanPK(pk);
        int colCount = row.getPresentColumnCount();
        AgoEditBuffer eb = new AgoEditBuffer(g_null);
        // Only the first colCount positions are read, which assumes the present columns come
        // first. Values are joined with no separator, so keys (12, 3) and (1, 23) both give "123".
        for (int i = 0; i < colCount; i++) {
            Object obj = row.getData(i);
            if (obj == null) {
                // A null key component cannot be converted, so the whole key is rejected.
                throw new RemoteException(m_IC.getString(EJBRsrc.ERR_PRIMARY_KEY_NULL));
            }
            eb.append(obj.toString());
        }
        return eb.toString();
    }

    /**
     *
     * Primes the returned result from a lazy-bean read. This is tricky
     * because we're re-fetching data from the same table the fields
     * are from and trying to re-use the fetched data with a different
     * dataset entirely - in this case, the dataset used when we make
     * the finder call.
	 *
	 */

	private void primeBeanRow(AmbryDataSet finderDataSet, AgiDataRow entityRow)
		throws RemoteException
	{
        AmbryDataSet beanDataSet = getAmbryDataSet("EJBBeanDataset");
        AmbryRowInfo clientBeanRowInfo = beanDataSet.getClientRowInfo();
        AmbryRowInfo finderRowInfo = finderDataSet.getClientRowInfo();
        int size = clientBeanRowInfo.size();
        Object[] objs = new Object[size];
        Enumeration allBeanColumns = clientBeanRowInfo.allColumns();
        int i = 0;
        while (allBeanColumns.hasMoreElements()) {
            AmbryColumnInfo beanCi = (AmbryColumnInfo) allBeanColumns.nextElement();
            Enumeration allFinderColumns = finderRowInfo.allColumns();
            int k = 0;
            while (allFinderColumns.hasMoreElements()) {
                AmbryColumnInfo finderCi = (AmbryColumnInfo) allFinderColumns.nextElement();
                if (finderCi.getColumnName().equals(beanCi.getColumnName())) {
                    objs[i] = entityRow.getData(k);
                    break;
                }
                k++;
            }
            i++;
        }
        // All values are gathered into objs before any is written back, because the row is
        // rewritten in place and a finder column read later (k greater than i) could otherwise
        // already have been overwritten. Bean columns with no same-named finder column become
        // null.
        for (i = 0; i < size; i++) {
            ((AmbryUpdateRow)entityRow).setDataInternal(i, objs[i]);
        }
	}
	
    /**
     * Primes the returned result from an uncached PK query. We need
	 * to do this because we're re-using the same data into a different
     * dataset entirely - the EJBPKeyDataset.
     *
     */

    private void primePKRow(AmbryDataSet beanDataSet, AgiDataRow entityRow) throws RemoteException
    {
        AmbryDataSet pkDataSet = getAmbryDataSet("EJBPKeyDataset");
        AmbryRowInfo clientBeanRowInfo = beanDataSet.getClientRowInfo();
        AmbryRowInfo clientPKRowInfo = pkDataSet.getClientRowInfo();
        int size = clientPKRowInfo.size();
        Object[] objs = new Object[size];
        Enumeration allBeanColumns = clientBeanRowInfo.allColumns();
        int i = 0;
        while (allBeanColumns.hasMoreElements()) {
            AmbryColumnInfo beanCi = (AmbryColumnInfo) allBeanColumns.nextElement();
            Enumeration allPKColumns = clientPKRowInfo.allColumns();
            int k = 0;
            while (allPKColumns.hasMoreElements()) {
                AmbryColumnInfo pkCi = (AmbryColumnInfo) allPKColumns.nextElement();
                if (pkCi.getColumnName().equals(beanCi.getColumnName())) {
                    // The indexes run the other way from primeBeanRow. i walks the finder
                    // (beanDataSet) columns and is the read index, while k is the position in the
                    // PK dataset.
                    objs[k] = entityRow.getData(i);
                    break;
                }
                k++;
            }
            i++;
        }

        // As in primeBeanRow, values are collected first and written after, since entityRow is
        // both the source and the target. The row ends up in PK dataset order, and PK columns not
        // found among the finder columns become null.
        for (i = 0; i < size; i++) {
            ((AmbryUpdateRow)entityRow).setDataInternal(i, objs[i]);
        }
    }

    /**
     * Updates a row in the entity dataset corresponding to
     * the passed bean instance.
     *
     * @throws EJBException in case of error.
     */

    public Object update(AgoEJBEntityBean beanHelper, AgiDataRow newRow) throws EJBException
    {
        AmbryUpdateRequest updateReq = null;
        AmbryDataSource beanDataSource = null;
        try {
            AmbryDataSet beanDataSet = getAmbryDataSet("EJBBeanDataset");
            beanDataSource = new AmbryDataSource(beanDataSet, AmbryThread.getCurrentSession());
            beanDataSource.setDataRowFactory(
                new AmbryDataRowFactory(getUser(), beanDataSource.getBandDescriptor()));
            updateReq = (AmbryUpdateRequest) beanDataSource.prepareUpdateRequest();
            updateReq.updateRow(beanDataSource, beanHelper.m_row, newRow);
            Enumeration modRows = updateReq.executeAllUpdates();
            AgiDataRow newRow2 = null;
            // Returns the first modified row, or null when none is reported.
            if (modRows.hasMoreElements()) {
                newRow2 = (AgiDataRow) modRows.nextElement();
            }
            return newRow2;
        } catch (AgoApiException sx) {
            // These three failures are reported as the entity not being found. All other API
            // errors go to the EJB object's handler.
            if (sx instanceof AgoSystemDatabaseException
                || sx instanceof AgoMissingDataException 
				|| sx instanceof AgoDataConcurrencyException)
            {
                throw new EJBException(
                    new ObjectNotFoundException(sx.getMessage())
                );
            }
            return (
                (AgoEJBObject) m_home.m_ejbObjectImpl
            ).handleSystemExceptions(sx);
        } catch (RemoteException rx) {
            return (
                (AgoEJBObject) m_home.m_ejbObjectImpl
            ).handleSystemExceptions(rx);
        } finally {
            if (updateReq != null) {
                updateReq.close();
            }
            if (beanDataSource != null) {
                beanDataSource.close();
            }
        }
    }
}
