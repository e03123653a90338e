-- Entities of the alarm class, contact, location, custom field domain and tenant families:
-- AlarmClassEntity, ContactEntity, LocationEntity, CustomFieldDomainEntity, TenantEntity and its
-- custom field values (TenantEntity.TenantCustomField). Column names are the entity field names;
-- the link columns are those of the @JoinColumn annotations. Identifiers are the UUID strings of
-- HibernateIdGenerator. As in V3, links between tables carry no foreign key constraints.

-- AlarmClassEntity (BaseEntity columns first)
CREATE TABLE alarm_class (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    name VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The two alarm classes the code refers to by fixed id (AlarmClassService.DEFAULT_ALARM_ID and
-- INFO_ALARM_ID, the defaults PointService and DeviceService set on points and device traps).
INSERT INTO alarm_class (id, name) VALUES ('defaultAlarmClass', 'Default Alarm Class');
INSERT INTO alarm_class (id, name) VALUES ('Info Alarm Class', 'Info Alarm Class');

-- ContactEntity
CREATE TABLE contact (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    name VARCHAR(255),
    company VARCHAR(255),
    phone VARCHAR(255),
    email VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- LocationEntity
CREATE TABLE location (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    name VARCHAR(255),
    description VARCHAR(255),
    address VARCHAR(255),
    city VARCHAR(255),
    state VARCHAR(255),
    zip VARCHAR(255),
    contact_id VARCHAR(36),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- CustomFieldDomainEntity
CREATE TABLE custom_field_domain (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    name VARCHAR(255),
    domainType VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- TenantEntity
CREATE TABLE tenant (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    name VARCHAR(255),
    tenantId VARCHAR(255),
    addressLine1 VARCHAR(255),
    addressLine2 VARCHAR(255),
    addressLine3 VARCHAR(255),
    contact_id VARCHAR(36),
    collection_id VARCHAR(36),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- TenantEntity.TenantCustomField (CustomFieldEntity columns; owned through tenant_id)
CREATE TABLE tenant_custom_field (
    id VARCHAR(36) NOT NULL,
    custom_field_domain_id VARCHAR(36),
    value VARCHAR(255),
    tenant_id VARCHAR(36),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
