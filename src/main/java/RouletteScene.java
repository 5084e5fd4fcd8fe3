/**
 * Runs a rhythm mini-game. Up to fifteen notes travel from position 0 toward a target at 4000, and
 * the player presses the key for each note's type as it arrives. `loadStep` builds or releases the
 * sprites, lane arrays and meter in numbered steps chosen by `state` 1 or 2, and `update` then
 * drives a state machine from intro messages through play, ending animation and outcome. In normal
 * mode the game has three levels, each timed at 30 s, and the player must fill a meter to a
 * per-level threshold. In fast mode the game plays at level 2 with lives and a score, where a miss
 * or a passed note costs a life. `draw` places each note sprite to the right of a target ring, at
 * a distance that shrinks as its position nears 4000.
 */
public final class RouletteScene implements GameState, Callback {
   /**
    * Hit tolerance in position units around 4000, and the delay past 4000 after which an unhit
    * note is marked missed; twice this value is the smallest spawn gap. resetRound raises it to
    * 200 in fast mode.
    */
   private int baseDelay = 100;
   /**
    * Meter target per level, indexed by level 0 to 2.
    */
   private static final int[] thresholds = new int[]{50, 80, 95};
   /**
    * Bound passed to randomInt when a note's type is picked, so level 0 passes 1 and level 2
    * passes 5.
    */
   private static final int[] spawnStates = new int[]{1, 3, 5};
   /**
    * Key code for each note type, so a type 0 note needs key 16; update also scans all five to see
    * whether any note key was pressed.
    */
   private static final int[] laneOffsetsA = new int[]{16, 1, 2, 4, 8};
   /**
    * Note sprite sequences indexed by note type: B while travelling, C on a hit, D looped after a
    * hit, E once missed.
    */
   private static final int[] laneOffsetsB = new int[]{16, 0, 4, 8, 12};
   private static final int[] laneOffsetsC = new int[]{17, 1, 5, 9, 13};
   private static final int[] laneOffsetsD = new int[]{18, 2, 6, 10, 14};
   private static final int[] laneOffsetsE = new int[]{19, 3, 7, 11, 15};
   /**
    * Per-level sprite sequences: A for the tertiary sprite at round start, B for the secondary
    * sprite when the level is won or lives run out, C when time runs out below the meter target.
    */
   private static final int[] stageIndexA = new int[]{0, 2, 4};
   private static final int[] stageIndexB = new int[]{3, 5, 7};
   private static final int[] stageIndexC = new int[]{4, 6, 8};
   /**
    * Sound ids per level, passed to playSound together with stageIndexB.
    */
   private static final int[] noStageFlags = new int[]{-1, -1, -1};
   private GameController sceneHost;
   private MiniGame menuView;
   private AnimationPlayer primarySprite;
   private AnimationPlayer secondarySprite;
   private AnimationPlayer tertiarySprite;
   private AnimationPlayer[] sprites;
   private int[] tileData;
   /**
    * 1 loading, 2 unloading, 0 ready, 3 intro queue, 4 label screen, 5 play, 6 ending animation, 7
    * level passed, 8 failed, 9 and 11 outcome shown, 10 next-level message.
    */
   private int state;
   private int subStep;
   /**
    * Each frame, the smallest gap to 4000 among notes that are less than maxValue short of it;
    * 4000 means no note is that close and hides the ring.
    */
   private int progressValue;
   private int maxValue;
   private int timer;
   private int level;
   /**
    * Set when the next-level message ends; the following update raises level by one and calls
    * resetRound(true), which clears it again.
    */
   private boolean pendingSpawn;
   /**
    * In normal mode, accumulator gathers elapsed milliseconds and the meter loses 1 for each full
    * bonusThreshold.
    */
   private int bonusThreshold;
   private int accumulator;
   private int spawnCountdown;
   /**
    * Position of the note in each of the 15 slots, or -1 for a free slot; indexes match laneTypes
    * and sprites.
    */
   private int[] lanePositions;
   private int[] laneTypes;
   /**
    * Added to every note's step each frame; set to 0, 20 or 50 by the meter percentage in normal
    * mode.
    */
   private int speedOffset;
   private int score;

   /**
    * Both target states are ones where update returns early, so play stops here; fast mode shows
    * the score, normal mode a success dialog or a warning.
    */
   private final void showOutcome(boolean success) {
      sceneHost.clearKeys();
      if (menuView.isFastMode()) {
         state = 11;
         menuView.showResult(sceneHost.getString(23), score);
      } else {
         state = 9;
         if (success) {
            menuView.showDialogWithIcon(sceneHost.getString(23), sceneHost.formatString(108, new int[]{71}), 0);
         } else {
            menuView.showWarning(sceneHost.getString(23), sceneHost.formatString(119, new int[]{71}));
         }
      }
   }

   /**
    * Fast mode jumps to level 2 with a 200 tolerance, zero score and full lives. Normal mode keeps
    * the level and resets the meter to that level's threshold. Passing false then overrides state
    * to 0 so the intro replays, even after fast mode set 5.
    */
   private final void resetRound(boolean keepState) {
      if (menuView.isFastMode()) {
         sceneHost.getAudio().playSound(-1);
         state = 5;
         menuView.resetLives();
         level = 2;
         secondarySprite.start(0, -1, -1);
         score = 0;
         sceneHost.clearKeys();
         baseDelay = 200;
      } else {
         menuView.resetMeter();
         // level must be 0 to 2 here; state 10, the only path that raises it, is reached only
         // while level is below 2.
         menuView.setMeterThreshold(thresholds[level]);
         secondarySprite.start(2, -1, -1);
      }

      pendingSpawn = false;
      timer = 30000;
      GameCore.fillInts(lanePositions, -1);
      GameCore.fillInts(laneTypes, -1);
      spawnCountdown = 0;
      tertiarySprite.start(stageIndexA[level], 1, -1);
      if (!keepState) {
         state = 0;
      }

   }

   /**
    * Called only from fast-mode branches, so when the last life goes, showOutcome moves state on
    * from 6 to 11 straight away.
    */
   private final void handleMiss() {
      menuView.loseLife();
      if (menuView.noLivesLeft()) {
         state = 6;
         secondarySprite.start(stageIndexB[level], 1, -1);
         sceneHost.getAudio().playSound(noStageFlags[level]);
         showOutcome(false);
      } else {
         sceneHost.getAudio().playSound(-1);
      }

      sceneHost.clearKeys();
   }

   public RouletteScene(GameController controller, MiniGame mainMenu) {
      sceneHost = controller;
      menuView = mainMenu;
   }

   public final void enter() {
      state = 1;
      sceneHost.showDelayedMessage(23);
      sceneHost.setMessageCallback(this);
   }

   public final void exit() {
      state = 2;
      sceneHost.showDefaultMessage();
      sceneHost.setMessageCallback(this);
   }

   /**
    * Step 2 aligns to the primary sprite and step 3 to the secondary one, so steps 1 to 3 must run
    * in order. Step 9 finishes loading by calling resetRound(false), which leaves state at 0.
    */
   public final void loadStep(int step) {
      if (state == 1) {
         if (step != 0) {
            if (step == 1) {
               primarySprite = sceneHost.resources.loadAnimation(18);
               primarySprite.start(1, -1, -1);
               int[] anchor = primarySprite.getPoint(5033, true);
               if (anchor != null) {
                  primarySprite.offsetX = sceneHost.getHalfWidth() - anchor[0];
                  primarySprite.offsetY = sceneHost.getHalfHeight() - anchor[1];
               }

               return;
            }

            if (step == 2) {
               secondarySprite = sceneHost.resources.loadAnimation(4);
               secondarySprite.start(2, -1, -1);
               secondarySprite.alignTo(primarySprite, 5009);
               return;
            }

            if (step == 3) {
               tertiarySprite = sceneHost.resources.loadAnimation(5);
               tertiarySprite.start(0, 1, -1);
               tertiarySprite.alignTo(secondarySprite, 5010);
               return;
            }

            int i;
            if (step == 4) {
               // One sprite per lane slot, matching the 15 entries in lanePositions and laneTypes.
               sprites = new AnimationPlayer[15];

               for(i = 0; i < 15; ++i) {
                  sprites[i] = sceneHost.resources.loadAnimation(3);
                  sprites[i].start(0, 1, -1);
               }

               return;
            }

            if (step == 5) {
               tileData = sceneHost.resources.getFrame(2);
               return;
            }

            if (step == 6) {
               maxValue = 1000;
               level = 0;
               bonusThreshold = 500;
               accumulator = 0;
               return;
            }

            if (step == 7) {
               lanePositions = new int[15];
               laneTypes = new int[15];
               return;
            }

            if (step == 8) {
               menuView.initMeter();
               menuView.resetMeter();
               menuView.setMeterThreshold(thresholds[level]);
               return;
            }

            if (step == 9) {
               menuView.drainQueue();
               if (!menuView.isFastMode()) {
                  menuView.pushQueue(45);
                  menuView.pushQueue(46);
               }

               state = 0;
               level = 0;
               menuView.setHints(2, 0);
               resetRound(false);
               return;
            }
         }
      } else if (state == 2 && step != 0 && step != 1) {
         if (step == 2) {
            lanePositions = null;
            laneTypes = null;
            return;
         }

         if (step == 3) {
            sceneHost.resources.processAction(tileData, 0);
            tileData = null;
            return;
         }

         if (step == 4) {
            for(int i = 0; i < sprites.length; ++i) {
               sprites[i].reset();
               sprites[i] = null;
            }

            sprites = null;
            return;
         }

         if (step == 5) {
            tertiarySprite.reset();
            tertiarySprite = null;
            return;
         }

         if (step == 6) {
            secondarySprite.reset();
            secondarySprite = null;
            return;
         }

         if (step == 7) {
            primarySprite.reset();
            primarySprite = null;
            return;
         }

         if (step == 8) {
            menuView.releaseMeter();
            return;
         }
      }

   }

   public final void loadingDone() {
      if (state != 1) {
         if (state == 2) {
            menuView.runAction();
            return;
         }
      }

      menuView.showPauseKey();
   }

   public final void draw(GraphicsContext g) {
      primarySprite.draw(g);
      // State 4 swaps the secondary sprite for five label strings placed at the primary sprite's
      // points 5037 to 5041, shown until the first key 16 press raises subStep.
      if (state != 4) {
         secondarySprite.draw(g);
         if (secondarySprite.containsFrame(5010)) {
            tertiarySprite.draw(g);
         }
      } else if (state == 4 && subStep == 0) {
         int[] point = primarySprite.getPoint(5037, false);
         sceneHost.font.drawString(g, sceneHost.getString(71), point[0], point[1], 6);
         point = primarySprite.getPoint(5038, false);
         sceneHost.font.drawString(g, sceneHost.getString(72), point[0], point[1], 6);
         point = primarySprite.getPoint(5039, false);
         sceneHost.font.drawString(g, sceneHost.getString(73), point[0], point[1], 6);
         point = primarySprite.getPoint(5040, false);
         sceneHost.font.drawString(g, sceneHost.getString(74), point[0], point[1], 6);
         point = primarySprite.getPoint(5041, false);
         sceneHost.font.drawString(g, sceneHost.getString(75), point[0], point[1], 6);
      }

      int[] tilePos = primarySprite.getPoint(5035, false);
      sceneHost.resources.draw(g, tileData, tilePos[0], tilePos[1]);
      int centerY = sceneHost.getHalfHeight() - 30;
      int centerX = sceneHost.getHalfWidth() - 12;
      // The fixed white ring marks the 4000 target; notes are drawn relative to the same centre.
      g.setColor(16777215);
      g.drawCircle(centerX, centerY - 12, 24, 24);
      int[] pos;
      int i;
      if (lanePositions != null) {
         for(i = 0; i < 15; ++i) {
            if (lanePositions[i] != -1) {
               // Maps a position to a horizontal distance right of the target: 0 gives 200, 2000
               // gives 100, 4000 gives 0, and positions past 4000 go left of it.
               int offset = 200 * (4000 - lanePositions[i]) / 4000;
               sprites[i].offsetX = centerX + offset + 12;
               sprites[i].offsetY = centerY;
               sprites[i].draw(g);
            }
         }
      }

      if (progressValue != 4000) {
         // the target ring grows and shifts colour as the nearest note approaches
         int percent = 100 * progressValue / maxValue;
         g.graphics.setColor(255 - (percent << 1), 10, 50 + (percent << 1));
         i = percent * 20 / 100;
         int half = i / 2;
         g.drawCircle(centerX - half, centerY - 12 - half, i + 24, i + 24);
      }

      // Normal mode shows whole seconds left and the meter; fast mode shows the score, plus a
      // record line one font height lower when isNewRecord accepts it.
      if (state != 4) {
         if (!menuView.isFastMode()) {
            pos = menuView.getPointsPos();
            menuView.drawNumber(g, pos[0], pos[1], timer / 1000);
            pos = menuView.getTimerPos();
            sceneHost.font.drawString(g, sceneHost.getString(97), pos[0], pos[1], 20);
            pos = menuView.getLivesPos();
            menuView.drawMeter(g, pos[0], pos[1]);
         } else {
            pos = menuView.getPointsPos();
            menuView.drawNumber(g, pos[0], pos[1], score);
            pos = menuView.getTimerPos();
            sceneHost.font.drawString(g, sceneHost.getString(99), pos[0], pos[1], 20);
            if (menuView.isNewRecord(score)) {
               sceneHost.font.drawString(g, sceneHost.getString(116), pos[0], pos[1] + sceneHost.font.getMetric(0, 3) + 2, 20);
            }
         }
      }

   }

   public final void update(int delta) {
      primarySprite.update(delta);
      secondarySprite.update(delta);
      secondarySprite.alignTo(primarySprite, 5009);
      tertiarySprite.update(delta);
      tertiarySprite.alignTo(secondarySprite, 5010);
      int j;
      if (state == 0) {
         sceneHost.getAudio().playSound(-1);
         menuView.showQueue();
         state = 3;
      } else {
         // This runs before the state dispatch, so the level rises once as soon as state 10 sets
         // the flag.
         if (pendingSpawn) {
            ++level;
            this.resetRound(true);
         }

         if (state == 3) {
            if (menuView.isQueueDone()) {
               primarySprite.start(0, 1, -1);
               subStep = 0;
               state = 4;
            }

         } else if (state == 4) {
            if (sceneHost.isPressed(16)) {
               sceneHost.clearKeys();
               ++subStep;
               primarySprite.start(1, 1, -1);
               state = 5;
            }

         } else if (state == 10) {
            if (menuView.isQueueDone()) {
               pendingSpawn = true;
               state = 5;
            }

         } else {
            if (state == 5) {
               // Normal mode holds notes until the intro queue finishes; fast mode plays at once.
               if (!menuView.isFastMode() && !menuView.isQueueDone()) {
                  return;
               }
            } else {
               // States 9 and 11 freeze notes and input while the outcome is on screen.
               if (state == 9) {
                  return;
               }

               if (state == 11) {
                  return;
               }
            }

            int i;
            for(i = 0; i < 15; ++i) {
               sprites[i].update(delta);
            }

            progressValue = 4000;

            for(i = 0; i < 15; ++i) {
               if (lanePositions[i] != -1) {
                  // Notes keep moving in states 6 to 8 as well, so the field empties during the
                  // ending animation.
                  lanePositions[i] += delta + speedOffset;
                  if (lanePositions[i] < 4000 && lanePositions[i] + maxValue > 4000) {
                     int gap = 4000 - lanePositions[i];
                     progressValue = progressValue > gap ? gap : progressValue;
                  }
               }
            }

            if (state == 5) {
               if (!menuView.isFastMode()) {
                  timer -= delta;
                  accumulator += delta;
               }

               spawnCountdown -= delta;
               int k;
               // Fills the first free slot, or skips the spawn if all 15 are taken; the type comes
               // from the level's spawnStates bound.
               if (spawnCountdown < 0) {
                  i = -1;

                  for(k = 0; k < 15; ++k) {
                     if (lanePositions[k] == -1) {
                        i = k;
                        break;
                     }
                  }

                  if (i >= 0) {
                     lanePositions[i] = 0;
                     laneTypes[i] = sceneHost.randomInt(spawnStates[level]);
                     sprites[i].start(laneOffsetsB[laneTypes[i]], 1, -1);
                  }

                  spawnCountdown = sceneHost.randomInt(1250);
                  spawnCountdown += 750;
                  if (menuView.isFastMode()) {
                     // Fast mode shortens the gap as the score grows: at score 50 this adds 300 -
                     // 500 = -200, and the floor below then keeps it at least 400.
                     spawnCountdown += 300 - 10 * score;
                  }

                  if (spawnCountdown < baseDelay << 1) {
                     spawnCountdown = baseDelay << 1;
                  }
               }

               if (!menuView.isFastMode()) {
                  // For example, an accumulator of 1100 with a threshold of 500 drains the meter
                  // twice and keeps 100.
                  while(accumulator > bonusThreshold) {
                     accumulator -= bonusThreshold;
                     menuView.subMeter(1);
                  }
               }

               boolean flag;
               for(i = 0; i < 15; ++i) {
                  if (lanePositions[i] != -1) {
                     // Slots past 7000 are freed. Notes past 4000 + baseDelay that were hit keep
                     // their hit animation; the rest switch to the missed sequence.
                     if (lanePositions[i] > 7000) {
                        lanePositions[i] = -1;
                     } else if (lanePositions[i] > 4000 + baseDelay) {
                        if (sprites[i].frameIndex == laneOffsetsD[laneTypes[i]] || sprites[i].frameIndex == laneOffsetsC[laneTypes[i]]) {
                           continue;
                        }

                        // Excludes notes already in the missed sequence, so with E set just below,
                        // each passed note costs at most one life.
                        flag = sprites[i].frameIndex != laneOffsetsE[laneTypes[i]] && sprites[i].frameIndex != laneOffsetsC[laneTypes[i]];
                        if (menuView.isFastMode() && flag) {
                           this.handleMiss();
                        }

                        sprites[i].start(laneOffsetsE[laneTypes[i]], 1, -1);
                     }
                  }
               }

               flag = false;

               for(i = 0; i < laneOffsetsA.length; ++i) {
                  if (sceneHost.isPressed(laneOffsetsA[i])) {
                     flag = true;
                  }
               }

               if (flag) {
                  // hit window: the larger of the base delay and this frame's time step
                  i = baseDelay > delta ? baseDelay : delta;
                  boolean hit = false;
                  // k tracks the in-window active note that has travelled furthest, and is used
                  // for the miss penalty when no key matches.
                  k = -1;

                  boolean active;
                  for(j = 0; j < 15; ++j) {
                     if (lanePositions[j] != -1) {
                        int distance = Math.abs(4000 - lanePositions[j]);
                        active = sprites[j].frameIndex != laneOffsetsE[laneTypes[j]] && sprites[j].frameIndex != laneOffsetsC[laneTypes[j]];
                        if (active && distance <= i) {
                           if (k == -1) {
                              k = j;
                           } else if (lanePositions[k] < lanePositions[j]) {
                              k = j;
                           }

                           // The first in-window note whose own key is pressed counts as the hit,
                           // and the search stops there.
                           if (sceneHost.isPressed(laneOffsetsA[laneTypes[j]])) {
                              hit = true;
                              sprites[j].startLooped(laneOffsetsC[laneTypes[j]], 1, laneOffsetsD[laneTypes[j]], 1);
                              break;
                           }
                        }
                     }
                  }

                  if (menuView.isFastMode()) {
                     if (hit) {
                        ++score;
                     } else {
                        this.handleMiss();
                        if (k != -1) {
                           // Marking the nearest note as missed keeps it from costing a second
                           // life when it passes the target.
                           sprites[k].start(laneOffsetsE[laneTypes[k]], 1, -1);
                        }
                     }
                  } else if (hit) {
                     menuView.addMeter(15);
                  } else {
                     menuView.subMeter(5);
                  }

                  // Clearing keys makes each press count once, even across several notes.
                  sceneHost.clearKeys();
               }

               if (!menuView.isFastMode()) {
                  // When time runs out, the level is won if the meter reached its threshold;
                  // either way state 6 waits for the ending animation.
                  if (timer <= 0) {
                     if (menuView.isMeterReached()) {
                        secondarySprite.start(stageIndexB[level], 1, -1);
                        sceneHost.getAudio().playSound(noStageFlags[level]);
                     } else {
                        secondarySprite.start(stageIndexC[level], 1, -1);
                     }

                     state = 6;
                  } else {
                     int percent;
                     // Speed tiers: below 30% use sequence 2 and offset 0, below 70% sequence 1
                     // and offset 20, otherwise sequence 0 and offset 50; the frameIndex checks
                     // keep the sprite from restarting every frame.
                     if ((percent = menuView.meterPercent()) < 30) {
                        if (secondarySprite.frameIndex != 2) {
                           secondarySprite.start(2, -1, -1);
                           speedOffset = 0;
                        }
                     } else if (percent < 70) {
                        if (secondarySprite.frameIndex != 1) {
                           secondarySprite.start(1, -1, -1);
                           speedOffset = 20;
                        }
                     } else if (secondarySprite.frameIndex != 0) {
                        secondarySprite.start(0, -1, -1);
                        speedOffset = 50;
                     }
                  }
               }

            } else if (state == 6) {
               if (!secondarySprite.playing) {
                  if (!menuView.isFastMode()) {
                     if (menuView.isMeterReached()) {
                        state = 7;
                     } else {
                        state = 8;
                     }
                  } else {
                     state = 7;
                  }
               }

            } else if (state == 7) {
               // Levels 0 and 1 queue message 47 or 48 and go through state 10 to the next level;
               // at level 2 the meter decides the final outcome.
               if (level < 2) {
                  menuView.drainQueue();
                  if (level + 1 == 1) {
                     menuView.pushQueue(47);
                  } else if (level + 1 == 2) {
                     menuView.pushQueue(48);
                  }

                  menuView.showQueue();
                  state = 10;
               } else {
                  this.showOutcome(menuView.isMeterReached());
               }

            } else {
               if (state == 8) {
                  this.showOutcome(false);
               }

            }
         }
      }
   }

   public final void restart() {
      // Keeps the current level and returns to state 0, so the intro sound and queue play again.
      resetRound(false);
   }
}
