-- PersistenceListener baselines the schema (at Flyway's default baseline version 1) before it
-- migrates, so the migrations start at version 2.

-- SchemaVersionEntity: the version UpdateService last brought the data to; '0' is a fresh install,
-- which UpdateService stamps with the product version without running update scripts.
CREATE TABLE schema_version (
    id BIGINT NOT NULL,
    version VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO schema_version (id, version) VALUES (1, '0');

-- ConfigurationEntity: the single row of system settings (id 1). The admin password is not set yet,
-- so the first configuration update is the initial setup; units are shown as stored (NONE).
CREATE TABLE configuration (
    id BIGINT NOT NULL,
    systemName VARCHAR(255),
    isAdminPasswordSet BOOLEAN NOT NULL DEFAULT FALSE,
    isSchedulerEnabled BOOLEAN NOT NULL DEFAULT FALSE,
    schedulerThreadCount INT NOT NULL DEFAULT 0,
    schedulerShutdownTimeout INT NOT NULL DEFAULT 0,
    niagaraServersRetrieve VARCHAR(255),
    niagaraServersUpdate VARCHAR(255),
    niagaraAdminUserName VARCHAR(255),
    niagaraAdminPassword VARCHAR(255),
    isJobManagerEnabled BOOLEAN NOT NULL DEFAULT FALSE,
    jobManagerThreadCount INT NOT NULL DEFAULT 0,
    jobManagerShutdownTimeout INT NOT NULL DEFAULT 0,
    unitConversion VARCHAR(255),
    tomcatMaxAllocatedMemory INT NOT NULL DEFAULT 0,
    niagaraMaxAllocatedMemory INT NOT NULL DEFAULT 0,
    serverAuditLogEnabled BOOLEAN NOT NULL DEFAULT FALSE,
    multiServerEnabled BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO configuration (id, isSchedulerEnabled, schedulerThreadCount, schedulerShutdownTimeout,
                           isJobManagerEnabled, jobManagerThreadCount, jobManagerShutdownTimeout, unitConversion)
VALUES (1, TRUE, 2, 30, TRUE, 2, 30, 'NONE');
