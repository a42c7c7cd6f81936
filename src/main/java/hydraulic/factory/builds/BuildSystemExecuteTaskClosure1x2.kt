package hydraulic.factory.builds

internal class BuildSystemExecuteTaskClosure1x2(private val pathString: String) : () -> String {
    override fun invoke(): String {
        return "Done: " + pathString
    }
}
