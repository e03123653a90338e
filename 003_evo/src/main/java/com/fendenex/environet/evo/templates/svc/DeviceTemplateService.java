/*
 * Manages device templates, each stored as a database row of summary fields plus a JSON file
 * holding a full DeviceDto, kept in FileStore. Creating or importing decodes the base64 JSON and
 * parses it through the shared mapper, with migrators chosen from the template version. It then
 * validates the device, its points, circuits and dashboard before inserting a new row or replacing
 * the same-named one and its file. Updating changes only the row's summary fields after a
 * name-uniqueness check, and deleting removes both the row and the file. Create and update
 * serialize on this instance, and parsing is synchronized because each read swaps the shared
 * mapper's injectable values.
 */
package com.fendenex.environet.evo.templates.svc;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceTemplateDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CircuitPointMapper;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLoggerAspect;
import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.templates.data.HibernateDeviceTemplateDao;
import com.fendenex.environet.evo.templates.data.entity.DeviceTemplateEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UnknownFormatConversionException;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;

import lombok.AllArgsConstructor;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class DeviceTemplateService {

	/**
	 * Each DAO call runs inside a HibernateTransactionManager lambda and is given that
	 * transaction's EntityManager.
	 */
	private final HibernateDeviceTemplateDao hibernateDeviceTemplateDao;
	private final DeviceTemplateJsonMigratorV3 deviceTemplateJsonMigratorV3;
	private final DeviceTemplateJsonMigratorV4 deviceTemplateJsonMigratorV4;
	@Lazy
	private final CircuitService circuitService;
	@Lazy
	private final DashboardService dashboardService;
	@Lazy
	private final DeviceService deviceService;
	@Lazy
	private final PointService pointService;
	@Lazy
	private final AuditLoggerAspect auditLogger;

	/**
 	 * the current template version. Must be incremented whenever the format changes,
 	 * and support should be added for the new format in the migrator classes
	 */
	private static final int CURRENT_TEMPLATE_VERSION = 4;
	/**
	 * Jackson looks up injectable values by this id, so whatever reads the migrator list during
	 * deserialization must use the same string.
	 */
	static final String MIGRATORS_KEY = "migrators";

	/**
	 * One mapper is shared by writing (createSystemTemplateFromDeviceDto) and reading
	 * (getDeviceDtoFromTemplateFile); it is configured once in init and its injectable values are
	 * replaced on every read.
	 */
	private final ObjectMapper jsonTemplateMapper = new ObjectMapper();
	private final SimpleModule module = new SimpleModule();

	@PostConstruct
	public void init() {
		// JAXB annotations on the DTOs are honoured, null fields are left out of written templates
		// and the written JSON is indented.
		jsonTemplateMapper.registerModule(new JaxbAnnotationModule());
		jsonTemplateMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		jsonTemplateMapper.enable(SerializationFeature.INDENT_OUTPUT);

		// allow customization of deserializers
		module.setDeserializerModifier(new BeanDeserializerModifier() {
			@Override
			public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc,
					JsonDeserializer<?> deserializer) {
				// Only the DeviceDto deserializer is wrapped, and the wrapper receives the one
				// Jackson built, so every other type keeps its default deserialization.
				if (beanDesc.getBeanClass() == DeviceDto.class) {
					return new DeviceTemplateDeserializer(deserializer);
				}
				return deserializer;
			}
		});
		// The modifier is set before registration because SimpleModule hands its modifier to the
		// mapper when it is registered; setting it afterwards would have no effect.
		jsonTemplateMapper.registerModule(module);
	}

	/**
	 * Builds the migrators to apply, oldest first, for a template of the given format version:
	 * version 2 gives [V3, V4], version 3 gives [V4], and version 4 or higher gives an empty list.
	 */
	List<DeviceTemplateJsonMigrator> getMigrators(int version) {
		List<DeviceTemplateJsonMigrator> migrators = new ArrayList<>();
		if (version < 3) {
			migrators.add(deviceTemplateJsonMigratorV3);
		}

		if (version < 4) {
			migrators.add(deviceTemplateJsonMigratorV4);
		}

		return migrators;
	}

	public boolean deviceTemplateExists(String deviceTemplateId) {
		return HibernateTransactionManager.executeAndReturn(em -> hibernateDeviceTemplateDao.existsById(deviceTemplateId, em));
	}

	/**
	 * Loads every template in one transaction, converts each row, then filters and pages in memory
	 * through Query.executeQuery; a null list from the DAO is treated as empty.
	 */
	public QueryResult<DeviceTemplateDto> getDeviceTemplates(Query query) {
		List<DeviceTemplateDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
			List<DeviceTemplateDto> deviceTemplateDtos = new ArrayList<>();
			List<DeviceTemplateEntity> deviceTemplateEntities = hibernateDeviceTemplateDao.find(em);

			if (deviceTemplateEntities != null && !deviceTemplateEntities.isEmpty()) {
				for (DeviceTemplateEntity entity : deviceTemplateEntities) {
					DeviceTemplateDto deviceDto = convertToDto(entity);
					deviceTemplateDtos.add(deviceDto);
				}
			}
			return deviceTemplateDtos;
		});

		return Query.executeQuery(query, dtos);
	}

	/**
	 * Returns null when no template has this id.
	 */
	public DeviceTemplateDto getDeviceTemplate(String templateId) {
		return HibernateTransactionManager.executeAndReturn(em -> getDeviceTemplateInTransaction(templateId, em));
	}

	/**
	 * Returns null when no template has this name.
	 */
	public DeviceTemplateDto getDeviceTemplateByName(String templateName) {
		return HibernateTransactionManager.executeAndReturn(em -> getDeviceTemplateByNameInTransaction(templateName, em));
	}

	private DeviceTemplateDto getDeviceTemplateByNameInTransaction(String templateName, EntityManager em) {
		DeviceTemplateDto deviceTemplateDto = null;

		// find device template
		DeviceTemplateEntity deviceTemplateEntity = hibernateDeviceTemplateDao.findByName(templateName, em);

		// convert to dto
		if (deviceTemplateEntity != null) {
			deviceTemplateDto = convertToDto(deviceTemplateEntity);
		}
		return deviceTemplateDto;
	}

	public DeviceTemplateDto getDeviceTemplateInTransaction(String templateId, EntityManager em) {
		DeviceTemplateDto deviceTemplateDto = null;

		// find device template
		DeviceTemplateEntity deviceTemplateEntity = hibernateDeviceTemplateDao.findById(templateId, em);

		// convert to dto
		if (deviceTemplateEntity != null) {
			deviceTemplateDto = convertToDto(deviceTemplateEntity);
		}
		return deviceTemplateDto;
	}

	/**
	 * Each template is created in its own transaction, so one failure is logged and recorded
	 * against its id and name without undoing or stopping the others. numberMatched is the input
	 * size and numberProcessed counts successes; a null or empty list yields an empty result.
	 */
	public BatchResultDto importDeviceTemplates(List<DeviceTemplateDto> deviceTemplateDtos) {
		BatchResultDto batchResultDto = new BatchResultDto();

		if (CollectionUtils.isNotEmpty(deviceTemplateDtos)) {
			batchResultDto.setNumberMatched(deviceTemplateDtos.size());

			for (DeviceTemplateDto deviceTemplateDto : deviceTemplateDtos) {
				try {
					createDeviceTemplate(deviceTemplateDto);
					batchResultDto.increaseNumberProcessed();
				} catch (Exception e) {
					EvoLogger.warning("Could not import template file.", e);
					batchResultDto.addErrorMessage(deviceTemplateDto.getId(), deviceTemplateDto.getName(), e.getLocalizedMessage());
				}
			}
		}

		return batchResultDto;
	}

	public DeviceTemplateDto createDeviceTemplate(DeviceTemplateDto deviceTemplateDto) {
		// Locking the service keeps two concurrent creates with the same name from both finding no
		// existing row and both inserting within this instance.
		synchronized (this) {
			return HibernateTransactionManager.executeAndReturn(em -> {
				// validate
				DeviceDto deviceDto = validateDeviceTemplate(deviceTemplateDto);

				// find existing device template
				DeviceTemplateEntity deviceTemplateEntity = hibernateDeviceTemplateDao.findByName(deviceTemplateDto.getName(), em);

				// set device properties
				setModelNoKpiCircuitsNoAndPoints(deviceDto, deviceTemplateDto);

				// A name with no existing row makes a new template; an existing name is replaced
				// in place, keeping its id.
				if (deviceTemplateEntity == null) {
					// create new
					deviceTemplateEntity = convertToNewEntity(deviceTemplateDto);
					hibernateDeviceTemplateDao.create(deviceTemplateEntity, em);
				} else {
					// store path to the existing template file
					String oldPath = deviceTemplateEntity.getFilePath();

					// save the new template file
					byte[] fileBytes = Base64.decodeBase64(deviceTemplateDto.getTemplateBytesAsBase64());
					String newPath = FileStore.saveDeviceTemplate(deviceTemplateDto.getName(), fileBytes);
					// Copies the stored version onto the incoming dto before
					// convertToExistingEntity compares versions, so a re-import by name is checked
					// against the current row rather than any version the caller sent.
					deviceTemplateDto.setVersion(deviceTemplateEntity.getVersion());

					// update existing
					convertToExistingEntity(deviceTemplateDto, deviceTemplateEntity);

					// update entity's templatePath with the new template path
					deviceTemplateEntity.setFilePath(newPath);
					// The template format version is set here because convertToExistingEntity does
					// not copy it.
					deviceTemplateEntity.setTemplateVersion(deviceTemplateDto.getTemplateVersion());

					hibernateDeviceTemplateDao.update(deviceTemplateEntity, em);

					// delete the replaced template file
					FileStore.deleteFile(oldPath);
				}
				return convertToDto(deviceTemplateEntity);
			});
		}
	}

	/**
	 * Changes only summary fields: convertToExistingEntity copies neither the file path nor the
	 * template version, so the stored template body stays as it was.
	 */
	public DeviceTemplateDto updateDeviceTemplate(DeviceTemplateDto deviceTemplateDto) {
		synchronized (this) {
			HibernateTransactionManager.execute(em -> {
				// validate
				validateDeviceTemplateUpdate(deviceTemplateDto, em);

				// fetch subject
				DeviceTemplateEntity deviceTemplateEntity = hibernateDeviceTemplateDao.findById(deviceTemplateDto.getId(), em);

				// An unknown id is reported as record not found with that id.
				if (deviceTemplateEntity == null) {
					throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, deviceTemplateDto.getId());
				}

				// convert to existing entity
				convertToExistingEntity(deviceTemplateDto, deviceTemplateEntity);

				// update entity
				hibernateDeviceTemplateDao.update(deviceTemplateEntity, em);
			});
		}
		// Re-reads the template in a new transaction after the update so the result reflects what
		// was stored.
		return getDeviceTemplate(deviceTemplateDto.getId());
	}

	/**
	 * An unknown id is ignored; otherwise the row is deleted and then its file removed within the
	 * same transaction lambda.
	 */
	public void deleteDeviceTemplate(final String templateId) {
		HibernateTransactionManager.execute(em -> {
			DeviceTemplateEntity deviceTemplateEntity = hibernateDeviceTemplateDao.findById(templateId, em);
			if (deviceTemplateEntity != null) {
				hibernateDeviceTemplateDao.delete(templateId, em);
				FileStore.deleteFile(deviceTemplateEntity.getFilePath());
			}
		});
	}

	/**
	 * Selects the templates with the same in-memory query as getDeviceTemplates, then deletes each
	 * in its own transaction, counting successes, recording failures and writing one audit entry
	 * per template.
	 */
	public BatchResultDto deleteDeviceTemplates(Query query) {
		BatchResultDto batchResultDto = new BatchResultDto();
		QueryResult<DeviceTemplateDto> queryResult = getDeviceTemplates(query);

		batchResultDto.setNumberMatched(queryResult.getResults().size());

		for (DeviceTemplateDto deviceTemplateDto : queryResult.getResults()) {
			try {
				deleteDeviceTemplate(deviceTemplateDto.getId());
				batchResultDto.increaseNumberProcessed();
				auditLogger.specialCustomAuditLog("deleteDeviceTemplates",
						"The device template with name %s was deleted", Map.of("name",deviceTemplateDto.getName()), AuditLoggerAspect.ApiCallStatus.SUCCESS);
			} catch (Exception ex) {
				batchResultDto.addErrorMessage(String.valueOf(deviceTemplateDto.getId()), deviceTemplateDto.getName(), ex.getMessage());
				auditLogger.specialCustomAuditLog("deleteDeviceTemplates",
						"The deletion of device template with name %s failed", Map.of("name",deviceTemplateDto.getName()), AuditLoggerAspect.ApiCallStatus.FAIL);
			}
		}

		return batchResultDto;
	}

	/**
	 * Parse the supplied deviceDto into the internal json format and create a new
	 * system managed device template
	 */
	public DeviceTemplateDto createSystemTemplateFromDeviceDto(DeviceDto deviceDto) {
		// The template takes its name, description and make from the device, and both model and
		// model number from getModelNumberDisplay.
		DeviceTemplateDto deviceTemplateDto = new DeviceTemplateDto();
		deviceTemplateDto.setName(deviceDto.getName());
		deviceTemplateDto.setDescription(deviceDto.getDescription());
		deviceTemplateDto.setMake(deviceDto.getMake());
		deviceTemplateDto.setModel(deviceDto.getModelNumberDisplay());
		setModelNoKpiCircuitsNoAndPoints(deviceDto, deviceTemplateDto);
		// The network protocol is set only when the device has a network config; otherwise it
		// stays null.
		if (deviceDto.getNetworkConfig() != null) {
			deviceTemplateDto.setNetworkProtocol(deviceDto.getNetworkConfig().getNetworkProtocol());
		}

		// marshal the Device Dto as json bytes
		byte[] fileBytes;
		try {
			fileBytes = jsonTemplateMapper.writeValueAsBytes(deviceDto);
		}
		catch (Exception e) {
			// Any serialization failure is rethrown as UnknownFormatConversionException carrying
			// the original message.
			throw new UnknownFormatConversionException("Error marshalling template file. => " + e.getMessage());
		}
		deviceTemplateDto.setTemplateBytesAsBase64(Base64.encodeBase64String(fileBytes));

		// Marked system managed and stamped with the current format version, so reading it back
		// applies no migrators; createDeviceTemplate then validates it and replaces any template
		// of the same name.
		deviceTemplateDto.setSystemManaged(true);
		deviceTemplateDto.setTemplateVersion(CURRENT_TEMPLATE_VERSION);

		return createDeviceTemplate(deviceTemplateDto);
	}

	// map the device attributes to the ones stored by the device template table
	private void setModelNoKpiCircuitsNoAndPoints(DeviceDto deviceDto, DeviceTemplateDto deviceTemplateDto) {
		// Absent KPIs give null names and missing lists give zero counts; for example, a device
		// with two circuits and no collection gets circuitCount 2 and pointsCount 0.
		deviceTemplateDto.setModelNumber(deviceDto.getModelNumberDisplay());
		deviceTemplateDto.setDeviceKpi1(deviceDto.getKpi1() != null ? deviceDto.getKpi1().getName() : null);
		deviceTemplateDto.setDeviceKpi2(deviceDto.getKpi2() != null ? deviceDto.getKpi2().getName() : null);
		deviceTemplateDto.setDeviceKpi3(deviceDto.getKpi3() != null ? deviceDto.getKpi3().getName() : null);
		deviceTemplateDto.setCircuitCount(deviceDto.getCircuits() != null ? deviceDto.getCircuits().size() : 0);
		deviceTemplateDto.setPointsCount(
				deviceDto.getCollection() != null && deviceDto.getCollection().getOutputPoints() != null ? deviceDto
				.getCollection().getOutputPoints().size() : 0);
	}

	/**
	 * Reads the stored file, parses it with the row's own template version and validates the
	 * result; returns null when the id is unknown. A validation failure is rewrapped with the
	 * template name so the caller knows which template is broken.
	 */
	public DeviceDto getDeviceDtoFromTemplateInTransaction(String templateId, EntityManager em) {
		DeviceDto deviceDtoFromTemplate = null;
		DeviceTemplateEntity deviceTemplateEntity = hibernateDeviceTemplateDao.findById(templateId, em);
		if (deviceTemplateEntity != null) {
			byte[] fileBytes = FileStore.retrieveFileBytes(deviceTemplateEntity.getFilePath());
			deviceDtoFromTemplate = getDeviceDtoFromTemplateFile(fileBytes, deviceTemplateEntity.getTemplateVersion());

			try {
				validateTemplateDevice(deviceDtoFromTemplate);
			}
			catch (InvalidParameterException e) {
				throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_INVALID, e, deviceTemplateEntity.getName());
			}
		}

		return deviceDtoFromTemplate;
	}

	/**
	 * Validate for creation.
	 */
	private DeviceDto validateDeviceTemplate(DeviceTemplateDto deviceTemplateDto) {
		// Each failure uses its own message key: null dto, missing or blank base64, and any decode
		// or parse error, which is wrapped as an invalid format.
		if (deviceTemplateDto == null) {
			throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NULL_DEFINITION);
		}

		DeviceDto deviceDto;

		if (deviceTemplateDto.getTemplateBytesAsBase64() == null || deviceTemplateDto.getTemplateBytesAsBase64()
				.trim().isEmpty()) {
			throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_MISSING_BASE64_FILE);
		}

		try {
			byte[] fileBytes = Base64.decodeBase64(deviceTemplateDto.getTemplateBytesAsBase64());
			// The caller-supplied template version chooses the migrators, so a wrong version can
			// make a valid file fail to parse.
			deviceDto = getDeviceDtoFromTemplateFile(fileBytes, deviceTemplateDto.getTemplateVersion());
		}
		catch (Exception e) {
			throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_INVALID_FORMAT, e);
		}

		// validate template device
		validateTemplateDevice(deviceDto);

		return deviceDto;
	}

	/**
	 * Checks run in order (device, output points, each circuit with its points, then dashboard),
	 * and the first failure stops the rest.
	 */
	private void validateTemplateDevice(DeviceDto deviceDto) {
		// validate device
		deviceService.validateDeviceTemplate(deviceDto);

		// validate device outputpoints
		if (deviceDto.getCollection() != null) {
			validatePoints(deviceDto.getCollection().getOutputPoints());
		}

		// validate circuits
		if (CollectionUtils.isNotEmpty(deviceDto.getCircuits())) {
			for (CircuitDto circuitDto : deviceDto.getCircuits()) {
				try {
					circuitService.validateCircuit(circuitDto);
				}
				catch (InvalidParameterException e) {
					// A circuit failure is rewrapped with the circuit name as context.
					throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID, e, circuitDto.getName());
				}
				// validate circuit points
				CircuitPointMapper circuitPointMapper = new CircuitPointMapper(circuitDto);
				validatePoints(circuitPointMapper.getCircuitPoints());
			}
		}

		// validate widgets
		dashboardService.validateDeviceTemplateDashboard(deviceDto.getDashboard());
	}

	/**
	 * Name and OID sets are local to one call, so duplicates are caught only within a single list;
	 * output points and each circuit's points are checked separately. A null or empty list passes.
	 */
	private void validatePoints(List<PointDto> pointDtos) {
		if (CollectionUtils.isEmpty(pointDtos)) {
			return;
		}
		Set<String> pointOids = new HashSet<>();
		Set<String> pointNames = new HashSet<>();
		for (PointDto pointDto : pointDtos) {
			// A blank name fails before the point service is consulted.
			if (StringUtils.isNullOrBlank(pointDto.getName())) {
				throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_MISSING_POINT_NAME);
			}
			try {
				pointService.validatePoint(pointDto);
			}
			catch (InvalidParameterException e) {
				throw new InvalidParameterException(MessageKeys.POINT_INVALID, e, pointDto.getName());
			}

			// For example, two points both named Temp make the second one fail with a
			// duplicate-name error.
			if (!pointNames.add(pointDto.getName())) {
				throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_DUPLICATE_POINT_NAME, pointDto.getName());
			}

			// OIDs are compared after normalization, so two spellings that normalize to the same
			// OID count as duplicates; points without an SNMP OID skip this check.
			if (pointDto.getSnmpConfig() != null && !StringUtils.isNullOrBlank(pointDto.getSnmpConfig().getOid())) {
				// check for duplicate oids
				String normalizedOid = CommonUtils.normalizeOid(pointDto.getSnmpConfig().getOid());
				if (!pointOids.add(normalizedOid)) {
					throw new InvalidParameterException(MessageKeys.POINT_PROXY_DUPLICATE_OID, normalizedOid);
				}
			}
		}
	}


	/**
	 * Synchronized because setInjectableValues changes the shared mapper; without the lock, two
	 * concurrent reads of different template versions could run with each other's migrator list.
	 * Only IOException is converted here, into UnknownFormatConversionException.
	 */
	synchronized DeviceDto getDeviceDtoFromTemplateFile(byte[] fileBytes, int templateVersion) {
		DeviceDto deviceDtoFromTemplate;
		try {
			InjectableValues injectableValues = new InjectableValues.Std().addValue(MIGRATORS_KEY, getMigrators(templateVersion));
			deviceDtoFromTemplate = jsonTemplateMapper.setInjectableValues(injectableValues)
					.readValue(fileBytes, DeviceDto.class);
		} catch (IOException e) {
			throw new UnknownFormatConversionException("Error unmarshalling template file. => " + e
					.getMessage());
		}
		return deviceDtoFromTemplate;
	}

	/**
	 * Validate for update.
	 */
	private void validateDeviceTemplateUpdate(DeviceTemplateDto deviceTemplateDto, EntityManager em) {
		// The update keeps names unique: if another template already uses this name, for example
		// when renaming template A to template B's name, the ids differ and the update is
		// rejected.
		if (deviceTemplateDto == null) {
			throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NULL_DEFINITION);
		}

		if (StringUtils.isNullOrBlank(deviceTemplateDto.getName())) {
			throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_MISSING_NAME);
		}

		// check if record already exists and if ids match (being updated)
		DeviceTemplateDto deviceTemplateByName = getDeviceTemplateByNameInTransaction(deviceTemplateDto.getName(), em);

		// If the dto has no id but its name is taken, the ids still differ and the update is
		// rejected as already existing.
		if (deviceTemplateByName != null && !deviceTemplateByName
				.getId()
				.equals(deviceTemplateDto.getId())) {
			throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_ALREADY_EXISTS);
		}

	}

	/**
	 * The file is written first and its path stored on the new entity; a null dto yields null and
	 * writes nothing.
	 */
	private DeviceTemplateEntity convertToNewEntity(DeviceTemplateDto deviceTemplateDto) {
		DeviceTemplateEntity deviceTemplateEntity = null;

		if (deviceTemplateDto != null) {

			String filePath = FileStore.saveBase64DeviceTemplate(deviceTemplateDto.getName(), deviceTemplateDto
					.getTemplateBytesAsBase64());

			deviceTemplateEntity = new DeviceTemplateEntity();
			// Shared field copying is reused, including the version check and the updated-fields
			// defaults, before the create-only fields are set.
			convertToExistingEntity(deviceTemplateDto, deviceTemplateEntity);
			deviceTemplateEntity.setTemplateVersion(deviceTemplateDto.getTemplateVersion());
			deviceTemplateEntity.setFilePath(filePath);
			deviceTemplateEntity.setSystemManaged(deviceTemplateDto.getSystemManaged());

			BeanMappingUtils.setDefaultCreatedFields(deviceTemplateEntity);
		}

		return deviceTemplateEntity;
	}

	private void convertToExistingEntity(DeviceTemplateDto deviceTemplateDto,
										 DeviceTemplateEntity deviceTemplateEntity) {
		// The version check runs before any field is touched, so a mismatch leaves the entity
		// unchanged.
		OptimisticLockingHelper.validateVersion(deviceTemplateDto, deviceTemplateEntity);
		BeanMappingUtils.setDefaultUpdatedFields(deviceTemplateEntity);
		deviceTemplateEntity.setName(deviceTemplateDto.getName());
		deviceTemplateEntity.setDescription(deviceTemplateDto.getDescription());
		deviceTemplateEntity.setMake(deviceTemplateDto.getMake());
		deviceTemplateEntity.setModel(deviceTemplateDto.getModel());
		deviceTemplateEntity.setModelNumber(deviceTemplateDto.getModelNumber());
		deviceTemplateEntity.setDeviceKpi1(deviceTemplateDto.getDeviceKpi1());
		deviceTemplateEntity.setDeviceKpi2(deviceTemplateDto.getDeviceKpi2());
		deviceTemplateEntity.setDeviceKpi3(deviceTemplateDto.getDeviceKpi3());
		deviceTemplateEntity.setCircuitCount(deviceTemplateDto.getCircuitCount());
		deviceTemplateEntity.setPointsCount(deviceTemplateDto.getPointsCount());
		deviceTemplateEntity.setNetworkProtocol(deviceTemplateDto.getNetworkProtocol());
	}

	/**
	 * Builds the dto from the row alone: the file path and template bytes are not filled in, and a
	 * null entity gives null.
	 */
	public DeviceTemplateDto convertToDto(DeviceTemplateEntity deviceTemplateEntity) {
		DeviceTemplateDto deviceTemplateDto = null;

		if (deviceTemplateEntity != null) {
			deviceTemplateDto = new DeviceTemplateDto();

			BeanMappingUtils.convertBaseEntityToBaseDto(deviceTemplateEntity, deviceTemplateDto);
			deviceTemplateDto.setName(deviceTemplateEntity.getName());
			deviceTemplateDto.setDescription(deviceTemplateEntity.getDescription());
			deviceTemplateDto.setMake(deviceTemplateEntity.getMake());
			deviceTemplateDto.setModel(deviceTemplateEntity.getModel());
			deviceTemplateDto.setModelNumber(deviceTemplateEntity.getModelNumber());
			deviceTemplateDto.setDeviceKpi1(deviceTemplateEntity.getDeviceKpi1());
			deviceTemplateDto.setDeviceKpi2(deviceTemplateEntity.getDeviceKpi2());
			deviceTemplateDto.setDeviceKpi3(deviceTemplateEntity.getDeviceKpi3());
			deviceTemplateDto.setCircuitCount(deviceTemplateEntity.getCircuitCount());
			deviceTemplateDto.setPointsCount(deviceTemplateEntity.getPointsCount());
			deviceTemplateDto.setTemplateVersion(deviceTemplateEntity.getTemplateVersion());
			deviceTemplateDto.setNetworkProtocol(deviceTemplateEntity.getNetworkProtocol());
			deviceTemplateDto.setSystemManaged(deviceTemplateEntity.getSystemManaged());
		}

		return deviceTemplateDto;
	}
}
