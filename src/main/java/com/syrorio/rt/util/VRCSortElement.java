package com.syrorio.rt.util;

// A row of column values that QSort compares column by column.
   class VRCSortElement
implements QSortCompare{
   final Object [] m_data;   

   public VRCSortElement(Object [] data) {
      m_data = data;
   }

   /**
    * userdata is a flat int array of triples (column index, type, descending flag), tried in
    * order. The first column that differs decides.
    */
   public int compare (QSortCompare qsc2, Object userdata) {
      int result = 0;
      int [] ud = (int[]) userdata;
      VRCSortElement other = (VRCSortElement)qsc2;
      for (int i = 0; i < ud.length; i += 3) {
         int colindex = ud[i + 0]; // column index
         int type = ud[i + 1]; // column type
         boolean desc = ud[i + 2] != 0; // sort direction
         Object o1 = m_data[colindex];
         Object o2 = other.m_data[colindex];
         // An unknown column type is taken from the first non-null value and cached.
         if ( type == -1 ) {
            // Writing the type back into userdata lets later comparisons in the same sort reuse
            // it.
            if ( o1 != null )
               ud[i + 1] = type = AgSort.getType(o1);
            else if ( o2 != null )
               ud[i + 1] = type = AgSort.getType(o2);
            else
               continue; // both null, compare 0, try next index.
         }
         result = AgSort.compare(o1, o2, type, desc, null);
         if (result != 0) {
            //  if difference found
            return result;       // return
         }
      }

      return result;
   }
}
