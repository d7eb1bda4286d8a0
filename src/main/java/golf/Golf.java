/*
 * Runs a golf round as a loop in run() that reads the integer field state on each frame and calls
 * the handler for that stage, and those handlers move the game on by assigning a new state.
 * startHole builds a hole from holeLayout and from a terrain image that loadCourse turns into
 * height, surface type and physics for each cell. A shot goes from aiming in handleSwingInput to
 * power charging in chargeSwing, then a swing animation that calls launchBall, then updateBall on
 * each frame until the ball drops, settles, lands in water or leaves the map. World positions are
 * map pixels shifted left by 15 bits, and angles use 0x8000 for a full turn. Progress, flags and
 * unlock data live in the ten bytes of saveData, read and written as little-endian shorts.
 */
package golf;

import engine.sprite.Font;
import engine.sprite.Curve;
import engine.sprite.GameCore;
import engine.sprite.Table;
import engine.sprite.SpriteEffect;
import engine.sprite.ImageSprite;
import engine.sprite.Sprite;
import engine.sprite.MenuSprite;
import engine.sprite.ImageLoader;
import engine.sprite.TerrainView;
import engine.sprite.TextRenderer;
import engine.sprite.AudioPredictor;
import engine.sprite.GameHost;

/**
 * State codes used by run(): 0 ball flying in the course view, 1 rebuild the course, 2 start a
 * hole, 4 pan the map, 5 water fade, 6 aim, 7 splash, 8 ball flying on the map, 9 main menu, 10
 * hole finished, 11 charging power, 12 full swing, 13 putt.
 */
public class Golf extends GameCore
{
   // Club name, label shown after the first two characters
   static final String [] clubNames = {
      "1 1W-250","2 3W-230","3 3i-200",
      "4 4i-185","5 5i-170","6 6i-155",
      "7 7i-140","8 8i-125","9 9i-110",
      "# PW-60","* PT-100"};

   // Per club: range, loft (0 rolls)
   static final int clubTable[] = {
      8191500, 1092,
      7536180, 1365,
      6553200, 1456,
      6061710, 1820,
      5570220, 2184,
      5078730, 2548,
      4587240, 2912,
      4095750, 3276,
      3604260, 3640,
      1965960, 5461,
      1092200, 0};

   // Per hole in map pixels: tee x,z; cup x,z; first aim point x,z
   static final int holeLayout[] = {
      89, 436, 75, 76, 75, 76,
      178, 95, 187, 252, 187, 252,
      291, 461, 472, 56, 300, 167,
      89, 441, 94, 71, 94, 71,
      193, 150, 190, 332, 190, 332,
      282, 450, 459, 57, 303, 251,
      175, 449, 88, 134, 161, 202,
      272, 268, 279, 380, 279, 380,
      426, 444, 307, 61, 411, 304,
      88, 436, 92, 94, 92, 94,
      176, 196, 184, 386, 184, 386,
      447, 465, 236, 67, 427, 183,
      75, 447, 150, 138, 90, 215,
      191, 252, 190, 428, 203, 432,
      289, 460, 462, 62, 288, 169,
      90, 402, 84, 97, 84, 97,
      165, 152, 175, 385, 175, 388,
      442, 457, 199, 56, 452, 216};

   /**
    * One terrain image serves three holes, so startHole reloads terrain only when the key differs
    * from courseKey.
    */
   static final String [] holeKeys = {
      "holes_1-3",  "holes_1-3",  "holes_1-3",
      "holes_4-6",  "holes_4-6",  "holes_4-6",
      "holes_7-9",  "holes_7-9",  "holes_7-9",
      "holes_10-12","holes_10-12","holes_10-12",
      "holes_13-15","holes_13-15","holes_13-15",
      "holes_16-18","holes_16-18","holes_16-18"
      };

   /**
    * Par for each hole, indexed by holeNumber; the 18 values add up to 72. holeComplete uses it
    * for the title and for the running total against par.
    */
   static final byte holePar[] = {4,3,5,4,3,5,4,3,5,4,3,5,4,3,5,4,3,5};

   /**
    * Bytes 0-1 hold the hole number, 2-3 the round score, 4-5 flags (bit 0 sound off, bit 1 set
    * when difficulty is 13), 6-7 the day of first run and 8-9 the entered key.
    */
   byte saveData[] = new byte[10];
   /**
    * Shot direction in the same angle units as the course heading; turnAim masks the difference
    * with 0x7FFF, so 0x8000 is one full turn.
    */
   int aimAngle;
   /**
    * How far the aim preview marker has travelled along the aim line; it restarts after 163830,
    * five times the per-yard divisor used in recordShot.
    */
   int spinPhase;
   Sprite ballSprite;
   /**
    * Distance to the cup when the ball last moved noticeably; updateBall counts frames in
    * stillFrames until it changes by at least 910.
    */
   int lastDistance;
   int stillFrames;
   Sprite holeRing;
   Sprite shadowSprite;
   Sprite flagSprite;
   AudioPredictor predictor = new AudioPredictor();
   Curve curve = new Curve();
   /**
    * Focus value that setupHorizon picks from the screen height and recordShot passes to the
    * course view again.
    */
   int fogDepth;
   int clubIndex;
   Table table;
   Sprite aboutPanel;
   /**
    * Set when free memory allowed a second screen-sized reserve; it is passed to the TerrainView
    * constructor.
    */
   boolean spareMemory;
   boolean active = true;
   Sprite unlockDialog;
   TextRenderer keyLabel;
   Sprite cupSprite;
   int swingPower;
   Sprite hudGroup;
   Sprite powerBar;
   Sprite golfer;
   /**
    * Base frame of the golfer sprite: setClub shows this frame, or this plus 9 for the putter, and
    * the swing states count frames up from it.
    */
   int difficulty = 13;
   int holeNumber;
   SpriteEffect spriteSet;
   /**
    * True once the player dismisses the on-screen menus with key 6 or '0'; while false, the aim
    * and map handlers keep their menus showing.
    */
   boolean inputDone;
   MenuSprite mainMenu, courseMenu, pauseMenu, swingMenu;
   TextRenderer messageLabel;
   Sprite worldRoot;
   Sprite menuRoot;
   TextRenderer clubLabel;
   TextRenderer holeLabel;
   TextRenderer parNoteLabel;
   TextRenderer windLabel;
   TextRenderer distanceLabel;
   int cameraX,cameraY; // Screen pos to draw worldRoot
   /**
    * Lowest map scale, set in setSize to the larger screen side shifted left by 6, which makes the
    * 512-pixel map just span that side.
    */
   int minZoom;
   int roundScore;
   Sprite header;
   TextRenderer holeScoreLabel, strokesLabel, roundLabel, scoreLabel, titleLabel;
   TextRenderer soundToggleItem;
   boolean soundOff;
   int strokes;
   ImageLoader imageLoader = new ImageLoader();
   int state;
   TerrainView course;
   String courseKey;
   Sprite splashSprite;
   /**
    * Lowest camera height when the view is lowered, taken from the course after each recordShot.
    */
   int minCameraY;
   Curve vectorMath = new Curve();
   TextRenderer loadingLabel;
   /**
    * Size asked for by setSize and not yet applied; handleResize applies it from the game loop.
    */
   int pendingWidth, pendingHeight;
   /**
    * Drifts toward windTargetAngle in updateWind and sets the direction of the wind force in
    * launchBall.
    */
   int cameraAngle;
   int windTargetAngle;
   /**
    * Wind strength shifted left by 15 bits; updateWind steps it toward windTargetX and the label
    * shows it rounded to a whole number.
    */
   int windX;
   int windTargetX;
   ImageSprite windArrow;
   ImageLoader arrowRenderer;

   /**
    * rotation is in aim angle units; the aim preview restarts from the ball after every turn.
    */
   private final void turnAim(int rotation)
   // Turns the aim direction
   {
      aimAngle += rotation;
      spinPhase = 0;

      // Turn the camera once the aim drifts too far from it
      int dx = (aimAngle - course.getHeading()) & 0x7FFF;
      // Folds the masked difference into 0..0x4000. For example, aim 0x7F00 and heading 0x0100
      // give 0x7E00, which folds to 0x200 = 512, so the camera does not turn.
      if(dx > 0x4000)
         dx = 0x8000 - dx;
      // The camera follows only when the aim is more than 1024 units from it, which is one
      // thirty-second of a turn.
      if(dx > 1024)
      {
         // recordShot leaves the view pitched by -371348. Pitching back first applies the new
         // heading to a level view, and the following line restores the same pitch.
         course.pitch(371348);
         course.setHeading(aimAngle);
         course.pitch(-371348);
         updateCamera();
      }
   }

   /**
    * The shot takes its start point from ballSprite, its direction from aimAngle, its strength
    * from swingPower and clubIndex, and its drift from the wind fields. It only sets up the
    * predictor; updateBall then moves the ball.
    */
   private final void launchBall()
   // Put the ball into flight using current aim and swing power
   {
      // swingPower is capped at 6553600 = 200 << 15, so topSwing is 0..200 and full power gives the
      // club's whole range. The largest product, 8191500 * 200, still fits in an int.
      int topSwing = swingPower >> 15;

      // The flight starts in the course view; the swing states keep calling stepFrames, which
      // steps the ball while state is 0.
      state = 0;

      if(!soundOff)
         host.playSound();

      // Wind pushes the ball while it flies
      int wind = multiply(windX, 98418);
      // The wind force uses the same sin and -cos pattern as the aim direction below, turned by
      // cameraAngle, and it has no vertical part.
      predictor.wind.set(
         multiply(wind, sin(cameraAngle)),
         0,
         -multiply(wind, cos(cameraAngle)));

      // Clears the settle counter left over from the previous flight.
      stillFrames = 0;

      strokes++;
      // clubTable stores two ints per club: range, then loft.
      int i = clubIndex<<1;
      int speed = clubTable[i];
      int loft = clubTable[i+1];
      // Scales the club range by power. For example, a 5-iron (5570220) at half power, topSwing
      // 100, gives 2785110.
      speed = (speed*topSwing)/200;
      int horizontal,vertical;
      // A loft of 0 marks the putter, which only rolls the ball along the ground.
      if(loft == 0)
      {
         // Roll
         horizontal = sqrt(speed*12);
         vertical = 0;
      }
      else
      {
         // Follows the ideal projectile range formula v = sqrt(R·g / sin 2θ): R is 29491/32768,
         // about 90%, of the scaled range, and g is the same 359834 that loadCourse sets as
         // gravity.
         int launch = sqrt(multiply(speed,29491) * 359834L / sin(loft<<1));
         // Splits the launch speed into lift and ground speed by the loft angle.
         vertical = multiply(sin(loft),launch);
         horizontal = multiply(cos(loft),launch);
      }

      int dirX = sin(aimAngle),
          dirZ = cos(aimAngle);

      // Starts from the ball's current world position.
      predictor.setPosition(ballSprite.getAuxA(), ballSprite.getAuxB(), ballSprite.getAuxC());
      // curve keeps the starting point of the shot, and updateBall returns the ball there after
      // water or out of bounds.
      curve.set(predictor.getPosition());
      // Forward on screen is negative z, so z takes -cos while x takes sin.
      predictor.setVelocity(
         multiply(dirX,horizontal),
         vertical,
         multiply(-dirZ,horizontal));
   }

   /**
    * Returns false when the ball drops in the cup (state becomes 10) or has stayed almost the same
    * distance from the cup for 20 frames. Returns true while it is flying, and also after water or
    * out of bounds, which set state 5 or 4 and return the ball to the start of the shot.
    */
   private final boolean updateBall()
   // Step the ball; handles the cup, water and out of bounds
   {
      // Clamp at 60 ms
      int vi = frameTime;
      // A frame time of zero, below zero or above 60 ms is treated as 60 ms, so one long pause
      // cannot throw the ball far.
      if(vi <= 0 || vi > 60)
         vi = 60;
      // The predictor gets frame milliseconds multiplied by 32.
      predictor.step(vi<<5);
      // Both x and z must lie in 0..(1<<24)-1, which is 512 map pixels shifted left by 15; a
      // negative value fails the same test.
      int x = predictor.position.x,
          y = predictor.position.y,
          z = predictor.position.z;

      // Keep inside map
      if(x>>24 == 0 && z>>24 == 0)
      {
         // Ground height under the ball, used for its marker ring and for the map flag offset.
         int groundY = table.heightAt(x,z);
         ballSprite.setPosition(x,y,z);
         // The ring stays on the ground under the ball and works as its shadow.
         holeRing.setPosition(x,groundY,z);

         // Map markers follow the ball
         shadowSprite.moveTo(x,z);
         // On the map the flag marker is moved by half the ball's height above the ground, so
         // height shows as a shift.
         flagSprite.moveTo(x,z + (y-groundY>>1));

         // Sink into the hole
         vectorMath.set(cupSprite.getAuxA()-x,cupSprite.getAuxB()-y,cupSprite.getAuxC()-z);
         // Straight-line distance from the ball to the cup in 3D.
         int distance = vectorMath.length();
         // The ball drops only when it is within 4095, one eighth of a map pixel, and moving
         // slower than 364000; a fast ball passes over the cup.
         if(distance < 4095 &&
            predictor.velocity.length() < 364000)
         {
            playSound("incup");
            predictor.setVelocity(0,0,0);
            ballSprite.hide();
            holeRing.hide();
            shadowSprite.hide();
            flagSprite.hide();
            // holeComplete sets state 10. Callers test for that state so that they do not re-aim
            // after a holed ball.
            holeComplete();
            return false;
         }

         // Count frames the ball hardly moves
         if(abs(distance-lastDistance) < 910)
            stillFrames++;
         else
         {
            // lastDistance moves only after a jump of 910 or more, so slow creeping still adds up
            // to 20 still frames.
            stillFrames=0;
            lastDistance = distance;
         }

         // Twenty nearly still frames in a row count as a settled ball, even if the physics never
         // reaches zero velocity.
         boolean drown = stillFrames >= 20;
         Curve velocity = predictor.velocity;

         // Water penalty, applied once the ball rests on ground with zero velocity or has settled,
         // on a cell that loadCourse marked as terrain 3.
         if((predictor.grounded &&
             velocity.x == 0 &&
             velocity.y == 0 &&
             velocity.z == 0 || drown) &&
            table.terrainAt(x,z) == 3)
         {
            playSound("water");
            // Water adds a penalty stroke on top of the one counted in launchBall.
            strokes++;
            // Only a course-view flight switches to the map, where state 5 fades the marker.
            if(state == 0)
            {
               placeBallAtCup();
               showOverview(5);
            }

            // Move ball back to where the shot started
            ballSprite.setPosition(curve.x,curve.y,curve.z);

            int offset = holeNumber*6;
            // If the shot began on the tee, aim at the hole's first aim point again, as in
            // startHole; otherwise aim straight at the cup.
            if(curve.x>>15 == holeLayout[offset] &&
               curve.z>>15 == holeLayout[offset+1])
               recordShot(holeLayout[offset+4]<<15,holeLayout[offset+5]<<15);
            else
               placeBallAtCup();
            // Moves the ball's flag marker off the map while the water fade plays.
            flagSprite.setLocation(-1000,-1000);
            state = 5;
            return true;
         }

         return !drown;
      }

      // Leaving the map adds a penalty stroke and returns the ball to where the shot started.
      strokes++;
      if(state == 0)
         showOverview(4);
      showMessage("Out of bounds");
      ballSprite.setPosition(curve.x,curve.y,curve.z);
      placeBallAtCup();
      state = 4;
      return true;
   }

   /**
    * The putter, index 10, uses the golfer frame 9 beyond the base frame.
    */
   private final void setClub(int clubIndex)
   {
      this.clubIndex = clubIndex;
      clubLabel.setText(clubNames[clubIndex].substring(2));
      if(clubIndex==10)
         golfer.setFrame(difficulty+9);
      else
         golfer.setFrame(difficulty);
   }

   /**
    * Shots shorter than the wedge range get the putter on terrain 4 and the wedge elsewhere.
    * Longer shots take the club just before the first one whose range falls short. For example,
    * 6000000 first falls short at the 5-iron (index 4), so the 4-iron (index 3) is chosen.
    */
   private final void pickClub(int distance)
   // Pick the club that reaches the distance
   {
      if(distance < 1965960)
      {
         if(table.terrainAt(ballSprite.worldX,ballSprite.worldZ) == 4)
            setClub(10);
         else
            setClub(9);
      }
      else
      {
         // Only the nine long clubs, indexes 0 to 8, are scanned. When the driver is already short
         // (j is 0) the driver is kept, and a distance no club falls short of gets the 9-iron.
         for(int i=0;i<18;i+=2)
            if(clubTable[i] < distance)
            {
               int j = i>>1;
               if(j!=0)
                  j--;
               setClub(j);
               return;
            }
         setClub(8);
      }
   }

   /**
    * True unless the key's low 14 bits lie between one day before and 29 days after the first-run
    * day, or the stored key equals the one value tested on the return line.
    */
   private final boolean needsKey()
   {
      // Days since 1/1/1970 when first run, and key expiry day
      int today = readShort(6),
          expire = readShort(8);
      int diff=(expire & 0x3FFF)-today;
      if(diff>=-1 && diff<30)
         return false;
      return expire!=55205;  // not forever
   }

   /**
    * Drains the key queue so a held key is not read again by the next screen.
    */
   final private void skipInput()
   // Ignore keys until released
   {
      while(readKey() != 0)
         ;
   }

   /**
    * Called once from handleSwingInput and then once per frame in state 11. Key 6 cancels back to
    * aiming; a second fire key, or reaching full power, starts the swing state.
    */
   final private void chargeSwing()
   // Power builds while the swing key is not pressed again
   {
      char key = readKey();
      if(key==6)
      {
         removeSprite(hudGroup);
         state = 6;
         return;
      }

      // Frame time is capped at 50 ms and each capped ms adds 1.5 << 11. At 16 ms a frame that is
      // 49152, so full power, 6553600, takes 134 frames.
      int d = frameTime;
      if(d>50)
         d = 50;
      d<<=11;
      int power = swingPower + (d + (d>>1));
      if(power>6553600)
         power=6553600;

      // swingPower is 0 on the first call from handleSwingInput, so the key that began the swing
      // cannot also end it. Reaching full power without a second press adds a random aim error of
      // -1024..1023.
      if(swingPower != 0 &&
          (swingPower >= 6553600 ||
           isFireKey(key)))
      {
         removeSprite(hudGroup);
         // The random aim error of -1024..1023 is added only when full power ended the charge
         // without a key press.
         if(!isFireKey(key))
            aimAngle += (host.random()&0x7ff)-1024;
         if(clubIndex==10) // putter
            state = 13;
         else
            state = 12;
      }
      else
      {
         // peak is 0..100 pixels, matching the four 25-pixel bands in hudGroup, and the bar grows
         // upward from the bottom of the meter.
         swingPower = power;
         int peak = power>>16;
         powerBar.setSize(14,peak);
         powerBar.setLocation(0,100-peak);
         powerBar.setBackground(0xffff8040);
      }
   }

   /**
    * Shows one golfer frame for about 128 ms. If the ball is moving, it runs up to eight 16 ms
    * frames and steps the ball in each one while state is 0, stopping once the summed frame time
    * passes 128. The early return on any other state skips the remaining frames after the ball
    * drops or leaves the course view.
    */
   final private void stepFrames(int frame)
   // Show a swing frame while running the physics
   {
      if(!isRunning())
         return;
      if(state != 0 &&
         state != 13 &&
         state != 12)
         return;

      golfer.resetAnimation();
      golfer.setFrame(frame);

      int timeLeft=128;
      if(predictor.velocity.length()!=0)
      {
         for(int i=0;i<8;i++)
         {
            if(state==0)
               updateBall();
            repaint();
            sleep(16);
            if((timeLeft -= frameTime)<0)
               return;
         }
         return;
      }

      repaint();
      sleep(timeLeft);
   }

   final private void startHole()
   {
      holeLabel.setNumber(holeNumber+1);
      if(parNoteLabel!=null)
      {
         // The label ends with the stroke number, which recordShot fills in as strokes plus 1.
         StringBuffer buf = new StringBuffer("Par ");
         buf.append(holePar[holeNumber]);
         buf.append(" - ");
         parNoteLabel.setText(buf.toString());
      }

      strokes = 0;

      // Aiming is the state that follows hole setup.
      state = 6;

      // Clears the previous hole's sprites before new ones are placed.
      if(course!=null)
      {
         course.clear();
         removeSprite(course);
      }

      if(worldRoot!=null)
      {
         worldRoot.clear();
         removeSprite(worldRoot);
      }

      // Replace map terrain only if needed
      if(!holeKeys[holeNumber].equals(courseKey))
         loadCourse(holeKeys[holeNumber]);
      else
         worldRoot.addChild(table);
      // loadCourse builds a new worldRoot that already holds the table. The reuse branch puts the
      // table back into the worldRoot emptied above.
      addChild(course);

      // holeLayout has six ints per hole: tee, cup and first aim point.
      int offset = holeNumber*6;
      int bx = holeLayout[offset];
      int bz = holeLayout[offset+1];

      // holeRing and ballSprite start together on the tee; the ring is the ball's shadow and the
      // aim preview marker.
      holeRing = createSprite(12,bx,bz,3640,20480);
      holeRing.setAlpha(16384);
      ballSprite = createSprite(11,bx,bz,3640,20480);
      flagSprite = addMapSprite(worldRoot,12,bx,bz,0,20480);
      flagSprite.setScale(8192);
      flagSprite.setAlpha(16384);
      shadowSprite = addMapSprite(worldRoot,11,bx,bz,0,20480);
      shadowSprite.setScale(8192);

      int hx = holeLayout[offset+2],
          hz = holeLayout[offset+3];
      // The cup sprite draws on top and unscaled, so it stays visible at any distance.
      cupSprite = createSprite(8,hx,hz,65532,5461);
      cupSprite.onTop = true;
      cupSprite.unscaled = true;
      Sprite mapCup = addMapSprite(worldRoot,8,hx,hz,0,5461);
      mapCup.unscaled = true;
      mapCup.setScale(5461);

      golfer = createSprite(22,bx,bz,65532,32768);
      golfer.setMaxZoom(32768);

      // Must run before the relative sprites below, because it sets the view heading they are
      // placed by. On holes where the aim point equals the cup, such as the first, the golfer aims
      // straight at the cup.
      recordShot(holeLayout[offset+4]<<15,holeLayout[offset+5]<<15);

      // Two sprites placed by offsets that are turned to the current view direction around the
      // ball.
      createRelativeSprite(9,-131064,-87376,218440,1);
      createRelativeSprite(10,109220,-87376,32766,1);
      loadingLabel.hide();
      updateCamera();
      // The aim menu opens at the start of each hole until the player turns menus off.
      if(!inputDone && !mainMenu.isVisible())
      {
         mainMenu.selectKey('5');
         showMenu(mainMenu);
      }

      // Keys held through loading are dropped so they do not start the first shot.
      skipInput();
   }

   private final void updateCamera()
   // Redraw the course view from the camera's new place
   {
      course.resetView();
   }

   /**
    * Passing the cup's own position makes recordShot skip the second leg, so the distance is
    * straight to the cup.
    */
   final private void placeBallAtCup()
   // Aim from the ball at the cup
   {
      recordShot(cupSprite.getAuxA(),cupSprite.getAuxC());
   }

   /**
    * The distance used for the club and the label is ball to aim point plus aim point to cup when
    * they differ, so holes with a bend get a club for the whole path.
    */
   final private void recordShot(int bx,int bz)
   // Aim from the ball at bx,bz and pick a club for the distance
   {
      int i = ballSprite.getAuxA();
      int j = ballSprite.getAuxB();
      int k = ballSprite.getAuxC();
      golfer.setPosition(i,j,k);
      int distance = magnitude(i-bx,k-bz);
      int hx=cupSprite.getAuxA();
      int hz=cupSprite.getAuxC();
      if(hx != bx || hz != bz)
         distance += magnitude(hx-bx,hz-bz);

      course.setPosition(i,j,k);
      course.lookAt(bx,bz);
      // A random offset of -9..6 steps of 45 units, that is -405..270, keeps the first aim from
      // pointing exactly at the target.
      int offsetAngle=((host.random()&15)-9)*45;
      course.setHeading(course.getHeading() + offsetAngle);
      // The focus is set before the pitch below, on a level view, as in setupHorizon.
      course.setFocus(fogDepth);

      minCameraY = course.minHeight;

      course.pitch(-371348);
      // The aim starts on the camera heading, so turnAim does not move the camera until the aim
      // drifts past its threshold.
      aimAngle = course.getHeading();

      state=6;

      pickClub(distance);

      if(parNoteLabel!=null)
         parNoteLabel.setNumber(strokes+1);
      // A putt under 1092200, 100 feet at 10922 per foot, is shown in feet; for example, 546100
      // shows as 50. Everything else is shown in yards at 32766 per yard.
      if(clubIndex==10 &&
         distance<1092200)
      {
         distanceLabel.setText("Feet ");
         distanceLabel.setNumber(distance/10922);
      }
      else
      {
         distanceLabel.setText("Yards ");
         distanceLabel.setNumber(distance/32766);
      }
   }

   public final void activate(GameHost gameHost)
   {
      // Starting in state 7 draws the splash screen on the first loop pass.
      super.activate(gameHost);

      // Show splash
      state = 7;
   }

   final boolean isFireKey(char key)
   {
      // Key code 5, the digit '5', space and newline all count as fire.
      return (key == 5 || key=='5' || key==' ' || key == '\n');
   }

   /**
    * Handles every queued key, then returns. Digits and direction codes pan by 32 map pixels or
    * zoom, and key 6 or '0' brings the menu back. Any other key, including '9' from the menu,
    * returns to the course view in state 6.
    */
   final private void handleMapInput()
   // Pan and zoom the map
   {
      updateWind();
      while(true)
      {
         char key = readKey();
         if(!inputDone)
         {
            if(!swingMenu.isVisible())
            {
               swingMenu.selectKey('9');
               showMenu(swingMenu);
            }
            // navigate can turn pointer taps into menu keys.
            key = navigate(swingMenu,key);
            if(key == '9')
               hideMenu(swingMenu);
            else if(key == 6 ||
                    key == '0')
            {
               inputDone = true;
               hideMenu(swingMenu);
               key = 0;
            }
         }
         if(key==0)
            return;

         Sprite g = worldRoot;
         // Current map scale, used to limit zoom.
         int ds = g.getScale();
         switch(key)
         {
            case 1:
            case '4':
               g.moveBy(1048576, 0);
               clampView();
               break;
            case 2:
            case '6':
               g.moveBy(-1048576, 0);
               clampView();
               break;
            case 3:
            case '2':
               g.moveBy(0, 1048576);
               clampView();
               break;
            case 4:
            case '8':
               g.moveBy(0, -1048576);
               clampView();
               break;
            case 6:
            case '0':
               inputDone = false;
               showMenu(swingMenu);
               break;
            case '1':
               // Zooms in by 1.5 while the scale is below 262144.
               if(ds<262144)
                  zoomBy(49152);
               break;
            case '3':
               // Zooms out by 21845/32768, about two thirds, while the scale is above 4096; zoomBy
               // itself stops at minZoom.
               if(ds>4096)
                  zoomBy(21845);
               break;
            default:
               if(messageLabel!=null)
               {
                  // Clears an out-of-bounds message shown by showMessage.
                  removeSprite(messageLabel);
                  messageLabel = null;
               }
               state = 6;
               returnToCourse();
               return;
         }
      }
   }

   /**
    * Handles every queued key. With no key, it moves the aim preview one step and returns, so the
    * game loop calls it once per frame in state 6. Keys turn the aim, raise or lower the camera,
    * start the swing, or switch to the menu, the club list or the map.
    */
   final private void handleSwingInput()
   {
      updateWind();
      while(true)
      {
         char key = readKey();
         // A tap on the golfer swings, and a tap left or right of the ball turns. Taps over the
         // main menu area are left to the menu unless it is hidden.
         if(key == 5 && pointerX>0 &&
            (inputDone ||
             pointerX<mainMenu.left ||
             pointerY>mainMenu.bottom))
         {
            // Touch screen input
            if(golfer.hitTest(pointerX,pointerY))
               key = '5';
            else if(pointerX<ballSprite.left)
               key = '4';
            else
               key = '6';
         }

         if(!inputDone)
         {
            if(!mainMenu.isVisible())
            {
               mainMenu.selectKey('5');
               showMenu(mainMenu);
            }
            key = navigate(mainMenu,key);
            if(isFireKey(key))
               hideMenu(mainMenu);
            else if(key==6 ||
                    key=='0')
            {
               inputDone = true;
               hideMenu(mainMenu);
               key = 0;
            }
         }
         if(key==0)
         {
            // The preview restarts from the ball each time it reaches the limit.
            if(spinPhase>=163830)
               spinPhase = 0;

            // Preview ball runs along the aim line
            int dt = frameTime;
            if(dt<0 || dt>100)
               dt=100;
            // The preview advances 303 per ms, so a capped 100 ms frame moves it 30300.
            spinPhase += dt*303;
            int x = ballSprite.getAuxA() +
                    multiply(
                       sin(aimAngle),
                       spinPhase);
            int z = ballSprite.getAuxC() -
                    multiply(
                       cos(aimAngle),
                       spinPhase);
            holeRing.setFrame(11);
            holeRing.setAlpha(24576);
            holeRing.setGroundOffset(1);
            int y = table.heightAt(x,z);
            holeRing.setPosition(x,y+3640,z);
            return;
         }
         switch(key)
         {
            case 1:
            case '4':
               turnAim(-128);
               break;
            case 2:
            case '6':
               turnAim(128);
               break;
            case 3:
            case '2':
               // Raises the camera by two map pixels and has no upper limit.
               course.setPosition(course.getAuxA(),
                              course.getAuxB()+65536,
                              course.getAuxC());
               updateCamera();
               break;
            case 4:
            case '8':
            {
               // Lowering the camera stops at the minimum height that recordShot recorded.
               int y = course.getAuxB()-65536;
               if(y<minCameraY)
                  y=minCameraY;
               course.setPosition(course.getAuxA(),
                              y,
                              course.getAuxC());
               updateCamera();
               break;
            }
            case 5:
            case 10:
            case ' ':
            case '5':
               // The ring goes back from the aim preview to being the ball's ground shadow.
               spinPhase = 0;
               holeRing.setFrame(12);
               holeRing.setAlpha(16384);
               holeRing.setPosition(
                  ballSprite.getAuxA(),
                  ballSprite.getAuxB(),
                  ballSprite.getAuxC());
               holeRing.setGroundOffset(20480);
               // The power meter is placed three quarters of the way across the screen, near the
               // bottom.
               hudGroup.setLocation(
                  ((width>>1) + (width>>2)) - 7,
                  (height-100) - 8);
               addChild(hudGroup);
               predictor.setVelocity(0,0,0);
               // Must be 0 before the first chargeSwing, so the key that started the swing cannot
               // end it.
               swingPower = 0;
               sleep(0);
               chargeSwing();
               state = 11;
               return;
            case 6:
            case '0':
               inputDone = false;
               showMenu(mainMenu);
               break;
            case 7:
            case '9':
               hideMenu(mainMenu);
               // Back to the main menu, handled by handleMenuInput.
               state = 9;
               return;
            case '1':
               hideMenu(mainMenu);
               // This call blocks until a club is picked or the choice is cancelled.
               handleCourseMenu();
               if(!inputDone)
               {
                  mainMenu.selectKey('5');
                  showMenu(mainMenu);
               }
               break;
            case '7':
               hideMenu(mainMenu);
               // Shows the map in panning state 4 with the ball and the cup in view.
               showOverview(4);
               return;
            default:
               break;
         }
      }
   }

   /**
    * Any key except the four direction codes 1-4 counts, so the direction keys do not dismiss a
    * screen.
    */
   final private boolean isFireHeld()
   {
      char key = readKey();
      return key != 0 &&
             key != 3 &&
             key != 4 &&
             key != 1 &&
             key != 2;
   }

   /**
    * Blocks in its own draw loop. '0' closes the list unchanged, and any other key sets the club
    * at the selected index, which matches clubIndex.
    */
   final private void handleCourseMenu()
   // Let the user pick a club
   {
      courseMenu.setSelectedIndex(clubIndex);
      showMenu(courseMenu);
      while(isRunning())
      {
         if(handleResize())
            showMenu(courseMenu);
         repaint();
         sleep(16);
         char key = navigate(courseMenu,readKey());
         if(key==0)
            continue;
         if(key!='0')
            setClub(courseMenu.getSelectedIndex());
         break;
      }
      hideMenu(courseMenu);
   }

   /**
    * Blocking editor for a numeric key. entry holds the typed digits plus a '_' cursor, and
    * selected is the cursor index. Up and down replace the digit before the cursor through the
    * insert path below, and confirming stores the number at saveData offset 8.
    */
   final private void handleKeyEntry()
   {
      showCentered(unlockDialog);
      TextRenderer label = keyLabel;
      StringBuffer entry = new StringBuffer("_");
      label.setBuffer(entry);
      int selected = 0;
      char key;
      while(isRunning())
      {
         if(handleResize())
         {
            removeSprite(unlockDialog);
            showCentered(unlockDialog);
         }
         key = readKey();

         // Up/down changes the digit before the cursor
         boolean wrap;
         if((wrap = (key==3))||key==4)
         {
            // With no digit to change, up or down inserts '0'.
            if(selected>0)
            {
               --selected;
               char digit = entry.charAt(selected);
               entry.deleteCharAt(selected);
               if(wrap) // add 1
               {
                  if(digit=='9')
                     digit='0';
                  else
                     digit++;
               }
               else // -1
               {
                  if(digit=='0')
                     digit='9';
                  else
                     digit--;
               }
               key = digit;
            }
            else
               key='0';
         }
         else if(key==2)
            key='0';

         // Insert digit at selected
         if(key>='0' && key<='9')
         {
            // Dont overflow max
            if(selected==6)
            {
               entry.deleteCharAt(0);
               selected--;
            }

            entry.insert(selected++,key);
            label.setBuffer(entry);
         }
         else if(key==1 ||
                 key==8 ||
                 key==127 ||
                 key==7)
         // Backspace
         {
            if(selected>0)
            {
               selected--;
               entry.deleteCharAt(selected);
               label.setBuffer(entry);
            }
         }
         else if(key==5 || key==10)
         {
            // Needs at least two digits. For example, "12345_" with selected 5 drops the cursor to
            // leave "12345"; writeShort keeps only the low 16 bits.
            if(selected>1)
            {
               // Drop the cursor, store the key
               entry.deleteCharAt(selected);
               writeShort(8,Integer.parseInt(entry.toString()));
               saveGame();
            }
            break;
         }
         else if(key==6)
            break;
         repaint();
         sleep(16);
      }

      // Rebuild the main menu without the unlock item if key is correct
      if(!needsKey())
      {
         pauseMenu.clear();
         pauseMenu.setSize(0,0);
         buildPauseMenu(pauseMenu);
         pauseMenu.selectKey('1');
      }

      removeSprite(unlockDialog);
   }

   /**
    * Pointer coordinates are cleared after one use, so a single tap is never handled twice.
    */
   private final char navigate(MenuSprite menu,char key)
   // If non-0 returned, select that menu item
   {
      key = menu.handleInput(key,pointerX,pointerY);

      // Pointer input is used once
      if(pointerX!=0 || pointerY!=0)
      {
         pointerX=0;
         pointerY=0;
         repaint();
      }
      return key;
   }

   /**
    * On first entry it loads the course behind a loading screen, then shows the main menu. It
    * handles one key per call: starting or resuming sets state 2 or 6, and other items run their
    * own blocking screens.
    */
   final private void handleMenuInput()
   // Main menu
   {
      char key;
      boolean started=false;
      if(!pauseMenu.isVisible())
      {
         // Lazy load stuff not needed for main menu
         if(course==null)
         {
            // Estimated as 4 bytes per screen pixel. spareMemory is set when free memory exceeds the
            // budget plus 32768 plus another screen. It then reserves one more screen and is
            // passed to the TerrainView.
            int memHint=width*height*4;
            // For example, a 240x320 screen adds 307200 to the budget.
            memoryBudget+=memHint;
            Runtime r=Runtime.getRuntime();
            r.gc();
            spareMemory = r.freeMemory()>memoryBudget+32768+memHint;

            if(spareMemory)
               memoryBudget+=memHint;

            TextRenderer loading=new TextRenderer("Loading...");
            int y = height-aboutPanel.getHeight();
            aboutPanel.setLocation(
               (width-aboutPanel.getWidth())>>1,y);

            appendChild(aboutPanel);
            appendChild(loading);
            loading.setBounds(0,splashSprite.bottom,width,y-2);
            repaint();
            sleep(0);

            // Builds the course view and loads the first group of holes before play, so later hole
            // starts only swap terrain.
            createCourse();
            loadCourse(holeKeys[0]);
            sleep(1000);
            removeSprite(loading);
            removeSprite(aboutPanel);

            skipInput();
            playSound("music");
         }

         showCentered(pauseMenu);

         // Keep the menu below the splash image
         if(splashSprite!=null)
            pauseMenu.setBounds(0,splashSprite.bottom,width,
               height-8);
      }

      key = navigate(pauseMenu,readKey());
      switch(key)
      {
         case '1':
            holeNumber=0;
            roundScore=0;
            state=2;
            started=true;
            break;
         case '2':
            // If the course view is already showing, the game continues in aiming state without
            // restarting the hole.
            if(course.isVisible())
            {
               state=6;
               started=true;
               break;
            }
            // Without a valid key, resuming restarts at hole 1 instead of the saved hole.
            if(needsKey())
            {
               holeNumber=0;
               roundScore=0;
            }
            else
            {
               holeNumber=readShort(0);
               roundScore=readShort(2);
            }
            state=2;
            started=true;
            break;

         case '3':
            // setSound stores the inverse of its argument, so this toggles: with sound off,
            // setSound(true) turns it on and shows "3 Sound on".
            setSound(soundOff);
            break;

         case '4':
         {
            // Hide main menu temporarily
            pauseMenu.hide();

            TextRenderer help=new TextRenderer();
            help.setBackground(0x80008080);
            int width=232;
            if(width>this.width)
               width=this.width;
            help.setSize(width,0);
            help.loadText("help.txt");
            showCentered(help);
            // (this.width - width) << 14 is half the spare width in << 15 units, which centers
            // the help text.
            int x=this.width-width<<14;
            int scrollPos=0;
            help.moveTo(x,scrollPos);
            repaint();
            int lineHeight=TextRenderer.getDefaultFont().getLineHeight();
            // scrollMax is one screen less one line, in whole lines shifted left by 15; for
            // example, a height of 320 with 13-pixel lines gives 23 lines, 299 pixels.
            int scrollMax=((height/lineHeight)-1)*lineHeight<<15;
            while(isRunning() && !handleResize())
            {
               char dir = readKey();
               // Scrolling back is allowed only while the text is above its start, and scrolling
               // forward only while its bottom runs past the screen; any other key or a resize
               // closes help.
               if(dir=='2' || dir==3)
               {
                  if(scrollPos < 0)
                     scrollPos += scrollMax;
                  help.moveTo(x,scrollPos);
               }
               else if(dir=='8' || dir==4)
               {
                  if((scrollPos>>15) + help.getHeight() > height)
                     scrollPos-=scrollMax;
                  help.moveTo(x,scrollPos);
               }
               else if(dir!=0)
                  break;

               if(dir==0)
                  repaint();
               sleep(16);
            }
            removeSprite(help);
            break;
         }
         case '5':
            removeSprite(pauseMenu);
            aboutPanel.setBackground(0x80008080);
            showCentered(aboutPanel);
            repaint();
            // Waits for any non-direction key, or for the game to stop or the screen to resize.
            while(!isFireHeld() && isRunning() && !handleResize())
               sleep(16);
            removeSprite(aboutPanel);
            break;
         case '6':
            pauseMenu.hide();
            handleKeyEntry();
            break;
         case '9':
            // host.destroy ends the game; no state change follows.
            host.destroy();
            break;
         default:
            break;
      }

      // Once play begins, the splash and its sky colours are removed for the course view.
      if(started)
      {
         pauseMenu.hide();
         repaint();
         if(splashSprite!=null)
         {
            removeSprite(splashSprite);
            splashSprite=null;
         }

         setBackground(0);
         setBottomColor(0);
      }
   }

   private final void initGame()
   {
      Sprite.horizontalGap=2;
      TextRenderer.setDefaultColor(-1);
      // Flags at bytes 4-5 restore the sound setting.
      if(host.loadRecord("par72golf",saveData))
      {
         int flags = readShort(4);
         if((flags & 1)!=0)
            soundOff = true;
         if((flags & 2)!=0)
            difficulty = 13;
         else
            difficulty = 13;
      }

      // The first-run day is written once, when the field is still zero, and needsKey compares the
      // key against it.
      if(readShort(6)==0)
      {
         writeShort(6,
            (int) (System.currentTimeMillis()/86400000L) // days since 1/1/1970
            &0xFFFF);
         saveGame();
      }

      Font font = new Font();
      // The smaller font is chosen when either screen side is small.
      boolean small = (height<=160 || width<=176);
      if(small)
         font.load("f10.bin");
      else
         font.load("f13.bin");

      TextRenderer.setDefaultFont(font);
      MenuSprite.setDefaultBackground(0x80008080);
      TextRenderer.setDefaultColor(-1);

      loadingLabel=new TextRenderer("Loading...");

      // buildPauseMenu stores the menu it fills in pauseMenu.
      buildPauseMenu(new MenuSprite());
      MenuSprite menu = new MenuSprite();
      mainMenu = menu;
      menu.addOption("1 Club");
      menu.addOption("4 Left");
      menu.addOption("5 Swing");
      menu.addOption("6 Right");
      menu.addOption("7 Above");
      menu.addOption("9 Back");

      menu = new MenuSprite();
      swingMenu = menu;
      menu.addOption("1 In");
      menu.addOption("3 Out");
      menu.addOption("2 Up");
      menu.addOption("8 Down");
      menu.addOption("4 Left");
      menu.addOption("6 Right");
      menu.addOption("9 Back");

      menu = new MenuSprite();
      courseMenu = menu;
      // Entry order matches clubTable, so a list index is a clubIndex.
      for(int i=0;i<clubNames.length;i++)
         courseMenu.addOption(clubNames[i]);

      // Hole result panel
      Sprite panel = new Sprite();
      // Score panel that holeComplete fills and centres when the ball drops.
      header = panel;
      panel.setBackground(0x80008080);
      titleLabel    = panel.addLabel("Score");
      holeScoreLabel     = panel.addLabel("Hole 1: +000");
      strokesLabel  = panel.addField("Strokes: ",3);
      roundLabel = panel.addLabel("Round: +000");
      scoreLabel    = panel.addField("Score: ",4);

      Sprite info = new Sprite();
      // Info panel with hole, par, distance, club and wind; showMenu and hideMenu show and hide it
      // with each menu.
      menuRoot=info;
      info.setLocation(2,2);
      info.setBackground(0x80008080);
      holeLabel     = info.addField("Hole ",2);
      if(height>128)
      {
         // The par line appears only on screens taller than 128, so other code checks parNoteLabel
         // for null.
         parNoteLabel = info.addField("Par 3 -",2);
      }
      distanceLabel = info.addField("Yards ",3);
      clubLabel     = info.addLabel("PT-100");
      windLabel     = info.addField("Wind ",2);
      windArrow     = new ImageSprite();
      // updateWind loads the arrow image only when the masked angle differs from rotation. At this
      // point the angle masks to 0, so starting from 16384 makes the first call load the image.
      windArrow.rotation=16384;
      arrowRenderer = new ImageLoader();
      windArrow.setSize(24,24);
      // The arrow sits just right of the wind number.
      windArrow.moveTo(
         windLabel.getPosX() + (windLabel.getWidth()-10<<15),
         windLabel.getPosY()-(small?
         262144:
         196608));
      info.appendChild(windArrow);

      updateWind();

      // Swing power meter
      hudGroup = new Sprite();
      // The bar is added first so the four grey bands, 25 pixels each, are drawn over it as a
      // scale.
      powerBar = new Sprite();
      hudGroup.addChild(powerBar);
      hudGroup.addChild(new Sprite(0,0,14,25,0x80E0E0E0));
      hudGroup.addChild(new Sprite(0,25,14,25,0x80A0A0A0));
      hudGroup.addChild(new Sprite(0,50,14,25,0x80606060));
      hudGroup.addChild(new Sprite(0,75,14,25,0x80202020));

      // Unlock dialog
      unlockDialog = new Sprite();
      unlockDialog.setBackground(0x80008080);
      // The dialog is as wide as its widest line plus a gap on each side.
      unlockDialog.setSize(TextRenderer.getDefaultFont().stringWidth("www.examplestudio.example") +
                        (Sprite.horizontalGap<<1),0);

      unlockDialog.addLine("Par 72 Golf for J2ME");
      unlockDialog.addLine("Buy key to unlock");
      unlockDialog.addLine("www.examplestudio.example");

      // Seven characters hold six digits and the cursor.
      keyLabel = unlockDialog.addField("Enter key: ",7);

      aboutPanel = new Sprite();
      aboutPanel.addLine("Par 72 Golf for J2ME 1.01");
      aboutPanel.addLine(" Copyright 2007 ");
      aboutPanel.addLine("ExampleStudio");
      aboutPanel.addLine("All rights reserved");
   }

   /**
    * The sound item appears only when the host can play WAV, and the unlock item only while
    * needsKey is true.
    */
   private final void buildPauseMenu(MenuSprite menu)
   {
      pauseMenu = menu;
      menu.addOption("1 New game");
      menu.addOption("2 Resume game");
      if(host.supportsWav())
      {
         if(soundOff)
            soundToggleItem = menu.addOption("3 Sound off");
         else
            soundToggleItem = menu.addOption("3 Sound on");
      }

      menu.addOption("4 Help");
      menu.addOption("5 About");
      if(needsKey())
         menu.addOption("6 Unlock");
      menu.addOption("9 Exit");
   }

   private final void hideMenu(MenuSprite menu)
   {
      menu.hide();
      // The info panel is hidden together with every menu.
      menuRoot.hide();
   }

   private final void showMenu(MenuSprite menu)
   {
      // Always position the menu in the upper-right
      menu.setLocation(width-menu.getWidth()-2,2);
      appendChild(menu);
      appendChild(menuRoot);
   }

   private final void showMessage(String text)
   {
      // Kept in messageLabel so handleMapInput can remove it on leaving the map.
      messageLabel = new TextRenderer(text);
      showCentered(messageLabel);
   }

   private final void hideSwingMenu()
   // Remove swingMenu and the map
   {
      hideMenu(swingMenu);
      // Taking worldRoot off screen hides the map.
      removeSprite(worldRoot);
   }

   /**
    * Map extent on screen is scale * 512 in the same << 15 units as width << 15. An edge is
    * pulled in when a gap opens on that side. A map smaller than the screen is centered.
    */
   private final void clampView()
   // Keep the map covering the screen, centered when smaller
   {
      Sprite g = worldRoot;
      int ds = g.getScale();
      int x=g.getPosX(),
          y=g.getPosY();
      // The map spans 512 pixels times the scale.
      int right = x+ds*512,
          bottom   = y+ds*512;
      int minX=width<<15,
          minY=height<<15;
      // Horiz
      if(x > 0 && right > minX)
      {
         // Map wider than the screen with a gap at the left: its left edge snaps to 0.
         right -= x;
         x = 0;
      }
      if(right < minX && x < 0)
      {
         // Gap at the right with the map pushed left: it shifts right by the gap. For example, at
         // width 240 (minX 7864320) a right edge of 3554432 moves the map by 4309888.
         x += minX-right;
         right = minX;
      }
      if(x >= 0 && right < minX)
      {
         // A map narrower than the screen is centred; a 200-pixel map on a 240-pixel screen starts
         // at 20 pixels.
         right -= x;
         x = minX-right>>1;
         right += x;
      }

      // Vert
      if(y > 0 && bottom > minY)
      {
         // The same three rules as the horizontal ones, applied to height.
         bottom -= y;
         y = 0;
      }
      if(bottom < minY && y < 0)
      {
         y += minY-bottom;
         bottom = minY;
      }
      if(y >= 0 && bottom < minY)
      {
         bottom -= y;
         y = minY-bottom>>1;
         bottom += y;
      }

      g.moveTo(x,y);

      // repaintColumns runs only when the position really changed. showOverview decrements cameraX
      // to force it.
      if(x != cameraX ||
         y != cameraY)
      {
         cameraX = x;
         cameraY = y;
         // Runs only when the position changed; showOverview decrements cameraX to force it.
         repaintColumns();
      }
   }

   private final void showOverview(int nextState)
   // Switch from the course view to the map
   {
      // nextState is 4 for panning, 5 for the water fade and 8 for watching the flight.
      state = nextState;

      shadowSprite.moveTo(
         ballSprite.getAuxA(),
         ballSprite.getAuxC());

      // Replaces the course view with the map.
      removeSprite(course);
      addChild(worldRoot);

      cameraX--; // force redraw

      centerView();
      // The map menu is shown only for panning, not while the ball flies or sinks.
      if(!inputDone && nextState==4)
      {
         swingMenu.selectKey('9');
         showMenu(swingMenu);
      }
      sleep(0);
   }

   /**
    * Fits a box around the ball and the cup into the screen and centres it. Zoom is clamped
    * between minZoom and 65536, then clampView keeps the screen covered.
    */
   private final void centerView()
   // Fit ball and cup on the map view
   {
      int gx,gz;

      gx = cupSprite.getAuxA();
      gz = cupSprite.getAuxC();

      int bx,bz;
      bx = ballSprite.getAuxA();
      bz = ballSprite.getAuxC();

      // Sort positions
      int x0,z0,x1,z1;
      if(gx > bx)
      {
         x0=bx;
         x1=gx;
      }
      else
      {
         x0=gx;
         x1=bx;
      }
      if(gz > bz)
      {
         z0=bz;
         z1=gz;
      }
      else
      {
         z0=gz;
         z1=bz;
      }

      // Ensure there's room around both
      int corner = 1048576;
      x0 -= corner;
      x1 += corner;
      z0 -= corner;
      z1 += corner;
      // The larger side decides the zoom. For example, a 200-pixel box on a 240-pixel screen gives
      // zoom 7864320/200 = 39321.
      int w = x1-x0;
      int h = z1-z0;

      int zoom;
      if(w>h)
         zoom     = (width<<15)/(w>>15);
      else
         zoom     = (height<<15)/(h>>15);

      if(zoom < minZoom)
         zoom = minZoom;
      if(zoom > 65536)
         zoom = 65536;

      // Box centre in screen pixels at the new zoom.
      int centerX = multiply(zoom,(x0+x1)>>1) >> 15;
      int centerZ = multiply(zoom,(z0+z1)>>1) >> 15;
      worldRoot.setLocation(
         (width>>1)-centerX,
         (height>>1)-centerZ);
      worldRoot.setScale(zoom);

      // During map flight, the markers are re-added after clampView so they draw above the
      // terrain.
      if(state == 8)
      {
         // Draw markers above the terrain
         worldRoot.removeSprite(shadowSprite);
         worldRoot.removeSprite(flagSprite);
         clampView();
         worldRoot.addChild(flagSprite);
         worldRoot.addChild(shadowSprite);
      }
      else
         clampView();
   }

   /**
    * size is a multiplier in 15-bit fixed point: 49152 is 1.5 and 21845 is about 0.67. The map
    * point under the screen centre stays there after the zoom.
    */
   private final void zoomBy(int size)
   // Zoom the map around the screen center
   {
      Sprite g = worldRoot;
      int zoom   = g.getScale();

      // Dividing 1 << 30 by the zoom turns screen pixels into map units.
      int scale = 1073741824/zoom;
      int centerX = ((width>>1)-(g.getPosX()>>15))*scale,
          centerZ = ((height>>1)-(g.getPosY()>>15))*scale;

      int newZoom = multiply(size,zoom);

      if(newZoom < minZoom)
         newZoom = minZoom;

      g.setScale(newZoom);
      // width<<14 is half the screen width, shifted left by 15.
      g.moveTo(
         (width<<14)-multiply(centerX,newZoom),
         (height<<14)-multiply(centerZ,newZoom));
      clampView();
   }

   private final void returnToCourse()
   // Back from the map to the course view
   {
      // Removes the map and its menu before the course view returns.
      hideSwingMenu();

      addChild(course);

      updateCamera();

      // Reshow swing menu
      if(!inputDone)
         showMenu(mainMenu);

      skipInput();
   }

   /**
    * Little-endian unsigned 16 bits; bytes 0x34 and 0x12 read as 0x1234.
    */
   private final int readShort(int offset)
   {
      return (saveData[offset]&0xFF)+
           ((saveData[offset+1]&0xFF)<<8);
   }

   /**
    * Writes the hole, score and flags. Bytes 6-9, the first-run day and the key, keep whatever
    * other code last stored there.
    */
   private final void saveGame()
   {
      int flags = 0;
      if(soundOff)
         flags |= 1;
      if(difficulty == 13)
         flags |= 2;
      writeShort(0,holeNumber);
      writeShort(2,roundScore);
      writeShort(4,flags);
      host.saveRecord("par72golf",saveData);
   }

   /**
    * Stores only the low 16 bits, low byte first.
    */
   private final void writeShort(int offset,int data)
   {
      saveData[offset] = (byte)data;
      saveData[offset+1] = (byte)(data>>8);
   }

   public final void run()
   {
      // Sprites and UI are created on the first run only; a later run keeps them.
      if(spriteSet==null)
      {
         // Load sprite resources
         spriteSet=new SpriteEffect(host,"golf",0);

         // Create everything else
         initGame();
      }

      while(isRunning())
      {
         // Applies a postponed resize before any state handler draws.
         handleResize();
         switch(state)
         {
            case 0:
            // Ball in flight, course view
            {
               // The ball counts as visible if its sprite is on screen and not too far above the
               // top, or if its shadow ring is on screen.
               boolean visible =
                  ballSprite.clipState==0 &&
                   ballSprite.right>0 &&
                   ballSprite.left<width &&
                   ballSprite.top > -20 ||
                  holeRing.clipState==0 &&
                   isOnScreen(holeRing);

               char key = readKey();
               // Key 5, '7' or space, or the ball going out of view, switches to the map.
               if(key != 5 && key != '7' && key != ' ' && visible)
               {
                  // A settled ball (false, but not holed) is aimed at the cup for the next shot,
                  // which sets state 6.
                  if(!updateBall() && state != 10)
                  {
                     placeBallAtCup();
                     updateCamera();
                  }
                  break;
               }
               showOverview(8);
               break;
            }
            case 1:
               // Recreates the course view, then starts the hole without waiting for the next
               // frame.
               createCourse();
               state = 2;
               continue;

            case 2:
               startHole();
               break;

            case 4:
               handleMapInput();
               break;

            case 5:
            {
               // Ball marker fades and sinks into the water
               int alpha = shadowSprite.getAlpha()-512;
               // Each frame the marker loses 512 alpha and sinks 2048; when the alpha would drop
               // below zero, play resumes.
               if(alpha>=0)
               {
                  shadowSprite.setAlpha(alpha);
                  shadowSprite.moveTo(shadowSprite.getPosX(),shadowSprite.getPosY()+2048);
                  break;
               }
               // Full alpha is restored for the next hole and shot.
               shadowSprite.setAlpha(32768);
               state=6;
               returnToCourse();
               break;
            }
            case 6:
               handleSwingInput();
               break;

            case 7:
               // Splash screen
               setBackground(0xff005995);
               // The splash then waits in the main menu, state 9.
               setBottomColor(0xff3399ff);
               splashSprite=new Sprite();
               splashSprite.setImage(spriteSet,0);
               splashSprite.setLocation(width>>1,64);
               addChild(splashSprite);
               state = 9;
               break;

            case 8:
               // Ball in flight, map view
               if(!updateBall())
               {
                  if(state != 10)
                  {
                     placeBallAtCup();
                     course.resetView();
                     state = 6;
                     returnToCourse();
                  }
                  break;
               }
               // Re-fits the map only once both ball markers leave the screen.
               if(!isOnScreen(shadowSprite) && !isOnScreen(flagSprite))
                  centerView();
               break;

            case 9:
               handleMenuInput();
               break;

            case 10:
               // Hole complete, wait for a key
               if(isFireHeld())
               {
                  removeSprite(header);
                  // holeComplete has already advanced holeNumber, so 0 here means the round
                  // wrapped after hole 18 and play returns to the splash.
                  if(holeNumber==0)
                  {
                     state = 7;
                     removeSprite(worldRoot);
                     removeSprite(course);
                  }
                  else
                  {
                     // A new group of three holes needs new terrain, so the loading label is shown
                     // first.
                     if(holeNumber%3==0)
                     {
                        showCentered(loadingLabel);
                        repaint();
                     }

                     // From the second hole on, a missing key opens the key dialog; if the key is
                     // still not valid, the round starts again from hole 1.
                     if(needsKey())
                     {
                        handleKeyEntry();
                        if(needsKey())
                        {
                           holeNumber=0;
                           roundScore=0;
                        }
                     }
                     removeSprite(worldRoot);
                     state = 2;
                  }
                  skipInput();
                  continue;
               }
               break;

            case 11:
               chargeSwing();
               break;

            case 12:
            // Full swing animation
            {
               // A full swing shows frames difficulty+1 to +8, and the ball is launched after the
               // fifth.
               int adjust = difficulty-1;
               if(!soundOff)
                  host.loadSound("hit");
               stepFrames(adjust+2);
               stepFrames(adjust+3);
               stepFrames(adjust+4);
               stepFrames(adjust+5);
               stepFrames(adjust+6);

               // If the game stopped during the animation, no ball is launched.
               if(!isRunning())
                  break;
               launchBall();
               stepFrames(adjust+7);
               stepFrames(adjust+8);
               stepFrames(adjust+9);
               break;
            }
            case 13:
            // Putt animation
            {
               // The putt shows frames difficulty+10 to +14, and the ball is launched after the
               // first.
               int adjust = difficulty+8;
               if(!soundOff)
                  host.loadSound("hit");
               stepFrames(adjust+2);
               launchBall();
               stepFrames(adjust+3);
               stepFrames(adjust+4);
               stepFrames(adjust+5);
               stepFrames(adjust+6);
               break;
            }
            default:
               break;
         }
         repaint();
         sleep(16);
      }
   }

   private final void holeComplete()
   // Ball is in the cup
   {
      // Waits in state 10 for a key before the next hole.
      state = 10;

      byte par = holePar[holeNumber];
      String title;
      // The title comes from par minus strokes: par 4 in 3 strokes gives 1, Birdie; a hole in one
      // on a par 3 gives 2, Eagle; any value outside 0..3 gives Score.
      switch(par-strokes)
      {
         case 0:title = "Par";break;
         case 1:title = "Birdie!";break;
         case 2:title = "Eagle!";break;
         case 3:title = "Double Eagle!";break;
         default:title = "Score";break;
      }
      if(holeNumber==17) // last hole
         title = "Game Over";

      titleLabel.setText(title);
      titleLabel.setLocation((header.getWidth()-titleLabel.getWidth())>>1,0);

      // For example, 5 strokes on a par 4 first hole reads "Hole 1: +1".
      StringBuffer buf = new StringBuffer("Hole ");
      buf.append(holeNumber+1);
      int deltaPar = strokes-par;
      if(deltaPar<0)
      {
         buf.append(": -");
         buf.append(-deltaPar);
      }
      else
      {
         buf.append(": +");
         buf.append(deltaPar);
      }
      holeScoreLabel.setText(buf.toString());
      strokesLabel.setNumber(strokes);
      // roundScore is total strokes; the round line compares it with the sum of par up to this
      // hole.
      roundScore += strokes;
      scoreLabel.setNumber(roundScore);
      int parSoFar = 0;
      for(int iHole=0;iHole<=holeNumber;iHole++)
         parSoFar += holePar[iHole];
      int overPar = roundScore-parSoFar;
      StringBuffer round = new StringBuffer("Round: ");
      if(overPar<0)
      {
         round.append('-');
         round.append(-overPar);
      }
      else
      {
         round.append('+');
         round.append(overPar);
      }
      roundLabel.setText(round.toString());
      showCentered(header);
      repaint();
      // The next hole is saved now, so Resume continues from it; after hole 18 the number and
      // score wrap to 0.
      holeNumber++;
      if(holeNumber==18)
      {
         // Restart
         holeNumber=0;
         roundScore=0;
      }
      saveGame();
      playSound("music");
   }

   /**
    * Returns true only when a pending size was applied, so callers can redraw their dialogs.
    * setSize leaves a size pending only once the course exists, so course is set here.
    */
   private final boolean handleResize()
   // Apply a postponed screen size change
   {
      if(width == pendingWidth && height == pendingHeight)
         return false;

      hideMenu(mainMenu);
      hideMenu(swingMenu);
      hideMenu(pauseMenu);
      hideMenu(courseMenu);
      if(splashSprite!=null)
         splashSprite.setLocation(pendingWidth>>1,64);
      super.setSize(pendingWidth,pendingHeight);
      course.setSize(pendingWidth,pendingHeight);
      setupHorizon();

      // 64 times the larger side makes the 512-pixel map span that side, since 512 * 64 * w equals
      // w << 15.
      if(pendingWidth>pendingHeight)
         worldRoot.setScale(64*pendingWidth);
      else
         worldRoot.setScale(64*pendingHeight);

      clampView();
      return true;
   }

   /**
    * Rounds an odd width up to even. Before the course exists, the size applies at once; after
    * that it is left for handleResize, since it must not change the view in the middle of a frame.
    */
   public final void setSize(int w,int b)
   {
      if((w&1)!=0)
         w++;
      if(w == width &&
         b == height)
         return;

      // minZoom becomes the larger side shifted left by 6, the scale that spans that side.
      minZoom = w<<6;
      int zoomY = b<<6;
      if(zoomY>minZoom)
         minZoom=zoomY;

      // Postpone until the game loop can handle it
      if(width!=0 && course!=null)
      {
         pendingWidth = w;
         pendingHeight = b;
         return;
      }

      pendingWidth = w;
      pendingHeight = b;

      super.setSize(w,b);
   }

   /**
    * Frees the old view's pixels before allocating a new one at the current screen size. courseKey
    * is cleared so the next loadCourse rebuilds the terrain for it.
    */
   private final void createCourse()
   {
      if(course!=null)
      {
         removeSprite(course);
         course.flushPixels();
      }
      course = new TerrainView(width,height,spareMemory);
      courseKey = null;
      setupHorizon();
      course.setMaxDepth(8388607);
   }

   private final void setupHorizon()
   // Horizon and focus depend on screen height
   {
      // Horizon offset and focus depend on screen height: 320 gives 100, 200 gives 40, and heights
      // up to 128 give 0.
      int hah = height;
      if(hah>=300)
      {
         hah   -= 220;
         fogDepth = 141986;
      }
      else if(hah>160)
      {
         hah   -= 160;
         fogDepth   = 101028;
      }
      else
      {
         hah   -= 128;
         if(hah<0)
            hah   = 0;
         fogDepth   = 81915;
      }

      // The focus is set on a level view for the same reason as in turnAim, then the pitch is
      // restored.
      course.pitch(371348);
      course.setFocus(fogDepth);
      course.pitch(-371348);

      course.setHorizon(hah);

      course.setSkyColors(0xff005995,0xff3399ff);
   }

   /**
    * If a sound fails to load, sound is switched off for the rest of the session.
    */
   private final void playSound(String name)
   {
      if(!soundOff && isRunning())
      {
         if(host.loadSound(name))
            host.playSound();
         else
            soundOff = true;
      }
   }

   /**
    * value true turns sound on; the change is saved at once.
    */
   private final void setSound(boolean value)
   {
      soundOff = !value;
      // Item only exists if phone has sound
      if(soundToggleItem!=null)
      {
         if(value)
            soundToggleItem.setText("3 Sound on");
         else
            soundToggleItem.setText("3 Sound off");
      }
      saveGame();
   }

   /**
    * Map markers are placed directly in map coordinates under parent, with no ground height
    * lookup.
    */
   private final Sprite addMapSprite(
      Sprite parent,int frame,int px,int pz,
         int angle,int offset)
   // Marker on the map
   {
      Sprite s=new Sprite();
      s.setImage(spriteSet,frame);
      s.setLocation(px,pz);
      s.setAngle(angle);
      s.setGroundOffset(offset);
      parent.addChild(s);
      return s;
   }

   /**
    * Map pixels are shifted left by 15 into world units before placing.
    */
   private final Sprite createSprite(int frame,int gx,int gz,int size,int offset)
   // Course sprite at map pixel gx,gz
   {
      Sprite s=new Sprite();
      placeSprite(s,frame,gx<<15,gz<<15,size,offset);
      return s;
   }

   private final Sprite createRelativeSprite(int frame,int gx,int gz,int size,int offset)
   // Course sprite placed relative to the ball in view direction
   {
      // The offsets are turned by the course view's current heading, so the result depends on the
      // last recordShot.
      int px=ballSprite.getAuxA() + course.offsetX(gx,gz);
      int pz=ballSprite.getAuxC() + course.offsetZ(gx,gz);

      Sprite s=new Sprite();
      placeSprite(s,frame,px,pz,size,offset);
      return s;
   }

   private final void placeSprite(
      Sprite s,int frame,int px,int pz,int size,int offset)
   // Scale and put on the ground of the course
   {
      s.setImage(spriteSet,frame);
      // Scales the image so its height matches size in world units.
      s.setScale(divide(size,s.getHeight()<<15));
      s.setGroundOffset(offset);

      // Places the sprite on the terrain height at its spot, so the table must already be loaded.
      int py=table.heightAt(px,pz);
      s.setPosition(px,py,pz);

      course.addChild(s);
   }

   /**
    * Returns at once when this image is already loaded. Otherwise it fills the same Table again
    * from a 512x512 image: the colour channels that are non-zero choose the terrain type, one
    * channel gives the height, and the type sets friction.
    */
   private final void loadCourse(String name)
   // Build terrain from the course image
   {
      if(name.equals(courseKey))
         return;
      courseKey = name;

      // Reuse the table if possible
      Table t=table;
      if(t==null)
         t = new Table();
      else
         t.hide();

      // The ball physics share this table for ground height and friction.
      predictor.setTerrain(t);
      // The same gravity magnitude that launchBall uses when working out the launch speed.
      AudioPredictor.setGravity(-359834);
      table = t;
      course.terrain = t;
      course.sprites = spriteSet;

      t.setMaxDepth(8388607);
      int wi = width;
      int xi = height;

      imageLoader.loadTerrain(t,
         name, 512,512,
         12469,
         48,
         0);

      // Colour channels pick the terrain, the value the height
      int pixels[] = t.pixels;
      for(int i=0;i<t.cellCount;i++)
      {
         int rgb = pixels[i];
         int red   = (rgb>>16)&0xff;
         int green = (rgb>>8)&0xff;
         int blue  = (rgb)&0xff;

         int friction = 16384;
         int bounce = 0;
         int terrain;
         int height;

         // Blue only: terrain 3, water, which updateBall penalises.
         if(red==0 && green==0 && blue!=0)
         {
            // Water
            friction = 32768;
            bounce = 0;
            terrain = 3;
            height = blue;
         }
         else if(red==0 && green!=0 && blue==0)
         {
            friction = 9830;
            terrain = 2;
            height = green;
         }
         else if(red!=0 && green==0 && blue==0)
         {
            friction = 19660;
            terrain = 1;
            height = red;
         }
         else if(red==0 && green!=0 && blue!=0)
         {
            // Green, played with the putter
            friction = 9830;
            terrain = 4;
            height = blue;
         }
         else if(red!=0 && green==0 && blue!=0)
         {
            terrain = 5;
            height = blue;
         }
         else if(red!=0 && green!=0 && blue==0)
         {
            friction = 22937;
            terrain = 6;
            height = red;
         }
         else
         {
            // Any other mix is terrain 7; pure black gets a fixed height of 128.
            terrain = 7;
            if(rgb==0)
               height = 128;
            else
               height = blue;
         }
         t.setCellImage(i,spriteSet,terrain);
         t.setCellHeight(i,height);
         t.setCellPhysics(i,friction,bounce);
      }
      t.build();
      // A new worldRoot is made on each load, which is why startHole re-adds the table only when
      // it reuses one.
      worldRoot = new Sprite();
      worldRoot.setMaxDepth(8388607);

      t.setScale(32768);
      worldRoot.addChild(t);

      // Same scale rule as handleResize, so the map spans the larger screen side.
      if(wi > xi)
         worldRoot.setScale(64*wi);
      else
         worldRoot.setScale(64*xi);
   }

   private final void updateWind()
   // Drift wind strength and direction, update the arrow
   {
      // Steps windX by 128 toward a random target in 0..0x3FFFF. A new target is picked only when
      // the difference is 0..127, since an arithmetic shift keeps small negative differences
      // non-zero.
      int delta = (windTargetX-windX)>>7;
      if(delta == 0)
         windTargetX = (host.random()&0x3FFFF);
      else if(delta>0)
         windX += 128;
      else
         windX -= 128;

      // The direction moves 2 units per call toward a random target in 0..0x7FFF.
      delta = (windTargetAngle-cameraAngle)>>7;
      if(delta == 0)
         windTargetAngle = (host.random()&0x7FFF);
      else if(delta>0)
         cameraAngle += 2;
      else
         cameraAngle -= 2;

      // Adding half a unit rounds: 81920 (2.5) shows as 3.
      windLabel.setNumber((windX+16384)>>15);

      int unit=cameraAngle;

      // Show wind relative to the view
      if(state != 4 && course != null)
         unit -= course.getHeading();
      // Masking to multiples of 0x400 gives 32 arrow directions, so the rotated image is rebuilt
      // only when the angle crosses a step.
      unit = unit&0x7c00;
      if(unit!=windArrow.rotation)
      {
         windArrow.rotation=unit;
         arrowRenderer.loadRotated(
            windArrow,"arrow",
               24,24,
               48,
               2,
               unit);
      }
   }
}
