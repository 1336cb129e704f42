package com.syrorio.rt.util;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Modified Quicksort algorithm.  This is a static class; i.e., all the methods are static.  Users may call:
 * <ul>
 *  <li>
 *  sort(Object[] arr, boolean descending)
 *  </li>
 *  <li>
 *  sort(Object[] arr, boolean descending, Comparator comp || Object sort_state)
 *  </li>
 *  <li>
 *  sort(List lst, boolean descending)
 *  </li>
 *  <li>
 *  sort(List lst, boolean descending, Comparator comp || Object sort_state)
 *  </li>
 * </ul>
 * <p>
 * The first method assumes that the array contains elements of one type and uses a switch statement to compare them.
 * The second method is for cases where QSortCompare objects are being sorted: the 'sort_state' object is passed to the
 * QSortCompare objects' <code>compare</code> method.  */

public class AgSort
{
/**
 * Type codes chosen by getType from the first non-null element. compare switches on them, so every
 * element must share that element's class or compare may throw ClassCastException.
 */
public static final int SORTUNKNOWN               =0;
public static final int SORTSTRING                =1;
public static final int SORTDOUBLE                =2;
public static final int SORTINT                   =3;
public static final int SORTLONG                  =4;
public static final int SORTFLOAT                 =5;
public static final int SORTNUMERIC               =6;
public static final int SORTDATE                  =7;
public static final int SORTSQLDATE               =8;
public static final int SORTSQLTIME               =9;
public static final int SORTSQLTIMESTAMP	        =10;
public static final int SORTUSER			          =11;
public static final int SORTBYTE			            =12;
public static final int SORTSHORT			          =13;
public static final int SORTUSERCOMPARATOR        =14;
public static final int SORTSTRINGCOLLATIONKEY	  =15;

/** Threshold below which partitioning stops and insertion sort is used instead.
 */

static final int M=7;

/**
 * Used only by the five-argument compare. sort builds its own Collator from m_locale on each call.
 */
static Collator m_collator;
static Locale m_locale;

/**
 * Affects later sorts and the five-argument compare. A sort already running keeps the Collator it
 * built.
 */
public static void setLocale(Locale locale)
	{
	m_collator=Collator.getInstance(locale);
	m_locale=locale;
	}

/**
 * Protected so the class cannot be created directly but can still be subclassed.
 */
protected AgSort () {}

/**
 * Sort method for Object[] arrays.  Use this method if all elements are of the same class.
 */
public static void sort (Object[] arr, boolean descending)
	{
	sort(arr,descending,(Object) null);
	}

/**
 * Sort method for Object[] arrays.  Use this method if all elements are of the same class.
 * @param arr The array to sort.
 * @param descending	If true, the array will be sorted in descending order.
 * @param comp A Comparator that will be used to compare the array elements
 */
public static void sort (Object[] arr, boolean descending, Comparator comp)
	{
	sort(arr,descending,(Object) comp);
	}

/**
 * Sort method for Object[] arrays.  Use this method if all elements are of the same class.
 * @param arr The array to sort.
 * @param descending	If true, the array will be sorted in descending order.
 * @param sort_state    Object that is passed to the QSortCompare objects' <code> compare </code> method
 */
public static void sort (Object[] arr, boolean descending, Object sort_state)
	{
	int n=arr.length;
	int z;
	int x, y;
	int[] stack;
	int sp;
	int typ=SORTUNKNOWN;
	Comparator comp=null;
	Object[] origArr=null;

	x=0;
	y=n-1;
	sp=0;
	// The larger side is always pushed and the smaller one sorted next, so pending ranges stay
	// logarithmic in n. Each push takes two slots, and slot 0 is never written because sp is
	// advanced before storing.
	stack=new int[2*(int)Misc.log(2.0,n)+2];

	// Zero or one element is already in order.
	if (n<=1) return;

	/* Find first non-null element. */
	for (z=0; z<n && arr[z]==null; ++z) ;
	// Every element is null, so there is nothing to order.
	if (z>=n) return;
	// A Comparator overrides type detection; only its results and the null rule in compare decide
	// the order.
	if (sort_state instanceof Comparator)
		{
		typ=SORTUSERCOMPARATOR;
		comp=(Comparator) sort_state;
		}
	else
		{
		typ=getType(arr[z]);
		// Strings and unrecognised types go through a new Collator for m_locale, or for the
		// default locale when none was set.
		if (typ==SORTSTRING || typ==SORTUNKNOWN)
			{
			if (m_locale!=null)
				comp=Collator.getInstance(m_locale);
			else
				comp=Collator.getInstance();
			}
		}

	/* Replace the object array with a StringCollationKey array. */
	if (comp instanceof Collator)
		{
		// Also taken when the caller passes a Collator. Every element is wrapped, nulls included.
		Collator coll=(Collator) comp;
		StringCollationKey[] newArr=new StringCollationKey[n];
		try
			{
			for (z=0; z<n; ++z)
				newArr[z]=new StringCollationKey(coll,arr[z]);
			}
		catch (StringIndexOutOfBoundsException ex)
			{
			// Report the failing element, then rethrow so the caller still sees the exception.
			System.out.println("***AgSort: out of bounds error");
			System.out.println("***AgSort: z = "+z+", n = "+n+",arr.length = "+arr.length);
			System.out.println("***AgSort: arr[z] = "+arr[z]);
			throw ex;
			}
		// Kept so the sorted order can be written back into the caller's array at the end.
		origArr=arr;	// save
		// Wrapped keys are then compared through QSortCompare.compare.
		typ=SORTSTRINGCOLLATIONKEY;
		arr=newArr;
		}

    do {
       // A range where y-x is below 7, so at most 7 elements, is finished with insertion sort.
       if (y-x < M)
          {
          int i, j;
          Object T;
          for (i=x+1; i<=y; ++i)
             {
             T=arr[i];
             j=i-1;
             // Runs toward 0 rather than x but still stops at x. After partitioning, nothing left
             // of x compares greater than an element of this range.
             while (j >= 0 &&
                   compare(arr[j],T,typ,descending,sort_state,comp) > 0)
                 { arr[j+1]=arr[j]; --j; }
             arr[j+1]=T;
             }
			 // An empty stack means every range is sorted.
			 if (sp == 0)
				{
				/* replace sorted String keys with original values */
				if (origArr!=null)
					{
					// Unwrap each key so the caller's array holds its own values in sorted order.
					StringCollationKey[] newArr=(StringCollationKey[]) arr;
					arr=origArr;
					for (z=0; z<n; ++z)
						arr[z]=newArr[z].getSource();
					}
				return;
				}
           // Pop in the reverse of the push order, y first.
           y=stack[sp--]; x=stack[sp--];
           }
       else
           {
           Object P;
           int i, j, k;

           // Median of three: the middle element moves to x+1, and the swaps leave arr[x+1] <=
           // arr[x] <= arr[y], with arr[x] as the pivot.
           k=(x+y)/2;

           swap(arr,k,x+1);

           if (compare(arr[x+1],arr[y],typ,descending,sort_state,comp) > 0)
               { swap(arr,x+1,y); }
           if (compare(arr[x],arr[y],typ,descending,sort_state,comp) > 0)
               { swap(arr,x,y); }
           if (compare(arr[x+1],arr[x],typ,descending,sort_state,comp) > 0)
               { swap(arr,x+1,x); }

           // arr[x+1] and arr[y] act as sentinels, so the scans below stop without bounds checks.
           // i first tests x+2, and j first tests y-1.
           i=x+1; j=y;
           P=arr[x]; /* pivot element */
           do {
              do ++i; while (compare(arr[i],P,typ,descending,sort_state,comp) < 0);
              do --j; while (compare(arr[j],P,typ,descending,sort_state,comp) > 0);
              if (j<i) break;
              swap(arr,i,j);
              } while (true);
           // The pivot lands at j, its final position.
           arr[x]=arr[j]; arr[j]=P;
           sp=sp+2;
           // Push the larger side and continue with the smaller one, so the stack never outgrows
           // its size.
           if (y-i+1 >= j-x)
               {
               stack[sp]=y; stack[sp-1]=i;
               y=j-1;
               }
           else
               {
               stack[sp]=j-1; stack[sp-1]=x;
               x=i;
               }
           }
       } while (true);

	}

/**
 * Sort method for List objects.  Use this method if all elements are of the same class.
 */
public static void sort (List l, boolean descending)
	{
	sort(l,descending,(Object) null);
	}

/**
 * Sort method for List objects.  Use this method if all elements are of the same class.
 * @param l The List to sort.
 * @param descending	If true, the array will be sorted in descending order.
 * @param comp A Comparator that will be used to compare the List elements
 */
public static void sort (List l, boolean descending, Comparator comp)
	{
	sort(l,descending,(Object) comp);
	}

/**
 * Sort method for List objects.  Use this method if all elements are of the same class.
 * @param l The List to sort.
 * @param descending	If true, the array will be sorted in descending order.
 * @param sort_state    Object that is passed to the QSortCompare objects' <code> compare </code> method
 */
public static void sort (List l, boolean descending, Object sort_state)
	{
	// Same algorithm as the array version, applied through get and set. A List without fast
	// indexed access makes every step slow.
	int n=l.size();
	int z;
	int x, y;
	int[] stack;
	int sp;
	int typ=SORTUNKNOWN;
	Comparator comp=null;
	List origArr=null;

	x=0;
	y=n-1;
	sp=0;
	stack=new int[2*(int)Misc.log(2.0,n)+2];

	if (n<=1) return;

	/* Find first non-null element. */
	for (z=0; z<n && l.get(z)==null; ++z) ;
	if (z>=n) return;

	if (sort_state instanceof Comparator)
		{
		typ=SORTUSERCOMPARATOR;
		comp=(Comparator) sort_state;
		}
	else
		{
		typ=getType(l.get(z));
		if (typ==SORTSTRING || typ==SORTUNKNOWN)
			{
			if (m_locale!=null)
				comp=Collator.getInstance(m_locale);
			else
				comp=Collator.getInstance();
			}
		}

	/* Replace the object array with a StringCollationKey array. */
	if (comp instanceof Collator)
		{
		Collator coll=(Collator) comp;
		List newArr=new ArrayList(n);
		for (z=0; z<n; ++z)
			newArr.add(new StringCollationKey(coll,l.get(z)));
		// Kept so the sorted values are written back into the caller's List with set.
		origArr=l;	// save
		typ=SORTSTRINGCOLLATIONKEY;
		l=newArr;
		}

    do {
       if (y-x < M)
          {
          int i, j;
          Object T;
          for (i=x+1; i<=y; ++i)
             {
             T=l.get(i);
             j=i-1;
             while (j >= 0 &&
                   compare(l.get(j),T,typ,descending,sort_state,comp) > 0)
                 { l.set(j+1,l.get(j)); --j; }
             l.set(j+1,T);
             }
			 if (sp == 0)
				{
				/* replace sorted String keys with original values */
				if (origArr!=null)
					{
					List newArr=l;
					l=origArr;
					for (z=0; z<n; ++z)
						l.set(z,((StringCollationKey) newArr.get(z)).getSource());
					}
				return;
				}
           y=stack[sp--]; x=stack[sp--];
           }
       else
           {
           Object P;
           int i, j, k;
           k=(x+y)/2;
           swap(l,k,x+1);
           if (compare(l.get(x+1),l.get(y),typ,descending,sort_state,comp) > 0)
               { swap(l,x+1,y); }
           if (compare(l.get(x),l.get(y),typ,descending,sort_state,comp) > 0)
               { swap(l,x,y); }
           if (compare(l.get(x+1),l.get(x),typ,descending,sort_state,comp) > 0)
               { swap(l,x+1,x); }
           i=x+1; j=y;
           P=l.get(x); /* pivot element */
           do {
              do ++i; while (compare(l.get(i),P,typ,descending,sort_state,comp) < 0);
              do --j; while (compare(l.get(j),P,typ,descending,sort_state,comp) > 0);
              if (j<i) break;
              swap(l,i,j);
              } while (true);
           l.set(x,l.get(j)); l.set(j,P);
           sp=sp+2;
           if (y-i+1 >= j-x)
               {
               stack[sp]=y; stack[sp-1]=i;
               y=j-1;
               }
           else
               {
               stack[sp]=j-1; stack[sp-1]=x;
               x=i;
               }
           }
       } while (true);

	}

/**
 * Uses the shared m_collator, created with the default locale on first use. It holds the
 * collator's lock so concurrent callers don't use it at the same time.
 */
public static int compare(Object o1, Object o2, int typ, boolean descending, Object sort_state)
	{
	Collator coll=m_collator;
	if (coll==null)
		m_collator=coll=Collator.getInstance();
	synchronized (coll)
		{
		return compare(o1,o2,typ,descending,sort_state,coll);
		}
	}

public static int compare(Object o1, Object o2, int typ, boolean descending, Object sort_state, Comparator comp)
	{
	int rc=0;

	/* Handle nulls and null pointers. */
	if (o1==null || o2==null)
		{
		if (o1==null)
			{
			if (o2==null)
				rc=0;
			else
				rc=-1;
			}
		else
			rc=1;
		if (descending)
			rc=-rc;
		return rc;
		}
		
	switch (typ)
		{
		// comp must be non-null here. Values are compared by their toString text.
		case SORTUNKNOWN:
			rc=comp.compare(o1.toString(),o2.toString());
			break;

		case SORTSTRING:
		case SORTUSERCOMPARATOR:
			rc=comp.compare(o1,o2);
			break;

		case SORTDOUBLE:
			{
			double d1=((Double) o1).doubleValue(), d2=((Double) o2).doubleValue();
			if (d1==d2)
				rc=0;
			else if (d1<d2)
				rc=-1;
			else
				rc=1;
			break;
			}

		case SORTINT:
		case SORTBYTE:
		case SORTSHORT:
			{
			// Byte, Short and Integer are all widened to int.
			int n1=((Number) o1).intValue(), n2=((Number) o2).intValue();
			if (n1==n2)
				rc=0;
			else if (n1<n2)
				rc=-1;
			else
				rc=1;
			break;
			}

		case SORTLONG:
			{
			long d1=((Long) o1).longValue(), d2=((Long) o2).longValue();
			if (d1==d2)
				rc=0;
			else if (d1<d2)
				rc=-1;
			else
				rc=1;
			break;
			}

		case SORTFLOAT:
			{
			float f1=((Float) o1).floatValue(), f2=((Float) o2).floatValue();
			if (f1==f2)
				rc=0;
			else if (f1<f2)
				rc=-1;
			else
				rc=1;
			break;
			}

		case SORTNUMERIC:
			{
			rc=((BigDecimal) o1).compareTo((BigDecimal) o2);
			break;
			}

		case SORTDATE:
			if (o1.equals(o2))
				rc=0;
			else if (((Date) o1).before((Date) o2))
				rc=-1;
			else
				rc=1;
			break;
	
		case SORTSQLDATE:
			if (o1.equals(o2))
				rc=0;
			else if (((java.sql.Date) o1).before((java.sql.Date) o2))
				rc=-1;
			else
				rc=1;
			break;
	
		case SORTSQLTIME:
			if (o1.equals(o2))
				rc=0;
			else if (((Time) o1).before((Time) o2))
				rc=-1;
			else
				rc=1;
			break;
			
		case SORTSQLTIMESTAMP:
			if (o1.equals(o2))
				rc=0;
			else if (((Timestamp) o1).before((Timestamp) o2))
				rc=-1;
			else
				rc=1;
			break;
			
		case SORTUSER:
		case SORTSTRINGCOLLATIONKEY:
			// sort_state reaches the element's own compare unchanged.
			rc=((QSortCompare) o1).compare((QSortCompare) o2,sort_state);
			break;
		}
	// Reversal is applied once here, so every branch above honours descending.
	if (descending)
		rc=-rc;
	return rc;
	}

/**
 * Get the type of data in the object.
 * @param o The object to get the type of.
 */
public static int getType(Object o)
	{
	// QSortCompare is tested first so it wins over any other match. The three java.sql types come
	// before java.util.Date because they extend it.
	if (o instanceof QSortCompare)
		return SORTUSER;
	else if (o instanceof String)
		return SORTSTRING;
	else if (o instanceof Double)
		return SORTDOUBLE;
	else if (o instanceof Byte)
		return SORTBYTE;
	else if (o instanceof Short)
		return SORTSHORT;
	else if (o instanceof Integer)
		return SORTINT;
	else if (o instanceof Long)
		return SORTLONG;
	else if (o instanceof Float)
		return SORTFLOAT;
	else if (o instanceof BigDecimal)
		return SORTNUMERIC;
	else if (o instanceof Timestamp)
		return SORTSQLTIMESTAMP;
	else if (o instanceof Time)
		return SORTSQLTIME;
	else if (o instanceof java.sql.Date)
		return SORTSQLDATE;
	else if (o instanceof Date)
		return SORTDATE;
	else
		return SORTUNKNOWN;
	}

private static void swap(Object[] arr, int i, int j)
	{
	Object tmp;
	tmp=arr[i]; arr[i]=arr[j]; arr[j]=tmp;
	}

private static void swap(List lst, int i, int j)
	{
	Object tmp;
	tmp=lst.get(i); lst.set(i,lst.get(j)); lst.set(j,tmp);
	}

}
