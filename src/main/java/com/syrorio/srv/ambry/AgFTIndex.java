package com.syrorio.srv.ambry;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.fulltextsearch.FullTextIndexer;
import com.syrorio.srv.fulltextsearch.FullTextSearch;
import com.syrorio.srv.fulltextsearch.FullTextSearchException;
import com.syrorio.srv.sql.AgConnection;

import java.sql.SQLException;

public class AgFTIndex {

  public static final int FT_OK     = 0;  // no action needed
  public static final int FT_Create = 1;  // must create FT table/index

  // Alter : if FT changes, drops the old index and/or reports that a new one is needed.
  //
  public static int alter(AgConnection dbConn,
                          MetaData curMeta, MetaData newMeta)
                   throws java.sql.SQLException, FullTextSearchException {
    int action = AgFTIndex.FT_OK ;
    // Only newMeta is parsed with bdel true, so an empty "!TxtSrchCols" is stripped from newMeta
    // but left in curMeta.
    boolean bFTold  = AgFTIndex.ftIdxOn( curMeta, false) ;
    boolean bFTnew  = AgFTIndex.ftIdxOn( newMeta,  true) ;

    // Old on, new off: drop, FT_OK. Both on but different: drop, FT_Create. Both on and equal:
    // FT_OK. Only new on: FT_Create. The caller must create the index on FT_Create.
    if ( bFTold ) {
      if ( !bFTnew )
        AgFTIndex.drop( dbConn, curMeta ) ;
      else {
        if ( !FullTextSearch.compare( newMeta, curMeta) ) {
          AgFTIndex.drop( dbConn, curMeta ) ;
          action = AgFTIndex.FT_Create ;
        }
      }
    }
    else if ( bFTnew )
      action = AgFTIndex.FT_Create ;

    return action ;
  }

  // Create : For new/existing table, create new full text index
  //
  public static boolean create(AgConnection dbConn, MetaData tableMeta)
                   throws java.sql.SQLException, FullTextSearchException {
    String dbName = dbConn.getDBEnv().getDBName();
    // Returns false without creating anything when there are no text-search columns or
    // createFromMeta yields null. An empty property is removed from tableMeta here.
    if (! AgFTIndex.ftIdxOn(tableMeta, true ))
      return false ;

    FullTextSearch ft = FullTextSearch.createFromMeta( tableMeta, dbName );
    if (ft == null)
      return false ;

    ft.createIndexTable() ;

    // The index table must exist before the table is registered and indexed.
    FullTextIndexer.tableAdd( tableMeta, dbName );
    FullTextIndexer.tableIndex(tableMeta, dbName);
    return true ;
  }

  // Drop : For table drop/rebuild/alter, weed out useless FT indices
  //
  public static void drop(AgConnection dbConn, MetaData tableMeta)
                     throws java.sql.SQLException, FullTextSearchException {
    String dbName = dbConn.getDBEnv().getDBName();
    if (AgFTIndex.ftIdxOn( tableMeta, true )) {
      FullTextSearch ft = FullTextSearch.createFromMeta(tableMeta, dbName);
      if (ft != null) {
        // The table is unregistered before its index table is removed.
        FullTextIndexer.tableRemove(tableMeta, dbName);
        try {
          ft.removeIndexTable();
        }
        catch (FullTextSearchException fEx) { }  // failure to remove the index table is ignored
      }
    }
    return;
  }

  // Rebuild : For rebuild, check if table should drop indices
  //
  public static boolean dropIndices(MetaData curMeta, MetaData newMeta) {
    // bdel is false, so neither metadata is modified.
    if( ftIdxOn( curMeta, false ) && !ftIdxOn( newMeta, false ) )
      return true ;
    else
      return false ;
  }

  // ftIdxOn :
  // -- checks TxtSrchCols property -- returns true if there are any
  // -- if bdel, removes the property when its value is an empty String
  //
  public static boolean ftIdxOn( MetaData tableSchema, boolean bdel ) {
    // A missing property means off. Any non-String value, or a non-empty String, means on.
    int propIdx = tableSchema.getIndex( "!TxtSrchCols" ) ;
    if( propIdx == -1 )
      return false ;
    else {
      Object o = tableSchema.getValue(propIdx) ;
      if ( o instanceof String ) {
        String s = (String)o ;
        if ( s.length() == 0 ) {
          if( bdel )
            tableSchema.deleteIndex( propIdx ) ;
          return false ;
        }
      }
      return true ;
    }
  }

} // end class AgFTIndex
