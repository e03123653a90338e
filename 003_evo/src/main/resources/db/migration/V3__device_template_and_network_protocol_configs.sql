-- Entities that stand alone: DeviceTemplateEntity, and the protocol settings that a network
-- configuration (NetworkConfigEntity, a later migration) points to by its columns
-- bacnet_network_config_id and modbus_network_config_id. Identifiers are the UUID strings of
-- HibernateIdGenerator.

-- DeviceTemplateEntity (BaseEntity columns first)
CREATE TABLE device_template (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    name VARCHAR(255),
    description VARCHAR(255),
    make VARCHAR(255),
    model VARCHAR(255),
    modelNumber VARCHAR(255),
    deviceKpi1 VARCHAR(255),
    deviceKpi2 VARCHAR(255),
    deviceKpi3 VARCHAR(255),
    circuitCount INT,
    pointsCount INT,
    templateVersion INT NOT NULL DEFAULT 0,
    networkProtocol VARCHAR(255),
    filePath VARCHAR(255),
    systemManaged BOOLEAN,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- BacnetNetworkConfigEntity
CREATE TABLE bacnet_network_config (
    id VARCHAR(36) NOT NULL,
    networkNumber INT,
    objectId INT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ModbusNetworkConfigEntity
CREATE TABLE modbus_network_config (
    id VARCHAR(36) NOT NULL,
    deviceAddress INT,
    pingAddress VARCHAR(255),
    pingAddressDataType VARCHAR(255),
    pingAddressRegType VARCHAR(255),
    floatByteOrder VARCHAR(255),
    longByteOrder VARCHAR(255),
    rxProcessMode VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
