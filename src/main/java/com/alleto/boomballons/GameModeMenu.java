/*
 * Shows the game-mode choice screen: two mode buttons side by side, a three-line feature list for
 * the highlighted mode, and a title sprite kept in shared slot 31. The constructor loads sprites,
 * computes button spacing and opens the privacy dialog with this menu as its listener. update then
 * runs any pending activity callback and sets `ready`; until then, draw paints only the
 * background. Picking a mode replaces `game.currentState` with that mode's menu, back schedules an
 * update, and onReady moves to the goodbye screen.
 */
package com.alleto.boomballons;

import android.graphics.Canvas;
import app.game.Assets;
import app.game.StateListener;
import app.game.TouchEvent;
import app.core.AppFlags;
import app.core.Callback;
import app.graphics.Sprite;

public class GameModeMenu extends BaseState implements StateListener {
    private boolean ready = false;

    private String[] sixGameFeatures = new String[] {
            "SIX DIFFERENT GAMES",
            "WITH TIME LIMITS",
            "FOR KIDS AND ADULTS"
    };
    private String[] noTimeFeatures = new String[] {
            "NO TIME LIMITS",
            "PUZZLE GAME",
            "DIFFERENT BOARD SIZES"
    };

    private Sprite classicButton;
    private Sprite puzzleButton;
    private final Sprite buttonFrame;
    private int buttonWidth;
    private int buttonHeight;
    private int buttonGap;

    /**
     * With no touch pending, the highlight alternates on a four-second wall-clock cycle: a
     * remainder of 0 to 1999 ms selects mode 0, and 2000 to 3999 ms selects mode 1. During a touch
     * it follows isSelected instead.
     */
    private boolean isModeHighlighted(int mode) {
        if (!game.screen.touchPending) {
            long elapsed = System.currentTimeMillis() % 4000L;
            return elapsed < 2000L ? mode == 0 : mode == 1;
        }
        return isSelected(mode);
    }

    public GameModeMenu(GameContext game){
        super(game);
        // Slot 31 is rebuilt only when it is empty or was last loaded for a different event.
        // Choosing mode 1 swaps in sprite 14 and sets `titleIcon` to 14, so coming back here
        // reloads sprite 13.
        if (game.titleIcon != 13 || game.screen.sprites[31] == null) {
            game.screen.sprites[31] = Assets.createSprite(13, game.activity);
            game.titleIcon = 13;
        }

        classicButton = Assets.createSprite(11, game.activity);
        puzzleButton = Assets.createSprite(12, game.activity);
        buttonFrame = Assets.createSprite(15, game.activity);

        // Both buttons are laid out using the puzzle sprite's size.
        buttonWidth = puzzleButton.getWidth();
        buttonHeight = puzzleButton.getHeight();

        // Splits the leftover width into three equal gaps: left edge, between the buttons, and
        // right edge. For example, a width of 1080 with buttons 300 wide gives a gap of 160,
        // putting the button centres at 310 and 770.
        buttonGap = (Assets.screenWidth - buttonWidth * 2) / 3;

        PrivacyDialog.showPrivacy(game, game.activity, game.activity.handler,true,true, this);
    }

    @Override
    public void update() {
        AppFlags.inMenu = true;
        game.activity.refreshScreen();

        inputEnabled = false;

        Callback callback = game.activity.pendingCallback;
        if(callback!=null){
            callback.run();
        }

        // Set only after the pending callback has run; draw stays on the background until then.
        ready = true;
    }

    @Override
    protected void onItemClicked(int id){
        switch (id){
            case 0:
                game.state = 0;
                game.screen.musicStarted = true;
                game.currentState = new ClassicMenuScreen(game);
                break;
            case 1:
                game.state = 1;
                game.screen.sprites[31] = Assets.createSprite(14, game.activity);
                game.titleIcon = 14;
                game.screen.musicStarted = true;

                game.initAchievements();
                game.currentState = new PuzzleMenuScreen(game);

                break;
            case 455 :
                onReady();
                break;
            case 456:
                onSoundButton();
                break;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final GameContext game = this.game;
        final GameView ui = game.screen;
        final boolean allowInput = !hasHitAreas();

        int screenH = Assets.screenHeight;
        int selectTxtHeight = ui.sprites[31].getHeight() + buttonFrame.getHeight() + ui.textRenderer.lineHeight * 4;
        int logoHeight = ui.sprites[26].getHeight();
        // The free vertical space left after the logo, title, label and buttons is split six ways.
        // For example, a height of 1920 with a 300 logo and 800 for the rest gives a gap of 136.
        int gap = (screenH - (logoHeight + selectTxtHeight)) / 6;

        ui.drawBackground(canvas, ready, true);
        if(!ready){
            return;
        }

        int centerX = Assets.screenWidth / 2;

        int cursorY = ui.sprites[31].getHeight() / 2;

        // Negative gaps are clamped; otherwise leave room for the header sprite.
        if(gap < 0) {
            gap = 0;
        }else{
            // The header offset depends on the gap compared with a sixteenth of the screen width,
            // for example 67 px on a 1080-wide screen. A gap clamped to zero adds no header offset
            // at all.
            if(gap > Assets.screenWidth /16){
                cursorY += ui.sprites[26].getHeight();
            }else{
                cursorY += ui.sprites[26].getHeight() / 2;
            }
        }

        cursorY  += gap;
        ui.sprites[31].draw(canvas, centerX, cursorY);

        cursorY += ui.sprites[31].getHeight() / 2 + gap;
        cursorY += ui.textRenderer.lineHeight / 2;
        ui.drawLabel(canvas, centerX, cursorY,game.activity.getString(R.string.txt_select_game), 0);

        // Moves the cursor to the buttons' vertical centre, because the button sprites are drawn
        // centred on it.
        cursorY  += ui.textRenderer.lineHeight / 2 + gap + this.buttonHeight / 2;

        int leftButtonX = this.buttonGap + this.buttonWidth / 2;
        int rightButtonX = Assets.screenWidth - this.buttonGap - this.buttonWidth / 2;

        ui.drawSpriteWithHitbox(canvas, leftButtonX, cursorY, allowInput, classicButton, this.buttonFrame, isModeHighlighted(0));
        ui.drawSpriteWithHitbox(canvas, rightButtonX, cursorY, allowInput, puzzleButton, this.buttonFrame, isModeHighlighted(1));

        // The fill pass and the outline pass draw the same lines at the same point. When a touch
        // is pending and neither mode is selected, no feature list is shown.
        if(isModeHighlighted(0)) {
            ui.textRenderer.drawLines(canvas, centerX, cursorY + buttonHeight / 2 + ui.textRenderer.lineHeight / 2, sixGameFeatures, ui.textColors);
            ui.outlineText.drawOutlined(canvas, centerX, cursorY + buttonHeight / 2 + ui.textRenderer.lineHeight / 2, sixGameFeatures);
        }else if(isModeHighlighted(1)) {
            ui.textRenderer.drawLines(canvas, centerX, cursorY + buttonHeight / 2 + ui.textRenderer.lineHeight / 2, noTimeFeatures, ui.textColors);
            ui.outlineText.drawOutlined(canvas, centerX, cursorY + buttonHeight / 2 + ui.textRenderer.lineHeight / 2, noTimeFeatures);
        }

        ui.drawTopButtons(canvas, allowInput, ui.showHud, true, true, false);
    }

    @Override
    public void reset() {
        // Resetting this menu finishes the activity.
        game.activity.finish();
    }

    @Override
    public boolean onBack() {
        // Back is always consumed and handled through the scheduled update.
        scheduleUpdate();
        return true;
    }

    @Override
    protected void onReady() {
        game.currentState = new GoodbyeScreen(game);
    }

    @Override
    public boolean onTouchDown(int xPx, int yPx, TouchEvent event) {
        return false;
    }
}
