package com.alleto.boomballons;

import android.graphics.Canvas;
import app.game.Assets;
import app.game.LevelLoader;
import app.game.LevelResultScreen;
import app.game.TouchEvent;
import app.graphics.Sprite;
import achievements.AchievementStore;

public class LevelSelectScreen extends BaseState {

   /**
    * Computed once in the constructor, so it does not change while this screen stays open.
    */
   private final boolean  noLevelsUnlocked;
   
   boolean     touched      = false;
   int         selectedLevel= -1;
   
   public LevelSelectScreen(GameContext context) {
    super(context, true);
    // true when no progress has been recorded yet
    noLevelsUnlocked = (game.achievements.getCount() == 0);
    
   }

   /**
    * Loads and starts a balloon level for the given row.
    *
    * @param sizeType            row index into LevelLoader.levelRanges
    * @param context             shared game context
    * @param levelId             level to load when forceStart is true
    * @param forceStart          if true, load the given level as is; otherwise pick it from the progress
    */
   public static void startLevel(int sizeType, GameContext context, int levelId, boolean forceStart) {
      // Passed to BalloonLevel. It is true only on the non-forced path when nothing has been
      // completed yet.
      boolean  forcedStart;

      if (!forceStart) {
         // The null guards cover only the non-forced path; with forceStart, context is used
         // directly.
         if (context == null) return;

         AchievementStore ps = context.achievements;
         if (ps == null) return;

         if (ps.getCount() == 0) {
            levelId            = 0;
            forcedStart        = true;
         } else {
            // Columns 2 and 3 of the row feed pickLevel; columns 0 and 1 form the label drawn in
            // draw. sizeType must be a valid row index.
            int[][] map        = LevelLoader.levelRanges;
            levelId            = ps.pickLevel(map[sizeType][2], map[sizeType][3]);
            forcedStart        = false;
         }
      } else {
         forcedStart = false;
      }
      byte[][] levelData = LevelLoader.loadLevel(context, levelId);

      // Mode 1 is prepared for every row.
      context.screen.gameThread.prepareBackground(1, true);
      context.board         = new BalloonLevel(context, levelData, sizeType, levelId, forcedStart);
      context.currentState = new LevelResultScreen(context);
   }

   @Override
   protected void onItemClicked(int id) {
      switch (id) {
         case 454:
            game.currentState = new MenuScreen(game);
            break;
         case 455:
            BaseState.markDirty(game);
            break;
         case 456:
            onSoundButton();
            break;
         default:
            // any other id is a row index
            startLevel(id, game, -1, false);
            break;
      }
   }

   // ================================================================

   @Override
   public void update2() {
      // The base update runs before pending work is flushed.
      super.update2();
      super.flushPending();
   }

   @Override
   public void draw(Canvas canvas) {
      // -- derived layout values --
      Sprite[] s      = game.screen.sprites;
      Sprite playSprite = s[31];
      int     btnWidth  = s[10].getWidth();
      // Centre of the left column: one third of the free width plus half a button. For a 480 px
      // screen and 120 px buttons, (480-240)/3+60 = 140, and the right column sits at 340.
      int     colX      = (Assets.screenWidth - btnWidth * 2) / 3 + btnWidth / 2;
      // One heading row plus one row per level entry.
      int     rowCount  = LevelLoader.levelRanges.length + 1;
      int     totalH    = playSprite.getHeight() + game.screen.rowHeight * rowCount;
      // Leftover height is split into rowCount+2 gaps and clamped at 0. With an 800 px screen,
      // adFrameHeight 0, totalH 500 and 5 rows, 300/7 ≈ 42.9 per gap.
      float   spacing   = (Assets.screenHeight - Assets.adFrameHeight - totalH) < 0
                        ? 0
                        : (Assets.screenHeight - Assets.adFrameHeight - totalH) / (float)(rowCount - 1 + 3);

      game.screen.drawBackground(canvas, true, true);
      playSprite.draw(canvas, Assets.screenWidth / 2, game.screen.topOffset);
      
      boolean enabled = !game.currentState.hasHitAreas();
      
      // draw the button list
      int itemStyle     = 0;   // level label style
      int btnTop        = game.screen.topOffset;
      int centerX       = Assets.screenWidth / 2;
      // The first row starts two gaps below the title sprite.
      int y             = (int)(btnTop + playSprite.getHeight() + 2.0f * spacing);
      for (int i = 0; i < rowCount; i++) {
         String label = (i == 0)
                      ? game.activity.getString(R.string.txt_play)
                      : LevelLoader.levelRanges[i - 1][0]
                        + "  X  " + LevelLoader.levelRanges[i - 1][1];
         itemStyle = (i == 0) ? 0 : 6;
         if (i == 0) {
            game.screen.drawLabel(canvas, centerX, y + game.screen.rowHeight / 2,label, itemStyle);
         } else {
            // Odd items go left and even items right. A final odd item has no partner, so it is
            // centred.
            int itemX = (i % 2 == 0) ? Assets.screenWidth - colX : colX;
            if (i == rowCount - 1 && i % 2 != 0) itemX = Assets.screenWidth / 2;
   
            // While no level is completed, every entry after the first is drawn with drawTextPair
            // instead.
            if (noLevelsUnlocked && i > 1) {
               game.screen.drawTextPair(canvas, itemX, y + game.screen.rowHeight / 2, enabled,
                  label, game.screen.touchPending && game.currentState.getHitId(game.screen.touchX, game.screen.touchY) == i - 1, itemStyle,
                  30);
            } else {
               game.screen.drawTextWithOutline(canvas, itemX, y + game.screen.rowHeight / 2, enabled,
            	  label, game.screen.touchPending && game.currentState.getHitId(game.screen.touchX, game.screen.touchY) == i - 1, itemStyle);
            	 
            }
         }

         if (i % 2 == 0) {
            // two items share a row, so move down after every even index
            y = (int)(y + game.screen.rowHeight + spacing);
         }
      }
     
      game.screen.drawTopButtons(canvas, enabled, game.screen.showHud, true, true, true);

   }

   @Override
   public boolean onBack() {
      BaseState.markDirty(game);
      return true;
   }

   @Override
   public boolean onTouchDown(int x, int y, TouchEvent e) {
     super.onTouchDown(x, y, e);
     return false;
   }
}
