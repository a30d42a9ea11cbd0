/*
 * An untimed puzzle mode in which the player presses a balloon and drags over same-type,
 * orthogonally adjacent balloons, and a release with three or more marked cells bursts them. onTap
 * and onRelease mark cells as in the chain mode, but only the four straight neighbours count.
 * isLevelComplete runs each frame, calls resolveTurn when releasePending is set, removes burst
 * balloons two per frame and, once the board stops moving, collapses empty rows. It never refills
 * cells, and it ends the game when findNeighborPair finds no pair left.
 */
package com.alleto.boomballons;

import app.game.Assets;
import app.game.BackgroundBalloon;
import app.game.TouchEvent;

public class ClearCheckMode extends BalloonBoard {
   /**
    * Row and column steps for the four orthogonal neighbours; diagonals are not included.
    */
   private static final int[][] NEIGHBOR_OFFSETS = new int[][]{{-1, 0}, {1, 0}, {0, 1}, {0, -1}};
   private boolean touchActive;
   float lastX;
   float lastY;
   /**
    * Type of the pressed balloon, or -1 when the press missed every cell.
    */
   private int selectedColor;
   private int selectedRow;
   private int selectedCol;

   public ClearCheckMode(GameContext context) {
      super(context, 3, null);
      this.touchActive = false;
      this.lastX = 0.0F;
      this.lastY = 0.0F;
   }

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

   // checks only the four orthogonal neighbours
   private boolean hasActiveNeighbor(int row, int col) {
      for (int i = 0; i < NEIGHBOR_OFFSETS.length; i++) {
         int r = row + NEIGHBOR_OFFSETS[i][0];
         int c = col + NEIGHBOR_OFFSETS[i][1];
         if (r >= 0 && c >= 0 && r < this.columns && c < this.rows && this.cells[r][c] != null && this.cells[r][c].visible) {
            return true;
         }
      }

      return false;
   }

   // bursts all selected cells; true if every remaining cell was selected
   private boolean checkAllCleared() {
      // Every visible cell is hidden and burst whether or not the result is true, so a partial
      // selection is still removed.
      boolean cleared = true;

      for (int col = 0; col < this.columns; col++) {
         for (int row = 0; row < this.rows; row++) {
            if (this.cells[col][row] != null) {
               if (this.cells[col][row].visible) {
                  this.cells[col][row].visible = false;
                  this.cells[col][row].burst = true;
               } else {
                  cleared = false;
               }
            }
         }
      }

      return cleared;
   }

   /**
    * Two or fewer marked cells are discarded; three or more are burst, and solved is set when no
    * unmarked cell remained.
    */
   public void resolveTurn() {
      this.touchActive = false;
      this.releasePending = false;
      if (this.lastRelease == null) {
         return;
      }

      int matched = this.countActive();
      if (matched <= 2) {
         this.clearTileFlags();
      } else if (this.checkAllCleared()) {
         this.solved = true;
      }

      this.clearHighlights();
      this.lastRelease = null;
   }

   @Override
   public boolean isLevelComplete() {
      if (this.game.activity.focusLost) {
         return false;
      }

      long now = System.currentTimeMillis();
      long elapsed = now - this.startTime - this.pauseStart;
      this.pauseStart = 0L;
      // A negative interval sets shaking and zeroes timeLeft, which blocks resolveTurn; timeLeft
      // never ends this mode.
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
      if (this.moveCount == 100) {
         BalloonGrid.findAdjacentMatch(this.cells, false);
      }

      if (!this.hardMode) {
         for (BackgroundBalloon icon : this.backgrounds) {
            icon.move();
         }
      }

      this.wasMoving = this.moving;
      this.moving = false;
      if (this.releasePending && !this.shaking && !this.timeUp) {
         this.resolveTurn();
      }

      int pops = 0;

      for (int col = 0; col < this.columns; col++) {
         for (int row = 0; row < this.rows; row++) {
            if (this.cells[col][row] != null) {
               if (this.cells[col][row].updatePosition()) {
                  this.moving = true;
               }

               // Only burst cells are removed, two per frame; emptied cells stay null, since this
               // mode never refills.
               if (this.cells[col][row].burst && pops < 2) {
                  pops++;
                  this.consumeExtra();
                  this.spawnParticles(this.cells[col][row]);
                  this.counter = 0;
                  this.cells[col][row] = null;
               }
            }
         }
      }

      BalloonGrid.fillGaps(this.cells, this);
      if (this.moving != this.wasMoving) {
         this.counter = 0;
      } else {
         if (!this.moving) {
            // While counter is 0, a successful collapse keeps it at 0, so collapsing repeats on
            // later frames until no empty row is left and counting can start.
            if (this.counter == 0) {
               if (!BalloonGrid.collapseEmptyRow(this.cells, this)) {
                  this.counter++;
               }
            } else {
               this.counter++;
            }
         }

         // board settled: the game ends when no neighbouring pair is left
         if (this.counter == 5) {
            // counter passes 5 once per settle, so the end check runs once after five still
            // frames.
            this.timeUp = !BalloonGrid.findNeighborPair(this.cells, false);
         }
      }

      this.removeFinished();
      if (this.timeUp) {
         return true;
      } else {
         // The countdown of extraUses runs only while the game continues.
         if (this.extraUses > 0) {
            this.extraUses--;
         }

         return false;
      }
   }

   @Override
   public void onTap(int x, int y, TouchEvent touch) {
      this.touchActive = true;
      this.lastRelease = touch;
      this.lastTouch = touch;
      this.lastX = touch.getX();
      this.lastY = touch.getY();
      // Screen coordinates minus the board offset are converted to design units before the cell
      // lookup.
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

   @Override
   public void onRelease(TouchEvent firstTouch, TouchEvent lastTouch, int x, int y, GameContext ctx) {
      this.lastRelease = firstTouch;
      this.lastTouch = lastTouch;
      float endX = lastTouch.getX();
      float endY = lastTouch.getY();

      // check six evenly spaced points between the previous and current touch position
      for (int i = 0; i < 6; i++) {
         // Six samples at fractions 0 to 1 in steps of 0.2 cover the whole segment from the
         // previous point.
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

      // The next drag segment starts where this one ended.
      this.lastX = endX;
      this.lastY = endY;
   }
}
