package com.fendenex.environet.evo.templates.svc;

import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.stereotype.Component;

/**
 * Brings the JSON of a device template file written before template version 4 up to version 4
 * (DeviceTemplateService runs it for files whose stored version is below 4).
 *
 * No template file of an older version, nor any record of what changed in version 4, is kept in
 * this repository, so there is no field to move yet and the tree is returned as it is. The helpers
 * of DeviceTemplateJsonMigrator (moveNode, setNodeAtPath, removeNodeAtPath) are the place for
 * such moves once the older layout is known.
 */
@Component
public class DeviceTemplateJsonMigratorV4 extends DeviceTemplateJsonMigrator {

    @Override
    JsonNode migrateJson(JsonNode json) {
        return json;
    }
}
