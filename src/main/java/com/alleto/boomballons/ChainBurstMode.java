/*
 * A timed board mode in which the player presses a balloon and drags across balloons of the same
 * type, then the marked chain is burst and scored. onTap records the press and its cell, and
 * onRelease samples the drag path and calls showPlain on matching cells that touch a visible cell.
 * isLevelComplete runs once per frame: it advances the timers, calls resolveTurn when
 * releasePending is set, removes burst balloons two at a time, refills the top row and checks for
 * remaining moves. resolveTurn counts visible cells as the chain, bursts them through
 * popActiveBlocks and applyBonus, and adds points scaled by the double and triple bonus timers.
 */
package com.alleto.boomballons;

import app.game.Assets;
import app.game.BackgroundBalloon;
import app.game.FloatingScore;
import app.game.TouchEvent;
import app.util.Random;

public class ChainBurstMode extends BalloonBoard {
   /**
    * Set by onTap and cleared by resolveTurn; while it is set, every frame calls resetStreak.
    */
   private boolean touchActive;
   /**
    * Screen position where the last drag segment ended, in raw touch coordinates; onTap seeds it
    * and onRelease interpolates from it.
    */
   float lastX;
   float lastY;
   /**
    * Type of the pressed balloon, or -1 when the press missed the board, so the drag matches no
    * balloon of a non-negative type.
    */
   private int selectedColor;
   /**
    * selectedRow and selectedCol hold the first and second index from findTileAt and are always
    * used as cells[selectedRow][selectedCol].
    */
   private int selectedRow;
   private int selectedCol;

   public ChainBurstMode(GameContext context) {
      super(context, 1, null);
      this.touchActive = false;
      this.lastX = 0.0F;
      this.lastY = 0.0F;
   }

   // chain length needed for a bonus: grows from 5 to 7 as the score rises
   private int getMinChainSize() {
      // Integer division makes this step up every 1024 points, e.g. score 0 gives 7 - 2 = 5, score
      // 1500 gives 7 - 1 = 6, and 2048 or more gives 7.
      return this.score < 3072 ? 7 - (2 - this.score / 1024) : 7;
   }

   /**
    * Counts visible cells on the whole board, which resolveTurn uses as the chain length.
    */
   private int countActive() {
      int total = 0;

      for (int col = 0; col < this.columns; col++) {
         for (int row = 0; row < this.rows; row++) {
            if (this.cells[col][row] != null && this.cells[col][row].visible) {
               total++;
            }
         }
      }

      return total;
   }

   // checks the eight surrounding cells
   private boolean hasActiveNeighbor(int row, int col) {
      for (int dr = row - 1; dr <= row + 1; dr++) {
         for (int dc = col - 1; dc <= col + 1; dc++) {
            // The first index is bounded by columns and the second by rows, matching the
            // cells[col][row] layout; the centre cell itself is skipped.
            if ((dr != row || dc != col) && dr >= 0 && dc >= 0 && dr < this.columns && dc < this.rows && this.cells[dr][dc] != null && this.cells[dr][dc].visible) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Hides and bursts every visible cell and returns only the extra cells burst by bonuses, not
    * the chain cells themselves.
    */
   private int popActiveBlocks() {
      int count = 0;

      for (int col = 0; col < this.columns; col++) {
         for (int row = 0; row < this.rows; row++) {
            if (this.cells[col][row] != null && this.cells[col][row].visible) {
               // A cell already burst by an earlier bonus cascade in this pass does not fire its
               // own bonus a second time.
               if (!this.cells[col][row].burst)
                  count += this.applyBonus(this.cells[col][row].bonusType, this.cells[col][row].type, col, row);
               this.cells[col][row].visible = false;
               this.cells[col][row].burst = true;
            }
         }
      }

      return count;
   }

   /**
    * Applies one balloon's bonus and returns how many extra cells it burst; types 2 and 3 recurse
    * into the bonuses of the cells they burst, and any other value does nothing and returns 0.
    */
   @Override
   protected int applyBonus(int bonusType, int startIndex, int originCol, int originRow) {
      int count = 0;

      switch (bonusType) {
         case 1:
            this.timeLeft += 15000L;
            this.addMessage(1);
            break;
         case 2:
            for (int col = 0; col < this.columns; col++) {
               for (int row = 0; row < this.rows; row++) {
                  // Every unburst cell of the same type is burst; setting burst before recursing
                  // stops the recursion from reaching the same cell again.
                  if (this.cells[col][row] != null && this.cells[col][row].type == startIndex && !this.cells[col][row].burst) {
                     this.cells[col][row].burst = true;
                     count++;
                     count += this.applyBonus(this.cells[col][row].bonusType, this.cells[col][row].type, col, row);
                  }
               }
            }
            break;
         case 3:
            // A 5 by 5 square centred on the origin and clipped to the board, e.g. originCol 0
            // covers columns 0 to 2 only.
            for (int col = Math.max(0, originCol - 2); col < Math.min(this.columns, originCol + 3); col++) {
               for (int row = Math.max(0, originRow - 2); row < Math.min(this.rows, originRow + 3); row++) {
                  if (this.cells[col][row] != null && !this.cells[col][row].burst) {
                     this.cells[col][row].burst = true;
                     count++;
                     count += this.applyBonus(this.cells[col][row].bonusType, this.cells[col][row].type, col, row);
                  }
               }
            }
            break;
         case 4:
            // Starting one multiplier cancels the other, and each timer lasts 60 seconds of frame
            // time.
            this.doubleBonusTime = 60000L;
            this.tripleBonusTime = 0L;
            this.addMessage(4);
            break;
         case 5:
            this.doubleBonusTime = 0L;
            this.tripleBonusTime = 60000L;
            this.addMessage(5);
      }

      return count;
   }

   /**
    * Settles a finished press: two or more visible cells score as a chain, and a single cell is
    * popped on its own.
    */
   public void resolveTurn() {
      this.touchActive = false;
      this.releasePending = false;
      // No press has happened since the last resolve. releasePending is already cleared, so the
      // frame loop stops calling here.
      if (this.lastRelease == null) {
         return;
      }

      int matched = this.countActive();
      // A chain of two or more bursts; zero or one visible cell falls through to the
      // single-balloon path below.
      if (matched > 1) {
         int bonusPoints = this.popActiveBlocks();
         // Once time is up, the chain still bursts but earns no points or bonus.
         if (!this.timeUp) {
            // Example: 4 balloons plus 2 bonus bursts give 16 + 2 = 18, or 36 while doubleBonusTime is
            // positive.
            int points = matched * matched + bonusPoints;
            if (this.doubleBonusTime > 0L) {
               points *= 2;
            }

            if (this.tripleBonusTime > 0L) {
               points *= 3;
            }

            this.score += points;
            // A long chain turns the pressed balloon into a bonus balloon; clearing burst keeps it
            // from being removed by the frame loop, and chooseBonus is given the chain length
            // through hitCount.
            if (matched >= this.getMinChainSize()) {
               this.cells[this.selectedRow][this.selectedCol].bonusType = 0;
               this.cells[this.selectedRow][this.selectedCol].hitCount = matched;
               this.cells[this.selectedRow][this.selectedCol].chooseBonus(1);
               this.cells[this.selectedRow][this.selectedCol].burst = false;
            }

            if (this.cells != null && this.popups != null && this.cells[this.selectedRow][this.selectedCol] != null) {
               this.popups.add(new FloatingScore(this.cells[this.selectedRow][this.selectedCol].posX, this.cells[this.selectedRow][this.selectedCol].posY, points));
            }

            // Five or more always triggers the effect, and exactly four only while the score is
            // under 300.
            if (matched > 3 && (matched > 4 || this.score < 300)) {
               this.ensureEffect();
            }
         }
      } else {
         this.clearTileFlags();
         // With no adjacent match left on the board, the lone balloon is marked burst for the
         // frame loop; otherwise popCell removes it.
         if (matched == 1 && !BalloonGrid.findAdjacentMatch(this.cells, false)) {
            this.cells[this.selectedRow][this.selectedCol].burst = true;
         } else if (matched == 1) {
            this.popCell(this.selectedRow, this.selectedCol);
         }
      }

      this.clearHighlights();
      // Clearing the press makes a later call return early until onTap records a new one.
      this.lastRelease = null;
   }

   /**
    * Advances the game by one frame and returns true once time is up; while the activity has lost
    * focus, nothing advances.
    */
   @Override
   public boolean isLevelComplete() {
      if (this.game.activity.focusLost) {
         return false;
      }

      long now = System.currentTimeMillis();
      // pauseStart is subtracted once and then zeroed, so a pause is not charged to the timers.
      long elapsed = now - this.startTime - this.pauseStart;
      this.pauseStart = 0L;
      // A negative interval sets shaking and empties the timer without moving startTime; shaking
      // also stops resolveTurn from running.
      if (elapsed < 0L) {
         this.shaking = true;
         this.timeLeft = 0L;
      } else {
         this.timeLeft -= elapsed;
         this.doubleBonusTime -= elapsed;
         this.tripleBonusTime -= elapsed;
         this.startTime = now;
      }

      if (this.touchActive) {
         this.resetStreak();
      }

      this.moveCount++;
      // Runs when the frame counter reaches exactly 100.
      if (this.moveCount == 100) {
         BalloonGrid.findAdjacentMatch(this.cells, true);
      }

      if (!this.hardMode) {
         for (BackgroundBalloon icon : this.backgrounds) {
            icon.move();
         }
      }

      // wasMoving holds last frame's motion state, and moving is rebuilt below from balloons still
      // moving.
      this.wasMoving = this.moving;
      this.moving = false;
      // Captured before resolveTurn adds points, so the thousand-point check below sees the score
      // change from this frame.
      int previousScore = this.score;
      if (this.releasePending && !this.shaking && !this.timeUp) {
         this.resolveTurn();
      }

      int pops = 0;

      for (int col = 0; col < this.columns; col++) {
         for (int row = 0; row < this.rows; row++) {
            if (this.cells[col][row] == null) {
               // refill empty top cells with a new balloon dropping in from above
               if (row == this.rows - 1 && !this.timeUp) {
                  // The new balloon starts at rowCenter(rows), one row past the refilled row, and
                  // moves to its own cell, with a random type from 0 to 5.
                  this.cells[col][row] = new Balloon(this.columnCenter(col), this.rowCenter(this.rows), Random.nextInt(6), 0);
                  this.cells[col][row].setTarget(this.columnCenter(col), this.rowCenter(row));
               }
            } else {
               if (this.cells[col][row].updatePosition()) {
                  this.moving = true;
               }

               // At most two balloons are removed per frame, so a large burst or the end-of-time
               // clear plays out over several frames.
               if ((this.cells[col][row].burst || this.timeUp) && pops < 2) {
                  pops++;
                  this.consumeExtra();
                  this.spawnParticles(this.cells[col][row]);
                  this.counter = 0;
                  this.cells[col][row] = null;
               }
            }
         }
      }

      // every full thousand points grants extra time
      if (previousScore % 1000 > this.score % 1000) {
         // Compares only the remainders, e.g. 980 rising to 1010 gives 980 > 10 and adds 15
         // seconds.
         this.timeLeft += 15000L;
         this.addMessage(1);
      }

      BalloonGrid.fillGaps(this.cells, this);
      // counter counts frames in which nothing has moved; any change in motion state restarts it.
      if (this.moving != this.wasMoving) {
         this.counter = 0;
      } else {
         if (!this.moving) {
            this.counter++;
         }

         // Because counter keeps rising past 5, the move check runs once per settle; after six
         // checks in a row without a move, highlightRandom is called instead of message 100.
         if (this.counter == 5) {
            this.hasMoves = BalloonGrid.findAdjacentMatch(this.cells, false);
            if (this.hasMoves) {
               this.shuffles = 0;
            } else {
               this.shuffles++;
               if (this.shuffles >= 6) {
                  this.highlightRandom();
               } else {
                  this.addMessage(100);
               }
            }
         }
      }

      this.removeFinished();
      this.checkTimeout();
      if (this.timeUp) {
         return true;
      } else {
         super.reportProgress();
         // The sound plays only on the frame that enters the under-two-seconds state, because
         // gameOver is already true on later frames.
         if (this.timeLeft < 2000L) {
            if (!this.gameOver) {
               this.game.soundManager.playEffect(1);
            }

            this.gameOver = true;
         } else {
            this.gameOver = false;
         }

         if (this.extraUses > 0) {
            this.extraUses--;
         }

         return false;
      }
   }

   /**
    * Starts a press: it stores the touch for resolveTurn and selects the balloon under it, if any.
    */
   @Override
   public void onTap(int x, int y, TouchEvent touch) {
      this.touchActive = true;
      this.lastRelease = touch;
      this.lastTouch = touch;
      this.lastX = touch.getX();
      this.lastY = touch.getY();
      // The board offset is subtracted in screen units before the conversion to design units used
      // by findTileAt.
      int[] cell = this.findTileAt((int)Assets.toDesignX(this.lastRelease.getX() - this.boardOffsetX), (int)Assets.toDesignY(this.lastRelease.getY() - this.boardOffsetY));
      if (cell != null) {
         this.selectedRow = cell[0];
         this.selectedCol = cell[1];
         this.selectedColor = this.cells[cell[0]][cell[1]].type;
         this.resetStreak();
         this.clearTileFlags();
         this.cells[cell[0]][cell[1]].showPlain();
      } else {
         this.selectedColor = -1;
      }
   }

   /**
    * Extends the drag from the last sampled point to the current one, marking same-type cells
    * along the way.
    */
   @Override
   public void onRelease(TouchEvent firstTouch, TouchEvent lastTouch, int x, int y, GameContext ctx) {
      this.lastRelease = firstTouch;
      this.lastTouch = lastTouch;
      float endX = lastTouch.getX();
      float endY = lastTouch.getY();

      // check six evenly spaced points between the previous and current touch position
      for (int i = 0; i < 6; i++) {
         // i / 5 for i from 0 to 5 gives fractions 0, 0.2 … 1.0, so both ends are included, e.g. x
         // from 100 to 200 samples 100, 120, 140, 160, 180 and 200, so a fast drag does not skip
         // cells.
         float tx = this.lastX + (endX - this.lastX) * i / 5.0F;
         float ty = this.lastY + (endY - this.lastY) * i / 5.0F;
         int[] cell = this.findTileAt((int)Assets.toDesignX(tx - this.boardOffsetX), (int)Assets.toDesignY(ty - this.boardOffsetY));
         if (cell != null) {
            this.resetStreak();
            if (this.cells[cell[0]][cell[1]].type == this.selectedColor && this.hasActiveNeighbor(cell[0], cell[1])) {
               this.cells[cell[0]][cell[1]].showPlain();
            }
         }
      }

      // The next drag interpolates from this point, and onTap seeds it with the press position.
      this.lastX = endX;
      this.lastY = endY;
   }
}
