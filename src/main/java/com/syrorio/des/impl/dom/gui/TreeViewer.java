/*
 * Reads an XML file into a MetaData tree and shows that tree in a Swing window, each node labelled
 * with its type and its name=value pairs.
 */
package com.syrorio.des.impl.dom.gui;

import com.syrorio.des.impl.dom.XMLToMetaDataParser;
import com.syrorio.rt.util.MetaData;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Shows the MetaData tree that an XML file is read into (XMLToMetaDataParser -g), in a window.
 */
public class TreeViewer {
	/**
	 * args[0]: the XML file; -validate=false reads it without validation.
	 */
	public static void main(String[] args) throws Exception {
		boolean validate = true;
		String file = null;
		// The first argument that is not the flag is the file; later extra arguments are ignored,
		// and without one file stays null and opening the stream fails.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-validate=false"))
				validate = false;
			else if (file == null)
				file = args[i];
		}
		InputStream in = new FileInputStream(file);
		MetaData meta = XMLToMetaDataParser.parse(in, true, validate);
		in.close();
		JFrame frame = new JFrame(file);
		frame.getContentPane().add(new JScrollPane(new JTree(toNode(meta))));
		// Closing the window ends the whole JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(500, 600);
		frame.setVisible(true);
	}

	/**
	 * Recursive over the MetaData nesting: a COLUMN node with values Name=ID and Type=int is
	 * labelled "COLUMN Name=ID Type=int", and its children become its subtree in order.
	 */
	private static DefaultMutableTreeNode toNode(MetaData meta) {
		StringBuffer label = new StringBuffer(meta.getType());
		for (int i = 0; i < meta.getValueCount(); i++)
			label.append(' ').append(meta.getName(i)).append('=').append(meta.getValue(i));
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(label.toString());
		for (MetaData child = meta.getFirstChild(); child != null; child = child.getNextMetaData())
			node.add(toNode(child));
		return node;
	}
}
