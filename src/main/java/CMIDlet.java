import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
  public static CMIDlet   instance;
  public static GameContext gameCanvas;

  public CMIDlet() {
    instance = this;
  }

  /**
   * Reuses the existing canvas when the platform calls startApp again after a pause, so game state
   * survives resuming.
   */
  public final void startApp() {
    if (gameCanvas == null) {
      gameCanvas = new GameContext();
    }
    Display.getDisplay(instance).setCurrent(gameCanvas);
  }

  public final void pauseApp() {
  }

  /**
   * Clears both statics so a later instance cannot reach the torn-down canvas.
   */
  public final void destroyApp(boolean unconditional) {
    GameContext.shutdown();
    instance = null;
    gameCanvas = null;
  }
}
