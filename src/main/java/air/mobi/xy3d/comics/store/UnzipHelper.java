/*
 * Unpacks the archive at path + zipname + ".zip" into the item details database instead of onto
 * disk. Each file entry is read fully into memory and stored as bytes keyed by zipname and the
 * entry's name. Directory entries only create folders under path + zipname, which is also created
 * before reading. Returns the number of entries seen, directories included, or -1 after an
 * IOException.
 */
package air.mobi.xy3d.comics.store;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipHelper {
	
	public static int unpackZip(String path, String zipname, boolean isUpdate)
	{
	    InputStream is = null;
	    ZipInputStream zis;
	    String filename;
	    int fileCount = 0;
	    try 
	    {
	        is = new FileInputStream(path + zipname + ".zip");
	        zis = new ZipInputStream(new BufferedInputStream(is));          
	        ZipEntry ze;
	        byte[] buffer = new byte[1024];
	        String folderPath = path + zipname;
	        File folder = new File(folderPath);
	        folder.mkdirs();
	        while ((ze = zis.getNextEntry()) != null) 
	        {
	            filename = ze.getName();
	            // Counted before the directory check, so an archive with one folder and two files
	            // returns 3.
	            fileCount++;
	            // Directory entries only create the folder
	            if (ze.isDirectory()) 
				{
	                File fmd = new File(folder, filename);
	                fmd.mkdirs();
	                continue;
	            }
			
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            
				int count;
				while ((count = zis.read(buffer)) != -1) 
				{
					baos.write(buffer, 0, count);
				}
				
				byte[] bytes = baos.toByteArray();
				//write data into database: item_details table
				if(isUpdate && StoreDBMgr.getInstance().hasDetailInItemsDetailTable(Integer.valueOf(zipname))){
					StoreDBMgr.getInstance().updateDetailInItemsDetailsTable(zipname, filename, bytes);
				} else {
					StoreDBMgr.getInstance().writeToItemDetailTable(zipname, filename, bytes);
				}
				baos.close();
				zis.closeEntry();
	        }

	        zis.close();
	    } 
	    catch(IOException e)
	    {
	        e.printStackTrace();
	        if (is != null) {
	            try {
	                is.close();
	            } catch (IOException ignored) {
	            }
	        }
	        return -1;
	    }
	    return fileCount;
	}
}
