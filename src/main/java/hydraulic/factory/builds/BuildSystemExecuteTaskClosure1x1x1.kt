package hydraulic.factory.builds

internal class BuildSystemExecuteTaskClosure1x1x1(private val pathString: String) : () -> String {
    override fun invoke(): String {
        return "Executing " + pathString
    }
}
