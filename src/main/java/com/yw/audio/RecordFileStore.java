package com.yw.audio;

import com.yw.yuntrack.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Creates and writes files relative to the app's internal files directory.
 */
public class RecordFileStore {

	private String baseDir;

	public RecordFileStore() {
		this.baseDir =App.getInstance().getAppContext().getFilesDir().getAbsolutePath()+"/";
	}

	public File createDir(String dir) {
		File dirFile = new File(baseDir+dir);
		// Only creates the last directory level; an existing directory is left as is.
		dirFile.mkdir();
		return dirFile;
	}

	public File createFile(String fileName) throws IOException {
		File file = new File(baseDir + fileName);
		System.out.println(baseDir + fileName);

		// Leaves an existing file untouched, so writing overwrites it from the start through
		// FileOutputStream.
		file.createNewFile();
		return file;
	}

	public boolean exists(String fileName) {
		File file = new File(baseDir + fileName);
		return file.exists();
	}

	/**
	 * Copies the stream into dir+fileName in 4 KB chunks. On an IO error the partly written or
	 * empty file is deleted and null is returned, as when the file object was never
	 * created.
	 */
	public File writeStream(String dir, String fileName , InputStream stream) {
		OutputStream outputStream = null;
		File file = null;
		try {
			createDir(dir);
			file = createFile(dir+fileName);
			outputStream = new FileOutputStream(file);
			int length = -1;
			byte bytes[] = new byte[1024 * 4];
			while ((length = stream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, length);
			}
			outputStream.flush();

		} catch (IOException e) {
			e.printStackTrace();
			if (file != null) {
				file.delete();
			}
			file = null;
		} finally {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e){
                e.printStackTrace();
            }
		}
		return file;
	}
}
