/*
 * Turns a tap on the play menu into the start of a game mode. handleTap stores the hit id and
 * raises a flag, and the next update2 passes that id to navigate, which replaces context.board and
 * context.currentState. The tap is deferred rather than acted on in the touch handler, so the
 * state change happens inside the update step. navigate is static and takes the context as a
 * parameter. When navigate does not recognise the id, update2 falls back to onBack, which marks
 * the state dirty.
 */
package com.alleto.boomballons;

import android.graphics.Canvas;
import app.game.TouchEvent;

public class PlayMenuScreen extends BaseState {

   /**
    * Set by handleTap and cleared by update2 before navigating, so each accepted tap is dispatched
    * at most once.
    */
   boolean pendingSelection = false;
   /**
    * Hit id of the last accepted tap; -1 until the first tap.
    */
   int     selectedItem     = -1;

   public PlayMenuScreen(GameContext context) {
    super(context, true);
   }

   // ================================================================
   // Shared dispatch: applies the navigation decision for a given
   // menu selection and returns true if it was handled here.
   // ================================================================

   /**
    * Transitions to the next state for the given menu entry.
    *
    * @param levelId           index of the chosen menu entry
    * @param context           shared game context
    * @param startFromScratch  not used here
    * @param tapSound          when true, the introductory screens may be shown first
    * @return                  true if handled, false if caller should call onBack()
    */
   public static boolean navigate(int levelId, GameContext context, boolean startFromScratch, boolean tapSound) {
      // Entries 0 to 3 select levels 0, 1, 4 and 5, and entry 4 selects level 3. prepareBackground
      // always gets the same number as setLevel and runs before the new board is built. For
      // entries 0 to 3, the intro pair (BoardGameScreen with BalloonLevelScreen) is used only when
      // tapSound is true and currentLevel, read after setLevel, has no entries. Otherwise the
      // mode's own board and state are used. Entry 0 keeps BoardGameScreen as the board in both
      // branches, and only the state differs.
      switch (levelId) {
         case 1:
            context.setLevel(1);
            if (!tapSound || context.currentLevel.hasEntries()) {
               context.screen.gameThread.prepareBackground(1, true);
               context.board         = new ChainBurstMode(context);
               context.currentState = new ClassicGameScreen(context);
            } else {
               context.screen.gameThread.prepareBackground(1, true);
               context.board         = new BoardGameScreen(context);
               context.currentState = new BalloonLevelScreen(context);
            }
            break;
         case 2:
            context.setLevel(4);
            if (!tapSound || context.currentLevel.hasEntries()) {
                context.screen.gameThread.prepareBackground(4, true);
                context.board         = new BalloonSurvivalLevel(context);
                context.currentState = new ClassicGameScreen(context);
            } else {
                context.screen.gameThread.prepareBackground(4, true);
                context.board         = new BoardGameScreen(context);
                context.currentState = new BalloonLevelScreen(context);
            }
            break;
         case 3:
            context.setLevel(5);
            if (!tapSound || context.currentLevel.hasEntries()) {
               context.screen.gameThread.prepareBackground(5, true);
               context.board         = new TimeAttackGameScreen(context);
               context.currentState = new ClassicGameScreen(context);
            } else {
               context.screen.gameThread.prepareBackground(5, true);
               context.board         = new BoardGameScreen(context);
               context.currentState = new BalloonLevelScreen(context);
            }
            break;
         case 4:
            context.setLevel(3);
            // Unlike the other entries, this one decides by the integer preference read here
            // rather than by currentLevel. A value of zero or less, with tapSound true, shows the
            // intro pair; otherwise it uses ClearCheckMode with DifficultyGameMode.
            if (tapSound && context.prefs.getInt("liczba_gier") <= 0) {
               context.screen.gameThread.prepareBackground(3, true);
               context.board         = new BoardGameScreen(context);
               context.currentState = new BalloonLevelScreen(context);
            } else {
               context.screen.gameThread.prepareBackground(3, true);
               context.board         = new ClearCheckMode(context);
               context.currentState = new DifficultyGameMode(context);
            }
            break;
            case 0:
                context.setLevel(0);
                if (!tapSound || context.currentLevel.hasEntries()) {
                    context.screen.gameThread.prepareBackground(0, true);
                    context.board = new BoardGameScreen(context);
                    context.currentState = new ClassicGameScreen(context);
                } else {
                    context.screen.gameThread.prepareBackground(0, true);
                    context.board = new BoardGameScreen(context);
                    context.currentState = new BalloonLevelScreen(context);
                }
                break;
         // Ids 454 to 456 are the top buttons, handled the same way as in
         // LevelSelectScreen.onItemClicked.
         case 454:
            context.currentState = new MenuScreen(context);
            break;
         case 455:
            BaseState.markDirty(context);
            break;
         case 456:
            context.currentState.onSoundButton();
            break;
         // Any other id, such as the initial -1, reports not handled so the caller can fall back.
         default:
            return false;
      }
      return true;
   }

   // ================================================================

   @Override
   public void draw(Canvas canvas) {
      GameView ui = game.screen;
      ui.drawLevelMenu(canvas, R.string.txt_play, 0, 0, ui.sprites[31], true);
   }

   @Override
   public boolean handleTap(int x, int y) {
      // While input is disabled, the tap is rejected and no selection is queued.
      if (!inputEnabled) return false;
      // Only records the hit; navigation waits for update2.
      selectedItem = super.getHitId(x, y);
      pendingSelection = true;
      return true;
   }

   @Override
   public boolean onBack() {
      BaseState.markDirty(game);
      return true;
   }

   @Override
   public void update2() {
      // Base-state pending work is flushed before any navigation can replace currentState.
      super.flushPending();
      if (pendingSelection) {
         pendingSelection = false;
         // startFromScratch receives inputEnabled, which navigate ignores. tapSound is always true
         // from here, so the intro screens can appear. An unhandled id falls back to onBack.
         if (!navigate(selectedItem, game, inputEnabled, true)) {
            onBack();
         }
      }
   }

   @Override
   public boolean onTouchDown(int x, int y, TouchEvent e) {      
      // Returns false after the base handling; selection goes through handleTap instead.
      super.onTouchDown(x, y, e);
      return false;
   }
}
