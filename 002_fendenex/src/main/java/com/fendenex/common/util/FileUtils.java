/*
 * Writes, renames and reads text files, keeping lines exactly as given, including their
 * terminators. updateFileKeepBackup writes new content to a temp file next to the target, moves
 * the original to a backup path, then moves the temp file into place; renameFile refuses to
 * overwrite. getFileLines reads through LineReader, so its lines carry their own terminators and
 * can be written back unchanged by writeTextFile.
 */
package com.fendenex.common.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

	/**
	 * Prints each line with no separator added; PrintWriter swallows IO errors, so checkError
	 * after close is what turns a failed write into an IOException.
	 */
	public static File writeTextFile(String outPath, List<String> outputLines) throws IOException {
		PrintWriter pr = new PrintWriter(outPath);
		for (String line : outputLines) {
			pr.print(line);
		}
		pr.close();
		if (pr.checkError())
			throw new IOException("Error writing text to file: " + outPath);
		return new File(outPath);
	}

	public static void renameFile(File oldFile, String newPath) throws IOException {
		if (!oldFile.exists())
			throw new IOException(String.format("Cannot rename: source file %s does not exists", oldFile));
		File newFile = new File(newPath);
		if (newFile.exists())
			throw new IOException(String.format("Cannot rename %s: %s exists", oldFile, newPath));
		boolean succ = oldFile.renameTo(newFile);
		if (!succ)
			throw new IOException(String.format("Error renaming file: %s", oldFile));
	}

	/**
	 * With "a.cfg", ".tmp" and ".bak": writes a.cfg.tmp, renames a.cfg to a.cfg.bak, then
	 * a.cfg.tmp to a.cfg; an existing a.cfg.bak stops it before the original is moved, leaving
	 * a.cfg.tmp behind.
	 */
	public static void updateFileKeepBackup(File fileToUpdate, List<String> outputLines, String tempSuffix, String backupSuffix) throws IOException {
		File tempFile = writeTextFile(fileToUpdate.getAbsolutePath() + tempSuffix, outputLines);
		String filePath = fileToUpdate.getAbsolutePath();
		renameFile(fileToUpdate, filePath + backupSuffix);
		renameFile(tempFile, filePath);
	}

	/**
	 * Reads 16 KiB chunks until end of stream; the stream is left open.
	 */
	public static byte[] readAllBytes(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		byte[] data = new byte[16384];
		while ((nRead = is.read(data, 0, data.length)) != -1)
			buffer.write(data, 0, nRead);
		buffer.flush();
		return buffer.toByteArray();
	}

	public static String getExtension(String filename) {
		String extension = null;
		if (filename != null) {
			int dotIndex = filename.lastIndexOf('.');
			// A dot before the last path separator belongs to a directory, so "dir.v1/file" yields
			// null while "a.tar.gz" yields "gz".
			int delimiterIndex = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
			if (dotIndex > delimiterIndex)
				extension = filename.substring(dotIndex + 1);
		}
		return extension;
	}

	public static String removeExtension(String filename) {
		String filenameNoExt = filename;
		if (filenameNoExt != null && !filenameNoExt.equals(".") && !filenameNoExt.equals("..")) {
			int dotIndex = filenameNoExt.lastIndexOf('.');
			int delimiterIndex = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
			// A leading dot counts as the extension start, so ".bashrc" becomes "".
			if (dotIndex > -1 && dotIndex > delimiterIndex)
				filenameNoExt = filenameNoExt.substring(0, dotIndex);
		}
		return filenameNoExt;
	}

	public static List<String> getFileLines(String filename) throws IOException {
		List<String> lines = new ArrayList<String>();
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		LineReader lineReader = null;
		try {
			File file = new File(filename);
			fileReader = new FileReader(file);
			bufferedReader = new BufferedReader(fileReader);
			lineReader = new LineReader(bufferedReader);
			String line;
			while ((line = lineReader.readLine()) != null)
				lines.add(line);
		} finally {
			if (fileReader != null)
				fileReader.close();
			if (bufferedReader != null)
				bufferedReader.close();
			if (lineReader != null)
				lineReader.close();
		}
		return lines;
	}
	
}
