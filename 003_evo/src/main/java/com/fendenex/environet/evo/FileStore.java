/*
 * Saves uploaded or generated files (images, thumbnails, archived reports, firmware, device
 * templates) under the file store root from JndiService and reads, deletes and edits them by path.
 * Each public save method picks a folder, decodes Base64 input where needed and passes the bytes
 * to saveFileAtRelativePath. That method builds a cleaned, timestamped file name and returns the
 * path relative to the root. Callers keep that relative path and later pass it to retrieveFile,
 * retrieveFileBytes, retrieveBase64File or deleteFile, which resolve it against the same root. The
 * remaining static helpers work on names, MIME types, Base64 text and marked values in text files.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.jaxrs.EvoIOException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.svc.JndiService;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

public class FileStore {
	
	/**
	 * Name used when the given name is null or, once cleaned, does not start with a letter, digit
	 * or underscore.
	 */
	public static final String DEFAULT_SAFE_FILE_NAME = "file";
	public static final String VIEW_IMAGE_DIR = "view_images";
	public static final String DEVICE_TEMPLATES_DIR = "device_templates";
	public static final String EA_PATH = "../..";
	
	private static final String USER_IMAGE_DIR = "reportlet_images";
	private static final String THUMBNAIL_DIR = "dshbd_html_thumb_images";
	private static final String ARCHIVED_REPORT_DIR = "archived_reports";
	private static final String FIRMWARE_DIR = "firmware";
	private static final String TEMPLATE_FILE_EXTENSION = "json";
	
	
	public static String saveBase64UserImage(String fileName, String fileExtension, String base64Image) {
		byte[] fileBytes = Base64.decodeBase64(base64Image);
		// Two levels of subfolders taken from the clock spread user images over up to 10,000
		// folders.
		String relativePath = USER_IMAGE_DIR + "/" + getRandomRelativePath();
		return saveFileAtRelativePath(relativePath, fileName, fileExtension, fileBytes);
	}
	
	public static String saveBase64ThumbnailImage(String fileName, String fileExtension, String base64Image) {
		byte[] fileBytes = Base64.decodeBase64(base64Image);
		String relativePath = THUMBNAIL_DIR + "/" + getRandomRelativePath();
		return saveFileAtRelativePath(relativePath, fileName, fileExtension, fileBytes);
	}
	
	public static String saveArchivedReportFile(String fileName, String fileExtension, byte[] fileBytes) {
		String relativePath = ARCHIVED_REPORT_DIR + "/" + getRandomRelativePath();
		return saveFileAtRelativePath(relativePath, fileName, fileExtension, fileBytes);
	}
	
	public static String saveFirmwareFile(String fileName, String fileExtension, byte[] fileBytes) {
		// Firmware and device templates go straight into their folder, so only the timestamp in
		// the name keeps two saves of the same name apart.
		return saveFileAtRelativePath(FIRMWARE_DIR, fileName, fileExtension, fileBytes);
	}
	

	public static String saveBase64ViewImage(String fileName, String fileExtension, String base64Image) {
		byte[] fileBytes = Base64.decodeBase64(base64Image);
		String relativePath = VIEW_IMAGE_DIR + "/" + getRandomRelativePath();
		return saveFileAtRelativePath(relativePath, fileName, fileExtension, fileBytes);
	}
	
	public static String saveBase64DeviceTemplate(String fileName, String base64File) {
		byte[] fileBytes = Base64.decodeBase64(base64File);
		return saveFileAtRelativePath(DEVICE_TEMPLATES_DIR, fileName, TEMPLATE_FILE_EXTENSION, fileBytes);
	}
	
	public static String saveDeviceTemplate(String fileName, byte[] fileBytes) {
		return saveFileAtRelativePath(DEVICE_TEMPLATES_DIR, fileName, TEMPLATE_FILE_EXTENSION, fileBytes);
	}
	
	/**
	 * The returned path is relative to the store root and always uses "/" as separator; the
	 * absolute path is used only for writing and in the error message.
	 */
	private static String saveFileAtRelativePath(String relativePath, String fileName, String fileExtension, byte[] fileBytes) {
		String relativeFilePath = relativePath + "/" + getSafeUniqueFileName(fileName, fileExtension);
		String absFilePath = JndiService.FILE_STORE_LOCATION + "/" + relativeFilePath;
		Path path = Paths.get(absFilePath);
		try {
			// The timestamped subfolders usually do not exist yet, so they are created before
			// writing; any I/O failure becomes an unchecked EvoIOException.
			Files.createDirectories(path.getParent());
			Files.write(path, fileBytes);
		} catch (IOException e) {
			throw new EvoIOException("Cannot write file to " + absFilePath, e);
		}
		return relativeFilePath;
	}
	
	/**
	 * Uses the last four digits of the current time in milliseconds, e.g. a time ending in
	 * ...12345 gives "23/45", so the folder changes every millisecond and repeats every 10
	 * seconds.
	 */
	private static String getRandomRelativePath() {
		String now = String.valueOf(System.currentTimeMillis());
		String dirName = now.substring(now.length() - 4, now.length() - 2);
		String subDirName = now.substring(now.length() - 2);
		return dirName + "/" + subDirName;
	}
	
	public static String retrieveBase64File(String relativeFilePath) {
		byte[] fileBytes = retrieveFileBytes(relativeFilePath);
		return Base64.encodeBase64String(fileBytes);
	}

	
	public static byte[] retrieveFileBytes(String relativeFilePath) {
		try {
			File file = retrieveFile(relativeFilePath);
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new EvoIOException("Cannot read file " + relativeFilePath, e);
		}
		
	}
	
	/**
	 * Paths that contain "../" or "..\" are refused with InvalidParameterException; any other
	 * path, including null, is resolved against the store root.
	 */
	public static File retrieveFile(String relativeFilePath) {
		// Forbid parent directory references
		if (relativeFilePath != null && (relativeFilePath.contains("../") || relativeFilePath.contains("..\\"))) {
			throw new InvalidParameterException(MessageKeys.FILE_PATH_INVALID_REFERENCE, relativeFilePath);
		}
		
		return new File(JndiService.FILE_STORE_LOCATION, relativeFilePath);
	}
	
	/**
	 * Only SecurityException is caught and logged; an invalid path from retrieveFile still throws,
	 * and the boolean result of delete is not checked.
	 */
	public static void deleteFile(String relativeFilePath) {
		try{
			File file = retrieveFile(relativeFilePath);
			file.delete();
		} catch (SecurityException e) {
			EvoLogger.warning("Cannot delete file " + relativeFilePath);
		}
	}
	
	/**
	 * The fallback name is used, with the extension appended, when the given name is null or
	 * blank.
	 */
	public static String getSafeUniqueFileName(String fileName, String fileExtension, String fallback) {
		String safeFileName;
		if (fileName == null || fileName.trim().isEmpty()) {
			safeFileName = fallback + "." + fileExtension;
		} else {
			safeFileName = getSafeUniqueFileName(fileName, fileExtension);
			if (safeFileName.trim().isEmpty() || safeFileName.equals(DEFAULT_SAFE_FILE_NAME)) safeFileName = fallback + "." + fileExtension;
		}
		
		return safeFileName;
	}

	public static String getSafeUniqueFileName(String fileName, String fileExtension) {
		if (fileName == null) fileName = DEFAULT_SAFE_FILE_NAME;
		if (fileExtension == null) fileExtension = "";
		
		// Keeps only letters, digits, underscore, period, space and hyphen, so slashes, colons and
		// other characters are removed, e.g. "a/b:c" becomes "abc".
		fileName = fileName.replaceAll("[^A-Za-z0-9_. \\-]", "");
		fileExtension = fileExtension.replaceAll("[^A-Za-z0-9_. \\-]", "");
		
		// First character in file name needs to be alphanumeric or underscore.
		// This avoids some weird prefixes problems that a period or space can cause and 
		// avoids possibly leaving just an unhelpful file extension
		if (!fileName.matches("[A-Za-z0-9_]+.*")) fileName = DEFAULT_SAFE_FILE_NAME;
		
		// Adds the period when missing, e.g. "png" becomes ".png"; an empty or blank extension
		// becomes "." and is then dropped by the next line.
		if (!fileExtension.startsWith(".")) fileExtension = "." + fileExtension;
		if (fileExtension.trim().equals(".")) fileExtension = "";
		
		Date now = new Date();
		// The "z" pattern can produce a zone such as "GMT+05:00"; its colon is removed on the next
		// line so the name stays valid as a file name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.SSS z");
		String dateFormatted = sdf.format(now);
		dateFormatted = dateFormatted.replace(":", "");
		
		return fileName + " " + dateFormatted + fileExtension;
	}


	// Returns null if could not guess
	public static String guessMimeTypeForFile(String fileName) {
		String mimeType = null;
		
		// Needs at least two characters and a period; ".svg" and ".svgz" are mapped here, and
		// every other name goes to URLConnection, which can also return null.
		if (fileName != null && fileName.length() > 1 && fileName.lastIndexOf('.') > -1) {
			// Some known guesses
			if (fileName.endsWith(".svg") || fileName.endsWith(".svgz")) {
				mimeType = "image/svg+xml";
				
			} else {
				// Fall back to try standard Java guesser
				mimeType = URLConnection.guessContentTypeFromName(fileName);
			}
		}
		
		return mimeType;
	}
	
	// Returns empty string if couldn't determine extension
	public static String getFileExtension(String fileName){
		String extension = "";
		if(fileName != null && fileName.length() > 1 && fileName.lastIndexOf('.') > -1){
			// Takes the text after the last period in lower case, e.g. "Report.Final.PDF" gives
			// "pdf"; "name." gives "".
			extension = fileName.substring(fileName.lastIndexOf('.')+1).toLowerCase();
			
		}
		 
		 return extension;
	}
	
	public static String getFileNameWithoutExtension(String fileName){
		String fileNameWithoutExtension = "";
		if(fileName != null && !fileName.isEmpty()){
			String fileExtension = getFileExtension(fileName);
			// With "Report.PDF" the extension is "pdf", found at index 7 in the lower-cased name,
			// so the result is characters 0 to 5, "Report"; a name without an extension gives "".
			if(fileExtension != null && !fileExtension.isEmpty()){
				// Subtract extra string position to remove dot.
				fileNameWithoutExtension = fileName.substring(0, fileName.toLowerCase().lastIndexOf(fileExtension) - 1);
			}			
		}
		return fileNameWithoutExtension;
	}
	
	
	public static byte[] getFileBytesFromBase64(String base64) {
		// A null input gives an empty array rather than null.
		byte[] bytes = new byte[0];
		
		if (base64 != null) {
			Base64 decoder = new Base64();
			bytes = decoder.decode(base64);
		}
		return bytes;
	}
	
	
	public static void replaceInFile( String filePath, String mark, String replacementString) {
		replaceOrGetValue(filePath, mark, replacementString);
	}

	public static String readValueFromFile( String filePath, String mark) {
		return replaceOrGetValue(filePath, mark, null);
	}

	// Utility function to modify or retrieve text within a text file.
	// If the replacementString is null, it then reads value from file
	// 	excluding text after next space. 
	private static String replaceOrGetValue( String filePath, String mark, String replacementString) {

		// filePath is used as given, not resolved against the file store root.
		Path path = Paths.get(filePath);

		if (!Files.exists(path)) {
			throw new InvalidParameterException(MessageKeys.FILE_LOCATION_DOES_NOT_EXIST, filePath);
		}

		try {
			String content = null;

			content = new String(Files.readAllBytes(path));
			// Only the first occurrence of the mark is used; a missing mark is reported as an
			// unknown error.
			int markIndex = content.indexOf(mark);  // Location of token.

			if (markIndex == -1)
				throw new InvalidParameterException(MessageKeys.GENERAL_UNKNOWN_ERROR);

			markIndex = markIndex + mark.length();  // Move index past token
			// The value runs from just after the mark up to the next space or the end of the file,
			// e.g. in "version=1.2 build" with mark "version=" the value is "1.2".
			int endIndex = content.indexOf( " ", markIndex);
			if( endIndex == -1 )
				endIndex = content.length();

			if( replacementString == null ) {
				return  content.substring(markIndex, endIndex);
			}

			// Replaces only that value and keeps the mark and everything from the space onward, so
			// "1.3" gives "version=1.3 build".
			String modifiedContent = content.substring( 0, markIndex) + replacementString + content.substring( endIndex);

			Files.write(path, modifiedContent.getBytes());
			return "OK";
		} catch (IOException e) {
			throw new InvalidParameterException(MessageKeys.GENERAL_UNKNOWN_ERROR);
		}
	}	
}
