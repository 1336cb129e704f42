/*
 * Names for the grammar's symbol numbers. Parser hands terminal to its Lexer and both arrays to
 * the table builder, which maps every name in the grammar file to its array index, terminals first
 * and nonterminals after them. An index here is therefore the number the tables use for that
 * symbol, so reordering or inserting an entry shifts every number after it.
 */
package com.syrorio.des.impl.jp;

/**
 * The symbol names of the Java grammar (java_grammar.tbl). A terminal's index is the slot of its
 * JPConst code (code % 1000); a nonterminal's index is its type id, as the Java*Info classes and
 * JavaParser.recover test it (16 import declarations, 24 class declaration, 31 method declaration ...).
 */
class JPNames {
	/**
	 * Slots 0 to 7 are identifier and literal kinds, 8 to 58 keywords, 59 to 67 separators, 68 and
	 * 69 NEWLINE and EOI, 70 to 105 operators, then three comment kinds and '^=' at 109; the
	 * Lexer's keyword and operator tables read exactly these ranges, so the two must change
	 * together.
	 */
	static final String[] terminal = {
		"IDENTIFIER", "BOOLEAN_LITERAL", "CHARACTER_LITERAL", "FLOATING_LITERAL", "INTEGER_LITERAL",
		"UNTERMINATED_STRING", "NULL_LITERAL", "STRING_LITERAL",
		"abstract", "boolean", "break", "byte", "case", "catch", "char", "class", "const", "continue",
		"default", "do", "double", "else", "extends", "false", "final", "finally", "float", "for", "goto",
		"if", "implements", "import", "instanceof", "int", "interface", "long", "native", "new", "null",
		"package", "private", "protected", "public", "return", "short", "static", "strictfp", "super",
		"switch", "synchronized", "this", "throw", "throws", "transient", "true", "try", "void",
		"volatile", "while",
		"(", ")", "{", "}", "[", "]", ";", ",", ".", "NEWLINE", "EOI",
		"+", "-", "*", "/", "%", "&", "|", "^", "~", "!", "++", "--", "&&", "||", "==", "!=", "<=", "<",
		">=", ">", "?", ":", "<<", ">>", ">>>", "=", "+=", "-=", "*=", "/=", "&=", "|=", "%=", "<<=",
		">>=", ">>>=",
		"C_COMMENT", "LINE_COMMENT", "DOC_COMMENT", "^="
	};

	/**
	 * Goal is index 0; Parser adds one more, unnamed nonterminal after the last entry as the
	 * augmented start, and callers test raw indices such as 22 Modifiers, 29 ClassBodyDeclarations
	 * and 53 InterfaceMemberDeclarations.
	 */
	static final String[] nonterminal = {
		"Goal", "Literal", "Type", "PrimitiveType", "NumericType", "IntegralType", "FloatingPointType",
		"ReferenceType", "ClassOrInterfaceType", "ClassType", "InterfaceType", "ArrayType", "Name",
		"SimpleName", "QualifiedName", "CompilationUnit", "ImportDeclarations", "TypeDeclarations",
		"PackageDeclaration", "ImportDeclaration", "SingleTypeImportDeclaration",
		"TypeImportOnDemandDeclaration", "Modifiers", "Modifier", "ClassDeclaration", "Super",
		"Interfaces", "InterfaceTypeList", "ClassBody", "ClassBodyDeclarations", "ClassBodyDeclaration",
		"MethodDeclaration", "FieldDeclaration", "VariableDeclarators", "VariableDeclarator",
		"VariableDeclaratorId", "VariableInitializer", "StaticInitializer", "MethodHeader",
		"MethodDeclarator", "FormalParameterList", "FormalParameter", "Throws", "ClassTypeList",
		"ClassMemberDeclaration", "TypeDeclaration", "ConstructorDeclaration", "ConstructorDeclarator",
		"ConstructorBody", "ExplicitConstructorInvocation", "InterfaceDeclaration", "ExtendsInterfaces",
		"InterfaceBody", "InterfaceMemberDeclarations", "InterfaceMemberDeclaration",
		"ConstantDeclaration", "AbstractMethodDeclaration", "ArrayInitializer", "VariableInitializers",
		"Block", "BlockStatements", "BlockStatement", "LocalVariableDeclarationStatement",
		"LocalVariableDeclaration", "Statement", "SwitchBlock", "SwitchBlockStatementGroups",
		"SwitchBlockStatementGroup", "SwitchLabels", "SwitchLabel", "ForInit", "ForUpdate",
		"StatementExpressionList", "Catches", "CatchClause", "Finally", "StatementExpression", "Primary",
		"PrimaryNoNewArray", "ClassInstanceCreationExpression", "ArgumentList", "ArrayCreationExpression",
		"DimExprs", "DimExpr", "Dims", "FieldAccess", "MethodInvocation", "ArrayAccess",
		"PostfixExpression", "PostIncrementExpression", "PostDecrementExpression", "UnaryExpression",
		"PreIncrementExpression", "PreDecrementExpression", "UnaryExpressionNotPlusMinus",
		"CastExpression", "MultiplicativeExpression", "AdditiveExpression", "ShiftExpression",
		"RelationalExpression", "EqualityExpression", "AndExpression", "ExclusiveOrExpression",
		"InclusiveOrExpression", "ConditionalAndExpression", "ConditionalOrExpression",
		"ConditionalExpression", "AssignmentExpression", "Assignment", "LeftHandSide",
		"AssignmentOperator", "Expression"
	};
}
