package hydraulic.factory.builds

private const val FACTORY_OUTPUT = "factory-output"
