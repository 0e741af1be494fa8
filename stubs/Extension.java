// Stand-in for the device or operator module's Extension type, which this project does not hold.
// GameScreen.getExtension() hands out the DefaultExtension; nothing calls a member of it.
public interface Extension {
}
