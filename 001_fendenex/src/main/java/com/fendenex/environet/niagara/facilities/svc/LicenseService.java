package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.Environet;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.enums.BAlarmSummaryValue;
import com.fendenex.environet.enums.BLicenseTiers;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicenseDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicenseTierDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicensesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.license.BLicenseDashboard;
import com.fendenex.environet.util.LicenseUtils;
import com.tridium.sys.license.NLicenseManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.baja.email.BEmailService;
import javax.baja.email.BOutgoingAccount;
import javax.baja.license.Feature;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDate;
import javax.baja.sys.Sys;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * This class provides methods and objects related to the Licenses in an Environet.
 * 
 */
public class LicenseService {
	private List<BLicenseDashboard> dashBoards;
	private BEnvironetService environetService;
	private StationService stationSvc;
	
	private static final String NIAGARA_LICENSING_DIR = "security/licenses";
	private static final String NIAGARA_LICENSE_SUFFIX = ".license";
	private static final String LICENSE_DATE_FORMAT = "yyyy-MM-dd";
	private static final String ENVIRONET_LICENSE_FEATURE_NAME = "environet";
	private static final String VERSION_KEY = "license";
	private static final String NEVER_EXPIRE_DATE_STR = "never";
	
	//number of days before license expiration to start showing alarm
	private static final int LICENSE_EXPIRE_DAYS_ALARM = 90;

	/**
	 * Public, No-arg constructor for LicenseService
	 */
	public LicenseService() {
		this.dashBoards = LicenseUtils.getLicenseDashboards(null);
		this.environetService =  Environet.getService();
		this.stationSvc = new StationService();
	}
	
	/**
	 * Returns a dto of all the licenses installed in the station. The first in the list
	 * will be Environet's license, then all other licenses from other vendors will follow.
	 * @return - LicensesDto
	 */
	public LicensesDto getLicenses() {
		LicensesDto data = new LicensesDto();
		
		// The Environet entry and its tiers read from the first dashboard, so an empty or missing
		// dashboard list fails here before any DTO is built.
		if (this.dashBoards == null || this.dashBoards.size() == 0) {
			throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_MISSING_DASHBOARD);
		}
		
		List<LicenseDto> licenseDtos = new ArrayList<LicenseDto>();
		
		//add environet's license first
		licenseDtos.add(getEnvironetLicense());
		
		//add all the other licenses
		licenseDtos.addAll(getNonGeistLicenses());
		
		data.setLicenses(licenseDtos);
		
		return data;
	}
	
	/**
	 * Saves the license xml to disk in the licensing dir
	 * @param licenseXml the license xml
	 * @return LicenseDto the LicenseDto parsed from the xml, with the license file path populated.
	 */
	public LicenseDto importLicense(String licenseXml) {
		LicenseDto licenseDto = getLicenseDataFromXml(licenseXml);
		
		// A license ID with a path separator or "." or ".." would let the file name point outside
		// the licensing directory, so such IDs are rejected.
		if (!isPlainFileName(licenseDto.getLicenseId())) {
			throw new InvalidParameterException(MessageKeys.XML_INVALID);
		}
		
		String fileName = licenseDto.getLicenseId() + NIAGARA_LICENSE_SUFFIX;
		//service stores file as base64
		String bytesAsBase64 = Base64.getEncoder().encodeToString(licenseXml.getBytes());
		
		//store the file
		StationFileDto stationFileDto = this.stationSvc.getStationFileDto(fileName, NIAGARA_LICENSING_DIR, bytesAsBase64);
		
		licenseDto.setBytesAsBase64(stationFileDto.getBytesAsBase64());
		licenseDto.setPath(stationFileDto.getPath());
		
		return licenseDto;
	}
	
	/**
	 * Returns a StationFileDto that has the path of the license file specified.
	 * @param licenseId - the license file to look for
	 * @return StationFileDto
	 */
	public StationFileDto getLicense(String licenseId) {
		// The same plain-name rule as on import applies, so a lookup can only resolve inside the
		// licensing directory.
		if (licenseId == null || licenseId.trim().isEmpty() || !isPlainFileName(licenseId)) {
			throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_MISSING_ID);
		}
		
		StationService svc = new StationService();
		StationFileDto stationFileDto = new StationFileDto();
			stationFileDto.setStationDirectory(NIAGARA_LICENSING_DIR);
			stationFileDto.setFileName(licenseId + NIAGARA_LICENSE_SUFFIX);
			stationFileDto.setPath(svc.getStationFilePath(stationFileDto));
		
		return stationFileDto;
	}
	
	/*
	 * All logic to get data about Environet's license interface
	 */

	private LicenseDto getEnvironetLicense() {
		LicenseDto licenseDto = new LicenseDto();
		
		licenseDto.setLicenseId("Geist");

		// With no expiration set, the expiration fields stay null, and the status below falls back
		// to normal.
		if (environetService.getLicenseExpiration() != null) {
			this.setLicenseExpirationFields(licenseDto, environetService.getLicenseExpiration().getMillis());
		}
		
		BLicenseDashboard dashBoard = dashBoards.get(0);
		licenseDto.setLicensingEmail(dashBoard.getSupportEmailAddress());
		licenseDto.setLicensingEmailReplyTo(getReplyTo());
		licenseDto.setStatus(getLicenseStatus(licenseDto.getLicenseExpiration()));
		
		//get each license's tiers
		this.setEnvironetLicenseTiers(licenseDto);
		
		//get the version
		//get the feature for environet
		for (Feature feature : Sys.getLicenseManager().getFeatures()) {
			// The first matching Geist "environet" feature wins. If none exists, the licensed
			// version stays null.
			if ("Geist".equals(feature.getVendorName()) && 
					feature.getFeatureName().equals(ENVIRONET_LICENSE_FEATURE_NAME)) {
				//this is it.  Get the version
				licenseDto.setLicensedVersion((String)feature.get(VERSION_KEY));
				break;
			}
		}
		
		return licenseDto;
	}
	
	private void setEnvironetLicenseTiers(LicenseDto licenseDto) {
		BLicenseDashboard dashboard = dashBoards.get(0);
		
		//get all tiers
		for (int ord : BLicenseTiers.tier1.getRange().getOrdinals()) {
			// Only enforced tiers are built. Of those, only points and tier2 are attached to the
			// DTO, so any other enforced tier is computed and then dropped.
			BLicenseTiers tier = BLicenseTiers.make(ord);
			if (tier.isEnforced()) {
				LicenseTierDto licenseTierDto = new LicenseTierDto();

				//set enabled count
				double enabledCount = dashboard.getEnabledPoint(tier).getOut().getValue();
				// Point values are doubles, and intValue truncates toward zero, so 12.9 becomes
				// 12.
				licenseTierDto.setEnabledCount(Double.valueOf(enabledCount).intValue());

				//set total
				double total = dashboard.getTotalPoint(tier).getOut().getValue();
				licenseTierDto.setTotal(Double.valueOf(total).intValue());

				//set limit
				int limit = LicenseUtils.getEnvironetLicenseLimit(tier.getTag(), environetService);
				licenseTierDto.setLimit(limit);

				//set status
				licenseTierDto.setStatus(dashboard.getTierStatus(tier));

				//set object into instance
				if (tier.equals(BLicenseTiers.points)) {
					licenseDto.setPointsTier(licenseTierDto);
				} else if (tier.equals(BLicenseTiers.tier2)) {
					licenseDto.setDevicesTier(licenseTierDto);
				} 
			}
		}
	}
	
	/**
	 * The alarm shows from 90 days before expiry. A past date gives a negative delta and also
	 * alarms. For example, expiry 30 days out gives 30 <= 90, so the status is alarm. Expiry 120
	 * days out gives normal.
	 */
	private String getLicenseStatus(Date expirationDate) {
		//default status to normal
		String status = BAlarmSummaryValue.normal.toString();
		
		//look at the expiry date
		if (expirationDate != null && expirationDate.getTime() > 0) {
			BDate licenseExpiration = BDate.make(BAbsTime.make(expirationDate.getTime()));
			
			//how many days until expiration?
			if (BDate.today().delta(licenseExpiration) <= LICENSE_EXPIRE_DAYS_ALARM) {
				status = BAlarmSummaryValue.alarm.toString();
			}
		}
		
		return status;
	}
	
	/*
	 * All logic to get data about license interfaces other than Environet's
	 */
	
	private List<LicenseDto> getNonGeistLicenses() {
		List<LicenseDto> licenseDtoList = new ArrayList<LicenseDto>();
		List<String> vendorsAdded = new ArrayList<String>();
		// The manager lists features, not licenses. One DTO is made per vendor, and the expiration
		// comes from that vendor's first feature in iteration order.
		for (Feature feature : Sys.getLicenseManager().getFeatures()) {
			String vendor = feature.getVendorName();
			if (vendor != null && !vendor.trim().isEmpty() && !vendor.equals("Geist") && 
					!vendorsAdded.contains(vendor)) {
				
				//this is a new vendor, create a dto for it
				LicenseDto licenseDto = new LicenseDto();
				
				licenseDto.setLicenseId(getLicenseId(vendor));
				
				this.setLicenseExpirationFields(licenseDto, feature.getExpiration());
				licenseDto.setStatus(getLicenseStatus(licenseDto.getLicenseExpiration()));
				
				//get the version
				NLicenseManager licenseManager = (NLicenseManager)Sys.getLicenseManager();
				licenseDto.setLicensedVersion(licenseManager.getLicenseVersion(vendor).toString());
				
				//add dto to list
				licenseDtoList.add(licenseDto);
				vendorsAdded.add(vendor);
			}
		}	
		
		return licenseDtoList;
	}
	
	/**
	 * The ID is the vendor's brand feature brandId if present and non-blank; otherwise it is the
	 * vendor name itself.
	 */
	private String getLicenseId(String vendor) {
		//find the brand feature for vendor
		String id = vendor;
		for (Feature feature : Sys.getLicenseManager().getFeatures()) {
			if (vendor.equals(feature.getVendorName()) && feature.getFeatureName().equals("brand")) {
				//get the brand id
				String brandId = (String) feature.get("brandId");
				if (brandId != null && !brandId.trim().isEmpty()) {
					id = brandId;
					break;
				}
			}
		}
		
		return id;
	}
	
	/*
	 * All parsing logic
	 */
	
	private LicenseDto getLicenseDataFromXml(String xml) {
		String XML_LICENSE_ROOT = "license";
		
		XElem root = null;
		
		try {
			//convert string to stream
			XParser xmlDoc = XParser.make(new ByteArrayInputStream(xml.getBytes()));
			
			root = xmlDoc.parse();
		} catch(Exception e) {
			throw new InvalidParameterException(MessageKeys.XML_INVALID, e);
		}
		
		if (root == null) {
			throw new InvalidParameterException(MessageKeys.XML_MISSING_ROOT);
		} else if (!XML_LICENSE_ROOT.equals(root.name())) {
			throw new InvalidParameterException(MessageKeys.XML_INCORRECT_ROOT, root.name());
		}
		
		LicenseDto licenseDto = null;
		
		String vendor = root.get("vendor");
		if (vendor == null || vendor.trim().isEmpty()) {
			throw new InvalidParameterException(MessageKeys.XML_MISSING_VENDOR);
		}
		
		//looks good, build the dto
		licenseDto = new LicenseDto();
		
		//will set license data from xml if valid
		String licenseId = vendor;
		String brandId = null;
		String licensedVersion = root.get("version");
		
		//Die if data is missing
		XElem[] elems = root.elems();
		// The loop stops at the first brand element. An environet element after it is never read,
		// so the root version attribute is kept in that case.
		for (XElem elem : elems) {
			// attrIndex is checked first because an element without a name attribute has no value
			// to compare.
			if (elem.attrIndex("name") >= 0 && elem.get("name").equalsIgnoreCase("brand")) {
				brandId = elem.get("brandId");
				
				if (brandId == null || brandId.trim().isEmpty()) {
					throw new InvalidParameterException(MessageKeys.CERTIFICATE_MISSING_BRAND_ID);
				}
				
				//exit loop
				break;
			} else if (elem.name().equalsIgnoreCase(ENVIRONET_LICENSE_FEATURE_NAME)) {
				licensedVersion = elem.get("version");
			}
		}
		
		if (brandId != null) {
			//get the brand of the station
			String stationBrandId = null;
			// Only the station's first brand feature is compared, whatever its vendor. If the
			// station has none, stationBrandId stays null and any branded license is refused.
			for (Feature feature : Sys.getLicenseManager().getFeatures()) {
				if (feature.getFeatureName().equals("brand")) {
					//get the brand id
					stationBrandId = (String) feature.get("brandId");
					
					//exit loop
					break;
				}
			}
			
			if (!brandId.equals(stationBrandId)) {
				throw new InvalidParameterException(MessageKeys.CERTIFICATE_CANNOT_CHANGE_BRAND_ID, stationBrandId, brandId);
			}
			
			// A branded license is stored under its brandId, which also becomes the file name on
			// import.
			licenseId = brandId;
		}
		
		licenseDto.setLicenseId(licenseId);
		
		
		String expirationStr = root.get("expiration");
		// A missing expiration is an error. "never", in any case, is accepted and leaves the
		// expiration fields unset.
		if (expirationStr == null) {
			throw new InvalidParameterException(MessageKeys.XML_MISSING_EXPIRATION);
		}
		
		//handle the expiration, could be a set date or never
		if (!NEVER_EXPIRE_DATE_STR.equalsIgnoreCase(expirationStr)) {
			// The date must match yyyy-MM-dd, for example 2030-01-31. A null result means it could
			// not be parsed.
			Date expiration = DateTimeUtils.getDateFromString(expirationStr, LICENSE_DATE_FORMAT);
			
			if (expiration == null) {
				throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_INCORRECT_EXPIRATION_FORMAT, expirationStr, LICENSE_DATE_FORMAT);
			}
			
			this.setLicenseExpirationFields(licenseDto, expiration.getTime());
		}
		
		licenseDto.setLicensedVersion(licensedVersion);
		
		//optional elements
		licenseDto.setHostId(root.get("hostId"));
		licenseDto.setGenerated(root.get("generated"));
		
		return licenseDto;
	}
	
	private String getReplyTo() {
		String replyTo = null;
		BEmailService emailService = Environet.getEmailService();
		if (emailService == null) {
			EnvironetLogging.coreError(this, "Station Email Service not found");
		} else {
			BOutgoingAccount outgoingAcct = null;
			// Only the first outgoing account supplies the reply-to. With no service or no
			// account, null is returned after logging.
			Object[] children = emailService.getChildren(BOutgoingAccount.class);
			if (children != null && children.length != 0) {
				outgoingAcct = (BOutgoingAccount)children[0];
				
				replyTo = outgoingAcct.getReplyTo().getAddress();
			} else {
				EnvironetLogging.coreError(this, "No outgoing account found in Email Service");
			}
		}
		
		return replyTo;
	}
	
	private static boolean isPlainFileName(String name) {
		return name != null && !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !name.equals(".") && !name.equals("..");
	}
	
	private void setLicenseExpirationFields(LicenseDto licenseDto, long expiration) {
		// Zero or negative values mean no expiration, and the DTO is left untouched. For an expiry
		// 10 days after today, daysUntilExpiration is 10. Past dates give negative counts.
		if (licenseDto != null && expiration > 0) {
			licenseDto.setLicenseExpiration(new Date(expiration));
			
			BDate licenseExpiration = BDate.make(BAbsTime.make(expiration));
			licenseDto.setDaysUntilExpiration(BDate.today().delta(licenseExpiration));
			}
	}
}
