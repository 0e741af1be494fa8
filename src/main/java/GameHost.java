/**
 * What GameScreen3 asks of the program that hosts it.
 */
public interface GameHost {

    /**
     * Called with the new language index. AppHost then registers the soft-key commands again.
     */
    void setLanguage(int index);
}
