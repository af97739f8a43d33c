/*
 * Holds one fighter, either the player (id 0) or an enemy, and runs its per-frame behaviour. The
 * constructor reads the fighter's stats as big-endian shorts from GameMain.spriteData and loads
 * image strips chosen by kind. It then puts the fighter in state 0 at position 0,0. Callers change
 * state through setState or setAttackType and move the fighter through moveTowards. Each call to
 * draw renders the fighter, its trail, projectile and effects, then advances a state machine keyed
 * by state, pacing most steps with frameClock modulo 2 or 3. The trail arrays, smoke, power and
 * fire images are static and shared by every fighter; draw reads smokeFrames for any fighter, and
 * only the kind 0 constructor loads it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Fighter {
  /**
   * Current state code 0 to 13, dispatched in draw and set only through setState, which also
   * resets the frame counters.
   */
  public int state;
  /**
   * Index into attackFirstFrames and attackLastFrames: 0, 1 or 2.
   */
  public int attackKind;
  public int jumpHeight;
  public int spinTicks;
  public int maxJumpHeight;
  public int spinLength;
  public static byte[] frameSeqA;
  public static byte[] walkCycle;
  /**
   * attackFirstFrames and attackLastFrames are read in pairs by attack kind to give the first and
   * last frame of each player attack.
   */
  public static byte[] attackFirstFrames;
  public static byte[] attackLastFrames;
  /**
   * Indexed 1 by the knockback, slide and state 9 steps, and 0 by the hurt push in state 10.
   */
  public static byte[] hurtLastFrames;
  public static byte[] frameSeqF;
  public static byte trailLength;
  /**
   * Shared by all fighters. setState(7) replaces both arrays with fresh zeroed ones of trailLength
   * entries.
   */
  public static int[] trailX;
  public static int[] trailY;
  /**
   * Starts at 10, so no trail draws until state 7 sets it to 0.
   */
  public int trailCount;
  int frameIndex;
  int mode;
  int stepCount;
  boolean hitFlag;
  int kind;
  /**
   * Only 4 and 2 are tested: 4 draws unmirrored and 2 mirrors. Many hit boxes read
   * GameMain.player.facing instead of this field.
   */
  int facing;
  int stateTicks;
  int stateSteps;
  public byte steerSteps;
  public byte jumpStep;
  public byte backDirection;
  public byte fallSteps;
  public byte maxFallSteps;
  public byte dashSteps;
  /**
   * velX and velY track the total displacement made by moveTowards and are compared with its
   * bounds. They are not added to the position each frame.
   */
  int velX;
  int velY;
  int posX;
  int posY;
  int id;
  int screenX;
  int screenY;
  boolean active;
  boolean visible;
  int type;
  int speedBase;
  int speedCap;
  int heavyDamage;
  int damage;
  int attackRate;
  int chaseRange;
  /**
   * Three extra values from the sprite table, read after heavyDamage.
   */
  int[] stats;
  int rangeX;
  int walkSteps;
  int maxHp;
  int hp;
  int animTick;
  byte facingCode;
  byte hitLeft;
  byte boxX;
  byte boxY;
  byte boxWidth;
  /**
   * Incremented once per draw call. It paces the animations through % 2 and % 3 tests.
   */
  long frameClock;
  int lastX;
  int lastY;
  /**
   * Byte cursor into GameMain.spriteData, advanced two bytes by each readShort.
   */
  int readPos;
  /**
   * Number of visibility toggles left in state 12 before the removal or respawn step.
   */
  int blinkTimer;
  int jumpY;
  /**
   * Counts the steps of the dropped weapon. Once it reaches 25 the weapon is no longer drawn.
   */
  int flyTimer;
  int flyY;
  int flyX;
  boolean flyReturn;
  boolean aggressive;
  String name;
  int projectileStep;
  byte boxHeight;
  byte bodyRight;
  byte bodyBottom;
  int frameWidth;
  int frameHeight;
  Image[] currentFrames;
  int moveStep;
  Image[] walkFrames;
  Image[] attackFrames;
  Image[] spinFrames;
  Image[] airAttackFrames;
  Image[] chargeFrames;
  Image[] dashFrames;
  Image[] fallFrames;
  Image[] jumpFrames;
  Image[] standFrames;
  Image[] downFrames;
  Image[] ballFrames;
  Image[] projectileFrames;
  /**
   * Smoke frame to draw next. It starts at 5, and resetEffect restarts it from 0.
   */
  int effectIndex;
  int effectX;
  int effectY;
  boolean attacking;
  boolean reversed;
  /**
   * While true, draw moves the projectile, draws it and tests it for a hit each frame.
   */
  boolean projectileActive;
  boolean flashShown;
  int projectileX;
  int projectileY;
  int drawX;
  int drawY;
  int lives;
  int flagG;
  int flagB;
  public static Image fireImage;
  public static Image[] powerFrames;
  public static Image[] smokeFrames;

  /**
   * Reads twelve shorts, the first discarded, at an offset of 2 + kind × GameMain.spriteSize
   * bytes. It loads the frames for the kind and sets state 0 with full hp. It then takes the frame
   * size from the first current frame and resets position and facing.
   */
  public Fighter(int kind, int id) {
    this.maxJumpHeight = 40;
    this.spinLength = 10;
    this.trailCount = 10;
    this.steerSteps = 5;
    this.jumpStep = 5;
    this.backDirection = 5;
    this.fallSteps = 0;
    this.maxFallSteps = 5;
    this.dashSteps = 10;
    this.facing = 4;
    this.speedBase = 100;
    this.speedCap = 100;
    this.walkSteps = 2;
    this.blinkTimer = 9;
    this.flyTimer = 0;
    this.flyY = -50;
    this.flyX = -50;
    this.flyReturn = false;
    this.aggressive = false;
    this.projectileStep = 5;
    this.effectIndex = 5;
    this.flashShown = false;
    this.lives = 3;
    this.stats = new int[3];
    this.id = id;
    this.kind = kind;
    this.readPos = 2 + kind * GameMain.spriteSize;
    // The first short of each record is read only to skip it.
    this.readShort();
    this.name = GameMain.spriteKeys[kind];
    this.type = this.readShort();
    this.maxHp = this.readShort();
    this.hp = this.maxHp;
    this.moveStep = this.readShort();
    this.attackRate = this.readShort();
    this.chaseRange = this.readShort();
    this.damage = this.readShort();
    this.heavyDamage = this.readShort();
    this.stats[0] = this.readShort();
    this.stats[1] = this.readShort();
    this.stats[2] = this.readShort();
    this.rangeX = this.readShort();
    // Type 2 fighters start aggressive. State 9 clears the flag for type 2 fighters other than
    // kind 9.
    if(this.type == 2) {
      this.aggressive = true;
    }

    String spriteName = GameMain.spriteValues[kind];
    String resource;
    // Only kind 0 splits uncached images from resourcePak, and only it loads the static power and
    // smoke strips that draw uses for every fighter.
    if(kind == 0) {
      resource = "/" + spriteName;
      this.attackFrames = GameMain.splitImage(GameMain.resourcePak.getImage(resource + "_a.png"), 37, 30);
      this.standFrames = GameMain.splitImage(GameMain.resourcePak.getImage(resource + "_s.png"), 21, 24);
      this.jumpFrames = GameMain.splitImage(GameMain.resourcePak.getImage(resource + "_j.png"), 23, 24);
      this.fallFrames = GameMain.splitImage(GameMain.resourcePak.getImage(resource + "_d.png"), 24, 30);
      this.walkFrames = GameMain.splitImage(GameMain.resourcePak.getImage(resource + "_w.png"), 25, 25);
      this.spinFrames = GameMain.splitImage(GameMain.resourcePak.getImage(resource + "_x.png"), 21, 25);
      this.airAttackFrames = GameMain.splitImage(GameMain.resourcePak.getImage(resource + "_da.png"), 42, 28);
      this.dashFrames = GameMain.splitImage(GameMain.resourcePak.getImage(resource + "_r.png"), 25, 24);
      this.chargeFrames = GameMain.splitImage(GameMain.resourcePak.getImage(resource + "_c.png"), 25, 25);
      this.downFrames = GameMain.splitImage(GameMain.resourcePak.getImage(resource + "_e.png"), 25, 28);
      powerFrames = GameMain.splitImage(GameMain.resourcePak.getImage("/power.png"), 14, 13);
      smokeFrames = GameMain.splitImage(GameMain.resourcePak.getImage("/smoking.png"), 17, 12);
      // hp is already set, so this stand call does not choose the down frames.
      this.setState((byte)0);
    }

    if(kind == 1) {
      resource = "/" + spriteName;
      this.walkFrames = GameMain.loadCachedImages(GameMain.commonPak, resource + "_w.png", 27, 26);
      this.attackFrames = GameMain.loadCachedImages(GameMain.commonPak, resource + "_a.png", 40, 30);
      this.ballFrames = GameMain.loadCachedImages(GameMain.commonPak, resource + "_b.png", 7, 13);
      this.downFrames = GameMain.loadCachedImages(GameMain.commonPak, resource + "_e.png", 28, 26);
      this.currentFrames = this.walkFrames;
    }

    if(kind == 3) {
      resource = "/" + spriteName;
      this.walkFrames = GameMain.loadCachedImages(GameMain.commonPak, resource + "_w.png", 16, 23);
      this.downFrames = GameMain.loadCachedImages(GameMain.commonPak, resource + "_e.png", 16, 18);
      this.currentFrames = this.walkFrames;
    }

    if(kind == 4) {
      resource = "/" + spriteName;
      this.walkFrames = GameMain.loadCachedImages(GameMain.commonPak, resource + "_w.png", 19, 23);
      this.attackFrames = GameMain.loadCachedImages(GameMain.commonPak, resource + "_a.png", 39, 23);
      this.downFrames = GameMain.loadCachedImages(GameMain.commonPak, resource + "_e.png", 26, 26);
      this.currentFrames = this.walkFrames;
    }

    if(kind == 5) {
      resource = "/" + spriteName;
      this.walkFrames = GameMain.loadCachedImages(GameMain.commonPak, resource + "_w.png", 16, 25);
      this.attackFrames = GameMain.loadCachedImages(GameMain.commonPak, resource + "_a.png", 17, 24);
      this.downFrames = GameMain.loadCachedImages(GameMain.commonPak, resource + "_e.png", 27, 25);
      this.ballFrames = GameMain.loadCachedImages(GameMain.commonPak, resource + "_b.png", 6, 6);
      this.currentFrames = this.walkFrames;
    }

    if(kind == 6) {
      resource = "/" + spriteName;
      this.walkFrames = GameMain.loadCachedImages(GameMain.resourcePak, resource + "_w.png", 27, 31);
      // Kind 6 attacks with its walk strip, so its attack uses the walk frames.
      this.attackFrames = GameMain.loadCachedImages(GameMain.resourcePak, resource + "_w.png", 27, 31);
      this.downFrames = GameMain.loadCachedImages(GameMain.resourcePak, resource + "_e.png", 26, 27);
      this.currentFrames = this.walkFrames;
    }

    resource = GameMain.spriteValues[kind];
    if(kind == 7) {
      this.walkFrames = GameMain.loadCachedImages(GameMain.resourcePak, "/" + resource + "_w.png", 27, 35);
      this.downFrames = GameMain.loadCachedImages(GameMain.resourcePak, "/" + resource + "_e.png", 34, 35);
      this.attackFrames = GameMain.loadCachedImages(GameMain.resourcePak, "/" + resource + "_a.png", 38, 34);
      this.currentFrames = this.walkFrames;
    }

    if(kind == 8) {
      this.walkFrames = GameMain.loadCachedImages(GameMain.resourcePak, "/" + resource + "_w.png", 17, 26);
      this.downFrames = GameMain.loadCachedImages(GameMain.resourcePak, "/" + resource + "_e.png", 19, 26);
      this.attackFrames = GameMain.loadCachedImages(GameMain.resourcePak, "/" + resource + "_a.png", 16, 26);
      this.currentFrames = this.walkFrames;
    }

    if(kind == 9) {
      this.walkFrames = GameMain.loadCachedImages(GameMain.resourcePak, "/" + resource + "_w.png", 20, 28);
      this.ballFrames = GameMain.loadCachedImages(GameMain.resourcePak, "/" + resource + "_b.png", 13, 13);
      this.downFrames = GameMain.loadCachedImages(GameMain.resourcePak, "/" + resource + "_e.png", 20, 28);
      this.attackFrames = GameMain.loadCachedImages(GameMain.resourcePak, "/" + resource + "_a.png", 27, 21);
      this.currentFrames = this.walkFrames;
    }

    // Kinds 6 and 8 replace any ball strip with the shared one from commonPak, which is 11×13 per
    // frame.
    if(kind == 6 || kind == 8) {
      this.ballFrames = GameMain.loadCachedImages(GameMain.commonPak, "/taoist_b.png", 11, 13);
    }

    // Picks the initial frame set and clears the frame counters before frameWidth and frameHeight
    // are taken from currentFrames.
    this.setState((byte)0);
    this.boxX = 1;
    this.boxY = 20;
    this.boxWidth = 14;
    this.boxHeight = 14;
    this.bodyRight = 18;
    this.bodyBottom = 36;
    this.frameHeight = this.currentFrames[0].getHeight();
    this.frameWidth = this.currentFrames[0].getWidth();
    // The fire image is static and loaded once, by the first fighter constructed.
    if(fireImage == null) {
      fireImage = GameMain.resourcePak.getImage("/fire.png");
    }

    // The projectile uses the ball frames, so only kinds that loaded a ball strip can draw a
    // projectile.
    if(this.ballFrames != null) {
      this.projectileFrames = this.ballFrames;
    }

    // The player, id 0, starts with two extra blink steps. The respawn in draw resets it to 9.
    if(this.id == 0) {
      this.blinkTimer = 11;
    }

    // Places the fighter at 0,0 with zero displacement and makes it visible and active.
    this.resetState();
  }

  // Reads a big-endian unsigned 16-bit value from the sprite data table.
  private int readShort() {
    // Masking each byte with 255 stops sign extension. Bytes 1 and 44 give 1 × 256 + 44 = 300, and
    // a byte of -1 reads as 255.
    byte high = GameMain.spriteData[this.readPos];
    ++this.readPos;
    byte low = GameMain.spriteData[this.readPos];
    ++this.readPos;
    return (high & 255) << 8 | low & 255;
  }

  /**
   * Restarts the two-sided smoke puff at frame 0, placed 14 px left of and 25 px below the
   * position.
   */
  public void resetEffect() {
    this.effectIndex = 0;
    this.effectX = this.posX - 14;
    this.effectY = this.posY + 25;
  }

  /**
   * Attack kind 0 plays frames 0 to 1, kind 1 plays frame 2 only, and kind 2 plays frames 3 to 6.
   * frameIndex is set to the first frame after setState, because setState would otherwise reset it
   * to 0.
   */
  public void setAttackType(byte attack) {
    this.setState((byte)4);
    this.attackKind = attack;
    this.frameIndex = attackFirstFrames[this.attackKind];
  }

  /**
   * Swaps in the frame set for the new state when that fighter has one, and otherwise keeps the
   * current set. The early returns for states 1, 4, 5 and 6 leave the state and all counters
   * untouched.
   */
  public void setState(byte newState) {
    switch(newState) {
    case 0:
      if(this.standFrames != null) {
        this.currentFrames = this.standFrames;
      }

      if(this.hp <= 0 && this.type != 2) {
        this.currentFrames = this.downFrames;
      }
      break;
    case 1:
      // A jump cannot start while the fighter is falling.
      if(this.state == 2) {
        return;
      }

      this.jumpHeight = 0;
      if(this.jumpFrames != null) {
        this.currentFrames = this.jumpFrames;
      }
      break;
    case 2:
      if(this.fallFrames != null) {
        this.currentFrames = this.fallFrames;
      }
      break;
    case 3:
      if(this.walkFrames != null) {
        this.currentFrames = this.walkFrames;
      }
      break;
    case 4:
    case 5:
      // The player (id 0) can start an attack only from state 0. Others can start one at any
      // time.
      if(this.id == 0 && this.state != 0) {
        return;
      }

      if(this.attackFrames != null) {
        this.currentFrames = this.attackFrames;
      }
      break;
    case 6:
      // A spin can start only from standing.
      if(this.state != 0) {
        return;
      }

      if(this.spinFrames != null) {
        this.currentFrames = this.spinFrames;
      }

      this.spinTicks = 0;
      break;
    case 7:
      if(this.dashFrames != null) {
        this.currentFrames = this.dashFrames;
      }

      // Zeroed arrays make every trail slot read as empty until draw fills it.
      trailX = new int[trailLength];
      trailY = new int[trailLength];
      this.trailCount = 0;
      break;
    case 8:
    case 13:
      if(this.chargeFrames != null) {
        this.currentFrames = this.chargeFrames;
      }
      break;
    case 9:
      if(this.downFrames != null) {
        this.currentFrames = this.downFrames;
      }
      break;
    case 10:
      if(this.downFrames != null) {
        this.currentFrames = this.downFrames;
      }
      break;
    case 11:
      if(this.downFrames != null) {
        this.currentFrames = this.downFrames;
      }
      break;
    case 12:
      if(this.downFrames != null) {
        this.currentFrames = this.downFrames;
      }
    }

    // Every accepted transition restarts the animation and step counters. The cases below then
    // override frameIndex for a few states.
    this.stateSteps = 0;
    this.stateTicks = 0;
    this.frameIndex = 0;
    this.stepCount = 0;
    if(newState == 11 && this.id != 0) {
      this.frameIndex = 0;
    }

    if(newState == 12) {
      this.frameIndex = 1;
    }

    // A defeated fighter that stands shows its down pose: frame 1 for kinds below 7 and frame 2
    // for kinds 7 and up.
    if(newState == 0 && this.hp <= 0) {
      if(this.kind < 7) {
        this.frameIndex = 1;
      } else {
        this.frameIndex = 2;
      }
    }

    this.state = newState;
  }

  /**
   * The player faces 4 and everyone else 2. facingCode is reset to 2 for all.
   */
  public void resetState() {
    this.velY = 0;
    this.velX = 0;
    this.posY = 0;
    this.posX = 0;
    this.facing = 2;
    if(this.id == 0) {
      this.facing = 4;
    }

    this.facingCode = 2;
    this.visible = true;
    this.active = true;
  }

  /**
   * Draws at the position offset by originX and originY, then runs one step of the current state.
   * Calls must follow the fighter's frame order, since timing depends on frameClock.
   */
  public void draw(Graphics g, int originX, int originY) {
    int transform = 0;
    ++this.frameClock;
    int baseX = this.posX + originX;
    int baseY = this.posY + originY;
    // Anchors the sprite so its body point sits at the position. A 21×24 standing frame with
    // bodyBottom 36 gives 24 - 36 = -12, so screenY = baseY + 12. Facing 2 mirrors via
    // Sprite.TRANS_MIRROR and shifts left by 21 - 18 = 3.
    this.screenY = this.currentFrames[0].getHeight() - this.bodyBottom;
    this.screenX = this.currentFrames[0].getWidth() - this.bodyRight;
    if(this.facing == 4) {
      this.screenX = baseX;
      this.screenY = baseY - this.screenY;
    } else {
      this.screenX = baseX - this.screenX;
      this.screenY = baseY - this.screenY;
      transform = Sprite.TRANS_MIRROR;
    }

    // Afterimage trail behind the player
    if(this.id == 0 && this.trailCount < 3) {
      // This runs for the player while trailCount is below 3. State 7 holds it at 0 every frame, so
      // the afterimage lingers three frames after that state ends. It needs dashFrames with at
      // least four frames, which only kind 0 loads.
      int i;
      // Shifts the trail one slot so the oldest point drops off the end.
      for(i = trailLength - 1; i > 0; --i) {
        trailX[i] = trailX[i - 1];
        trailY[i] = trailY[i - 1];
      }

      i = this.posX;
      int y = this.posY;
      // The newest point sits 5 px right when facing 2, or 10 px left otherwise, and 5 px above
      // posY.
      if(this.facing == 2) {
        i += 5;
      } else {
        i -= 10;
      }

      trailX[0] = i;
      trailY[0] = y - 5;

      for(i = trailLength - 1; i >= 0; --i) {
        // A slot with trailY 0 is treated as empty. Older slots are drawn i × 8 px further back
        // along the facing.
        if(trailY[i] != 0) {
          if(this.facing == 4) {
            GameMain.drawImageAt(g, this.dashFrames[(int)this.frameClock % 2 + 2], trailX[i] + originX - i * 8, trailY[i] + originY + 17);
          } else {
            GameMain.drawRotatedImage(g, this.dashFrames[(int)this.frameClock % 2 + 2], trailX[i] + originX + i * 8, trailY[i] + originY + 17, Sprite.TRANS_MIRROR);
          }
        }
      }

      ++this.trailCount;
    }

    if(this.visible) {
      GameMain.drawRotatedImage(g, this.currentFrames[this.frameIndex], this.screenX, this.screenY, transform);
      // A living kind 3 fighter deals contact damage over its 16×23 box every frame it is visible.
      if(this.kind == 3 && this.hp > 0) {
        GameMain.applyHit(this.screenX, this.screenY, 16, 23, this.heavyDamage + this.damage);
      }
    }

    if(this.projectileActive) {
      if(this.kind == 5) {
        // The kind 5 projectile spins a quarter turn per frameTick and hits over a 6×6 box.
        GameMain.drawRotatedImage(g, this.projectileFrames[0], this.projectileX, this.projectileY, 90 * (GameMain.frameTick % 4));
        if(GameMain.applyHit(this.projectileX, this.projectileY, 6, 6, this.heavyDamage + this.damage)) {
          this.projectileActive = false;
        }
      } else {
        GameMain.drawRotatedImage(g, this.projectileFrames[0], this.projectileX, this.projectileY, transform);
        if(this.kind == 9) {
          if(GameMain.applyHit(this.projectileX, this.projectileY, 13, 13, this.heavyDamage + this.damage)) {
            this.projectileActive = false;
          }
        } else {
          if(GameMain.applyHit(this.projectileX, this.projectileY, 11, 13, this.heavyDamage + this.damage)) {
            this.projectileActive = false;
          }

          // Projectiles of kinds other than 5 and 9 also sink 3 px each frame.
          this.projectileY += 3;
        }
      }

      // Moves projectileStep per frame toward the facing side. It ends on a hit or once x leaves
      // the open range -20 to 200.
      if(this.projectileX < 200 && this.projectileX > -20) {
        if(this.facing == 2) {
          this.projectileX -= this.projectileStep;
        } else {
          this.projectileX += this.projectileStep;
        }
      } else {
        this.projectileActive = false;
      }
    }

    if(this.flashShown) {
      // Shows the fire image for a single frame, centred by offsetting half the difference between
      // the frame size and 29×34.
      GameMain.drawRotatedImage(g, fireImage, this.screenX + (this.frameWidth - 29) / 2, this.screenY + (this.frameHeight - 34) / 2, transform);
      this.flashShown = false;
    }

    // A defeated thrower drops its weapon, which spins away and falls
    if(this.hp <= 0 && (this.kind == 1 || this.kind == 5)) {
      if(this.flyTimer < 25) {
        // The weapon rises 2 px for eight steps, then falls 5 px until it passes posY +
        // frameHeight. It then bounces up 10 px and keeps falling without advancing flyTimer. Its
        // sideways drift follows the player's facing.
        GameMain.drawRotatedImage(g, this.ballFrames[0], this.flyX, this.flyY, 90 * (this.flyTimer % 4));
        if(GameMain.player.facing == 4) {
          if(this.flyTimer < 8) {
            this.flyY -= 2;
            this.flyX += 2;
            ++this.flyTimer;
          } else if(this.flyReturn) {
            this.flyY += 5;
          } else {
            this.flyY += 5;
            this.flyX += 2;
            if(this.flyY > this.posY + this.frameHeight) {
              this.flyReturn = true;
              this.flyY -= 10;
            } else {
              ++this.flyTimer;
            }
          }
        } else if(this.flyTimer < 8) {
          this.flyY -= 2;
          this.flyX -= 2;
          ++this.flyTimer;
        } else if(this.flyReturn) {
          this.flyY += 5;
        } else {
          this.flyY += 5;
          this.flyX -= 2;
          if(this.flyY > this.posY + this.frameHeight) {
            this.flyReturn = true;
            this.flyY -= 10;
          } else {
            ++this.flyTimer;
          }
        }
      } else {
        // After 8 rising and 17 falling steps without passing posY + frameHeight, flyTimer reaches
        // 25 and the weapon is no longer drawn.
        this.flyReturn = false;
      }
    }

    // Smoke puffs on both sides
    if(this.effectIndex < smokeFrames.length - 1) {
      // The left puff drifts 1 px left and 2 px up per frame, and the mirrored right puff sits 35
      // px further right and drifts right. The final frame of smokeFrames is never drawn because
      // the test stops one short.
      GameMain.drawImageAt(g, smokeFrames[this.effectIndex], this.effectX + originX - this.effectIndex, this.effectY + originY - this.effectIndex * 2);
      GameMain.drawRotatedImage(g, smokeFrames[this.effectIndex], this.effectX + originX + 35 + this.effectIndex, this.effectY + originY - this.effectIndex * 2, Sprite.TRANS_MIRROR);
      ++this.effectIndex;
    }

    switch(this.state) {
    case 0:
      // The idle loop advances one frame every third draw and wraps to 0.
      if(this.frameClock % 3L == 0L) {
        ++this.frameIndex;
        if(this.frameIndex >= this.currentFrames.length) {
          this.frameIndex = 0;
        }
      }

      this.drawX = this.screenX;
      this.drawY = this.screenY - 16;
      // A non-type-2 fighter with no hp leaves standing for the slide of state 11.
      if(this.type != 2 && this.hp <= 0) {
        this.setState((byte)11);
      }
      break;
    case 1:
      ++this.stepCount;
      // The jump holds frame 0 on its first step.
      if(this.stepCount < 2) {
        this.frameIndex = 0;
      }
      break;
    case 2:
      // The air attack plays until the second-to-last airAttackFrames entry, advancing every
      // second draw, then returns to the fall frames and clears attacking.
      if(this.attacking && this.frameIndex < this.airAttackFrames.length - 1) {
        if(this.airAttackFrames != null) {
          this.currentFrames = this.airAttackFrames;
        }

        // These hit boxes follow the player's facing, not this fighter's. Only air attack frames 0
        // and 1 strike.
        if(GameMain.player.facing == 4) {
          if(this.frameIndex == 0) {
            GameMain.hitEnemies(this.screenX + 20, this.screenY + 9, 22, 11);
          } else if(this.frameIndex == 1) {
            GameMain.hitEnemies(this.screenX + 21, this.screenY + 18, 19, 10);
          }
        } else if(this.frameIndex == 0) {
          GameMain.hitEnemies(this.screenX, this.screenY + 9, 22, 11);
        } else if(this.frameIndex == 1) {
          GameMain.hitEnemies(this.screenX + 2, this.screenY + 18, 19, 10);
        }

        if(this.frameClock % 2L == 0L) {
          ++this.frameIndex;
        }
      } else {
        this.attacking = false;
        this.frameIndex = 0;
        if(this.fallFrames != null) {
          this.currentFrames = this.fallFrames;
        }
      }

      // A defeated type 2 fighter keeps falling while it drops at least 4 × moveStep px per frame.
      // With moveStep 2, a frame that drops 7 px or less moves it to state 12.
      if(this.type == 2 && this.hp <= 0) {
        if(this.jumpY >= this.screenY - this.moveStep * 4 + 1) {
          this.setState((byte)12);
        } else {
          this.jumpY = this.screenY;
        }
      }
      break;
    case 3:
      if(this.frameClock % 2L == 0L) {
        ++this.stepCount;
      }

      // walkCycle has four entries, so this state needs at most four frames.
      this.frameIndex = walkCycle[this.stepCount % this.currentFrames.length];
      this.drawX = this.screenX;
      this.drawY = this.screenY;
      if(this.type == 2 && this.hp <= 0) {
        this.setState((byte)12);
      }
      break;
    case 4:
      // Enemies in state 4 do not advance frames here. Only the player's attack plays out and
      // ends.
      if(this.frameClock % 2L == 0L) {
        if(this.id == 0) {
          ++this.frameIndex;
          // The player advances every second frame and returns to state 0 after the last frame
          // attackLastFrames lists for the attack kind.
          if(this.frameIndex > attackLastFrames[this.attackKind]) {
            this.setState((byte)0);
          }
        }

        if(this.id == 0 && GameMain.player.facing == 4) {
          switch(this.attackKind) {
          // Attack kind 0 strikes once, on frame 1.
          case 0:
            if(this.frameIndex == 1) {
              GameMain.hitEnemies(this.screenX + 11, this.screenY + 15, 15, 9);
            }
            break;
          // Attack kind 1 has a single frame and hits on every second draw while it lasts.
          case 1:
            GameMain.hitEnemies(this.screenX + 11, this.screenY + 15, 16, 9);
            break;
          // Attack kind 2 strikes with a different box on each of frames 4, 5 and 6.
          case 2:
            if(this.frameIndex == 4) {
              GameMain.hitEnemies(this.screenX + 17, this.screenY, 17, 19);
            } else if(this.frameIndex == 5) {
              GameMain.hitEnemies(this.screenX + 21, this.screenY + 25, 16, 5);
            } else if(this.frameIndex == 6) {
              GameMain.hitEnemies(this.screenX + 22, this.screenY + 8, 13, 20);
            }
          }
        } else if(this.id == 0 && GameMain.player.facing == 2) {
          switch(this.attackKind) {
          case 0:
            if(this.frameIndex == 1) {
              GameMain.hitEnemies(this.screenX + 11, this.screenY + 15, 15, 9);
            }
            break;
          case 1:
            GameMain.hitEnemies(this.screenX + 10, this.screenY + 15, 16, 9);
            break;
          case 2:
            if(this.frameIndex == 4) {
              GameMain.hitEnemies(this.screenX + 4, this.screenY, 17, 19);
            } else if(this.frameIndex == 5) {
              GameMain.hitEnemies(this.screenX, this.screenY + 25, 16, 5);
            } else if(this.frameIndex == 6) {
              GameMain.hitEnemies(this.screenX + 2, this.screenY + 8, 13, 20);
            }
          }
        }
      }

      // While comboHits is above 0, the count plus one is shown, so the first extra hit reads 2.
      // The number bobs between y 27 and 25 on alternate frameTick values.
      if(GameMain.comboHits > 0) {
        GameMain.drawOutlinedText(g, "连击", 94, 25, 0, 16711680);
        GameMain.drawOutlinedText(g, GameMain.comboHits + 1 + "", 78, 27 - GameMain.frameTick % 2 * 2, 0, 16711680);
      }
      break;
    case 5:
      // Enemy attacks step every third draw. Each kind launches its projectile or checks its melee
      // box on specific frames.
      if(this.frameClock % 3L == 0L) {
        if(this.kind == 5 && this.frameIndex == 0) {
          this.projectileActive = true;
          if(this.facing == 2) {
            this.projectileX = this.screenX - 10;
          } else {
            this.projectileX = this.screenX + 39;
          }

          this.projectileY = this.screenY;
        }

        if(this.kind == 6 && this.frameIndex == 1) {
          this.projectileActive = true;
          if(this.facing == 2) {
            this.projectileX = this.screenX + 12;
          } else {
            this.projectileX = this.screenX + 12;
          }

          this.projectileY = this.screenY;
          // Kinds 6 and 8 set the step so the shot covers its horizontal distance to the player in
          // about ten frames: 120 px away gives 12 per frame. Below 10 px the step is 0 and the
          // shot does not move sideways.
          this.projectileStep = Math.abs(this.projectileX - GameMain.player.screenX) / 10;
        }

        if(this.kind == 8 && this.frameIndex == 1) {
          this.projectileActive = true;
          if(this.facing == 2) {
            this.projectileX = this.screenX + 7;
          } else {
            this.projectileX = this.screenX + 8;
          }

          this.projectileY = this.screenY + 15;
          this.projectileStep = Math.abs(this.projectileX - GameMain.player.screenX) / 10;
        }

        if(this.kind == 9 && this.frameIndex == 0) {
          this.projectileActive = true;
          if(this.facing == 2) {
            this.projectileX = this.screenX + 7;
          } else {
            this.projectileX = this.screenX + 7;
          }

          this.projectileY = this.screenY + 21;
          // Kind 9 shots move 7 px per frame. Kind 5 keeps the default step of 5.
          this.projectileStep = 7;
        }

        // Enemies return to standing after their last attack frame. Kind 9 is handled separately
        // below.
        if(this.id != 0) {
          ++this.frameIndex;
          if(this.frameIndex > this.currentFrames.length - 1 && this.kind != 9) {
            this.setState((byte)0);
          }
        }

        // Kind 9 loops back to frame 1 while its shot is still in flight, holding the attack until
        // the projectile ends.
        if(this.kind == 9) {
          ++this.frameIndex;
          if(this.frameIndex > this.currentFrames.length - 1) {
            if(!this.projectileActive) {
              this.setState((byte)0);
            } else {
              this.frameIndex = 1;
            }
          }
        }

        // Kind 1 strikes on frame 1 with a 13×20 box on the facing side.
        if(this.kind == 1 && this.facing == 2) {
          if(this.frameIndex == 1) {
            GameMain.applyHit(this.screenX, this.screenY + 1, 13, 20, this.heavyDamage + this.damage);
          }
        } else if(this.kind == 1 && this.facing == 4) {
          if(this.frameIndex == 1) {
            GameMain.applyHit(this.screenX + 27, this.screenY + 1, 13, 20, this.heavyDamage + this.damage);
          }
        } else if(this.kind == 4) {
          if(this.frameIndex != 0 && this.frameIndex != 2) {
            GameMain.applyHit(this.screenX + 11, this.screenY + 10, 18, 8, this.heavyDamage + this.damage);
          } else {
            GameMain.applyHit(this.screenX + 1, this.screenY + 8, 38, 9, this.heavyDamage + this.damage);
          }
        } else if(this.kind == 7 && this.facing == 4) {
          GameMain.applyHit(this.screenX + 22, this.screenY, 16, 34, this.heavyDamage + this.damage);
        } else if(this.kind == 7 && this.facing == 2) {
          GameMain.applyHit(this.screenX, this.screenY, 16, 34, this.heavyDamage + this.damage);
        }
      }
      break;
    case 6:
      // The spin box follows the player's facing.
      if(GameMain.player.facing == 4) {
        GameMain.hitEnemies(this.screenX + 6, this.screenY, 15, 25);
      } else {
        GameMain.hitEnemies(this.screenX, this.screenY, 15, 25);
      }

      ++this.frameIndex;
      if(this.frameIndex >= this.currentFrames.length) {
        this.frameIndex = 0;
      }

      ++this.spinTicks;
      // The spin lasts spinLength + 1 frames, 11 by default, hitting every frame, then clears the
      // combo count.
      if(this.spinTicks > this.spinLength) {
        this.setState((byte)0);
        GameMain.comboHits = 0;
      }

      if(GameMain.comboHits > 0) {
        GameMain.drawOutlinedText(g, "连击", 94, 25, 0, 16711680);
        GameMain.drawOutlinedText(g, GameMain.comboHits + 1 + "", 78, 27 - GameMain.frameTick % 2 * 2, 0, 16711680);
      }
      break;
    case 7:
      // The dash alternates frames 0 and 1 every second draw and hits on each of those steps.
      if(this.frameClock % 2L == 0L) {
        ++this.frameIndex;
        if(this.frameIndex >= 2) {
          this.frameIndex = 0;
        }

        if(this.facing == 4) {
          GameMain.hitEnemies(this.screenX + 12, this.screenY + 2, 12, 20);
        } else {
          GameMain.hitEnemies(this.screenX + 1, this.screenY + 2, 12, 20);
        }
      }

      this.trailCount = 0;
      break;
    case 8:
      // Alternates the first two power frames beside the base point, on the side given by the
      // player's facing.
      byte frameCount = 2;
      if(GameMain.player.facing == 4) {
        GameMain.drawImageAt(g, powerFrames[(int)(this.frameClock % frameCount)], baseX + 10, baseY + 20);
      } else {
        GameMain.drawImageAt(g, powerFrames[(int)(this.frameClock % frameCount)], baseX - 5, baseY + 20);
      }
      break;
    case 9:
      // Knockback steps every second draw. The player's branch ends the case early with its own
      // break.
      if(this.frameClock % 2L == 0L) {
        if(this.id == 0) {
          ++this.frameIndex;
          // hurtLastFrames[1] is 1, so knockback lasts two steps, up 10 then down 10, moving 20 px
          // sideways in all. The player moves by reversed, others by the player's facing.
          if(this.frameIndex > hurtLastFrames[1]) {
            this.setState((byte)2);
          }

          if(this.reversed) {
            this.posX += 10;
          } else {
            this.posX -= 10;
          }

          if(this.frameIndex == 1) {
            this.posY -= 10;
          } else {
            this.posY += 10;
          }
          break;
        }

        // Kinds 1 and 5 record where their dropped weapon starts, 10 px right and below the sprite
        // corner.
        if(this.frameIndex == 0 && (this.kind == 1 || this.kind == 5)) {
          this.flyY = this.screenY + 10;
          this.flyX = this.screenX + 10;
        }

        if(this.type == 2) {
          if(this.kind == 9) {
            // A type 2 kind 9 fighter records the time and sets GameMain.state 103 without advancing
            // its own frames.
            GameMain.lastDeathTime = System.currentTimeMillis();
            GameMain.state = 103;
          } else {
            // Other type 2 fighters stop being aggressive and drop straight to state 2 with no
            // knockback.
            this.aggressive = false;
            ++this.frameIndex;
            if(this.frameIndex > hurtLastFrames[1]) {
              this.setState((byte)2);
            }
          }
        } else {
          ++this.frameIndex;
          if(this.frameIndex > hurtLastFrames[1]) {
            // Kind 7 goes straight to the slide of state 11 instead of falling.
            if(this.kind == 7) {
              this.setState((byte)11);
            } else {
              this.setState((byte)2);
            }
          }

          if(GameMain.player.facing == 4) {
            this.posX += 10;
          } else {
            this.posX -= 10;
          }

          if(this.frameIndex == 1) {
            this.posY -= 10;
          } else {
            this.posY += 10;
          }
        }
      }
      break;
    case 10:
      // The hurt push steps every third draw. Types other than 1 and 2 that are not the player
      // make no change here.
      if(this.frameClock % 3L == 0L) {
        if(this.id == 0) {
          ++this.frameIndex;
          // hurtLastFrames[0] is 0, so this state returns to 0 on its first third-frame step. The
          // effect still plays on that step, since setState does not leave the block.
          if(this.frameIndex > hurtLastFrames[0]) {
            this.setState((byte)0);
          }

          if(this.kind == 7) {
            if(this.reversed) {
              MainMidlet.gameScreen.walkPlayer(4, 5);
            } else {
              MainMidlet.gameScreen.walkPlayer(2, 5);
            }
          } else if(this.reversed) {
            MainMidlet.gameScreen.walkPlayer(2, 5);
          } else {
            MainMidlet.gameScreen.walkPlayer(4, 5);
          }
        } else if(this.type == 2) {
          ++this.frameIndex;
          if(this.frameIndex > hurtLastFrames[0]) {
            this.setState((byte)0);
          }
        } else if(this.type == 1) {
          ++this.frameIndex;
          if(this.frameIndex > hurtLastFrames[0]) {
            this.setState((byte)0);
          }

          if(GameMain.player.facing == 4) {
            MainMidlet.gameScreen.moveActorSteps(this, 4, 5);
          } else {
            MainMidlet.gameScreen.moveActorSteps(this, 2, 5);
          }
        }
      }
      break;
    case 11:
      // Both branches slide 5 px once by the player's facing on the first draw, then enter state
      // 12 on the next.
      if(this.id == 0) {
        ++this.frameIndex;
        if(this.frameIndex > hurtLastFrames[1]) {
          this.setState((byte)12);
        } else if(GameMain.player.facing == 4) {
          this.posX += 5;
        } else if(GameMain.player.facing == 2) {
          this.posX -= 5;
        }
      } else {
        ++this.frameIndex;
        if(this.frameIndex > hurtLastFrames[1]) {
          this.setState((byte)12);
        } else if(GameMain.player.facing == 4) {
          this.posX += 5;
        } else if(GameMain.player.facing == 2) {
          this.posX -= 5;
        }
      }
      break;
    case 12:
      // Kind 8 holds frame 2 while blinking.
      if(this.kind == 8) {
        this.frameIndex = 2;
      }

      // Toggles visibility once per frame for blinkTimer frames. The player then loses a life and
      // respawns with full hp. On its last life it instead resets lives to 3, sets GameMain.state
      // 102 and stands where it fell. Other actors are removed by their id.
      if(this.blinkTimer > 0) {
        this.visible = !this.visible;
        --this.blinkTimer;
      } else if(this.id == 0) {
        // The player's blink ends with hp refilled and the blink counter reset to 9.
        --this.lives;
        this.hp = this.maxHp;
        this.blinkTimer = 9;
        if(this.lives <= 0) {
          this.lives = 3;
          GameMain.state = 102;
        } else {
          GameMain.respawnRequested = true;
        }
        this.setState((byte)0);
      } else {
        GameMain.removeActor(this.id);
      }
      break;
    case 13:
      // Attack level 3 hides the fighter. It reappears and stands once GameMain.attackTimer runs
      // out.
      if(GameMain.attackLevel == 3) {
        this.visible = false;
      } else {
        this.frameIndex = 1;
      }

      if(GameMain.attackTimer <= 0) {
        this.visible = true;
        this.setState((byte)0);
      }
    }

    // Records the position this frame ended at.
    this.lastX = this.posX;
    this.lastY = this.posY;
  }

  /**
   * Moves one moveStep in the direction only while velX or velY is still inside its bound, so the
   * total can overshoot by up to moveStep - 1. With maxX 10 and moveStep 4, direction 2 steps at
   * 0, 4 and 8 and stops at 12.
   */
  public void moveTowards(int direction, int minX, int minY, int maxX, int maxY) {
    switch(direction) {
    case 1:
      if(this.velY > minY) {
        this.velY -= this.moveStep;
        this.advanceFrame(direction);
      }
      break;
    case 2:
      if(this.velX < maxX) {
        this.velX += this.moveStep;
        this.advanceFrame(direction);
      }
      break;
    case 3:
      if(this.velY < maxY) {
        this.velY += this.moveStep;
        this.advanceFrame(direction);
      }
      break;
    case 4:
      if(this.velX > minX) {
        this.velX -= this.moveStep;
        this.advanceFrame(direction);
      }
    }

  }

  /**
   * Advances animTick, not frameIndex, every second draw and wraps it at the frame count. It then
   * shifts the position by moveStep: direction 1 up, 2 right, 3 down, 4 left.
   */
  public void advanceFrame(int direction) {
    if(this.frameClock % 2L == 0L) {
      ++this.animTick;
    }

    if(this.animTick >= this.currentFrames.length) {
      this.animTick = 0;
    }

    switch(direction) {
    case 1:
      this.posY -= this.moveStep;
      break;
    case 2:
      this.posX += this.moveStep;
      break;
    case 3:
      this.posY += this.moveStep;
      break;
    case 4:
      this.posX -= this.moveStep;
    }

  }

  /**
   * Sets facingCode only. facing is left as it was, and values outside 1 to 4 change nothing.
   */
  public void setFacing(int direction) {
    switch(direction) {
    case 1:
      this.facingCode = 1;
      break;
    case 2:
      this.facingCode = 2;
      break;
    case 3:
      this.facingCode = 3;
      break;
    case 4:
      this.facingCode = 4;
    }

  }

  // Faces the opposite of the given direction
  public void setDirectionFromKey(int direction) {
    // Maps 1 and 3 to each other and 2 and 4 to each other.
    switch(direction) {
    case 1:
      this.setFacing(3);
      break;
    case 2:
      this.setFacing(4);
      break;
    case 3:
      this.setFacing(1);
      break;
    case 4:
      this.setFacing(2);
    }

  }

  static {
    // The attack tables give kind 0 frames 0 to 1, kind 1 frame 2, and kind 2 frames 3 to 6. The
    // trail keeps three points.
    frameSeqA = new byte[]{0, 1, 2, 1};
    walkCycle = new byte[]{0, 1, 2, 3};
    attackFirstFrames = new byte[]{0, 2, 3};
    attackLastFrames = new byte[]{1, 2, 6};
    hurtLastFrames = new byte[]{0, 1, 2};
    frameSeqF = new byte[]{0, 1, 2, 3};
    trailLength = 3;
    trailX = new int[trailLength];
    trailY = new int[trailLength];
  }
}
