package com.syrorio.des.impl.ejbpc;

import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.resourceloader.AgiResourceRetriever;
import com.syrorio.shr.resourceloader.PvClassLoader;
import com.syrorio.shr.util.CompileCache;

import java.io.Writer;
import java.net.URL;
import java.util.Map;
import java.util.Vector;

/**
 * This interface defines the methods that are called
 * by the framework for compiling the server class
 * stub/skeleton classes.
 *
 * */
public interface
PviEJBProtocolCompiler
{
	/**
	 * This method is called by the framework to initialize the compiler.
	 *
	 * @param cc a cache from where the classes should be retrieved.
	 * @param webbaseUrl the URL where the classes should be retrieved.
	 * @param cl a classloader where the .properties and other non-class files can be retrieved.
	 * @param md meta-data containing preferences - for now RMIC meta-data.
	 * @param _out a stream where to write any declared exceptions to.
	 */
	public boolean
	init( CompileCache cc, URL webbaseUrl, PvClassLoader cl, MetaData md, Writer _out ); 

	/**
	 * This is the first method which is called after the init() method.
	 * @param _classes a list of paths to the java classes to process.
	 * @param bGenerateClasses optional. If there are currently stubs which are newer than are in this list of classes, then don't generate
	 * classes for these, only those which are newer.
	 * @param errors optional. If there is a compilation error, then return a list of these errors.
	 *
	 * @return non-0 return code if compilation was not successful. 0 for success.
	 */
	public int
	compile( String [] _classes, boolean bGenerateClasses, Vector errors ) throws Exception; 

	/**
	 * This method is called by the framework to obtain a list of
	 * classes the server publishes to the package manager as it's
	 * remote classes.
	 *
	 * @param classFilters filters to apply to the class retrieval.
	 * @param options optional settings.
	 * @return a Vector of Strings of the fully qualified class names that are to be published.
	 */
	public Vector
	getServerClassNames( String [] classFilters, java.util.Map options ) throws Exception;

	/**
	 * This method is called by the framework to obtain a list of
	 * classes the server uses for server usage - i.e. these
	 * classes are to be available for the client and server.
	 *
	 * @param cblMgr optional.
	 * @param classFilters filters to apply to the class retrieval.
	 */
	public Vector
	getRemoteClassNames( String [] classFilters, AgiResourceRetriever cblMgr, java.util.Map options ) throws Exception;

	/**
	 * Sets the packages whose classes are to be filtered out.
	 *
	 * See getExcludedPackages().
	 * @param classNames set of packages to filter out.
	 */
	void
	setExcludedPackages( String [] classNames );

	/**
	 * Called before compile - it tells the compiler that for those .java files
	 * that it finds a corresponding .java file to a .class file, if the .class
	 * file is newer (or same date as) the .java file to optionally skip
	 * compilation of these .java files, instead simply obtain the classes
	 * corresponding to these java files.
	 *
	 * @param timeInMillis time that you would like to use instead of the current time to determine
	 * if the file needs generation.
	 */
	void
	setModifiedSinceTime( long timeInMillis );

	/**
	 * This method is called by the framework if this compiler implements the getServerClassNames() method, but
	 * not the getRemoteClassNames() method. In this case, this is how the framework communicates the list of
	 * class for which to generate the stubs.
	 *
	 * @param classes paths of these classes.
	 */
	void
	setClassPath( String classes );

	/**
	 * this method will be called at the end of the whole process so the compiler
	 * can cleanup any temp files that it has laying around.
	 */
	void
	removeTempFiles();

	/**
	 * The framework will call this method to get the meta-data associated
	 * with this compiler. It is assumed that this meta-data represents
	 * the same settings indicated by calling a setXXXX method passed in
	 * the call to init().
	 *
	 * @return the meta-data associated with the settings of this compiler.
	 */
	MetaData
	getMetaData();

	/**
	 * This method is used by the framework to filter-out classes that
	 * are generated using remote classes.
	 */
	String []
	getExcludedPackages();

}
