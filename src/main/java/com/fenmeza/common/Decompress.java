/*
 * Extracts every entry of a zip file under a target folder. The constructor only stores the two
 * paths, and unzip streams the entries one by one, creating folders as needed. Each output file is
 * closed, and so is the archive, even when a write fails.
 */
package com.fenmeza.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip file into a folder, creating its sub-folders.
 */
public class Decompress {
	private String zipFile;
	private String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() throws IOException {
		InputStream fin = new FileInputStream(zipFile);
		ZipInputStream zin = new ZipInputStream(fin);
		try {
			byte[] buffer = new byte[4096];
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				// Entry names resolve relative to location, so "a/b.txt" lands in
				// location/a/b.txt.
				File target = new File(location, ze.getName());
				if (ze.isDirectory()) {
					target.mkdirs();
				} else {
					// Parent folders are made first because an archive need not list a directory
					// entry before its files.
					target.getParentFile().mkdirs();
					OutputStream fout = new FileOutputStream(target);
					try {
						int count;
						// read returns -1 at the end of the current entry, not at the end of the
						// archive.
						while ((count = zin.read(buffer)) != -1) {
							fout.write(buffer, 0, count);
						}
					} finally {
						fout.close();
					}
				}
				zin.closeEntry();
			}
		} finally {
			zin.close();
		}
	}
}
