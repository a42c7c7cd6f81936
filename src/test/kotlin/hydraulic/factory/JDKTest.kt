/*
 * Checks JDK.detect on the running JDK and on hand-made folders: reading the release file, falling
 * back to jmod for the platform, finding a macOS bundle's Contents/Home, and refusing folders that
 * are not JDKs. The assertions expect the running JDK to be on Linux and to have a jmods folder.
 */
package hydraulic.factory

import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.factory.jvm.JDK
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

class JDKTest {
    @TempDir
    lateinit var dir: Path

    private val javaHome = Path.of(System.getProperty("java.home"))

    @Test
    fun `detect reads a JDK's release file`() {
        val jdk = JDK.detect(javaHome)
        assertEquals(Runtime.version().feature(), jdk.javaVersion.feature())
        assertEquals(OperatingSystems.LINUX, jdk.machine.os)
        assertTrue("java.base" in jdk.modulesForLinking)
        assertEquals(javaHome, jdk.pathToGet)
    }

    @Test
    fun `detect asks jmod for the platform when the release file lacks it`() {
        // The release file lacks OS fields, and the expected version is the running JDK's rather
        // than 17, so both come from the linked java.base.jmod.
        dir.resolve("release").writeText("JAVA_VERSION=\"17\"\nMODULES=\"java.base\"\n")
        Files.createSymbolicLink(dir.resolve("jmods").createDirectories().resolve("java.base.jmod"), javaHome.resolve("jmods/java.base.jmod"))
        val jdk = JDK.detect(dir)
        assertEquals(Runtime.version().feature(), jdk.javaVersion.feature())
        assertEquals(OperatingSystems.LINUX, jdk.machine.os)
        assertEquals(listOf("java.base"), jdk.modulesForLinking)
    }

    @Test
    fun `detect finds a macOS bundle's Contents Home`() {
        val home = dir.resolve("jdk.app/Contents/Home").createDirectories()
        home.resolve("release").writeText("JAVA_VERSION=\"21.0.1\"\nMODULES=\"java.base\"\nOS_NAME=\"Darwin\"\nOS_ARCH=\"aarch64\"\n")
        // Detecting the bundle folder gives Contents/Home as path, while pathToGet keeps the
        // bundle folder.
        val jdk = JDK.detect(dir.resolve("jdk.app"))
        assertEquals(OperatingSystems.macOS, jdk.machine.os)
        assertEquals(home, jdk.path)
        assertEquals(dir.resolve("jdk.app"), jdk.pathToGet)
    }

    @Test
    fun `detect refuses a folder that is no JDK`() {
        // An empty folder fails, and so does a release file with neither a jmods folder nor OS
        // fields.
        assertThrows<IllegalArgumentException> { JDK.detect(dir) }
        dir.resolve("release").writeText("JAVA_VERSION=\"17\"\nMODULES=\"java.base\"\n")
        assertThrows<IllegalArgumentException> { JDK.detect(dir) }
    }
}
