// Stand-in for the device or operator module's default Extension, which this project does not hold.
public class DefaultExtension implements Extension {
}
