/*
 * Implements file storage on Android. It reads, writes, deletes, sizes and lists files through
 * java.io.File, while getFile and getFileInputStream read paths that start with a registered
 * custom URI from the app's AssetManager instead of the file system. One shared instance is kept:
 * getInstance builds it from the first Context passed, and resetInstance or destroy drop it. A
 * list of path strings marks files being written by saveFile or deleted by removeFile, and getFile
 * and removeFile skip those paths meanwhile. It also unpacks zip archives, recursing into nested
 * .zip entries, copies streams to files with listener callbacks, deletes directory trees with
 * percentage progress, and reports free and used space through StatFs.
 */
package com.jalnetec.pal.android.store;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import com.jalnetec.debug.Debug;
import com.jalnetec.pal.store.FileOperationStatus;
import com.jalnetec.pal.store.IFileFactory;
import com.jalnetec.pal.store.NBFileOperationException;
import com.jalnetec.pal.store.NimStoreException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AndroidFileFactory implements IFileFactory {
	/**
	 * Shared instance; created on the first getInstance call and cleared by resetInstance or
	 * destroy.
	 */
	private static AndroidFileFactory sInstance = null;
	private Context context = null;
    /**
     * Paths currently being written by saveFile or deleted by removeFile. For a path in this list,
     * getFile returns null and removeFile returns false. Entries are matched by exact string, so
     * two spellings of one path are different entries.
     */
    private Vector lockedFiles = new Vector();
    /**
     * Prefix set by addCustomURI; while it is null, no path is read from assets.
     */
    private String assetsCustomURI;
    private AssetManager am = null;
    
    AndroidFileFactory(Context context) {
    	if (context == null) {
    		throw new IllegalArgumentException("invalid context : null");
    	}
    	
    	this.context = context;
    	// The AssetManager is fetched once and reused by every assets read.
    	this.am = this.context.getAssets(); 
    }
    
    /**
     * Lazily created, so the Context only matters on the first call; later calls return the
     * existing instance whatever they pass. A null Context on the first call throws from the
     * constructor.
     */
    public static AndroidFileFactory getInstance(Context context) {
    	if (sInstance == null)
    	{
    		sInstance = new AndroidFileFactory(context);
    	}
    	return sInstance;
    }

	public static void resetInstance()
	{
		sInstance = null;
	}

    //IFileFactory implementation
	private byte[] getAssetsFile(String filename) {
		// Sizes the buffer from available() and fills it with a single read call. On an
		// IOException the error is logged and buf is returned as it stands, which is null if open
		// failed.
		byte[] buf = null;
    	
    	InputStream is = null;
    	try {
    		is = am.open(convAssetsPath(filename));
    		buf = new byte[is.available()];
    		is.read(buf);
    		// Closed and nulled here so that the finally block only closes a stream left open by
    		// an exception.
    		is.close();
    		is = null;
    	} catch (IOException ioe) {
    		Debug.log(ioe, 2251799813685248L, (byte) 1);
    	} finally {
    		if (is != null) {
    			try {
    				is.close();
    			} catch (IOException ioe) {
    	    		Debug.log(ioe, 2251799813685248L, (byte) 1);
    			}
    			is = null;
    		}
    	}
    	
		return buf;
	}
    
    
    public byte[] getFile(String filename) {
    	// Paths under the custom assets URI bypass both the file system and the lock list.
    	if (useAssets(filename)) {
    		return getAssetsFile(filename);
    	}

    	byte[] data = null;
        FileInputStream fin = null;
        
        try {
        	// Collapses each doubled slash before the lock check, so "/data//x/a.bin" becomes
        	// "/data/x/a.bin". A lock therefore matches only if it was stored in this collapsed
        	// form.
        	filename = filename.replaceAll("//", "/");
            
            if(isFileLocked(filename)) {
                // A path that is being written or deleted reads as absent, so null is returned.
                return data;
            }
            
            File dataFile = new File(filename);
              
            if( !dataFile.exists() ) {
                return data;
            }
            
            // Sized to the current file length, cast to int; one read call is then made into it.
            data = new byte[(int)dataFile.length()];
         
            fin = new FileInputStream(dataFile);
     
            fin.read(data);    
             
        } catch ( IOException ioe ) {
        	Debug.log(ioe, 2251799813685248L, (byte) 1);
            // Any read error yields null rather than a partial buffer.
            data = null;            
        } finally {
        	inputStreamClose(fin);
        }
                
        return data;
    }

    
    /**
     * Checks the file system only; asset paths are not recognised here.
     */
    public boolean hasFile(String filename) {
        File myFile = new File(filename);
        return myFile.exists();
    }

    
    /**
     * Returns false for a locked or missing path, or one that is not deleted. The path stays locked
     * during the delete; on an exception the lock is released and a NimStoreException is thrown.
     */
    public boolean removeFile(String filename) {
        boolean ret = true;
        
        try {
            if (isFileLocked(filename)) {
                return false;
            }
            
            File myFile = new File( filename );
         
            if( myFile.exists() ) {
                // Locked while deleting, so getFile and removeFile calls on the same string skip
                // it meanwhile.
                lockedFiles.add(filename);
                ret = myFile.delete();
                lockedFiles.remove(filename);
            } else {
                ret = false;
            }           
        } catch(Exception e) {
            ret = false;
            lockedFiles.remove(filename);
            Debug.log(e, 2251799813685248L);
            
            // Unlike the other failures, an exception is rethrown here as an unchecked store
            // exception after the lock is released.
            throw new NimStoreException(e.getMessage());
        }
             
        return ret;
    }

    
    /**
     * Writes numBytes of data starting at offset, replacing any existing file and creating missing
     * parent directories first. The path stays in the lock list from before the delete until the
     * bytes are written. Any exception, including an offset or length outside the array, is logged
     * and gives false.
     */
    public boolean saveFile(String filename, byte[] data, int offset, int numBytes) 
    {
        boolean ret = true;
        FileOutputStream fout = null;
        
        try {
            File dataFile = new File(filename);
            
            lockedFiles.add(filename);
            
            if (dataFile.exists()) {
                       	
            	dataFile.delete();
            	new File(dataFile.getAbsolutePath()).delete();
            } else {
            	if (!(new File(dataFile.getPath())).exists()) {
            		// Parent directories are made before createNewFile, which fails if they are
            		// missing.
            		String path = dataFile.getParent();
            		new File(path).mkdirs();
            	}
            }
            
            dataFile.createNewFile();
            
        	fout = new FileOutputStream(dataFile);
        
        	fout.write(data, offset, numBytes );    
            
            // The lock is released once the bytes are written; the stream is flushed and closed
            // later, in finally.
            lockedFiles.remove(filename);

            dataFile.setLastModified( System.currentTimeMillis() );

        } catch (Exception ioe ) {
            lockedFiles.remove(filename);          
            ret = false;
            Debug.log(ioe, 2251799813685248L);
        } finally {
        	outputStreamClose(fout);
        }
        
        return ret;
    }
         
    
    /**
     * For a directory, sums file lengths recursively, adding a trailing slash so that child paths
     * join correctly. For example, "/d" holding a.txt (10 bytes) and sub/b.txt (5 bytes) gives 15.
     * Directories add nothing of their own, and a missing path yields 0 from File.length.
     */
    public long getFileSize(String filename) {
        long ret = 0;
        
        File dataFile = new File( filename );
        
        if( dataFile.isDirectory() ) {
            if( !filename.endsWith("/") ) {
                filename += "/";
            }
            String[] fileList = dataFile.list();
            
            for( int i = 0; i < fileList.length; i++ ) {
                ret += getFileSize( filename + fileList[i] );
            }
        } else {
            ret = dataFile.length();
        }
        
        return ret;
    }

    
    /**
     * Creates the file, or resizes an existing one, to exactly size bytes through
     * RandomAccessFile.setLength, making parent directories first. An existing file is kept and
     * resized, not replaced, and size 0 gives an empty file. Any exception, or a failure on close,
     * returns false.
     */
    public boolean createFile(String filename, int size) {
        //check for invalid size parameter
        if (size < 0) {
            return false;
        }

        //create a file descriptor
        File dataFile = new File( filename );

        //check for directory existence
        if( dataFile.isDirectory() ) {
            // A directory at that path cannot be sized as a file.
            return false;
        }

        //make sure that the directory exists
        File parent = dataFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        //create the file
        RandomAccessFile file = null;
        try {
            dataFile.createNewFile();

            //write the data
            file = new RandomAccessFile(dataFile, "rw");
            file.setLength(size);       	
        } catch (IOException ioe) {
            Debug.log(ioe);
            return false;
        } catch (SecurityException se) {
            Debug.log(se);
            return false;
        } catch (Exception e) {
            Debug.log(e);
            return false;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ioe) {
                    Debug.log(ioe);
                    return false;
                }
            }
        }
        return true;
    }

    private boolean useAssets( String filename ) {
    	if (assetsCustomURI == null || assetsCustomURI.equals("") || filename == null || filename.equals("")) {
    		return false;
    	}
    	
    	if (filename.startsWith(assetsCustomURI)) {
    		return true;
    	} else {
    		return false;
    	}
    	
    }
    
	/**
	 * Milliseconds since the epoch, or 0 if the file is missing, as File.lastModified reports.
	 */
	public long lastUpdate(String filename) {
		File file = new File(filename);
		
		return file.lastModified();
	}

	/**
	 * Returns names only, not full paths; null when the path is not a directory or listing fails.
	 */
	public String[] list(String path) {
    	String[] ret = null;
    	
    	try {
        	File thePath = new File(path);
        	
        	ret = thePath.list();
    	} catch (Exception e) {
    		Debug.log(e, 2251799813685248L, (byte) 1);
    	}
    	
    	return ret;
	}
	
    private boolean isFileLocked(String filename) {
        if (lockedFiles.contains(filename)) {
            return true;
        }
        return false;
    }
    
    private String convAssetsPath( String path ) {
    	if (path == null) {
    		throw new IllegalArgumentException("invalid path : null");
    	}
    	
    	String remaining = path;
    	int index = remaining.indexOf(":");
    	if (remaining.indexOf("/", index + 1) == (index + 1)) {
    		++index;
    	}
    	
    	remaining = remaining.substring(index + 1);
    	
    	return remaining;
    }
    
	public boolean isDirectory(String path) {
		File file = new File(path);
		
		return file.isDirectory();
	}

	/**
	 * Also false when the directory already exists, as File.mkdirs reports.
	 */
	public boolean mkDirs(String path) {
		File newPath = new File(path);
		
		return newPath.mkdirs();
	}

	/**
	 * Extracts every entry under rootPath and returns 0 on success or an error code. The code is
	 * 10 when the archive or an output file cannot be opened, 11 for a permission error and 12 for
	 * a write error. It is 14 for a read error, for an entry that resolves outside rootPath, and
	 * for any other exception. An entry whose name ends in .zip is unpacked in turn after being
	 * written, and a nonzero result from that stops the loop.
	 */
	public int unZipFile(String rootPath, String zippedFilename) {
		final int BUFFER = 65536;
		int err = 0;
		// The same buffer is reused for every entry.
		byte data[] = new byte[BUFFER];
		File file = null;
        ZipFile zip = null;
        
        try {
            try {
                file = new File(zippedFilename);
                zip = new ZipFile(file);
            } catch (IOException ioe) {
                throw new NBFileOperationException(10);
            }
            
            // Only the last path level is made here; any missing parents are still made for each
            // entry by the mkdirs below.
            if (!new File(rootPath).exists()) {
                new File(rootPath).mkdir();
            }
            
            Enumeration zipFileEntries = zip.entries();
            while (err == 0 && zipFileEntries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)zipFileEntries.nextElement();
                String currentEntry = entry.getName();
                File destFile = new File(rootPath, currentEntry);
                // Rejects an entry whose resolved path leaves rootPath, such as one named "../x",
                // before anything is written for it.
                if (!isInsideDir(new File(rootPath), destFile)) {
                    throw new NBFileOperationException(14, "entry outside of " + rootPath + ": " + currentEntry);
                }
                File destinationParent = destFile.getParentFile();
                
                if (destinationParent != null) {
                    // A directory entry only gets its parent made here; the directory itself
                    // appears when a file inside it is extracted.
                    destinationParent.mkdirs();
                }
                if (!entry.isDirectory()) {
                    BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
                    int read = 0;
                    FileOutputStream fos = null;
                    BufferedOutputStream dest = null; 
                    try {
                        fos = new FileOutputStream(destFile);
                        dest = new BufferedOutputStream(fos, BUFFER);
                    } catch (FileNotFoundException fnfe) {
                        throw new NBFileOperationException(10, "error opening " + destFile, fnfe);
                    } catch (SecurityException se) {
                        throw new NBFileOperationException(11, "permission error opening " + destFile, se);
                    }
                    
                    while (true) {
                        try {
                            read = is.read(data, 0, BUFFER);
                            
                            if (read == -1) {
                                break;
                            }
                        } catch (IOException ioe) {
                            throw new NBFileOperationException(14, "error reading zip stream for " + destFile, ioe);
                        }
                        
                        
                        try {
                            dest.write(data, 0, read);
                        } catch (IOException ioe) {
                            throw new NBFileOperationException(12, "error writing to " + destFile, ioe);
                        }
                        
                    }
                    
                    dest.flush();
                    dest.close();
                    is.close();
                    fos.close();
                }
                
                if (currentEntry.endsWith(".zip")) {
                    // The nested archive is unpacked into the directory that holds it, and the
                    // .zip file itself is kept.
                    err = unZipFile(destFile.getParent(), destFile.getAbsolutePath());
                }
            }
            
            zip.close();
        } catch (NBFileOperationException foe) {
            Debug.log(foe);
            // Known failures return their own code; any other exception maps to 14.
            err = foe.getErrorCode();
        } catch (Exception e) {
        	Debug.log(e);
            err = 14;
        }
        
        return err;
	}


	/**
	 * Compares canonical paths so that ".." segments are resolved. The separator is appended to
	 * the base so that "/data/out" does not accept "/data/outside/x", and the base itself counts
	 * as inside.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * @see com.jalnetec.pal.store.IFileFactory#saveStreamToFile(String, InputStream, FileOperationStatusListener)
	 */
	public int saveStreamToFile(String filename, InputStream in, FileOperationStatusListener listener) {
	    // Copies the stream in 8 KB reads. The file is opened only after the first read that does
	    // not hit end of stream, so an empty stream creates no file and returns 13.
	    final int BUFFER = 8192;
	    byte data[] = new byte[BUFFER];
	    int read = 0;
	    long total = 0;
        FileOutputStream fos = null;
        BufferedOutputStream dest = null;
        
        if (listener != null) {
            listener.onStart();
        }
        
	    try {
	        while (true) {
	            try {
	                read = in.read(data, 0, BUFFER);

	                // End of stream ends the copy only once bytes have been written; end of stream
	                // on the very first read is treated as an error.
	                if ((read == -1) && (total != 0)) {
	                    break;
	                } else if ((read == -1) && (total == 0)) {
	                    throw new NBFileOperationException(13, "the size of input stream is 0. " + filename);
	                }
	                if (dest == null) {
	                    try {
	                        fos = new FileOutputStream(filename);
	                        dest = new BufferedOutputStream(fos, BUFFER);
	                    } catch (FileNotFoundException fnfe) {
	                        throw new NBFileOperationException(10, "error opening " + filename, fnfe);
	                    } catch (SecurityException se) {
	                        throw new NBFileOperationException(11, "permission error opening " + filename, se);
	                    }
	                }
	                
	            } catch (SocketTimeoutException stoe) {
	                // A socket timeout maps to 2 and any other read IOException to 13; an open
	                // failure was already turned into 10 or 11 above.
	                throw new NBFileOperationException(2, "network stream timed out for " + filename, stoe);
	            } catch (IOException ioe) {
	                throw new NBFileOperationException(13, "error reading network stream for " + filename, ioe);
	            }
	            
	            try {
	                total += read;
	                dest.write(data, 0, read);
	            } catch (IOException ioe) {
	                throw new NBFileOperationException(12, "error writing to " + filename, ioe);
	            }
	            
	            if (listener!=null) {
	                // Progress is the running byte total, e.g. 8192 and then 16384 for a 16 KB
	                // stream.
	                listener.onProgress(total);
	            }
	        }
	        
	        // Flushed before the finally block closes the streams.
	        if (dest != null) {
	            dest.flush();
	        }
        } catch (NBFileOperationException foe) {
        	if (listener != null) {
                listener.onError(foe);
            }

            // Each failure calls onError once and returns its code; onComplete is not called in
            // that case.
            return foe.getErrorCode();
        } catch (InterruptedIOException iioe) {
        	if (listener != null) {
                listener.onError(new NBFileOperationException(2, iioe.getMessage(), iioe));
            }

            return 2;
        } catch (Exception e) {
        	if (listener != null) {
                listener.onError(new NBFileOperationException(1, e.getMessage(), e));
            }

            return 1;
        } finally {
            // Both streams are closed here on every path; close errors are only logged.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                	Debug.log(ioe);
                }
                fos = null;
            }

            if (dest != null) {
                try {
                    dest.close();
                } catch (IOException ioe) {
                	Debug.log(ioe);
                }
                dest = null;
            }
        }
        
        // Reached only when the copy ended without an exception.
        if (listener != null) {
            listener.onComplete();
        }
        
        return 0;
    }
	
	/**
	 * The tree is renamed away first (markAsDelete) and then deleted. Sizes are totalled only when
	 * a listener exists, because they only feed progress. A path left undeleted ends in onError.
	 * Without a listener, exceptions are dropped.
	 */
	public void deleteDir(String path,
			com.jalnetec.pal.store.IFileFactory.FileOperationStatusListener listener)
	 {
		// Carries the total and deleted byte counts, and the last reported percentage, across the
		// recursive delete calls.
		FileOperationStatus fos = new FileOperationStatus();
		try{
			// Besides the renamed path, this also picks up hidden leftover names from earlier
			// runs, so those are deleted too.
			Vector paths = markAsDelete(path);
			if (paths !=null)
			{
				if (listener != null) {
					listener.onStart();
					for (int i = 0; i < paths.size(); i++) {
						fos.totalSize += getSizeOfDir((String)paths.elementAt(i));
						}
					}
				for (int i = 0; i < paths.size(); i++) {
					if (!delete((String)paths.elementAt(i),listener,fos)) {
						throw new IOException("cannot delete " + paths.elementAt(i));
					}
				}
			}
			if(listener != null)
			{
				listener.onComplete();
			}
		}catch (Exception e)
		{	
			if(listener != null)
			{
				listener.onError(new NBFileOperationException(e));
			}
		}
	}
	
	/**
	 * Recursive sum of file lengths under path; directories add nothing of their own.
	 */
	private long getSizeOfDir(String path) {
        final File dir = new File(path);
        long result = 0;
        if (dir.isDirectory()) {
            final String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    final String child = path + File.separator + children[i];
                    result += getSizeOfDir(child);
                }
                return result;
        } else {
			return dir.length();
        }
    }

    // Deletes all files and subdirectories under dir.
    // Returns true if all deletions were successful.
    // If a deletion fails, the method stops attempting to delete and returns false.
    private boolean delete(String path, FileOperationStatusListener listener,FileOperationStatus fos) {
		float f = 0.0f;

		final File dir = new File(path);
		if (dir.isDirectory()) {
			final String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				final String child = path + File.separator + children[i];
				final boolean success = delete(child, listener, fos);
				if (!success) {
					return false;
				}
			}
		}

		// Progress counts file bytes only: totalSize 400 and deletedSize 100 give 25, and
		// onProgress fires only when the whole-number percentage changes. With totalSize 0 the
		// division gives NaN, which casts to 0, so nothing is reported.
		if (listener != null) {
			// The length is read before the delete, because it reads as 0 once the file is gone.
			fos.deletedSize += dir.isDirectory() ? 0 : dir.length();
			f = fos.deletedSize * 100.0F / fos.totalSize;
			if ((long) f != fos.percentage) {
				fos.percentage = (long) f;
				listener.onProgress(fos.percentage);
			}
		}
		// The children were removed above, so a directory is empty by the time it is deleted here.
		return dir.delete();
	}
    
    /**
     * Renames path to a hidden sibling ".N_name", using the first N whose name is free. It returns
     * that path plus every taken ".0_name" to ".(N-1)_name" found on the way. Deleting /d/cache
     * when /d/.0_cache exists adds .0_cache, finds .1_cache free and renames cache to it, giving
     * [/d/.0_cache, /d/.1_cache]. If path does not exist, only the leftovers are returned.
     */
    public Vector markAsDelete(String path) {
    	final File dir = new File(path);
		int i = 0;
		File tmpFile = null;
		final Vector deleteDirs = new Vector();
		do {
			if (tmpFile != null) {
				deleteDirs.add(tmpFile.getAbsolutePath());
			}
			final String tmpName = dir.getParent() + File.separator + "." + i++ + "_" + dir.getName();
			tmpFile = new File(tmpName);
		} while (tmpFile.exists());
		if (dir.exists()) {
			dir.renameTo(tmpFile);
			deleteDirs.add(tmpFile.getAbsolutePath());
		}
		return deleteDirs;
	}
    
	/**
	 * newName is used as a whole path, not as a name in the same directory; gives false on failure
	 * or exception.
	 */
	public boolean renameFile(String currentPath, String newName) {
		boolean success = false;
		try {
			File file = new File(currentPath);
			success = file.renameTo(new File(newName));
		} catch (Exception e) {
			Debug.log(e);
		}
		return success;
	}
	
	public boolean touchFile(String filePath) {
		boolean success = false;
		try {
			File file = new File(filePath);
			// Sets the modification time to now; false if the file is missing or the time cannot
			// be set.
			success = file.setLastModified(new Date().getTime());
		} catch (Exception e) {
			Debug.log(e);
		}
		return success;
	}
	
    private void inputStreamClose(InputStream in) {
    	if (in != null) {
    		try {
    			in.close();
    		} catch (IOException ioe) {
        		Debug.log(ioe, 2251799813685248L, (byte) 1);
    		}
    	}
    }
    
    /**
     * Flushes, then closes; errors are logged, not rethrown.
     */
    private void outputStreamClose(OutputStream out) {
    	if (out != null) {
    		try {
    			out.flush();
    			out.close();
    		} catch (IOException ioe) {
        		Debug.log(ioe, 2251799813685248L, (byte) 1);
    		}
    	}
    }

    
    /**
     * The prefix must begin with "assets:" in any letter case. An invalid value clears the
     * previous prefix before throwing, which turns asset reads off.
     */
    public void addCustomURI(String customURI) {
    	if (customURI == null || customURI.equals("") || 
    			(customURI.toLowerCase().indexOf("assets:") != 0)) {
    		assetsCustomURI = null;
    		throw new IllegalArgumentException("invalid customURI : " + customURI);
    	}
    	
    	assetsCustomURI = customURI;
    }


	/**
	 * Free bytes on the volume holding path. The data directory and mounted external storage are
	 * matched by prefix and measured at their roots, while any other path is measured directly.
	 * Returns 0 for an empty path or one that StatFs rejects. For example, 1000 available blocks
	 * of 4096 bytes give 4096000.
	 */
	public long getDriverFreeSpace(String path) 
	{
		if( path == null || path.length() == 0 )
		{
			return 0;
		}
		
		StatFs statFs;
		if( path.startsWith( Environment.getDataDirectory().getAbsolutePath()))
		{
			statFs = new StatFs( Environment.getDataDirectory().getAbsolutePath());
		}
		else if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState()) &&
				 path.startsWith( Environment.getExternalStorageDirectory().getAbsolutePath()))
		{
			statFs = new StatFs( Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		else
		{
			try 
			{
				statFs = new StatFs( path );
			}
			catch( IllegalArgumentException e )
			{
				return 0;
			}
		}

		long availableBlocks = statFs.getAvailableBlocks();
		long blockSize = statFs.getBlockSize();
		long freeSpace = availableBlocks * blockSize;
		
		return freeSpace;
	}

    /**
     * Reads through getFile, so assets, locking and the doubled-slash rule all apply; null for a
     * missing or empty file. Lines are decoded with the platform charset and returned without
     * their terminators.
     */
    public String[] getFileInLines(String filename) 
    {	
    	Vector lines = null;
    	
    	try {
	    	byte[] bFile = getFile(filename);
	    	
	    	if (bFile == null || bFile.length == 0) {
	    		return null;
	    	}
	    	
	    	lines = new Vector();
	    	
	    	BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bFile)));
	    	 
	    	String line = br.readLine(); 
	    	 
	    	while( line != null ) 
	    	{ 
	    		lines.addElement( line ); 
	    		line = br.readLine(); 
	    	} 
    	} catch (IOException ioe) {
    		Debug.log(ioe, 2251799813685248L, (byte) 1);
    	}
    	 
    	return (String[]) lines.toArray(new String[0]);    	
    }
    
    /**
     * True only when the external storage state is MEDIA_MOUNTED; a read-only mount counts as
     * unavailable.
     */
    public boolean externalMemoryAvailable() {
    	boolean result = false;
    	
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		result = true;
    	}
    	
    	return result;
    }
    
    /**
     * Returns -1 when external storage is not mounted, which keeps it apart from a full volume
     * reporting 0.
     */
    public long getExternalAvailableSize() {
    	if (externalMemoryAvailable()) {
	    	File path = Environment.getExternalStorageDirectory();
	    	StatFs stat = new StatFs(path.getPath());
	    	long blockSize = stat.getBlockSize();
	    	long availableBlocks = stat.getAvailableBlocks();
	    	
	    	return blockSize * availableBlocks;
    	} else {
    		return -1;
    	}
    }

    /**
     * Used bytes are block size × (total − available), e.g. 4096 × (1000 − 250) = 3072000; -1 when
     * not mounted.
     */
    public long getExternalOccupySize() {
    	if (externalMemoryAvailable()) {
	    	File path = Environment.getExternalStorageDirectory();
	    	StatFs stat = new StatFs(path.getPath());
	    	long blockSize = stat.getBlockSize();
	    	long availableBlocks = stat.getAvailableBlocks();
	    	long totalBlocks = stat.getBlockCount();
	    	
	    	return blockSize * (totalBlocks - availableBlocks);
    	} else {
    		return -1;
    	}    	
    }
    
    /**
     * Free bytes on the data partition, available blocks × block size.
     */
    public long getInternalAvailableSize() {
    	File path = Environment.getDataDirectory();
    	StatFs stat = new StatFs(path.getPath());
    	long blockSize = stat.getBlockSize();
    	long availableBlocks = stat.getAvailableBlocks();
    	
    	return blockSize * availableBlocks;
    }

    /**
     * Used bytes on the data partition, computed the same way as getExternalOccupySize.
     */
    public long getInternalOccupySize() {
    	File path = Environment.getDataDirectory();
    	StatFs stat = new StatFs(path.getPath());
    	long blockSize = stat.getBlockSize();
    	long availableBlocks = stat.getAvailableBlocks();
    	long totalBlocks = stat.getBlockCount();
    	
    	return blockSize * (totalBlocks - availableBlocks);
    }
    
	/**
	 * Each call wraps the path in a new FileImpl; no lock is taken here.
	 */
	public com.jalnetec.pal.store.File acquireFile(String path)
			throws NBFileOperationException {
		return new FileImpl(path);
	}

	/**
	 * Asset paths get a stream from AssetManager, which is null if opening failed; other paths go
	 * to FileInputStreamImpl by path.
	 */
	public com.jalnetec.pal.store.FileInputStream getFileInputStream(
			String filePath) {
    	if (useAssets(filePath)) {
    		return new FileInputStreamImpl(getAssetsInputStream(filePath));
    	}

    	return new FileInputStreamImpl(filePath);
	}
	
    /**
     * Returns null, after logging, when the asset cannot be opened.
     */
    private InputStream getAssetsInputStream( String filePath ) {
    	InputStream is = null;
    	
    	try {
    		is = am.open(convAssetsPath(filePath));
    	} catch (IOException ioe) {
    		Debug.log(ioe, 2251799813685248L, (byte) 1);
    	}
    	
    	return is;
    }
    
	/**
	 * Only drops the shared instance. The custom URI and lock list go with it once getInstance
	 * builds a new one.
	 */
	public void destroy() {
		sInstance = null;
	}
}
