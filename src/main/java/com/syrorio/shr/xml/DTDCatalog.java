package com.syrorio.shr.xml;

import com.syrorio.rt.util.AGC;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

//
// The ini settings DTDCatalog.Location and DTDCatalog.Index specify
// where the DTD catalog is (relative to the application root) and the
// name of its index file.
//
// The index file is a Java Properties file. Each property maps a 
// PublicID to a DTD located under the DTDCatalog.Location path, or
// else on the class path.
//
public class DTDCatalog implements EntityResolver {

  private boolean m_foundDTD;
  private static File m_catalogDir;
  private static Properties m_index;
  // the application root that the index was looked for under (null: AGC had not been initialized)
  private static File m_root;

  // The index loads with the first catalog, and again once AGC has the root that it lacked then.
  public DTDCatalog() {
    load();
  }

  private static synchronized void load() {
    if (m_catalogDir != null && m_root == AGC.getApplicationRoot()) return;
    m_root = AGC.getApplicationRoot();
    try {
      // Load the properties
      String catLoc = AGC.getStringFromIni("DTDCatalog.Location");
      m_catalogDir = new File( AGC.getApplicationRoot() + 
            File.separator + catLoc);
      String indexName = AGC.getStringFromIni("DTDCatalog.Index");
      File indexFile = new File(m_catalogDir, indexName);
      InputStream ips = null;
      try {
        ips = new BufferedInputStream( new FileInputStream(indexFile) );
        m_index = new Properties();
        m_index.load(ips);
      } finally {
        if ( ips != null ) ips.close();
      }
    } catch (Exception e) { 
      if ( AGC.getApplicationRoot()==null ) {
        System.out.println("AGC has not been initialized.");
      }
      System.out.println(
        "Could not load DTD Catalog. Local DTDs will not be used.");
      e.printStackTrace();
    }
  }
  
  public boolean foundDTD() {
    return m_foundDTD;
  }

  public InputSource resolveEntity (String publicId, String systemId) 
      throws SAXException, java.io.IOException {
    InputSource is = resolvePublicID(publicId);
    if (is==null) is = resolveSystemID(systemId);
    return is;
  }
  
  private InputSource resolvePublicID(String publicId) 
      throws IOException {
    if (m_index==null) return null;
    if (publicId==null) return null;
    String dtdLoc = m_index.getProperty(publicId);
    if (dtdLoc==null) return null;
    m_foundDTD = true;
    File dtdFile = new File(m_catalogDir, dtdLoc);
    // A DTD that is no file in the catalog folder is a class path resource (a jar's).
    InputStream in = dtdFile.exists() ? null
      : DTDCatalog.class.getClassLoader().getResourceAsStream(dtdLoc);
    return new InputSource(new BufferedInputStream(
      (in != null) ? in : new FileInputStream(dtdFile)));
  }

  private InputSource resolveSystemID(String systemId) 
      throws IOException {
    if (systemId==null) return null;
    File theFile = new File(systemId);
    if ( theFile.exists() ) {
      return new InputSource(new BufferedInputStream(
        new FileInputStream(theFile)));
    } else {
      return null;
    }
  }
  
  protected void setSystemId (InputSource is) {
    if (is==null) return;
    if (m_catalogDir==null) return;
    String sDir = m_catalogDir.getAbsolutePath();
    is.setSystemId(sDir + File.separator);
  }
}
