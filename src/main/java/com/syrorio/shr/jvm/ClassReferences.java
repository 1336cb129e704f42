package com.syrorio.shr.jvm;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Extending ScanJavaClass, this finds the classes referenced by a class:
 * the class itself, its superclass and interfaces, the class constants,
 * the classes owning referenced fields and methods, and the classes named
 * in field and method descriptors.
 */

public class ClassReferences extends ScanJavaClass
{

	/**
	 * Names are kept as read from the class file. Closure converts '/' to '.' and drops names that
	 * start with '['.
	 */
	private Set m_classes = new HashSet();

	/**
	 * Only getReferencedClasses creates instances, one per scan, so each result set belongs to one
	 * class.
	 */
	private ClassReferences ()
	{

	}

	protected boolean addOtherClasses ()
	{
		int len = getConstantCount ();
		// Constant pool entries start at index 1, and null entries are skipped.
		for (int i = 1; i < len; i++)
		{
			ConstInfo info = getConstant(i);
			if (info != null)
			{
				switch (info.tag)
				{
					// class constant
					case 7:
					{
						String cl = getConstantAsString(i);
						m_classes.add(cl);
					}
					break;

					// field, method and interface method references
					case 9:
					case 10:
					case 11:
					{
						RefInfo refinfo = (RefInfo) info;
						String cl = getConstantAsString(refinfo.classIndex);
						m_classes.add(cl);
					}
					break;
				}
			}
		}
		return (false);
	}

	@Override
	protected void beginCodeAttribute (int codelength, int stack, int locals)
	{
	}

	@Override
	protected void beginFields (int fieldcount)
	{
	}

	@Override
	protected void beginMethods (int methodcount)
	{
	}

	@Override
	protected void endCodeAttribute ()
	{
	}

	@Override
	protected void endFields ()
	{
	}

	@Override
	protected void endMethods ()
	{
	}

	/**
	 * This method is the primary API - returning the set of classes referenced
	 * by the passed in class as a set of Strings.
	 *
	 * @param  dinput The Inputstream that contains the class data.
	 * @return Set The set of classes referenced by the input class.
	 */

	public static Set getReferencedClasses (DataInputStream dinput) throws Exception
	{
		ClassReferences cr = new ClassReferences();
		cr.scan(dinput, false);
		Set r = cr.m_classes;
		return (r);
	}

	/**
	 * A stub main routine used as a driver for developing / testing this code.
	 */

	public static void main (String[] argv)
	{
		Set classes = null;
		File file = new File (argv[0]);
		DataInputStream dinput = null;
		try
		{
			FileInputStream input = new FileInputStream (file);
			dinput = new DataInputStream (input);

			classes = getReferencedClasses(dinput);
		}
		catch (Throwable e)
		{
			System.out.println("Exception processing: " + file.getAbsolutePath());
			System.out.println("                    : " + e);
		}
		finally
		{
			try
			{
				// If the file cannot be opened, dinput is still null, and the exception from this
				// call is swallowed.
				dinput.close();
			}
			catch (Exception e)
			{
				;
			}
		}

		if (classes != null)
		{
			Iterator it = classes.iterator();
			for (; it.hasNext(); )
			{
				String cl = (String) it.next();
				System.out.println(cl);
			}
		}
	}

	@Override
	protected void processConstantAttribute (int cid)
	{
	}

	@Override
	protected void processEOF ()
	{
	}

	@Override
	protected void processField (int cid_name, int cid_desc, int access)
	{
		String fldClass = getConstantAsString(cid_desc);
		fldClass = ScanJavaClass.getDeclClassName(fldClass, 0);
		if (fldClass != null)
		{
			m_classes.add(fldClass);
		}
	}

	@Override
	protected boolean processHeader ()
	{
		String classname = getConstantAsString(cid_class);
		m_classes.add(classname);

		String supername = getConstantAsString(cid_super);
		// Only the superclass name is null-checked. The class and interface names are added as
		// returned, and a HashSet accepts null.
		if (supername != null)
		{
			m_classes.add(supername);
		}

		if (cid_interface != null)
		{
			for (int i = 0; i < cid_interface.length; i++)
			{
				String xfac = getConstantAsString(cid_interface[i]);
				m_classes.add(xfac);
			}
		}

		// Constant-pool references are added after the header names, into the same set, so
		// duplicates collapse.
		addOtherClasses();

		return (false);
	}

	@Override
	protected void processInstruction (int opcode, int pc, int op1, int op2, int op3)
	{
	}

	@Override
	protected void processMethod (int cid_name, int cid_desc, int access)
	{
		String decl = getConstantAsString(cid_desc);
		// Each step adds the class found at position first, if any. The walk stops at the end of
		// the descriptor or when the next index is negative.
		int length = decl.length();
		int first = 0;
		while (first < length)
		{
			String cl = ScanJavaClass.getDeclClassName(decl, first);
			if (cl != null)
			{
				m_classes.add(cl);
			}
			first = ScanJavaClass.getNextDeclIndex(decl, first);
			if (first < 0)
			{
				break;
			}
		}
	}

	@Override
	protected void processSourceFileAttribute (int cid)
	{
	}

}
