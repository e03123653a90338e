package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.jaxrs.dto.NiagaraSendEmailDto;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.data.NiagaraStationDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationsDto;
import com.fendenex.environet.evo.imdg.ImdgClientManager;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.system.svc.BackupRestoreUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;

import lombok.AllArgsConstructor;

import org.apache.commons.codec.binary.Base64;
import org.springframework.stereotype.Service;

/**
 * Service for the one supported Niagara station. Every station id it accepts or returns is
 * "primary", matched case-insensitively.
 */
@AllArgsConstructor
@Service
public class StationService {

	private final NiagaraStationDao niagaraStationDao;

	private final NiagaraClient niagaraClient;

	public static final String PRIMARY_STATION_ID = "primary";
	public static final String STATION_LICENSES_DIR = "security/licenses";
	public static final String STATION_CERTIFICATES_DIR = "security/certificates";
	// this is the designated station folder in the installation
	public static final String INSTALL_DIR = "../..";

	// This is the station home and is the target install directory.  
	private static final String DAEMON_HOME_PATH = "../../niagara/daemonhome";
		
	//makes  ../../niagara/daemonhome/stations
	public static final String STATIONS_DIR = DAEMON_HOME_PATH + "/stations";
	
	public static final String LICENSES_DIR = INSTALL_DIR + "/niagara/security/licenses";
	
	public static final int MILLISECONDS_BETWEEN_CHECKS = 5000;
	public static final int STATION_RUNNING_TIMEOUT = 5000;
	private static final String NIAGARA_SERVICE_NAME = "Niagara";
	private static final int STATION_RETRIES = 720;
	private static final String DAEMON_PROPERTIES_PATH = DAEMON_HOME_PATH + "/daemon/daemon.properties";
	private static final String SHARED_FOLDER = "shared";
	public static volatile boolean IS_RESTART_IN_PROGRESS = false;
    
	/**
	 * Returns a Niagara station file.
	 * @param stationDirectory The station directory.
	 * @param fileName The station relative path to the file.
	 * @return The station file.
	 */
	public StationFileDto getStationFile(String stationDirectory, String fileName) {

		// Validation runs before the DAO resolves a path, so a null, blank or out-of-tree name
		// never reaches the file system.
		validateFile(true, stationDirectory);
		validateFile(false, fileName);
		validateRelativePath(fileName);

		StationFileDto stationFileDto = niagaraStationDao.getStationFile(stationDirectory, fileName);
		Path path = Paths.get(stationFileDto.getPath());

		byte[] stationFileBytes = null;
		try {
			stationFileBytes = Files.readAllBytes(path);
		} catch (IOException e) {
			EvoLogger.severe("Error reading station file " + stationFileDto.getPath(), e);
		}

		// File contents travel inside the DTO as a Base64 string.
		stationFileDto.setBytesAsBase64(Base64.encodeBase64String(stationFileBytes));
		return stationFileDto;
	}

	/**
	 * Returns the single supported Niagara Station entity.
	 * @param stationId The id of the station to retrieve.
	 * @return A StationDto instance.
	 */
	public StationDto getStation(String stationId) {
		
		validateStationId(stationId);

		StationDto stationDto = niagaraStationDao.getStation();

		// Forcing the primary station id.
		stationDto.setStationId(PRIMARY_STATION_ID);
		stationDto.setStationUrl(niagaraClient.getNiagaraServerUrl());
		
		return stationDto;
	}

	/**
	 * Returns a list containing the single supported Niagara Station entity.
	 * @return A StationsDto instance.
	 */
	public StationsDto getStations() {
		
		StationsDto stationsDto = new StationsDto();
		stationsDto.setStations(new ArrayList<>());
		stationsDto.getStations().add(getStation(PRIMARY_STATION_ID));
		
		return stationsDto;
	}
	
	/**
	 * Returns the name of the single station.
	 * @return The Station name.
	 */
	public String getStationName() {
		String stationName = null;
		StationsDto stations = getStations();     // this will only contain one station
		// A name is taken only when exactly one station is listed; any other count ends in the
		// exception below.
		if (stations.getStations().size() == 1) {
			stationName = stations.getStations().get(0).getStationName();
		}
		if (stationName == null) {
			throw new RuntimeException("Could not retrieve station name.");
		}
		return stationName;
	}
	
	
	public File getStationSharedDir() {
		// For a station named "Site1" this gives ../../niagara/daemonhome/stations/Site1/shared.
		return new File(STATIONS_DIR + File.separator + getStationName(), SHARED_FOLDER);
	}

	/**
	 * Updates a Niagara Station configuration.
	 * @param stationDto The StationDto instance with the changes to make to the station configuration.
	 */
	public void updateStation(StationDto stationDto) {
		
		niagaraStationDao.updateStation(stationDto);
	}

	/**
	 * Performs an action on a Niagara Station.
	 * @param stationDtoUpdate The station dto including the action override.
	 */
	public synchronized void performStationAction(StationDto stationDtoUpdate) {

		// Make sure something came in.
		if (stationDtoUpdate == null) {
			throw new InvalidParameterException(MessageKeys.STATION_NULL_DEFINITION);
		}

		// Make sure that an action value was received.
		if (stationDtoUpdate.getAction() == null || stationDtoUpdate.getAction().trim().isEmpty()) {
			throw new InvalidParameterException(MessageKeys.STATION_MISSING_ACTION);
		}
		
		// Validate the station ID
		validateStationId(stationDtoUpdate.getStationId());

		// Restart order: set the flag, shut down the IMDG client, stop the station, then start it.
		// The finally block always restarts the client and clears the flag, even when stop or
		// start throws.
		if ("RESTART".equalsIgnoreCase(stationDtoUpdate.getAction())) {
			IS_RESTART_IN_PROGRESS = true;
		    String stationName = null;
		    ImdgClientManager hazelcastClient = ImdgClientManager.getInstance();
		    try {
		        // The name is read before stopping because it comes from the running station. It
		        // is also needed for the start in the catch block.
		        stationName = getStationName();
		        hazelcastClient.shutdown();
		        stopStation(false);
		        startStation(stationName);
		    } catch (IOException | InterruptedException e) {
		        EvoLogger.severe("Unable to restart Niagara station", e);
		        // After a failed stop or start, a second start is tried only if the station is not
		        // answering.
		        if (!niagaraClient.isRunning(STATION_RUNNING_TIMEOUT)) {
		            try {
		                startStation(stationName);
		            } catch (IOException | InterruptedException ex) {
		                EvoLogger.severe("Unable to start Niagara station", ex);
		            }
		        }

		    } finally {
		        hazelcastClient.startup();
		        IS_RESTART_IN_PROGRESS = false;
		    }
		}
		
		// RESTART is not KILL, so after the restart above it also reaches performAction.
		if ("KILL".equalsIgnoreCase(stationDtoUpdate.getAction())) {
			niagaraStationDao.killStation(stationDtoUpdate);
		}
		else {
			niagaraStationDao.performAction(stationDtoUpdate);
		}
	}

	/**
	 * This will initiate the station save on the Niagara station.
	 */
	public void saveStation() {
		StationDto saveStation = new StationDto();
		saveStation.setStationId(PRIMARY_STATION_ID);
		saveStation.setAction(StationDto.Action.SAVE.name());
		performStationAction(saveStation);
	}

	/**
	 * Sends an email.
	 * @param emailDetails The email details in the NiagaraSendEmailDto instance.
	 */
	public void sendEmail(NiagaraSendEmailDto emailDetails) {

		// Make sure something came in.
		if (emailDetails == null) {
			throw new InvalidParameterException(MessageKeys.EMAIL_NULL_DEFINITION);
		}

		// Make sure that a to address was received.
		if (emailDetails.getToAddresses() == null || emailDetails.getToAddresses().trim().isEmpty()) {
			throw new InvalidParameterException(MessageKeys.EMAIL_MISSING_TO_ADDRESS);
		}

		niagaraStationDao.sendEmail(emailDetails);
	}

	/**
	 * Returns Niagara alarm classes.
	 * @param query The query containing filter, sort, and paging info.
	 * @return The result set of alarm classes.
	 */
	public QueryResult<AlarmClassDto> getAlarmClasses(Query query) {
		return niagaraStationDao.getAlarmClasses(query);
	}

	/**
	 * Validates a station ID.
	 * @param stationId The station ID.
	 * @return true if the station ID is valid.
	 */
	public boolean stationIdIsValid(String stationId) {
		return PRIMARY_STATION_ID.equalsIgnoreCase(stationId);
	}

	public void setIdToPrimary(StationDto stationDto) {
		if (stationDto == null) {
			throw new InvalidParameterException(MessageKeys.STATION_NULL_DEFINITION);
		}
		stationDto.setStationId(StationService.PRIMARY_STATION_ID);
	}

	/**
	 * The path is used exactly as given. The file is created if it is absent.
	 */
	public void writeFile(String path, String bytesAsBase64) throws IOException {
		Path filePath = Paths.get(path);
		byte[] bytesToWrite = Base64.decodeBase64(bytesAsBase64);
		Files.write(filePath, bytesToWrite, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
	}

	/**
	 * With kill set and the station running, a KILL action is sent first, followed by a 5 s pause.
	 * The Windows service is stopped in every case.
	 */
	public void stopStation(boolean kill) throws IOException, InterruptedException {
		boolean isStationRunning = niagaraClient.isRunning(STATION_RUNNING_TIMEOUT);
		if (kill && isStationRunning) {
			StationDto saveStation = new StationDto();
			saveStation.setStationId(PRIMARY_STATION_ID);
			saveStation.setAction(StationDto.Action.KILL.name());
			// This re-enters the synchronized performStationAction. That is allowed because the
			// calling thread already holds the lock.
			performStationAction(saveStation);

			EvoLogger.info("...killing Niagara station");
			Thread.sleep(MILLISECONDS_BETWEEN_CHECKS);
			
		}
		EvoLogger.info("And stopping the Service...");
		Process p = Runtime.getRuntime().exec("sc stop " + NIAGARA_SERVICE_NAME);
		int processComplete = p.waitFor();
		if (processComplete != 0) {
			BackupRestoreUtils.throwProcessException("Error stopping the Niagara process.", p);
		}
		int i = 0;
		// Polling happens only if the station was running at the start: at most 72 checks 5 s
		// apart, about 360 s plus the time each check takes.
		while (isStationRunning && i++ < 72) {
			Thread.sleep(MILLISECONDS_BETWEEN_CHECKS);
			if (!niagaraClient.isRunning(STATION_RUNNING_TIMEOUT)) {
				isStationRunning = false;
			}
		}
		if (isStationRunning) {
			throw new RuntimeException("Could not stop Niagara.");
		}
	}
	
	/**
	 * Autostart is switched on first so the daemon brings the station up with the service. Polling
	 * then allows up to 720 checks 5 s apart, about one hour, before giving up.
	 */
	public void startStation(String stationName) throws IOException, InterruptedException {
		setStationAutoStart(stationName);
		Process p = Runtime.getRuntime().exec("net start " + NIAGARA_SERVICE_NAME);
		int processComplete = p.waitFor();
		if (processComplete != 0) {
		    BackupRestoreUtils.throwProcessException("Error starting the Niagara process.", p);
		}
		boolean isStationRunning = false;
		for (int i = 0; i < STATION_RETRIES; i++) {
			Thread.sleep(MILLISECONDS_BETWEEN_CHECKS);
			if (niagaraClient.isRunning(STATION_RUNNING_TIMEOUT)) {
				isStationRunning = true;
				break;
			}
		}
		if (!isStationRunning) {
			throw new RuntimeException("Could not start Niagara.");
		}
	}
	
	private void validateFile(boolean isDirectory, String fileName) {

		// Make sure that a fileName was received.
		if (fileName == null) {
			throw isDirectory?
					new InvalidParameterException(MessageKeys.STATION_MISSING_DIRECTORY):
					new InvalidParameterException(MessageKeys.STATION_MISSING_FILE_NAME);
		}

		// Make sure that the fileName is not empty.
		if (fileName.trim().isEmpty()) {
			throw isDirectory?
					new InvalidParameterException(MessageKeys.STATION_EMPTY_DIRECTORY_NAME):
					new InvalidParameterException(MessageKeys.STATION_EMPTY_FILE_NAME);
		}

	}

	private void validateRelativePath(String fileName) {
		// The file name must stay within the station directory.
		Path relativePath;
		try {
			relativePath = Paths.get(fileName).normalize();
		} catch (java.nio.file.InvalidPathException e) {
			throw new InvalidParameterException(MessageKeys.STATION_MISSING_FILE_NAME);
		}
		// Rejects "/etc/x", "C:\x" and "../x". A name like "a/../b" is accepted because it
		// normalizes to "b".
		if (relativePath.isAbsolute() || relativePath.getRoot() != null || relativePath.startsWith("..")) {
			throw new InvalidParameterException(MessageKeys.STATION_MISSING_FILE_NAME);
		}
	}

	private void validateStationId(String stationId) {
		// Only the primary station is supported, don't accept anything else.
		if (!PRIMARY_STATION_ID.equalsIgnoreCase(stationId)) {
			throw new InvalidParameterException(MessageKeys.STATION_UNSUPPORTED_ID);
		}
	}
	
   /**
    * The properties file is rewritten only when the station's false entry is present. For example,
    * "station.Site1.isautostart=false" becomes "=true". Otherwise the file is left as it is.
    */
   private void setStationAutoStart(String stationName) throws IOException{
        String autoStartFormat = "station.%s.isautostart=%b", 
               autoStartFalse = String.format(autoStartFormat, stationName, false);
   
        Path path = Paths.get(DAEMON_PROPERTIES_PATH);
        Charset charset = StandardCharsets.UTF_8;
         
        String content = new String(Files.readAllBytes(path), charset);
        if (content.contains(autoStartFalse)) {
            content = content.replaceAll(autoStartFalse, String.format(autoStartFormat, stationName, true));
            Files.write(path, content.getBytes(charset));
        }
   }
}
