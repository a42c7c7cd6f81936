/*
 * Builds the log message naming the folder where the disk cache was opened.
 */
package hydraulic.factory.builds

internal class BuildSystemApplicationDiskCacheClosure(private val app: BuildSystemApplication) : () -> String {
    override fun invoke(): String {
        return "Opened the disk cache at " + app.pathToCache
    }
}
