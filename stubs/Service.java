// Stand-in for the device or operator module's Service type, which this project does not hold.
// GameScreen.getService() hands out the DefaultService; nothing calls a member of it.
public interface Service {
}
