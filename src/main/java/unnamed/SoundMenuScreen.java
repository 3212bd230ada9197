/*
 * Shows a full-screen prompt about turning music on, with a label in each bottom corner. One of
 * two key codes opens ChapterScene with false and the other with true; other keys do nothing.
 * There are no loading steps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SoundMenuScreen extends ProgressScene {

    private Display canvas;
    private int w;
    private int h;

    public SoundMenuScreen() {
        canvas = Display.getInstance();
        w = canvas.width;
        h = canvas.height;
    }

    public final int getLoadStepCount() {
        return 0;
    }

    public final boolean loadStep(int step) {
        return true;
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, w, h);
        graphics.setColor(16777215);
        graphics.setFont(GameConfig.defaultFont);
        // The prompt sits just above the centre line, and the two labels are anchored to the
        // bottom-left and bottom-right corners.
        graphics.drawString("开启音乐", w >> 1, h >> 1,
                Graphics.HCENTER | Graphics.BOTTOM);
        graphics.setFont(GameConfig.defaultFont);
        graphics.drawString("开", 0, h, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("关", w, h, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public final void update() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public final void onKeyPressed(int key) {
        switch (key) {
            case 131072:
                canvas.setScene(new ChapterScene(false));
                return;
            case 262144:
                canvas.setScene(new ChapterScene(true));
                return;
            default:
        }
    }

    public final void onShow() {
        // Resumes the shared Display when shown and pauses it when hidden.
        canvas.resume();
    }

    public final void onHide() {
        canvas.pause();
    }
}
