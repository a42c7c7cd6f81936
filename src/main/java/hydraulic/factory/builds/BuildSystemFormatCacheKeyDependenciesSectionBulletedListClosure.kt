/*
 * Formats one pair as a "key: value" line, so ("os", "linux") gives "os: linux".
 */
package hydraulic.factory.builds

internal object BuildSystemFormatCacheKeyDependenciesSectionBulletedListClosure : (Pair<String, String>) -> String {
    override fun invoke(item: Pair<String, String>): String {
        return "${item.first}: ${item.second}"
    }
}
