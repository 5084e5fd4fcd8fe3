/**
 * Runs a bonus timing mini-game as a state machine on `phase`. `enter` and `exit` set `phase` to 1
 * or 2 and register this object as the host's message callback; the host then feeds numbered steps
 * to `loadStep`, which either builds the four animations and queues intro messages or releases
 * them in reverse. `update` moves the game through intro, waiting for key 16, a timed round judged
 * by `view`, and then a retry or an end message. The four animations stay aligned to `pieceD`, and
 * `pieceB.buffer[0]` holds the current run of consecutive hits.
 */
public final class BonusScene implements GameState, Callback {
   private GameController host;
   private MiniGame view;
   private AnimationPlayer pieceA;
   private AnimationPlayer pieceB;
   private AnimationPlayer pieceC;
   private AnimationPlayer pieceD;
   /**
    * Milliseconds spent in phase 8; zeroed before entering that phase and again when it ends.
    */
   private int timerValue;
   /**
    * 1 while loading, 2 while unloading, 0 once loaded and ready, and 3 to 10 for the gameplay
    * steps handled in update.
    */
   private int phase;
   /**
    * Makes message 41 queue only on the first retry after each load; step 8 clears it.
    */
   private boolean hintShown;

   public BonusScene(GameController host, MiniGame view) {
      this.host = host;
      this.view = view;
   }

   public final void enter() {
      phase = 1;
      host.showDelayedMessage(21);
      host.setMessageCallback(this);
   }

   public final void exit() {
      phase = 2;
      host.showDefaultMessage();
      host.setMessageCallback(this);
   }

   /**
    * Steps 2 to 4 align to pieceD, so step 1 must run first; step 0 and step 7 do nothing.
    */
   public final void loadStep(int step) {
      if (phase == 1) {
         if (step != 0) {
            if (step == 1) {
               pieceD = host.resources.loadAnimation(19);
               pieceD.start(0, 1, -1);
               // Shifts pieceD so its anchor point 5033 lands on the screen centre; if the point
               // is absent the offsets stay as they were.
               int[] anchor = pieceD.getPoint(5033, true);
               if (anchor != null) {
                  pieceD.offsetX = host.getHalfWidth() - anchor[0];
                  pieceD.offsetY = host.getHalfHeight() - anchor[1];
               }

               return;
            }

            if (step == 2) {
               pieceB = host.resources.loadAnimation(13);
               // One-slot streak counter, read by draw and changed by update on each judged input.
               pieceB.buffer = new int[1];
               pieceB.buffer[0] = 0;
               pieceB.alignTo(pieceD, 5009);
               pieceB.start(0, -1, -1);
               return;
            }

            if (step == 3) {
               pieceC = host.resources.loadAnimation(6);
               pieceC.alignTo(pieceD, 5042);
               pieceC.start(0, 1, -1);
               return;
            }

            if (step == 4) {
               pieceA = host.resources.loadAnimation(22);
               pieceA.alignTo(pieceD, 5034);
               pieceA.start(0, -1, -1);
               return;
            }

            if (step == 5) {
               view.loadImages();
               return;
            }

            if (step == 6) {
               view.setHints(1, 3);
               return;
            }

            if (step == 7) {
               return;
            }

            if (step == 8) {
               view.drainQueue();
               view.pushQueue(34);
               view.pushQueue(35);
               view.pushQueue(36);
               view.pushQueue(37);
               view.pushQueue(38);
               hintShown = false;
               // Phase 0 makes the next update start the intro animation.
               phase = 0;
               return;
            }
         }
      } else if (phase == 2 && step != 0 && step != 1) {
         if (step == 2) {
            view.unloadImages();
            return;
         }

         if (step != 3) {
            if (step == 4) {
               pieceA.reset();
               pieceA = null;
               return;
            }

            if (step == 5) {
               pieceC.reset();
               pieceC = null;
               return;
            }

            if (step == 6) {
               pieceB.reset();
               pieceB = null;
               return;
            }

            if (step == 7) {
               pieceD.reset();
               pieceD = null;
               return;
            }
         }
      }

   }

   /**
    * Phase 2 hands control back through runAction; phase 1 and any other phase show the pause key.
    */
   public final void loadingDone() {
      if (phase != 1) {
         if (phase == 2) {
            view.runAction();
            return;
         }
      }

      view.showPauseKey();
   }

   /**
    * Uses all four pieces without null checks, so it may only run after load steps 1 to 4.
    */
   public final void draw(GraphicsContext g) {
      pieceD.draw(g);
      pieceB.draw(g);
      pieceC.draw(g);
      pieceA.draw(g);
      int[] pos = view.getHintPos();
      view.drawScene(g, pos[0], pos[1]);
      // The streak only appears from 3 upward, so after three hits in a row buffer[0] is 3 and it
      // is drawn.
      if (pieceB.buffer[0] >= 3) {
         pos = view.getPointsPos();
         view.drawNumber(g, pos[0], pos[1], pieceB.buffer[0]);
         pos = view.getTimerPos();
         host.font.drawString(g, host.getString(99), pos[0], pos[1], 20);
      }

   }

   public final void update(int delta) {
      // The other pieces are re-aligned after pieceD updates, so they follow its anchor points as
      // it animates.
      pieceD.update(delta);
      pieceB.alignTo(pieceD, 5009);
      pieceB.update(delta);
      pieceC.alignTo(pieceD, 5042);
      pieceC.update(delta);
      pieceA.alignTo(pieceD, 5034);
      pieceA.update(delta);
      if (phase == 0) {
         host.getAudio().playSound(-1);
         pieceD.start(1, 1, -1);
         phase = 3;
      } else if (phase == 3) {
         if (!pieceD.playing) {
            view.showQueue();
            phase = 4;
         }

      } else if (phase == 4) {
         if (view.isQueueDone() && !pieceD.playing) {
            pieceD.start(5, 1, -1);
            pieceA.start(3, 1, 0);
            pieceC.start(2, 1, -1);
            view.showHint(host.formatString(39, new int[]{71}), 265);
            phase = 5;
         } else if (view.peekQueue() == 37 && pieceD.frameIndex != 2) {
            pieceD.start(2, 1, -1);
            pieceC.start(1, 1, -1);
         }

      } else if (phase == 5) {
         // Clearing keys keeps the same press of key 16 from counting as the first input of the
         // timed round.
         if (!pieceD.playing && host.isPressed(16)) {
            host.clearKeys();
            view.startTiming();
            pieceB.start(3, 1, -1);
            phase = 6;
         }

      } else if (phase == 6) {
         if (view.isQueueDone()) {
            int outcome;
            // While pieceB shows point 5030, pieceC reacts with sequence 1 if the last outcome was
            // 0 and sequence 2 otherwise; it is updated at once so the change shows this frame.
            if (pieceB.containsFrame(5030)) {
               outcome = view.lastOutcome() == 0 ? 1 : 2;
               pieceC.start(outcome, 1, -1);
               pieceC.update(delta);
            }

            view.tick(delta);
            if (view.isChanged()) {
               view.clearChanged();
               if (view.lastWasHit()) {
                  if (view.lastSequence() == 1) {
                     // randomInt(100) < 50 picks one of two hit animations with equal odds, as in
                     // the sequence 2 branch.
                     if (host.randomInt(100) < 50) {
                        pieceB.start(3, 1, 0);
                     } else {
                        pieceB.start(2, 1, 0);
                     }

                     host.getAudio().playSound(-1);
                  } else if (view.lastSequence() == 2) {
                     if (host.randomInt(100) < 50) {
                        pieceB.start(1, 1, 0);
                     } else {
                        pieceB.start(4, 1, 0);
                     }

                     host.getAudio().playSound(-1);
                  } else if (view.lastSequence() == 3) {
                     pieceB.start(5, 1, 0);
                  }

                  pieceC.start(3, 1, -1);
                  // A hit adds one to the streak; the miss branch below resets it to 0.
                  pieceB.buffer[0] += 1;
               } else {
                  pieceB.buffer[0] = 0;
                  pieceB.start(7, 1, 0);
                  view.playHintAnim();
               }
            }

            // A round with no failures goes to the end check in phase 7; otherwise phase 8 waits
            // before a retry.
            if (view.isRoundOver()) {
               if (view.noFailures()) {
                  host.clearKeys();
                  view.useHint();
                  phase = 7;
               } else {
                  host.clearKeys();
                  host.getAudio().playSound(-1);
                  timerValue = 0;
                  phase = 8;
               }
            }
         }

      } else if (phase == 8) {
         timerValue += delta;
         // After more than 500 ms the player goes back to phase 5 to press key 16 again.
         if (timerValue > 500) {
            timerValue = 0;
            if (!hintShown) {
               hintShown = true;
               view.drainQueue();
               view.pushQueue(41);
            }

            view.showQueue();
            phase = 5;
         }

      } else if (phase == 7) {
         // When pieceD is on sequence 5, it switches to sequence 6 once pieceB shows point 5030;
         // any other finished sequence leads on to the next message.
         if (pieceD.frameIndex == 5) {
            if (pieceB.containsFrame(5030)) {
               pieceD.start(6, 1, -1);
               pieceC.start(1, 1, -1);
            }
         } else if (!pieceD.playing) {
            // With hints left, message 40 plays and phase 10 replays the phase-4 setup animations
            // before returning to phase 5; with none left, message 42 leads to the final phase 9.
            if (!view.noHintsLeft()) {
               view.drainQueue();
               view.pushQueue(40);
               view.showQueue();
               phase = 10;
            } else {
               view.drainQueue();
               view.pushQueue(42);
               view.showQueue();
               host.clearKeys();
               phase = 9;
            }
         }

      } else if (phase == 10) {
         if (view.isQueueDone()) {
            host.clearKeys();
            pieceD.start(5, 1, -1);
            pieceA.start(3, 1, 0);
            pieceC.start(2, 1, -1);
            phase = 5;
         }

      } else {
         if (phase == 9) {
            if (view.isQueueDone()) {
               // showInfo is called again on every update while the queue stays done.
               view.showInfo(host.getString(21), host.formatString(106, new int[]{71}));
            }

         }
      }
   }

   /**
    * Has no body, so a restart leaves phase and streak unchanged.
    */
   public final void restart() {
   }
}
