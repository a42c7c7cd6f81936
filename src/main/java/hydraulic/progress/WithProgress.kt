package hydraulic.progress

import hydraulic.types.progress.Progress
import java.io.FilterInputStream
import java.io.InputStream

/** Reports [message] to this consumer, then runs [block]. */
fun <T> Progress.Consumer.withProgress(message: String, block: () -> T): T {
    accept(ProgressReport(message))
    return block()
}

/** Wraps this stream so that the bytes read so far are reported to [consumer] against the total of [report]. */
fun InputStream.withProgress(consumer: Progress.Consumer, report: Progress): InputStream =
    object : FilterInputStream(this) {
        private var read = 0L

        private fun count(n: Int): Int {
            if (n > 0) {
                read += n
                consumer.accept(ProgressReport(report.message, report.total?.takeIf { it >= 0 }, read))
            }
            return n
        }

        override fun read(): Int = super.read().also { if (it >= 0) count(1) }

        override fun read(b: ByteArray, off: Int, len: Int): Int = count(super.read(b, off, len))
    }
