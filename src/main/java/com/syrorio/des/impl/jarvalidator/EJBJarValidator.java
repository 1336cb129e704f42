/*
 * Validates an EJB jar by loading it with Jar.fromFile and then running EJBValidator on each bean
 * in its deployment descriptor. Load errors and progress messages go to m_display, so a display
 * must be given at construction. Per-bean findings go to the shared m_errMgr, which the inherited
 * five-argument validate creates.
 */
package com.syrorio.des.impl.jarvalidator;

import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBBeans;
import com.syrorio.des.impl.ejbintrospect.EJBDeploymentDesc;
import com.syrorio.des.impl.ejbintrospect.EJBJarDesc;
import com.syrorio.des.impl.ejbintrospect.Jar;
import com.syrorio.des.impl.ejbvalidator.EJBValidator;
import com.syrorio.des.impl.misc.DesHelper;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.shr.util.ErrorDesc;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * EJBJarValidator is a class to validate EJBJar files
 * 
 */
public class EJBJarValidator extends ArchiveValidator
{
  // --------------------------------------------------------
  /**
   * Constructor that takes in a display listener for output feed back
   * @param disp the output feed back target
   */
  public EJBJarValidator(AgiMessageDisplay disp)
  { 
    super(disp);
  }

  // --------------------------------------------------------
  /**
   * Validate each bean of the specified EJB archive.
   * 
   * @param ejbJarFile
   *          the EJB jar file to validate.
   */
  void validate(File ejbJarFile)
  {
    try
    {
      Vector errors = new Vector();

      // Problems found while loading are collected in errors and all of them are shown. Validation
      // stops only if DesHelper finds an error among them; otherwise the beans are still checked.
      Jar ejbJar = Jar.fromFile(ejbJarFile, null, null, errors);
      if (errors.size() > 0)
      {
        for (int i = 0; i < errors.size(); i++)
          m_display.displayError(((ErrorDesc)errors.elementAt(i)).getSummaryString());
        if (DesHelper.errorDescListHasErrors(errors))
          return;
      }
      EJBDeploymentDesc deploymentDesc = ejbJar.getDeploymentDesc();
      EJBJarDesc jarDesc = deploymentDesc.getJarDesc();
      
      EJBBeans beans = jarDesc.getEJBBeans();
      if (beans != null)
      {
        
        Enumeration ejbBeans = beans.getEJBBeans();
        while (ejbBeans.hasMoreElements())
        {
          EJBBean bean = (EJBBean)ejbBeans.nextElement();
          m_display.displayMessage(m_ic.buildMessage(266, bean.getName(), null));

          // Findings are added to m_errMgr, so they accumulate across beans and are returned by
          // the base validate. The returned enumeration only decides whether the no-problem
          // message is shown.
          Enumeration result = EJBValidator.validate(ejbJar, bean, m_errMgr);
          m_display.displayMessage(m_ic.getString(267));
  
          if (result == null || !result.hasMoreElements())
            m_display.displayMessage(m_ic.buildMessage(268, bean.getName(), null));
          m_display.displayMessage(m_ic.getString(259));
        }
      }
    }
    catch (Exception ex)
    {
      // Exceptions are shown on the display rather than recorded in m_errMgr or rethrown.
      m_display.displayError(ex, m_ic.getString(269));
    }
  }
}
