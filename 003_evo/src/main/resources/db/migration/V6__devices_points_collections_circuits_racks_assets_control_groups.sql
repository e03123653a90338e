-- Entities of the device, point, collection, circuit, rack, rack feed, asset and control group
-- families: DeviceEntity, NetworkConfigEntity, SnmpNetworkConfigEntity,
-- ModbusDevicePollConfigEntity, CollectionEntity (with its input point links and
-- CollectionEntity.CollectionTag), PointEntity, CircuitEntity, RackFeedEntity, RackEntity (with
-- RackEntity.RackCustomField), AssetEntity (with AssetEntity.AssetCustomField) and
-- ControlGroupEntity (with its member links). Column names are the entity field names; the link
-- columns are those of the @JoinColumn and @JoinTable annotations. Identifiers are the UUID
-- strings of HibernateIdGenerator. As in V3 and V4, links between tables carry no foreign key
-- constraints, except that a link row of a join table to a point, asset or rack goes when that
-- point, asset or rack is deleted (ON DELETE CASCADE), so that no collection or control group is
-- left referring to a row that is gone.

-- NetworkConfigEntity (the protocol settings are in snmp_network_config, modbus_network_config
-- and bacnet_network_config)
CREATE TABLE network_config (
    id VARCHAR(36) NOT NULL,
    networkProtocol VARCHAR(255),
    macAddress VARCHAR(255),
    ipAddress VARCHAR(255),
    port INT,
    secureConnectionEnabled BOOLEAN NOT NULL DEFAULT FALSE,
    alarm_class_id VARCHAR(36),
    pollEnabled BOOLEAN,
    pollFrequency BIGINT,
    retryCount INT,
    responseTimeout BIGINT,
    snmp_network_config_id VARCHAR(36),
    modbus_network_config_id VARCHAR(36),
    bacnet_network_config_id VARCHAR(36),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SnmpNetworkConfigEntity
CREATE TABLE snmp_network_config (
    id VARCHAR(36) NOT NULL,
    version VARCHAR(255),
    transport VARCHAR(255),
    pingOids VARCHAR(2048),
    mibFile VARCHAR(255),
    communityString VARCHAR(255),
    v3UserName VARCHAR(255),
    v3AuthProtocol VARCHAR(255),
    v3AuthPassword VARCHAR(255),
    v3PrivacyProtocol VARCHAR(255),
    v3PrivacyPassword VARCHAR(255),
    trapsEnabled BOOLEAN,
    forcePollOnTrap BOOLEAN,
    trap_alarm_class_id VARCHAR(36),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ModbusDevicePollConfigEntity (owned by a network config through network_config_id)
CREATE TABLE modbus_device_poll_config (
    id VARCHAR(36) NOT NULL,
    name VARCHAR(255),
    enabled BOOLEAN,
    startAddressType VARCHAR(255),
    startAddressValue VARCHAR(255),
    pollConfigDataType VARCHAR(255),
    consecutivePointsToPoll INT,
    readGroupSize INT,
    readStatusErrorCode INT,
    readStatusErrorDescription VARCHAR(255),
    network_config_id VARCHAR(36),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- CollectionEntity (BaseEntity columns only; its owner refers to it)
CREATE TABLE collection (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;


-- CollectionEntity.CollectionTag (owned through collection_id)
CREATE TABLE collection_tag (
    id VARCHAR(36) NOT NULL,
    tagType VARCHAR(255),
    tag VARCHAR(255),
    point_id VARCHAR(36),
    collection_id VARCHAR(36) NOT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PointEntity
CREATE TABLE point (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    name VARCHAR(255) NOT NULL,
    gddId VARCHAR(255),
    enabled BOOLEAN,
    type VARCHAR(255),
    electricalProperty VARCHAR(255),
    writable BOOLEAN,
    units VARCHAR(255),
    collection_id VARCHAR(36) NOT NULL,
    confidence VARCHAR(255),
    pointPrecision INT,
    enumValues TEXT,
    propagateErrors BOOLEAN,
    alarmEnabled BOOLEAN,
    alarmLowEnabled BOOLEAN,
    alarmHighEnabled BOOLEAN,
    alarmValues TEXT,
    alarmLowLimit VARCHAR(255),
    alarmHighLimit VARCHAR(255),
    alarm_class_id VARCHAR(36),
    alarmTimeDelay BIGINT,
    alarmDeadband DOUBLE,
    alarmMessage TEXT,
    alarmNormalMessage TEXT,
    alarmInstructions TEXT,
    warningEnabled BOOLEAN,
    warningLowEnabled BOOLEAN,
    warningHighEnabled BOOLEAN,
    warningValues TEXT,
    warningLowLimit VARCHAR(255),
    warningHighLimit VARCHAR(255),
    warning_class_id VARCHAR(36),
    warningTimeDelay BIGINT,
    warningDeadband DOUBLE,
    warningMessage TEXT,
    warningNormalMessage TEXT,
    warningInstructions TEXT,
    historyEnabled BOOLEAN,
    historyForceInterval BIGINT,
    historyChangeTolerance VARCHAR(255),
    historyRecordCapacity INT,
    unlimitedRecordCapacity BOOLEAN,
    normalRangeMax VARCHAR(255),
    normalRangeMin VARCHAR(255),
    outOfNormalLimit BIGINT,
    valueSource VARCHAR(255),
    valueConversion VARCHAR(255),
    valueOffset DOUBLE,
    valueScale DOUBLE,
    derivedFormula TEXT,
    snmpOid VARCHAR(255),
    snmpDataType VARCHAR(255),
    dataAddressValue VARCHAR(255),
    dataAddressType VARCHAR(255),
    regStatusNrType VARCHAR(255),
    modbusDataType VARCHAR(255),
    beginningBit INT,
    numberOfBits INT,
    bitNumber INT,
    objectType VARCHAR(255),
    objectInstanceNumber INT,
    propertyId VARCHAR(255),
    PRIMARY KEY (id),
    KEY point_collection (collection_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- CollectionEntity.inputPoints
CREATE TABLE collection_input_point (
    collection_id VARCHAR(36) NOT NULL,
    point_id VARCHAR(36) NOT NULL,
    CONSTRAINT collection_input_point_point FOREIGN KEY (point_id) REFERENCES point (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- DeviceEntity
CREATE TABLE device (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    name VARCHAR(255),
    enabled BOOLEAN,
    deviceType VARCHAR(255),
    location_id VARCHAR(36),
    contact_id VARCHAR(36),
    network_config_id VARCHAR(36),
    collection_id VARCHAR(36),
    device_template_id VARCHAR(36),
    description VARCHAR(255),
    locationDetail VARCHAR(255),
    modelNumber VARCHAR(255),
    serialNumber VARCHAR(255),
    dateOfInstallation BIGINT,
    dateOfManufacture BIGINT,
    url VARCHAR(2048),
    enclosurePhase VARCHAR(255),
    enclosurePositions INT,
    enclosureColumns INT,
    enclosureLayout TEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- RackFeedEntity
CREATE TABLE rack_feed (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    name VARCHAR(255) NOT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- CircuitEntity
CREATE TABLE circuit (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    name VARCHAR(255) NOT NULL,
    collection_id VARCHAR(36),
    phase VARCHAR(255),
    isInput BOOLEAN NOT NULL DEFAULT FALSE,
    circuitType VARCHAR(255),
    position INT NOT NULL DEFAULT 0,
    device_id VARCHAR(36),
    rack_id VARCHAR(36),
    rack_feed_id VARCHAR(36),
    tenant_id VARCHAR(36),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- RackEntity
CREATE TABLE rack (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    name VARCHAR(255) NOT NULL,
    collection_id VARCHAR(36),
    description VARCHAR(255),
    make VARCHAR(255),
    model VARCHAR(255),
    serialNumber VARCHAR(255),
    assetTag VARCHAR(255),
    location_id VARCHAR(36),
    contact_id VARCHAR(36),
    locationDetail VARCHAR(255),
    rackUnitsFront INT NOT NULL DEFAULT 0,
    rackUnitsRear INT NOT NULL DEFAULT 0,
    height DOUBLE NOT NULL DEFAULT 0,
    width DOUBLE NOT NULL DEFAULT 0,
    depth DOUBLE NOT NULL DEFAULT 0,
    weight DOUBLE NOT NULL DEFAULT 0,
    weightCapacity DOUBLE NOT NULL DEFAULT 0,
    totalKwCapacity DOUBLE NOT NULL DEFAULT 0,
    installDate BIGINT NOT NULL DEFAULT 0,
    owner_id VARCHAR(36),
    notes VARCHAR(2048),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- RackEntity.RackCustomField (CustomFieldEntity columns; owned through rack_id)
CREATE TABLE rack_custom_field (
    id VARCHAR(36) NOT NULL,
    custom_field_domain_id VARCHAR(36),
    value VARCHAR(255),
    rack_id VARCHAR(36),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- AssetEntity
CREATE TABLE asset (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    name VARCHAR(255) NOT NULL,
    assetType VARCHAR(255),
    make VARCHAR(255),
    model VARCHAR(255),
    serialNumber VARCHAR(255),
    assetTag VARCHAR(255),
    contact_id VARCHAR(36),
    rack_id VARCHAR(36),
    enclosure_id VARCHAR(36),
    slots INT NOT NULL DEFAULT 0,
    enclosureSlot INT NOT NULL DEFAULT 0,
    position INT NOT NULL DEFAULT 0,
    orientation VARCHAR(255),
    uHeight INT NOT NULL DEFAULT 0,
    depth DOUBLE NOT NULL DEFAULT 0,
    weight DOUBLE NOT NULL DEFAULT 0,
    deRatingPercentage DOUBLE NOT NULL DEFAULT 0,
    facePlatePower DOUBLE NOT NULL DEFAULT 0,
    powerSource VARCHAR(255),
    installDate BIGINT NOT NULL DEFAULT 0,
    warrantyExpiration BIGINT NOT NULL DEFAULT 0,
    status VARCHAR(255),
    notes VARCHAR(2048),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- AssetEntity.AssetCustomField (CustomFieldEntity columns; owned through asset_id)
CREATE TABLE asset_custom_field (
    id VARCHAR(36) NOT NULL,
    custom_field_domain_id VARCHAR(36),
    value VARCHAR(255),
    asset_id VARCHAR(36),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ControlGroupEntity
CREATE TABLE control_group (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(2048),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ControlGroupEntity.points, .assets and .racks
CREATE TABLE control_group_point (
    control_group_id VARCHAR(36) NOT NULL,
    point_id VARCHAR(36) NOT NULL,
    CONSTRAINT control_group_point_point FOREIGN KEY (point_id) REFERENCES point (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE control_group_asset (
    control_group_id VARCHAR(36) NOT NULL,
    asset_id VARCHAR(36) NOT NULL,
    CONSTRAINT control_group_asset_asset FOREIGN KEY (asset_id) REFERENCES asset (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE control_group_rack (
    control_group_id VARCHAR(36) NOT NULL,
    rack_id VARCHAR(36) NOT NULL,
    CONSTRAINT control_group_rack_rack FOREIGN KEY (rack_id) REFERENCES rack (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
