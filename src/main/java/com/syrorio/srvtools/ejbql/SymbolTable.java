/*
 * Front end for building and querying the symbol tree. Two root symbols are kept: topScope holds
 * abstract schema names, identification variables and parameters, and reservedTopScope holds EJB
 * names and reserved field names. Most add methods reserve the name first, so a later
 * identification variable with the same spelling is rejected.
 */
package com.syrorio.srvtools.ejbql;

import com.syrorio.rt.util.Assert;

public class SymbolTable {
	private static final boolean debug = false;

	private AbstractSchemaNameSymbol topScope
		= new AbstractSchemaNameSymbol(" top ", null, " no type ", null  );
	private AbstractSchemaNameSymbol reservedTopScope
		= new AbstractSchemaNameSymbol(" reserved ", null, " no type ", null );

	public AbstractSchemaNameSymbol addAbstractSchemaName( String name, String type, String ejbName ){
		addReservedName( name );
		return new AbstractSchemaNameSymbol( name, topScope, type, ejbName );
	}
	public CMPSymbol addCmpField( String name, Symbol scope, String type ){
		addReservedName( name );
		return new CMPSymbol( name, scope, type );
	}
	public CMRSymbol addCollectionValuedCmrField( String name, Symbol scope,
		AbstractSchemaNameSymbol abstractSchemaName ){
		addReservedName( name );
		return new CMRSymbol( name, scope, Symbol.COLLECTION_VALUED_CMR_FIELD,
			abstractSchemaName );
	}
	public Symbol addEJBName( String name, AbstractSchemaNameSymbol abstractSchemaName ){
		Symbol sym = lookupSymbol( name );
		// An existing symbol of any kind is returned as is, so no second entry is created for the
		// name.
		if( sym == null ){
			sym = new Symbol( name, reservedTopScope, Symbol.EJB_NAME, abstractSchemaName );
		}
		return sym;
	}
	public Symbol addIdentificationVar( String name, AbstractSchemaNameSymbol abstractSchemaName )
		throws IdentVarClashException {
		// Example: after addCmpField("salary", ...) reserves "salary", adding identification
		// variable "Salary" finds that reserved entry by case-insensitive matching and throws.
		Symbol sym = lookupSymbol( name );
		// Ident var can only be added if no other symbol exists
		if( sym != null ){
			throw new IdentVarClashException( name );
		}
		return new Symbol( name, topScope, Symbol.IDENTIFICATION_VAR,
			abstractSchemaName );
	}
	public Symbol addParameter( String name, String type ){
		addReservedName( name );
		return new ParameterSymbol( name, topScope, type );
	}
	public Symbol addReservedName( String name ){
		Symbol sym = lookupSymbol( name );
		// Any existing symbol of that name from either root is returned; otherwise a
		// case-insensitive FIELD_NAME entry goes under the reserved root.
		if( sym == null ){
			sym = new Symbol( name, reservedTopScope, " no type ", Symbol.FIELD_NAME );
		}
		return sym;
	}
	public CMRSymbol addSingleValuedCmrField( String name, Symbol scope, AbstractSchemaNameSymbol abstractSchemaName ){
		addReservedName( name );
		return new CMRSymbol( name, scope, Symbol.SINGLE_VALUED_CMR_FIELD, abstractSchemaName );
	}
	public Symbol addSymbol( String name, Symbol scope, String type, int kind ){
		// Only abstract schema names and parameters may omit the scope; they go under topScope.
		if( scope == null ){
			Assert.isTrue( kind == Symbol.ABSTRACT_SCHEMA_NAME ||
				kind == Symbol.PARAMETER, "Bad Symbol creation" );
			scope = topScope;
		}
		return new Symbol( name, scope, type, kind );
	}
	public Object clone(){
		SymbolTable symTab = new SymbolTable();

		// The new table gets shallow copies of both root maps, so adding to one table's roots
		// leaves the other unchanged, while the Symbol objects themselves are shared.
		symTab.topScope.setChildren( topScope.getChildren() );
		symTab.reservedTopScope.setChildren( reservedTopScope.getChildren() );
		return symTab;
	}
	public Symbol lookupSymbol( String name ){
		return lookupSymbol( name, null );
	}
	public Symbol lookupSymbol( String name, Symbol scope ){
		if( scope == null ){
			Symbol sym;
			// topScope is searched before reservedTopScope, so a top-level symbol hides a reserved
			// one of the same name; a given scope is searched alone, without falling back to its
			// parents.
			sym = topScope.lookupChild( name );
			if( sym != null ){
				int kind = sym.getKind();
				Assert.isTrue( kind == Symbol.ABSTRACT_SCHEMA_NAME ||
					kind == Symbol.IDENTIFICATION_VAR ||
					kind == Symbol.PARAMETER, "Symbol table corrupt" ); 
				return sym;
			}
			sym = reservedTopScope.lookupChild( name );
			if( sym != null ){
				int kind = sym.getKind();
				Assert.isTrue( kind == Symbol.EJB_NAME ||
					kind == Symbol.FIELD_NAME,
					"Reserved symbol table corrupt" ); 
			}
			return sym;
		}
		return scope.lookupChild( name );
	}
}
