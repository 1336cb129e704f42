/*
 * Holds an outline entry's expanded flag; toggleTwistie flips it, and AgpSummaryList reads it to
 * choose the icon and show following nested lists.
 */
package com.syrorio.shr.page;

import java.io.IOException;
import java.io.PrintWriter;

public class AgpSummaryListItem extends AgpBlock {

  public void generateHTML(String namespace, PrintWriter writer) throws IOException {

    writer.write("<P>");
  }

  public void toggleTwistie(){
  	if (m_Expanded){
  		m_Expanded=false;
	} else {
	  m_Expanded=true;
	}
  }
  public boolean m_Expanded=false;
}
