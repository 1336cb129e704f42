/*
 * Builds a structured view of one method or constructor from a parser tree node. Construction
 * appends child info objects in a fixed order: modifiers if any, then the return type (methods
 * only), the name, the parameter list, the throws list and the body. The getters find those
 * children by class, so they rely on that order. Insert positions for parameters and exceptions
 * are cached once the children exist and are shifted by offset when the buffer is edited. The same
 * children are also rendered as method metadata, signature text and a debug dump.
 */
package com.syrorio.des.impl.jp;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MethodMDHelper;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.PviPatternMatchObject;
import com.syrorio.rt.util.StringMisc;

/**
 * This class defines the parse information for a method.
 */
public class JavaMethodInfo extends JavaBaseInfo implements PviPatternMatchObject
{
	/**
	 * Cached insert offsets, where -1 means not yet computed; both are filled at the end of
	 * handleMethod and moved by offset after edits.
	 */
	private int m_parametersInsertPos = -1;
	private int m_exceptionsInsertPos = -1;

	/**
	 * Set only through setIsEventMethod; parsing never derives it.
	 */
	private boolean	m_isEvent;
	private boolean m_isConstructor;

	/**
	 * Class constructor
	 */
	public JavaMethodInfo( ParserItem item )
	{
		super( item );

		// Parses the children once; every getter below reads what this appends.
		handleMethod( item );
	}

	/**
	 * Gets the modifiers info.
	 */
	public JavaModifiersInfo getModifiers()
	{
		return (JavaModifiersInfo) findChild( JavaModifiersInfo.class, false );
	}

	/**
	 * Tests the ABSTRACT bit of the java.lang.reflect.Modifier mask; a method with no modifiers
	 * reports false.
	 */
	public boolean isAbstract()
	{
		JavaModifiersInfo modsInfo = getModifiers();

		if ( modsInfo == null )
			return false;

		int mods 	= modsInfo.getModifiers();

		return ( mods & java.lang.reflect.Modifier.ABSTRACT ) != 0;
	}

	public boolean isNative()
	{
		JavaModifiersInfo modsInfo = getModifiers();

		if ( modsInfo == null )
			return false;

		int mods 	= modsInfo.getModifiers();

		return ( mods & java.lang.reflect.Modifier.NATIVE ) != 0;
	}

	/**
	 * Gets the modifiers insert position
	 */
	public int getModifiersInsertPos()
	{
		// Returns where modifiers start, or where they would be inserted: before the return type
		// for a method, or before the name for a constructor, which has no return type.
		JavaModifiersInfo modsInfo = getModifiers();

		if ( modsInfo != null )
			return modsInfo.getStartPos();

		if ( !isConstructor() )
			return getReturnType().getStartPos();

		return getMethodName().getStartPos();
	}

	public int getModifiersInsertLine()
	{
		JavaModifiersInfo modsInfo = getModifiers();

		if ( modsInfo != null )
			return modsInfo.getStartLine();

		if ( !m_isConstructor )
			return getReturnType().getStartLine();

		return getMethodName().getStartLine();
	}

	/**
	 * Gets the method location.
	 *
	 * @return		an int array represents the object location in the source
	 *				the first two elements are the start and end offset.
	 *				the last two elements are the start and end line.
	 */
	public int[] getMethodLoc()
	{
		// The span starts at the modifiers insert position rather than getStartPos, so it covers
		// the declaration from its first keyword.
		int codeEndPos;
		JavaCodeInfo code = getCode();
		int[] loc = new int[4];

		loc[0] = getModifiersInsertPos();
		if ( code == null )
			codeEndPos = getEndPos();
		else
			codeEndPos = code.getEndPos();

		/**
		 * Extend the end offset past the next line break, or to the end of the buffer
		 */
		int len = m_thisItem.m_buf.length();
		// Post-increment leaves codeEndPos one past the line break: if the body ends at 100 and
		// the buffer holds '\n' at 102, the loop reads 100, 101 and 102 and stops with 103. With
		// no later line break it stops at the buffer length.
		while ( codeEndPos < len && m_thisItem.m_buf.charAt( codeEndPos++ ) != '\n' )
			;
		loc[1] = codeEndPos;

		loc[2] = getModifiersInsertLine();
		// The end line is one past the last line, in step with the end offset moving past the line
		// break.
		if ( code == null )
			loc[3] = getEndLine() + 1;
		else
			loc[3] = code.getEndLine() + 1;

		return loc;
	}

	public int[] getCodeLoc()
	{
		JavaCodeInfo code = getCode();
		int[]   loc;

		// For a method without a body, this reuses the method start but pulls the end back to the
		// declaration's own end, dropping the trailing line break and the extra line.
		if ( code == null )
		{
			loc = getMethodLoc();
			loc[1] = getEndPos();
			loc[3] = getEndLine();
		}
		else
		{
			loc = new int[4];
			loc[0] = code.getStartPos();
			loc[1] = code.getEndPos();
			loc[2] = code.getStartLine();
			loc[3] = code.getEndLine();
		}

		return loc;
	}

	public void replaceCode( String comment, String code )
	{
		// Precondition: the method must have a code block, since getCode() is dereferenced
		// directly.
		getCode().setString( code );
		JavaCommentInfo jcommentInfo = getPrecedingComment();

		if ( comment != null )
		{
			// With no existing comment, this creates a zero-length one at the method start so the
			// new text has a place to go; a null comment removes any preceding comment instead.
			if ( jcommentInfo == null )
				jcommentInfo = new JavaCommentInfo( m_thisItem.m_buf, getStartPos(), getStartPos(), getStartLine(), getStartLine() );

			setPrecedingComment( jcommentInfo );
			jcommentInfo.setString( comment );
		}
		else
			setPrecedingComment( null );
	}

	/**
	 * Gets the method name.
	 */
	public String getName()
	{
		return getMethodName().toString();
	}

	/**
	 * Gets the method name.
	 */
	public JavaStrInfo getMethodName()
	{
		// A constructor has no return type, so its first JavaStrInfo child is the name. For a
		// method the first one is the return type and the name is the node appended right after
		// it.
		JavaStrInfo method = (JavaStrInfo) findChild( JavaStrInfo.class, false );

		if ( m_isConstructor )
			return( method );

		return (JavaStrInfo) method.getNext();
	}

	/**
	 * Get the method display name.
	 */
	public String getDisplayName()
	{
		return ParseTreeHelper.toPrettyString( this );
	}

	/**
	 * Gets the return type.
	 */
	public JavaStrInfo getReturnType()
	{
		if ( m_isConstructor )
			return( null );

		return (JavaStrInfo) findChild( JavaStrInfo.class, false );
	}

	/**
	 * Gets isConstructor.
	 */
	public boolean isConstructor()
	{
		return( m_isConstructor );
	}

	/**
	 * Gets the parameter list.
	 */
	public JavaParamListInfo getParameters()
	{
		return (JavaParamListInfo) findChild( JavaParamListInfo.class, false );
	}

	/**
	 * Gets the parameters insert position.
	 */
	public int getParametersInsertPos()
	{
		// Until handleMethod caches a value this computes it: the parameter list start, or for an
		// empty list the start of the ")" item under this node.
		if ( m_parametersInsertPos == -1 )
		{
			JavaParamListInfo params = getParameters();
			if ( params != null )
				return params.getStartPos();

			return m_thisItem.findChild( ")", true ).m_start;
		}
		else
			return m_parametersInsertPos;
	}

	/**
	 * Gets the exception list.
	 */
	public JavaExceptionListInfo getExceptions()
	{
		return (JavaExceptionListInfo) findChild( JavaExceptionListInfo.class, false );
	}

	/**
	 * Gets the exception list insert position.
	 */
	public int getExceptionsInsertPos()
	{
		// Without a throws clause, exceptions go just before the body. For a method without a body
		// they go one character before the declaration's end.
		if ( m_exceptionsInsertPos == -1 )
		{
			JavaExceptionListInfo exceptions = getExceptions();

			if ( exceptions != null )
				return exceptions.getStartPos();

			else
			{
				/**
				 * Just before the code block
				 */
				JavaCodeInfo code = getCode();

				if ( code != null )
					return code.getStartPos();

				return getEndPos() - 1;
			}
		}
		else
			return m_exceptionsInsertPos;
	}

	/**
	 * Gets the code block.
	 */
	public JavaCodeInfo getCode()
	{
		return (JavaCodeInfo) findChild( JavaCodeInfo.class, false );
	}

	/**
	 * Method offset
	 */
	protected void offset( int pos, int origChangedLen, int changedLen )
	{
		// An edit at or before a cached position shifts it by changedLen. For example, with
		// parameters at 40 and 5 characters inserted at 30, the position becomes 45.
		if ( pos <= m_parametersInsertPos )
			m_parametersInsertPos += changedLen;
		if ( pos <= m_exceptionsInsertPos )
			m_exceptionsInsertPos += changedLen;

		super.offset( pos, origChangedLen, changedLen );
	}

	/**
	 * Handles the method.
	 */
	private void handleMethod( ParserItem item )
	{
		ParserItem node;

		// The item type decides constructor versus method. For a method the header is a child of
		// m_thisItem; for a constructor the item itself holds the header.
		m_isConstructor = item.getType() == 46;
		if ( !m_isConstructor )
			node = m_thisItem.findChild( 38, false );
		else
			node = item;

		/**
		 * Handle the modifiers if any
		 */
		ParserItem child = node.findNthChild( 0 );
		// The first child is the modifiers only when modifiers are present; otherwise it is
		// already the return type or the declarator part.
		if ( child.getType() == 22 )
		{
			appendTail( new JavaModifiersInfo( child ) );
			child = (ParserItem) child.getNext();
		}

		/**
		 * Handle the order of return type and method
		 */
		ParserItem declarator;
		if ( !m_isConstructor )
		{
			/**
			 * Get the return types
			 */
			appendTail( new JavaStrInfo( child ) );
			/**
			 * Get to the method declarator
			 */
			declarator = node.findChild( 39, false );
		}
		else
		{
			/**
			 * Get to the constructor declarator
			 */
			declarator = node.findChild( 47, false );
		}

		/**
		 * Get the method name identifier
		 */
		ParserItem ident = (ParserItem) declarator.getHead();
		// The declarator's head is the name identifier; it is appended right after the return
		// type, which getMethodName depends on.
		appendTail( new JavaStrInfo( ident ) );

		/**
		 * Handle the parameters if any
		 */
		handleFormalParameters( declarator );

		/**
		 * Handle the exception list if any
		 */
		handleExceptionTypes( node );

		/**
		 * Handle the code block if any
		 */
		ParserItem codeItem = m_thisItem.findChild(
									m_isConstructor ? 48 : 59, false );

		if ( codeItem != null )
			appendTail( new JavaCodeInfo( codeItem ) );

		/**
		 * Set the last positions
		 */
		m_parametersInsertPos = getParametersInsertPos();
		m_exceptionsInsertPos = getExceptionsInsertPos();
	}

	private void handleFormalParameters( ParserItem node )
	{
		/**
		 * Handle the parameters if any
		 */
		ParserItem paramsItem = node.findChild( 40, false );
		if ( paramsItem != null )
			appendTail( new JavaParamListInfo( paramsItem ) );
	}

	private void handleExceptionTypes( ParserItem node )
	{
		/**
		 * Handle the exception list if any
		 */
		ParserItem throwsItem = node.findChild( 42, false );
		if ( throwsItem != null )
			appendTail( new JavaExceptionListInfo( throwsItem ) );
	}

	/**
	 * Absent parts are passed as null. Parameters flatten into type/name pairs, so (int a, String
	 * b) gives {"int","a","String","b"}. Exceptions are joined with "," and no spaces.
	 */
	public MetaData toMetaData()
	{
		/**
		 * Get modifiers
		 */
		String modifiers = null;

		JavaBaseInfo node = getModifiers();
		if ( node != null )
			modifiers = node.toString();

		/**
		 * Get return type
		 */
		String rType = null;

		node = getReturnType();
		if ( node != null )
			rType = node.toString();

		/**
		 * Get Name
		 */
		String name = getName();

		/**
		 * Get parameters
		 */
		String[] params = null;
		JavaParamListInfo paramList = getParameters();
		if ( paramList != null )
		{
			JavaParamInfo[] ps = paramList.getParameters();
			if ( ps != null )
			{
				int len = ps.length;
				params = new String[len *2];
				for ( int i = 0; i < len; i++ )
				{
					params[i*2] = ps[i].getParameterType().toString();
					params[i*2+1] = ps[i].getParameterName().toString();
				}
			}
		}

		/**
		 * Get exceptions
		 */
		String exceps = null;
		JavaExceptionListInfo excepList = getExceptions();
		if ( excepList != null )
		{
			JavaStrInfo[] ss = excepList.getExceptions();
			if ( ss != null )
			{
				int len = ss.length;

				if ( len != 0 )
				{
					StringBuffer buf = new StringBuffer();
					buf.append( ss[0].toString() );
					for ( int i = 1; i < len; i++ )
					{
						buf.append( "," );
						buf.append( ss[i].toString() );
					}
					exceps = buf.toString();
				}
			}
		}

		/**
		 * Get code
		 */
		String code = null;
		if ( getCode() != null )
			code = getCode().toString();

		/**
		 * Make method
		 */
		return MethodMDHelper.newMethod( modifiers, rType, name, params, exceps, code, true );
	}

	/**
	 * Builds the header text; bBreaks adds tab-indented line breaks. Without breaks: "public int
	 * f(...) throws E1, E2". With breaks: "\n\tpublic int f(...)\n\t\tthrows E1,\n\t\tE2\n\t".
	 */
	public String getFullSignature( boolean bBreaks )
	{
		StringBuffer buf = new StringBuffer();

		/**
		 * Get modifiers
		 */
		String modifiers = null;

		JavaBaseInfo node = getModifiers();
		if ( node != null )
			modifiers = node.toString();

		if ( bBreaks )
			buf.append( "\n\t" );

		if ( modifiers != null )
		{
			buf.append( modifiers );
			buf.append( ' ' );
		}

		/**
		 * Get return type
		 */
		String rType = null;

		node = getReturnType();
		if ( node != null )
			rType = node.toString();

		// A constructor has no return type, and an empty type string is skipped as well, so no
		// stray space is added.
		if ( !StringMisc.isEmpty( rType ) )
		{
			buf.append( rType );
			buf.append( " " );
		}

		/**
		 * Add name
		 */
		String name = getName();
		buf.append( name + "(" );

		/**
		 * Get parameters
		 */
		JavaParamListInfo paramList = getParameters();
		if ( paramList != null )
		{
			JavaParamInfo[] ps = paramList.getParameters();
			if ( ps != null )
			{
				int len = ps.length;

				/**
				 * Add first parm
				 */
				MethodMDHelper.appendParamString( buf, ps[0].getParameterType().toString(), ps[0].getParameterName().toString() );

				for ( int i = 1; i < len; i++ )
				{
					buf.append( ", " );
					MethodMDHelper.appendParamString( buf, ps[i].getParameterType().toString(), ps[i].getParameterName().toString() );
				}
			}
		}

		if ( bBreaks )
			buf.append( ")\n\t" );
		else
			buf.append( ")" );

		/**
		 * Get exceptions
		 */
		JavaExceptionListInfo excepList = getExceptions();
		if ( excepList != null )
		{
			JavaStrInfo[] ss = excepList.getExceptions();
			if ( ss != null )
			{
				int len = ss.length;

				if ( len != 0 )
				{
					/**
					 * Add first exception
					 */
					if ( bBreaks )
						buf.append( "\t" );
					else
						buf.append( " " );

					buf.append( "throws " + ss[0].toString() );

					for ( int i = 1; i < len; i++ )
					{
						if ( bBreaks )
							buf.append( ",\n\t\t" );
						else
							buf.append( ", " );

						// Appending the object itself uses its toString, the same text as the
						// first exception.
						buf.append( ss[i] );
					}

					if ( bBreaks )
						buf.append( "\n\t" );
				}
			}
		}

		return buf.toString();
	}

	/**
	 * Renders the signature with line breaks, then the body. A method without a body gets ";" on
	 * its own indented line, and a body whose text is null is shown as an empty brace pair.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append( getFullSignature( true ) );

		/**
		 * Get code
		 */
		JavaBaseInfo jbInfo = getCode();
		String code;
		if ( jbInfo == null )
			code = ";";
		else
			code = jbInfo.toString();

		if ( code == null )
			buf.append( "{\n\t}" );
		else
			buf.append( "\n\t" + code + "\n" );

		return buf.toString();
	}

	/**
	 * Prints the node.
	 */
	void print( int indent )
	{
		// Debug dump to standard output, one labelled line per part, indented by level; where a
		// part is absent it shows that part's insert position instead.
		System.out.println( Misc.getIndent( indent ) + "JavaMethodInfo:" );

		if ( getModifiers() != null )
		{
			System.out.println( Misc.getIndent( indent + 1 ) + "Modifiers: " );
			System.out.println( Misc.getIndent( indent + 2 ) + getModifiers().toString() );
		}
		else
		{
			System.out.println( Misc.getIndent( indent + 1 ) + "Modifiers insert position: " + getModifiersInsertPos() );
		}

		if ( !isConstructor() )
			System.out.println( Misc.getIndent( indent + 1 ) + "Return type: " + getReturnType().toString() );

		System.out.println( Misc.getIndent( indent + 1 ) + "Name: " + getName() );

		if ( getParameters() != null )
			getParameters().print( indent + 1 );
		else
			System.out.println( Misc.getIndent( indent + 1 ) + "Parameters insert position: " + getParametersInsertPos() );

		if ( getExceptions() != null )
			getExceptions().print( indent + 1 );
		else
			System.out.println( Misc.getIndent( indent + 1 ) + "Exceptions insert position: " + getExceptionsInsertPos() );

		if ( getCode() != null )
		{
			System.out.println( getCode().getString() );
			int firstline = getCode().getFirstCodeLine();

			// A first code line of 0 is reported as no code even when a block exists.
			if ( firstline != 0 )
				System.out.println( Misc.getIndent( indent + 1 ) + "First line of code: " + firstline );
			else
				System.out.println( Misc.getIndent( indent + 1 ) + "No code." );

			System.out.println( Misc.getIndent( indent + 1 ) + "hasContent(): " + getCode().hasContent() );
		}
		else
			System.out.println( Misc.getIndent( indent + 1 ) + "No code." );

		super.print( indent + 1 );
	}

	/**
	 * Only stores the flag; nothing in this class reads it except getIsEventMethod.
	 */
	public void setIsEventMethod( boolean isEventMethod )
	{
		m_isEvent = isEventMethod;

	}

	public boolean getIsEventMethod()
	{

		return m_isEvent;
	}
}
