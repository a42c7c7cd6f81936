// Stand-in for the machine types of Hydraulic's outside library dev.hydraulic.types.machines, which cannot be had
// here: only what JDK detection calls, parsing machine strings such as "linux.aarch64.gnu", "darwin.x86_64" or
// "macos.aarch64" into an operating system, a CPU and an optional C library.
package dev.hydraulic.types.machines

enum class OperatingSystems(val identifier: String) {
    WINDOWS("windows"),
    macOS("mac"),
    LINUX("linux");
}

data class Machine(val os: OperatingSystems, val cpu: String, val libc: String? = null) {
    override fun toString() = listOfNotNull(os.identifier, cpu, libc).joinToString(".")

    companion object {
        private val osNames = mapOf(
            "windows" to OperatingSystems.WINDOWS, "win" to OperatingSystems.WINDOWS,
            "mac" to OperatingSystems.macOS, "macos" to OperatingSystems.macOS, "darwin" to OperatingSystems.macOS,
            "linux" to OperatingSystems.LINUX,
        )
        private val cpuNames = mapOf("amd64" to "amd64", "x86_64" to "amd64", "x64" to "amd64", "aarch64" to "aarch64", "arm64" to "aarch64")

        /** Parses `os.cpu` or `os.cpu.libc`, with os and CPU in any of their usual spellings. */
        fun parse(spec: String): Machine {
            val parts = spec.lowercase().split('.', '-')
            require(parts.size in 2..3) { "Machine '$spec' is not of the form os.cpu[.libc]" }
            val os = osNames[parts[0]] ?: throw IllegalArgumentException("Unknown operating system in machine '$spec'")
            val cpu = cpuNames[parts[1]] ?: throw IllegalArgumentException("Unknown CPU in machine '$spec'")
            return Machine(os, cpu, parts.getOrNull(2))
        }
    }
}
