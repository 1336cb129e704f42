/*
 * Holds one MetaData schema tree and serialises lookups, inserts, removals and replacement of it
 * behind a single private lock. Entries are found by type and a case-insensitive match on their
 * Name property, with tables and columns found through DBDatabase helpers. The tree comes either
 * from a given MetaData or from parsing a stream.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.io.InputStream;

//
//  Lightweight class for per webbase schema access and manipulation.
//
//----------------------------------------------------------------------

public class AmbryDBSchema
{
    /**
     * Every lookup and change below is synchronized on m_lock, so an insert with overwrite
     * removes and appends as one step for other callers.
     */
    MetaData m_schema;

    private final Object m_lock = new Object();

public AmbryDBSchema(MetaData schema)
{
    m_schema = schema;
}

public AmbryDBSchema(InputStream in)
{
    m_schema = MetaDataParser.fromStreamNE(in);
}

public MetaData getColumn( String tblName, String colName )
{
    MetaData col = null;
    synchronized ( m_lock )
        {
            col = DBDatabase.getColumn( m_schema, tblName, colName );
        }
    return col;
}

public MetaData getMeta(String metaType, String metaName)
{
    MetaData meta = null;
    synchronized ( m_lock )
        {
            meta = m_schema.findChildIgnoreCase( metaType, "Name", metaName );
        }
    return meta;
}

/**
 * Returns the current tree without taking m_lock, so a later setSchema swaps the reference but
 * does not affect a tree already handed out.
 */
public final MetaData getSchema()
{
    return m_schema;
}

public MetaData getTable( String tblName )
{
    MetaData table = null;

    synchronized ( m_lock )
        {
            table = DBDatabase.getTable( m_schema, tblName );
        }
    return table;
}

public void insert( MetaData meta )
{
    insert( meta, true );
}

/**
 * Returns the entry that was removed, or null when overWrite is false or nothing matched. Without
 * overwrite, the new entry is appended even if one with the same type and name already exists.
 */
public MetaData insert( MetaData meta, boolean overWrite )
{
    MetaData old = null;

    synchronized ( m_lock )
        {
            if ( overWrite ){
                old = m_schema.findChildIgnoreCase( meta.getType(), "Name", meta.getNameProperty() );
                if ( old != null ) old.remove();
            }
            m_schema.appendTail( meta );
        }

    return old;
}

public MetaData remove( String metaType, String metaName )
{
    MetaData meta = null;
    synchronized ( m_lock )
        {
            meta = m_schema.findChildIgnoreCase( metaType, "Name", metaName );
            if ( meta != null ) meta.remove();
        }
    return meta;
}

public MetaData removeTable( String tblName )
{
    // Tables are stored under the type TABLE.
    return remove( "TABLE", tblName );
}

public void setSchema(MetaData aSchema, AgiMetaStreamFilter filter)
{
    synchronized ( m_lock )
        {
            if ( filter == null ){
                m_schema = aSchema;
            }else{
                // With a filter, the clone made through it is stored instead of aSchema itself.
                m_schema = aSchema.clone( filter );
            }
        }
}

}//endclass
