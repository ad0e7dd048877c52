package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; GameCanvas does all of the drawing.
 */
public class CatMID extends MIDlet {
    // La classe gère le cycle de vie MIDlet et délègue l'affichage à GameCanvas
    // 'canvas' contient la surface de rendu principale ; 'instance' pointe vers l'unique runtime
    private GameCanvas canvas = new GameCanvas();
    private static CatMID instance;

    public CatMID() {
        // À la construction, enregistre 'this' comme instance (permet les arrêts statiques via exit())
        super();
        // exit() reaches the MIDlet only through this static, so it needs a constructed instance.
        CatMID.instance = this;
    }

    /**
     * Appelé lorsque le gestionnaire d'applications détruit le runtime.
     *
     * @param unconditional arrêt inconditionnel
     */
    public void destroyApp(boolean unconditional) {
    }

    /**
     * Appelé si le gestionnaire d'applications suspend le runtime.
     */
    public void pauseApp() {
    }

    /**
     * Arrête l'application: délègue à la MIDlet singleton la destruction
     * puis la notification au gestionnaire via notifyDestroyed(), puis nullifie
     * la référence statique.
     */
    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Cleared after notifying, so exit() can run only once per instance.
        instance = null;
    }

    /**
     * Initialise le moteur graphique (si nécessaire) et l'affiche sur l'afficheur
     * MIDP courant.
     * <p>
     * S'assure que l'instance de GameCanvas existe et l'assigne comme
     * élément actif du Display.
     */
    public void startApp() {
        // startApp can run again after a pause; the existing canvas is then reused.
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }
}
