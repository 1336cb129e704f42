/*
 * Declares the contract for a designer: an editable property bag that holds metadata, sits in an
 * AgiDesignerContainer, supplies a code generator and takes part in building data sets for a
 * parent. The two int constants are bit flags that createChildDataSet implementations return alone
 * or combined.
 */
package com.syrorio.des.impl.designer;

import com.syrorio.des.impl.codegen.AgiCodeGen;
import com.syrorio.rt.inspector.AgiEditablePropertyBag;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;

//*************************************************************************
//*************************************************************************
//*************************************************************************
public interface AgiDesigner extends AgiEditablePropertyBag
{
  /**
   * We just got added as a child of a 
   * professional service object
   */
  static final int ADDED_CHILD_DATASET=1;

  /**
   * We just added new information to a 
   * a dataset (a control was added?)
   */
  static final int UPDATE_PARENT_DATASET=2;
  
  void addMetaDataProperties(MetaData pi,
                             int groupPropertyId,
                             MetaData collectionMetaData,
                             String prefix,
                             String namePrefix,
                             String defaultNamePrefix,
                             String getArgID,
                             Object collectionBaseVar,
                             String addNewProperty,
                             String addNewPropertyName);

  /**
   * Returns a bitmask of the flags above. Their values 1 and 2 are separate bits, so an
   * implementation can report both as 1|2 = 3.
   */
  int createChildDataSet(MetaData parent, String defaultEntity) throws AgoException;

  AgiCodeGen getCodeGen();

  AgiDesignerContainer getContainer();

  MetaData getMetaData();

  String getPrefix();

  AgiDesignerContainer getTopLevelContainer();

  void init(Object referenceObject) throws Exception;

  void initFromMetaData(MetaData meta, Object referenceObject) throws Exception;

  /**
   * Sets the container this designer is sited in.
   */
  void setContainer(AgiDesignerContainer designer);

  /**
   * The boolean reports whether anything was updated. Implementations only act when the data set's
   * Name matches their own.
   */
  boolean updateDataSet(MetaData parent, String defaultEntity) throws AgoException;

  void updateMetaData() throws AgoException;
}
