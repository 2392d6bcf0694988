/*
 * Collects a snapshot of device, CPU, memory, storage and network details and turns the raw values
 * into display strings. read() fills a SystemInfoSnapshot from build properties, per-core sysfs
 * frequency files and the active network. It then chains withMemory and withStorage, which use
 * copy to fill the memory and storage fields and return the snapshot unchanged when their source
 * fails. CPU usage and network throughput are rates, so the instance keeps the previous sample's
 * counters in its fields. The first call returns null for both, and each later call measures over
 * the time since the call before it.
 */
package eu.dorretix.surveillancelauncher

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.text.format.Formatter
import java.io.File
import java.net.Inet4Address
import java.util.Locale

class SystemInfoReader(private val context: Context) {
    /**
     * -1 means no baseline yet; real counters and timestamps are not negative, so each rate
     * calculation checks for >= 0 before it computes a delta.
     */
    private var previousCpuTotal = -1L
    private var previousCpuIdle = -1L
    private var previousProcessCpuMillis = -1L
    private var previousSampleMillis = -1L
    private var previousNetworkBytes = -1L
    private var previousNetworkMillis = -1L

    internal fun read(): SystemInfoSnapshot {

        // Clamping to at least 1 means core 0 is always probed and keeps the per-core division in
        // the process-time fallback away from zero.
        val cores = Runtime.getRuntime()
            .availableProcessors()
            .coerceAtLeast(1)
        // Each triple holds max, min and current values in kHz, each null if unreadable. Max is
        // taken over maxima and min over minima, skipping unreadable cores, and current values are
        // averaged: 1200000 and 1800000 give 1500000, shown as "1500 MHz".
        val frequencies = (0 until cores).map { readCpuFrequencies(it) }
        val maxFrequency = frequencies.mapNotNull { it.first }.maxOrNull()
        val minFrequency = frequencies.mapNotNull { it.second }.minOrNull()
        val currentFrequencies = frequencies.mapNotNull { it.third }
        val avgFrequency = if (currentFrequencies.isEmpty()) null
        else (currentFrequencies.average().toLong())

        val network = readNetwork()

        // The device name falls back to Build.MODEL when the global setting is null or blank.
        // Memory and storage start null and are filled by the chained extensions.
        return SystemInfoSnapshot(
            deviceName = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
                ?.takeIf { it.isNotBlank() }
                ?: Build.MODEL,
            manufacturer = Build.MANUFACTURER.replaceFirstChar { it.titlecase(Locale.getDefault()) },
            model = Build.MODEL,
            androidVersion = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            cpuChip = readCpuChip(),
            cpuArchitecture = Build.SUPPORTED_ABIS?.firstOrNull(),
            cpuCores = cores.toString(),
            cpuMaxFrequency = maxFrequency?.let { formatMhz(it) },
            cpuMinFrequency = minFrequency?.let { formatMhz(it) },
            cpuCurrentFrequency = avgFrequency?.let { formatMhz(it) },
            cpuUsage = readCpuUsagePercent(cores)?.let { "${it.toInt()} %" },
            networkType = network.type,
            ipAddress = network.ipAddress,
            linkSpeed = network.linkSpeedMbps?.let { "$it Mbit/s" },
            networkUsage = network.usage,
            memoryTotal = null,
            memoryReported = null,
            memoryAvailable = null,
            memoryUsed = null,
            storageTotal = null,
            storageUsed = null,
            storageFree = null
        ).withMemory().withStorage()

    }

    /**
     * Returns the snapshot untouched if there is no ActivityManager or totalMem is not positive,
     * which also guards the percentage division. Available memory is clamped into the physical
     * total from physicalRamBytes, so used memory is never negative. Example: 4 GiB physical and 1
     * GiB available give 3 GiB used, shown as 75 %. The reported figure is filled only when it
     * exceeds the physical figure.
     */
    private fun SystemInfoSnapshot.withMemory(): SystemInfoSnapshot {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return this
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        if (memoryInfo.totalMem <= 0L) return this

        val physicalRamBytes = physicalRamBytes(memoryInfo.totalMem)
        val availableBytes = memoryInfo.availMem.coerceIn(0L, physicalRamBytes)
        val usedBytes = physicalRamBytes - availableBytes

        return copy(
            memoryTotal = formatBytes(physicalRamBytes),
            memoryReported = formatBytes(memoryInfo.totalMem).takeIf { physicalRamBytes < memoryInfo.totalMem },
            memoryAvailable = formatBytes(availableBytes),
            memoryUsed = "${formatBytes(usedBytes)} (${(usedBytes.toDouble() / physicalRamBytes * 100.0).toInt()} %)"
        )
    }

    /**
     * Measures the data partition. Any Throwable leaves the three storage fields null, and a zero
     * total gives 0 % instead of a division.
     */
    private fun SystemInfoSnapshot.withStorage(): SystemInfoSnapshot {
        return try {
            val stat = StatFs(Environment.getDataDirectory().path)
            val totalBytes = stat.totalBytes
            val availableBytes = stat.availableBytes
            val usedBytes = (totalBytes - availableBytes).coerceAtLeast(0L)
            val usedPercent = if (totalBytes > 0L) {
                (usedBytes.toDouble() / totalBytes * 100.0).toInt()
            } else 0

            copy(
                storageTotal = formatBytes(totalBytes),
                storageUsed = "${formatBytes(usedBytes)} ($usedPercent %)",
                storageFree = formatBytes(availableBytes)
            )
        } catch (e: Throwable) {
            this
        }
    }

    private fun formatBytes(bytes: Long): String = Formatter.formatFileSize(context, bytes)

    /**
     * Integer division truncates, so 1804800 kHz becomes "1804 MHz".
     */
    private fun formatMhz(khz: Long): String = "${khz / 1000} MHz"

    /**
     * On API 31 and later, the SoC manufacturer and model are joined after blank or "unknown"
     * parts are dropped. If nothing remains, or on older APIs, Build.HARDWARE is used under the
     * same filter, and the result may be null.
     */
    private fun readCpuChip(): String? {
        val socName = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            listOf(android.os.Build.SOC_MANUFACTURER, android.os.Build.SOC_MODEL)
                .filter { it.isNotBlank() && it != "unknown" }
                .joinToString(" ")
                .takeIf { it.isNotBlank() }
        } else {
            null
        }

        return socName ?: Build.HARDWARE.takeIf { it.isNotBlank() && it != "unknown" }
    }

    private fun readCpuFrequencies(core: Int): Triple<Long?, Long?, Long?> {
        val base = "/sys/devices/system/cpu/cpu$core/cpufreq"
        return Triple(
            readLong("$base/cpuinfo_max_freq"),
            readLong("$base/cpuinfo_min_freq"),
            readLong("$base/scaling_cur_freq")
        )
    }

    /**
     * A missing file, a read error, non-numeric text or a value of zero or less all give null, so
     * callers treat them the same way.
     */
    private fun readLong(path: String): Long? = runCatching {
        File(path).readText().trim().toLongOrNull()?.takeIf { it > 0L }
    }.getOrNull()

    private fun readCpuUsagePercent(cores: Int): Double? {
        // Загрузка всех ядер по строке "cpu " из /proc/stat.
        val procStatCpuLine = runCatching {
            File("/proc/stat").useLines { lines -> lines.firstOrNull { it.startsWith("cpu ") } }
        }.getOrNull()
        // Splits the aggregate line and drops the "cpu" label. In the /proc/stat layout, field 3
        // is idle and field 4 is iowait, and both count as idle.
        val procStatFields = procStatCpuLine
            ?.trim()
            ?.split(Regex("\\s+"))
            ?.drop(1)
            ?.mapNotNull { it.toLongOrNull() }
        if (procStatFields != null && procStatFields.size >= 4) {
            val idle = procStatFields[3] + (procStatFields.getOrNull(4) ?: 0L)
            val total = procStatFields.sum()
            val previousTotal = previousCpuTotal
            // Usage is the busy share of the jiffies since the last call. Example: total 1000 to
            // 1200 and idle 800 to 850 give (200 - 50) / 200 = 75 %. The baseline is stored even
            // when null is returned, so the next call can compute a delta.
            val value = if (previousTotal >= 0L && total > previousTotal) {
                val totalDelta = total - previousTotal
                val idleDelta = idle - previousCpuIdle
                ((totalDelta - idleDelta).toDouble() / totalDelta * 100.0).coerceIn(0.0, 100.0)
            } else null
            previousCpuTotal = total
            previousCpuIdle = idle
            return value
        }

        // Запасной вариант: показывает загрузку только процесса лаунчера.
        val processCpuMillis = android.os.Process.getElapsedCpuTime()
        val nowMillis = SystemClock.elapsedRealtime()
        val previousCpu = previousProcessCpuMillis
        val previousTime = previousSampleMillis
        val value = if (previousCpu >= 0L && nowMillis > previousTime) {
            ((processCpuMillis - previousCpu).toDouble() / (nowMillis - previousTime) / cores * 100.0)
                .coerceIn(0.0, 100.0)
        } else null
        previousProcessCpuMillis = processCpuMillis
        previousSampleMillis = nowMillis
        return value
    }

    /**
     * Ethernet is tested before Wi-Fi, so a network with both transports reports ETHERNET. The IP
     * is the first IPv4 link address, null if there is none.
     */
    private fun readNetwork(): NetworkState {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val network = cm?.activeNetwork
        val caps = network?.let { cm?.getNetworkCapabilities(it) }
        val type = when {
            caps == null -> SystemNetworkType.NONE
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> SystemNetworkType.ETHERNET
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> SystemNetworkType.WIFI
            else -> SystemNetworkType.OTHER
        }
        val linkProperties = network?.let { cm?.getLinkProperties(it) }
        val ipAddress = linkProperties
            ?.linkAddresses
            ?.firstNotNullOfOrNull { linkAddress -> linkAddress.address as? Inet4Address }
            ?.hostAddress
        // Wi-Fi speed comes from WifiManager. Ethernet speed comes from the interface's sysfs
        // speed file, read in Mbit/s.
        var linkSpeed = when (type) {
            SystemNetworkType.WIFI -> readWifiLinkSpeedMbps()
            SystemNetworkType.ETHERNET -> linkProperties
                ?.interfaceName
                ?.let { readLong("/sys/class/net/$it/speed") }
                ?.toInt()
            else -> null
        }
        // The estimated bandwidth is used only when no direct link speed was found, and it is kept
        // only when a network exists and the value is positive.
        if (linkSpeed == null) {
        val estimatedBandwidth = readEstimatedAvailableBandwidthMbps(context)
        linkSpeed = estimatedBandwidth?.toInt()?.takeIf {
            type != SystemNetworkType.NONE && it > 0
        }
    }
        val usageMbps = readNetworkUsageMbps()
        // Load is throughput over link speed. 25.0 Mbit/s on a 100 Mbit/s link gives "25.0 Mbit/s
        // (25 %)". Without a positive link speed, only the rate is shown.
        val usage = usageMbps?.let {
            val bandwidth = linkSpeed?.takeIf { value -> value > 0 }
            val load = bandwidth?.let { value -> (it / value * 100.0).coerceIn(0.0, 100.0) }
            String.format(Locale.getDefault(), "%.1f Mbit/s", it) +
                if (load != null) String.format(Locale.getDefault(), " (%.0f %%)", load) else ""
        }
        return NetworkState(type, ipAddress, linkSpeed, usage)
    }

    private fun readWifiLinkSpeedMbps(): Int? {
        val wm = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        // Exceptions become null, and speeds of zero or less are dropped.
        return runCatching {
            @Suppress("DEPRECATION")
            wm.connectionInfo?.linkSpeed
        }.getOrNull()?.takeIf { it > 0 }
    }

    /**
     * Uses combined receive and transmit byte counters across all interfaces. 2,500,000 bytes over
     * 2000 ms is 20,000,000 bits in 2 s, which is 10 Mbit/s in decimal megabits. A counter that
     * went down returns null but still sets the new baseline.
     */
    private fun readNetworkUsageMbps(): Double? {
        val totalRxBytes = TrafficStats.getTotalRxBytes()
        val totalTxBytes = TrafficStats.getTotalTxBytes()
        if (totalRxBytes == TrafficStats.UNSUPPORTED.toLong() || totalTxBytes == TrafficStats.UNSUPPORTED.toLong()) return null
        val totalBytes = totalRxBytes + totalTxBytes
        val nowMillis = SystemClock.elapsedRealtime()
        val previousBytes = previousNetworkBytes
        val previousTime = previousNetworkMillis
        val passedMillis = nowMillis - previousTime
        val speedMbps = if (previousBytes >= 0L && totalBytes >= previousBytes && passedMillis > 0L) {
            ((totalBytes - previousBytes) * 8.0) / (passedMillis / 1000.0) / 1_000_000.0
        } else null
        previousNetworkBytes = totalBytes
        previousNetworkMillis = nowMillis
        return speedMbps
    }

    /**
     * Carries the network results from readNetwork back to read, which formats the link speed and
     * copies the rest into the snapshot.
     */
    private class NetworkState(
        val type: SystemNetworkType,
        val ipAddress: String?,
        val linkSpeedMbps: Int?,
        val usage: String?
    )
}
