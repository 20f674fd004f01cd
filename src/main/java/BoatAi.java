/*
 * Drives one computer-controlled racing boat on a tile map made of numbered track blocks, shared
 * through the GameCanvas held in world. reset places the boat on the start line and derives its
 * speed settings from the player boat's speedLimit. update runs once per tick: it finds the boat's
 * block, steers along the tile direction, sets a speed limit by comparing block and lap with the
 * player, knocks the two boats apart, reacts to block events and moves the boat. The boat's
 * velocity is the sum of two Motion vectors: motion carries knock-back that decays over time, and
 * steer carries forward driving along heading. draw renders the boat and refreshes sizeW/sizeH,
 * which collision uses on the next update; respawn works across two calls.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Uses from BoatBase: rotateOffset, which leaves its result in offsetX/offsetY, plus
 * normalizeAngle, dirX/dirY and the static frame tables.
 */
public final class BoatAi extends BoatBase {
    /**
     * Offset of a block record in GameCanvas.blockData, always computed as block number times
     * world.blockStride. At +0 the record holds the row, at +1 the column, at +2 the height and at
     * +3 the width, all in 64-pixel cells.
     */
    public int cellIndex;
    /**
     * Tile id under the boat, read when adjustToTarget repositions it and used to look up the new
     * heading.
     */
    public byte terrainType;
    public int tileRow;
    public int tileCol;

    /**
     * Half a block's width and height in pixels, added to its corner so that repositioning lands
     * on the block's center.
     */
    public int halfWidth;
    public int halfHeight;

    /**
     * adjustToTarget's loop overwrites these on each pass, so they end up holding the level's last
     * range, with rangeStart one past the stored start.
     */
    public int rangeStart;
    public int rangeEnd;

    /**
     * Set by update when blockIndex matches a range end. It makes updateBlock also search around
     * world.targetBlock, and is cleared once the boat is found there.
     */
    public boolean targetPending;

    /**
     * Scratch rectangle reused by avoidObstacles for the player's boat and by updateBlock for each
     * candidate block, so its values only hold within one call.
     */
    public int obstacleX, obstacleY, obstacleW, obstacleH;

    /**
     * Window of block numbers updateBlock scans: the center block minus 5 up to plus 5, clamped to
     * 0 and blockCount-1, with searchEnd itself excluded.
     */
    public int searchStart;
    public int searchEnd;

    /**
     * Set when hitCount reaches 9, and also used by respawn to tell its first call from its
     * second.
     */
    public boolean levelDone;
    public byte animState;
    public byte phase;
    /**
     * Counts the hits from event codes 1 to 4. At 9 the boat disengages, and respawn's second
     * phase resets the count.
     */
    public byte hitCount;

    /**
     * Sprite data for this boat's spriteSet, chosen in reset.
     */
    public short[] frameData;

    /**
     * Per-tick displacement added to posX/posY. It is the sum of the motion and steer vectors and
     * may be adjusted by avoidObstacles.
     */
    public int velX;
    public int velY;
    /**
     * Becomes true once the third lap time is stored. It stops further lap recording and keeps
     * update from engaging the boat automatically.
     */
    public boolean pathRecorded;
    /**
     * World pixel position, used as the top-left of the sizeW by sizeH collision box and as the
     * point tested for block containment.
     */
    public int posX;
    public int posY;
    /**
     * Collision box size, 20 by 20 until the first draw replaces it with the current frame's width
     * and height.
     */
    public int sizeW;
    public int sizeH;

    public int frameIndex;
    /**
     * Knock-back vector: after a hit its angle is set and its speed decays from speedSetting as
     * elapsed grows.
     */
    public Motion motion;
    /**
     * Driving vector: while engaged its angle follows heading and its speed ramps toward
     * speedLimit.
     */
    public Motion steer;
    /**
     * Direction in degrees; draw maps it to one of 36 frames of 10 degrees each.
     */
    public int heading;
    /**
     * True while the boat drives under its own steering. update turns it on once knock-back has
     * stopped, if world.autoStart is set.
     */
    public boolean engaged;
    /**
     * Milliseconds since the last knock-back, advanced by 100 each tick while motion.speed is
     * positive.
     */
    public int elapsed;
    /**
     * Knock-back speed lost per 1000 ms of elapsed.
     */
    public int drag;
    /**
     * Track block the boat currently occupies, as located by updateBlock and compared against
     * world.playerBlock.
     */
    public int blockIndex;
    public int speedSetting;
    /**
     * While respawning, update freezes the boat. The flag clears 3000 ms after respawnTime.
     */
    public boolean respawning;
    public long respawnTime;

    /**
     * A queued turn. updateHeading applies turnRate*turnSteps in the direction given by turnDir (1
     * adds, anything else subtracts) once, then clears the flag; turnAmount persists until reset.
     */
    public boolean turnPending;
    public int turnDir;
    public int turnAmount;
    public GameCanvas world;
    /**
     * Base value that speedLimit is derived from on every tick, depending on the boat's position
     * relative to the player.
     */
    public byte cruiseSpeed;
    /**
     * "1", "2" or "3" selects the start slot, speed offset, handling and reposition offsets; any
     * other value leaves those settings unchanged.
     */
    public String boatType;

    public int speedLimit;
    /**
     * Most degrees turnToward rotates heading in one tick.
     */
    public int turnRate;
    public int turnSteps;
    public int steerRange;
    /**
     * Boost state: boostTicks counts the ticks since startBoost, and boostSpeed is the steering
     * speed during the first three.
     */
    public boolean boosted;
    public byte boostTicks;
    public byte boostSpeed;
    /**
     * While animating, update copies animFrames[animIndex] into currentAnim on each tick until the
     * sequence ends.
     */
    public boolean animating;
    public byte spriteSet;
    public int[] animFrames;
    public int animIndex;
    /**
     * Direction code, 0, 90, 180 or 270, that draw uses to pick a displayState variant.
     */
    public int angleLock;
    public boolean flipped;
    public int displayState, currentAnim;
    /**
     * Laps completed, 0 to 2. It indexes the lap-time arrays and is compared with the player's
     * laps.
     */
    public byte trailIndex;
    /**
     * Clock minutes, seconds and tenths recorded each time the boat wraps past the top of the map.
     */
    public int[] lapMinutes, lapSeconds, lapTenths;
    public int[] tmpBuffer;

    /**
     * Cycles 0 to 7 through dirX/dirY so that an idle boat is drawn with a small bobbing offset.
     */
    public byte wakeFrame;

    /**
     * Only sets defaults and stores the canvas and type. Speeds and position come from reset,
     * which needs world.playerBoat to be ready.
     */
    public BoatAi(GameCanvas gamecanvas, String s) {
        cellIndex = 0;
        terrainType = 0;
        tileRow = 0;
        tileCol = 0;
        searchStart = 0;
        searchEnd = 0;
        levelDone = false;
        animState = 0;
        phase = 0;
        hitCount = 0;
        velX = 0;
        velY = 0;
        pathRecorded = false;
        posX = 0;
        posY = 0;
        sizeW = 20;
        sizeH = 20;
        frameIndex = 0;
        motion = new Motion();
        steer = new Motion();
        heading = 0;
        engaged = false;
        elapsed = 0;
        drag = 15;
        blockIndex = 0;
        speedSetting = 0;
        respawning = false;
        respawnTime = 0L;
        turnPending = false;
        turnDir = 0;
        turnAmount = 0;
        boatType = "";
        speedLimit = 10;
        turnRate = 10;
        turnSteps = 3;
        boosted = false;
        boostTicks = 0;
        boostSpeed = 35;
        animating = false;
        animIndex = 0;
        angleLock = 180;
        flipped = false;
        displayState = 0;
        currentAnim = 0;
        lapMinutes = new int[3];
        lapSeconds = new int[3];
        lapTenths = new int[3];
        tmpBuffer = new int[12];
        wakeFrame = 0;
        world = gamecanvas;
        boatType = s;
    }

    /**
     * Clears motion, turning, animation and lap state. It must run after world.playerBoat has its
     * speedLimit, because each type's limits derive from it: type 1 gets +4, type 2 gets -2 and
     * type 3 gets +1. With a player limit of 10 that gives 14, 8 and 11.
     */
    public final void reset() {
        animating = false;
        phase = 0;
        animState = 0;
        levelDone = false;
        turnAmount = 0;
        motion.speed = 0;
        steer.speed = 0;
        motion.angle = 0;
        steer.angle = 0;
        turnPending = false;
        respawning = false;
        blockIndex = 0;
        heading = 0;
        engaged = false;
        pathRecorded = false;
        currentAnim = 0;
        displayState = 0;
        trailIndex = 0;
        if (boatType.equals("1"))
        {
            cruiseSpeed = (byte) (world.playerBoat.speedLimit + 4);
            speedLimit = (byte) (world.playerBoat.speedLimit + 4);
            turnRate = 10;
            turnSteps = 2;
            steerRange = 10;

            spriteSet = GameCanvas.spriteSetTable[0];
            // The three types start side by side at startCol*64 plus 5, 100 or 40 pixels, so they
            // don't overlap at the start.
            posX = world.startCol * 64 + 5;
            posY = world.startRow + 15;
        } else
        if (boatType.equals("2"))
        {
            cruiseSpeed = (byte) (world.playerBoat.speedLimit - 2);
            speedLimit = (byte) (world.playerBoat.speedLimit - 2);
            turnRate = 15;
            turnSteps = 2;
            steerRange = 6;

            spriteSet = GameCanvas.spriteSetTable[1];
            posX = world.startCol * 64 + 100;
            posY = world.startRow + 15;
        } else
        if (boatType.equals("3"))
        {
            cruiseSpeed = (byte) (world.playerBoat.speedLimit + 1);
            speedLimit = (byte) (world.playerBoat.speedLimit + 1);
            turnRate = 15;
            turnSteps = 2;
            steerRange = 7;

            spriteSet = GameCanvas.spriteSetTable[2];
            posX = world.startCol * 64 + 40;
            posY = world.startRow + 15;
        }
        // A boatType outside the three leaves spriteSet at its previous value, 0 on the first
        // call.
        frameData = world.spriteData[spriteSet];
    }

    /**
     * animState 0 to 2 draw the hull with a growing overlay, 3 draws the overlay alone, and any
     * other value draws nothing.
     */
    public final void drawState(Graphics g) {        
    switch(animState)
        {
        case 0:
            GameCanvas.drawSprite(g, posX - world.cameraX, posY - world.cameraY, world.spriteW[0], world.spriteH[0], frameData, world.paletteIndex[0], BoatBase.frameFlags[0]);
            g.drawImage(world.overlayImages[0], (posX - world.cameraX) - 4, (posY - world.cameraY) + 1, Graphics.TOP | Graphics.LEFT);
            return;

        case 1:
            GameCanvas.drawSprite(g, posX - world.cameraX, posY - world.cameraY, world.spriteW[0], world.spriteH[0], frameData, world.paletteIndex[0], BoatBase.frameFlags[0]);
            g.drawImage(world.overlayImages[1], (posX - world.cameraX) - 9, (posY - world.cameraY) - 3, Graphics.TOP | Graphics.LEFT);
            return;

        case 2:
            GameCanvas.drawSprite(g, posX - world.cameraX, posY - world.cameraY, world.spriteW[0], world.spriteH[0], frameData, world.paletteIndex[0], BoatBase.frameFlags[0]);
            g.drawImage(world.overlayImages[2], (posX - world.cameraX) - 12, (posY - world.cameraY) - 8, Graphics.TOP | Graphics.LEFT);
            return;

        case 3:
            g.drawImage(world.overlayImages[3], (posX - world.cameraX) - 18, (posY - world.cameraY) - 10, Graphics.TOP | Graphics.LEFT);
            return;
        default:
        	break;
        }
    }

    
    // Pushes this boat and the player's boat apart when they collide.
    private void avoidObstacles() {
    // The player's rectangle is copied into the obstacle fields so the overlap tests below can
    // share one set of names.
    obstacleX = world.playerBoat.x;
    obstacleY = world.playerBoat.y;
    obstacleW = world.playerBoat.width;
    obstacleH = world.playerBoat.height;
    // sideTouched tests the boat's next position (position plus velocity) against the player's
    // rectangle; a nonzero code names which side touches.
    if(GameCanvas.sideTouched(posX + velX, posY + velY, sizeW, sizeH, obstacleX, obstacleY, obstacleW, obstacleH) != 0)
    {
        int t = 0;
        // Each case adds an overlap depth to the velocity. For example, with posY 100 and the
        // player at y 80 with height 30, case 1 gives t = 100 - 110 = -10, so velY drops by 10.
        switch(GameCanvas.sideTouched(posX + velX, posY + velY, sizeW, sizeH, obstacleX, obstacleY, obstacleW, obstacleH))
        {
        case 1:
        case 2:
        case 6:
        	{
                t = posY - (obstacleY + obstacleH);
                velY += t;
                break;
        	}
        case 3:
        case 4:
        case 5:
        	{
            t = (posY + sizeH) - obstacleY;
            velY += t;
            break;
        	}
        case 7:
        	{
            t = (posX + sizeW) - obstacleX;
            velX += t;
            break;
        	}
        case 8:
        	{
            t = posX - (obstacleX + obstacleW);
            velX += t;
            break;
        	}
        default:
        	break;
        		
        }
        // Checks whether the current rectangles, not the next ones, already overlap: a corner of
        // either box lies inside the other. Only then are both boats knocked apart.
        if(posX >= obstacleX && posX <= obstacleX + obstacleW && posY >= obstacleY && posY <= obstacleY + obstacleH || posX + sizeW >= obstacleX && posX + sizeW <= obstacleX + obstacleW && posY >= obstacleY && posY <= obstacleY + obstacleH||
           obstacleX >= posX && obstacleX <= posX + sizeW && obstacleY >= posY && obstacleY <= posY + sizeH|| obstacleX + obstacleW >= posX && obstacleX + obstacleW <= posX + sizeW && obstacleY >= posY && obstacleY <= posY + sizeH)
        {
           // Heading picks a sector: 315 to 45, 135 to 225, 45 to 135 or 225 to 315. Inside a
           // sector, comparing y (or x) positions decides which boat gets steer.angle+180 and
           // which gets steer.angle. Both restart their knock-back at speed 5 from elapsed 0.
           // Where the player's fields are set first, baseSpeed takes this boat's speed before it
           // becomes 5.
           if((heading >= 315) || (heading <= 45)){
                 if(posY>world.playerBoat.y){
                  elapsed = 0;
                  motion.speed = 5;
                  steer.speed = 0;
                  speedSetting = motion.speed;
                  motion.angle = BoatBase.normalizeAngle(steer.angle + 180);
                  world.playerBoat.elapsed = 0;
                  world.playerBoat.primary.length = 5;
                  world.playerBoat.secondary.length = 0;
                  world.playerBoat.baseSpeed   = motion.speed;
                  world.playerBoat.primary.angle = BoatBase.normalizeAngle(steer.angle);
              }else
                 {
                     world.playerBoat.elapsed = 0;
                     world.playerBoat.primary.length = 5;
                     world.playerBoat.secondary.length = 0;
                     world.playerBoat.baseSpeed   = motion.speed;
                     world.playerBoat.primary.angle = BoatBase.normalizeAngle(steer.angle + 180);
                     elapsed = 0;
                     motion.speed = 5;
                     steer.speed = 0;
                     speedSetting = motion.speed;
                     motion.angle = BoatBase.normalizeAngle(steer.angle);
               }
           }else if((heading>135) && (heading<=225)){
               if(posY>world.playerBoat.y){
                    world.playerBoat.elapsed = 0;
                    world.playerBoat.primary.length = 5;
                    world.playerBoat.secondary.length = 0;
                    world.playerBoat.baseSpeed   = motion.speed;
                    world.playerBoat.primary.angle = BoatBase.normalizeAngle(steer.angle + 180);
                  elapsed = 0;
                  motion.speed = 5;
                  steer.speed = 0;
                  speedSetting = motion.speed;
                  motion.angle = BoatBase.normalizeAngle(steer.angle);
               }else
                 {
                  elapsed = 0;
                  motion.speed = 5;
                  steer.speed = 0;
                  speedSetting = motion.speed;
                  motion.angle = BoatBase.normalizeAngle(steer.angle + 180);
                  world.playerBoat.elapsed = 0;
                  world.playerBoat.primary.length = 5;
                  world.playerBoat.secondary.length = 0;
                  world.playerBoat.baseSpeed   = motion.speed;
                 world.playerBoat.primary.angle = BoatBase.normalizeAngle(steer.angle);
               }

           }else if((heading>45) && (heading<=135)){
               if(posX>world.playerBoat.x){
                        world.playerBoat.elapsed = 0;
                        world.playerBoat.primary.length = 5;
                        world.playerBoat.secondary.length = 0;
                        world.playerBoat.baseSpeed   = motion.speed;
                        world.playerBoat.primary.angle = BoatBase.normalizeAngle(steer.angle + 180);
                        elapsed = 0;
                        motion.speed = 5;
                        steer.speed = 0;
                        speedSetting = motion.speed;
                        motion.angle = BoatBase.normalizeAngle(steer.angle);
               }else
                 {
                     elapsed = 0;
                     motion.speed = 5;
                     steer.speed = 0;
                     speedSetting = motion.speed;
                     motion.angle = BoatBase.normalizeAngle(steer.angle + 180);
                     world.playerBoat.elapsed = 0;
                     world.playerBoat.primary.length = 5;
                     world.playerBoat.secondary.length = 0;
                     world.playerBoat.baseSpeed   = motion.speed;
                     world.playerBoat.primary.angle = BoatBase.normalizeAngle(steer.angle);
               }

           }else if((heading>225) && (heading<=315)){
               if(posX>world.playerBoat.x){
                  elapsed = 0;
                  motion.speed = 5;
                  steer.speed = 0;
                  speedSetting = motion.speed;
                  motion.angle = BoatBase.normalizeAngle(steer.angle + 180);
                  world.playerBoat.elapsed = 0;
                  world.playerBoat.primary.length = 5;
                  world.playerBoat.secondary.length = 0;
                  world.playerBoat.baseSpeed   = motion.speed;
                  world.playerBoat.primary.angle = BoatBase.normalizeAngle(steer.angle);
               }else
                 {
                     world.playerBoat.elapsed = 0;
                     world.playerBoat.primary.length = 5;
                     world.playerBoat.secondary.length = 0;
                     world.playerBoat.baseSpeed   = motion.speed;
                     world.playerBoat.primary.angle = BoatBase.normalizeAngle(steer.angle + 180);
                     elapsed = 0;
                     motion.speed = 5;
                     steer.speed = 0;
                     speedSetting = motion.speed;
                     motion.angle = BoatBase.normalizeAngle(steer.angle);
               }
           }
        }
    }
 

}

    /**
     * Turns toward the angle of the tile under the boat, its base direction, with the accumulated
     * turnAmount added to it.
     */
    private void updateHeading() {
	    // Row and column come from dividing by the 64-pixel tile size. For example, posX 130 and
	    // posY 70 give row 1, column 2.
	    int row = posY / 64;
        int col = posX / 64;
        byte tile = GameCanvas.tileMap[row][col];
        // The tile type's third byte indexes tileAngles to give that tile's base direction.
        byte direction = GameCanvas.tileTypes[tile * world.tileStride + 2];         
        short tileAngle = world.tileAngles[direction];
        if(turnPending)
        {
            if(turnDir == 1)
                turnAmount += turnRate * turnSteps;
            else
                turnAmount -= turnRate * turnSteps;
            turnPending = false;
        }
        turnToward(BoatBase.normalizeAngle(tileAngle + turnAmount));
    }

    
    // Rotates the heading toward the given angle by at most turnRate degrees.
    private void turnToward(int i) {
        // j is the raw angular gap. If the target is within turnRate either way around the circle,
        // heading snaps to it; otherwise it moves turnRate toward it.
        int j;
        if((j = Math.abs(i - heading)) > turnRate && 360 - j > turnRate)
        {
            // For example, with heading 350 and target 5: j = 345, 360 - 345 = 15 > 10, and i -
            // heading = -345 < -180, so heading becomes 360 before normalizeAngle. With heading 10
            // and target 200 the gap of 190 exceeds 180, so heading drops by 10.
            if(i - heading > 0 && i - heading <= 90 || i == 0 && heading > 180 || i - heading < -180)
                heading += turnRate;
            else
            if(i - heading > 180 || i - heading < 0 || i == 0 && heading < 90 && heading != 0)
                heading -= turnRate;
        } else
        {
            heading = i;
        }
        heading = BoatBase.normalizeAngle(heading);
    }
    
    /**
     * Resetting boostTicks restarts the boost profile in update from full boostSpeed, even if a
     * boost is already running.
     */
    private void startBoost()
    {
        boosted = true;
        boostTicks = 0;
    }
    

    
    
    /**
     * Order each tick: publish a target block, locate the block, handle the respawn freeze, steer,
     * decay knock-back, set the speed limit, push apart from the player, build velocity, handle
     * events, advance animation, move, and wrap laps. Any exception ends the tick early after
     * printing a message.
     */
    public final void update() {
        try{
       
        // When blockIndex equals one of the level's range ends, the matching target block is
        // written to world.targetBlock so updateBlock searches there too.
        for(int j = 0; j < world.rangeEnds[world.levelIndex].length; j++)
            if(blockIndex == world.rangeEnds[world.levelIndex][j])
            {
                world.targetBlock = world.targetBlocks[world.levelIndex][j];
                targetPending = true;
            }

        updateBlock();
        if(System.currentTimeMillis() - respawnTime > 3000L && respawning)
            respawning = false;
        // During the freeze the velocity is zeroed and the method returns before steering or
        // moving.
        if(respawning)
        {
            engaged = false;
            velX = 0;
            velY = 0;
            return;
        }
        // Cleared so the offset fields hold nothing from an earlier tick before rotateOffset runs.
        offsetX = 0;
        offsetY = 0;
        updateHeading();
        // A boost also raises knock-back speed while the boat is not yet engaged.
        if(boosted && !engaged && motion.speed > 0)
            motion.speed = boostSpeed;
        if(motion.speed > 0 && !animating && (currentAnim == 0 ||currentAnim== 1))
        {
            // Knock-back decays linearly. With speedSetting 5 and drag 15: after one tick 5 -
            // 1500/1000 = 4, after two 2, after three 1, after four -1, which ends the knock-back.
            elapsed += 100;
            motion.speed = speedSetting - drag * elapsed / 1000;
        } else
        if(!engaged && !pathRecorded && world.autoStart)
            engaged = true;
        // Runs every tick, so a boat that falls far behind the player is moved up before steering
        // is applied.
        adjustToTarget();
        // Steering applies only when engaged, not animating through another state, and not
        // respawning; otherwise steer keeps its previous angle and speed.
        if (engaged && currentAnim==0 && respawning == false){
            steer.angle = heading;
        // Speed limit follows the player's position: faster when behind, slower when ahead
        if (steer.speed < speedLimit)
        {
                // Steering speed rises by 2 per tick up to speedLimit. The lap count (trailIndex
                // against laps) takes priority over block distance. Example with cruiseSpeed
                // 14: behind gives 15, a lap ahead gives 8, same lap and more than 4 blocks ahead
                // gives 10, fewer than 4 gives 12. Exactly 4 ahead leaves the limit unchanged.
                steer.speed += 2;
                if (steer.speed > speedLimit)
                    steer.speed = speedLimit;
                if ((blockIndex< world.playerBlock
                        &&trailIndex== world.playerBoat.laps)
                        ||trailIndex<world.playerBoat.laps){ 
                    speedLimit = cruiseSpeed + 1;
                }else
		if ((blockIndex>  world.playerBlock
                        && trailIndex==  world.playerBoat.laps)
                        ||trailIndex>world.playerBoat.laps){
                  if(trailIndex>world.playerBoat.laps){
                    speedLimit = cruiseSpeed - 6;
                }else{
		if (blockIndex- world.playerBlock> 4)
		{
                                    
                	speedLimit = cruiseSpeed - 4;
		} 
                else if(blockIndex-world.playerBlock<4){
                    speedLimit = cruiseSpeed - 2;
                }
               }
            } else if(steer.speed > speedLimit)
            {
                speedLimit = cruiseSpeed;
            }
         }
         else if((this.blockIndex < world.playerBlock && this.trailIndex == world.playerBoat.laps) || this.trailIndex < world.playerBoat.laps)
            this.speedLimit = this.cruiseSpeed + 1;
         else if(this.blockIndex > world.playerBlock && this.trailIndex == world.playerBoat.laps || this.trailIndex > world.playerBoat.laps)
         {
            if(this.trailIndex > world.playerBoat.laps)
               this.speedLimit = this.cruiseSpeed - 6;
            else if(this.blockIndex - world.playerBlock > 4)
               this.speedLimit = this.cruiseSpeed - 4;
            else if(this.blockIndex - world.playerBlock < 4)
               this.speedLimit = this.cruiseSpeed - 2;
         }
         else if(this.steer.speed > this.speedLimit)
            this.speedLimit = this.cruiseSpeed;
        
         // Boost overrides the limit. It gives boostSpeed for the first 3 ticks, then 5 or 10 less
         // for boostTicks 3 or 4. Any other count leaves steer.speed as it was.
         if(this.boosted)
         {
            if(this.boostTicks < 3)
               this.steer.speed = this.boostSpeed;
            else if(boostTicks == 3)
               this.steer.speed = this.boostSpeed - 5;
            else if(boostTicks == 4)
               this.steer.speed = this.boostSpeed - 10;
         }
         else if(this.steer.speed > this.speedLimit)
            this.steer.speed = this.speedLimit;
        }
        // Boost ticks count whether or not the boat is engaged, so a boost lasts five updates
        // (ticks 0 to 4).
        if(boosted)
        {
            boostTicks++;
            if(boostTicks > 4)
            {
                boosted = false;
                boostTicks = 0;
            }
        }
        // The boats are pushed apart only while the player's state is 0 and this boat is within a
        // window around the camera: -50 to 226 across and -50 to 258 down.
        if(world.playerBoat.state==0 && (posX - world.cameraX) > -50 && (posX - world.cameraX) < 226 && (posY - world.cameraY) > -50 &&
           (posY - world.cameraY) < 258)
            avoidObstacles();
        // The final velocity is the knock-back vector plus the steering vector. rotateOffset
        // leaves its result in offsetX/offsetY, so motion.dx/dy must be copied before the second
        // call below overwrites them.
        if(motion.speed > 0)
        {
            rotateOffset(motion.angle, motion.speed, world);
            motion.dx = offsetX;
            motion.dy = offsetY;
        } else
        {
            motion.reset();
        }
        rotateOffset(steer.angle, steer.speed, world);
        steer.dx = offsetX;
        steer.dy = offsetY;
        velX = motion.dx + steer.dx;
        velY = motion.dy + steer.dy;
        // Events are tested at the next position (velocity included) and only while currentAnim is
        // 0.
        if(currentAnim == 0){
            byte curEvent;
            if((curEvent = world.checkBlock(posX, posY, sizeW, sizeH, velX, velY)) != 0)
                handleEvent(curEvent);
            if(hitCount >= 9)
            {
                engaged = false;
                levelDone = true;
            }
        }
        if(animating)
        {
            // When the sequence ends, a displayState of 1 triggers respawn, and the boat is
            // engaged again either way.
            currentAnim = animFrames[animIndex];
            if(angleLock != 90 || angleLock != 270)
                animIndex++;
            if(animIndex >= animFrames.length)
            {
                animIndex = 0;
                if(displayState == 1)
                    respawn();
                engaged = true;
                animating = false;
            }
        }
        // Position moves only after all velocity adjustments and event reactions above.
        posX += velX;
        posY += velY;
        // Past the top of the map: record the lap and wrap back to the bottom
        if(posY < 208)
        {
            if(!pathRecorded)
            {
                // The clock is stored at trailIndex; after the third lap is stored, pathRecorded
                // stops further writes, which keeps the index within the 3-entry arrays.
                lapMinutes[trailIndex] = world.clockMinutes;
                lapSeconds[trailIndex] = world.clockSeconds;
                lapTenths[trailIndex] = world.clockTenths;
                if(trailIndex < 2)
                    trailIndex++;
                else
                    pathRecorded = true;
            }
            // Carries the overshoot to the bottom. For example, with mapHeightCells 50 (3200
            // pixels) and posY 200, the new posY is 3200 - 208 - 8 = 2984. blockIndex 2 then
            // points updateBlock's search at the start of the track.
            posY = world.mapHeightCells * 64 - 208 - (208 - posY);
            blockIndex = 2;
        }
        }
        catch(Exception exception){
          System.out.println("Exception in updatre of ai:"+ exception+""+blockIndex);
          }
    }


    
    /**
     * Reacts to one nonzero code from checkBlock. Codes 1 to 4 count as hits and knock the boat
     * back at speed 4 toward 270, 90, 180 or 0. Codes 5 to 8 knock it diagonally without counting.
     * Codes 9, 10 and 14 respawn, 12 boosts, 13 sets a speed floor and animates, and 15 reverses
     * knock-back. Code 11 and unlisted codes do nothing.
     */
    private void handleEvent(byte code) {
        switch(code)
        {
        case 1:
            hitCount++;
            steer.speed = 0;
            elapsed = 0;
            motion.speed = 4;
            speedSetting = motion.speed;
            motion.angle = 270;
            boosted = false;
            break;

        case 2:
            hitCount++;
            steer.speed = 0;
            elapsed = 0;
            motion.speed = 4;
            speedSetting = motion.speed;
            motion.angle = 90;
            boosted = false;
            break;

        case 3:
            hitCount++;
            steer.speed = 0;
            elapsed = 0;
            motion.speed = 4;
            speedSetting = motion.speed;
            motion.angle = 180;
            boosted = false;
            break;

        case 4:
            hitCount++;
            steer.speed = 0;
            elapsed = 0;
            motion.speed = 4;
            speedSetting = motion.speed;
            motion.angle = 0;
            boosted = false;
            break;

        case 5:
            steer.speed = 0;
            elapsed = 0;
            motion.speed = 4;
            speedSetting = motion.speed;
            motion.angle = 45;
            boosted = false;
            break;

        case 6:
            steer.speed = 0;
            elapsed = 0;
            motion.speed = 4;
            speedSetting = motion.speed;
            motion.angle = 135;
            boosted = false;
            break;

        case 7:
            steer.speed = 0;
            elapsed = 0;
            motion.speed = 4;
            speedSetting = motion.speed;
            motion.angle = 225;
            boosted = false;
            break;

        case 8:
            steer.speed = 0;
            elapsed = 0;
            motion.speed = 4;
            speedSetting = motion.speed;
            motion.angle = 315;
            boosted = false;
            break;

        // Codes 9 and 10 respawn and show their effect only while the boat is within -10 to 186
        // across and -10 to 218 down of the camera.
        case 9:
            if(posX - world.cameraX > -10 && posX - world.cameraX < 186 && posY - world.cameraY > -10 &&
               (posY - world.cameraY) < 218)
            {
                respawn();
                world.showEffectA = true;
                boosted = false;
            }
            break;

        case 10:
            if(posX - world.cameraX > -10 && posX - world.cameraX < 186 && posY - world.cameraY > -10 &&
               (posY - world.cameraY) < 218)
            {
                respawn();
                world.showEffectB = true;
                boosted = false;
            }
            break;

        case 12:
            if(!respawning)
                startBoost();
            break;

        // A speed floor of 12 goes to whichever vector is driving: knock-back if not engaged,
        // steering if engaged.
        case 13:
            if(!respawning)
            {
                if(!engaged && motion.speed < 12)
                    motion.speed = 12;
                else
                if(engaged && steer.speed < 12)
                    steer.speed = 12;
                startAnimation();
            }
            break;

        case 14:
            boosted = false;
            respawn();
            break;

        case 15:
            steer.speed = 0;
            elapsed = 0;
            motion.speed = 4;
            speedSetting = motion.speed;
            // Reverses the current knock-back direction; for example, 270 becomes 450 and then 90.
            motion.angle += 180;
            motion.angle %= 360;
            boosted = false;
            break;

        case 11:
        default:
            break;
        }
        // The shared effect timers advance only when this method runs, which means only on ticks
        // with an event, and hide the effect after 50 such calls.
        if(world.showEffectA && world.effectTimerA < 50)
            world.effectTimerA++;
        else
        if(world.showEffectA){
            world.effectTimerA = 0;
            world.showEffectA = false;
        }
        if(world.showEffectB && world.effectTimerB < 50)
            world.effectTimerB++;
        else
        if(world.showEffectB){
            world.effectTimerB = 0;
            world.showEffectB = false;
        }
    }

    // Moves a boat that fell too far behind the player up to a block near the player.
    private void adjustToTarget() {
        try{
           // indexOffset is how many blocks behind the player a repositioned boat lands: 3 for
           // type 1, 6 for type 2 and 7 for type 3.
           int indexOffset = 0;
           for(int i = 0; i < world.targetBlocks[world.levelIndex].length; i++)
           {
              rangeStart = world.rangeStarts[world.levelIndex][i] + 1;
              rangeEnd = world.rangeEnds[world.levelIndex][i];
           }

           if(boatType.equals("1"))
              indexOffset = 3;
           else if(boatType.equals("2"))
              indexOffset = 6;
           else if(boatType.equals("3"))
              indexOffset = 7;
           // Repositioning applies when the boat is on the player's lap but more than
           // indexOffset+1 blocks behind, or on an earlier lap.
           if((blockIndex < world.playerBlock && trailIndex == world.playerBoat.laps && (world.playerBlock - blockIndex) > (indexOffset + 1) || trailIndex < world.playerBoat.laps))
           {
              // More than one lap behind, only the lap count catches up this tick; the boat is
              // then re-centered on its current block below.
              if(trailIndex < world.playerBoat.laps && world.playerBoat.laps - trailIndex > 1)
                 trailIndex = (byte)(world.playerBoat.laps - 1);
              else if(trailIndex < world.playerBoat.laps && world.playerBlock > indexOffset)
              {
                 if(world.playerBlock >= rangeStart && world.playerBlock <= rangeEnd)
                 {
                    // Inside the range, the chosen block always has the opposite parity to
                    // rangeStart. For example, with rangeStart 10, playerBlock 15 and offset 3, 12
                    // is even, so the boat goes to 11; with playerBlock 16 it goes to 13.
                    if(rangeStart % 2 == 0 && (world.playerBlock-indexOffset) % 2 != 0)
                       blockIndex = world.playerBlock - indexOffset;
                    else if(rangeStart % 2 != 0 && (world.playerBlock-indexOffset) % 2 == 0)
                        blockIndex = world.playerBlock - indexOffset;
                    else
                   blockIndex = world.playerBlock - indexOffset - 1;

                 }
                 else
                 blockIndex = world.playerBlock - indexOffset;
                 trailIndex = world.playerBoat.laps;
              }
              else if(blockIndex < world.playerBlock && (world.playerBlock - blockIndex) > 3 && trailIndex == world.playerBoat.laps)
              {
                 if(world.playerBlock >= rangeStart && world.playerBlock <= rangeEnd)
                 {
                    if(rangeStart % 2 == 0 && (world.playerBlock -indexOffset) % 2 != 0)
                        blockIndex = world.playerBlock -indexOffset;
                    else if(rangeStart % 2 != 0 && (world.playerBlock-indexOffset) % 2 == 0)
                        blockIndex = world.playerBlock-indexOffset;
                    else
                        blockIndex = world.playerBlock- indexOffset- 1;
                 }
                 else
                 blockIndex = world.playerBlock - indexOffset;
              }
              // The boat is placed at the chosen block's center, shifted per type so the boats
              // don't stack, and its heading is reset to that tile's direction.
              cellIndex = blockIndex * world.blockStride;
              halfWidth = GameCanvas.blockData[(cellIndex + 3)] * 64 >> 1;
              halfHeight = GameCanvas.blockData[(cellIndex + 2)] * 64 >> 1;
              posX = GameCanvas.blockData[(cellIndex + 1)] * 64 + halfWidth;
              posY = GameCanvas.blockData[(cellIndex + 0)] * 64 + halfHeight;
              if(boatType.equals("1"))
                 posX += 20;
              else if(boatType.equals("2"))
                 posX -= 20;
              else if(boatType.equals("3"))
                 posY += 15;
              terrainType = 0;
              tileRow = posY / 64;
              tileCol = posX / 64;
              terrainType = GameCanvas.tileMap[tileRow][tileCol];
              byte terrain = GameCanvas.tileTypes[(terrainType * world.tileStride + 2)];
              heading = world.tileAngles[terrain];
           }
        }catch(Exception e){
            System.out.println("error in tweakai "+blockIndex);
        }
    }

    
   // Finds the block containing the boat, searching around the current block and, if pending, the target block.
   private boolean updateBlock() {
    // Returns false when the boat is found in either window and true otherwise. Block edges are
    // inclusive, so on a shared edge the lower block number wins.
    boolean flag = true;
        try{
         cellIndex = 0;
         searchStart= blockIndex - 5;
         searchEnd = blockIndex + 5;
              
         // Clamping keeps the scan inside blockData; with blockIndex 2 the scan covers blocks 0 to
         // 6.
         if(searchStart<0)
            searchStart=0;
         if(searchEnd>=world.blockCount)
            searchEnd=world.blockCount-1;
         for(int i = searchStart; i < searchEnd; i++)
         {
            cellIndex = i * world.blockStride;
            obstacleX = GameCanvas.blockData[(cellIndex + 1)] * 64;
            obstacleY = GameCanvas.blockData[(cellIndex + 0)] * 64;
            obstacleW = GameCanvas.blockData[(cellIndex + 3)] * 64;
            obstacleH = GameCanvas.blockData[(cellIndex + 2)] * 64;
      
            if(posX >= obstacleX && posX <= obstacleX + obstacleW && posY >= obstacleY && posY <= obstacleY + obstacleH)
            {
               blockIndex = i;
               flag = false;
               break;
            }
         }

         // Searching around the target block as well lets blockIndex jump forward when the boat
         // crosses to a block far from its current number.
         if(targetPending)
         {
            searchStart = world.targetBlock - 5;
            searchEnd = world.targetBlock + 5;
            if(searchStart < 0)
               searchStart = 0;
            if(searchEnd >= world.blockCount)
               searchEnd = world.blockCount - 1;
            for(int j = searchStart; j < searchEnd; j++)
            {
               cellIndex = j * world.blockStride;
               obstacleX = GameCanvas.blockData[(cellIndex + 1)] * 64;
               obstacleY = GameCanvas.blockData[(cellIndex + 0)] * 64;
               obstacleW = GameCanvas.blockData[(cellIndex + 3)] * 64;
               obstacleH = GameCanvas.blockData[(cellIndex + 2)] * 64;
               if(posX >= obstacleX && posX <= obstacleX + obstacleW && posY >= obstacleY && posY <= obstacleY + obstacleH)
               {
                  blockIndex = j;
                  targetPending = false;
                  return false;
               }
            }

         }
          return flag;
        }catch(Exception e){
        System.out.println("Exception in updateblockcnter of ai"+e+"   "+blockIndex+"   "+world.playerBlock);
        return flag;
        }
    }

    /**
     * i and j are the camera offsets subtracted from the position. frameIndex is heading / 10; for
     * example, heading 275 gives frame 27.
     */
    public final void draw(Graphics g, int i, int j) {
        if(animating && animIndex > 1)
            world.drawShadow(g, posX, posY, frameIndex);
        int k = BoatBase.normalizeAngle(heading);
        displayState = currentAnim;
        frameIndex = k / 10;
        if(frameIndex > 35)
            frameIndex = 0;
        // A flipped boat in state 5 switches to state 4 and locks angleLock to 0.
        if(displayState == 5 && flipped)
        {
            currentAnim = 4;
            displayState = 4;
            angleLock = 0;
        }
        // State 3 is remapped by angleLock: 180 keeps 3, 270 gives 7, 90 gives 11, and 0 gives 6.
        if(displayState == 3)
        {
            if(BoatBase.normalizeAngle(angleLock) == 180)
                displayState = 3;
            else
            if(BoatBase.normalizeAngle(angleLock) == 270)
                displayState = 7;
            else
            if(BoatBase.normalizeAngle(angleLock) == 90)
                displayState = 11;
            else
            if(BoatBase.normalizeAngle(angleLock) == 0)
                displayState = 6;
        } else
        if(displayState == 5)
        {
            if(BoatBase.normalizeAngle(angleLock) == 180)
                displayState = 5;
            else
            if(BoatBase.normalizeAngle(angleLock) == 0)
                displayState = 4;
        } else
        if(displayState == 1)
            if(BoatBase.normalizeAngle(angleLock) == 180){
                displayState = 1;
                currentAnim = 1;
            } else
            if(BoatBase.normalizeAngle(angleLock) == 0){
                displayState = 0;
                currentAnim = 0;
            }
        try{
        byte frameOffset;
        if(displayState == 11)
        {
            // State 11 uses frame base 35 plus the body frame and ORs 0x2000 into the frame flags.
            frameOffset = (byte)(35 + BoatBase.bodyFrames[frameIndex]);
            GameCanvas.drawSprite(g, posX - i, posY - j, world.spriteW[frameOffset], world.spriteH[frameOffset], frameData, world.paletteIndex[frameOffset], 0x2000 | BoatBase.frameFlags[frameIndex]);
        }  else
        if(!engaged && displayState == 0)
        {
            // Idle boat bobs using the wake offsets
            frameOffset = (byte)(displayState * 5 + BoatBase.bodyFrames[frameIndex]);
            GameCanvas.drawSprite(g, (posX - i + super.dirX[wakeFrame]), (posY  - j + super.dirY[wakeFrame]), world.spriteW[frameOffset], world.spriteH[frameOffset], frameData, world.paletteIndex[frameOffset], BoatBase.frameFlags[frameIndex]);
            wakeFrame++;
            if(wakeFrame > 7)
                wakeFrame = 0;
        } else
        {
            // Each display state owns 5 frames. For example, displayState 3 with body frame 2
            // draws frame 17.
            frameOffset = (byte)(displayState * 5 + BoatBase.bodyFrames[frameIndex]);
            GameCanvas.drawSprite(g, posX - i, posY - j, world.spriteW[frameOffset], world.spriteH[frameOffset], frameData, world.paletteIndex[frameOffset], BoatBase.frameFlags[frameIndex]);
        }
        // The collision box follows the frame just drawn, so update's next collision and event
        // checks use the rotated size.
        sizeW = world.frameWidths[frameIndex];
        sizeH = world.frameHeights[frameIndex];
        }catch(Exception e){
        System.out.println("boattype ai "+spriteSet+"  frmno  "+frameIndex+"  bfrm  "+BoatBase.bodyFrames[frameIndex]+"  man  "+BoatBase.frameFlags[frameIndex]+"   "+e);
        }
    }

    
    /**
     * animIndex is not reset here; update sets it back to 0 when a sequence finishes.
     */
    private void startAnimation() {
        animFrames = BoatBase.frameSteps;
        animating = true;
    }

    
      
    // First call starts the respawn delay; the next call places the boat on the nearest block.
    public final void respawn() {
        // The first call stamps respawnTime, so update freezes the boat for 3000 ms. The second
        // call also sets respawning but keeps the old timestamp, so the freeze still ends 3000 ms
        // after the first call.
        respawning = true;
        animating = false;
        if(!levelDone)
        {
            respawnTime = System.currentTimeMillis();
            levelDone = true;
            world.repaint();
        } else
        {
            levelDone = false;
            animState = 0;
            phase = 0;
            motion.speed = 0;
            steer.speed = 0;
            turnPending = false;
            engaged = false;
            hitCount = 0;
            // The boat moves to the block world.nearestBlock returns for its current block, with
            // heading taken from the tile at the block's center before the per-type offset is
            // applied.
            int i = world.nearestBlock(blockIndex);
            cellIndex = i * world.blockStride;
            blockIndex = i;
            halfWidth = GameCanvas.blockData[(cellIndex + 3)] * 64 >> 1;
            halfHeight = GameCanvas.blockData[(cellIndex + 2)] * 64 >> 1;
            posX = GameCanvas.blockData[(cellIndex + 1)] * 64 + halfWidth;
            posY = GameCanvas.blockData[(cellIndex + 0)] * 64 + halfHeight;
            byte terrainType = 0;
            int j = posY / 64;
            int tempX = posX / 64;
            terrainType = GameCanvas.tileMap[j][tempX];
            byte terrain = GameCanvas.tileTypes[(terrainType * world.tileStride + 2)];
            heading = world.tileAngles[terrain];
            if(boatType.equals("1"))
            {
                posX -= 10;
                posY -= 30;
            } else
            if(boatType.equals("2"))
            {
                posX += 30;
            } else
            if(boatType.equals("3"))
            {
                posX -= 50;
            }
        }
    }
}
