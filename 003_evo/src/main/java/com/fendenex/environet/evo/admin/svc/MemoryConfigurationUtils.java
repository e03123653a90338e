package com.fendenex.environet.evo.admin.svc;

import com.fendenex.environet.evo.admin.jaxrs.dto.MemoryConfigurationDto;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * Checks the memory limits asked for (in megabytes) against the machine's physical memory.
 */
public final class MemoryConfigurationUtils {

    /**
     * Upper limit, in percent of the physical memory, for the web app and the station together.
     */
    private static final int MAX_PERCENT_OF_PHYSICAL_MEMORY = 85;

    private MemoryConfigurationUtils() {
    }

    /**
     * True when the web app's and the station's maximum sizes together take no more than 85% of the
     * physical memory.
     */
    public static boolean maxSizesEligible(MemoryConfigurationDto memoryConfiguration) {
        // Widened to long before adding, so two large int sizes cannot overflow: 8192 + 4096 =
        // 12288 MB.
        long requestedMb = (long) memoryConfiguration.getTomcatMaxAllocatedMemory()
                + memoryConfiguration.getNiagaraMaxAllocatedMemory();
        // Compared in whole numbers. On a 16384 MB machine, 12288 * 100 = 1228800 is at most 16384
        // * 85 = 1392640, so the request passes.
        return requestedMb * 100 <= getTotalPhysicalMemoryMb() * MAX_PERCENT_OF_PHYSICAL_MEMORY;
    }

    private static long getTotalPhysicalMemoryMb() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            return ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize() / (1024 * 1024);
        }
        // Without the com.sun bean the total counts as 0, so only a request totalling 0 MB or less
        // passes.
        return 0;
    }
}
