/*
 * Models a JDK on disk and builds one from an installation directory. detect finds the directory
 * holding the release file, which is either the given path or its macOS Contents/Home. It reads
 * version and platform through JDKReleaseFile, and runs jmod describe on java.base.jmod when that
 * file lacks an OS name or architecture. The returned object reports that directory as its path,
 * while pathToGet gives the .app root on macOS and otherwise the path passed to detect.
 */
package hydraulic.factory.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.Path
import kotlin.io.path.exists
import kotlin.io.path.isReadable
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.nameWithoutExtension
import kotlin.jvm.JvmStatic

/**
 * Information about/access to a java development kit.
 */
interface JDK : Gettable {
    /** Path to the java installation */
    val path: Path?

    /** If this jdk appears to have an .app structure (macOS), returns the path to the .app structure */
    fun getBundleRoot(): Path? {
        // Without a path this gives null; on macOS a path ending in Contents/Home maps two levels
        // up, so /Lib/Foo.jdk/Contents/Home gives /Lib/Foo.jdk.
        val p = this.path ?:return null
        return  if (machine.os == OperatingSystems.macOS) {
            val contentsHome = Paths.get("Contents", "Home")
            if (p.endsWith(contentsHome))
                p.resolve("..").resolve("..").normalize()
            else null
        } else null
    }

    /* Java version */
    val javaVersion: Runtime.Version

    /* JDK implementor */
    val implementor: String?

    /* JDK implementor's version */
    val implementorVersion: String?

    /* List of all modules that can be used when jlinking */
    val modulesForLinking: List<String>

    /* Source repository */
    val source: String?

    /** Platform for this jdk */
    val machine: Machine

    companion object {
        /**
         * Attempts to create a [JDK] representation from the given [Path].
         */
        @JvmStatic
        fun detect(path: Path): JDK {
            val releasePath = Path("release")
            // Mac os jvm packages do not have the release file at the root of their structure
            val explicitReleaseFile = path.resolve(releasePath)
            val includesRelease = explicitReleaseFile.isReadable()
            // A root release file wins; Contents/Home is tried only when it is missing, and
            // neither being readable throws.
            val jdkDirectory = when {
                includesRelease -> path
                !path.resolve("Contents").resolve("Home").resolve(releasePath).isReadable() ->
                    throw IllegalArgumentException("No JDK found because the file '$releasePath' wasn't located.")
                else -> path.resolve("Contents").resolve("Home")

            }

            // Still null here if the file has no JAVA_VERSION line, which sends detection down the
            // jmods branch.
            val releaseFileData = JDKReleaseFile.parseJDK(jdkDirectory)
            val jmods = jdkDirectory.resolve("jmods")

            // The machine string joins name, arch and any libc other than default, lower-cased:
            // Linux, x86_64 and musl give linux.x86_64.musl.
            val (version, detectedMachine) = if (releaseFileData != null && releaseFileData.osArch != null && releaseFileData.osName != null) {
                releaseFileData.javaVersion to Machine.parse(
                    (releaseFileData.osName + "." +
                            releaseFileData.osArch + (releaseFileData.libc?.takeIf { it != "default" }?.let { ".$it" } ?: ""))
                            .lowercase()
                )
            } else {
                if (!jmods.exists()) throw IllegalArgumentException(
                    "Attempt to find a JDK in $jdkDirectory failed, " +
                            "release file does not contain os name/arch and jmods not present."
                )
                // Argument and state errors, including require and single finding a repeated line,
                // pass through unchanged; others, such as a missing line or a failed command,
                // become an IllegalArgumentException.
                try {
                    val baseJMod = jmods.resolve("java.base.jmod")
                    require(baseJMod.exists()){
                        "$baseJMod does not exist, bad JDK build\n" +
                                "require(baseJMod.exists()) { \"\$baseJMod does not exist, bad JDK build\" }\n" +
                                "        |        |\n" +
                                "        |        ${baseJMod.exists()}\n" +
                                "        $baseJMod"
                    }

                    val desc = Shell.at(Path.of(".")).use { sh ->
                        sh.invoke<List<String>>("jmod describe '$baseJMod'")
                    }
                    val java = desc.single { it.startsWith("java.base@") }
                    val version = Runtime.Version.parse(java.split('@')[1])
                    // The platform field such as linux-x64 splits on '-' into os and arch, giving
                    // linux.x64; the version is the text after '@' in the java.base line.
                    val (os, arch) = desc.single { it.startsWith("platform ") }.split(' ')[1]
                            .split('-')
                    val machine = Machine.parse("$os.$arch".lowercase())

                    version to machine
                } catch (e: IllegalArgumentException){
                    throw e
                } catch (e: IllegalStateException) {
                    throw e
                } catch (e: Exception) {
                    throw IllegalArgumentException("Directory does not seem to contain readable jmods", e)
                }
            }

            // Module names are the jmod file names without extension, so an installation with no
            // jmods directory reports none.
            val modules =
                if (jmods.exists()) jmods.listDirectoryEntries("*.jmod").map { it.nameWithoutExtension } else emptyList()

            // Captured because the object's own path property would shadow the caller's path
            // inside it.
            val givenPath  = path
            return object : JDK {
                override val path = jdkDirectory
                override val javaVersion: Runtime.Version = version
                override val implementor = releaseFileData?.implementor
                override val implementorVersion = releaseFileData?.implementorVersion
                override val modulesForLinking = modules
                override val source = releaseFileData?.source
                override val machine = detectedMachine

                override val pathToGet: Path get() = getBundleRoot() ?: givenPath

                override fun toString(): String {
                    return buildString {
                        append("JDK $javaVersion for $machine")
                        if (implementor != null) {
                            appendLine()
                            appendLine("Distribution: $implementor $implementorVersion")
                        }
                    }
                }
            }
        }
    }
}
