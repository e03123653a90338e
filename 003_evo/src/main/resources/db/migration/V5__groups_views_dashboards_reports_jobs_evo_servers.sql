-- Entities of the groups, views, dashboards, reports, job batch and evo server families:
-- GroupEntity (with its device, rack and tenant links), GroupViewSetEntity, ViewSetEntity,
-- ViewEntity, ViewLegendEntity, ViewComponentEntity, DashboardEntity, DashboardItemContainerEntity,
-- ReportletEntity (with its data definitions, their category ids and entries), ReportEntity (with
-- its schedules and reportlet containers), ArchivedReportEntity, JobBatchEntity, JobEntity, the job
-- details of the backup, validate points and add evo servers jobs, EvoServerEntity,
-- EvoServerSessionEntity and EvoServerCredentialsEntity.
-- Column names are the entity field names; the link columns are those of the @JoinColumn
-- annotations, and "pos" the @OrderColumn ones. Identifiers are the UUID strings of
-- HibernateIdGenerator. As in V3 and V4, links to the tables of other families carry no foreign
-- key constraints; links inside these families carry them where a delete must not leave a row
-- pointing at nothing (a reportlet still in a report cannot be deleted). A dashboard container's
-- reportlet is deleted with the container (HibernateDashboardDao deletes it first), so that link
-- has none.
-- Enums are stored by name (VARCHAR) where the entity says EnumType.STRING; the schedule fields
-- of ScheduleEntity have no such mapping and are stored by ordinal (INT).

-- GroupEntity (BaseEntity columns first). "group" is a reserved word.
CREATE TABLE `group` (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    name VARCHAR(255),
    description VARCHAR(255),
    defaultRootGroup BOOLEAN,
    rootGroupOrder INT,
    contact_id VARCHAR(36),
    location_id VARCHAR(36),
    collection_id VARCHAR(36),
    root_group_id VARCHAR(36),
    parent_group_id VARCHAR(36),
    PRIMARY KEY (id),
    INDEX idx_group_root (root_group_id),
    INDEX idx_group_parent (parent_group_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE group_device (
    group_id VARCHAR(36) NOT NULL,
    device_id VARCHAR(36) NOT NULL,
    PRIMARY KEY (group_id, device_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE group_rack (
    group_id VARCHAR(36) NOT NULL,
    rack_id VARCHAR(36) NOT NULL,
    PRIMARY KEY (group_id, rack_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE group_tenant (
    group_id VARCHAR(36) NOT NULL,
    tenant_id VARCHAR(36) NOT NULL,
    PRIMARY KEY (group_id, tenant_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ViewSetEntity
CREATE TABLE view_set (
    id VARCHAR(36) NOT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- GroupViewSetEntity: one view set per group
CREATE TABLE group_view_set (
    id VARCHAR(36) NOT NULL,
    group_id VARCHAR(36) NOT NULL,
    view_set_id VARCHAR(36) NOT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_group_view_set_group (group_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ViewComponentEntity: a tree; group_id is the component's group, pos its place in the group
CREATE TABLE view_component (
    id VARCHAR(36) NOT NULL,
    componentType VARCHAR(255) NOT NULL,
    group_id VARCHAR(36),
    pos INT,
    displayName VARCHAR(255) NOT NULL,
    x DOUBLE,
    y DOUBLE,
    width DOUBLE,
    height DOUBLE,
    labelText VARCHAR(255),
    labelDisplayType VARCHAR(255),
    labelHAlign VARCHAR(255),
    labelVAlign VARCHAR(255),
    labelHPadding DOUBLE,
    labelVPadding DOUBLE,
    labelTextStyle VARCHAR(255),
    scaleText BOOLEAN,
    bgStyle VARCHAR(255),
    bgOpacity DOUBLE,
    heatmapResolution DOUBLE,
    colorScale VARCHAR(255),
    URL VARCHAR(255),
    hyperlinkTarget VARCHAR(255),
    hyperlinkUrl VARCHAR(2048),
    areaVertices VARCHAR(2048),
    dataRangeMin DOUBLE,
    dataRangeMax DOUBLE,
    dataRangeTimeframe VARCHAR(255),
    dataUserEntryName VARCHAR(255),
    dataUserEntryLabel VARCHAR(255),
    dataCategory VARCHAR(255),
    dataCategoryId VARCHAR(255),
    PRIMARY KEY (id),
    INDEX idx_view_component_group (group_id),
    INDEX idx_view_component_category_id (dataCategoryId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ViewEntity (BaseEntity columns first). "view" is quoted as the code's native query does.
CREATE TABLE `view` (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    view_set_id VARCHAR(36) NOT NULL,
    name VARCHAR(255) NOT NULL,
    defaultView BOOLEAN,
    view_component_id VARCHAR(36) NOT NULL,
    PRIMARY KEY (id),
    INDEX idx_view_view_set (view_set_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ViewLegendEntity
CREATE TABLE view_legend (
    id VARCHAR(36) NOT NULL,
    view_id VARCHAR(36) NOT NULL,
    name VARCHAR(255) NOT NULL,
    category VARCHAR(255),
    entryName VARCHAR(255),
    dataRangeMin DOUBLE,
    dataRangeMax DOUBLE,
    colorScale VARCHAR(255),
    PRIMARY KEY (id),
    INDEX idx_view_legend_view (view_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ReportletEntity (BaseEntity columns first)
CREATE TABLE reportlet (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    chartType VARCHAR(255),
    title VARCHAR(255),
    userGrouping VARCHAR(255),
    minRange DOUBLE NOT NULL DEFAULT 0,
    maxRange DOUBLE NOT NULL DEFAULT 0,
    warningLow DOUBLE NOT NULL DEFAULT 0,
    warningHigh DOUBLE NOT NULL DEFAULT 0,
    errorLow DOUBLE NOT NULL DEFAULT 0,
    errorHigh DOUBLE NOT NULL DEFAULT 0,
    xAxisLabel VARCHAR(255),
    yAxis1Label VARCHAR(255),
    yAxis2Label VARCHAR(255),
    userData MEDIUMTEXT,
    fontFamily VARCHAR(255),
    fontColor VARCHAR(255),
    fontSize INT,
    fontWeight VARCHAR(255),
    fontStyle VARCHAR(255),
    isHorizontal BOOLEAN NOT NULL DEFAULT FALSE,
    groupBy VARCHAR(255),
    sortByField VARCHAR(255),
    sortByMethod VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ReportletEntity.DataDefinition
CREATE TABLE reportlet_data_def (
    id VARCHAR(36) NOT NULL,
    reportlet_id VARCHAR(36) NOT NULL,
    axis VARCHAR(255),
    category VARCHAR(255),
    categorySelectorLocation VARCHAR(255),
    categorySelectorRack VARCHAR(255),
    categorySelectorAsset VARCHAR(255),
    categorySelectorAssetEnclosure VARCHAR(255),
    categorySelectorDevice VARCHAR(255),
    categorySelectorGroup VARCHAR(255),
    categorySelectorCircuit VARCHAR(255),
    categorySelectorTenant VARCHAR(255),
    categorySelectorMaintenance VARCHAR(255),
    categorySelectorAlarm VARCHAR(255),
    categorySelectorPoint VARCHAR(255),
    categorySelectorAlarmTimeFrame VARCHAR(255),
    PRIMARY KEY (id),
    CONSTRAINT fk_reportlet_data_def_reportlet FOREIGN KEY (reportlet_id) REFERENCES reportlet (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ReportletEntity.DataDefinition.categoryIds
CREATE TABLE reportlet_data_def_catid (
    reportlet_data_def_id VARCHAR(36) NOT NULL,
    categoryIds VARCHAR(255),
    INDEX idx_reportlet_data_def_catid (reportlet_data_def_id),
    CONSTRAINT fk_reportlet_data_def_catid_def FOREIGN KEY (reportlet_data_def_id) REFERENCES reportlet_data_def (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ReportletEntity.DataDefinition.Entry
CREATE TABLE reportlet_data_def_entry (
    id VARCHAR(36) NOT NULL,
    reportlet_data_def_id VARCHAR(36) NOT NULL,
    pos INT,
    name VARCHAR(255),
    label VARCHAR(255),
    `function` VARCHAR(255),
    timeframe VARCHAR(255),
    userTimeFrameStart BIGINT NOT NULL DEFAULT 0,
    userTimeFrameEnd BIGINT NOT NULL DEFAULT 0,
    rollUp VARCHAR(255),
    rollUpFunction VARCHAR(255),
    isNotDisplayed BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id),
    CONSTRAINT fk_reportlet_data_def_entry_def FOREIGN KEY (reportlet_data_def_id) REFERENCES reportlet_data_def (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- DashboardEntity (BaseEntity columns first)
CREATE TABLE dashboard (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    device_id VARCHAR(36),
    rack_id VARCHAR(36),
    group_id VARCHAR(36),
    tenant_id VARCHAR(36),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- DashboardItemContainerEntity
CREATE TABLE dashboard_item_container (
    id VARCHAR(36) NOT NULL,
    dashboard_id VARCHAR(36),
    pos INT,
    name VARCHAR(255),
    dashboardItemType VARCHAR(255),
    xLocation INT NOT NULL DEFAULT 0,
    yLocation INT NOT NULL DEFAULT 0,
    height INT NOT NULL DEFAULT 0,
    width INT NOT NULL DEFAULT 0,
    reportlet_id VARCHAR(36),
    PRIMARY KEY (id),
    INDEX idx_dashboard_item_container_dashboard (dashboard_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ReportEntity (BaseEntity columns first); locale as Hibernate stores a Locale (e.g. "en_US")
CREATE TABLE report (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    title VARCHAR(255),
    description VARCHAR(255),
    userGrouping VARCHAR(255),
    autoArchive BOOLEAN NOT NULL DEFAULT FALSE,
    paperSize VARCHAR(255),
    landscape BOOLEAN NOT NULL DEFAULT FALSE,
    locale VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ReportEntity.ReportSchedule (ScheduleEntity columns)
CREATE TABLE report_schedule (
    id VARCHAR(36) NOT NULL,
    report_id VARCHAR(36) NOT NULL,
    scheduleType INT,
    timeOfDay VARCHAR(255),
    dayOfWeek INT,
    dayOfMonth INT NOT NULL DEFAULT 0,
    saveFileLocation VARCHAR(255),
    emailRecipient VARCHAR(255),
    fileFormat INT,
    PRIMARY KEY (id),
    CONSTRAINT fk_report_schedule_report FOREIGN KEY (report_id) REFERENCES report (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ReportletContainerEntity
CREATE TABLE reportlet_container (
    id VARCHAR(36) NOT NULL,
    report_id VARCHAR(36) NOT NULL,
    version INT NOT NULL DEFAULT 0,
    xLocation INT NOT NULL DEFAULT 0,
    yLocation INT NOT NULL DEFAULT 0,
    height INT NOT NULL DEFAULT 0,
    width INT NOT NULL DEFAULT 0,
    pageNumber INT NOT NULL DEFAULT 0,
    reportlet_id VARCHAR(36),
    PRIMARY KEY (id),
    CONSTRAINT fk_reportlet_container_report FOREIGN KEY (report_id) REFERENCES report (id) ON DELETE CASCADE,
    CONSTRAINT fk_reportlet_container_reportlet FOREIGN KEY (reportlet_id) REFERENCES reportlet (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ArchivedReportEntity (BaseEntity columns first)
CREATE TABLE archived_report (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    title VARCHAR(255),
    description VARCHAR(255),
    userGrouping VARCHAR(255),
    originalReportId VARCHAR(36),
    filePath VARCHAR(1024),
    fileType VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- JobBatchEntity (BaseEntity columns first)
CREATE TABLE job_batch (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    batchType VARCHAR(255),
    batchName VARCHAR(255),
    status VARCHAR(255),
    acknowledged BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- JobEntity
CREATE TABLE job (
    id VARCHAR(36) NOT NULL,
    job_batch_id VARCHAR(36) NOT NULL,
    createdBy VARCHAR(255),
    status VARCHAR(255),
    statusTime BIGINT NOT NULL DEFAULT 0,
    message VARCHAR(4096),
    exclusiveGroupName VARCHAR(255),
    locale VARCHAR(255),
    PRIMARY KEY (id),
    CONSTRAINT fk_job_job_batch FOREIGN KEY (job_batch_id) REFERENCES job_batch (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- BackupJobDetailsEntity (JobDetailsEntity columns first)
CREATE TABLE backup_job_details (
    id VARCHAR(36) NOT NULL,
    job_batch_id VARCHAR(36) NOT NULL,
    job_id VARCHAR(36) NOT NULL,
    backupName VARCHAR(255),
    includeHistories BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id),
    INDEX idx_backup_job_details_batch (job_batch_id),
    INDEX idx_backup_job_details_job (job_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ValidatePointsJobDetailsEntity
CREATE TABLE validate_points_job_details (
    id VARCHAR(36) NOT NULL,
    job_batch_id VARCHAR(36) NOT NULL,
    job_id VARCHAR(36) NOT NULL,
    deviceId VARCHAR(36),
    name VARCHAR(255),
    ipAddress VARCHAR(255),
    PRIMARY KEY (id),
    INDEX idx_validate_points_job_details_batch (job_batch_id),
    INDEX idx_validate_points_job_details_job (job_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- AddEvoServersJobDetailsEntity
CREATE TABLE add_evo_servers_job_details (
    id VARCHAR(36) NOT NULL,
    job_batch_id VARCHAR(36) NOT NULL,
    job_id VARCHAR(36) NOT NULL,
    ip VARCHAR(255),
    PRIMARY KEY (id),
    INDEX idx_add_evo_servers_job_details_batch (job_batch_id),
    INDEX idx_add_evo_servers_job_details_job (job_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- EvoServerEntity (BaseEntity columns first)
CREATE TABLE evo_server (
    id VARCHAR(36) NOT NULL,
    createdDateTime BIGINT NOT NULL DEFAULT 0,
    updatedDateTime BIGINT NOT NULL DEFAULT 0,
    createdBy VARCHAR(255),
    lastUpdatedBy VARCHAR(255),
    version INT NOT NULL DEFAULT 0,
    ip VARCHAR(255) NOT NULL,
    systemName VARCHAR(255),
    timeZoneOffset VARCHAR(255),
    enabled BOOLEAN NOT NULL DEFAULT FALSE,
    secureConnectionEnabled BOOLEAN NOT NULL DEFAULT FALSE,
    connectionStatus VARCHAR(255),
    PRIMARY KEY (id),
    UNIQUE KEY uk_evo_server_ip (ip)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- This server itself, which EvoServerService.initializeLocalhostServer looks up by the id
-- EvoServerUtil.LOCALHOST_ID at the address EvoServerUtil.LOCALHOST_IP.
INSERT INTO evo_server (id, ip, enabled) VALUES ('localhost', '127.0.0.1', TRUE);

-- EvoServerSessionEntity: the session id held for an evo server, deleted with the server
CREATE TABLE evo_server_jsession (
    id VARCHAR(36) NOT NULL,
    evoServerId VARCHAR(36),
    jSessionId VARCHAR(255),
    PRIMARY KEY (id),
    CONSTRAINT fk_evo_server_jsession_server FOREIGN KEY (evoServerId) REFERENCES evo_server (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- EvoServerCredentialsEntity: the single row (id 1) that EvoServerService reads and replaces; no
-- credentials are set yet.
CREATE TABLE evo_server_credentials (
    id BIGINT NOT NULL,
    username VARCHAR(255),
    password VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO evo_server_credentials (id) VALUES (1);
