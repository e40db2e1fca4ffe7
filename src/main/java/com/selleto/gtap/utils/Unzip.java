/*
 * Extracts the entries of a zip archive into an output directory. deflate opens the archive, hands
 * each entry in turn to unzipEntry, and closes the archive in a finally block, so one failing
 * entry stops the run but still releases the file. Before anything is written, each entry's target
 * path is canonicalised and checked against the output directory; entries that resolve outside it
 * are skipped without error.
 */
package com.selleto.gtap.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Unzip {
	File archive;
	String outputDir;

	public Unzip(File archive, String outputDir) {
		this.archive = archive;
		this.outputDir = outputDir;
	}

	public void deflate() throws IOException {
		ZipFile zipfile = new ZipFile(archive);
		try {
			for (Enumeration<?> e = zipfile.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				unzipEntry(zipfile, entry, outputDir);
			}
		} finally {
			zipfile.close();
		}
	}

	private void unzipEntry(ZipFile zipFile, ZipEntry entry,
			String outputDirectory) throws IOException {

		// A skipped entry produces no log, file or exception, and extraction carries on with the
		// next entry.
		if (!isInsideDirectory(outputDirectory, entry.getName())) {
			return;
		}

		if (entry.isDirectory()) {
			createDirs(new File(outputDirectory, entry.getName()));

		} else {

			File outputFile = new File(outputDirectory, entry.getName());
			Log.d("Unzip", outputFile.getCanonicalPath());

			// The parent is created here because zip entries for files may arrive before, or
			// without, entries for their directories.
			if (!outputFile.getParentFile().exists()) {
				createDirs(outputFile.getParentFile());
			}

			InputStream inputStream = zipFile.getInputStream(entry);
			OutputStream outputStream = new FileOutputStream(outputFile);

			try {
				Utils.copy(inputStream, outputStream);
			} catch (IOException e) {
				// a failed copy leaves no partial file and fails the whole archive
				outputFile.delete();
				throw e;
			} finally {
				try {
					outputStream.close();
					inputStream.close();
				} catch (Exception e) {
				}
			}

		}

	}

	/**
	 * Both paths are canonicalised, so ".." segments and symbolic links are resolved before
	 * comparing; for example base /data/out with entry "../x" resolves to /data/x and is rejected.
	 */
	private boolean isInsideDirectory(String outputDirectory, String name)
			throws IOException {
		String basePath = new File(outputDirectory, ".").getCanonicalPath();
		String targetPath = new File(outputDirectory, name).getCanonicalPath();
		if (targetPath.equals(basePath)) {
			return true;
		}
		// The separator is appended so a sibling such as /data/outer cannot pass as a plain string
		// prefix of /data/out.
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	private void createDirs(File dir) {
		dir.mkdirs();
	}

}
