/*
 * Lists the files in the station's Mibs directory and imports new MIB files into it. Listing
 * resolves the directory through the system component space, turns each file into a name-only
 * StationFileDto, then lets Query filter and page that list. Importing validates the file name,
 * base64-encodes the raw text and passes it to StationService to store under this station's
 * shared/Mibs directory.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.environet.Environet;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Sys;

public class MibFileService {
	private static final String NIAGARA_MIBS_DIR = "shared/Mibs";
	
	public static QueryResult<StationFileDto> getMibFiles(Query query) {
		List<StationFileDto> mibFileDtoList = new ArrayList<StationFileDto>();
		
		BComponentSpace space = Environet.getSysComponentSpace(Environet.getTopLevelShell());
		
		// The cast below assumes this ord resolves to a directory.
		BOrd mibFilesDirOrd = BOrd.make("file:^Mibs");
		OrdTarget mibFilesTarget = mibFilesDirOrd.resolve(space);
		
		BDirectory dir = (BDirectory)mibFilesTarget.get();
		
		BIFile mibFiles[] = dir.listFiles();
		
		// Only the file name is set, so the query can filter and sort on names alone.
		for (BIFile mibFile : mibFiles) {
			StationFileDto mibFileDto = new StationFileDto();
			mibFileDto.setFileName(mibFile.getFileName());
			
			mibFileDtoList.add(mibFileDto);
		}
		
		return Query.executeQuery(query, mibFileDtoList);
	}
	
	public static StationFileDto importMib(StationFileDto mibFile) {
		StationService stationSvc = new StationService();
		
		// Names with a slash, a backslash, "." or ".." are rejected, so the stored file cannot
		// land outside the Mibs directory.
		if (!isPlainFileName(mibFile.getFileName())) {
			throw new IllegalArgumentException("Invalid MIB file name");
		}
		
		//build the station directory for Mibs
		String stationDirectory = new StringBuilder().
				append("daemonhome/stations/").
				append(Sys.getStation().getStationName()).
				append("/").
				append(NIAGARA_MIBS_DIR).
				toString();
		
		//encode the file contents as base64
		String bytesAsBase64 = Base64.getEncoder().encodeToString(mibFile.getRawFileData().getBytes());
		// The raw text is turned into bytes with the platform default charset before encoding.
		return stationSvc.getStationFileDto(mibFile.getFileName(), stationDirectory, bytesAsBase64);
	}
	
	private static boolean isPlainFileName(String name) {
		return name != null && !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !name.equals(".") && !name.equals("..");
	}
}
