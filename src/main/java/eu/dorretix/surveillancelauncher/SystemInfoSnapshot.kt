/*
 * Holds one reading of device, CPU, memory, storage and network details as text, with the network
 * kind held as an enum.
 */
package eu.dorretix.surveillancelauncher

/**
 * Identity fields, core count and network type are non-null; every other value may be null and
 * needs handling by readers.
 */
internal data class SystemInfoSnapshot(
    val deviceName: String,
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val cpuChip: String?,
    val cpuArchitecture: String?,
    val cpuCores: String,
    val cpuMaxFrequency: String?,
    val cpuMinFrequency: String?,
    val cpuCurrentFrequency: String?,
    val cpuUsage: String?,
    val memoryTotal: String?,
    val memoryReported: String?,
    val memoryAvailable: String?,
    val memoryUsed: String?,
    val storageTotal: String?,
    val storageUsed: String?,
    val storageFree: String?,
    val networkType: SystemNetworkType,
    val ipAddress: String?,
    val linkSpeed: String?,
    val networkUsage: String?
)
