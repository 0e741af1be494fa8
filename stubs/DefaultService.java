// Stand-in for the device or operator module's default Service, which this project does not hold.
public class DefaultService implements Service {
}
