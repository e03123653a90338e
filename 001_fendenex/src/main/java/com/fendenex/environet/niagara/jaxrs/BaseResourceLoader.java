package com.fendenex.environet.niagara.jaxrs;

import com.fendenex.environet.EnvironetLogging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.baja.nre.util.SystemFiles;

/**
 * Spins through classes in the environetCore module and dynamically registers those that are RESTful resources
 */
public class BaseResourceLoader {

    /**
     * Loads all base resources in the environetCore jar and registers them with the request router.
     */
    public static void loadAndRegisterBaseResources() {
        // Elapsed time is in milliseconds and truncated by integer division, e.g. 2,500,000 ns is
        // logged as 2ms.
        long start = System.nanoTime();
        List<Class<? extends BaseResource>> baseResources = findBaseResources();
        int resourcesRegistered = 0;
        for(Class<? extends BaseResource> clazz : baseResources) {
            try {
                // Needs an accessible no-argument constructor. A class that fails is logged and
                // skipped, and the rest are still registered.
                RequestRouter.registerResource(clazz.newInstance());
                resourcesRegistered++;
            } catch (Exception e) {
                EnvironetLogging.coreWarning(BaseResourceLoader.class, "Could not register dynamically loaded resource: " + clazz.getName(), e);
            }
        }
        long elapsed = (System.nanoTime() - start)/1000000;
        EnvironetLogging.coreMessage(BaseResourceLoader.class, resourcesRegistered + " dynamically loaded resources registered (" + elapsed + "ms)");
    }

    /**
     * Inspects the environetCore jar and finds resources which extend the BaseResource interface.
     *
     * @return list of classes representing resources
     */
    private static List<Class<? extends BaseResource>> findBaseResources() {
        List<Class<? extends BaseResource>> resources = new ArrayList<>();
        File bajaHome = SystemFiles.getNiagaraHomeDirectory();

        //Find the environetCore jar
        if(new File(bajaHome.getAbsolutePath() + "/modules/environetCore.jar").isFile()) {
            File jar = new File(bajaHome.getAbsolutePath() + "/modules/environetCore.jar");
            JarInputStream inputStream = null;
            try {
                inputStream = new JarInputStream(new FileInputStream(jar));
                JarEntry entry;
                while((entry = inputStream.getNextJarEntry()) != null) {
                    // Every entry, including non-class files, is passed in and filtered there.
                    Class c = getBaseResourceClass(entry.getName());
                    if(c != null) {
                        resources.add(c);
                    }
                }
            } catch(IOException e) {
                EnvironetLogging.coreWarning(BaseResourceLoader.class, "Could not read jar.", e);
            } finally {
                try {
                    if(inputStream != null) {
                        inputStream.close();
                    }
                } catch(IOException e) {
                    EnvironetLogging.coreWarning(BaseResourceLoader.class, "Could not close input stream.", e);
                }
            }
        }
        return resources;
    }

    /**
     * Checks if the jar entry represented by the provided name is a resource (i.e. implements the correct interface and is in the correct package). If so, returns the Class
     * associated with the entry.
     *
     * @param name name of the jar entry to check
     * @return resource class, or null
     */
    private static Class getBaseResourceClass(String name) {
        //inner classes not allowed
        if(name.contains("$")) {
            return null;
        }
        try {
            if(name.endsWith(".class")) {
                // Turns an entry path into a class name, e.g.
                // "com/fendenex/environet/niagara/x/FooResource.class" becomes
                // "com.fendenex.environet.niagara.x.FooResource".
                name = name.replace(".class", "");
                name = name.replace("/", ".");
                name = name.replace("\\", ".");

                // Matches the package text anywhere in the name, not only as a prefix.
                if(!name.contains("com.fendenex.environet.niagara")) {
                    return null;
                }

                // Class.forName initialises the class, so static initialisers run for every
                // matching class, including classes that are not resources.
                Class clazz = Class.forName(name);
                //class must be a subclass of BaseResource and not be BaseResource
                if (BaseResource.class.isAssignableFrom(clazz) && !BaseResource.class.equals(clazz)) {
                    return clazz;
                }
            }
        } catch (Throwable e) {
            //classes that cannot be loaded are skipped
        }
        return null;
    }
}
