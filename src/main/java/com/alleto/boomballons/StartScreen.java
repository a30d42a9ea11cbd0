/*
 * Shows the start screen: the background, logo sprite 31 centred across and one logo height plus
 * rowGap down, and the top buttons. It switches to GameModeMenu once more than 2000 ms have
 * passed, or on any tap whose hit id is not 456. Both exits go through openModeMenu, which sets
 * the view's musicStarted flag before replacing game.currentState.
 */
package com.alleto.boomballons;

import android.graphics.Canvas;
import app.game.Assets;
import app.game.TouchEvent;

public class StartScreen extends BaseState{

    int frame = 0;
    double[] fadeLevels;

    public StartScreen(GameContext game){
        super(game);
        fadeLevels = new double[30];
        for(int i=0;i<fadeLevels.length;i++){
            // Values fall evenly to 0: with 30 entries, index 0 holds 0.2 - 0.2/30 ≈ 0.193 and
            // index 29 holds 0.
            fadeLevels[i] = 0.2 - (i + 1) * 0.2 / fadeLevels.length;
        }
    }

    private void openModeMenu(){
        game.screen.musicStarted = true;
        game.currentState = new GameModeMenu(game);
    }

    @Override
    public void update2(){
        if(frame < fadeLevels.length-1){
            frame++;
        }
        if(getElapsedTime() > 2000){
            openModeMenu();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final GameView ui = game.screen;

        ui.drawBackground(canvas, false, true);

        int logoX = Assets.screenWidth / 2;
        int logoY = ui.sprites[31].getHeight() + ui.rowGap;
        ui.sprites[31].draw(canvas, logoX, logoY);

        final boolean allowInput = !hasHitAreas();
        ui.drawTopButtons(canvas, allowInput, ui.showHud, true, false, false);
    }

    @Override
    public boolean handleTap(int xPx, int yPx) {
        int id = this.getHitId(xPx, yPx);
        if (id == 456) {
            this.onSoundButton();
        } else {
            this.openModeMenu();
        }
        return true;
    }

    @Override
    public boolean onTouchDown(int xPx, int yPx, TouchEvent event) {
        return false;
    }

}
