/*
 * Checks the build system's scheduling, failure, availability, cycle and output behaviour with
 * small hand-made tasks. Step tasks take their result from an action, Missing reports itself
 * unavailable, and the other helpers model required, optional and circular dependencies. Each test
 * builds a task graph, runs or inspects it through BuildSystem, and asserts on results, thrown
 * errors or files written under the JUnit temporary folder.
 */
package hydraulic.factory

import hydraulic.factory.builds.BuildContext
import hydraulic.factory.builds.BuildSystem
import hydraulic.factory.builds.CircularDependencyException
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.std.DownloadTask
import hydraulic.shell.Shell
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText

class BuildSystemTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A task whose result is the text its action returns, by default its own name; the vararg
     * tasks become its declared dependencies, so a root Step can read their results once the
     * system has built them.
     */
    class Step(private val name: String, vararg dependencies: BuildTask, private val action: () -> String = { name }) :
        BuildTaskWithResult<String> {
        override val taskDependencies = TaskDependencies(dependencies.toList())
        override val cliName get() = name
        override val taskDisplayName get() = name
        // Stays unset until build runs, so reading it after a failed build throws, which the
        // failure test relies on.
        override lateinit var result: String
        override fun build(shell: Shell) {
            result = action()
        }
    }

    class Missing : BuildTask {
        /**
         * Always unavailable with a fixed reason; the tests expect this reason in errors, queries
         * and the drawn tree.
         */
        override val taskUnavailability get() = BuildTask.Unavailable("not on this machine")
        override fun build(shell: Shell) = error("An unavailable task never builds")
    }

    /**
     * The test expects this plain property to count as a dependency, so the build is refused
     * before build is reached.
     */
    class NeedsMissing(val missing: Missing) : BuildTask {
        override fun build(shell: Shell) = error("A task with an unavailable dependency never builds")
    }

    class WantsMissing : BuildTaskWithResult<String> {
        /**
         * Marked optional, so the test expects the system to set it to null instead of failing,
         * giving the result 'built with null'.
         */
        @OptionalDependency
        var missing: Missing? = Missing()
        override lateinit var result: String
        override fun build(shell: Shell) {
            result = "built with $missing"
        }
    }

    class WantsAnyTask : BuildTask {
        @OptionalDependency
        var wanted: BuildTask? = Missing()
        /**
         * Typed as any task; the check passes only if the system has cleared the optional
         * unavailable dependency.
         */
        override fun build(shell: Shell) = check(wanted == null)
    }

    class Loop : BuildTask {
        /**
         * Two Loops pointing at each other form the cycle that the constructor must refuse.
         */
        var next: BuildTask? = null
        override fun build(shell: Shell) = error("A task in a cycle never builds")
    }

    /**
     * The command line names app/linux and app/mac share the prefix app, which the make test
     * passes to build both; each writes a folder named after its os holding a text file with the
     * os name.
     */
    class Platform(private val os: String, private val base: Path) : BuildTaskWithResult<Path> {
        override val cliName get() = "app/$os"
        override lateinit var result: Path
        override fun build(shell: Shell) {
            result = base.resolve(os).createDirectories().also { it.resolve("$os.txt").writeText(os) }
        }
    }

    @Test
    fun `parallel builds wait for every dependency`() {
        // The slow step sleeps so that, with four parallel slots, root would read an unset result
        // if it started early; 'slow+fast' shows it waited for both dependencies.
        val slow = Step("slow") { Thread.sleep(300); "slow" }
        val fast = Step("fast")
        val root = Step("root", slow, fast) { slow.result + "+" + fast.result }
        val system = BuildSystem(root).apply { parallelism = 4 }
        assertEquals("slow+fast", system.execute(dir))
    }

    @Test
    fun `a failing task stops the build with its message`() {
        val root = Step("root", Step("explode") { throw IllegalStateException("boom") }, Step("other"))
        // The failure arrives wrapped in ExecutionException, whose cause is the TaskFailure naming
        // the task by display name and command line name.
        val e = assertThrows<ExecutionException> { BuildSystem(root).apply { parallelism = 2 }.execute(dir) }
        val failure = e.cause as BuildSystem.TaskFailure
        assertEquals("Task failed: explode (explode)", failure.message)
        assertEquals("boom", failure.cause?.message)
        // Root never ran, so its result is still unset.
        assertThrows<UninitializedPropertyAccessException> { root.result }
    }

    @Test
    fun `unavailable tasks stop what needs them, and optional dependencies on them are dropped`() {
        val e = assertThrows<BuildSystem.TaskUnavailable> { BuildSystem(NeedsMissing(Missing())).execute(dir) }
        // The message names NeedsMissing as 'needs-missing' and carries Missing's reason.
        assertEquals("Requested task 'needs-missing' is unavailable: not on this machine", e.message)

        val wants = WantsMissing()
        val system = BuildSystem(wants)
        // The query finds the optional Missing before execution and exposes its unavailability
        // reason.
        val query = system.queryTasksOfType<Missing>().results.single()
        assertEquals("not on this machine", query.availability?.reason)
        assertTrue("Missing  [not on this machine]" in system.drawDependencyTree().toString())
        // Execute returns the root's result, built after its optional field was cleared.
        assertEquals("built with null", system.execute(dir))
        assertNull(wants.missing)
        // WantsAnyTask is not a BuildTaskWithResult, and execute returns null for it.
        assertNull(BuildSystem(WantsAnyTask()).execute(dir))
    }

    @Test
    fun `a circular dependency is refused`() {
        val a = Loop()
        val b = Loop()
        a.next = b
        b.next = a
        // The cycle is found while constructing the system, before any execute, and reported as
        // the path a, b, back to a.
        val e = assertThrows<CircularDependencyException> { BuildSystem(a) }
        assertEquals(listOf(a, b, a), e.cycle)
    }

    @Test
    fun `make of a shared name prefix builds each task into its own folder`() {
        val base = dir.resolve("built")
        // Overrides the cache folder so the run stays inside the temporary folder, and offers only
        // the two Platform tasks.
        val factory = object : Factory() {
            override val pathToCache: Path get() = dir.resolve("cache")
            override val invokableTasks: Set<BuildTask> = setOf(Platform("linux", base), Platform("mac", base))
        }
        val out = dir.resolve("out")
        // The first element of the captured output is the exit code; 0 means make succeeded.
        assertEquals(0, captureOutput { runFactory(factory, arrayOf("make", "app", "-o", "$out")) }.first)
        // Each task's result lands in an output subfolder named by what follows the shared prefix:
        // linux and mac.
        assertEquals("linux", out.resolve("linux/linux.txt").readText())
        assertEquals("mac", out.resolve("mac/mac.txt").readText())
    }

    @Test
    fun `resolvePath finds the task a path lies in`() {
        // The download task is registered under the name download, so its folder is dir/download.
        TestContext(dir).use { context ->
            val download = DownloadTask(context, URI("http://127.0.0.1/x.txt"))
            context.tasks["download"] = download
            // A path starting with a task name resolves into that task's folder and reports the
            // task and the remaining relative path.
            val inTask = context.resolvePath(null, "download/sub/file.txt")
            assertEquals(BuildContext.ResolutionResult(dir.resolve("download/sub/file.txt"), download, "sub/file.txt"), inTask)
            // From inside download, an ORIGIN/ prefix resolves against dir, while a bare relative
            // path resolves against download's own folder; both give dir/download/a with no task.
            assertEquals(BuildContext.ResolutionResult(dir.resolve("download/a"), null, null), context.resolvePath(download, "ORIGIN/download/a"))
            assertEquals(BuildContext.ResolutionResult(dir.resolve("download/a"), null, null), context.resolvePath(download, "a"))
            // With no requesting task, .. steps out of dir, and the result names no task.
            assertEquals(BuildContext.ResolutionResult(dir.resolveSibling("elsewhere"), null, null), context.resolvePath(null, "../elsewhere"))
        }
    }
}
