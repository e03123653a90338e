/*
 * Brings the stored schema version up to the running product version by running update scripts in
 * version order. performUpdates reads the schema version through SchemaVersionService, and a value
 * of "0" counts as a fresh install, which is simply stamped with the product version. Otherwise
 * loadUpdateScripts gathers the UpdateScript beans into a map sorted by compareVersionStrings,
 * each script newer than the schema version runs, and its version is stored straight after. Errors
 * are logged, not rethrown.
 */
package com.fendenex.environet.evo.svc;

import com.fendenex.environet.evo.logging.EvoLogger;
import com.fendenex.environet.evo.updateScripts.UpdateScript;

import java.util.Map;
import java.util.TreeMap;

import lombok.RequiredArgsConstructor;

import org.reflections.Reflections;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class UpdateService {

    private final ApplicationContext applicationContext;
    private final SchemaVersionService schemaVersionService;

    /**
     * Stored schema version that marks a fresh install, where no scripts need to run.
     */
    static final String INSTALL_SCHEMA_VERSION = "0";

    public void performUpdates(String currentVersion) {
        int count = 0;
        // A null product version returns before anything is logged or stored.
        if(currentVersion == null) return;
        EvoLogger.info("Product version: " + currentVersion);
        String schemaVersion = getSchemaVersion();
        if(schemaVersion.equals(INSTALL_SCHEMA_VERSION)) {
            updateSchemaVersion(currentVersion);
            EvoLogger.info("Schema version: " + currentVersion);
            return;
        }
        EvoLogger.info("Schema version: " + schemaVersion);
        // This is plain string equality, so "1.0" against "1.0.0" falls through to the loop, which
        // skips every script not above "1.0" and then stamps "1.0.0".
        if(schemaVersion.equals(currentVersion)){
            EvoLogger.info("System is up to date !");
            return;
        }

        String lastVersionApplied = schemaVersion;
        try {
            Map<String, UpdateScript> updateScripts = loadUpdateScripts("com.fendenex.environet.evo.updateScripts");
            for (Map.Entry<String, UpdateScript> updateScriptEntry : updateScripts.entrySet()) {
                String version = updateScriptEntry.getKey();
                UpdateScript updateScript = updateScriptEntry.getValue();

                // Versions compare numerically by segment: with schema "1.2", a script "1.2.0" is
                // skipped as equal and "1.10" runs.
                if(compareVersionStrings(version, schemaVersion) <= 0)
                    continue;

                EvoLogger.info("Performing version " + version + " update.");
                updateScript.runUpdate();
                // Storing the version after each script keeps finished steps recorded if a later
                // script throws.
                updateSchemaVersion(version);
                lastVersionApplied = version;
                count++;
            }
            // Only reached when every script succeeded; it stamps the product version even when no
            // script carries it.
            if(!lastVersionApplied.equals(currentVersion)) {
                updateSchemaVersion(currentVersion);
                lastVersionApplied = currentVersion;
            }
        }
        catch (Exception e){
            EvoLogger.severe("Error performing dynamic updates.", e);
        }
        finally {
            // Runs on success and failure alike, so the log always shows how far the update got.
            EvoLogger.info(count + " dynamic update(s) applied.");
            EvoLogger.info("Schema version is now: " + lastVersionApplied);
        }
    }

    Map<String, UpdateScript> loadUpdateScripts(String packageName) {
        // Keys that compare equal, such as "1.2" and "1.2.0", count as one entry, so they hit the
        // duplicate check below.
        Map<String, UpdateScript> updateScripts = new TreeMap<>(this::compareVersionStrings);
        Reflections reflections = new Reflections(packageName);
        reflections.getSubTypesOf(UpdateScript.class).forEach(updateScriptClass ->{
            try {
                // Scripts must be Spring beans; getBean failures are wrapped like the checks
                // below.
                UpdateScript updateScript = applicationContext.getBean(updateScriptClass);
                if(updateScript.getVersion() == null)
                    throw new Exception("Script version is not set.");
                if(updateScripts.containsKey(updateScript.getVersion()))
                    throw new Exception("Script version is already loaded.");
                updateScripts.put(updateScript.getVersion(), updateScript);
            }
            catch (Exception e){
                // One bad script aborts the whole load, so performUpdates catches it before any
                // script runs.
                throw new RuntimeException("Error loading update script " + updateScriptClass.getName() + ".", e);
            }
        });
        return updateScripts;
    }

    String getSchemaVersion(){
        return schemaVersionService.getSchemaVersion();
    }

    void updateSchemaVersion(String version){
       schemaVersionService.updateSchemaVersion(version);
    }

    /**
     * Splits on dots, pads the shorter version with "0" parts and compares part by part as
     * integers: "2" equals "2.0", and "1.9" is below "1.10". A null version counts as empty, and a
     * non-numeric part throws NumberFormatException.
     */
    private int compareVersionStrings(String version1, String version2){
        String[] version1Array = version1 != null ? version1.split("\\.") : new String[0];
        String[] version2Array = version2 != null ? version2.split("\\.") : new String[0];
        int max = Math.max(version1Array.length, version2Array.length);
        for (int i = 0; i < max; i++) {
            String version1Part = version1Array.length > i ? version1Array[i] : "0";
            String version2Part = version2Array.length > i ? version2Array[i] : "0";
            int result = Integer.compare(Integer.parseInt(version1Part), Integer.parseInt(version2Part));
            if(result != 0)
                return result;
        }
        return 0;
    }
}
