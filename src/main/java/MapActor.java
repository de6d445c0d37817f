/*
 * Models a character that is drawn either from a still image (kind 0) or from an Animation (kind
 * 1), with optional water reflections clipped to field regions. Per-frame update methods move it
 * in steps of moveStep pixels along four directions: updateMove and updatePending run scripted
 * moves that report completion to the field's script runner, while updateWander and updateChase
 * handle roaming and chasing the party leader, mostly through stepMove. stepMove tests collisions
 * through isBlocked, records the party leader's trail for followers and counts down random
 * encounters. The compute methods sum combat stats from statValues, stat sources, skills, god
 * weapons, equipment, suit sets, task bonuses and shop upgrades.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapActor extends BaseActor {

    /**
     * Selects how stepMove reacts when the way ahead is blocked. Modes 1 and 2 also let stepMove
     * and advancePending advance walk frames, but only on frames where the actor actually moves.
     */
    byte aiMode;           // 1=绕行, 2=停住, 3=随机转向
    /**
     * Collision strip for image actors, as x, y, width, height relative to posX/posY. Because the
     * image is drawn bottom-anchored at posY, the strip covers the bottom 8 pixels of the picture.
     */
    private short[] hitBox;         // 碰撞体(image绘制时使用)

    byte battleCommand = -1;
    /**
     * Pixels moved per step. setTarget and setPendingTarget overwrite it, and the new value stays
     * in place after the move ends.
     */
    byte moveStep = 5;
    static byte stateMaskA = 31;
    /**
     * The compute methods read indices 4 to 30 of this array when statsReady is true, so it must
     * then hold at least 31 entries.
     */
    int[] statValues;
    static byte statCount = 13;
    int[] extraStatValues;
    /**
     * Thirteen labels, the same count as statCount and as the rows of statLevels.
     */
    static final String[] statNames = {
        "\u751f\u547d",  // 生命
        "\u6cd5\u529b",  // 法力
        "\u653b\u51fb",  // 攻击
        "\u9632\u5fa1",  // 防御
        "\u901f\u5ea6",  // 速度
        "\u8eab\u6cd5",  // 身法
        "\u81f4\u547d",  // 致命
        "\u529b\u9053",  // 力道
        "\u6839\u9aa8",  // 根骨
        "\u4f53\u8d28",  // 体质
        "\u529f\u529b",  // 功力
        "\u4fee\u4e3a",  // 修为
        "\u6280\u80fd\u70b9", // 技能点
    };
    /**
     * Thirteen rows, one per entry of statNames; the last row has three entries and every other
     * row has two.
     */
    static final short[][] statLevels = {
        {48, 16}, {14, 12}, {1, 2}, {3, 4}, {49, 50},
        {13, 14}, {15, 16}, {5, 6}, {7, 8}, {9, 10},
        {11, 12}, {54, 55}, {56, 57, 58}
    };
    byte stunTurns;
    /**
     * computeBattleAttack adds this before applying the god-weapon percentage, so the buff is
     * scaled as well. For example, base 100, bonus 20 and 10 percent give 120 + 12 = 132.
     */
    short atkBonus;
    byte atkBonusTurns;
    /**
     * computeBattleDefense adds this flat; defense has no percentage step, so nothing scales it.
     */
    short defBonus;
    byte defBonusTurns;
    short hpBonus;
    byte hpBonusTurns;
    short mpBonus;
    short speedBonus;
    byte[] targets;
    short itemCursor;           // 战斗中道具光标
    short skillCursor;             // 战斗中技能光标
    /**
     * Stored as x, y, width, height. isBlocked rejects any box that leaves it, and updateChase
     * uses it both to notice the party leader and to clamp following moves.
     */
    short[] safeZone;      // 活动区域
    /**
     * Set by pickRandomDir and cleared by resetAutoPending. While it is set, updateWander and
     * updateChase run the timed wander, and isBlocked passes a list holding only this actor to
     * collides instead of the party list.
     */
    private boolean autoPending;
    byte param;
    boolean marked;
    boolean engaged;       // 追逐者已引发战斗
    String battleAnimPath;
    String attackScript;
    boolean active;
    boolean paused;
    /**
     * Each row holds x, y and direction. Row 0 is the newest position, and recordTrail shifts all
     * rows down by one on every step.
     */
    short[][] trail;       // 路点轨迹
    /**
     * Filled by refreshBounds and read by draw to build the reflection test rectangle.
     */
    private short[] bounds;
    /**
     * Drawn centred on posX at posY - height, so it sits above the sprite's head. It ignores
     * offsetX/offsetY.
     */
    Animation taskMarker;
    /**
     * Each non-null entry adds its own figure to every base stat while statsReady is true.
     */
    PositionUtil[] statSources;
    /**
     * Built on the first reflection draw that needs alpha, then reused by later draws.
     */
    private Image dimmedImage; // 半透明倒影图
    /**
     * Goal point shared by both kinds of scripted move. updateMove walks toward it, and
     * updatePending treats it as a stop line on the facing axis.
     */
    private short targetX;
    private short targetY;
    /**
     * Facing applied on arrival by updateMove, and only when the value is between 0 and 3.
     */
    private byte targetDir;

    static byte MODE_IDLE = 0;
    static byte MODE_MOVE = 1;
    static byte MODE_ATTACK = 2;

    static byte MODE_HURT = 6;
    static byte MODE_DEAD = 7;
    /**
     * When battleAnim is set, draw and getHitBoxAt place the animation here instead of at
     * posX/posY.
     */
    short battleX;
    short battleY;
    EnemyTable owner;
    int hpBefore;
    int mpBefore;

    /**
     * Added only to drawing positions. getHitBoxAt and isBlocked ignore it, so shifting a sprite
     * by an offset does not move its collision boxes.
     */
    short offsetX;       // 偏移X
    short offsetY;       // 偏移Y
    /**
     * When false, every base stat and the four attribute sums start at zero and skip statValues,
     * stat sources and skills. Equipment, suit, god-weapon and shop terms still count.
     */
    boolean statsReady;
    Skill[] battleSkills;
    Skill[] skills;
    Equipment[] equipment;
    /**
     * Rebuilt from equipment by every compute method just before it reads a suit bonus, so it
     * holds the result of the most recent stat computation.
     */
    short[][][] suitEffects;

    boolean dodged;


    boolean inBattle;
    boolean escaped;
    boolean frozen;
    byte[] turnOrder = new byte[]{1, 0};
    boolean autoMode;

    Animation battleAnim;
    boolean hasTarget;
    /**
     * When false, updateMove moves the actor without changing its facing. It is set back to true
     * on every arrival.
     */
    boolean canTurn;
    /**
     * updateMove closes the horizontal gap before the vertical one when true, and the vertical one
     * first when false.
     */
    boolean horizontalFirst;
    /**
     * -1 means not armed. stepMove arms it for the party leader with a value from 100 to 149,
     * decrements it on each leader step, and checks triggers once it reaches zero or below.
     */
    private int encounterCountdown;
    /**
     * Set by setPendingTarget and cleared by updatePending when the backward move ends.
     */
    boolean hasPath;
    /**
     * finishPath replays the current action once per remaining life before deactivating the actor.
     */
    int lives;
    /**
     * Timestamps taken from System.currentTimeMillis, where 0 means the phase has not started.
     * idleDelay is the walk length (3000 ms) and idleHold the pause length (500 ms) used by
     * updateWander.
     */
    private long idleStart;
    private long idleDelay;
    private long idleHold;
    private long walkStart;
    /**
     * Candidate directions for random turns. stepMove removes blocked directions from it, and the
     * pool is reset to all four after each random pick.
     */
    private byte[] dirPool;     // 0=向下,1=向上,2=向左,3=向右
    byte chaseState;       // 追逐状态
    /**
     * updateChase acts only in NONE and FOLLOW. It switches to CHASE on contact and turns RETURN
     * back into NONE; DONE is left untouched here.
     */
    static byte STATE_NONE = 0;
    private static byte STATE_FOLLOW = 1;
    private static byte STATE_CHASE = 2;
    static byte STATE_DONE = 3;
    private static byte STATE_RETURN = 4;
    /**
     * Party leader position (x, then y) captured by updateChase while following; it is refreshed
     * each call while the leader stays inside the safe zone.
     */
    private short[] pathPoints;
    short[] waypointsA;
    short[] waypointsB;

    /**
     * The image must be non-null, because the hit box and bounds are computed from it here.
     */
    public MapActor(Image image, String name) {
        this.canTurn = true;
        this.horizontalFirst = true;
        this.encounterCountdown = -1;
        this.idleDelay = 3000L;
        this.idleHold = 500L;
        this.dirPool = new byte[]{0, 1, 2, 3};
        this.name = name;
        this.kind = 0;
        this.image = image;
        // For a 32-pixel-wide image the box is {-16, -8, 32, 8}, a strip spanning the full width
        // that ends at the foot point.
        this.hitBox = new short[]{(short) (-this.image.getWidth() / 2), -8, (short) this.image.getWidth(), 8};
        this.refreshBounds();
    }

    /**
     * The animation may be null; refreshBounds then leaves bounds, width and height unset.
     */
    public MapActor(Animation animation) {
        this.canTurn = true;
        this.horizontalFirst = true;
        this.encounterCountdown = -1;
        this.idleDelay = 3000L;
        this.idleHold = 500L;
        this.dirPool = new byte[]{0, 1, 2, 3};
        this.kind = 1;
        this.animation = animation;
        this.refreshBounds();
    }

    /**
     * Recomputes bounds, width, height and hitHeight from the current picture. Call it after
     * replacing the image or animation, because draw reads bounds for reflections and taskMarker
     * placement uses height.
     */
    public final void refreshBounds() {
        if (this.kind == 0) {
            // The image rectangle at the origin, so width and height are simply the image size.
            this.bounds = new short[]{0, 0,
                (short) this.image.getWidth(), (short) this.image.getHeight()};
            if (this.bounds != null) {
                this.width = this.bounds[2];
                this.height = this.bounds[3];
            }

            this.hitHeight = this.height;
        } else if (this.kind == 1 && this.animation != null) {
            // When the animation has no bounds, width and height keep their previous values.
            this.bounds = this.animation.getBounds();
            if (this.bounds != null) {
                this.width = this.bounds[2];
                this.height = this.bounds[3];
            }

            short[] hitRect;
            // hitHeight takes the height of the frame 0 rectangle for part 2 when there is one,
            // and otherwise the full sprite height.
            if ((hitRect = this.animation.getFrameRect(0, 2)) != null) {
                this.hitHeight = hitRect[3];
            } else {
                this.hitHeight = this.height;
            }
        }

    }

    /**
     * Draws the actor at position plus offset. When mirroring applies, a reflection is drawn
     * first, clipped to each water rectangle it overlaps. For animated actors a non-null
     * battleAnim replaces the map animation entirely, and no reflection is drawn in that case.
     */
    public final void draw(Graphics g) {
        if (!this.visible) {
            return;
        }
        if (this.kind == 0) {
            if (this.image != null) {
                short[] water;
                // A reflection is drawn only when cutAvImg is 0, water mirroring is on, party
                // member 0 is not joined, and the field's blocks have a region 2 list.
                if (GameConfig.cutAvImg == 0 && GameConfig.useWaterMirror && !GameData.party[0].joined && (water = Game.session.field.blocks.getRegion(2)) != null) {
                    // The bounds flipped about the foot line, giving the same rectangle formula as
                    // the animated branch below. It is used only to test overlap with each water
                    // rectangle.
                    short[] mirror = new short[]{
                        this.bounds[0], (short) (-(this.bounds[1] + this.bounds[3])), this.bounds[2], this.bounds[3]
                    };
                    // The water array holds x, y, width, height quadruples. Each overlapping
                    // rectangle gets its own clipped reflection draw, and a trailing incomplete
                    // quadruple is ignored.
                    for (int i = 0; i < water.length - 3; i += 4) {
                        if (TextUtil.intersects(water[i], water[i + 1], water[i + 2], water[i + 3],
                                this.posX + this.offsetX + mirror[0], this.posY + this.offsetY + mirror[1],
                                mirror[2], mirror[3])) {
                            // The caller's clip is saved so it can be restored after each clipped
                            // reflection; otherwise every later draw would stay confined to the
                            // water rectangle.
                            int clipX = g.getClipX();
                            int clipY = g.getClipY();
                            int clipW = g.getClipWidth();
                            int clipH = g.getClipHeight();
                            g.setClip(water[i], water[i + 1], water[i + 2], water[i + 3]);
                            if (GameConfig.useAlphaMirror) {
                                if (this.dimmedImage == null) {
                                    int[] rgb = new int[this.image.getWidth() * this.image.getHeight()];
                                    this.image.getRGB(rgb, 0, this.image.getWidth(),
                                            0, 0, this.image.getWidth(), this.image.getHeight());
                                    // Halves every pixel's alpha and keeps its colour, so fully
                                    // opaque 255 becomes 127 (255 * 50 / 100) and transparent
                                    // pixels stay at 0.
                                    for (int p = 0; p < rgb.length; p++) {
                                        int alpha = rgb[p] >> 24 & 0xFF;
                                        int color = rgb[p] & 0xFFFFFF;
                                        rgb[p] = (alpha * 50 / 100 << 24) + color;
                                    }
                                    this.dimmedImage = Image.createRGBImage(rgb,
                                            this.image.getWidth(), this.image.getHeight(), true);
                                }
                                // Transform 1 is Sprite.TRANS_MIRROR_ROT180, a vertical flip. It
                                // is anchored by its top at the foot point, so the upside-down
                                // copy hangs below the actor.
                                g.drawRegion(this.dimmedImage, 0, 0,
                                        this.dimmedImage.getWidth(), this.dimmedImage.getHeight(),
                                        1, this.posX + this.offsetX, this.posY + this.offsetY, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                g.drawRegion(this.image, 0, 0,
                                        this.image.getWidth(), this.image.getHeight(),
                                        1, this.posX + this.offsetX, this.posY + this.offsetY, Graphics.TOP | Graphics.HCENTER);
                            }
                            g.setClip(clipX, clipY, clipW, clipH);
                        }
                    }
                }
                // Drawn after the reflection so the actor covers it, anchored bottom-centre at the
                // foot point.
                g.drawImage(this.image, this.posX + this.offsetX, this.posY + this.offsetY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else if (this.kind == 1) {
            if (this.battleAnim != null) {
                // The battle animation is placed at battleX/battleY plus the offset on every draw,
                // so shaking effects through offsetX/offsetY apply here as well.
                this.battleAnim.posX = (short) (this.battleX + this.offsetX);
                this.battleAnim.posY = (short) (this.battleY + this.offsetY);
                this.battleAnim.draw(g);
            } else if (this.animation != null) {
                // The position must be set before the overlap test, because the test reads
                // animation.posX/posY.
                this.animation.setPosition(this.posX + this.offsetX, this.posY + this.offsetY);
                short[] water;
                if (GameConfig.cutAvImg == 0 && GameConfig.useWaterMirror && !GameData.party[0].joined && (water = Game.session.field.blocks.getRegion(2)) != null) {
                    // For animation bounds {-16, -48, 32, 48} the mirror is {-16, 0, 32, 48}: the
                    // 48 pixels directly below the foot point, where the flipped copy appears.
                    short[] mirror = new short[]{
                        this.bounds[0], (short) (-(this.bounds[1] + this.bounds[3])), this.bounds[2], this.bounds[3]
                    };
                    for (int i = 0; i < water.length - 3; i += 4) {
                        if (TextUtil.intersects(water[i], water[i + 1], water[i + 2], water[i + 3],
                                this.animation.posX + mirror[0], this.animation.posY + mirror[1],
                                mirror[2], mirror[3])) {
                            int clipX = g.getClipX();
                            int clipY = g.getClipY();
                            int clipW = g.getClipWidth();
                            int clipH = g.getClipHeight();
                            g.setClip(water[i], water[i + 1], water[i + 2], water[i + 3]);
                            if (GameConfig.useAlphaMirror) {
                                // The tint is created on first use with arguments 60 and 1 and
                                // kept on the animation data. tintMode 1 selects it only for this
                                // reflection draw and is reset to 0 straight afterwards, so the
                                // normal draw below stays untinted.
                                if (this.animation.data.tint == null) {
                                    this.animation.data.createTint(60, 1);
                                }
                                this.animation.data.tintMode = 1;
                            }
                            this.animation.drawWithFlags(g, false, true);
                            this.animation.data.tintMode = 0;
                            g.setClip(clipX, clipY, clipW, clipH);
                        }
                    }
                }
                this.animation.draw(g);
            }
        }

        // The marker advances one frame every syncFrames game frames, keeping the same pace as
        // walk animations.
        if (this.taskMarker != null) {
            this.taskMarker.setPosition(this.posX, this.posY - this.height);
            this.taskMarker.draw(g);
            if (Game.instance.frameCount % GameData.syncFrames == 0) {
                this.taskMarker.nextFrame(true);
            }
        }
    }

    public final void drawHitBoxes(Graphics g) {
        // 16711680 is 0xFF0000, red, for the hit boxes. The safe zone below uses 255, blue.
        g.setColor(16711680);
        if (this.kind == 1) {
            // With a battle animation only its boxes are drawn, and the safe zone is skipped.
            if (this.battleAnim != null) {
                this.battleAnim.drawHitBoxes(g);
                return;
            }

            if (this.animation != null) {
                this.animation.drawHitBoxes(g);
                if (this.safeZone != null) {
                    g.setColor(255);
                    g.drawRect(this.safeZone[0], this.safeZone[1], this.safeZone[2], this.safeZone[3]);
                    return;
                }
            }
        } else if (this.kind == 0) {
            // Kind 0 boxes are stored relative to the foot point, so each one is drawn offset by
            // posX/posY.
            for (int i = 0; this.hitBox != null && i < this.hitBox.length; i += 4) {
                g.drawRect(this.posX + this.hitBox[i], this.posY + this.hitBox[i + 1],
                        this.hitBox[i + 2], this.hitBox[i + 3]);
            }
        }

    }

    // the animation always advances forward, whatever is passed
    public final void stepFrame(boolean forward) {
        if (this.kind == 1 && this.animation != null) {
            this.animation.nextFrame(true);
        }

    }

    public final void setAnimFrame(int frameIndex) {
        if (this.kind == 1 && this.animation != null) {
            this.animation.setFrame(frameIndex);
        }
    }

    /**
     * Returns a box in field coordinates. Kind 0 ignores part and offsets hitBox by the position.
     * Kind 1 first moves battleAnim to battleX/battleY, or the animation to posX/posY, overwriting
     * any placement draw made with offsets, and then asks for frame 0's rectangle of the given
     * part. This class always asks for part 1 as the collision box. Any exception is printed and
     * turned into null.
     */
    public final short[] getHitBoxAt(int part) {
        try {
            if (this.kind == 0) {
                if (this.image != null) {
                    return new short[]{(short) (this.posX + this.hitBox[0]), (short) (this.posY + this.hitBox[1]),
                        this.hitBox[2], this.hitBox[3]};
                }

                return null;
            } else if (this.kind != 1) {
                return null;
            } else if (this.battleAnim != null) {
                this.battleAnim.posX = this.battleX;
                this.battleAnim.posY = this.battleY;
                return this.battleAnim.getFrameRect(0, part);
            } else if (this.animation == null) {
                return null;
            } else {
                this.animation.posX = this.posX;
                this.animation.posY = this.posY;
                return this.animation.getFrameRect(0, part);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Image actors ignore this call entirely. Animation actions 0 to 3 match the four directions,
     * while idleAnimation and enterBattle pick actions 4 to 7 as the direction plus 4.
     */
    public final void setDirection(int dir) {
        if (this.kind == 1) {
            this.direction = (byte) dir;
            if (this.animation != null) {
                this.animation.setAction(dir);
            }
        }

    }

    /**
     * Advances a scripted move by at most one stepMove per call. An axis counts as reached once
     * the gap is within moveStep; for example posX 100, targetX 108 and step 5 move to 105, then
     * 105 + 5 < 108 fails, so x stops 3 short. On arrival it resets the frame, faces targetDir
     * when valid, re-enables turning and sets the script runner to state 2.
     */
    public final void updateMove() {
        if (this.hasTarget) {
            if (this.horizontalFirst) {
                // Horizontal-first order: x is fully closed before y is considered, giving an
                // L-shaped path.
                if (this.posX - this.moveStep > this.targetX) {
                    if (this.canTurn) {
                        this.setDirection(2);
                    }
                    this.stepMove();
                    return;
                }

                if (this.posX + this.moveStep < this.targetX) {
                    if (this.canTurn) {
                        this.setDirection(3);
                    }
                    this.stepMove();
                    return;
                }

                if (this.posY - this.moveStep > this.targetY) {
                    if (this.canTurn) {
                        this.setDirection(1);
                    }
                    this.stepMove();
                    return;
                }

                if (this.posY + this.moveStep < this.targetY) {
                    if (this.canTurn) {
                        this.setDirection(0);
                    }
                    this.stepMove();
                    return;
                }

                this.setAnimFrame(0);
                this.hasTarget = false;
                if (this.targetDir >= 0 && this.targetDir <= 3) {
                    this.setDirection(this.targetDir);
                }

                this.canTurn = true;
                Game.session.field.scriptRunner.setState(2);
                return;
            }

            // Vertical-first order, the mirror image of the branch above.
            if (this.posY - this.moveStep > this.targetY) {
                if (this.canTurn) {
                    this.setDirection(1);
                }
                this.stepMove();
                return;
            }

            if (this.posY + this.moveStep < this.targetY) {
                if (this.canTurn) {
                    this.setDirection(0);
                }
                this.stepMove();
                return;
            }

            if (this.posX - this.moveStep > this.targetX) {
                if (this.canTurn) {
                    this.setDirection(2);
                }
                this.stepMove();
                return;
            }

            if (this.posX + this.moveStep < this.targetX) {
                if (this.canTurn) {
                    this.setDirection(3);
                }
                this.stepMove();
                return;
            }

            this.setAnimFrame(0);
            this.hasTarget = false;
            if (this.targetDir >= 0 && this.targetDir <= 3) {
                this.setDirection(this.targetDir);
            }

            this.canTurn = true;
            Game.session.field.scriptRunner.setState(2);
        }

    }

    /**
     * Moves one moveStep in the facing direction when allowed; only animated actors with an
     * animation move. Outside battle, a free actor tests its part 1 boxes with isBlocked and
     * reacts per aiMode when blocked. A scripted move (hasTarget) skips blocking. In battle only
     * the field edges are checked. Afterwards the party leader runs the random-encounter countdown
     * while no script, menu or lock is active.
     */
    public final void stepMove() {
        if (this.kind == 1 && this.animation != null) {
            // The animation must sit at the foot point before getFrameRect, because the returned
            // rectangles are in field coordinates.
            this.animation.posX = this.posX;
            this.animation.posY = this.posY;
            boolean canMove = true;
            // Quadruples of x, y, width and height that the branches below reshape in place before
            // testing.
            short[] rects = this.animation.getFrameRect(0, 1);
            if (!this.inBattle) {
                boolean blocked;
                if (!this.hasTarget) {
                    // An actor that already overlaps something would fail any enlarged box, so
                    // only the fresh strip ahead is tested; without this it could never walk back
                    // out of the overlap.
                    if (this.isBlocked(rects)) {
                        // already overlapping: test only the strip one step ahead
                        if (rects != null) {
                            // Facing right with box {10, 20, 16, 8} and step 5, the box becomes
                            // {26, 20, 5, 8}, the 5 pixels just past the right edge.
                            for (int i = 0; i < rects.length; i += 4) {
                                if (this.direction == 1) {
                                    rects[i + 1] -= this.moveStep;
                                    rects[i + 3] = this.moveStep;
                                } else if (this.direction == 0) {
                                    rects[i + 1] = (short) (rects[i + 1] + rects[i + 3]);
                                    rects[i + 3] = this.moveStep;
                                } else if (this.direction == 2) {
                                    rects[i] -= this.moveStep;
                                    rects[i + 2] = this.moveStep;
                                } else if (this.direction == 3) {
                                    rects[i] += rects[i + 2];
                                    rects[i + 2] = this.moveStep;
                                }
                            }
                        }

                        blocked = this.isBlocked(rects);
                    } else {
                        // stretch the box by one step in the moving direction
                        if (rects != null) {
                            // Facing up with box {10, 20, 16, 8} and step 5, the box becomes {10,
                            // 15, 16, 13}: the current area plus the step ahead.
                            for (int i = 0; i < rects.length; i += 4) {
                                if (this.direction == 1) {
                                    rects[i + 1] -= this.moveStep;
                                    rects[i + 3] += this.moveStep;
                                } else if (this.direction == 0) {
                                    rects[i + 3] += this.moveStep;
                                } else if (this.direction == 2) {
                                    rects[i] -= this.moveStep;
                                    rects[i + 2] += this.moveStep;
                                } else if (this.direction == 3) {
                                    rects[i + 2] += this.moveStep;
                                }
                            }
                        }

                        blocked = this.isBlocked(rects);
                    }
                } else {
                    // Scripted moves pass through obstacles, which keeps cutscene paths from
                    // stalling.
                    blocked = false;
                }

                if (blocked) {
                    // Mode 1 probes 3 pixels sideways using only the first rectangle. Vertical
                    // movement tries right then left, and horizontal movement tries down then up;
                    // the first free side sets the slide unit vector.
                    if (this.aiMode == 1) {
                        // try to slide sideways around the obstacle
                        short[] slide;
                        if (rects != null) {
                            if (this.direction != 2 && this.direction != 3) {
                                if (this.direction == 1 || this.direction == 0) {
                                    short[] right = new short[]{(short) (rects[0] + 3), rects[1], rects[2], rects[3]};
                                    short[] left = new short[]{(short) (rects[0] - 3), rects[1], rects[2], rects[3]};
                                    if (!this.isBlocked(right)) {
                                        slide = new short[]{1, 0};
                                    } else if (!this.isBlocked(left)) {
                                        slide = new short[]{-1, 0};
                                    } else {
                                        slide = null;
                                    }
                                } else {
                                    slide = null;
                                }
                            } else {
                                short[] down = new short[]{rects[0], (short) (rects[1] + 3), rects[2], rects[3]};
                                short[] up = new short[]{rects[0], (short) (rects[1] - 3), rects[2], rects[3]};
                                if (!this.isBlocked(down)) {
                                    slide = new short[]{0, 1};
                                } else if (!this.isBlocked(up)) {
                                    slide = new short[]{0, -1};
                                } else {
                                    slide = null;
                                }
                            }
                        } else {
                            slide = null;
                        }

                        if (slide != null) {
                            // The slide is taken only if the new foot point stays inside the
                            // field: y between rects[3] and the field height, and x at least half
                            // the sprite width from each side. A running script skips these
                            // limits.
                            if (this.posY + this.moveStep * slide[1] > 0 + rects[3] &&
                                    this.posY + this.moveStep * slide[1] < Game.session.field.height &&
                                    this.posX + this.moveStep * slide[0] > 0 + this.width / 2 &&
                                    this.posX + this.moveStep * slide[0] < Game.session.field.width - this.width / 2 ||
                                    Game.session.field.scriptRunner.active) {
                                if ((this.moveStep * slide[0] != 0 || this.moveStep * slide[1] != 0) && this == GameData.party[0]) {
                                    this.recordTrail();
                                }

                                // The slide moves a full moveStep along the probed axis and
                                // returns, so this call makes no forward step or encounter
                                // countdown.
                                this.posX += this.moveStep * slide[0];
                                this.posY += this.moveStep * slide[1];
                                if (Game.instance.frameCount % GameData.syncFrames == 0) {
                                    this.stepFrame(true);
                                }

                                return;
                            }
                            // The sideways route would leave the field, so the actor stays put
                            // this step.
                            canMove = false;
                        } else {
                            canMove = false;
                            this.idleAnimation();
                            if (this.hasTarget) {
                                this.hasTarget = false;
                                Game.session.field.scriptRunner.setState(6);
                                this.idleAnimation();
                                return;
                            }
                        }
                    } else if (this.aiMode == 2) {
                        // Mode 2 stops and drops the blocked direction from the pool.
                        // updateWander's next random pick then avoids it until the pool is reset.
                        canMove = false;
                        this.idleAnimation();
                        if (this.dirPool != null) {
                            this.dirPool = TextUtil.removeValue(this.dirPool, this.direction);
                        }
                    } else if (this.aiMode == 3) {
                        // Mode 3 turns at once to a random remaining direction. For example,
                        // blocked facing left leaves {0, 1, 3}, so the pick is |random| % 3. The
                        // pool is then refilled with all four directions.
                        canMove = false;
                        if (this.dirPool != null) {
                            this.dirPool = TextUtil.removeValue(this.dirPool, this.direction);

                            int index = Math.abs(Game.random.nextInt()) % this.dirPool.length;
                            this.setDirection(this.dirPool[index]);
                        }

                        this.dirPool = new byte[]{0, 1, 2, 3};
                    }
                } else {
                    canMove = true;
                }
            } else {
                // In battle only the strip ahead is tested, against the field edges; other actors
                // and blocks are ignored.
                if (rects != null) {
                    for (int i = 0; i < rects.length; i += 4) {
                        if (this.direction == 1) {
                            rects[i + 1] -= this.moveStep;
                            rects[i + 3] = this.moveStep;
                        } else if (this.direction == 0) {
                            rects[i + 1] = (short) (rects[i + 1] + rects[i + 3]);
                            rects[i + 3] = this.moveStep;
                        } else if (this.direction == 2) {
                            rects[i] -= this.moveStep;
                            rects[i + 2] = this.moveStep;
                        } else if (this.direction == 3) {
                            rects[i] += rects[i + 2];
                            rects[i + 2] = this.moveStep;
                        }
                    }
                }

                boolean outside = false;
                if (rects != null) {
                    for (int i = 0; i < rects.length; i += 4) {
                        if (rects[i] < 0 || rects[i] + rects[i + 2] > Game.session.field.width
                                || rects[i + 1] < 0 || rects[i + 1] + rects[i + 3] > Game.session.field.height) {
                            outside = true;
                            break;
                        }
                    }
                }

                // Leaving the field stops only free moves; scripted moves may cross the edge.
                if (outside && !this.hasTarget) {
                    canMove = false;
                } else {
                    canMove = true;
                }
            }

            if (canMove) {
                if (this.direction == 1) {
                    this.posY -= this.moveStep;
                } else if (this.direction == 0) {
                    this.posY += this.moveStep;
                } else if (this.direction == 2) {
                    this.posX -= this.moveStep;
                } else if (this.direction == 3) {
                    this.posX += this.moveStep;
                }

                // Each leader step pushes the new position onto the trail that followers replay.
                if (this == GameData.party[0]) {
                    this.recordTrail();
                }
            }

            // Modes 1 and 2 animate only when a step was taken, mode 3 animates on every sync
            // frame even when blocked, and other modes do not animate here.
            if (this.aiMode != 1 && this.aiMode != 2) {
                if (this.aiMode == 3 && Game.instance.frameCount % GameData.syncFrames == 0) {
                    this.stepFrame(true);
                }
            } else if (canMove && Game.instance.frameCount % GameData.syncFrames == 0) {
                this.stepFrame(true);
            }

            if (this == GameData.party[0] && !GameConfig.debug && Game.session.field.ready && !GameConfig.enableSkip && !GodWeaponUtil.lockActive && !Game.session.field.scriptRunner.active && !Game.session.inMenu) {
                if (this.encounterCountdown == -1) {
                    // Arms the countdown at 100 to 149 and returns, so the arming step itself does
                    // not count.
                    this.encounterCountdown = Math.abs(Game.random.nextInt()) % 50 + 100;
                    return;
                }

                if (this.encounterCountdown > 0) {
                    // On a listed set of device models the countdown drops by 3 per step instead
                    // of 1, so 120 lasts 40 steps rather than 120.
                    if (!GameConfig.model.equals("N7610") && !GameConfig.model.equals("X800") && !GameConfig.model.equals("D608") && !GameConfig.model.equals("E398") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("L7") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("N6230i") && !GameConfig.model.equals("N5500")) {
                        --this.encounterCountdown;
                        return;
                    }

                    this.encounterCountdown -= 3;
                    return;
                }

                // At zero or below the countdown disarms, and the next eligible step re-arms it.
                // Triggers are only checked in field mode 2, with no script and no scripted move.
                this.encounterCountdown = -1;
                if (Game.session.field.mode == 2 && !Game.session.field.scriptRunner.active && !this.hasTarget) {
                    boolean found = false;
                    // The first trigger rectangle that overlaps the leader's collision box wins.
                    // Its index is stored on the field before runTrigger is called.
                    for (byte index = 0; Game.session.field.triggers != null && index < Game.session.field.triggers.length; ++index) {
                        if (Game.session.field.triggers[index] != null && TextUtil.intersects(Game.session.field.triggers[index], GameData.party[0].getHitBoxAt(1))) {
                            Game.session.field.triggerIndex = index;
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        Game.session.field.runTrigger();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Starts a scripted move that updateMove carries out. The actor's speed changes to moveStep
     * and keeps that value afterwards.
     */
    public final void setTarget(int targetX, int targetY, int targetDir, byte moveStep) {
        this.targetX = (short) targetX;
        this.targetY = (short) targetY;
        this.targetDir = (byte) targetDir;
        this.hasTarget = true;
        this.moveStep = moveStep;
    }

    /**
     * steps is in pixels along the current facing. The facing is kept as targetDir, and a
     * direction outside 0 to 3 queues nothing.
     */
    public final void queueMoveForward(int steps, byte speed) {
        if (this.direction == 1) {
            this.setTarget(this.posX, this.posY - steps, this.direction, speed);
        } else if (this.direction == 0) {
            this.setTarget(this.posX, this.posY + steps, this.direction, speed);
        } else if (this.direction == 2) {
            this.setTarget(this.posX - steps, this.posY, this.direction, speed);
        } else if (this.direction == 3) {
            this.setTarget(this.posX + steps, this.posY, this.direction, speed);
        }
    }

    /**
     * Sets up a backward walk that keeps the current facing, carried out by updatePending rather
     * than updateMove.
     */
    public final void queueMoveBackward(int steps, byte speed) {
        if (this.direction == 1) {
            this.setPendingTarget(this.posX, this.posY + steps, this.direction, speed);
        } else if (this.direction == 0) {
            this.setPendingTarget(this.posX, this.posY - steps, this.direction, speed);
        } else if (this.direction == 2) {
            this.setPendingTarget(this.posX + steps, this.posY, this.direction, speed);
        } else if (this.direction == 3) {
            this.setPendingTarget(this.posX - steps, this.posY, this.direction, speed);
        }
    }

    /**
     * Sets hasPath rather than hasTarget, so updateMove ignores this target and only updatePending
     * acts on it.
     */
    private void setPendingTarget(int x, int y, int dir, byte speed) {
        this.targetX = (short) x;
        this.targetY = (short) y;
        this.targetDir = (byte) dir;
        this.hasPath = true;
        this.moveStep = speed;
    }

    /**
     * Steps backwards once per call until the position passes the target on the facing axis, then
     * resets the frame, clears hasPath and sets the script runner to state 2. For example, facing
     * up at posY 100 with a 12-pixel move and step 5, the target is 112; the actor moves 100 to
     * 105 to 110 to 115 and stops 3 pixels beyond it.
     */
    public final void updatePending() {
        if (this.hasPath) {
            if (this.direction == 1 && this.posY < this.targetY) {
                advancePending();
                return;
            }

            if (this.direction == 0 && this.posY > this.targetY) {
                advancePending();
                return;
            }

            if (this.direction == 2 && this.posX < this.targetX) {
                advancePending();
                return;
            }

            if (this.direction == 3 && this.posX > this.targetX) {
                advancePending();
                return;
            }

            this.setAnimFrame(0);
            this.hasPath = false;
            Game.session.field.scriptRunner.setState(2);
        }

    }

    // steps backwards, against the facing direction
    private void advancePending() {
        // Changes the position directly, with no isBlocked test and no trail recording.
        if (this.kind == 1) {
            if (this.direction == 1) {
                this.posY += this.moveStep;
            } else if (this.direction == 0) {
                this.posY -= this.moveStep;
            } else if (this.direction == 2) {
                this.posX += this.moveStep;
            } else if (this.direction == 3) {
                this.posX -= this.moveStep;
            }

            if ((this.aiMode == 1 || this.aiMode == 2) && Game.instance.frameCount % GameData.syncFrames == 0) {
                this.stepFrame(true);
            }

        }
    }

    /**
     * Sums statValues 19 and 23, stat sources and skills when statsReady, then adds each
     * equipment's totalStrength and suit bonus 7. computeBaseAttack doubles the same 19 + 23 sum,
     * and computeAttack doubles suit bonus 7.
     */
    public final int computeStrength() {
        int total;

        if (!this.statsReady) {
            total = 0;
        } else {
            total = 0 + this.statValues[19];

            total += this.statValues[23];

            int i;
            for (i = 0; this.statSources != null && i < this.statSources.length; ++i) {
                if (this.statSources[i] != null) {
                    total += this.statSources[i].strengthStat();
                }
            }

            if (this.skills != null) {
                for (i = 0; i < this.skills.length; ++i) {
                    if (this.skills[i] != null) {
                        total += this.skills[i].getStrength();
                    }
                }
            }
        }

        // buffs contribute nothing to this stat
        for (int i = 0; GameData.godWeapons != null && i < GameData.godWeapons.length; ++i) {
            if (GameData.godWeapons[i] != null && GameData.godWeapons[i].active &&
                    GameData.godWeapons[i].owner == this.id) {
            }
        }

        int i;
        for (i = 0; this.equipment != null && i < this.equipment.length; ++i) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].totalStrength();
            }
        }

        // Rebuilding here keeps suitEffects in step with the current equipment before suitBonus
        // reads it.
        this.suitEffects = Equipment.buildSuitEffects(this.equipment);
        int suitBonus = Equipment.suitBonus(this.suitEffects, (byte) 7, null);
        return total + suitBonus;
    }

    /**
     * Same pattern as computeStrength with statValues 20 and 24 and suit bonus 8. Those terms
     * enter defense four times over, speed once and agility halved.
     */
    public final int computeConstitution() {
        int total;

        if (!this.statsReady) {
            total = 0;
        } else {
            total = 0 + this.statValues[20];

            total += this.statValues[24];

            int i;
            for (i = 0; this.statSources != null && i < this.statSources.length; ++i) {
                if (this.statSources[i] != null) {
                    total += this.statSources[i].constitutionStat();
                }
            }

            if (this.skills != null) {
                for (i = 0; i < this.skills.length; ++i) {
                    if (this.skills[i] != null) {
                        total += this.skills[i].getConstitution();
                    }
                }
            }
        }

        // buffs contribute nothing to this stat
        for (int i = 0; GameData.godWeapons != null && i < GameData.godWeapons.length; ++i) {
            if (GameData.godWeapons[i] != null && GameData.godWeapons[i].active &&
                    GameData.godWeapons[i].owner == this.id) {
            }
        }

        int i;
        for (i = 0; this.equipment != null && i < this.equipment.length; ++i) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].totalConstitution();
            }
        }

        this.suitEffects = Equipment.buildSuitEffects(this.equipment);
        int suitBonus = Equipment.suitBonus(this.suitEffects, (byte) 8, null);
        return total + suitBonus;
    }

    /**
     * Same pattern with statValues 21 and 25 and suit bonus 9. Both terms enter max HP multiplied
     * by 8.
     */
    public final int computePhysique() {
        int total;

        if (!this.statsReady) {
            total = 0;
        } else {
            total = 0 + this.statValues[21];

            total += this.statValues[25];

            int i;
            for (i = 0; this.statSources != null && i < this.statSources.length; ++i) {
                if (this.statSources[i] != null) {
                    total += this.statSources[i].physiqueStat();
                }
            }

            if (this.skills != null) {
                for (i = 0; i < this.skills.length; ++i) {
                    if (this.skills[i] != null) {
                        total += this.skills[i].getPhysique();
                    }
                }
            }
        }

        // buffs contribute nothing to this stat
        for (int i = 0; GameData.godWeapons != null && i < GameData.godWeapons.length; ++i) {
            if (GameData.godWeapons[i] != null && GameData.godWeapons[i].active &&
                    GameData.godWeapons[i].owner == this.id) {
            }
        }

        int i;
        for (i = 0; this.equipment != null && i < this.equipment.length; ++i) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].totalPhysique();
            }
        }

        this.suitEffects = Equipment.buildSuitEffects(this.equipment);
        int suitBonus = Equipment.suitBonus(this.suitEffects, (byte) 9, null);
        return total + suitBonus;
    }

    /**
     * Same pattern with statValues 22 and 26 and suit bonus 10. Both terms enter max MP multiplied
     * by 10 and critical halved.
     */
    public final int computePower() {
        int total;

        if (!this.statsReady) {
            total = 0;
        } else {
            total = 0 + this.statValues[22];

            total += this.statValues[26];

            int i;
            for (i = 0; this.statSources != null && i < this.statSources.length; ++i) {
                if (this.statSources[i] != null) {
                    total += this.statSources[i].powerStat();
                }
            }

            if (this.skills != null) {
                for (i = 0; i < this.skills.length; ++i) {
                    if (this.skills[i] != null) {
                        total += this.skills[i].getPower();
                    }
                }
            }
        }

        // buffs contribute nothing to this stat
        for (int i = 0; GameData.godWeapons != null && i < GameData.godWeapons.length; ++i) {
            if (GameData.godWeapons[i] != null && GameData.godWeapons[i].active &&
                    GameData.godWeapons[i].owner == this.id) {
            }
        }

        int i;
        for (i = 0; this.equipment != null && i < this.equipment.length; ++i) {
            if (this.equipment[i] != null) {
                total += this.equipment[i].totalPower();
            }
        }

        this.suitEffects = Equipment.buildSuitEffects(this.equipment);
        int suitBonus = Equipment.suitBonus(this.suitEffects, (byte) 10, null);
        return total + suitBonus;
    }

    /**
     * Twice statValues 19 + 23, plus entries 7 and 11, sources, skills and Task.sumBonus(11). For
     * example 10 + 5 with 30 and 4 gives 30 + 30 + 4 = 64 before sources and skills.
     */
    private int computeBaseAttack() {
        if (!statsReady) return 0;

        int sum = 0;
        sum += (statValues[19] + statValues[23]) << 1;
        sum += statValues[7];
        sum += statValues[11];

        for (byte i = 0; statSources != null && i < statSources.length; i++) {
            if (statSources[i] != null) {
                sum += statSources[i].attackStat();
            }
        }
        if (skills != null) {
            for (byte i = 0; i < skills.length; i++) {
                if (skills[i] != null) {
                    sum += skills[i].getAttackPower();
                }
            }
        }
        sum += Task.sumBonus(11);
        return sum;
    }

    /**
     * Applies the summed god-weapon extraAttack as a whole-number percentage of the base, with
     * integer division, so base 64 at 25 percent becomes 64 + 16 = 80. Equipment, suit and shop
     * terms are added afterwards and are not scaled.
     */
    public final int computeAttack() {
        int val = computeBaseAttack();
        int pctBonus = 0;

        for (byte i = 0; GameData.godWeapons != null && i < GameData.godWeapons.length; i++) {
            if (GameData.godWeapons[i] != null && GameData.godWeapons[i].active && GameData.godWeapons[i].owner == id) {
                pctBonus += GameData.godWeapons[i].extraAttack;
            }
        }

        val += val * pctBonus / 100;

        for (byte i = 0; equipment != null && i < equipment.length; i++) {
            if (equipment[i] != null) {
                val += equipment[i].calcAttack();
            }
        }

        suitEffects = Equipment.buildSuitEffects(equipment);

        int suitBonus = Equipment.suitBonus(suitEffects, (byte) 7, null);
        val += suitBonus << 1;
        suitBonus = Equipment.suitBonus(suitEffects, (byte) 2, null);
        val += suitBonus;

        // Shop terms: attributeBonuses[2] once any transform has happened, plus the first
        // changeCount entries of upgradeCosts. For example changeCount 2 with costs {5, 8, 12}
        // adds 13; counts beyond the array length add nothing more.
        if (ItemShop.transformCount > 0) {
            val += ItemShop.attributeBonuses[2];
        }
        if (ItemShop.changeCount > 0) {
            for (byte i = 0; i < ItemShop.upgradeCosts.length; i++) {
                if (ItemShop.changeCount >= i + 1) {
                    val += ItemShop.upgradeCosts[i];
                }
            }
        }

        return val;
    }

    /**
     * Same sum as computeAttack except that atkBonus is added before the percentage; changes to
     * one formula usually belong in both.
     */
    public final int computeBattleAttack() {
        int val = computeBaseAttack();
        val += atkBonus;

        int pctBonus = 0;

        for (byte i = 0; GameData.godWeapons != null && i < GameData.godWeapons.length; i++) {
            if (GameData.godWeapons[i] != null && GameData.godWeapons[i].active && GameData.godWeapons[i].owner == id) {
                pctBonus += GameData.godWeapons[i].extraAttack;
            }
        }

        val += val * pctBonus / 100;

        for (byte i = 0; equipment != null && i < equipment.length; i++) {
            if (equipment[i] != null) {
                val += equipment[i].calcAttack();
            }
        }

        suitEffects = Equipment.buildSuitEffects(equipment);
        int suitBonus = Equipment.suitBonus(suitEffects, (byte) 7, null);
        val += suitBonus << 1;
        suitBonus = Equipment.suitBonus(suitEffects, (byte) 2, null);
        val += suitBonus;

        if (ItemShop.transformCount > 0) {
            val += ItemShop.attributeBonuses[2];
        }
        if (ItemShop.changeCount > 0) {
            for (byte i = 0; i < ItemShop.upgradeCosts.length; i++) {
                if (ItemShop.changeCount >= i + 1) {
                    val += ItemShop.upgradeCosts[i];
                }
            }
        }

        return val;
    }

    /**
     * Four times statValues 20 + 24, plus entries 8 and 12, sources, skills and Task.sumBonus(12).
     */
    private int computeBaseDefense() {
        if (!statsReady) return 0;

        int sum = 0;
        sum += (statValues[20] + statValues[24]) << 2;
        sum += statValues[8];
        sum += statValues[12];

        for (byte i = 0; statSources != null && i < statSources.length; i++) {
            if (statSources[i] != null) {
                sum += statSources[i].defenseStat();
            }
        }
        if (skills != null) {
            for (byte i = 0; i < skills.length; i++) {
                if (skills[i] != null) {
                    sum += skills[i].getDefense();
                }
            }
        }
        sum += Task.sumBonus(12);
        return sum;
    }

    /**
     * Unlike attack, god-weapon extraDefense is added flat. Suit bonus 8 counts four times,
     * matching the base multiplier, and suit bonus 3 once.
     */
    public final int computeDefense() {
        int val = computeBaseDefense();

        for (byte i = 0; GameData.godWeapons != null && i < GameData.godWeapons.length; i++) {
            if (GameData.godWeapons[i] != null && GameData.godWeapons[i].active && GameData.godWeapons[i].owner == id) {
                val += GameData.godWeapons[i].extraDefense;
            }
        }

        for (byte i = 0; equipment != null && i < equipment.length; i++) {
            if (equipment[i] != null) {
                val += equipment[i].calcDefense();
            }
        }

        suitEffects = Equipment.buildSuitEffects(equipment);
        int suitBonus = Equipment.suitBonus(suitEffects, (byte) 8, null);
        val += suitBonus << 2;
        suitBonus = Equipment.suitBonus(suitEffects, (byte) 3, null);
        val += suitBonus;

        if (ItemShop.transformCount > 0) {
            val += ItemShop.attributeBonuses[3];
        }
        if (ItemShop.changeCount > 0) {
            for (byte i = 0; i < ItemShop.upgradeCosts.length; i++) {
                if (ItemShop.changeCount >= i + 1) {
                    val += ItemShop.upgradeCosts[i];
                }
            }
        }

        return val;
    }

    /**
     * computeDefense plus the temporary defBonus, in the same order of terms.
     */
    public final int computeBattleDefense() {
        int val = computeBaseDefense();
        val += defBonus;

        for (byte i = 0; GameData.godWeapons != null && i < GameData.godWeapons.length; i++) {
            if (GameData.godWeapons[i] != null && GameData.godWeapons[i].active && GameData.godWeapons[i].owner == id) {
                val += GameData.godWeapons[i].extraDefense;
            }
        }

        for (byte i = 0; equipment != null && i < equipment.length; i++) {
            if (equipment[i] != null) {
                val += equipment[i].calcDefense();
            }
        }

        suitEffects = Equipment.buildSuitEffects(equipment);
        int suitBonus = Equipment.suitBonus(suitEffects, (byte) 8, null);
        val += suitBonus << 2;
        suitBonus = Equipment.suitBonus(suitEffects, (byte) 3, null);
        val += suitBonus;

        if (ItemShop.transformCount > 0) {
            val += ItemShop.attributeBonuses[3];
        }
        if (ItemShop.changeCount > 0) {
            for (byte i = 0; i < ItemShop.upgradeCosts.length; i++) {
                if (ItemShop.changeCount >= i + 1) {
                    val += ItemShop.upgradeCosts[i];
                }
            }
        }

        return val;
    }

    /**
     * Eight times statValues 21 + 25, plus entries 4 and 13, sources and skills. The task bonus is
     * added later by the max HP methods.
     */
    private int computeBaseLife() {
        if (!statsReady) return 0;

        int val = 0;
        val += (statValues[21] + statValues[25]) << 3;
        val += statValues[4];
        val += statValues[13];

        for (byte i = 0; statSources != null && i < statSources.length; i++) {
            if (statSources[i] != null) {
                val += statSources[i].lifeStat();
            }
        }
        if (skills != null) {
            for (byte i = 0; i < skills.length; i++) {
                if (skills[i] != null) {
                    val += skills[i].getMaxHp();
                }
            }
        }
        return val;
    }

    /**
     * Suit bonus 9 counts eight times, matching the base multiplier, and each counted upgrade cost
     * is doubled, so changeCount 1 with a first cost of 5 adds 10.
     */
    public final int computeMaxHp() {
        int val = computeBaseLife();

        for (byte i = 0; GameData.godWeapons != null && i < GameData.godWeapons.length; i++) {
            if (GameData.godWeapons[i] != null && GameData.godWeapons[i].active && GameData.godWeapons[i].owner == id) {
                val += GameData.godWeapons[i].extraLife;
            }
        }

        for (byte i = 0; equipment != null && i < equipment.length; i++) {
            if (equipment[i] != null) {
                val += equipment[i].calcMaxHp();
            }
        }

        suitEffects = Equipment.buildSuitEffects(equipment);
        int suitBonus = Equipment.suitBonus(suitEffects, (byte) 9, null);
        val += suitBonus << 3;
        suitBonus = Equipment.suitBonus(suitEffects, (byte) 0, null);
        val += suitBonus;

        val += Task.sumBonus(8);

        if (ItemShop.transformCount > 0) {
            val += ItemShop.attributeBonuses[0];
        }
        if (ItemShop.changeCount > 0) {
            for (byte i = 0; i < ItemShop.upgradeCosts.length; i++) {
                if (ItemShop.changeCount >= i + 1) {
                    val += ItemShop.upgradeCosts[i] << 1;
                }
            }
        }

        return val;
    }

    /**
     * Produces the same sum as computeMaxHp, term for term.
     */
    public final int computeBattleMaxHp() {
        int val = computeBaseLife();

        for (byte i = 0; GameData.godWeapons != null && i < GameData.godWeapons.length; i++) {
            if (GameData.godWeapons[i] != null && GameData.godWeapons[i].active && GameData.godWeapons[i].owner == id) {
                val += GameData.godWeapons[i].extraLife;
            }
        }

        for (byte i = 0; equipment != null && i < equipment.length; i++) {
            if (equipment[i] != null) {
                val += equipment[i].calcMaxHp();
            }
        }

        suitEffects = Equipment.buildSuitEffects(equipment);
        int suitBonus = Equipment.suitBonus(suitEffects, (byte) 9, null);
        val += suitBonus << 3;
        suitBonus = Equipment.suitBonus(suitEffects, (byte) 0, null);
        val += suitBonus;

        val += Task.sumBonus(8);

        if (ItemShop.transformCount > 0) {
            val += ItemShop.attributeBonuses[0];
        }
        if (ItemShop.changeCount > 0) {
            for (byte i = 0; i < ItemShop.upgradeCosts.length; i++) {
                if (ItemShop.changeCount >= i + 1) {
                    val += ItemShop.upgradeCosts[i] << 1;
                }
            }
        }

        return val;
    }

    /**
     * Ten times statValues 22 + 26, plus entries 6 and 14, sources and skills.
     */
    private int computeBaseMp() {
        if (!statsReady) return 0;

        int val = 0;
        val += 10 * (statValues[22] + statValues[26]);
        val += statValues[6];
        val += statValues[14];

        for (byte i = 0; statSources != null && i < statSources.length; i++) {
            if (statSources[i] != null) {
                val += statSources[i].mpStat();
            }
        }
        if (skills != null) {
            for (byte i = 0; i < skills.length; i++) {
                if (skills[i] != null) {
                    val += skills[i].getMaxMp();
                }
            }
        }
        return val;
    }

    /**
     * Suit bonus 10 counts ten times and suit bonus 1 once. Task.sumBonus(9) and doubled upgrade
     * costs are added as for max HP.
     */
    public final int computeMaxMp() {
        int val = computeBaseMp();

        for (byte i = 0; GameData.godWeapons != null && i < GameData.godWeapons.length; i++) {
            if (GameData.godWeapons[i] != null && GameData.godWeapons[i].active && GameData.godWeapons[i].owner == id) {
                val += GameData.godWeapons[i].extraMp;
            }
        }

        for (byte i = 0; equipment != null && i < equipment.length; i++) {
            if (equipment[i] != null) {
                val += equipment[i].calcMaxMp();
            }
        }

        suitEffects = Equipment.buildSuitEffects(equipment);
        int suitBonus = Equipment.suitBonus(suitEffects, (byte) 10, null);
        val += 10 * suitBonus;
        suitBonus = Equipment.suitBonus(suitEffects, (byte) 1, null);
        val += suitBonus;

        val += Task.sumBonus(9);

        if (ItemShop.transformCount > 0) {
            val += ItemShop.attributeBonuses[1];
        }
        if (ItemShop.changeCount > 0) {
            for (byte i = 0; i < ItemShop.upgradeCosts.length; i++) {
                if (ItemShop.changeCount >= i + 1) {
                    val += ItemShop.upgradeCosts[i] << 1;
                }
            }
        }

        return val;
    }

    /**
     * Produces the same sum as computeMaxMp.
     */
    public final int computeBattleMaxMp() {
        int val = computeBaseMp();

        for (byte i = 0; GameData.godWeapons != null && i < GameData.godWeapons.length; i++) {
            if (GameData.godWeapons[i] != null && GameData.godWeapons[i].active && GameData.godWeapons[i].owner == id) {
                val += GameData.godWeapons[i].extraMp;
            }
        }

        for (byte i = 0; equipment != null && i < equipment.length; i++) {
            if (equipment[i] != null) {
                val += equipment[i].calcMaxMp();
            }
        }

        suitEffects = Equipment.buildSuitEffects(equipment);
        int suitBonus = Equipment.suitBonus(suitEffects, (byte) 10, null);
        val += 10 * suitBonus;
        suitBonus = Equipment.suitBonus(suitEffects, (byte) 1, null);
        val += suitBonus;

        val += Task.sumBonus(9);

        if (ItemShop.transformCount > 0) {
            val += ItemShop.attributeBonuses[1];
        }
        if (ItemShop.changeCount > 0) {
            for (byte i = 0; i < ItemShop.upgradeCosts.length; i++) {
                if (ItemShop.changeCount >= i + 1) {
                    val += ItemShop.upgradeCosts[i] << 1;
                }
            }
        }

        return val;
    }

    /**
     * statValues 20 + 24 once, plus entries 9 and 15, sources and skills; speed has no task bonus.
     */
    private int computeBaseSpeed() {
        if (!statsReady) return 0;

        int val = 0;
        val += statValues[20] + statValues[24];
        val += statValues[9];
        val += statValues[15];

        for (byte i = 0; statSources != null && i < statSources.length; i++) {
            if (statSources[i] != null) {
                val += statSources[i].speedStat();
            }
        }
        if (skills != null) {
            for (byte i = 0; i < skills.length; i++) {
                if (skills[i] != null) {
                    val += skills[i].getMoveSpeed();
                }
            }
        }
        return val;
    }

    /**
     * Suit bonus 8 counts once here, against four times in defense. Speed receives no shop terms,
     * and there is no separate battle variant.
     */
    public final int computeSpeed() {
        int val = computeBaseSpeed();

        for (byte i = 0; GameData.godWeapons != null && i < GameData.godWeapons.length; i++) {
            if (GameData.godWeapons[i] != null && GameData.godWeapons[i].active && GameData.godWeapons[i].owner == id) {
                val += GameData.godWeapons[i].extraSpeed;
            }
        }

        for (byte i = 0; equipment != null && i < equipment.length; i++) {
            if (equipment[i] != null) {
                val += equipment[i].calcSpeed();
            }
        }

        suitEffects = Equipment.buildSuitEffects(equipment);
        int suitBonus = Equipment.suitBonus(suitEffects, (byte) 8, null);
        val += suitBonus;
        suitBonus = Equipment.suitBonus(suitEffects, (byte) 4, null);
        val += suitBonus;

        return val;
    }

    /**
     * Half of statValues 20 + 24 with integer truncation, so 7 contributes 3, plus entries 10 and
     * 16, sources and skills.
     */
    private int computeBaseAgility() {
        if (!statsReady) return 0;

        int val = 0;
        val += (statValues[20] + statValues[24]) / 2;
        val += statValues[10];
        val += statValues[16];

        for (byte i = 0; statSources != null && i < statSources.length; i++) {
            if (statSources[i] != null) {
                val += statSources[i].agilityStat();
            }
        }
        if (skills != null) {
            for (byte i = 0; i < skills.length; i++) {
                if (skills[i] != null) {
                    val += skills[i].getAgility();
                }
            }
        }
        return val;
    }

    /**
     * Suit bonus 8 is halved the same way and suit bonus 5 is added. Of the shop terms only
     * attributeBonuses[4] counts; upgrade costs are not added.
     */
    public final int computeAgility() {
        int val = computeBaseAgility();

        for (byte i = 0; GameData.godWeapons != null && i < GameData.godWeapons.length; i++) {
            if (GameData.godWeapons[i] != null && GameData.godWeapons[i].active && GameData.godWeapons[i].owner == id) {
                val += GameData.godWeapons[i].extraAgility;
            }
        }

        for (byte i = 0; equipment != null && i < equipment.length; i++) {
            if (equipment[i] != null) {
                val += equipment[i].calcAgility();
            }
        }

        suitEffects = Equipment.buildSuitEffects(equipment);
        int suitBonus = Equipment.suitBonus(suitEffects, (byte) 8, null);
        val += suitBonus / 2;
        suitBonus = Equipment.suitBonus(suitEffects, (byte) 5, null);
        val += suitBonus;

        if (ItemShop.transformCount > 0) {
            val += ItemShop.attributeBonuses[4];
        }

        return val;
    }

    /**
     * Produces the same sum as computeAgility.
     */
    public final int computeBattleAgility() {
        int val = computeBaseAgility();

        for (byte i = 0; GameData.godWeapons != null && i < GameData.godWeapons.length; i++) {
            if (GameData.godWeapons[i] != null && GameData.godWeapons[i].active && GameData.godWeapons[i].owner == id) {
                val += GameData.godWeapons[i].extraAgility;
            }
        }

        for (byte i = 0; equipment != null && i < equipment.length; i++) {
            if (equipment[i] != null) {
                val += equipment[i].calcAgility();
            }
        }

        suitEffects = Equipment.buildSuitEffects(equipment);
        int suitBonus = Equipment.suitBonus(suitEffects, (byte) 8, null);
        val += suitBonus / 2;
        suitBonus = Equipment.suitBonus(suitEffects, (byte) 5, null);
        val += suitBonus;

        if (ItemShop.transformCount > 0) {
            val += ItemShop.attributeBonuses[4];
        }

        return val;
    }

    /**
     * Half of statValues 22 + 26, truncated, plus entries 29 and 30, which are the highest indices
     * the class reads, sources and skills.
     */
    private int computeBaseCritical() {
        if (!statsReady) return 0;

        int val = 0;
        val += (statValues[22] + statValues[26]) / 2;
        val += statValues[29];
        val += statValues[30];

        for (byte i = 0; statSources != null && i < statSources.length; i++) {
            if (statSources[i] != null) {
                val += statSources[i].criticalStat();
            }
        }
        if (skills != null) {
            for (byte i = 0; i < skills.length; i++) {
                if (skills[i] != null) {
                    val += skills[i].getCritical();
                }
            }
        }
        return val;
    }

    /**
     * Adds Counter.countOf for this id instead of any god-weapon term, then equipment, half of
     * suit bonus 10 and all of suit bonus 6.
     */
    public final int computeCritical() {
        int val = computeBaseCritical();
        val += Counter.countOf(id);

        for (byte i = 0; equipment != null && i < equipment.length; i++) {
            if (equipment[i] != null) {
                val += equipment[i].calcCritical();
            }
        }

        suitEffects = Equipment.buildSuitEffects(equipment);
        int suitBonus = Equipment.suitBonus(suitEffects, (byte) 10, null);
        val += suitBonus / 2;
        suitBonus = Equipment.suitBonus(suitEffects, (byte) 6, null);
        val += suitBonus;

        return val;
    }

    /**
     * Produces the same sum as computeCritical.
     */
    public final int computeBattleCritical() {
        int val = computeBaseCritical();
        val += Counter.countOf(id);

        for (byte i = 0; equipment != null && i < equipment.length; i++) {
            if (equipment[i] != null) {
                val += equipment[i].calcCritical();
            }
        }

        suitEffects = Equipment.buildSuitEffects(equipment);
        int suitBonus = Equipment.suitBonus(suitEffects, (byte) 10, null);
        val += suitBonus / 2;
        suitBonus = Equipment.suitBonus(suitEffects, (byte) 6, null);
        val += suitBonus;

        return val;
    }

    /**
     * Returns true when any rectangle quadruple leaves the field or the safe zone, or when the
     * field blocks or other actors collide with the array; null means nothing to test. For
     * example, with field width 240 a box at x 230 with width 16 ends at 246 and is blocked.
     */
    public final boolean isBlocked(short[] bounds) {
        if (bounds == null) return false;

        for (int i = 0; i < bounds.length; i += 4) {
            if (bounds[i] < 0 || bounds[i] + bounds[i + 2] > Game.session.field.width ||
                    bounds[i + 1] < 0 || bounds[i + 1] + bounds[i + 3] > Game.session.field.height) {
                return true;
            }
            if (safeZone != null && (bounds[i] < safeZone[0] || bounds[i] + bounds[i + 2] > safeZone[0] + safeZone[2] ||
                    bounds[i + 1] < safeZone[1] || bounds[i + 1] + bounds[i + 3] > safeZone[1] + safeZone[3])) {
                return true;
            }
        }
        // Field blocks and actors are tested once with the whole array, after the per-rectangle
        // edge checks.
        if (Game.session.field.blocks.isBlocked(bounds)) {
            return true;
        }
        if (Game.session.field.actors != null) {
            if (autoPending) {
                // While autoPending is set, the list passed to collides holds only this actor;
                // otherwise it is the whole party.
                if (Game.session.field.actors.collides(bounds, new BaseActor[]{this}, 1)) {
                    return true;
                }
            } else {
                if (Game.session.field.actors.collides(bounds, GameData.party, 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the global battle lock flags, locks the tile, registers the actor with the field and
     * appends it to lockedActors, disables every mode 3 map actor so they stop roaming, and sets
     * the leader's action to battleId % 4 + 4 at frame 0. For example battleId 6 selects action 6.
     */
    public final void enterBattle(int mapX, int mapY, int battleId) {
        GodWeaponUtil.lockActive = true;
        joined = true;
        GodWeaponUtil.battleFlag = true;
        inBattle = true;
        escaped = false;
        GodWeaponUtil.lockTile(mapX, mapY, battleId);

        if (joined) {
            if (Game.session.field.actors != null) {
                Game.session.field.actors.addActor(this);
                // append to the locked actor list
                if (Game.session.field.actors.lockedActors == null) {
                    Game.session.field.actors.lockedActors = new BaseActor[1];
                } else {
                    // The locked list grows by exactly one slot per call, by copying into a new
                    // array.
                    BaseActor[] grown = new BaseActor[Game.session.field.actors.lockedActors.length + 1];
                    System.arraycopy(Game.session.field.actors.lockedActors, 0, grown, 0,
                            Game.session.field.actors.lockedActors.length);
                    Game.session.field.actors.lockedActors = grown;
                }
                Game.session.field.actors.lockedActors[Game.session.field.actors.lockedActors.length - 1] = this;
            }
            for (short i = 0; Game.session.field.actors != null &&
                    Game.session.field.actors.actors != null &&
                    i < Game.session.field.actors.actors.length; i++) {
                // Only actors whose typeCode is 1 are cast to MapActor, so other actor types are
                // left alone.
                if (Game.session.field.actors.actors[i] != null && Game.session.field.actors.actors[i].typeCode == 1) {
                    if (((MapActor) Game.session.field.actors.actors[i]).aiMode == 3) {
                        Game.session.field.actors.actors[i].enabled = false;
                    }
                }
            }
            GameData.party[0].animation.setAction(battleId % 4 + 4);
            GameData.party[0].animation.setFrame(0);
            GodWeaponUtil.battleStarted = true;
        }
    }

    /**
     * Does nothing unless GameData.slotOf gives this id a slot of 0 or more. It then clears the
     * lock flags, calls lockTile with the same arguments, and undoes the joining steps only while
     * joined is still set.
     */
    public final void leaveBattle(int mapX, int mapY, int battleId) {
        if (GameData.slotOf(this.id) < 0) {
            return;
        }

        GodWeaponUtil.lockActive = false;
        inBattle = false;
        escaped = false;
        GodWeaponUtil.lockTile(mapX, mapY, battleId);
        if (joined) {
            joined = false;
            GodWeaponUtil.battleFlag = false;
            if (Game.session.field.actors != null) {
                // clear this actor from the locked actor list
                int found = -1;
                // The matching slot is set to null rather than removed, so lockedActors keeps its
                // length and readers must skip null entries.
                for (int i = 0; Game.session.field.actors.lockedActors != null
                        && i < Game.session.field.actors.lockedActors.length; i++) {
                    if (Game.session.field.actors.lockedActors[i] == this) {
                        found = i;
                        break;
                    }
                }
                if (found >= 0) {
                    Game.session.field.actors.lockedActors[found] = null;
                }
                Game.session.field.actors.removeActor(this);
            }
            // Re-enables every mode 3 actor that enterBattle disabled.
            for (short i = 0; Game.session.field.actors != null &&
                    Game.session.field.actors.actors != null &&
                    i < Game.session.field.actors.actors.length; i++) {
                if (Game.session.field.actors.actors[i] != null && Game.session.field.actors.actors[i].typeCode == 1) {
                    if (((MapActor) Game.session.field.actors.actors[i]).aiMode == 3) {
                        Game.session.field.actors.actors[i].enabled = true;
                    }
                }
            }
        }
    }

    /**
     * Builds a straight trail extending behind the actor: (party.length - 1) * stepsPerTile + 1
     * rows, each one moveStep further back against the facing. prepareTrail runs before
     * stepsPerTile is read for the size. For example, a party of 3 with 4 steps per tile gives 9
     * rows; facing right at x 100 with step 5 gives x values 100, 95, 90 and so on down to 60.
     */
    public final void saveTrail() {
        this.trail = null;
        GameData.prepareTrail(this.moveStep);
        this.trail = new short[(GameData.party.length - 1) * GameData.stepsPerTile + 1][3];
        this.trail[0][0] = this.posX;
        this.trail[0][1] = this.posY;
        this.trail[0][2] = this.direction;
        for (byte i = 1; i < this.trail.length; i++) {
            this.trail[i][0] = this.trail[i - 1][0];
            this.trail[i][1] = this.trail[i - 1][1];
            this.trail[i][2] = this.trail[i - 1][2];
            // Directions 4 to 7 are treated as 0 to 3, which keeps the trail correct while an idle
            // action is showing.
            if (this.direction == 1 || this.direction == 5) {
                this.trail[i][1] = (short) (this.trail[i - 1][1] + this.moveStep);
            } else if (this.direction == 0 || this.direction == 4) {
                this.trail[i][1] = (short) (this.trail[i - 1][1] - this.moveStep);
            } else if (this.direction == 2 || this.direction == 6) {
                this.trail[i][0] = (short) (this.trail[i - 1][0] + this.moveStep);
            } else if (this.direction == 3 || this.direction == 7) {
                this.trail[i][0] = (short) (this.trail[i - 1][0] - this.moveStep);
            }
        }
    }

    /**
     * Rebuilds the trail at the current size, keeping row 0 from the existing trail, so trail must
     * not be null. Later rows take the current position, with the facing axis stepped back from
     * the previous row; the other coordinate comes from posX/posY rather than row 0.
     */
    public final void restoreTrail() {
        GameData.prepareTrail(this.moveStep);
        short[][] newTrail = new short[(GameData.party.length - 1) * GameData.stepsPerTile + 1][3];
        newTrail[0][0] = this.trail[0][0];
        newTrail[0][1] = this.trail[0][1];
        newTrail[0][2] = this.trail[0][2];
        for (byte i = 1; i < newTrail.length; i++) {
            newTrail[i][0] = this.posX;
            newTrail[i][1] = this.posY;
            newTrail[i][2] = this.direction;
            if (this.direction == 1 || this.direction == 5) {
                newTrail[i][1] = (short) (newTrail[i - 1][1] + this.moveStep);
            } else if (this.direction == 0 || this.direction == 4) {
                newTrail[i][1] = (short) (newTrail[i - 1][1] - this.moveStep);
            } else if (this.direction == 2 || this.direction == 6) {
                newTrail[i][0] = (short) (newTrail[i - 1][0] + this.moveStep);
            } else if (this.direction == 3 || this.direction == 7) {
                newTrail[i][0] = (short) (newTrail[i - 1][0] - this.moveStep);
            }
        }
        this.trail = null;
        this.trail = newTrail;
    }

    /**
     * Shifts every row down one and writes the current position into row 0, so the oldest entry
     * drops off the end; GameData is then notified. A null trail records nothing.
     */
    private void recordTrail() {
        if (this.trail != null) {
            for (int i = this.trail.length - 1; i > 0; i--) {
                this.trail[i][0] = this.trail[i - 1][0];
                this.trail[i][1] = this.trail[i - 1][1];
                this.trail[i][2] = this.trail[i - 1][2];
            }
            this.trail[0][0] = this.posX;
            this.trail[0][1] = this.posY;
            this.trail[0][2] = this.direction;
            GameData.trailChanged();
        }
    }

    /**
     * Returns the collision box moved by its own size in the facing direction, that is, the
     * neighbouring cell ahead. For example, box {10, 20, 16, 8} facing down gives {10, 28, 16, 8}.
     * It returns null when there is no box or the direction is outside 0 to 7.
     */
    public final short[] getNextStep() {
        short[] next = null;
        short[] box;
        if ((box = this.getHitBoxAt(1)) != null) {
            if (this.direction == 1 || this.direction == 5) {
                next = new short[]{box[0], (short) (box[1] - box[3]), box[2], box[3]};
            } else if (this.direction == 0 || this.direction == 4) {
                next = new short[]{box[0], (short) (box[1] + box[3]), box[2], box[3]};
            } else if (this.direction == 2 || this.direction == 6) {
                next = new short[]{(short) (box[0] - box[2]), box[1], box[2], box[3]};
            } else if (this.direction == 3 || this.direction == 7) {
                next = new short[]{(short) (box[0] + box[2]), box[1], box[2], box[3]};
            }
        }
        return next;
    }

    /**
     * Advances the current action one frame per call until its last frame. At the end, lives of 1
     * or fewer deactivates the actor and sets the script runner to state 2; otherwise one life is
     * used and the action restarts. lives 3 therefore plays the action three times. Animated
     * actors need a non-null animation here.
     */
    public final void finishPath() {
        if (this.kind == 1) {
            if (this.animation.getFrame() < this.animation.getFrameCount(this.animation.getAction()) - 1) {
                this.animation.nextFrame(false);
            } else if (this.lives <= 1) {
                this.active = false;
                Game.session.field.scriptRunner.setState(2);
            } else {
                this.lives--;
                this.animation.setFrame(0);
            }
        }
    }

    /**
     * Starts wandering once per pending cycle. Mode 2 turns the animation through setDirection,
     * mode 3 changes only the direction field, and other modes just set the flag.
     */
    public final void pickRandomDir() {
        if (this.autoMode && !this.autoPending) {
            this.autoPending = true;
            byte dir = (byte) (Math.abs(Game.random.nextInt()) % 4);
            if (this.aiMode == 2) {
                this.setDirection(dir);
            } else if (this.aiMode == 3) {
                this.direction = dir;
            }
        }
    }

    public final void resetAutoPending() {
        this.autoPending = false;
        this.idleAnimation();
    }

    /**
     * Alternates phases: it walks by calling stepMove every call for idleDelay ms, then idles for
     * idleHold ms, then turns to a random direction from the pool and refills the pool with all
     * four. paused freezes both phases. Without wandering it plays the idle animation unless a
     * scripted move is running or the actor is frozen.
     */
    public final void updateWander() {
        if (this.autoMode && this.autoPending && !this.paused) {
            if (this.walkStart == 0L) {
                this.walkStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - this.walkStart <= this.idleDelay) {
                this.stepMove();
                return;
            }
            this.idleAnimation();
            if (this.idleStart == 0L) {
                this.idleStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - this.idleStart > this.idleHold) {
                // Clearing idleStart and restarting walkStart begins the next walk phase with
                // fresh timers.
                this.idleStart = 0L;
                this.walkStart = System.currentTimeMillis();
                if (this.dirPool != null) {
                    int index = Math.abs(Game.random.nextInt()) % this.dirPool.length;
                    this.setDirection(this.dirPool[index]);
                }
                this.dirPool = new byte[]{0, 1, 2, 3};
            }
        } else if (!this.hasTarget && !this.frozen) {
            this.idleAnimation();
        }
    }

    /**
     * Actors with 1 or 2 sequences loop their current action on every call when it has more than
     * one frame. Actors with 8 or more switch to the idle action (direction plus 4) and advance it
     * on sync frames. Actors with 3 to 7 sequences are not touched. An id that appears first in
     * any blockedPairs entry skips the idle switch.
     */
    private void idleAnimation() {
        if (this.kind == 1 && this.animation != null) {
            if (this.animation.getSequenceCount() == 1 || this.animation.getSequenceCount() == 2) {
                if (this.animation.getFrameCount(this.animation.getAction()) > 1) {
                    this.animation.nextFrame(true);
                }
            } else if (this.animation.getSequenceCount() >= 8) {
                for (int i = 0; GameData.blockedPairs != null && i < GameData.blockedPairs.length; i++) {
                    if (GameData.blockedPairs[i] != null && GameData.blockedPairs[i][0] == this.id) {
                        return;
                    }
                }
                this.animation.setAction(4 + this.animation.getAction() % 4);
                if (Game.instance.frameCount % GameData.syncFrames == 0) {
                    this.animation.nextFrame(true);
                }
            }
        }
    }

    /**
     * Returns the array stored by refreshBounds itself, so changes made by the caller alter what
     * draw uses.
     */
    public final short[] getBounds() {
        return this.bounds;
    }

    /**
     * Runs while the state is NONE or FOLLOW. Touching the party leader claims the session
     * encounter slot and runs the trigger; a leader inside the safe zone is followed; otherwise
     * the actor wanders. Blocking conditions such as a running script, a menu or a lock reset the
     * state to NONE. Both hit boxes must be available, because they are read without null checks.
     */
    public final void updateChase() {
        if (this.chaseState == STATE_NONE || this.chaseState == STATE_FOLLOW) {
            short[] partyBox = GameData.party[0].getHitBoxAt(1);
            short[] ownBox = this.getHitBoxAt(1);
            if (Game.session.field.ready && !GameConfig.enableSkip && !GodWeaponUtil.lockActive && !Game.session.field.scriptRunner.active && !Game.session.inMenu) {
                // Contact means the boxes overlap, or the centres lie within half the box size
                // plus 10 on both axes. A 16 by 8 box gives |dx| up to 18 and |dy| up to 14.
                if (TextUtil.intersects(partyBox, ownBox) ||
                    Math.abs(GameData.party[0].posX - this.posX) <= ownBox[2] / 2 + 10 &&
                    Math.abs(GameData.party[0].posY - this.posY) <= ownBox[3] / 2 + 10) {
                    // Only the first chaser to make contact claims the encounter; later ones
                    // return without changing state.
                    if (Game.session.encounterActor == null) {
                        this.chaseState = STATE_CHASE;
                        Game.session.encounterActor = this;
                        Game.session.field.runTrigger();
                    }
                    return;
                }
                if (this.safeZone != null) {
                    if (TextUtil.intersects(this.safeZone[0], this.safeZone[1], this.safeZone[2], this.safeZone[3], partyBox[0], partyBox[1], partyBox[2], partyBox[3])) {
                        if (this.chaseState == STATE_NONE) {
                            this.chaseState = STATE_FOLLOW;
                            this.pathPoints = new short[]{GameData.party[0].posX, GameData.party[0].posY};
                            int dy = this.pathPoints[1] - this.posY;
                            int dx = this.pathPoints[0] - this.posX;
                            // The facing follows the larger gap, with ties going horizontal: dx
                            // -10 and dy 10 face left.
                            if (Math.abs(dy) > Math.abs(dx)) {
                                if (dy < 0) {
                                    this.direction = 1;
                                } else {
                                    this.direction = 0;
                                }
                            } else if (dx < 0) {
                                this.direction = 2;
                            } else {
                                this.direction = 3;
                            }
                        } else if (this.chaseState == STATE_FOLLOW) {
                            this.pathPoints = new short[]{GameData.party[0].posX, GameData.party[0].posY};
                        }
                    } else {
                        this.chaseState = STATE_NONE;
                        this.pathPoints = null;
                    }
                }
            } else {
                this.chaseState = STATE_NONE;
                this.pathPoints = null;
            }
            if (this.chaseState == STATE_NONE) {
                // While not chasing, a wandering actor steps on every call and re-picks a random
                // direction every idleDelay ms, with no idle pause in between.
                if (this.autoMode && this.autoPending) {
                    if (this.walkStart == 0L) {
                        this.walkStart = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - this.walkStart > this.idleDelay) {
                        this.walkStart = System.currentTimeMillis();
                        if (this.dirPool != null) {
                            int index = Math.abs(Game.random.nextInt()) % this.dirPool.length;
                            this.direction = this.dirPool[index];
                        }
                        this.dirPool = new byte[]{0, 1, 2, 3};
                    }
                    this.stepMove();
                    return;
                }
            } else if (this.chaseState == STATE_FOLLOW) {
                // move towards the player, clamped to the zone
                if (this.pathPoints != null && this.safeZone != null) {
                    // Moves 2 pixels per axis toward the captured point. When the box is within 5
                    // pixels of the zone edge it snaps to that edge instead; box x 103 with the
                    // zone starting at 100 moves 3 left and lands on the edge. An equal coordinate
                    // counts as the right or down case.
                    if (this.pathPoints[0] < this.posX) {
                        if (ownBox[0] - 5 >= this.safeZone[0]) {
                            this.posX -= 2;
                        } else {
                            this.posX -= ownBox[0] - this.safeZone[0];
                        }
                    } else if (ownBox[0] + ownBox[2] + 5 <= this.safeZone[0] + this.safeZone[2]) {
                        this.posX += 2;
                    } else {
                        this.posX += this.safeZone[0] + this.safeZone[2] - (ownBox[0] + ownBox[2]);
                    }
                    if (this.pathPoints[1] < this.posY) {
                        if (ownBox[1] - 5 >= this.safeZone[1]) {
                            this.posY -= 2;
                        } else {
                            this.posY -= ownBox[1] - this.safeZone[1];
                        }
                    } else if (ownBox[1] + ownBox[3] + 5 <= this.safeZone[1] + this.safeZone[3]) {
                        this.posY += 2;
                    } else {
                        this.posY += this.safeZone[1] + this.safeZone[3] - (ownBox[1] + ownBox[3]);
                    }
                }
                if (Game.instance.frameCount % GameData.syncFrames == 0) {
                    this.stepFrame(true);
                }
            }
            return;
        }
        // RETURN goes back to NONE, while CHASE and DONE stay until something else changes them.
        if (this.chaseState != STATE_DONE && this.chaseState == STATE_RETURN) {
            this.chaseState = STATE_NONE;
        }
    }

}
