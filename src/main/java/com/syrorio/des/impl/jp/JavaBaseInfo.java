package com.syrorio.des.impl.jp;

import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.TreeNode;

import java.util.Enumeration;

public class JavaBaseInfo extends TreeNode 
{
	protected ParserItem			m_thisItem;
	private boolean					m_expandedToComments;
	protected JavaCommentInfo 		m_precedingComment;
	protected JavaCommentInfo 		m_followingComment;
	
	protected boolean				m_modified;
	protected boolean				m_deleted;
	
	/**
	 *	Creates new JavaBaseInfo 
	 */
	JavaBaseInfo(ParserItem thisItem)
	{
		m_thisItem = thisItem;
	}

	public final int getStartLine()
	{
		return(m_thisItem.m_startline);
	}
	
	public final int getEndLine()
	{
		return(m_thisItem.m_endline);
	}
	
	public int getCommentedStartLine()
	{
		expandToComments();
		return(m_precedingComment != null ? m_precedingComment.getStartLine() : getStartLine());
	}
	
	public int getCommentedEndLine()
	{
		expandToComments();
		return(m_followingComment != null ? m_followingComment.getEndLine() : getEndLine());
	}

	public final int getStartPos()
	{
		return(m_thisItem.m_start);
	}
	
	public final int getEndPos()
	{
		return(m_thisItem.m_end);
	}
	
	public int getCommentedStartPos()
	{
		expandToComments();
		return (m_precedingComment != null ? m_precedingComment.getStartPos() : getStartPos());
	}
	
	public int getCommentedEndPos()
	{
		expandToComments();
		return (m_followingComment != null ? m_followingComment.getEndPos() : getEndPos());
	}
	
	/**
	 * The whole commented range is removed. The comment nodes fall inside that range and are
	 * flagged deleted by deleteText.
	 */
	public void delete()
	{
		deleteText(getCommentedStartPos(), getCommentedEndPos());
		m_followingComment = null;
		m_precedingComment = null;
	}
	
	public void setString(String content)
	{
		replaceText(getCommentedStartPos(), getCommentedEndPos(), content);
	}
	
	/**
	 * A deleted node reports length 0 and an empty string.
	 */
	public final int getLength()
	{
		return((m_deleted) ? 0 : m_thisItem.m_end - m_thisItem.m_start);
	}
	
	/**
	 * Positions are absolute offsets into the shared buffer, not relative to this item.
	 */
	public final String getSubstring(int iStartPos, int iEndPos)
	{
		return(m_deleted ? "" : m_thisItem.m_buf.substring(iStartPos, iEndPos));
	}
	
	public final String getString()
	{
		return(m_deleted ? "" : m_thisItem.getString());
	}
	
	public String toString()
	{
		return(getString());
	}
	
	public JavaCommentInfo getPrecedingComment()
	{
		if (!m_deleted)
		{		
			expandToComments();
			return(m_precedingComment);
		}
		else
			return(null);
	}
	
	public JavaCommentInfo getFollowingComment()
	{
		if (!m_deleted)
		{
			expandToComments();
			return(m_followingComment);
		}
		else
			return(null);
	}
	
	protected Enumeration traverse(Class clazz)
	{
		return(traverse(clazz, true));
	}
	
	protected Enumeration traverse(Class clazz, boolean bRecurse)
	{
		return(traverse(clazz, bRecurse, true));
	}
	
	protected Enumeration traverse(Class clazz, boolean bRecurse, boolean bIncludeSelf)
	{
		return(traverse(clazz, bRecurse, bIncludeSelf, false));
	}
	
	/**
	 * A deleted node always yields an empty enumeration. The shorter overloads default to
	 * recursing, including self and no negation.
	 */
	protected Enumeration traverse(Class clazz, boolean bRecurse, boolean bIncludeSelf, boolean bNegateSrch)
	{
		return((m_deleted) ? new JavaInfoEnum() : new JavaInfoEnum(this, clazz, bRecurse, bIncludeSelf, bNegateSrch));
	}
	
	protected Enumeration traverse(Class[] aClasses)
	{
		return(traverse(aClasses, true));
	}
	
	protected Enumeration traverse(Class[] aClasses, boolean bRecurse)
	{
		return(traverse(aClasses, bRecurse, true));
	}
	
	protected Enumeration traverse(Class[] aClasses, boolean bRecurse, boolean bIncludeSelf)
	{
		return(traverse(aClasses, bRecurse, bIncludeSelf, false));
	}
	
	protected Enumeration traverse(Class[] aClasses, boolean bRecurse, boolean bIncludeSelf, boolean bNegateSrch)
	{
		return((m_deleted) ? new JavaInfoEnum() : new JavaInfoEnum(this, aClasses, bRecurse, bIncludeSelf, bNegateSrch));
	}

	static Class javaClassInfoClass;
	
	/**
	 * Searches this node and all descendants depth first and returns the first name match, or
	 * null. The name must be non-null.
	 */
	protected JavaClassInfo findClassByName(String name)
	{
		// The Class object is looked up once and cached in the static field.
		for (Enumeration classes = traverse(javaClassInfoClass != null 
					? javaClassInfoClass : (javaClassInfoClass = class$("com.syrorio.des.impl.jp.JavaClassInfo")));
				classes.hasMoreElements(); )
		{
			JavaClassInfo thisClass = (JavaClassInfo) classes.nextElement();
			if (name.equals(thisClass.getName()))
				return(thisClass);
		}
		return(null);
	}
	
	/**
	 * The old comment's text is removed from the buffer and its node unlinked. A preceding comment
	 * is kept as the first child.
	 */
	protected void setPrecedingComment(JavaCommentInfo commentInfo)
	{
		if (m_precedingComment != null)
		{
			m_precedingComment.delete();
			m_precedingComment.remove();
		}
		if (commentInfo != null)
			appendHead(commentInfo);
		m_precedingComment = commentInfo;
	}
	
	/**
	 * A following comment is kept as the last child.
	 */
	protected void setFollowingComment(JavaCommentInfo commentInfo)
	{
		if (m_followingComment != null)
		{
			m_followingComment.delete();
			m_followingComment.remove();
		}
		if (commentInfo != null)
			appendTail(commentInfo);
		m_followingComment = commentInfo;
	}
	
	protected String getIndentString()
	{
		String indentString = "";
		if (!m_deleted)
			indentString = m_thisItem.getIndentString();
		return(indentString);
	}
	
	//
	// Scan over preceding and following whitespace for comments and associate the last and first
	// comments found if we haven't done so yet.
	//
	protected void expandToComments()
	{
		if (!m_expandedToComments && !m_deleted)
		{
			Parser javaParser = JavaParser.getParser();
			ParserItem previousComment = javaParser.getPrecedingComment(m_thisItem);
			ParserItem followingComment = javaParser.getFollowingComment(m_thisItem);
			if (previousComment != null)
				setPrecedingComment(new JavaCommentInfo(previousComment));
			
			if (followingComment != null)
				setFollowingComment(new JavaCommentInfo(followingComment));
			m_expandedToComments = true;
		}
	}
	
	protected boolean isModified()
	{
		return(m_modified);
	}
	
	protected boolean isDeleted()
	{
		return(m_deleted);
	}
	
	protected void insertText(int pos, String content)
	{
		// As in deleteText, this is the newline count. Content with no '\n' gives 0 and shifts
		// characters only.
		int nNewlines = JavaBaseInfo.getLineCount(content) - 1;
		int nChars = content.length();
		
		m_thisItem.insertText(pos, content, nNewlines, nChars);
		
		//
		// Set deleted flag to true so that traverse takes no action.
		//
		boolean oldDeletedState = m_deleted;
		m_deleted = true;
		offsetElements(pos, nNewlines, nChars);
		m_deleted = oldDeletedState;
	}
	
	protected void deleteText(int startPos, int endPos)
	{
		boolean oldDeletedState = m_deleted;
		//
		// Traverse the top node and set the 'deleted' flag of any children totally contained in the
		// region being deleted.
		//
		for (Enumeration children = getTopLevelInfo().traverse((Class) null); children.hasMoreElements(); )
		{
			JavaBaseInfo thisNode = (JavaBaseInfo) children.nextElement();
			if (thisNode.getStartPos() >= startPos && thisNode.getEndPos() <= endPos)
				thisNode.m_deleted = true;
		}
		
		String chunkToDelete = m_thisItem.m_buf.substring(startPos, endPos);
		int nChars = endPos - startPos;
		// Number of '\n' characters in the chunk, e.g. "a\nb\n" gives a line count of 3, so nLines
		// is 2.
		int nLines = JavaBaseInfo.getLineCount(chunkToDelete) - 1;
		
		m_thisItem.deleteText(startPos, nLines, nChars);
		
		m_deleted = true;
		offsetElements(startPos, -nLines, -nChars);
		
		m_deleted = oldDeletedState;
	}
	
	/**
	 * The new text goes in at the same start position.
	 */
	protected void replaceText(int startPos, int endPos, String newContent)
	{
		deleteText(startPos, endPos);
		insertText(startPos, newContent);
	}
	
	/**
	 * Deleted nodes are neither shifted nor marked modified. Attached comments that are not
	 * children of their owner move with their owner.
	 */
	protected void offset(int pos, int nLines, int nChars)
	{
		if (!m_deleted)
		{
			m_thisItem.offset(pos, nLines, nChars);
			
			if (m_precedingComment != null && m_precedingComment.getParent() != this)
				m_precedingComment.offset(pos, nLines, nChars);
			if (m_followingComment != null && m_followingComment.getParent() != this)
				m_followingComment.offset(pos, nLines, nChars);
			m_modified = true;
		}
	}
	
	/**
	 *	Traverse the chain of parents, returning the top node in this chain.
	 */
	protected JavaBaseInfo getTopLevelInfo()
	{
		JavaBaseInfo thisNode = this;
		
		for (JavaBaseInfo parent = (JavaBaseInfo) thisNode.getParent(); parent != null; parent = (JavaBaseInfo) thisNode.getParent())
			thisNode = parent;
		
		return(thisNode);
	}
	
	/**
	 * One-based: counts newlines strictly before charOffset, so offset 0 is line 1.
	 */
	protected int getLineOfChar(int charOffset)
	{
		int line = 1;
		for (int i = 0; i < charOffset; i++)
			if (m_thisItem.m_buf.charAt(i) == '\n')
				line++;
		
		return(line);
	}
	
	int getStartLinePos()
	{
		return(m_thisItem.getStartLinePos());
	}
	
	/**
	 * Exact class match, not subclasses. All direct children are checked before any grandchild.
	 * Deleted children are skipped together with their subtrees.
	 */
	JavaBaseInfo findChild(Class type, boolean recurse)
	{
		for (JavaBaseInfo child = (JavaBaseInfo) getHead(); child != null; child = (JavaBaseInfo) child.getNext())
		{
			if (!child.m_deleted && child.getClass() == type)
				return(child);
		}
		
		if (recurse)
		{
			for (JavaBaseInfo child = (JavaBaseInfo) getHead(); child != null; child = (JavaBaseInfo) child.getNext())
			{
				if (!child.m_deleted)
				{
					JavaBaseInfo result = child.findChild(type, true);
					if (result != null)
						return(result);
				}
			}
		}
		
		return(null);
		
	}
	
	/**
	 * Counts only non-deleted siblings after the head. n = 0 returns the head even when it is
	 * deleted. Returns null when n is negative or the chain is shorter.
	 */
	JavaBaseInfo findNthChild(int n)
	{
		if (n < 0)
			return(null);
		
		JavaBaseInfo result = (JavaBaseInfo) getHead();
		int i = 0;
		while (i < n && result != null)
		{
			result = (JavaBaseInfo) result.getNext();
			if (result != null && !result.m_deleted)
				i++;
		}
		
		return(result);
	}
	
	void dump(int nTreeDepth, AgoEditBuffer pseudoBuffer)
	{
		String type = getClass().getName();
		// The length of "com.syrorio.des.impl.jp." is 24, so a class in this package prints without
		// its package prefix.
		if (type.startsWith("com.syrorio.des.impl.jp."))
			type = type.substring(24);
		
		AgoEditBuffer saveBuffer = null;
		if (pseudoBuffer != null)
		{
			saveBuffer = m_thisItem.m_buf;
			m_thisItem.m_buf = pseudoBuffer;
			if (m_thisItem.m_token != null)
				m_thisItem.m_token.m_buf = pseudoBuffer; 
		}
		System.out.println(Misc.getIndent(nTreeDepth) + type + ":" + m_thisItem);
		if (pseudoBuffer != null)
		{
			m_thisItem.m_buf = saveBuffer;
			if (m_thisItem.m_token != null)
				m_thisItem.m_token.m_buf = saveBuffer;
		}
		
	}
	
	/**
	 * A deleted node is skipped along with its whole subtree. Its children are visited one level
	 * at a time through the recursion.
	 */
	static void dump(JavaBaseInfo thisNode, int nTreeDepth, AgoEditBuffer pseudoBuffer)
	{
		if (!thisNode.m_deleted)
		{
			thisNode.dump(nTreeDepth, pseudoBuffer);
			for (Enumeration children = thisNode.traverse((Class) null, false, false); children.hasMoreElements(); )
				dump((JavaBaseInfo) children.nextElement(), nTreeDepth + 1, pseudoBuffer);
		}
	}

	private void offsetElements(int pos, int nLines, int nChars)
	{
		for (Enumeration nodes = getTopLevelInfo().traverse((Class) null); nodes.hasMoreElements(); )
		{
			JavaBaseInfo thisNode = (JavaBaseInfo) nodes.nextElement();
			thisNode.offset(pos, nLines, nChars);
		}
	}

	/**
	 * Null gives 0 and the empty string gives 1. Otherwise the result is newline count plus one.
	 */
	private static int getLineCount(String content)
	{
		if (content == null)
			return(0);
		
		int count = 0;
		int len = content.length();
		
		for (int i = 0; i < len; i++)
			if (content.charAt(i) == '\n')
				count++;
		return(count + 1);
	}

	void print(int levels)
	{
		System.out.println(Misc.getIndent(levels) + "JavaBaseInfo:" + m_thisItem);
		if (m_deleted)
			System.out.println(Misc.getIndent(levels + 1) + "DELETED" );
		System.out.println(Misc.getIndent(levels + 1) + "StartPos: " + getStartPos() + " Commented: " + getCommentedStartPos());
		System.out.println(Misc.getIndent(levels + 1) + "EndPos: " + getEndPos() + " Commented: " + getCommentedEndPos());
		System.out.println(Misc.getIndent(levels + 1) + "StartLine: " + getStartLine() + " Commented: " + getCommentedStartLine());
		System.out.println(Misc.getIndent(levels + 1) + "EndLine: " + getEndLine() + " Commented: " + getCommentedEndLine());
		System.out.println(Misc.getIndent(levels + 1) + "Text: " + getString());
		System.out.println(Misc.getIndent(levels + 1) + "Preceding comment:" );
		if (m_precedingComment != null)
			m_precedingComment.print(levels + 2);
		System.out.println(Misc.getIndent(levels + 1) + "Following comment:" );
		if (m_followingComment != null)
			m_followingComment.print(levels + 2);
	}
	
/**
 *	Helper class to allow iterating over all JavaBaseInfo children whose class matches
 *	a supplied filter list.
 */
	class JavaInfoEnum implements Enumeration
	{
		private boolean m_hasMore;
		private boolean m_recurse;
		private boolean m_negateSrch;
		private JavaBaseInfo m_info;
		private JavaBaseInfo m_position;
		private Class[] m_types;
		
		public JavaInfoEnum()
		{
			m_hasMore = false;
		}
		
		public JavaInfoEnum(JavaBaseInfo info, Class type, boolean doRecurse, boolean alsoSelf, boolean negateSrch)
		{
			Class[] types = (type == null) ? null : new Class[] {type};
			init(info, types, doRecurse, alsoSelf, negateSrch);
		}
		
		public JavaInfoEnum(JavaBaseInfo info, Class[] types, boolean doRecurse, boolean alsoSelf, boolean negateSrch)
		{
			init(info, types, doRecurse, alsoSelf, negateSrch);
		}
		
		/**
		 * Returns null once exhausted rather than throwing.
		 */
		public Object nextElement()
		{
			JavaBaseInfo retval;
			
			if (m_position == null)
				return(null);
			
			retval = m_position;
			
			//
			// If no recursion, then we just traverse the chain of m_position's sibblings.
			// If recursion is enabled, then we do a depth-first traversal of the tree starting
			// at m_position and ending when m_position goes back/over the top node.
			//
			if (!m_recurse)
			{
				//
				// Keep lopping across the chain of this node's siblings until a non-deleted
				// match is found or the end of the chain is reached.
				//
				do
				{
					m_position = (JavaBaseInfo) m_position.getNext();
				}
				while (m_position != null && (m_position.m_deleted || !typeMatch(m_position)));
			}
			else
			{
				// For recursive searches, we first check for a child and return it if found.
				// If not, we look for a sibbling, then for a sibbling of our parent, then 
				// for a sibbling of our grandparent, etc.  If we find no match before going
				// 'over the top' and stepping off the tree, we're done searching.
				do
				{
					// Descend first. m_info's own siblings are never taken, so the walk stays
					// inside its subtree. Deleted nodes are skipped but their children are still
					// visited.
					JavaBaseInfo newPosition = (JavaBaseInfo) m_position.getHead();
					if (newPosition == null && m_position != m_info)
						newPosition = (JavaBaseInfo) m_position.getNext();
					
					if (newPosition == null && m_position != m_info)
					{
						TreeNode thisNode = m_position;
						// Climb parent by parent, taking the first next sibling found. Reaching
						// m_info ends the walk, so nodes outside the subtree rooted at m_info are
						// never returned.
						while(newPosition == null)
						{
							// Go up to the parent and check for a next sibbling.
							newPosition = (JavaBaseInfo) thisNode.getParent();
							thisNode = newPosition;
							
							// If we've gone past the top node of this traversal, we're done.
							if (thisNode == m_info)
							{
								newPosition = null;
								break;
							}
							
							if (newPosition != null)
								newPosition = (JavaBaseInfo) newPosition.getNext();
						}
					}
					
					m_position = newPosition;
				} while (m_position != null && (m_position.m_deleted || !typeMatch(m_position)));
			}
			
			if (m_position == null)
			{
				m_hasMore = false;
			}
			
			return(retval);
		}

		public boolean hasMoreElements()
		{
			return(m_hasMore);
		}
		
		private void init(JavaBaseInfo info, Class[] types, boolean doRecurse, boolean alsoSelf, boolean negateSrch)
		{
			m_info = info;
			m_position = info;
			m_types = types;
			m_recurse = doRecurse;
			m_negateSrch = negateSrch;
			if (!alsoSelf && info != null)
				m_position = (JavaBaseInfo) info.getHead();
			
			// If ths first node isn't a type we're looking for or has been deleted, step through the
			// iterator once which should position us to the next node to return on nextElement().
			if (m_position != null && (m_position.m_deleted || !typeMatch(m_position)))
			{
				nextElement();
				m_position = (JavaBaseInfo) nextElement();
			}
			
			m_hasMore = (m_position != null);
		}
		
		/**
		 * A null type list matches every node whatever negateSrch is. Otherwise membership is
		 * inverted when negateSrch is set.
		 */
		private boolean typeMatch(JavaBaseInfo testNode)
		{
			return(m_types == null || Misc.contains(m_types, testNode.getClass()) != m_negateSrch);
		}
		
	}


	/**
	 * A missing class is rethrown as NoClassDefFoundError.
	 */
	static Class class$(String string) 
	{
		try 
		{
			return Class.forName(string);
		} 
		catch (ClassNotFoundException e) 
		{
	    	throw(new NoClassDefFoundError(e.getMessage()));
		}
	}
}
