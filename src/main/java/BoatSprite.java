/*
 * Player boat: update() runs once per game tick. It combines a decaying launch impulse (primary)
 * and steering thrust along the game heading (secondary) into dx and dy, checks the tile ahead and
 * steps a frame sequence. draw() then picks and draws the sprite for the heading and state, and
 * records its size for the next collision check. respawn() alternates on ended: when the boat is
 * not ended it stamps startTime and marks it ended, and when it is ended it places the boat on the
 * nearest block. Both methods read and clear input and effect fields on the shared GameCanvas.
 */
import javax.microedition.lcdui.Graphics;

public final class BoatSprite extends BoatBase {

    public short[] palette;
    public int x = 0, y = 0;
    public int dx = 0, dy = 0;
    public int width = 0, height = 0;
    public int frame = 0;
    public boolean moving = false;
    public int[] lapMinutes = new int[3];
    public int[] lapSeconds = new int[3];
    public int[] lapTenths = new int[3];
    /**
     * primary is a launch impulse whose length decays in update(); secondary is steering thrust
     * that builds while moving and is handed to primary when the button is released.
     */
    public Arm primary = new Arm();
    public Arm secondary = new Arm();
    /**
     * Grows by 100 per update while primary coasts and feeds the decay formula.
     */
    public int elapsed = 0;
    public int baseSpeed = 0;
    /**
     * Cap on secondary.length when not boosting.
     */
    public int speedLimit = 12;
    public int[] effectSlots = new int[12];
    /**
     * Current sequence value; 0 is free steering and is the only state in which tiles are checked.
     */
    public int state = 0;
    public boolean animating = false;
    public int seqNo = 0;
    public int spareCount = 0;
    public boolean blocked = false;
    public byte type;
    public boolean wasMoving;
    public boolean looping;
    public int[] sequence;
    public int frameIndex = 0;
    /**
     * Sequence direction that update and draw test against 0, 90, 180 and 270; it is separate from
     * game.playerHeading, which sets the drawn angle.
     */
    public int heading = 180;
    public boolean hit = false;
    public boolean ended;
    public boolean respawning = false;
    public long startTime = 0;
    public boolean awaitingStart = false;
    public byte stage;
    public byte laps;
    public GameCanvas game;
    /**
     * State values that startSequence makes update step through, one per update; ending on 0
     * returns the boat to free steering.
     */
    public static final int[] LOOP_FRAMES = new int[]{ 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 0 };
    public int frameBase = 0;
    public byte[] wobbleX = new byte[]{ 0, -1, -1, 0, 1, 2, 1, 0 };
    public byte[] wobbleY = new byte[]{ 0, 0, -1, -2, -1, -1, 0, 0 };
    public byte wobbleIndex = 0;
    public boolean boosting;
    public int xShift;
    public int yShift;
    public boolean cycleDone = false;

    public BoatSprite(GameCanvas g) {
        game = g;
    }

    /**
     * Clears the game's input flags so that a held button does not carry over into the respawn.
     */
    public final void respawn() {
        // reset all button flags in the game variable
        animating = false;
        game.speedUp = false;
        game.buttonFlag = false;
        if (!awaitingStart) {
            awaitingStart = true;
        }
        int where = 0;
        game.upflag = false;
        game.downflag = false;
        game.upReleased = false;
        moving = false;
        try {
            // Set in both branches, so update() freezes the boat until 3000 ms after startTime,
            // which only the first branch stamps.
            respawning = true;

            if (!this.ended) {
                startTime = System.currentTimeMillis();
                this.ended = true;
                game.repaint();
            } else {
                this.ended = false;
                game.setMode(1);
                game.tickCount = 0;
                this.stage = 0;
                this.state = 0;
                this.primary.length = 0;
                this.secondary.length = 0;

                game.effectLevel = 0;
                where = game.nearestBlock(game.playerBlock);
                // Offset of the block's record in blockData: field 0 is the row, 1 the column, 2
                // and 3 half-cell shifts, and 4 extra rows in lane mode 2.
                frameBase = where * game.blockStride;
                game.playerBlock = where;

                // value*64>>1 is value*32 pixels, so a shift of 1 is half a 64-pixel cell; with
                // column 5 this gives x = 320 + 32 = 352.
                xShift = GameCanvas.blockData[frameBase + 3] * 64 >> 1;
                yShift = GameCanvas.blockData[frameBase + 2] * 64 >> 1;
                x = GameCanvas.blockData[frameBase + 1] * 64 + xShift;
                if (game.laneMode == 2) {
                    y = GameCanvas.blockData[frameBase + 0] * 64 + GameCanvas.blockData[frameBase + 4] * 64 + yShift;
                } else {
                    y = GameCanvas.blockData[frameBase + 0] * 64 + yShift;
                }
                // Back to cell coordinates to find the tile under the boat.
                int rw = y / 64;
                int cl = x / 64;
                byte tNo = GameCanvas.tileMap[rw][cl];

                // Field 2 of the tile's record selects the tileAngles entry for playerHeading,
                // which update() copies into secondary.angle.
                byte flag = GameCanvas.tileTypes[tNo * game.tileStride + 2];
                game.playerHeading = game.tileAngles[flag];
                seqNo = 0;
            }
        } catch (Exception ee) {
            System.out.println("Exception in respown blt" + where + "ind_track  " + frameBase + "main.blockcnter" + game.playerBlock);
        }

    }

    public final void update() {
        try {
            try {
                // pick up the bonus assigned to the current block at this difficulty
                for (int j = 0; j < game.bonusBlocks[game.difficultyIndex].length; j++) {
                    // If the block appears more than once, the last match's value is kept.
                    if (game.playerBlock == game.bonusBlocks[game.difficultyIndex][j]) {
                        game.hitBonus = game.bonusValues[game.difficultyIndex][j];
                        game.hitFlag = true;
                    }
                }
                // Holds the boat for 3000 ms after the first respawn call; the return below skips
                // input, motion and animation for that time.
                if (((System.currentTimeMillis() - startTime) > 3000) && respawning) {
                    awaitingStart = false;
                    respawning = false;
                }

                if (respawning) {
                    moving = false;
                    dx = 0;
                    dy = 0;
                    return;
                }

                // Either button sets hit, but only in states 3 or 6; once hit is set, draw() turns
                // state 5 into 4.
                if ((game.downflag)&& !(hit)) {
                    if ((state == 3)||(state == 6)) {
                        hit = true;
                    }
                } else if ((game.upflag)&&!(hit)&&
                        ((state == 3)||(state == 6)))
                 {
                    hit = true;
                }

            } catch (Exception ee) {
                System.out.println("Exception in the update of boat11111" + ee);
            }
            try {
                // Releasing the button in state 0 with no impulse and no boost launches the boat:
                // the built-up thrust becomes primary, its length is kept in baseSpeed for the
                // decay, and secondary starts over.
                if (game.upReleased && primary.length <= 0 && state == 0 && !game.speedUp) {
                    elapsed = 0;
                    game.upReleased = false;
                    primary.copyFrom(secondary);
                    baseSpeed = primary.length;
                    secondary.reset();
                }

                // Boosting while stopped lifts the coasting impulse straight to maxSpeed.
                if (game.speedUp && !moving && primary.length > 0) {
                    primary.length = game.maxSpeed;
                }
            } catch (Exception ee) {
                System.out.println("Exception in the update of boat 22222" + ee);
            }


            if (primary.length > 0 && (state == 0 || state == 1) && !animating) {
                elapsed += 100;
                // Linear decay with integer division: a baseSpeed of 12 stays 12 after two updates
                // (800/1000 = 0), drops to 11 at 1200, and reaches 0 after 30 updates, where
                // primary is reset below.
                primary.length = baseSpeed - (4 * elapsed) / 1000;
            }


            try {
                if (moving && (state == 0) && (!blocked) && !(respawning)) {
                    secondary.angle = game.playerHeading;

                    // Thrust grows by 2 on even frame ticks, so from 0 it reaches the default
                    // limit of 12 in six such ticks.
                    if (secondary.length < speedLimit) {
                        if (game.frameTick % 2 == 0) {
                            secondary.length += 2;
                        }
                    }

                    if (game.speedUp) {
                        // Boost profile by phaseCounter: full maxSpeed for 0..2, then 5 and 10
                        // below it; the block below ends the boost once the counter passes 4.
                        if (game.phaseCounter < 3) {
                            secondary.length = game.maxSpeed;
                        } else if (game.phaseCounter == 3) {
                            secondary.length = game.maxSpeed - 5;
                        } else if (game.phaseCounter == 4) {
                            secondary.length = game.maxSpeed - 10;
                        }
                    } else if (secondary.length > speedLimit) {
                        secondary.length = speedLimit;
                    }
                } else if (moving && (!blocked) && !(respawning)) {
                    secondary.angle = game.playerHeading;
                }


                if (game.speedUp) {
                    game.phaseCounter++;
                    if (game.phaseCounter > 4) {
                        game.speedUp = false;
                        game.phaseCounter = 0;
                    }
                }

                if (primary.length > 0) {
                    rotateOffset(primary.angle, primary.length, game);
                    primary.deltaX = offsetX;
                    primary.deltaY = offsetY;
                } else {
                    primary.reset();
                }

                // offsetX and offsetY are shared scratch, so each arm copies them before the next
                // rotateOffset call overwrites them.
                rotateOffset(secondary.angle, secondary.length, game);
                secondary.deltaX = offsetX;
                secondary.deltaY = offsetY;
                // The two vectors simply add, so primary (5, 0) plus secondary (0, -3) gives dx 5
                // and dy -3.
                dx = primary.deltaX + secondary.deltaX;
                dy = primary.deltaY + secondary.deltaY;



                // Stops all motion when the next step would go below the last map row, until
                // the first lap.
                if (y + dy > game.mapHeightCells * 64 - 64 && laps == 0) {
                    dy = 0;
                    dx = 0;
                }
                if (state == 0) {
                    // Uses the width and height stored by the last draw together with the pending
                    // dx and dy; a nonzero result is a tile event for the game.
                    byte event = game.checkBlock(x, y, width, height, dx, dy);
                    if (event != 0) {
                        game.onTileEvent(event);
                    }
                    // Stops the boat and marks it ended, so the next respawn call takes the
                    // placement branch.
                    if (game.effectLevel >= 9) {
                        this.moving = false;
                        this.ended = true;
                    }

                }
                game.advance();


            } catch (Exception ee) {
                System.out.println("Exception in 4444444" + ee);
            }
            if (animating) {
                try {
                    // The sequence sets state, one entry per update.
                    state = sequence[frameIndex];
                    if (heading != 90 || heading != 270) {
                        frameIndex++;
                    }
                    // At the end of the sequence the index wraps and a looped sequence reports
                    // cycleDone once. The boat then either respawns (seqNo 1 and not ended) or
                    // gets back the moving flag that startSequence saved.
                    if (frameIndex >= sequence.length) {
                        frameIndex = 0;
                        if (looping) {
                            cycleDone = true;
                            looping = false;
                        }

                        if (state == 1) {
                            if (normalizeAngle(heading) == 180) {
                                seqNo = 1;
                                state = 1;
                            }
                        }

                        if (seqNo == 1 && !ended) {
                            respawn();
                        } else {
                            moving = wasMoving;
                        }
                        animating = false;
                    }
                    // seqNo holds draw()'s last choice, so this also fires mid-sequence whenever
                    // it is 1 and the boat is not ended.
                    if (seqNo == 1 && !ended) {
                        respawn();
                    }

                } catch (Exception ee) {
                    System.out.println("Exception in the 999999" + ee);
                }
            }
        } catch (Exception r) {
            System.out.println("Exception in the update of boat " + r + "    " + game.playerHeading);

        }

    }

    /**
     * frameIndex is not reset here; it is already 0, because completing a sequence sets it back.
     */
    public final void startSequence() {
        wasMoving = moving;
        sequence = LOOP_FRAMES;
        animating = true;
        looping = true;
    }

    /**
     * Moves the boat without carrying over the pending step.
     */
    public final void setPosition(int x, int y) {
        dx = dy = 0;
        this.x = x;
        this.y = y;
        moving = false;
    }

    public final void draw(Graphics g) {
        // The shadow appears only after the first two sequence frames.
        if (animating && frameIndex > 1) {
            game.drawShadow(g, x, y, frame);
        }
        byte frameToDraw = 0;
        int normAngle = normalizeAngle(game.playerHeading);
        seqNo = state;
        // Heading in 10-degree steps, 0..35, which indexes bodyFrames, frameFlags and the frame
        // size tables; 36 (from 360) wraps to 0.
        frame = normAngle / 10;
        if (frame > 35) {
            frame = 0;
        }
        if (seqNo == 5) {
            if (hit) {
                state = 4;
                seqNo = 4;
                heading = 0;
            }
        }
        // State 3 is remapped by the sequence heading: 270 gives 7, 90 gives 11, 0 gives 6 and 180
        // keeps 3.
        if (seqNo == 3) {
            if (normalizeAngle(heading) == 180) {
                seqNo = 3;
            } else if (normalizeAngle(heading) == 270) {
                seqNo = 7;
            } else if (normalizeAngle(heading) == 90) {
                seqNo = 11;
            } else if (normalizeAngle(heading) == 0) {
                seqNo = 6;
            }
        } else if (seqNo == 5) {
            if (normalizeAngle(heading) == 180) {
                seqNo = 5;
            } else if (normalizeAngle(heading) == 0) {
                seqNo = 4;
            }
        } else if (seqNo == 1) {
            if (normalizeAngle(heading) == 180) {
                seqNo = 1;
                state = 1;
            } else if (normalizeAngle(heading) == 0) {
                seqNo = 0;
                state = 0;
            }
        }
        try {
            // Five images per sequence row, so seqNo 3 at 30 degrees gives 3*5 + bodyFrames[3] =
            // 15 + 4 = 19.
            frameToDraw = (byte) (seqNo * 5 + BoatSprite.bodyFrames[frame]);

            if (seqNo == 11) {
                // Sequence 11 reuses row 7 (35 = 7*5) and adds 0x2000 to the heading's flags.
                frameToDraw = (byte) (35 + BoatSprite.bodyFrames[frame]);
                GameCanvas.drawSprite(g, x - game.cameraX, y - game.cameraY, game.spriteW[frameToDraw],
                        game.spriteH[frameToDraw], palette, game.paletteIndex[frameToDraw], 0x2000|BoatSprite.frameFlags[frame]);
            } else if (game.spinning) {
                // Spinning turns the drawn angle a quarter turn ahead and folds it into 0..359, so
                // an angle of 300 gives 390 % 360 = 30 and frame 3; the image still follows the
                // unturned angle in row animBase.
                game.angle = game.angles[game.angleIndex] + 90;
                game.angle %= 360;
                if (game.angle < 0) {
                    game.angle = 360 + game.angle;
                }
                frame = game.angle / 10;
                game.animIndex = game.animBase * 5 + BoatSprite.bodyFrames[game.angles[game.angleIndex] / 10];
                GameCanvas.drawSprite(g, x - game.cameraX, y - game.cameraY, game.spriteW[game.animIndex],
                        game.spriteH[game.animIndex], palette, game.paletteIndex[game.animIndex], BoatSprite.frameFlags[frame]);

            } else if (!moving && seqNo == 0 && !game.paused) {
                // idle bobbing while the boat stands still
                GameCanvas.drawSprite(g, x - game.cameraX + wobbleX[wobbleIndex], y - game.cameraY + wobbleY[wobbleIndex], game.spriteW[frameToDraw],
                        game.spriteH[frameToDraw], palette, game.paletteIndex[frameToDraw], BoatSprite.frameFlags[frame]);
                // Eight wobble offsets, advanced by one on each draw.
                wobbleIndex++;
                if (wobbleIndex > 7) {
                    wobbleIndex = 0;
                }
            } else {
                GameCanvas.drawSprite(g, x - game.cameraX, y - game.cameraY, game.spriteW[frameToDraw],
                        game.spriteH[frameToDraw], palette, game.paletteIndex[frameToDraw], BoatSprite.frameFlags[frame]);
            }
            // Stored here for checkBlock on the next update.
            width = game.frameWidths[frame];
            height = game.frameHeights[frame];

            // Effects are drawn over the boat only from effect level 6 up.
            if (game.effectLevel >= 6) {
                game.drawEffects(g, x, y, this.effectSlots);
            }
        } catch (Exception exe) {
            System.out.println("boattype boat  " + this.type + "  frmno  " + frame + "  bfrm  " + BoatSprite.bodyFrames[frame]
                    + "  man  " + BoatSprite.frameFlags[frame] + " in " + frameToDraw + " ,seqno is    " + seqNo + "," + exe);
        }



    }
    
}
