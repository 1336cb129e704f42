/*
 * Wraps an AgoEditBuffer as an Observable text model. Each edit changes the buffer first and then
 * sends observers an AgoModelChangeEvent that carries an event code and the offset where the
 * change happened. The notifyObservers overrides set the changed flag on every call, so each edit
 * reaches observers.
 */
package com.syrorio.des.impl.model;

import com.syrorio.rt.util.AgoEditBuffer;

import java.util.Observable;

/**
 Main model for text oriented designers.
 */
public class TextModel extends Observable
    {
    public static int EVT_DELETE=1;
    public static int EVT_REPLACE=2;
    public static int EVT_INSERT=4;
    
    protected AgoEditBuffer m_mainBuf;

    public TextModel()
        {
        m_mainBuf=new AgoEditBuffer();
        }

    public TextModel(String data)
        {
        m_mainBuf=new AgoEditBuffer(data);
        }

    public void deleteString(int startOffset, int endOffset) throws Exception
        {
        // Turns the end offset into a count: deleteString(3, 7) removes 4 characters starting at
        // offset 3.
        m_mainBuf.delete(startOffset, endOffset - startOffset);
        
        notifyObservers(new AgoModelChangeEvent(this, EVT_DELETE, startOffset));
        }

    public boolean deleteString(String searchString, int startOffset) throws Exception
        {
        int pos=0;
        
        if((pos=m_mainBuf.indexOf(searchString, startOffset)) != -1)
            {
            m_mainBuf.delete(pos, searchString.length());
            notifyObservers(new AgoModelChangeEvent(this, EVT_DELETE, pos));
            return true;
            }
        else
            {
            // Observers are notified even when the search string is not found, with the start
            // offset in place of a match position, and the method then returns false.
            notifyObservers(new AgoModelChangeEvent(this, EVT_DELETE, startOffset));
            return false;
            }
        }

    public void insertString(String data, int startOffset) throws Exception
        {
        m_mainBuf.insert(startOffset, data);
        notifyObservers(new AgoModelChangeEvent(this, EVT_INSERT, startOffset));
        }

    public int length()
        {return m_mainBuf.length();}

    public void notifyObservers()
        {
        // Observable ignores notifyObservers unless its changed flag is set, so without setChanged
        // here observers would not be notified.
        setChanged();
        super.notifyObservers();
        }

    public void notifyObservers(Object arg)
        {
        setChanged();
        super.notifyObservers(arg);
        }

    public void replace(String body, int pos) throws Exception
        {
        // Uses the body's own length as the span to replace: replacing "abc" at 5 overwrites the 3
        // characters at 5 to 7.
        replace(body, pos, body.length());
        }

    public void replace(String body, int pos, int len) throws Exception
        {
        m_mainBuf.replace(pos, len, body);
        notifyObservers(new AgoModelChangeEvent(this, EVT_REPLACE, pos));
        }

    public String substring(int fromoffset, int endoffset)
        {return m_mainBuf.substring(fromoffset, endoffset);}

    public String toString()
        {return m_mainBuf.toString();}

    }
