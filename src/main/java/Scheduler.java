/**
 * Frame clock of the screen flow: switched on by screen 36, stopped when the game loses focus,
 * and advanced once per frame while it runs.
 */
public class Scheduler {

    private static Scheduler instance;

    public boolean active;
    private int frames;

    public static Scheduler getInstance() {
        if (instance == null) {
            instance = new Scheduler();
        }
        return instance;
    }

    public static void tick() {
        Scheduler s = getInstance();
        if (s.active) {
            // Counts only while active. pause stops the count but keeps it.
            s.frames++;
        }
    }

    public void pause() {
        active = false;
    }
}
