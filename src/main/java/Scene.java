import javax.microedition.lcdui.Graphics;

/**
 * Common interface implemented by every scene of the game's state machine.
 */
public interface Scene {

    /** Release the resources owned by this scene and drop the instance. */
    void release();

    /** Load resources for this scene. */
    void load();

    /** Per-frame game-logic update. */
    void update();

    /** Per-frame rendering. */
    void paint(Graphics g);

    /** Key press handling. */
    void keyPressed(int keyCode);

    /** Key release handling. */
    void keyReleased(int keyCode);
}
