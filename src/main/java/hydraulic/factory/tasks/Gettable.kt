/*
 * Marks types that expose a single Path through pathToGet.
 */
package hydraulic.factory.tasks

import java.nio.file.Path

interface Gettable {
    val pathToGet: Path
}
