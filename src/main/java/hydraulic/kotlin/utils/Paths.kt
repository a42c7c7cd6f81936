package hydraulic.kotlin.utils

import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

/** The only entry of this directory. */
fun Path.getSingleEntry(): Path =
    listDirectoryEntries().singleOrNull() ?: throw IllegalStateException("Expected exactly one entry in $this")
