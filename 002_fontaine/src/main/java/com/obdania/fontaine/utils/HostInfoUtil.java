/*
 * Writes diagnostic log lines about the host and the running JVM: operating system, CPU count and
 * load, physical and JVM memory, and the user, locale, charset and time zone settings. Sizes are
 * rendered with FormatUtils.humanReadableSize.
 */
package com.obdania.fontaine.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostInfoUtil {
    private static final Logger log = LoggerFactory.getLogger(HostInfoUtil.class);

    /**
     * Log the OS, JVM, memory and CPU of this host.
     */
    public static void printSystemInfo() {
        Runtime runtime = Runtime.getRuntime();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // getSystemLoadAverage returns a negative value on platforms where no load average is
        // available.
        log.info("#[OS: {} {} ({}), CPUs: {}, load: {}]", os.getName(), os.getVersion(), os.getArch(),
                runtime.availableProcessors(), os.getSystemLoadAverage());
        // Physical memory sizes come only from the com.sun.management extension of the bean, so
        // this line is skipped when the platform bean lacks it.
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) os;
            log.info("#[Physical memory: {} total, {} free]", FormatUtils.humanReadableSize(sunOs.getTotalMemorySize()),
                    FormatUtils.humanReadableSize(sunOs.getFreeMemorySize()));
        }
        log.info("#[JVM: {} {} ({}), home: {}]", System.getProperty("java.vm.name"), System.getProperty("java.version"),
                System.getProperty("java.vendor"), System.getProperty("java.home"));
        // maxMemory is the heap limit the JVM will try to use, totalMemory is the heap currently
        // reserved, and freeMemory is the unused part of that reservation.
        log.info("#[JVM memory: {} max, {} total, {} free]", FormatUtils.humanReadableSize(runtime.maxMemory()),
                FormatUtils.humanReadableSize(runtime.totalMemory()), FormatUtils.humanReadableSize(runtime.freeMemory()));
        log.info("#[User: {}, home: {}, dir: {}, locale: {}, charset: {}, timezone: {}]", System.getProperty("user.name"),
                System.getProperty("user.home"), System.getProperty("user.dir"), Locale.getDefault(),
                Charset.defaultCharset(), TimeZone.getDefault().getID());
    }
}
