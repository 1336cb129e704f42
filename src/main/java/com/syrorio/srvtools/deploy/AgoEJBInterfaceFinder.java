package com.syrorio.srvtools.deploy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
    This class is used for finding EJB interfaces contained within a 
    directory or a jar/zip file or both. The class files found are
    loaded and kept if they extend EJBHome or EJBObject.
    
 */

public class AgoEJBInterfaceFinder 
{
  private ClassLoader m_loader;
  private List m_directoryList;
  private List m_jarList;
  private List m_interfacesList;
  private Class m_ejbHome;
  private Class m_ejbObject;
  /**
   * Only controls whether class-check failures are printed. Jar open and read errors are printed
   * either way.
   */
  private final boolean m_verbose;
  
  
  /**
   * Constructs an EJBSearch object.
   *
   * @param loader The class loader that will be used to resolve any
   * classes in the EJB search.
   * @param verbose If true then warnings about classes that can't be
   * checked are printed out.
   *
   * @exception IllegalArgumentException Thrown when an illegal value is
   * passed to a method.
   */
  public AgoEJBInterfaceFinder(ClassLoader loader, boolean verbose)
  {
    // Every candidate class, and the EJB base interfaces, are loaded through this loader, so it
    // cannot be null.
    if (loader == null) {
      throw new IllegalArgumentException();
    }
    
    m_loader = loader;	
    m_verbose = verbose;
  }
  
  
  /**
   * Adds a directory that will be searched for EJB classes.
   *
   * @param directory The java <code>File</code> specifying the directory 
   * that will be searched for EJB classes.
   *
   * @exception  IllegalArgumentException Thrown when an illegal value is
   * passed to a method.
   */
  public void addDirectory(File directory) {
    // Existence and type are checked when the directory is added, not again when the search runs.
    if (directory == null || directory.exists() == false || directory.isDirectory() == false) {
      throw new IllegalArgumentException();
    }
    
    if (m_directoryList == null) {
      m_directoryList = new ArrayList();
    }
    
    // Duplicates are not filtered. Adding the same directory twice puts each matching class in the
    // result twice.
    m_directoryList.add(directory);
  }
  
  
  /**
   * Adds a jar file that will be searched for potential ejb references.
   *
   * @param jarFile The Java <CODE>File</CODE> object representing the jar.
   *
   * @exception  IllegalArgumentException Thrown when an illegal value is
   * passed to a method.
   */
  public void addJarFile(File jarFile) {	
    // Only existence is checked here. A file that is not a valid zip fails later in searchJar,
    // which prints the error and skips the file.
    if (jarFile == null || jarFile.exists() == false) {
      throw new IllegalArgumentException();
    }
    
    if (m_jarList == null) {
      m_jarList = new ArrayList();
    }
    
    m_jarList.add(jarFile);
  }
  
  
  /**
   * Catches Throwable so that a class that fails to load or link is skipped instead of ending the
   * whole search.
   */
  private void checkEJBInterface(String className, List interfacesList) { 
    try {
      Class cls = m_loader.loadClass(className);
      // isAssignableFrom accepts any subinterface or implementation of EJBHome or EJBObject, and
      // also those two types themselves if they turn up.
      if (m_ejbHome.isAssignableFrom(cls) || m_ejbObject.isAssignableFrom(cls)) {
        interfacesList.add(cls);
      }
    } catch(Throwable ex) {
      if (m_verbose) {
        System.out.println("WARNING: exception: " + ex);
        ex.printStackTrace();
      }
    }
  }
  
  
  /**
   * Returns the list of interfaces that were found. 
   *
   * @return The list of found interface which will never be
   * <CODE>null</CODE> if the search didn't throw an exception.
   */
  public List getInterfaces() throws Exception  {
    // Every call runs the full search again and replaces the previous list, loading every class
    // again.
    search();
    return m_interfacesList;
  }
  
  
  /**
   * Search either the directories or jar file(s) (or both) for
   * EJB interfaces. 
   *
   * @exception Exception Thrown when the EJB base interfaces can't be loaded.
   */
  private void search() throws Exception {
    // The list is created before the early return, so getInterfaces returns an empty list rather
    // than null when nothing was added.
    m_interfacesList = new ArrayList();
    if ((m_directoryList == null) && (m_jarList == null)) {
      return;
    } 
    
    // These are loaded only after the early return, so an empty finder works without the EJB API.
    // If the loader cannot find these classes, the exception propagates out of getInterfaces.
    m_ejbHome = m_loader.loadClass("javax.ejb.EJBHome");
    m_ejbObject = m_loader.loadClass("javax.ejb.EJBObject");
    
    if (m_directoryList != null) {
      int count = m_directoryList.size();
      for(int i = 0; i < count; i++) {
        searchDirectory((File)m_directoryList.get(i), null, m_interfacesList);
      }
    }
    if (m_jarList != null) {
      int count = m_jarList.size();
      for (int i = 0; i < count; i++) {
        searchJar((File)m_jarList.get(i), m_interfacesList);
      }
    }
  }
  
  
  /**
   * Checks all class for a directory to see if it implements an EJB interface.
   *
   * @param directory The top-level directory where you should begin the search.
   * @param packageName The package name of the current directory to check.
   * @param interfacesList The list of found EJB interfaces.
   */
  private void searchDirectory(File directory, String packageName, List interfacesList) {
    File[] files = directory.listFiles();
    if (files == null || files.length == 0) {     	
      return;
    }
    
    int count = files.length;
    for(int i = 0; i< count; i++) {
      File currFile = files[i];
      if (currFile.isDirectory()) {
        // Package names come from the directory path below the top directory. The top directory's
        // own name never becomes part of the package.
        String newPackage = currFile.getName();		
        if (packageName != null) {
          newPackage = packageName+ "." + newPackage;
        }
        searchDirectory(currFile, newPackage, interfacesList);
      } 
      
      String name = currFile.getName();	    
      if (name.endsWith(".class")){
        // 6 is the length of ".class". "FooHome.class" found under com/x gives "com.x.FooHome".
        String newPackage = name.substring(0, name.length() - 6);	        	
        if (packageName != null){
          newPackage = packageName+ "." + newPackage;
        }
        checkEJBInterface(newPackage, interfacesList);
      }
    }	    	    	
  }
  
  /**
   * Searches a jar file for potential EJB interfaces.
   *
   * @param jar The jar file to search.
   * @param interfacesList The list of found interfaces.
   */
  private void searchJar(File jar, List interfacesList) {
    ZipFile zipFile = null;
    try {
      zipFile = new ZipFile(jar);
      for(Enumeration enu = zipFile.entries(); enu.hasMoreElements();) {
        ZipEntry entry = (ZipEntry) enu.nextElement();
        String name = entry.getName();	   
        if (name.endsWith(".class")) {
          // Strips the 6-character ".class" suffix from the entry name.
          name = name.substring(0, name.length() - 6).replace('/', '.');    		    		    
          checkEJBInterface(name, interfacesList);	
        }	
      }
      
    } catch (ZipException ex) {
      // The error is printed and the search moves on to the next jar. Classes found in this jar
      // before the failure stay in the list.
      ex.printStackTrace();
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {    	
      // The zip is always closed. A failure while closing is ignored so it cannot hide the result.
      try {
        if (zipFile != null) {
          zipFile.close(); 
        }
      } catch(IOException ex){}
    }          
  }    
}
