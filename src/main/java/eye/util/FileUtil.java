package eye.util;

import com.google.common.io.Files;

import eye.util.collection.ListUtil;
import eye.util.logging.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class FileUtil
{
	public static boolean CREATE_DIR_STRUCTURE = true;
	
	/**
	 * Given a file representing a path, return the base name
	 * @param path
	 * @return
	 */
	public static String baseName(String path)
	{
		
		
		// Either separator counts. "dir/report.txt" gives "report"; in "dir.v2/file" the dot lies
		// before the separator, so the whole "file" is kept.
		int start = Math.max(path.lastIndexOf(File.separator), path.lastIndexOf("/"));
		int end = path.lastIndexOf(".");
		return path.substring(start+1, end > start ? end : path.length());
	}
	
	/**
	 * Given a path to a file, replace what is after the period
	 * @param path
	 * @param ext - what to replace the extension with - don't include the period
	 * @return
	 */
	public static String changeExt(String path, String ext)
	{
		// Keeps everything up to and including the last dot. With no dot the result is ext alone.
		String body = path.substring(0,path.lastIndexOf(".")+1);
		return body+ext;

	}
	/**
	 * Empty the directory of all files. Subdirectories are emptied but NOT removed
	 * @param x
	 */
	public static boolean clear(File x)
	{
		return clear(x, false);
	}
	
	
	/**
	 * Empty the directory of all files, but optionally get rid of subdirectories
	 * @param x
	 * @param removeSubDir
	 */
	public static boolean clear(File x, boolean removeSubDir)
	{
		if( !x.isDirectory() ) throw new UtilException(x + " is not a directory");
		assert x.isDirectory();
		// listFiles gives null on an I/O error, which is treated as nothing to delete and returns
		// true. Only failed deletions of plain files make the result false.
		File[] files = x.listFiles();
		boolean allCleared = true;
		if ( files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					clear(file, removeSubDir);
					if (removeSubDir)
						file.delete();
				} else {
					if  ( ! file.delete() ) {
						allCleared = false;
						if (file.exists())
							Log.warning("Could not delete " + file + "despite it existing", "file");
						else
							Log.info(file + " doesn't exist, not sure how that happened in the midst of delteing the directory.");
					}
				}
			}
		}
		return allCleared;
	}
	/**
	 * Empty the directory of all files.
	 * @param fileName
	 */
	public static boolean clear(String fileName)
	{
		File x = new File(fileName);
		return clear(x);
		
	}
	public static void close(Closeable target)
	{
		if( target != null) try {
			target.close();
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static File createInHome(String fileName)
	{
		String homeDir = System.getProperty("user.home");
		File file = new File(homeDir + "/" + fileName);
		ensureDir(file.getParentFile());
		return file;		
	}
	public static URL createURL(String fileName)
	{
		URL url = null;
		try {
			// Text that already parses as a URL is used as is; anything else is taken as a file
			// path.
			url = new URL(fileName);
		} catch (MalformedURLException ex) {
			File f = new File(fileName);
			try {
				String path = f.getAbsolutePath();
				String fs = System.getProperty("file.separator");
				//Right now, this path has backslashes in it and needs to conform to URI format
				if (fs.length() == 1) {
					char sep = fs.charAt(0);
					if (sep != '/') path = path.replace(sep, '/');
					if (path.charAt(0) != '/') path = '/' + path;
				}
				path = "file://" + path;
				url = new URL(path);
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);				
			}
		}
		return url;
	}

	public static boolean delete(File file, boolean isMissingFileOK)
	{
		// A missing file returns isMissingFileOK; an existing one returns the result of delete.
		if( file.exists())
		{
			return file.delete();
		}
		return isMissingFileOK;
	}
	public static boolean delete(String filename)
	{
		return delete(filename, true);
	}

	public static boolean delete(String filename, boolean isMissingFileOK)
	{
		File file = new File(filename);
		if( file.exists())
		{
			return file.delete();
		}
		return isMissingFileOK;
	}

	/**
	 * Return true if the directory for the file specified exists.
	 * @param fileName
	 * @return
	 */
	public static boolean dirExistsForFile(String fileName) {
		
		File f = new File(fileName);
		// Made absolute first so a bare name's parent is the working directory rather than null.
		File fParent = f.getAbsoluteFile().getParentFile();
		return fParent.isDirectory();
	}
	/**
	 * Create the directory x, including any missing parent directories,
	 * if it does not exist yet.
	 * @param x
	 */
	public static void ensureDir(File x)
	{
		if( ! x.exists() )
		{
			x.mkdirs();
		}
	}
	
	public static File ensureDir(File root, String dirName)
	{
		File file = new File(root.getPath() + "/" + dirName);
		if( ! file.isDirectory() )
		{
			// mkdir creates only the last level; this throws when root does not exist.
			if( ! file.mkdir() ) throw new UtilException("could not make directory '" + dirName + "'");
		}
		return file;

	}
	
	/**
	 * Create directory structure if necessary.
	 * @param fileName
	 * @return a file object representing a directory
	 */
	public static File ensureDir(String fileName)
	{
		File file = new File(fileName);
		ensureDir(file);
		return file;
		
	}

	
	/**
	 * Given a root and a dir path starting from the root, return the leaf directory.
	 * If the path is not empty, empty it.
	 * 
	 * @param root
	 * @param extension, can be a single dir name or several dirs separated by forward slashes
	 * @return
	 */
	public static File ensureEmptyDir(File root, String extension) {
		String[] parts = extension.split("/");
		String rootPath = root.getPath();
		File last = null;
		for (String part : parts) {
			rootPath += "/" + part;
			// Every level is emptied in turn. For "a/b", root/a is cleared (which removes its
			// subdirectories, including b), then root/a/b is recreated and returned.
			last = ensureEmptyDir(rootPath);
		}
		return last;
	}

	/**
	 * If directory exists empty it.  If not, create it.
	 * 
	 * @param fileName
	 * @return a file object representing a directory
	 */
	public static File ensureEmptyDir(String fileName) {
		File f = new File(fileName);
		if (f.exists())
			clear(f,true);
		else
			f.mkdirs();

		return f;

	}

	
	/**
	 * On Windows, sometimes a file can become hidden.
	 * 
	 * This makes sure the no file under the given file or directory are hidden
	 * and removes the read only attribute making this deletable.
	 * @param x
	 */
	public static void ensureNotHidden(File x)
	{
		if (isWindows()) {
			if( x.isHidden() || ! x.canWrite())
			{
				System.out.println("Trying emergency unhiding of " + x.getAbsolutePath());
				Process process;
				try {
					// on windows the directory itself can be hidden, in addition to anything under it
					String command = "attrib /s /d -r -h \"" + x.getAbsolutePath() + "\\*\"";
					process = Runtime.getRuntime().exec(command);
					process.waitFor(20, TimeUnit.SECONDS);						
					command = "attrib -r -h \"" + x.getAbsolutePath() + "\"";
					process = Runtime.getRuntime().exec(command);
					process.waitFor(20, TimeUnit.SECONDS);						
					System.out.println("completed unhiding");
				} catch (Exception e) {
					System.out.println("could not unhide");
				}
			}
		}
	}

	/**
	* Report true if the file exists
	* @param filename
	* @return
	*/
	public static boolean fileExists(String filename)
	{
		File f = new File(filename);
		return f.exists();
	}

	/**
	 * Given a directory, return a List of String file names that contain the substring
	 * 
	 * @param dir
	 * @param subString
	 * @return List of matching names, empty if none match
	 */
	
	public static List filteredNamesOfFiles(String dir, String subString) {
		// dir must be an existing directory, since listFiles returns null otherwise.
		File[] f = listFiles(dir);
		List accum = new ArrayList();
		for(File element: f) {
			if (element.getName().indexOf(subString) >= 0) {
				accum.add(element.toString());
				
			}
				
		}
		return accum;
	}
    
	public static Collection<File> getAllFiles(File dir)
	{
	    return FileUtils.listFiles(dir,
                FileFileFilter.FILE,
                TrueFileFilter.INSTANCE);
	    
	}
	
	public static String getCannonicalPath(File saved) {
		try {
			return saved.getCanonicalPath();
		} catch (Throwable e) {
			throw new IllegalStateException("Could not get canonical path for " + saved, e);
		}
	}
	public static String getCannonicalPath(String saved) {
		return getCannonicalPath(new File(saved));
	}

	public static File[] getDirs(String dir) {
		File file = new File(dir);
		return file.listFiles(FileFilters.onlyDirectories());

	}	
	
	/**
	 * Return a list of files with the given extensions 
	 * @param dir
	 * @param ext
	 * @return <code>List<code> of File objects
	 */

	@SuppressWarnings("unchecked")
	public static List<File> getFiles( File dir, boolean recursive, String... ext)
	{
		if( ! dir.isDirectory() ) return ListUtil.EMPTY_LIST;
		return (List<File>) FileUtils.listFiles(dir, ext, recursive);
	}
	
	/**
	 * Return a list of files in the directory specified with the given
	 * extensions 
	 * @param path
	 * @param ext
	 * @return
	 */
	public static List<File> getFiles(String path, String...ext)
	{
		File dir = new File(path);
		// An empty extension array becomes null, which FileUtils.listFiles reads as "all files";
		// an empty array would match none.
		if( ext != null && ext.length == 0 ) ext = null;
		return getFiles(dir, false, ext);
	}

	public static File getHome()
	{
		String homeDir = System.getProperty("user.home");
		File f = new File(homeDir);
		assert f.isDirectory();
		return f;
	}
	
	/**
	 * Return a string telling the OS you are running on
	 */
	public static String getOS(){
	   String OS = System.getProperty("os.name").toLowerCase();
	   String toReturn = null;
	   // Unrecognised names throw NotFoundException, and isMac and isLinux pass that on. isLinux
	   // is true for every recognised system that is neither Mac nor Windows, including Solaris.
	   if      (OS.indexOf("mac") >= 0) {
		   toReturn = "MAC"; 
	   } else if(OS.indexOf("win") >= 0) {
		   toReturn = "WIN";    
	   } else if(OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0) {
		   toReturn = "LINUX/UNIX";
	   } else if(OS.indexOf("sunos") >= 0) {
		   toReturn = "SOLARIS";
	   } else {
		   throw new NotFoundException(OS);
	   }	       

	   return toReturn;
	}
	
	public static long getPID() {  
	    String processName =  
	      ManagementFactory.getRuntimeMXBean().getName(); 
	    if (processName != null && processName.length() > 0) { 
	      try { 
	        // The runtime name is split on "@" and the leading part parsed. An empty or
	        // non-numeric name gives 0.
	        return Long.parseLong(processName.split("@")[0]); 
	      } catch (Exception e) { 
	        return 0; 
	      } 
	    } 
	 
	    return 0; 
	  } 


	// return a double for the version (not the patch levels)
	// examples:  1.7 or 1.8 

	// Java version coded by system property...
	public static double getVersion() {
		String version = null;
		try {
			version = System.getProperty("java.version");
			int pos = 0, count = 0;
			// Stops just past the second dot, and the substring drops that dot: "1.8.0_151" gives
			// "1.8". Any failure returns 1.7.
			while (pos < version.length() && count < 2) {
				if (version.charAt(pos) == '.') {
					count = count + 1;										
				}
				pos = pos + 1;
			}
			String versionDetail = version.substring(0, pos-1);
			return Double.parseDouble(versionDetail);
		} catch (Throwable e) {
			Log.warning("Error processing version  " + version, e);
			return 1.7;
		}
	}
		
	/**
	 * Check a file to see if it has one of the given exts.
	 * Does not look at content.
	 * @param f
	 * @param endings
	 * @return
	 */
	public static boolean isExt(File f, String... endings)
	{
		String fileName = f.getName();
		// With no dot the whole name is compared. "a.tar.gz" yields "gz". The match is
		// case-sensitive.
		String newExt = fileName.substring(fileName.lastIndexOf(".")+1);
		for (String ext : endings) {
			if (ext.equals(newExt))
				return true;
		}
		return false;

	}
	
	/**
	 * Check a file name to see if it has the given ext.
	 * Does not look at content.
	 * @param fileName
	 * @return
	 */
	public static boolean isExt(String fileName, String ext)
	{
		String newExt = fileName.substring(fileName.lastIndexOf(".")+1);
		return (ext.equals(newExt));

	}
	
	
	public static boolean isLinux() {
		return !getOS().equals("MAC") && ! isWindows();
	}

	public static boolean isMac() {
		return getOS().equals("MAC");
	}

	/**
	 * What is modified date of file newer than today day and year.
	 * @param file
	 * @return true if the current date of file is not older than today
	 */
	public static boolean isToday(Path file) {
		return DateUtil.isToday(new Date( file.toFile().lastModified()));
	}
	
	public static boolean isWindows() {
		
		String OS = System.getProperty("os.name").toLowerCase();
		return (OS.indexOf("win") >= 0);
	}
	
	public static boolean launchExcel(String path) {
		boolean opened = false;
		if (! isWindows() ) return opened;
		// The path goes unquoted into the command line, so names with spaces are refused rather
		// than split.
		if( path.contains(" ")) {
			// will not launch a filename with a space in it.
			return opened;
		} else try { 
			Process p =
				      Runtime.getRuntime().exec("cmd /c start cmd.exe /K \" START " + path + " && exit \""); 
			    opened = true;
			    InputStream error = p.getInputStream();
			    // Any output already available from the process is printed and counts as a failed
			    // launch.
			    for (int i = 0; i < error.available(); i++) {
			      System.out.println(error.read());
			      opened = false;
			    }
			    error.close();

		} catch (Throwable e) {
			Log.severe(e);
			opened = false;
		}
		return opened;		
	}
	


	// --------- list files STUFF --------------
	
	
	public static File[] listFiles(String dirName)
	{
		File file = new File(dirName);
		// Returns null when the path does not exist, but throws when it exists and is not a
		// directory.
		if( !file.isDirectory() )
		{
			if( file.exists() )
			{
				throw new UtilException(dirName + " is not a directory");
			}
			return null;
		}
		return file.listFiles();
	}
	public static List listOnlyFiles(String dirName)
	{
		File[] listFiles = listFiles(dirName);
		if( listFiles == null ) return null;
		List accum = new ArrayList(listFiles.length); 
		for( File listFile:listFiles)
		{
			if( !listFile.isDirectory()) accum.add(listFile);
		}
		return accum;
	}
	
	public static String load(File f)
	{
		return load( f, true);
	}
	/**
	 * Convenience method - 1 line to return the content of a stream as a String
	 * 
	 * @param stream
	 * @return
	 */
	public static String load(InputStream stream)
	{
		return InputStreamUtil.toString(stream);
	}

	
	/**
	 * Convenience method - 1 line to return a fileName as a String or throw 
	 * a runtime exception if that does  not work.
	 * 
	 * First tries to find the resource as a resource.  Failing that it tries
	 * as a file.
	 * 
	 * <br>Default encoding used
	 * 
	 * @param fileName
	 * @return
	 */
	public static String load(String fileName)
	{
		try
		{
			// A classpath resource takes priority; only when no stream is found is the name
			// resolved to a file.
			InputStream stream = ClassLoaderUtil.getResourceAsStream(fileName);
			if(stream != null)
				return load(stream);
			
			URL fileURL = ClassLoaderUtil.getResourceAsURL(fileName);
			File file = new File(fileURL.getFile());
			if ( !file.exists()) {
				throw new FileNotFoundException(fileName + " does not exist");
			}
			// This path uses the platform default charset, while load(File) reads UTF-8.
			return Files.toString(file, Charset.defaultCharset() );
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}

	}
	/**
	 * Load the file specified and return its content.
	 * @param fileName
	 * @return
	 */
	public static String loadFile(String fileName)
	{
		try{
			File f = new File(fileName);
			FileReader r = new FileReader(f);
			// The buffer is sized from the file's length in bytes. n counts characters actually
			// read, which can be fewer with multi-byte encodings.
			char[] c = new char[(int)f.length()];
			int n = 0, k;
			while (n < c.length && (k = r.read(c, n, c.length - n)) > 0) n += k;
			r.close();
			return new String(c, 0, n);
		}
		catch(Exception e)
		{
			throw ExceptionUtil.wrap(e);
		}

	}
	
	/**
	 * The output stream is left open on purpose: saveAsZip writes several entries into one
	 * ZipOutputStream through this method. Contrast loadFileIntoWriter, which closes its writer.
	 */
	public static void loadFileIntoStream(String fileName, OutputStream s)
	{
		FileInputStream f = null;
		try
		{
			byte[] buffer = new byte[10000];
			f = new FileInputStream(fileName);
			int size = f.read(buffer);
			while( size != -1 )
			{
				s.write(buffer, 0,size);
				size = f.read(buffer);
			}

		}
		catch(IOException error) {
			throw new UtilException("IO exception", error);
		}
		finally { 
			try
			{
				if(f != null) f.close();
			} catch (IOException e)
			{
				throw new RuntimeException("Unexpected exception: ", e);
			}
		}
	}
	
	public static void loadFileIntoWriter(String fileName, Writer w)
	{
		FileReader f = null;
		try
		{
			char[] buffer = new char[10000];
			f = new FileReader(fileName);
			int size = f.read(buffer);
			while( size != -1 )
			{
		
				w.write(buffer, 0,size);
				size = f.read(buffer);
			}

		}
		catch(IOException error) {
			throw new UtilException("IO exception", error);
		}
		finally { 
			try
			{
				if(f != null) f.close();
				// Unlike loadFileIntoStream, this closes the caller's writer too, so it cannot be
				// reused afterwards.
				w.close();
				
			} catch (IOException e)
			{
				throw new UtilException("Unexpected exception: ", e);
			}
		}
	}
	
	/**
	 * Convenience method - load a properties object from a file.  It looks
	 * for the file as a relative file name on the classpath.  Use the absolute
	 * norm or /file.name if you have one
	 * 
	 * @param fileName
	 * @return
	 */
	public static Properties loadProperties(String fileName)
	{
		Properties out = new Properties();
		InputStream stream = null;
		try
		{
			stream = ClassLoaderUtil.getResourceAsStream(fileName);
			if(stream == null)
			{			
				
				URL fileURL = ClassLoaderUtil.getResourceAsURL(fileName);
				
				File x = new File(fileURL.getFile());			
						
				stream = new FileInputStream(x);
			}
			out.load(stream);
			return out;
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		} finally
		{
			try
			{
				if(stream != null) stream.close();
			} catch (IOException e)
			{
				throw new RuntimeException("Unexpected File Util exception: ", e);
			}		
		}
	}
		
	public static void moveToSubDir(File f, String subdir) 
	{
		String name = f.getName();
		String oldPath = f.getParent();
		String newPath = oldPath + File.separator + subdir + File.separator +  name;
		File newFile = new File(newPath);
		// FileUtils.moveFile refuses to overwrite, so an existing target is replaced by copying
		// the text (read as UTF-8) and deleting the source.
		if ( newFile.exists()) {
			FileUtil.save(newFile, load(f));
			f.delete();
		} else
			try {
				FileUtils.moveFile(f, newFile);
			} catch (IOException e) {
				throw ExceptionUtil.wrap(e);
			}		
	}
	
	/**
	 * Given a visitor process a directory.
	 * 
	 * processDir is called
	 * 
	 * then each accepted entry is handled: processFile is called for a file
	 * and process is recursively called for a directory.
	 * 
	 * @param visitor
	 * @param dir
	 */
	public static void process(FileVisitor visitor, File dir) 
	{
		try
		{
			if( !dir.isDirectory() ) throw new UtilException(dir.getAbsoluteFile() + " should be a directory");
			visitor.processDir(dir);
			// The visitor also acts as the FileFilter, so only entries it accepts are visited.
			// processDir runs before any child.
			File[] files = dir.listFiles(visitor);
			if( files == null ) 
				throw new UtilException(dir.getAbsoluteFile() + " cannot be accessed even though it exists");
					
			for( File file:files)
			{
				if( file.isDirectory())
					process(visitor, file);
				else
					visitor.processFile(file);
			}
		}catch(Exception e)
		{
			throw ExceptionUtil.wrap(e);
		}
	}
	
	public static void process(FileVisitor visitor, String dir) 
	{
		File f = new File(dir);
		assert f.exists();
		assert f.isDirectory();
		process(visitor,f);
	}
	
	
	public static void processTabFile(String path, FileImportVisitor visitor) 
		throws IOException 
	{
		visitor.processTabFile(path);
	}


	
	/**
	 * Convert the passed in string into a name free of bad characters for Windows/Unix
	 */
	
	public static String sanitizeFilename(String inputName) {
		// Each run of disallowed characters becomes a single underscore: "x<>y" becomes "x_y".
		inputName = inputName.replaceAll("[^a-zA-Z0-9_\\. ()]+","_");
		return inputName;
	}
	
	/**
	 * Save the string contents to the file, using UTF-8
	 * @param x
	 * @param contents
	 */
	public static void save(File x, String contents)
	{
		save(x, contents, null);
	}	
	

	public static void save(File file, String contents, String encoding)
	{
		if( encoding == null) encoding = "UTF-8";
		try {
			try {
				FileUtils.write(file, contents, encoding);
			} catch (FileNotFoundException e) {
				// When the parent directory is missing, it is created and the save retried. If the
				// parent already is a directory, the error has another cause and is rethrown.
				if (!CREATE_DIR_STRUCTURE)
					throw e;
				File f = file.getParentFile();
				if (f.isDirectory()) //it already exist - so let the error happen - but cover the intervening race condition
					throw e;
				ensureDir(f);
				save(file, contents, encoding);
			
			}
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Save contents as XML at the path and name given - .xml is appended to path
	 * @param contents
	 * @param path
	 */
	public static void saveAsXML(String contents, String path)
	{
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n <xml>" +contents+"</xml>";
		saveFile(path +".xml", xml);
		
	}
	/**
	 * Save a zip file of the file and name lists 
	 * @param zipFileName zip file to save
	 * @param names list of strings for the file names
	 * @param files list of file objects for the files to save
	 */
	public static void saveAsZip(String zipFileName, List names, List files)
	{
		FileOutputStream f = null;
		ZipOutputStream out = null;
		try
		{
			f = new FileOutputStream(zipFileName);
			out = new ZipOutputStream( f);
			// names and files are paired by index; names must hold at least files.size() elements.
			for( int i=0; i<files.size(); i++)
			{
				File file = (File)files.get(i);
				String fileName = (String)names.get(i);
				ZipEntry entry = new ZipEntry(fileName);
				out.putNextEntry(entry);
				loadFileIntoStream(file.getAbsolutePath(), out);
				out.closeEntry();
			}
			
				
		} catch (IOException e)
		{
			throw new RuntimeException("Unexpected exception: ", e);
		}
		finally
		{	
			close(out, f);			
		}
	}
	
	/**
	 * Save the string tab as a single entry named fileName in the zip file zipName
	 * @param zipName
	 * @param fileName
	 * @param tab
	 */
	public static void saveAsZip(String zipName, String fileName, String tab)
	{

		FileOutputStream f = null;
		ZipOutputStream out = null;
		try
		{
			f = new FileOutputStream(zipName);
			out = new ZipOutputStream(f);
			Writer w = new OutputStreamWriter(out);

			ZipEntry entry = new ZipEntry(fileName);
			out.putNextEntry(entry);
			w.write(tab);
			// Flush before closeEntry so the writer's buffered characters land inside this entry.
			// The writer uses the platform default charset.
			w.flush();
			out.closeEntry();
			w.close();
			out.close();
		}
		catch(IOException e) {
			throw new RuntimeException("Unexpected exception: ", e);
		}			
		finally
		{
			close(f, out);
		}
	

	}


	public static File saveFile(String fileName, String contents)
	{		
		File x = ensureFile(fileName);
		save(x, contents);
		return x;
	}
	
	public static File ensureFile(String fileName) {
		File file = new File(fileName);
		ensureDir(file.getParentFile());
		return file;
	}
	public static void saveFileInDir( String parentDir, String fileName, String contents)
	{
		File f = new File(parentDir + File.separator + fileName);
		save(f, contents);
	}

	public static long size(String myPath) {
		File file = new File(myPath);
		return file.length();
	}

	public static String toString(File f)
	{
		// null gives the text "not found" instead of an exception.
		if( f == null ) return "not found";
		try
		{
			return f.getCanonicalPath();
		} catch (IOException e)
		{
			throw ExceptionUtil.wrap(e);
		}
	}

	public static String toString(Path f)
	{
		return toString(f.toFile());
	}

	/**
	 * Zip the contents of the given directory, recursively, into zipfile
	 * @param directory
	 * @param zipfile
	 */
	public static void zip(File directory, File zipfile) 
	{
		try
		{
	        URI base = directory.toURI();
	        Deque<File> queue = new LinkedList<File>();
	        queue.push(directory);
	        OutputStream out = new FileOutputStream(zipfile);
	        // The deque is used as a stack (push/pop), so directories are walked depth first. The
	        // top directory itself gets no entry; names are relative to it.
	        try (ZipOutputStream zout = new ZipOutputStream(out)) {
	            while (!queue.isEmpty()) {
	                directory = queue.pop();
	                File[] files = directory.listFiles();
	                
		            if( files == null ) throw new UtilException(directory +
		            		" should give us a list of files!");
					
	                for (File kid : files) {
	                    String name = base.relativize(kid.toURI()).getPath();
	                    if (kid.isDirectory()) {
	                        queue.push(kid);
	                        // A ZipEntry whose name ends in "/" is treated as a directory. No
	                        // closeEntry is needed here because the next putNextEntry closes it.
	                        name = name.endsWith("/") ? name : name + "/";
	                        zout.putNextEntry(new ZipEntry(name));
	                    } else {
	                        zout.putNextEntry(new ZipEntry(name));
	                        copy(kid, zout);
	                        zout.closeEntry();
	                    }
	                }
	            }
	        }
	    }
		catch(Exception e)
		{
			throw ExceptionUtil.wrap(e);
		}
    }

    /**
     * Each stream is closed on its own and close errors are ignored, so one failure never stops
     * the rest. Pass the ZipOutputStream before its FileOutputStream so the zip's closing
     * directory is written before the file is closed.
     */
    private static void close(OutputStream...streams) {
        for (OutputStream stream : streams){
			try {
				if(stream != null) stream.close();
			} catch (IOException e) {			}
        }
    }

    private static void copy(File file, OutputStream out) throws IOException {
    	try( InputStream in = new FileInputStream(file)) {
        copy(in, out);
    	}
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int readCount = in.read(buffer);
            if (readCount < 0) {
                break;
            }
            out.write(buffer, 0, readCount);
        }
    }
	/**
	 * The caller to this should already have made sure that the file can be read
	 * Make a try at loading it.  If it fails, then wait 100 milliseconds and then make another try
	 * @param f
	 * @param tryAgain
	 * @return
	 */
	private static String load(File f, boolean tryAgain) 
	{
		// One retry only: after a failed read, wait 100 ms and try once more with tryAgain false,
		// then wrap the second error.
		assert f.exists(): f + " should exist";
		assert f.canRead();
		try {
			return com.google.common.io.Files.asCharSource(f, Charset.forName("UTF-8")).read();
		} catch (IOException e) {
			if (tryAgain) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					throw new Interupt(e1);
				}
				return load(f, false);
			}
			throw ExceptionUtil.wrap(e);
		}
	}


	/**
	 * Thrown when the operating system is not recognized
	 */

	public static class NotFoundException extends RuntimeException
	{
		public NotFoundException(String message) {
			super(message);
		}
	}

}
