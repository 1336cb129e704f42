/*
 * Node of a tree-shaped symbol table: each symbol holds a name, a kind code, a type string, an
 * optional link to an abstract schema name symbol, and a lazily created map of child symbols keyed
 * by name. Construction checks its arguments, then registers the new symbol under its scope after
 * asserting the name is not already taken there. Identification variables and field names match
 * case-insensitively.
 */
package com.syrorio.srvtools.ejbql;

import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.StringMisc;

import java.util.HashMap;

public class Symbol {
	private static final boolean debug = false;

	// .kind
	public static final int ABSTRACT_SCHEMA_NAME = 0;
	public static final int CMP_FIELD = 1;
	public static final int SINGLE_VALUED_CMR_FIELD = 2;
	public static final int COLLECTION_VALUED_CMR_FIELD = 3;
	public static final int IDENTIFICATION_VAR = 4;
	public static final int EJB_NAME = 5;
	public static final int FIELD_NAME = 6;
	public static final int PARAMETER = 7;

	/**
	 * Map key holding a name, its lower-case form and whether case is ignored.
	 */
	private class SymbolName {
		String m_string;
		String m_lowerString;
		boolean m_caseInsensitive;

		public SymbolName( String string, boolean caseInsensitive ){
			m_string = string;
			m_lowerString = string.toLowerCase();
			m_caseInsensitive = caseInsensitive;
		}
		public boolean equals( Object o ){
			if( o instanceof SymbolName ){
				SymbolName s = (SymbolName)o;

				// A match needs identical spelling, or either side ignoring case with equal
				// lower-case forms: stored identification variable "Emp" matches a lookup for
				// "emp", but CMP field "Name" does not match "name".
				return m_string.equals( s.m_string ) ||
					( ( m_caseInsensitive || s.m_caseInsensitive ) &&
						m_lowerString.equals( s.m_lowerString )
						);
			}
			return false;
		}
		public int hashCode(){
			// Lower-case hash so case-insensitive names land in the same bucket
			return m_lowerString.hashCode();
		}
	}
	/**
	 * Labels in kind-code order, so typeNames[kind] gives the label for kinds 0 to 7.
	 */
	private static final String []typeNames = { "ABSTRACT SCHEMA NAME",
																"CMP FIELD",
																"SINGLE VALUED CMR FIELD",
																"COLLECTION VALUED CMR FIELD",
																"IDENTIFICATION VAR",
																"EJB NAME",
																"FIELD NAME",
																"PARAMETER",
															};
	protected int m_kind = 0;
	private SymbolName m_name;
	private Symbol m_scope;
	private String m_type;
	private AbstractSchemaNameSymbol m_abstractSchemaName;
	private HashMap m_children;
	private String m_tableName;

	public Symbol( String name, Symbol scope, int kind, AbstractSchemaNameSymbol abstractSchemaName){

		// The type is read from the abstract schema name, so that argument must be non-null.
		Assert.isTrue( abstractSchemaName != null,
			"Bad symbol creation - no abstract schema name" );
		init( name, scope, abstractSchemaName.getType(), kind, abstractSchemaName );
	}
	public Symbol( String name, Symbol scope, String type, int kind ){

		init( name, scope, type, kind, null);
	}
	private void addChild( Symbol child ){
		Assert.isTrue( m_kind != CMP_FIELD, "Can't add child to CMP field" );

		if( m_children == null ){
			// Small initial capacity for the children map
			m_children = new HashMap( 5 );
		}
		// An equal key would replace the old entry; init asserts uniqueness before calling here.
		m_children.put( child.m_name, child );
	}
	public AbstractSchemaNameSymbol getAbstractSchemaName(){
		Assert.isTrue(
			m_kind == IDENTIFICATION_VAR ||
				m_kind == SINGLE_VALUED_CMR_FIELD ||
				m_kind == COLLECTION_VALUED_CMR_FIELD ||
				m_kind == EJB_NAME ||
				m_kind == ABSTRACT_SCHEMA_NAME,
			"Only certain symbols have an abstract schema name, this is kind = " +
				m_kind );
		return m_abstractSchemaName;
	}

	/**
	 * Hands out the live map, or null if no child was ever added.
	 */
	protected HashMap getChildren(){
		return m_children;
	}
	public int getKind(){
		return m_kind;
	}
	public String getName(){
		return m_name.m_string;
	}
	public String getType(){
		return m_type;
	}
	private void init( String name, Symbol scope, String type, int kind,
		AbstractSchemaNameSymbol abstractSchemaName ){
		Assert.isTrue( !StringMisc.isEmpty( name ), "Bad symbol creation - no name" );
		m_name = new SymbolName( name, kind == IDENTIFICATION_VAR || kind == FIELD_NAME );
		m_kind = kind;
		Assert.isTrue( !StringMisc.isEmpty( type), "Bad symbol creation - no type" );
		m_type = type;
		m_children = null;
		if( abstractSchemaName != null ){
			Assert.isTrue(
				kind == IDENTIFICATION_VAR ||
					kind == SINGLE_VALUED_CMR_FIELD ||
					kind == COLLECTION_VALUED_CMR_FIELD ||
					kind == EJB_NAME,
				"Bad Symbol creation - bad kind" );
			m_abstractSchemaName = abstractSchemaName;
		}
		else if( kind == ABSTRACT_SCHEMA_NAME ){
			m_abstractSchemaName = (AbstractSchemaNameSymbol)this;
		}

		// Add to scope's list of children
		m_scope = scope;
		// Registration happens last, once name, kind and type are set; a clash with an existing
		// child fails the assertion below.
		if( scope != null ){
			Symbol old = scope.lookupChild( name );
			Assert.isTrue( old == null,
				"Symbol " + name + " not unique in scope " + scope.getName() );

			scope.addChild( this );
		}
	}
	public Symbol lookupChild( String name ){
		Assert.isTrue( m_kind != CMP_FIELD, "Can't have child of CMP field" );
		Assert.isTrue( !StringMisc.isEmpty( name ), "Can't lookup unnamed symbol" );
		// No children yet means no match. The probe ignores case only when the stored key does.
		if( m_children == null )
			return null;
		return (Symbol)m_children.get( new SymbolName( name, false ) );
	}
	protected void setChildren( HashMap hashMap ){
		// HashMap.clone is shallow: the map is new, but the child Symbol objects are shared with
		// the source.
		m_children = hashMap == null ? null : (HashMap)hashMap.clone();
	}
}
