package unnamed;

import javax.microedition.b.e;

import app.App;

/**
 * The game's view: the level and score above the board, with the tutorial box on it. The right
 * soft key saves the settings and ends the game.
 */
public final class GameView extends Drawable {
    public static int boardX, boardY;
    private boolean finished;

    public GameView() {
    }

    public GameView(char ch) {
    }

    public boolean isFinished() {
        return finished;
    }

    public void onShow() {
        App.loadTutorial(0);
        if (App.musicOn)
            App.playMusic("/music.mid", App.volume);
    }

    public void update() {
        App.frame++;
    }

    public void paint(e g) {
        if (!App.layoutDone)
            App.computeLayout();
        App.drawArea(g, 1, 1);
        g.a(0);
        g.c(0, 0, App.screenW, App.screenH);
        App.drawArea(g, 2, 2);
        App.fontLarge.drawString(g, App.texts[0] + " " + App.level, App.halfViewW, 16, 1);
        App.fontSmall.drawString(g, App.texts[1] + " " + App.score, App.halfViewW, 40, 1);
        App.drawArea(g, 3, 3);
        g.a(0x206040);
        g.c(0, 0, 210, 210);
        App.drawTutorial(g);
    }

    public void onEvent(int key) {
        if (App.tutorialOpen) {
            App.closeTutorial();
        } else if (key == -7) {
            App.saveSettings();
            finished = true;
        }
    }
}
