/*
 * Runs one turn-based battle between the party and an enemy group; paint, called once per frame,
 * both draws it and moves it forward. start loads assets, picks the enemies and sorts all
 * combatants by speed into turnOrder. Each round the player gives allies commands in actionState
 * 1, then nextTurn plays each entry as an ally action (2) or enemy action (3) while stepTick rises
 * every other frame, and script step tables and damageFrames ticks decide poses and when hits,
 * queued side effects and deaths are applied. Regen and revives show in state 6, endRound ticks
 * durations down, and victory or defeat fills a result dialog in state 4 or 5.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance per battle: start builds it, paint drives it from frame to frame, and dispose drops
 * its references and clears Game.session.battle.
 */
public final class BattleScene
{
    /**
     * Painted instead of the battle while viewMode is 0; start sets it to null once the battle
     * view takes over.
     */
    BackgroundView       backdrop;
    /**
     * 0 shows only the backdrop; start sets 1, and any nonzero value makes paint draw the battle
     * while battleActive is true.
     */
    byte viewMode;
    /**
     * Battle phase read by paint: 1 command menu, 2 an ally's action playing, 3 an enemy's action
     * playing, 4 victory dialog, 5 defeat dialog, 6 end-of-round regen or revive display.
     */
    byte actionState;
    /**
     * Chooses the label drawn in state 6: 1 or 2 after HP or MP regen, 3 after a revive; set back
     * to 0 once that display finishes.
     */
    private byte     recoveryKind;
    /**
     * Counts up on every other frame; shared by the state 6 wait and by drawStatusLabels, each of
     * which acts on it and resets it when it reaches 15.
     */
    private byte     blinkCounter;
    /**
     * Guards the victory and breakthrough check in drawAllies so it runs at most once per battle.
     */
    private boolean         rewardShown;
    /**
     * Sub-screen of the command phase as painted by paint: 0 command list, 1 enemy target for a
     * plain attack, 2 skill list, 3 skill target, 4 item list, 5 item target.
     */
    byte menuMode;
    /**
     * List widget shared by the skill and item screens (menuMode 2 and 4); paint resizes and
     * repositions it every frame before painting it.
     */
    ItemMenu   skillPanel;
    /**
     * Loaded from Game.session.battleBackground; when it is null drawBackground fills the screen
     * with a flat colour instead.
     */
    private Image           backgroundImage;
    /**
     * Only one of backgroundAnims and backgroundImages is filled, chosen by whether the first
     * decor path ends in ".av".
     */
    private Animation[]     backgroundAnims;
    private Image[]         backgroundImages;
    private Image           arrowImage;
    private String[]        menuNames;
    /**
     * Reset to 0 whenever the command menu moves to a new ally or a new round starts.
     */
    byte stepIndex;
    /**
     * Enemy actors in enemyIds order; target codes and turnOrder refer to enemy i as i + 10, which
     * keeps them apart from the ally indexes below 10.
     */
    MapActor[] enemies;
    /**
     * True between start and dispose; paint and the draw helpers skip all battle drawing and logic
     * while it is false.
     */
    private boolean         battleActive;
    /**
     * Toggles between 0 and 3 pixels every other frame so the selection arrows bob up and down.
     */
    private byte     bobOffset;
    /**
     * Index of the enemy whose turn is playing in state 3; its turn code minus 10.
     */
    private byte     selectedEnemy;
    /**
     * Ally attacked by the current enemy, picked at random and moved to the first living ally when
     * the pick is dead.
     */
    private byte     selectedAlly;
    /**
     * Position in turnOrder of the actor whose turn is playing; reaching turnOrder.length ends the
     * round.
     */
    private byte     turnIndex;
    /**
     * One row per combatant, {actor code, speed}, sorted by speed with the fastest first; codes
     * below 10 are ally indexes, codes from 10 up are enemies.
     */
    private short[][]       turnOrder;
    byte enemyCount;
    /**
     * Position in actorOrder of the ally whose command is being entered.
     */
    byte actorPos;
    /**
     * Ally indexes in the same speed order as turnOrder, used to walk the command menu from ally
     * to ally.
     */
    byte[] actorOrder;
    /**
     * When set at endRound, the next round starts at once without the command menu, every acting
     * ally doing a plain attack.
     */
    boolean skipRound;
    /**
     * Copy of skipRound taken at endRound; nextTurn reads it to force each ally's command to a
     * plain attack on code 10.
     */
    boolean repeatTurn;
    /**
     * Party members taking part; their statValues are changed in place, with index 0 as level, 1
     * experience, 2 experience needed, 3 HP and 5 MP, as their uses here show.
     */
    MapActor[] allies;
    /**
     * Portrait per ally loaded from "/sys/" + id + "b.png"; drawAllyStatus draws the ally's name
     * instead when a portrait is missing.
     */
    private Image[]         allyPortraits;
    /**
     * Index into allies of the ally entering a command in state 1 or acting in state 2.
     */
    byte currentActor;
    /**
     * Index into the current ally's battleSkills whose description paint shows on the skill
     * screen.
     */
    byte selectedSkill;
    /**
     * Index into itemList on the item screen; refreshItems pulls it back inside the list whenever
     * the list is rebuilt.
     */
    byte itemCursor;
    /**
     * Battle-usable rows of GameData.itemStacks, {item id, count, ...}; the rows are the same
     * arrays GameData holds, so counts follow the inventory.
     */
    short[][] itemList;
    /**
     * Skill id chosen for the current enemy turn; 0 means none, and nextTurn clears it at the
     * start of each turn.
     */
    private byte     enemySkillId;
    /**
     * 0 for a plain enemy attack, 1 for an enemy skill; picks the script in prepareEnemyAction and
     * the branch in drawEnemyAction and drawAllies.
     */
    private byte     actionKind;
    short[]         enemyIds;
    /**
     * Order in which allies are painted, read from the drawOrder entry of the party-size section
     * of bpos.txt.
     */
    private byte[]   allyDrawOrder;
    /**
     * Rows keyed by stepTick: {tick, action, frame, x percent, x offset, y percent, y offset},
     * moving and posing the acting ally on its way to the target.
     */
    private byte[][] actStepTable;
    /**
     * Same row layout as actStepTable but for the acting enemy, read from enemyAct.txt.
     */
    private byte[][] attackStepTable;
    /**
     * Rows {tick, frame, x percent, x offset, y percent, y offset} placing effectAnim somewhere
     * between actor and target.
     */
    private byte[][] effectStepTable;
    /**
     * Key ticks from the script's moveBloodDisappear entry: [0] hurt pose and shake start, [1] hit
     * applied and shake end, [2] pose reset and side effects applied, [3] death check; maxStep is
     * set to [3] + 6.
     */
    private byte[]   damageFrames;
    /**
     * Ticks on which a critical hit replaces the background with a full-screen flash.
     */
    private byte[]   damageFlashFrames;
    /**
     * Numbers floating up from hits, heals and regen; paint waits for them to die away before
     * ending a turn.
     */
    private FloatText[] floatTexts;
    /**
     * Floating numbers produced when queued side effects are applied, tracked apart from
     * floatTexts but waited on in the same way.
     */
    private FloatText[] damageTexts;
    /**
     * Per-enemy countdown started at 10 when that enemy dies; updateDeathBlink blinks the enemy
     * out and then releases its image.
     */
    private byte[]   deathTimers;
    /**
     * Side-effect name drawn next to each target while its pendingDamage entry is active.
     */
    private String[]        damageLabels;
    /**
     * Effect animation for the current action; null when the script names no ".av" effect.
     */
    private Animation       effectAnim;
    /**
     * Set once the current turn's hit is applied; a tick lasts two painted frames, so without it
     * the damage frame would apply the hit twice.
     */
    private boolean         hitApplied;
    /**
     * Same guard for the death check at damageFrames[3].
     */
    private boolean         deathApplied;
    /**
     * When true, showDefeat skips the money and experience loss.
     */
    boolean           escaped;
    /**
     * Colour passed to drawScrollingText for the top status line; set to 0 while an enemy name is
     * shown.
     */
    private int             warnColor;
    /**
     * Colour pair for HP numbers and centred status text; mpColorA and mpColorB below are the pair
     * used for MP numbers.
     */
    private int             floatTextColorA;
    private int             floatTextColorB;
    private int             mpColorA;
    private int             mpColorB;
    /**
     * Set when the current ally's hit rolls a critical; cleared by nextTurn.
     */
    private boolean         critical;
    /**
     * Extra damage percent on a critical hit: at 100 a 150-point hit becomes 300.
     */
    private byte           critDamagePercent;
    /**
     * True on the paint frames where the critical flash is drawn; also makes paint show the
     * critical label.
     */
    private boolean         flashingRed;
    /**
     * Queued side effects per target, rows {kind, value, second value}; one row per enemy while an
     * ally acts, one per ally while an enemy acts. Kind 0 means nothing queued.
     */
    private int[][]         pendingDamage;
    /**
     * Becomes true once applyPendingEffects has gone through the queue; applySideEffect turns it
     * off when it queues something new.
     */
    private boolean         pendingClear;
    /**
     * Text of /bin/enemyAct.txt, read on the first enemy turn and reused after that.
     */
    private String          scriptText;
    /**
     * Whether every floating text and death blink of the turn has finished; paint recomputes it
     * each frame and waits on it before starting the next turn.
     */
    private boolean         turnDone;
    /**
     * Tick counter of the playing action, advanced on every other frame; all step tables and
     * damage frames compare against it.
     */
    private byte           stepTick;
    /**
     * Last tick of an action; the turn ends once stepTick passes it and turnDone is true.
     */
    private byte            maxStep;
    /**
     * True while an action is playing and stepTick should advance.
     */
    private boolean         stepRunning;
    /**
     * Ally whose status bars are drawn in highlighted mode, which adds the numbers.
     */
    private byte       highlightIndex;
    /**
     * Space above and below the font line in the top strip; the strip height is font height plus
     * both paddings, and status text is drawn at y panelPaddingTop.
     */
    private int             panelPaddingTop;
    private int             panelPaddingBottom;
    TextBox        resultDialog;
    /**
     * Bar tile image shared by every drawBar call, loaded on first use.
     */
    private static Image    xueLanImage;
    
    /**
     * Sets colours and layout paddings; critDamagePercent 100 makes a critical hit add its full
     * damage again, and maxStep 20 is the action length used until a script supplies damage
     * frames.
     */
    public BattleScene() {
        this.enemyCount = 0;
        this.warnColor = 16711680;
        this.floatTextColorA = 15815936;
        this.floatTextColorB = 7476489;
        this.mpColorA = 1343965;
        this.mpColorB = 1319251;
        this.critDamagePercent = 100;
        this.maxStep = 20;
        this.panelPaddingTop = 2;
        this.panelPaddingBottom = 7;
        // Command labels that loadBattle hands to MenuScreen.showMenu.
        this.menuNames = new String[] { "\u653b\u51fb", "\u6280\u80fd", "\u9053\u5177", "\u9003\u8dd1", "\u5546\u5e97", "\u81ea\u52a8" };
    }
    
    /**
     * Builds the whole battle: UI sheets, background and decor, ally and enemy placement from
     * /bin/bpos.txt, the enemy group, enemy stats copied from EnemyTable, ally battle animations
     * and usable skills, then the speed-sorted turn order and the first ally to command.
     * Animation.loadProgress rises from 20 to 100 as it goes. Any exception is printed and false
     * returned, leaving the battle partly built; start ignores the result.
     */
    private boolean loadBattle() {
        try {
            // With caching off, images cached earlier are dropped before the battle's own are
            // loaded.
            if (GameConfig.cacheOff) {
                ImageLoader.clearCache(0);
            }
            // Collects garbage and pauses 200 ms before loading when the moreSleep setting asks
            // for it.
            if (GameConfig.moreSleep) {
                try {
                    System.gc();
                    Thread.sleep(200L);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            GameUi.loadSheet(2);
            GameUi.loadSheet(3);
            GameUi.loadSheet(4);
            Animation.loadProgress = 20;
            MenuScreen.showMenu(this.menuNames, true, true);
            // A ".map" background is rendered through TextUtil.loadMap; any other non-empty path
            // is loaded as a plain image.
            if (Game.session.battleBackground != null && !Game.session.battleBackground.equals("")) {
                if (Game.session.battleBackground.endsWith(".map")) {
                    this.backgroundImage = TextUtil.loadMap(Game.session.battleBackground);
                }
                else {
                    this.backgroundImage = ImageLoader.load(Game.session.battleBackground, 0);
                }
            }
            if (Game.session.battleDecor != null) {
                // The first decor path decides the format for all of them: ".av" files become
                // looping animations placed at battleDecorPos, anything else becomes images that
                // drawBackground places at the same positions.
                if (Game.session.battleDecor[0].endsWith(".av")) {
                    this.backgroundAnims = new Animation[Game.session.battleDecor.length];
                    for (int i = 0; i < Game.session.battleDecor.length; ++i) {
                        this.backgroundAnims[i] = new Animation();
                        this.backgroundAnims[i].load(Game.session.battleDecor[i], 1);
                        this.backgroundAnims[i].setPosition(Game.session.battleDecorPos[i][0], Game.session.battleDecorPos[i][1]);
                        this.backgroundAnims[i].visible = true;
                    }
                }
                else {
                    this.backgroundImages = new Image[Game.session.battleDecor.length];
                    for (int i = 0; i < Game.session.battleDecor.length; ++i) {
                        this.backgroundImages[i] = ImageLoader.load(Game.session.battleDecor[i], 0);
                    }
                }
            }
            Animation.loadProgress = 30;
            this.arrowImage = ImageLoader.load("/sys/arrow02.png", 0);
            // bpos.txt holds a team: and an enemy: section, each with amount1: to amount3:
            // sub-sections giving x and y lists for that many combatants.
            final String posText = TextUtil.readText("/bin/bpos.txt");
            final String teamText = TextUtil.extractSection(posText, "team:", "teamEnd");
            final String enemyText = TextUtil.extractSection(posText, "enemy:", "enemyEnd");
            short[] allyX = new short[this.allies.length];
            short[] allyY = new short[this.allies.length];
            this.allyDrawOrder = null;
            // A lone ally uses single x and y values and draw order {0}; for two or three allies
            // the lists give one position per ally and drawOrder gives the painting order.
            if (this.allies.length == 1) {
                final String section = TextUtil.extractSection(teamText, "amount1:", "amount1End");
                allyX[0] = TextUtil.getShort(section, "x");
                allyY[0] = TextUtil.getShort(section, "y");
                this.allyDrawOrder = new byte[] { 0 };
            }
            else if (this.allies.length == 2) {
                final String section = TextUtil.extractSection(teamText, "amount2:", "amount2End");
                allyX = TextUtil.getShorts(section, "x");
                allyY = TextUtil.getShorts(section, "y");
                this.allyDrawOrder = TextUtil.readBytes(section, "drawOrder");
            }
            else if (this.allies.length == 3) {
                final String section = TextUtil.extractSection(teamText, "amount3:", "amount3End");
                allyX = TextUtil.getShorts(section, "x");
                allyY = TextUtil.getShorts(section, "y");
                this.allyDrawOrder = TextUtil.readBytes(section, "drawOrder");
            }
            // A null enemyIds means a random encounter; a preset group only needs its count taken.
            if (this.enemyIds == null) {
                // Taller screens allow more enemies: 240 pixels or more gives 3, 204 or more gives
                // 2, anything smaller 1.
                int maxCount = 1;
                if (Game.instance.screenHeight >= 240) {
                    maxCount = 3;
                }
                else if (Game.instance.screenHeight >= 204) {
                    maxCount = 2;
                }
                short[] candidateIds = null;
                short[] candidateRates = null;
                // Candidates come from the session's enemy group when set, otherwise from the
                // tables of the current area when that area has a rectangle.
                if (Game.session.enemyGroup != null) {
                    candidateIds = Game.session.enemyGroup.enemyIds;
                    candidateRates = Game.session.enemyGroup.enemyRates;
                }
                else {
                    final byte area = Game.session.areaIndex;
                    if (Game.session.areaRects != null && Game.session.areaRects[area] != null) {
                        candidateIds = Game.session.areaEnemyIds[area];
                        candidateRates = Game.session.areaEnemyRates[area];
                    }
                }
                // A roll from 0 to 99 sets the count: above 80 the maximum, 41 to 80 one less, 11
                // to 40 two less, 10 or below the maximum again; a reduction that would leave no
                // enemy keeps the maximum. With a maximum of 3, roll 55 gives 2 and roll 25 gives
                // 1; with a maximum of 2, roll 25 gives 2.
                int roll;
                if ((roll = Math.abs(Game.random.nextInt()) % 100) <= 80) {
                    if (roll > 40) {
                        if (maxCount > 1) {
                            this.enemyCount = (byte)(maxCount - 1);
                        }
                        else {
                            this.enemyCount = (byte)maxCount;
                        }
                    }
                    else if (roll > 10) {
                        if (maxCount > 2) {
                            this.enemyCount = (byte)(maxCount - 2);
                        }
                        else {
                            this.enemyCount = (byte)maxCount;
                        }
                    }
                    else {
                        this.enemyCount = (byte)maxCount;
                    }
                }
                else {
                    this.enemyCount = (byte)maxCount;
                }
                // In debug mode the count comes from GameData.debugEnemyCount instead.
                if (GameConfig.debug) {
                    this.enemyCount = GameData.debugEnemyCount;
                }
                // With rates, one roll from 0 to 99 is shared by all candidates, and every
                // candidate whose rate is at least the roll is picked: rates {100, 50, 20} and
                // roll 30 pick the first two ids.
                if (candidateIds != null) {
                    if (candidateRates != null) {
                        short[] picked = null;
                        final int rateRoll = Math.abs(Game.random.nextInt()) % 100;
                        for (byte i = 0; i < candidateRates.length; ++i) {
                            if (rateRoll <= candidateRates[i]) {
                                picked = TextUtil.append(picked, candidateIds[i]);
                            }
                        }
                        if (picked != null) {
                            // The pick is then padded or trimmed toward enemyCount with candidates
                            // taken from the end of candidateIds, one per missing or surplus
                            // enemy; in the example a count of 3 appends the third id. enemyCount
                            // is then reset to whatever length results.
                            final int diff;
                            if ((diff = picked.length - this.enemyCount) < 0) {
                                for (byte i = 0; i < Math.abs(diff); ++i) {
                                    if (candidateIds.length - 1 - i >= 0 && candidateIds.length - 1 - i < candidateIds.length) {
                                        picked = TextUtil.append(picked, candidateIds[candidateIds.length - 1 - i]);
                                    }
                                }
                            }
                            else if (diff > 0) {
                                for (byte i = 0; i < Math.abs(diff); ++i) {
                                    if (candidateIds.length - 1 - i >= 0 && candidateIds.length - 1 - i < candidateIds.length) {
                                        picked = TextUtil.removeValue(picked, candidateIds[candidateIds.length - 1 - i]);
                                    }
                                }
                            }
                            this.enemyIds = picked;
                            this.enemyCount = (byte)this.enemyIds.length;
                        }
                    }
                    // Without rates, or when no rate reached the roll, enemyCount ids are drawn
                    // uniformly, repeats allowed.
                    if (this.enemyIds == null) {
                        for (byte i = 0; i < this.enemyCount; ++i) {
                            final byte pick = (byte)(Math.abs(Game.random.nextInt()) % candidateIds.length);
                            this.enemyIds = TextUtil.append(this.enemyIds, candidateIds[pick]);
                        }
                    }
                }
            }
            else {
                // A preset group fixes the count to its own length.
                this.enemyCount = (byte)this.enemyIds.length;
            }
            short[] enemyX = null;
            short[] enemyY = null;
            // Enemy positions come from the enemy section matching the final count; only counts 1
            // to 3 have one.
            if (this.enemyCount == 1) {
                final String section = TextUtil.extractSection(enemyText, "amount1:", "amount1End");
                enemyX = TextUtil.getShorts(section, "x");
                enemyY = TextUtil.getShorts(section, "y");
            }
            else if (this.enemyCount == 2) {
                final String section = TextUtil.extractSection(enemyText, "amount2:", "amount2End");
                enemyX = TextUtil.getShorts(section, "x");
                enemyY = TextUtil.getShorts(section, "y");
            }
            else if (this.enemyCount == 3) {
                final String section = TextUtil.extractSection(enemyText, "amount3:", "amount3End");
                enemyX = TextUtil.getShorts(section, "x");
                enemyY = TextUtil.getShorts(section, "y");
            }
            Animation.loadProgress = 40;
            // The enemy tables are loaded for the copying below and unloaded near the end of
            // loading; each enemy gets its own EnemyTable instance holding copied stats, drops and
            // skills.
            EnemyTable.load();
            this.enemies = new MapActor[this.enemyIds.length];
            Animation.loadProgress = 50;
            for (byte i = 0; i < this.enemyIds.length; ++i) {
                this.enemies[i] = null;
                final short index;
                // An id missing from EnemyTable leaves a null slot in enemies.
                if ((index = EnemyTable.indexOf(this.enemyIds[i])) >= 0) {
                    // Animated enemies load their frames from a "pics/" folder beside the ".av"
                    // file; 47 is the character code of '/', so folder keeps the path up to its
                    // last slash. A random start frame keeps several enemies of one kind out of
                    // step.
                    final String path = "/enemy/" + EnemyTable.files[index];
                    if (path.endsWith(".av")) {
                        final Animation animation = new Animation();
                        final String folder = path.substring(0, path.lastIndexOf(47) + 1);
                        animation.load(path, folder + "pics/", 0);
                        this.enemies[i] = new MapActor(animation);
                        final int startFrame = Math.abs(Game.random.nextInt()) % this.enemies[i].animation.frameCount();
                        this.enemies[i].setAnimFrame(startFrame);
                        this.enemies[i].id = this.enemyIds[i];
                        final short[] rect;
                        // Width and height come from frame rectangle 0 of the animation, when
                        // there is one.
                        if ((rect = this.enemies[i].animation.getFrameRect(0, 1)) != null) {
                            this.enemies[i].width = rect[2];
                            this.enemies[i].height = rect[3];
                        }
                    }
                    else {
                        // Still images take their size from the image itself.
                        this.enemies[i] = new MapActor(ImageLoader.load(path, 0), path);
                        this.enemies[i].width = (short)this.enemies[i].image.getWidth();
                        this.enemies[i].height = (short)this.enemies[i].image.getHeight();
                    }
                    this.enemies[i].name = EnemyTable.names[index];
                    this.enemies[i].owner = new EnemyTable();
                    // Stats are copied element by element, so damage to one enemy does not reach
                    // the shared table or another enemy of the same id.
                    this.enemies[i].owner.stats = new int[EnemyTable.statCount];
                    for (byte j = 0; j < EnemyTable.statCount; ++j) {
                        this.enemies[i].owner.stats[j] = EnemyTable.statTable[index][j];
                    }
                    // hpBefore and mpBefore are the baselines showDamageTexts compares against to
                    // show lost or gained amounts.
                    this.enemies[i].hpBefore = this.enemies[i].owner.stats[0];
                    this.enemies[i].mpBefore = this.enemies[i].owner.stats[2];
                    // Item and equipment drops are copied with their rates in matching order;
                    // showVictory rolls each pair on its own.
                    if (EnemyTable.itemDropTable[index] != null) {
                        final int length = EnemyTable.itemDropTable[index].length;
                        this.enemies[i].owner.itemDrops = new short[length];
                        this.enemies[i].owner.itemRates = new short[length];
                        for (byte j = 0; j < length; ++j) {
                            this.enemies[i].owner.itemDrops[j] = EnemyTable.itemDropTable[index][j];
                            this.enemies[i].owner.itemRates[j] = EnemyTable.itemRateTable[index][j];
                        }
                    }
                    if (EnemyTable.equipDropTable[index] != null) {
                        final int length = EnemyTable.equipDropTable[index].length;
                        this.enemies[i].owner.equipDrops = new short[length];
                        this.enemies[i].owner.equipRates = new short[length];
                        for (byte j = 0; j < length; ++j) {
                            this.enemies[i].owner.equipDrops[j] = EnemyTable.equipDropTable[index][j];
                            this.enemies[i].owner.equipRates[j] = EnemyTable.equipRateTable[index][j];
                        }
                    }
                    // Each skill row is copied whole; nextTurn reads [0] as the skill id and [1]
                    // as the percent chance of using it.
                    if (EnemyTable.skillTable[index] != null) {
                        final int length = EnemyTable.skillTable[index].length;
                        this.enemies[i].owner.skills = new short[length][];
                        for (byte j = 0; j < length; ++j) {
                            final int entryLength = EnemyTable.skillTable[index][j].length;
                            this.enemies[i].owner.skills[j] = new short[entryLength];
                            for (byte k = 0; k < entryLength; ++k) {
                                this.enemies[i].owner.skills[j][k] = EnemyTable.skillTable[index][j][k];
                            }
                        }
                    }
                    // Position i of the bpos list goes to enemy i.
                    this.enemies[i].posX = enemyX[i];
                    this.enemies[i].posY = enemyY[i];
                    this.enemies[i].visible = true;
                }
            }
            Animation.loadProgress = 70;
            this.allyPortraits = new Image[this.allies.length];
            ImageLoader.load("/sys/w9.png", 0);
            // Each ally gets a portrait, a 200 ms pause, and a fresh battle animation set to idle;
            // offsets are cleared so movement from an earlier battle does not carry over.
            for (byte i = 0; i < this.allies.length; ++i) {
                this.allyPortraits[i] = ImageLoader.load("/sys/" + this.allies[i].id + "b.png", 0);
                try {
                    Thread.sleep(200L);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.allies[i].kind = 1;
                this.allies[i].battleAnim = new Animation();
                final String animPath = this.allies[i].battleAnimPath;
                // The animation's frames live in a "pics" folder beside its file.
                final String folder = animPath.substring(0, animPath.lastIndexOf(47) + 1);
                this.allies[i].battleAnim.load(animPath, folder + "pics", 0);
                this.allies[i].battleAnim.setAction(MapActor.MODE_IDLE);
                this.allies[i].battleX = allyX[i];
                this.allies[i].battleY = allyY[i];
                this.allies[i].offsetX = this.allies[i].offsetY = 0;
                this.allies[i].visible = true;
                // Only skills found in the Skill tables whose unlockCosts entry is 1 go into
                // battleSkills; with none it stays null, which the skill screen shows as a
                // message.
                final Vector vector = new Vector();
                this.allies[i].battleSkills = null;
                for (byte j = 0; this.allies[i].skills != null && j < this.allies[i].skills.length; ++j) {
                    final short skill;
                    if ((skill = Skill.indexOfId((int)this.allies[i].skills[j].skillId)) >= 0 && Skill.unlockCosts[skill] == 1) {
                        vector.addElement(this.allies[i].skills[j]);
                    }
                }
                if (vector.size() > 0) {
                    this.allies[i].battleSkills = new Skill[vector.size()];
                    for (byte j = 0; j < this.allies[i].battleSkills.length; ++j) {
                        this.allies[i].battleSkills[j] = (Skill)vector.elementAt(j);
                    }
                }
            }
            Animation.loadProgress = 80;
            // turnOrder lists allies first, then enemies with codes from 10; ally speed comes from
            // computeSpeed, enemy speed from stats[6]. Ally 0 at 30, ally 1 at 50 and one enemy at
            // 40 sort to codes {1, 10, 0}.
            this.turnOrder = new short[this.enemyCount + this.allies.length][2];
            for (byte i = 0; i < this.allies.length; ++i) {
                this.turnOrder[i][0] = i;
                this.turnOrder[i][1] = (short)this.allies[i].computeSpeed();
            }
            final int allyCount = this.allies.length;
            for (byte i = 0; i < this.enemyCount; ++i) {
                this.turnOrder[allyCount + i][0] = (short)(i + 10);
                this.turnOrder[allyCount + i][1] = (short)this.enemies[i].owner.stats[6];
            }
            sortBySpeed(this.turnOrder, (byte)1);
            // actorOrder keeps only the ally codes of the sorted order, so in the example it
            // becomes {1, 0}.
            this.actorOrder = new byte[this.allies.length];
            int count = 0;
            for (int i = 0; i < this.turnOrder.length; ++i) {
                if (this.turnOrder[i][0] < 10) {
                    this.actorOrder[count] = (byte)this.turnOrder[i][0];
                    ++count;
                }
            }
            // Commands start with the fastest ally; a dead one is passed over for the first living
            // ally in that order.
            this.actorPos = 0;
            this.currentActor = this.actorOrder[this.actorPos];
            if (this.allies[this.currentActor].statValues[3] <= 0) {
                for (int i = 0; i < this.actorOrder.length; ++i) {
                    if (this.allies[this.actorOrder[i]].statValues[3] > 0) {
                        this.actorPos = (byte)i;
                        this.currentActor = this.actorOrder[this.actorPos];
                        break;
                    }
                }
            }
            Animation.loadProgress = 90;
            // Loading ends in the command menu with a fresh item list, no round skipping, and the
            // battle music looping (-1).
            this.refreshItems();
            this.skipRound = false;
            this.repeatTurn = false;
            EnemyTable.unload();
            this.actionState = 1;
            Main.midlet.playMusic(GameData.battleMusic, -1, GameConfig.musicVolume);
            Animation.loadProgress = 100;
            if (GameConfig.cacheOff) {
                ImageLoader.clearCache(0);
            }
            System.gc();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Rebuilds itemList from GameData.itemStacks, keeping only rows whose item is marked usable in
     * battle, and pulls itemCursor back inside the list: a cursor of 4 on a list that shrank to 3
     * rows becomes 2. An empty result sets itemList to null and the cursor to 0.
     */
    public final void refreshItems() {
        GameData.refreshItems();
        final Vector vector = new Vector();
        for (int i = 0; GameData.itemStacks != null && i < GameData.itemStacks.length; ++i) {
            final short index;
            if ((index = GameData.indexOfItem(GameData.itemStacks[i][0])) >= 0 && GameData.itemUsableInBattle[index] == 1) {
                vector.addElement(GameData.itemStacks[i]);
            }
        }
        if (vector.size() > 0) {
            this.itemList = new short[vector.size()][];
            vector.copyInto(this.itemList);
        }
        else {
            this.itemList = null;
        }
        if (this.itemList != null) {
            if (this.itemCursor > this.itemList.length - 1) {
                this.itemCursor = (byte)(this.itemList.length - 1);
            }
        }
        else {
            this.itemCursor = 0;
        }
    }
    
    /**
     * Ends the battle: clears every ally's battle-only fields (animation, command, targets,
     * cursors, skills, offsets) and drops the scene's references so they can be collected,
     * including Game.session.battle. With caching off the UI sheets and image cache are released
     * as well.
     */
    public final void dispose() {
        this.battleActive = false;
        for (byte i = 0; this.allies != null && i < this.allies.length; ++i) {
            this.allies[i].battleAnim = null;
            this.allies[i].battleCommand = 0;
            this.allies[i].targets = null;
            this.allies[i].skillCursor = 0;
            this.allies[i].itemCursor = 0;
            this.allies[i].battleSkills = null;
            this.allies[i].offsetX = this.allies[i].offsetY = 0;
        }
        this.allies = null;
        this.enemies = null;
        this.allyPortraits = null;
        Game.session.battle = null;
        EnemyTable.attackScript = null;
        if (GameConfig.cacheOff) {
            GameUi.releaseSheets();
            ImageLoader.clearCache(0);
        }
        System.gc();
        if (GameConfig.moreSleep) {
            try {
                System.gc();
                Thread.sleep(200L);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Called once per frame; it both draws the battle and moves it forward. While an action plays,
     * every other frame advances stepTick, and once it passes maxStep with turnDone true,
     * turnIndex moves on and nextTurn starts the next actor. The rest draws background,
     * combatants, the overlay of the current phase and the floating texts, and recomputes
     * turnDone.
     */
    public final void paint(final Graphics graphics) {
        try {
            if (this.viewMode == 0) {
                if (this.backdrop != null) {
                    this.backdrop.paint(graphics);
                }
            }
            else if (this.battleActive) {
                // Even frames only, so one tick spans two painted frames; with maxStep 20 an
                // action needs at least 21 ticks, 42 frames, plus any wait for texts and blinks.
                if (Game.instance.frameCount % 2 == 0 && this.stepRunning) {
                    if (this.stepTick > this.maxStep && this.turnDone) {
                        this.stepRunning = false;
                        this.stepTick = 0;
                        ++this.turnIndex;
                        this.nextTurn();
                    }
                    else {
                        ++this.stepTick;
                    }
                }
                if (Game.instance.frameCount % 2 == 0) {
                    if (this.bobOffset == 0) {
                        this.bobOffset = 3;
                    }
                    else {
                        this.bobOffset = 0;
                    }
                }
                // A critical hit flashes on the ticks listed in damageFlashFrames; on those frames
                // the flash fill is painted in place of the background.
                if (this.critical) {
                    if (this.damageFlashFrames != null) {
                        boolean onFlashFrame = false;
                        for (byte i = 0; i < this.damageFlashFrames.length; ++i) {
                            if (this.stepTick == this.damageFlashFrames[i]) {
                                onFlashFrame = true;
                            }
                        }
                        if (onFlashFrame) {
                            this.flashingRed = true;
                        }
                        else {
                            this.flashingRed = false;
                        }
                    }
                    else {
                        this.flashingRed = false;
                    }
                    if (this.flashingRed) {
                        graphics.setColor(16711680);
                        graphics.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                    }
                    else {
                        this.drawBackground(graphics);
                    }
                }
                else {
                    this.drawBackground(graphics);
                }
                if (this.actionState == 1) {
                    // The command phase draws a strip at the top for the status line; starting it
                    // at y -20 keeps its upper border off screen.
                    MenuScreen.drawFramedBox(graphics, 0, -20, Game.instance.screenWidth, TextUtil.fontHeight + this.panelPaddingTop + this.panelPaddingBottom + 20, 15713874);
                    MenuScreen.drawBackdrop(graphics, 0, -20, Game.instance.screenWidth, TextUtil.fontHeight + this.panelPaddingTop + this.panelPaddingBottom + 20, true, 2);
                }
                // Enemies act in state 3, so allies are painted first and the moving enemy ends up
                // on top; other states paint enemies first. States 4 and 5 paint both in their own
                // branch below.
                if (this.actionState == 3) {
                    this.drawAllies(graphics);
                    this.drawEnemies(graphics);
                }
                else if (this.actionState != 4 && this.actionState != 5) {
                    this.drawEnemies(graphics);
                    this.drawAllies(graphics);
                }
                // State 6 shows regen or revive numbers; once all have died away the array is
                // nulled, and 15 further counts of blinkCounter, about 30 frames, pass before
                // endRound closes the round.
                if (this.actionState == 6) {
                    this.drawAllyStatus(graphics);
                    this.highlightIndex = 0;
                    boolean allDone = true;
                    if (this.floatTexts != null) {
                        for (byte i = 0; i < this.floatTexts.length; ++i) {
                            if (this.floatTexts[i] != null) {
                                if (this.floatTexts[i].alive) {
                                    this.floatTexts[i].draw(graphics, 33);
                                    allDone = false;
                                }
                                else {
                                    this.floatTexts[i] = null;
                                }
                            }
                        }
                        if (allDone) {
                            this.floatTexts = null;
                        }
                        // The centred label depends on recoveryKind and is only drawn while
                        // numbers are still floating.
                        String s = null;
                        if (this.recoveryKind == 1 || this.recoveryKind == 2) {
                            s = "\u56de\u590d\u4e2d";
                        }
                        else if (this.recoveryKind == 3) {
                            s = "\u795e\u5668\u590d\u6d3b";
                        }
                        if (s != null) {
                            TextUtil.drawOutlinedString(graphics, s, Game.instance.screenWidth / 2, Game.instance.screenHeight / 2 - TextUtil.fontHeight, this.floatTextColorA, this.floatTextColorB, 17);
                        }
                    }
                    else {
                        // Here blinkCounter only paces the pause after the numbers are gone.
                        if (Game.instance.frameCount % 2 == 0) {
                            ++this.blinkCounter;
                        }
                        if (this.blinkCounter >= 15) {
                            this.floatTexts = null;
                            this.blinkCounter = 0;
                            this.recoveryKind = 0;
                            this.endRound();
                        }
                    }
                }
                else if (this.actionState == 1) {
                    // sb gathers the top status line of the command phase; each menu mode appends
                    // its own text.
                    final StringBuffer sb = new StringBuffer();
                    // Command list: highlighted bars for the current ally, a bobbing arrow over
                    // it, and the menu box.
                    if (this.menuMode == 0) {
                        GameUi.drawArrowsIf(graphics, (byte)3, 0, Game.instance.screenHeight, Game.instance.screenWidth, false);
                        this.drawAllyStatus(graphics);
                        this.highlightIndex = this.currentActor;
                        this.drawArrow(graphics, this.allies[this.currentActor].battleX, this.allies[this.currentActor].battleY - this.allies[this.currentActor].height - this.bobOffset);
                        if (MenuScreen.menuList != null) {
                            // The menu is centred horizontally; its height is the fitting row
                            // count, capped at 6, times the font height plus the list's extra
                            // height, and it is centred in the space below the top line when there
                            // is room. A 320-pixel screen with a 16-pixel font gives rows = (320 -
                            // 20 - 40) / 16 = 16, capped to 6.
                            final int menuWidth = 2 * GameUi.barMargin + 6 + GameUi.iconSize + MenuScreen.menuList.itemWidth;
                            final int menuX = (Game.instance.screenWidth - menuWidth) / 2;
                            int menuY = TextUtil.fontHeight + 4;
                            int rows;
                            if ((rows = (Game.instance.screenHeight - menuY - 40) / TextUtil.fontHeight) > 6) {
                                rows = 6;
                            }
                            final int menuHeight = rows * TextUtil.fontHeight + MenuScreen.menuList.extraHeight;
                            final int gap;
                            if ((gap = (Game.instance.screenHeight - menuY - 40 - menuHeight) / 2) > 0) {
                                menuY += gap;
                            }
                            // The frame extends 4 pixels beyond the list on every side.
                            final int frameWidth = menuWidth + 8;
                            final int frameX = menuX - 4;
                            final int frameY = menuY - 4;
                            final int frameHeight = menuHeight + 8;
                            MenuScreen.drawFramedBox(graphics, frameX, frameY, frameWidth, frameHeight, 15713874);
                            MenuScreen.drawBackdrop(graphics, frameX, frameY, frameWidth, frameHeight, true, 2);
                            // Focus and scroll are forced back each frame so the list draws from
                            // its first column, unscrolled.
                            MenuScreen.menuList.focused = true;
                            MenuScreen.menuList.scrollX = 0;
                            MenuScreen.menuList.offset = 0;
                            MenuScreen.drawMenuList(graphics, menuX, menuY, menuWidth, menuHeight, TextUtil.fontHeight);
                        }
                        this.warnColor = 16711680;
                        // The header shows the ally's level while alive and not stunned, and a
                        // fixed label when dead or when stunned.
                        sb.append(this.allies[this.currentActor].name);
                        if (this.allies[this.currentActor].stunTurns <= 0) {
                            if (this.allies[this.currentActor].statValues[3] > 0) {
                                sb.append(" [LV:").append(this.allies[this.currentActor].statValues[0]).append("] \u884c\u52a8\u4e2d");
                            }
                            else {
                                sb.append(" \u6b7b\u4ea1");
                            }
                        }
                        else {
                            sb.append(" \u6682\u505c\u884c\u52a8");
                        }
                    }
                    else if (this.menuMode == 1) {
                        GameUi.drawArrowsIf(graphics, (byte)3, 0, Game.instance.screenHeight, Game.instance.screenWidth, false);
                        this.drawAllyStatus(graphics);
                        this.highlightIndex = this.currentActor;
                        this.warnColor = 16711680;
                        if (this.allies[this.currentActor].statValues[3] > 0) {
                            boolean hasTarget = true;
                            if (this.allies[this.currentActor].targets != null && this.allies[this.currentActor].targets[0] >= 10) {
                                if (this.enemies[this.allies[this.currentActor].targets[0] - 10].owner.stats[0] <= 0) {
                                    hasTarget = false;
                                    for (int i = 0; i < this.enemies.length; ++i) {
                                        if (this.enemies[i].owner.stats[0] > 0) {
                                            this.allies[this.currentActor].targets[0] = (byte)(i + 10);
                                            hasTarget = true;
                                            break;
                                        }
                                    }
                                }
                                // When Rules.showEnemyInfo allows it, the line adds the enemy's
                                // level (stats[9]) and HP (stats[0]).
                                if (hasTarget) {
                                    this.warnColor = 0;
                                    sb.append(this.enemies[this.allies[this.currentActor].targets[0] - 10].name);
                                    if (Rules.showEnemyInfo()) {
                                        sb.append("[LV:").append(this.enemies[this.allies[this.currentActor].targets[0] - 10].owner.stats[9]).append("][HP:").append(this.enemies[this.allies[this.currentActor].targets[0] - 10].owner.stats[0]).append("]");
                                    }
                                    this.drawArrow(graphics, this.enemies[this.allies[this.currentActor].targets[0] - 10].posX, this.enemies[this.allies[this.currentActor].targets[0] - 10].posY - this.enemies[this.allies[this.currentActor].targets[0] - 10].height - this.bobOffset - 5);
                                }
                            }
                        }
                    }
                    else if (this.menuMode == 2 || this.menuMode == 4) {
                        this.drawAllyStatus(graphics);
                        this.highlightIndex = this.currentActor;
                        final short panelWidth = (short)(Game.instance.screenWidth - 30);
                        final short panelX = (short)(Game.instance.screenWidth - panelWidth >> 1);
                        final short panelHeight = (short)(Game.instance.screenHeight - 50 - 30 - 20);
                        MenuScreen.drawFramedBox(graphics, panelX, 50, panelWidth, panelHeight, 15713874);
                        MenuScreen.drawBackdrop(graphics, panelX, 50, panelWidth, panelHeight, true, 2);
                        final int innerX = panelX + 3;
                        GameUi.drawArrows(graphics, (byte)3, innerX, panelHeight + 50 - 3, panelX + panelWidth - 3);
                        // Column titles default to the item screen's pair; the skill screen swaps
                        // in its own.
                        String leftTitle = "\u836f\u54c1";
                        String rightTitle = "\u6570\u91cf";
                        if (this.menuMode == 2) {
                            leftTitle = "\u6280\u80fd";
                            rightTitle = "\u6d88\u8017";
                        }
                        graphics.setColor(16711680);
                        graphics.drawString(leftTitle, panelX + panelWidth / 4, 58, 17);
                        graphics.drawString(rightTitle, panelX + panelWidth - panelWidth / 4, 58, 17);
                        // The list starts one font line below the titles and stops above the arrow
                        // strip drawn along the panel's bottom edge.
                        final short listY = (short)(TextUtil.fontHeight + 58 + 4);
                        final short listX = (short)innerX;
                        final short listWidth = (short)(Game.instance.screenWidth - listX * 2);
                        final short listHeight = (short)(panelHeight + 50 - listY - GameUi.dialogArrows.getHeight() - 3);
                        this.skillPanel.scrollable = true;
                        this.skillPanel.setCellSize(listWidth, TextUtil.fontHeight + 8);
                        this.skillPanel.setBounds(listX, listY, listWidth, listHeight);
                        this.warnColor = 16711680;
                        // The top line shows the selected skill's or item's description, or a
                        // fixed message when the list is empty.
                        if (this.menuMode == 2) {
                            if (this.allies[this.currentActor].battleSkills != null) {
                                this.skillPanel.paint(graphics);
                                sb.append(this.allies[this.currentActor].battleSkills[this.selectedSkill].buildDescription(this.allies[this.currentActor], false));
                            }
                            else {
                                sb.append("\u672a\u5b66\u4e60\u4efb\u4f55\u6280\u80fd");
                            }
                        }
                        else if (this.itemList != null) {
                            this.skillPanel.paint(graphics);
                            final short index;
                            if ((index = GameData.indexOfItem(this.itemList[this.itemCursor][0])) >= 0) {
                                sb.append(GameData.itemDescriptions[index]);
                            }
                        }
                        else {
                            sb.append("\u6ca1\u6709\u4efb\u4f55\u9053\u5177");
                        }
                    }
                    else if (this.menuMode == 3) {
                        GameUi.drawArrowsIf(graphics, (byte)3, 0, Game.instance.screenHeight, Game.instance.screenWidth, false);
                        this.drawAllyStatus(graphics);
                        this.warnColor = 16711680;
                        byte skillId;
                        final short index;
                        if (this.allies[this.currentActor].battleSkills != null && (index = Skill.indexOfId((int)(skillId = this.allies[this.currentActor].battleSkills[this.allies[this.currentActor].skillCursor].skillId))) >= 0) {
                            if (Skill.getTypeInfo((short)skillId)[0] == 1) {
                                this.highlightIndex = this.currentActor;
                                if (this.allies[this.currentActor].statValues[3] > 0) {
                                    if (this.allies[this.currentActor].targets.length == 1) {
                                        if (this.allies[this.currentActor].targets[0] >= 10 && this.enemies[this.allies[this.currentActor].targets[0] - 10].owner.stats[0] <= 0) {
                                            for (int i = 0; i < this.enemies.length; ++i) {
                                                if (this.enemies[i].owner.stats[0] > 0) {
                                                    this.allies[this.currentActor].targets[0] = (byte)(i + 10);
                                                    break;
                                                }
                                            }
                                        }
                                        this.warnColor = 0;
                                        sb.append(this.enemies[this.allies[this.currentActor].targets[0] - 10].name);
                                        if (Rules.showEnemyInfo()) {
                                            sb.append("[LV:").append(this.enemies[this.allies[this.currentActor].targets[0] - 10].owner.stats[9]).append("][HP:").append(this.enemies[this.allies[this.currentActor].targets[0] - 10].owner.stats[0]).append("]");
                                        }
                                    }
                                    else {
                                        sb.append("\u653b\u51fb\u5168\u4f53");
                                    }
                                    for (byte i = 0; i < this.allies[this.currentActor].targets.length; ++i) {
                                        this.drawArrow(graphics, this.enemies[this.allies[this.currentActor].targets[i] - 10].posX, this.enemies[this.allies[this.currentActor].targets[i] - 10].posY - this.enemies[this.allies[this.currentActor].targets[i] - 10].height - this.bobOffset - 5);
                                    }
                                }
                            }
                            else if (Skill.getTypeInfo((short)skillId)[0] == 2) {
                                if (this.allies[this.currentActor].targets.length > 1) {
                                    this.highlightIndex = this.currentActor;
                                }
                                else {
                                    this.highlightIndex = this.allies[this.currentActor].targets[0];
                                }
                                for (byte i = 0; i < this.allies[this.currentActor].targets.length; ++i) {
                                    this.drawArrow(graphics, this.allies[this.allies[this.currentActor].targets[i]].battleX, this.allies[this.allies[this.currentActor].targets[i]].battleY - this.allies[this.allies[this.currentActor].targets[i]].height - this.bobOffset - 5);
                                }
                                sb.append(Skill.skillNames[index]);
                            }
                        }
                    }
                    else if (this.menuMode == 5) {
                        GameUi.drawArrowsIf(graphics, (byte)3, 0, Game.instance.screenHeight, Game.instance.screenWidth, false);
                        this.drawAllyStatus(graphics);
                        this.warnColor = 16711680;
                        if (this.allies[this.currentActor].targets[0] < 10) {
                            if (this.allies[this.currentActor].targets.length > 1) {
                                this.highlightIndex = this.currentActor;
                            }
                            else {
                                this.highlightIndex = this.allies[this.currentActor].targets[0];
                            }
                            for (byte i = 0; i < this.allies[this.currentActor].targets.length; ++i) {
                                this.drawArrow(graphics, this.allies[this.allies[this.currentActor].targets[i]].battleX, this.allies[this.allies[this.currentActor].targets[i]].battleY - this.allies[this.allies[this.currentActor].targets[i]].height - this.bobOffset);
                            }
                            final short index;
                            if ((index = GameData.indexOfItem(this.itemList[this.itemCursor][0])) >= 0) {
                                sb.append(GameData.itemDescriptions[index]);
                            }
                        }
                        else if (this.allies[this.currentActor].targets[0] >= 10) {
                            this.highlightIndex = this.currentActor;
                            if (this.allies[this.currentActor].targets.length == 1) {
                                if (this.enemies[this.allies[this.currentActor].targets[0] - 10].owner.stats[0] <= 0) {
                                    for (int i = 0; i < this.enemies.length; ++i) {
                                        if (this.enemies[i].owner.stats[0] > 0) {
                                            this.allies[this.currentActor].targets[0] = (byte)(i + 10);
                                            break;
                                        }
                                    }
                                }
                                sb.append(this.enemies[this.allies[this.currentActor].targets[0] - 10].name);
                            }
                            for (int i = 0; i < this.allies[this.currentActor].targets.length; ++i) {
                                this.drawArrow(graphics, this.enemies[this.allies[this.currentActor].targets[i] - 10].posX, this.enemies[this.allies[this.currentActor].targets[i] - 10].posY - this.enemies[this.allies[this.currentActor].targets[i] - 10].height - this.bobOffset - 5);
                            }
                        }
                    }
                    // Text wider than the screen minus 24 pixels scrolls inside that width in
                    // warnColor; shorter text is drawn centred at the top.
                    final String string;
                    if ((string = sb.toString()) != null && !string.equals("")) {
                        if (TextUtil.font.stringWidth(string) > Game.instance.screenWidth - 24) {
                            GameUi.drawScrollingText(graphics, string, 12, this.panelPaddingTop, Game.instance.screenWidth - 24, TextUtil.fontHeight, 8, 1, this.warnColor);
                        }
                        else {
                            graphics.setColor(16711680);
                            graphics.drawString(string, 0 + Game.instance.screenWidth / 2, this.panelPaddingTop, 17);
                        }
                    }
                }
                else if (this.actionState == 4 || this.actionState == 5) {
                    this.drawEnemies(graphics);
                    this.drawAllies(graphics);
                    this.drawAllyStatus(graphics);
                    this.highlightIndex = 0;
                    if (this.resultDialog != null) {
                        MenuScreen.fillBackground(graphics, 0, 0, Game.instance.screenWidth, this.resultDialog.height + 16);
                        MenuScreen.drawFrame(graphics, 0, 0, Game.instance.screenWidth, this.resultDialog.height + 16);
                        this.resultDialog.paint(graphics, 2);
                    }
                }
                else if (this.actionState == 2) {
                    this.drawAllyStatus(graphics);
                    this.highlightIndex = this.currentActor;
                    this.drawAllyAction(graphics);
                }
                else if (this.actionState == 3) {
                    this.drawAllyStatus(graphics);
                    this.highlightIndex = 0;
                    this.drawEnemyAction(graphics);
                }
                // Queued side effects are applied once stepTick passes damageFrames[2]. Death
                // blinks only advance after both text lists are done, and turnDone is true only
                // when texts and blinks have all finished.
                if (this.actionState != 4 && this.actionState != 5) {
                    boolean floatDone = true;
                    boolean damageDone = true;
                    boolean deathDone = true;
                    if (this.damageFrames != null) {
                        if (this.stepTick > this.damageFrames[2]) {
                            this.applyPendingEffects();
                        }
                        this.drawStatusLabels(graphics);
                        damageDone = this.drawDamageTexts(graphics);
                        floatDone = this.drawFloatTexts(graphics);
                    }
                    if (floatDone && damageDone) {
                        deathDone = this.updateDeathBlink();
                    }
                    if (floatDone && damageDone && deathDone) {
                        this.turnDone = true;
                    }
                    else {
                        this.turnDone = false;
                    }
                }
                // Centred critical label shown on flash frames.
                if (this.flashingRed && this.actionState != 4 && this.actionState != 5) {
                    TextUtil.drawOutlinedString(graphics, "\u66b4 \u51fb", Game.instance.screenWidth / 2, Game.instance.screenHeight / 2 - TextUtil.fontHeight, this.floatTextColorA, this.floatTextColorB, 17);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Puts the shared command menu back on its first entry, when a menu exists.
     */
    public static void resetMenuCursor() {
        if (MenuScreen.menuList != null) {
            MenuScreen.menuList.cursor = 0;
        }
    }
    
    /**
     * Chooses the script for the enemy turn and reads its step tables, effect animation and damage
     * frames. A plain attack starts from EnemyTable.attackScript; an enemy id listed in row N of
     * atkList in enemyAct.txt uses atkStepN and attackN instead, so an id in the second row uses
     * atkStep2 and attack2. A skill takes effects from the skill's own file and movement from
     * skStepN of skList. Unlisted enemies fall back to the first step table.
     */
    private void prepareEnemyAction() {
        this.effectAnim = null;
        if (GameConfig.cacheOff) {
            ImageLoader.clearCache(0);
        }
        String script = null;
        if (GameConfig.moreSleep) {
            try {
                System.gc();
                Thread.sleep(200L);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (this.scriptText == null) {
            this.scriptText = TextUtil.readText("/bin/enemyAct.txt");
        }
        if (this.actionKind == 0) {
            script = EnemyTable.attackScript;
            if (this.scriptText != null) {
                byte found = -1;
                final short[][] list = TextUtil.getShortTable(this.scriptText, "atkList:", "atkListEnd", "=");
                for (byte i = 0; list != null && i < list.length; ++i) {
                    if (TextUtil.contains(list[i], this.enemies[this.selectedEnemy].id)) {
                        found = i;
                        break;
                    }
                }
                if (found >= 0) {
                    this.attackStepTable = TextUtil.readByteTable(this.scriptText, "atkStep" + (found + 1) + ":", "atkStep" + (found + 1) + "End", "=");
                    script = TextUtil.extractSection(this.scriptText, "attack" + (found + 1) + ":", "attack" + (found + 1) + "End");
                }
                else {
                    this.attackStepTable = TextUtil.readByteTable(this.scriptText, "atkStep1:", "atkStep1End", "=");
                }
            }
        }
        else if (this.actionKind == 1) {
            final short skill;
            if ((skill = Skill.indexOfId((int)this.enemySkillId)) >= 0) {
                // Skill scripts live in /bin/sk<number>.txt, inside a skill<number>: ...
                // skill<number>End section.
                final String skillText = TextUtil.readText("/bin/sk" + Skill.scriptNumbers[skill] + ".txt");
                script = TextUtil.extractSection(skillText, "skill" + Skill.scriptNumbers[skill] + ":", "skill" + Skill.scriptNumbers[skill] + "End");
            }
            if (this.scriptText != null) {
                byte found = -1;
                final short[][] list = TextUtil.getShortTable(this.scriptText, "skList:", "skListEnd", "=");
                for (byte i = 0; list != null && i < list.length; ++i) {
                    if (TextUtil.contains(list[i], this.enemies[this.selectedEnemy].id)) {
                        found = i;
                        break;
                    }
                }
                if (found >= 0) {
                    this.attackStepTable = TextUtil.readByteTable(this.scriptText, "skStep" + (found + 1) + ":", "skStep" + (found + 1) + "End", "=");
                }
                else {
                    this.attackStepTable = TextUtil.readByteTable(this.scriptText, "skStep1:", "skStep1End", "=");
                }
            }
        }
        final String effectPath;
        // An effect is only created for ".av" paths; plain attacks are never mirrored, skills are
        // mirrored when their triggerKinds entry is 2.
        if ((effectPath = TextUtil.getString(script, "actEffect")) != null && effectPath.toLowerCase().endsWith(".av")) {
            this.effectAnim = new Animation();
            if (this.actionKind != 0) {
                final short skill;
                if (this.actionKind == 1 && (skill = Skill.indexOfId((int)this.enemySkillId)) >= 0) {
                    if (Skill.triggerKinds[skill] == 2) {
                        this.effectAnim.flipped = true;
                    }
                    else {
                        this.effectAnim.flipped = false;
                    }
                }
            }
            else {
                this.effectAnim.flipped = false;
            }
            // A bare file name is looked up under /skill/ with frames in /skill/pics; a path keeps
            // its own folder.
            if (effectPath != null && effectPath.indexOf("/") < 0) {
                this.effectAnim.load("/skill/" + effectPath, "/skill/pics", 0);
            }
            else {
                final String folder = effectPath.substring(0, effectPath.lastIndexOf(47) + 1);
                this.effectAnim.load(effectPath, folder + "pics", 0);
            }
            // The effect starts at the attacked ally, 8 pixels above its base.
            this.effectAnim.posX = this.allies[this.selectedAlly].battleX;
            this.effectAnim.posY = (short)(this.allies[this.selectedAlly].battleY - 8);
        }
        // maxStep is the death-check tick plus 6, so an action whose damageFrames[3] is 14 lasts
        // 20 ticks.
        this.effectStepTable = TextUtil.readByteTable(script, "effectStep:", "effectStepEnd", "=");
        this.damageFrames = TextUtil.readBytes(script, "moveBloodDisappear");
        if (this.damageFrames != null) {
            this.maxStep = (byte)(this.damageFrames[3] + 6);
        }
    }
    
    /**
     * Gives every dead ally a chance from Rules.reviveChance to return with full HP and MP; a roll
     * from 0 to 99 at or below the chance succeeds, so a chance of 30 succeeds on 31 of the 100
     * values. Negative HP is first set to 0. Returns whether anyone came back.
     */
    private boolean tryRevive() {
        boolean revived = false;
        for (byte i = 0; i < this.allies.length; ++i) {
            if (this.allies[i].statValues[3] <= 0) {
                this.allies[i].statValues[3] = 0;
                final short chance;
                if ((chance = Rules.reviveChance(this.allies[i].id)) > 0 && Math.abs(Game.random.nextInt()) % 100 <= chance) {
                    this.allies[i].statValues[3] = this.allies[i].computeMaxHp();
                    this.allies[i].statValues[5] = this.allies[i].computeMaxMp();
                    revived = true;
                }
            }
        }
        return revived;
    }
    
    /**
     * Starts whatever comes next in the round: party wipe handling, an ally action, an enemy
     * action, or end-of-round regen once turnIndex has passed the last entry. Dead or stunned
     * actors go to skipTurn, which moves on by calling back in. Per-turn flags and the HP and MP
     * baselines for floating numbers are reset first.
     */
    public final void nextTurn() {
        Game.session.battlePending = false;
        this.critical = false;
        this.flashingRed = false;
        this.turnDone = false;
        this.menuMode = 0;
        this.selectedSkill = 0;
        this.pendingDamage = null;
        this.damageLabels = null;
        // Party wipe: a revive shows state 6; a battle that may be lost ends in defeat; otherwise
        // a confirmation is shown through Game.session.showConfirm and the phase returns to the
        // command menu.
        int allyHp = 0;
        for (byte i = 0; i < this.allies.length; ++i) {
            allyHp += this.allies[i].statValues[3];
        }
        if (allyHp <= 0) {
            if (this.tryRevive()) {
                this.recoveryKind = 3;
                this.actionState = 6;
                return;
            }
            if (Game.session.encounter.loseAllowed) {
                this.showDefeat();
                return;
            }
            Game.session.showConfirm(ItemShop.itemTable[0][0], "\u60a8\u5df2\u7cbe\u75b2\u529b\u7aed\uff0c\u65e0\u529b\u518d\u6218\uff0c\u662f\u5426\u5feb\u901f\u6062\u590d\u5230\u6700\u4f73\u72b6\u6001\uff0c\u91cd\u632f\u96c4\u98ce\uff0c\u7ee7\u7eed\u594b\u6218\uff1f\uff08\u9644\u90011000\u94f6\u4e24\uff09", 2, (byte)2, (byte)1);
            this.skipRound = false;
            this.actionState = 1;
            this.menuMode = 0;
            return;
        }
        int enemyHp = 0;
        // Enemy HP is summed across the group; only a total of 0 counts as won.
        for (byte i = 0; i < this.enemies.length; ++i) {
            enemyHp += this.enemies[i].owner.stats[0];
        }
        // With all enemies at 0 HP nothing is started; drawAllies runs the victory sequence once
        // turnDone is true.
        if (enemyHp <= 0) {
            return;
        }
        this.hitApplied = false;
        this.deathApplied = false;
        this.enemySkillId = 0;
        // Baselines for showDamageTexts, taken before anything changes this turn; dodged flags are
        // cleared at the same time.
        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].hpBefore = this.enemies[i].owner.stats[0];
            this.enemies[i].mpBefore = this.enemies[i].owner.stats[2];
        }
        for (int i = 0; i < this.allies.length; ++i) {
            this.allies[i].hpBefore = this.allies[i].statValues[3];
            this.allies[i].mpBefore = this.allies[i].statValues[5];
            this.allies[i].dodged = false;
        }
        if (this.turnIndex < this.turnOrder.length) {
            this.stepTick = 0;
            // Codes below 10 are allies.
            if (this.turnOrder[this.turnIndex][0] < 10) {
                this.currentActor = (byte)this.turnOrder[this.turnIndex][0];
                if (this.allies[this.currentActor].statValues[3] <= 0) {
                    this.skipTurn();
                    return;
                }
                // A stunned ally loses its turn; endRound counts the stun down.
                if (this.allies[this.currentActor].stunTurns > 0) {
                    this.skipTurn();
                    return;
                }
                // During a skipped round every ally's command is forced to a plain attack on code
                // 10, the first enemy.
                if (this.repeatTurn) {
                    this.allies[this.currentActor].battleCommand = 0;
                    this.allies[this.currentActor].targets = new byte[] { 10 };
                }
                // An ally with no targets and a command other than 3 falls back to the same plain
                // attack.
                if (this.allies[this.currentActor].targets == null && this.allies[this.currentActor].battleCommand != 3) {
                    this.allies[this.currentActor].battleCommand = 0;
                    this.allies[this.currentActor].targets = new byte[] { 10 };
                }
                // Command 3 is set by updateAllyPose on a living ally still carrying the dead
                // marker -1; such an ally passes its turn.
                if (this.allies[this.currentActor].battleCommand != 3) {
                    // A plain attack has exactly one enemy target: extra targets collapse to code
                    // 10 and an ally code is replaced by 10.
                    if (this.allies[this.currentActor].battleCommand == 0) {
                        if (this.allies[this.currentActor].targets.length > 1) {
                            this.allies[this.currentActor].targets = new byte[] { 10 };
                        }
                        if (this.allies[this.currentActor].targets.length == 1 && this.allies[this.currentActor].targets[0] < 10) {
                            this.allies[this.currentActor].targets[0] = 10;
                        }
                    }
                    // A single dead enemy target is reassigned; the loop keeps overwriting, so the
                    // last living enemy wins. With enemy 0 dead and enemies 1 and 2 alive the
                    // target becomes 12.
                    if (this.allies[this.currentActor].targets.length == 1 && this.allies[this.currentActor].targets[0] >= 10 && this.enemies[this.allies[this.currentActor].targets[0] - 10].owner.stats[0] <= 0) {
                        for (byte i = 0; i < this.enemyCount; ++i) {
                            if (this.enemies[i].owner.stats[0] > 0) {
                                this.allies[this.currentActor].targets[0] = (byte)(i + 10);
                            }
                        }
                    }
                    // Enemy target lists are filtered down to living enemies; TextUtil.append
                    // builds the new array, which stays null when every target is dead.
                    if (this.allies[this.currentActor].targets.length > 0 && this.allies[this.currentActor].targets[0] >= 10) {
                        byte[] living = null;
                        for (byte i = 0; i < this.allies[this.currentActor].targets.length; ++i) {
                            if (this.enemies[this.allies[this.currentActor].targets[i] - 10].owner.stats[0] > 0) {
                                living = TextUtil.append(living, this.allies[this.currentActor].targets[i]);
                            }
                        }
                        this.allies[this.currentActor].targets = living;
                    }
                    boolean canAct = true;
                    // A skill costing more MP than the ally has shows a message and the turn is
                    // skipped; the cost itself is paid at the hit frame in drawAllyAction.
                    if (this.allies[this.currentActor].battleCommand == 1) {
                        final Skill skill = this.allies[this.currentActor].battleSkills[this.allies[this.currentActor].skillCursor];
                        final int cost = Skill.calcMpCost(this.allies[this.currentActor], (short)skill.skillId, skill.level, (byte)1);
                        if (this.allies[this.currentActor].statValues[5] < cost) {
                            Game.instance.showMessage("\u4f7f\u7528\u6280\u80fd\u5931\u8d25\uff0c\u7075\u529b\u4e0d\u591f", true);
                            canAct = false;
                        }
                    }
                    if (canAct) {
                        this.effectAnim = null;
                        if (GameConfig.cacheOff) {
                            ImageLoader.clearCache(0);
                        }
                        String script = null;
                        if (GameConfig.moreSleep) {
                            try {
                                System.gc();
                                Thread.sleep(200L);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Script by command: 0 the ally's attackScript, 1 the skill's file, 2 the
                        // shared item script.
                        if (this.allies[this.currentActor].battleCommand == 0) {
                            script = this.allies[this.currentActor].attackScript;
                        }
                        else if (this.allies[this.currentActor].battleCommand == 1) {
                            final short skill;
                            if ((skill = Skill.indexOfId((int)(short)this.allies[this.currentActor].battleSkills[this.allies[this.currentActor].skillCursor].skillId)) >= 0) {
                                final String skillText = TextUtil.readText("/bin/sk" + Skill.scriptNumbers[skill] + ".txt");
                                script = TextUtil.extractSection(skillText, "skill" + Skill.scriptNumbers[skill] + ":", "skill" + Skill.scriptNumbers[skill] + "End");
                            }
                        }
                        else if (this.allies[this.currentActor].battleCommand == 2) {
                            script = GameData.itemActScript;
                        }
                        final String effectPath;
                        // Skill effects are mirrored unless their triggerKinds entry is 1.
                        if ((effectPath = TextUtil.getString(script, "actEffect")) != null && effectPath.toLowerCase().endsWith(".av")) {
                            this.effectAnim = new Animation();
                            final short skill;
                            if (this.allies[this.currentActor].battleCommand == 1 && (skill = Skill.indexOfId((int)(short)this.allies[this.currentActor].battleSkills[this.allies[this.currentActor].skillCursor].skillId)) >= 0) {
                                if (Skill.triggerKinds[skill] == 1) {
                                    this.effectAnim.flipped = false;
                                }
                                else {
                                    this.effectAnim.flipped = true;
                                }
                            }
                            if (effectPath != null && effectPath.indexOf("/") < 0) {
                                this.effectAnim.load("/skill/" + effectPath, "/skill/pics", 0);
                            }
                            else {
                                final String folder = effectPath.substring(0, effectPath.lastIndexOf(47) + 1);
                                this.effectAnim.load(effectPath, folder + "pics", 0);
                            }
                        }
                        // Step tables, flash ticks and damage frames come from the script; maxStep
                        // again follows damageFrames[3] + 6.
                        if (script != null) {
                            this.actStepTable = TextUtil.readByteTable(script, "actStep:", "actStepEnd", "=");
                            this.effectStepTable = TextUtil.readByteTable(script, "effectStep:", "effectStepEnd", "=");
                            this.damageFlashFrames = TextUtil.readBytes(script, "damageFlash");
                            this.damageFrames = TextUtil.readBytes(script, "moveBloodDisappear");
                            if (this.damageFrames != null) {
                                this.maxStep = (byte)(this.damageFrames[3] + 6);
                            }
                        }
                        // State 2 starts the ally action with stepTick at 0.
                        this.actionState = 2;
                        if (this.allies[this.currentActor].statValues[3] <= 0) {
                            this.skipTurn();
                            return;
                        }
                        this.stepTick = 0;
                        this.stepRunning = true;
                    }
                    else {
                        this.skipTurn();
                    }
                    return;
                }
                this.skipTurn();
                return;
            }
            // Enemy turn: a code from 10 up maps to enemy index code - 10.
            this.selectedEnemy = (byte)(this.turnOrder[this.turnIndex][0] - 10);
            if (this.enemies[this.selectedEnemy].owner.stats[0] <= 0) {
                this.skipTurn();
                return;
            }
            if (this.enemies[this.selectedEnemy].stunTurns > 0) {
                this.skipTurn();
                return;
            }
            // The attacked ally is random; a dead pick moves to the first living ally.
            this.selectedAlly = 0;
            this.selectedAlly = (byte)(Math.abs(Game.random.nextInt()) % this.allies.length);
            if (this.allies[this.selectedAlly].statValues[3] <= 0) {
                for (byte i = 0; i < this.allies.length; ++i) {
                    if (this.allies[i].statValues[3] > 0) {
                        this.selectedAlly = i;
                        break;
                    }
                }
            }
            // A random skill row is tried; a roll from 0 to 99 at or below the row's chance [1]
            // picks its skill, which is used only if the enemy's MP covers its cost at level
            // min(level / 10, 6), so a level 37 enemy casts at level 3. Anything else becomes a
            // plain attack.
            if (this.enemies[this.selectedEnemy].owner.skills != null) {
                final byte pick = (byte)(Math.abs(Game.random.nextInt()) % this.enemies[this.selectedEnemy].owner.skills.length);
                if ((byte)(Math.abs(Game.random.nextInt()) % 100) <= this.enemies[this.selectedEnemy].owner.skills[pick][1]) {
                    this.enemySkillId = (byte)this.enemies[this.selectedEnemy].owner.skills[pick][0];
                    if (this.enemies[this.selectedEnemy].owner.stats[2] >= Skill.calcMpCost(this.enemies[this.selectedEnemy], this.enemySkillId, (byte)Math.min(this.enemies[this.selectedEnemy].owner.stats[9] / 10, 6), (byte)2)) {
                        this.actionKind = 1;
                    }
                    else {
                        this.actionKind = 0;
                    }
                }
                else {
                    this.actionKind = 0;
                }
            }
            else {
                this.actionKind = 0;
            }
            this.prepareEnemyAction();
            this.actionState = 3;
            if (this.enemies[this.selectedEnemy].owner.stats[0] <= 0) {
                this.skipTurn();
                return;
            }
            this.stepTick = 0;
            this.stepRunning = true;
        }
        else {
            // End of round: each living ally regains Rules.hpRegen and Rules.mpRegen percent of
            // its maximum. A 5 percent rate on 840 max HP heals 42 and floats "+42"; the MP number
            // sits 15 pixels higher when HP also changed.
            boolean recovered = false;
            for (byte i = 0; i < this.allies.length; ++i) {
                if (this.allies[i].statValues[3] > 0) {
                    final int hpGain = Rules.hpRegen(this.allies[i].id) * this.allies[i].computeMaxHp() / 100;
                    final int mpGain = Rules.mpRegen(this.allies[i].id) * this.allies[i].computeMaxMp() / 100;
                    if (hpGain > 0) {
                        this.recoveryKind = 1;
                        recovered = true;
                        healHp(this.allies[i], hpGain);
                        this.floatTexts = this.addFloatText(this.floatTexts, "+" + hpGain, this.allies[i].battleX, this.allies[i].battleY - this.allies[i].height, this.floatTextColorA, this.floatTextColorB);
                    }
                    if (mpGain > 0) {
                        this.recoveryKind = 2;
                        recovered = true;
                        healMp(this.allies[i], mpGain);
                        this.floatTexts = this.addFloatText(this.floatTexts, "+" + mpGain, this.allies[i].battleX, this.allies[i].battleY - this.allies[i].height - ((hpGain != 0) ? 15 : 0), this.mpColorA, this.mpColorB);
                    }
                }
            }
            // Dead allies get another revive roll at round end.
            if (this.tryRevive()) {
                this.recoveryKind = 3;
                recovered = true;
            }
            // Any regen or revive plays out in state 6, which calls endRound when done; otherwise
            // the round ends now.
            if (recovered) {
                this.actionState = 6;
                return;
            }
            this.endRound();
        }
    }
    
    /**
     * Moves past the current turnOrder entry and starts the next; since nextTurn may call this
     * again, a run of skipped actors recurses once per entry, at most turnOrder.length deep.
     */
    private void skipTurn() {
        ++this.turnIndex;
        this.stepTick = 0;
        this.nextTurn();
    }
    
    /**
     * Draws the background at the top-left and a second copy, passed transform 2, starting at x
     * equal to the image width, so an image narrower than the screen covers twice its width; then
     * the decor, whose animations loop and advance every other frame.
     */
    private void drawBackground(final Graphics graphics) {
        if (this.backgroundImage != null) {
            graphics.drawImage(this.backgroundImage, 0, 0, 20);
            GameUi.drawImageRegion(graphics, this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), 2, this.backgroundImage.getWidth(), 0, 20);
        }
        else {
            // Without an image the screen is filled with a flat colour.
            graphics.setColor(12902299);
            graphics.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
        }
        if (this.backgroundAnims != null) {
            for (byte i = 0; i < this.backgroundAnims.length; ++i) {
                if (this.backgroundAnims[i] != null) {
                    this.backgroundAnims[i].draw(graphics);
                    if (Game.instance.frameCount % 2 == 0) {
                        this.backgroundAnims[i].nextFrame(true);
                    }
                }
            }
        }
        else if (this.backgroundImages != null) {
            for (byte i = 0; i < this.backgroundImages.length; ++i) {
                if (this.backgroundImages[i] != null) {
                    graphics.drawImage(this.backgroundImages[i], Game.session.battleDecorPos[i][0], Game.session.battleDecorPos[i][1], 20);
                }
            }
        }
    }
    
    /**
     * Draws the status row along the bottom in three fixed slots whatever the party size:
     * slotWidth = (screenWidth - 18) / 3, slot i starting at 3 + i * (slotWidth + 6). On a
     * 240-pixel screen that is 74 pixels wide at x 3, 83 and 163. Each slot has the portrait or
     * name 45 pixels above the bottom, an HP bar 12 pixels above the bottom and an MP bar at the
     * bottom; only the highlighted ally gets mode 1, which adds numbers.
     */
    private void drawAllyStatus(final Graphics graphics) {
        final int top = Game.instance.screenHeight - 45;
        final int slotWidth = (Game.instance.screenWidth - 6 - 12) / 3;
        for (byte i = 0; i < this.allies.length; ++i) {
            if (this.allyPortraits != null && this.allyPortraits[i] != null) {
                graphics.drawImage(this.allyPortraits[i], 3 + (slotWidth + 6) * i + slotWidth / 2, top, 17);
            }
            else {
                TextUtil.drawOutlinedString(graphics, this.allies[i].name, 3 + (slotWidth + 6) * i + slotWidth / 2, top, 16771409, 2171169, 17);
            }
            if (i == this.highlightIndex) {
                drawBar(graphics, this.allies[i], slotWidth, 3 + (slotWidth + 6) * i, Game.instance.screenHeight - 12, GameUi.sheetW12, GameUi.sheetW12, GameUi.w12FrameWidth, GameUi.w12FrameHeight, 1, 1, false);
                drawBar(graphics, this.allies[i], slotWidth, 3 + (slotWidth + 6) * i, Game.instance.screenHeight, GameUi.sheetW11, GameUi.sheetW11, GameUi.w11FrameWidth, GameUi.w11FrameHeight, 2, 1, false);
            }
            else {
                drawBar(graphics, this.allies[i], slotWidth, 3 + (slotWidth + 6) * i, Game.instance.screenHeight - 12, GameUi.sheetW12, GameUi.sheetW12, GameUi.w12FrameWidth, GameUi.w12FrameHeight, 1, 2, false);
                drawBar(graphics, this.allies[i], slotWidth, 3 + (slotWidth + 6) * i, Game.instance.screenHeight, GameUi.sheetW11, GameUi.sheetW11, GameUi.w11FrameWidth, GameUi.w11FrameHeight, 2, 2, false);
            }
        }
    }
    
    /**
     * Draws the allies and drives their poses. Once every enemy is at 0 HP and the turn's texts
     * are done it runs the victory sequence instead: living allies play the attack action, dead
     * ones the dead action, and when all have reached their last frame the breakthrough offer or
     * showVictory runs once. Otherwise each ally is drawn in allyDrawOrder and posed for the
     * current phase.
     */
    private void drawAllies(final Graphics graphics) {
        if (!this.battleActive) {
            return;
        }
        int enemyHp = 0;
        // HP is only summed when turnDone is true, and the check below needs turnDone as well.
        for (byte i = 0; this.turnDone && i < this.enemies.length; ++i) {
            enemyHp += this.enemies[i].owner.stats[0];
        }
        if (enemyHp <= 0 && this.turnDone) {
            boolean posesFinished = true;
            for (byte i = 0; this.allyDrawOrder != null && i < this.allyDrawOrder.length; ++i) {
                if (this.allies[this.allyDrawOrder[i]] != null && this.allies[this.allyDrawOrder[i]].battleAnim != null) {
                    this.allies[this.allyDrawOrder[i]].draw(graphics);
                    if (this.allies[this.allyDrawOrder[i]].statValues[3] > 0) {
                        this.allies[this.allyDrawOrder[i]].battleAnim.setAction(MapActor.MODE_ATTACK);
                    }
                    else {
                        this.allies[this.allyDrawOrder[i]].battleAnim.setAction(MapActor.MODE_DEAD);
                    }
                    // The frame advances without the loop flag, so each pose stops on its last
                    // frame, which the check below waits for.
                    if (Game.instance.frameCount % 2 == 0) {
                        this.allies[this.allyDrawOrder[i]].battleAnim.nextFrame(false);
                    }
                    if (GameConfig.debug) {
                        this.allies[this.allyDrawOrder[i]].drawHitBoxes(graphics);
                    }
                    if (this.allies[this.allyDrawOrder[i]].battleAnim.getFrame() < this.allies[this.allyDrawOrder[i]].battleAnim.frameCount() - 1) {
                        posesFinished = false;
                    }
                }
            }
            // posesFinished holds the reward step back until every pose has ended, and rewardShown
            // keeps it to one run.
            if (posesFinished && !this.rewardShown) {
                this.rewardShown = true;
                final StringBuffer sb = new StringBuffer();
                boolean atPeak = false;
                // In unscripted fights, any ally whose level reaches
                // ItemShop.upgradeCosts[changeCount], while changeCount is below maxChangeLevel,
                // triggers a breakthrough offer instead of victory; the offer text depends on
                // changeCount from 0 to 3.
                if (!Game.session.encounter.scripted) {
                    for (byte i = 0; i < this.allies.length; ++i) {
                        if (ItemShop.changeCount < ItemShop.maxChangeLevel && this.allies[i].statValues[0] >= ItemShop.upgradeCosts[ItemShop.changeCount]) {
                            sb.append(this.allies[i].name + " ");
                            atPeak = true;
                        }
                    }
                }
                if (atPeak) {
                    final short realmLevel = ItemShop.upgradeCosts[ItemShop.changeCount];
                    if (ItemShop.changeCount == 0) {
                        sb.append("\u5df2\u8fbe\u201c\u7ec3\u4f53\u9876\u5cf0\u201d\uff0c\u8eab\u4f53\u65e0\u6cd5\u5bb9\u7eb3\u66f4\u591a\u7075\u6c14\uff0c\u662f\u5426\u4f7f\u7528\u7075\u77f3\u7ec3\u4f53\uff0c\u7a81\u7834\u5230\u201c\u7ec3\u6c14\u5883\u754c\u201d\uff0c\u6210\u4e3a\u7ec3\u6c14\u58eb\uff1f");
                    }
                    else if (ItemShop.changeCount == 1) {
                        sb.append("\u5df2\u8fbe\u201c\u7ec3\u6c14\u9876\u5cf0\u201d\uff0c\u8eab\u4f53\u65e0\u6cd5\u5bb9\u7eb3\u66f4\u591a\u7075\u6c14\uff0c\u662f\u5426\u4f7f\u7528\u7075\u77f3\u7ec3\u4f53\uff0c\u7a81\u7834\u5230\u201c\u7b51\u57fa\u5883\u754c\u201d\uff0c\u6210\u4e3a\u5148\u5929\u9ad8\u624b\uff1f");
                    }
                    else if (ItemShop.changeCount == 2) {
                        sb.append("\u5df2\u8fbe\u201c\u7b51\u57fa\u9876\u5cf0\u201d\uff0c\u8eab\u4f53\u65e0\u6cd5\u5bb9\u7eb3\u66f4\u591a\u7075\u6c14\uff0c\u662f\u5426\u4f7f\u7528\u7075\u77f3\u7ec3\u4f53\uff0c\u7a81\u7834\u5230\u201c\u91d1\u4e39\u5883\u754c\u201d\uff0c\u6210\u4e3a\u91d1\u4e39\u5b97\u5e08\uff1f");
                    }
                    else if (ItemShop.changeCount == 3) {
                        sb.append("\u5df2\u8fbe\u201c\u91d1\u4e39\u9876\u5cf0\u201d\uff0c\u8eab\u4f53\u65e0\u6cd5\u5bb9\u7eb3\u66f4\u591a\u7075\u6c14\uff0c\u662f\u5426\u4f7f\u7528\u7075\u77f3\u7ec3\u4f53\uff0c\u7a81\u7834\u5230\u201c\u5143\u795e\u5883\u754c\u201d\uff0c\u6210\u4e3a\u5927\u4fee\u58eb\uff1f");
                    }
                    // The bonus text adds twice the realm level to the first two stat maxima and
                    // the level itself to the next two: a realm level of 30 shows +60, +60, +30
                    // and +30.
                    sb.append("\uff08\u9644\u8d60\u8d85\u503c\u5c5e\u6027\uff08" + MapActor.statNames[0] + "\u6700\u5927\u503c+" + (realmLevel << 1) + "\uff0c" + MapActor.statNames[1] + "\u6700\u5927\u503c+" + (realmLevel << 1) + "\uff0c" + MapActor.statNames[2] + "+" + realmLevel + "\uff0c" + MapActor.statNames[3] + "+" + realmLevel + "\uff09");
                    Game.session.showConfirm(ItemShop.itemTable[18][0], sb.toString(), realmLevel, (byte)2, (byte)3);
                    this.skipRound = false;
                    this.menuMode = 0;
                    return;
                }
                this.showVictory();
            }
            return;
        }
        // Normal drawing: the current ally in state 2 follows actStepTable. Rows with action 0, 1
        // or 2 only return it to its resting pose; other actions set action and frame and offset
        // the ally by a percentage of the distance to its first target plus pixels. With the ally
        // at x 60, the enemy centre at 180, 80 percent and -10, offsetX is 120 * 80 / 100 - 10 =
        // 86.
        for (byte i = 0; this.allyDrawOrder != null && i < this.allyDrawOrder.length; ++i) {
            this.allies[this.allyDrawOrder[i]].draw(graphics);
            if (this.actionState == 2 && this.allyDrawOrder[i] == this.currentActor) {
                for (byte j = 0; this.actStepTable != null && j < this.actStepTable.length; ++j) {
                    if (this.actStepTable[j][0] == this.stepTick) {
                        final byte action = this.actStepTable[j][1];
                        final byte frame = this.actStepTable[j][2];
                        final byte xPercent = this.actStepTable[j][3];
                        final byte xOffset = this.actStepTable[j][4];
                        final byte yPercent = this.actStepTable[j][5];
                        final byte yOffset = this.actStepTable[j][6];
                        if (action != 0 && action != 1 && action != 2) {
                            short fromX;
                            short fromY;
                            int toX;
                            short toY;
                            // Ally targets are aimed at their base point; enemy targets at the
                            // horizontal centre of the enemy.
                            if (this.allies[this.currentActor].targets[0] < 10) {
                                fromX = this.allies[this.currentActor].battleX;
                                fromY = this.allies[this.currentActor].battleY;
                                toX = this.allies[this.allies[this.currentActor].targets[0]].battleX;
                                toY = this.allies[this.allies[this.currentActor].targets[0]].battleY;
                            }
                            else {
                                fromX = this.allies[this.currentActor].battleX;
                                fromY = this.allies[this.currentActor].battleY;
                                toX = this.enemies[this.allies[this.currentActor].targets[0] - 10].posX + this.enemies[this.allies[this.currentActor].targets[0] - 10].width / 2;
                                toY = this.enemies[this.allies[this.currentActor].targets[0] - 10].posY;
                            }
                            if (this.allies[this.allyDrawOrder[i]].battleAnim != null) {
                                this.allies[this.allyDrawOrder[i]].battleAnim.setAction(action);
                                this.allies[this.allyDrawOrder[i]].battleAnim.setFrame(frame);
                                this.allies[this.allyDrawOrder[i]].offsetX = (short)((toX - fromX) * xPercent / 100 + xOffset);
                                this.allies[this.allyDrawOrder[i]].offsetY = (short)((toY - fromY) * yPercent / 100 + yOffset);
                            }
                        }
                        else {
                            this.updateAllyPose(this.allyDrawOrder[i]);
                        }
                    }
                }
                // Without a table, or after its last tick, the ally goes back to its own spot and
                // resting pose.
                if (this.actStepTable == null) {
                    this.updateAllyPose(this.allyDrawOrder[i]);
                }
                else if (this.stepTick > this.actStepTable[this.actStepTable.length - 1][0]) {
                    this.allies[this.allyDrawOrder[i]].offsetX = 0;
                    this.allies[this.allyDrawOrder[i]].offsetY = 0;
                    this.updateAllyPose(this.allyDrawOrder[i]);
                }
            }
            else if (this.actionState == 3) {
                if (this.actionKind == 0) {
                    if (i == this.selectedAlly) {
                        if (this.stepTick == this.damageFrames[0]) {
                            this.allies[i].battleAnim.setAction(MapActor.MODE_HURT);
                        }
                        else if (this.stepTick >= this.damageFrames[2]) {
                            this.updateAllyPose(i);
                        }
                    }
                }
                else if (this.actionKind == 1) {
                    if (this.stepTick == this.damageFrames[0]) {
                        final short skill;
                        if (this.enemySkillId > 0 && (skill = Skill.indexOfId((int)this.enemySkillId)) >= 0) {
                            if (Skill.targetModes[skill] == 1) {
                                if (i == this.selectedAlly && this.allies[i].statValues[3] > 0) {
                                    this.allies[i].battleAnim.setAction(MapActor.MODE_HURT);
                                }
                            }
                            else if (this.allies[i].statValues[3] > 0) {
                                this.allies[i].battleAnim.setAction(MapActor.MODE_HURT);
                            }
                        }
                    }
                    else if (this.stepTick >= this.damageFrames[2]) {
                        this.updateAllyPose(i);
                    }
                }
            }
            else {
                this.updateAllyPose(this.allyDrawOrder[i]);
            }
            if (GameConfig.debug) {
                this.allies[this.allyDrawOrder[i]].drawHitBoxes(graphics);
            }
        }
    }
    
    /**
     * Sets an ally's resting pose from its HP: the move action at or below half of max HP, idle
     * above it, dead at 0; with 500 max HP, 250 HP already uses the move action. Size is refreshed
     * from frame rectangle 0 of the new action. Living poses loop every other frame; the dead pose
     * does not, and the ally is marked with command -1 and no targets, which becomes command 3
     * once it is alive again.
     */
    private void updateAllyPose(final int n) {
        if (this.allies[n] != null && this.allies[n].battleAnim != null) {
            if (this.allies[n].statValues[3] > 0) {
                if (this.allies[n].statValues[3] <= this.allies[n].computeMaxHp() / 2) {
                    this.allies[n].battleAnim.setAction(MapActor.MODE_MOVE);
                    final short[] bounds;
                    if ((bounds = this.allies[n].battleAnim.getFrameRect(0, 1)) != null) {
                        this.allies[n].width = bounds[2];
                        this.allies[n].height = bounds[3];
                    }
                }
                else {
                    this.allies[n].battleAnim.setAction(MapActor.MODE_IDLE);
                    final short[] bounds;
                    if ((bounds = this.allies[n].battleAnim.getFrameRect(0, 1)) != null) {
                        this.allies[n].width = bounds[2];
                        this.allies[n].height = bounds[3];
                    }
                }
                if (this.allies[n].battleCommand == -1) {
                    this.allies[n].battleCommand = 3;
                }
                if (Game.instance.frameCount % 2 == 0) {
                    this.allies[n].battleAnim.nextFrame(true);
                }
            }
            else {
                this.allies[n].battleAnim.setAction(MapActor.MODE_DEAD);
                final short[] bounds;
                if ((bounds = this.allies[n].battleAnim.getFrameRect(0, 1)) != null) {
                    this.allies[n].width = bounds[2];
                    this.allies[n].height = bounds[3];
                }
                this.allies[n].battleCommand = -1;
                this.allies[n].targets = null;
                if (Game.instance.frameCount % 2 == 0) {
                    this.allies[n].battleAnim.nextFrame(false);
                }
            }
        }
    }
    
    /**
     * Plays the current ally's action: moves its effect along the path to the target, shakes hit
     * enemies, applies the hit once at damageFrames[1], and starts death blinks at
     * damageFrames[3]. Group skills and multi-target items send the effect to the screen centre
     * instead of one target.
     */
    private void drawAllyAction(final Graphics graphics) {
        if (this.battleActive && this.allies[this.currentActor].statValues[3] > 0) {
            final short fromX = this.allies[this.currentActor].battleX;
            final short fromY = this.allies[this.currentActor].battleY;
            // Target codes below 10 mean an ally target.
            if (this.allies[this.currentActor].targets[0] < 10) {
                short toX = this.allies[this.allies[this.currentActor].targets[0]].battleX;
                short toY = this.allies[this.allies[this.currentActor].targets[0]].battleY;
                if (this.allies[this.currentActor].battleCommand == 1) {
                    if (this.allies[this.currentActor].battleSkills[this.allies[this.currentActor].skillCursor].targetMode == 2) {
                        toX = (short)(Game.instance.screenWidth >> 1);
                        toY = (short)(Game.instance.screenHeight >> 1);
                    }
                }
                else if (this.allies[this.currentActor].targets.length > 1) {
                    toX = (short)(Game.instance.screenWidth >> 1);
                    toY = (short)(Game.instance.screenHeight >> 1);
                }
                if (this.actionState != 1) {
                    this.drawEffect(graphics, fromX, fromY, toX, toY);
                }
            }
            else {
                // Between damageFrames[0] and [1] each targeted enemy alternates between -7 and 0
                // pixels, starting at -7.
                if (this.damageFrames != null && this.stepTick >= this.damageFrames[0] && this.stepTick <= this.damageFrames[1]) {
                    int shake = 0;
                    if ((this.stepTick - this.damageFrames[0]) % 2 == 0) {
                        shake = -7;
                    }
                    for (byte i = 0; i < this.allies[this.currentActor].targets.length; ++i) {
                        this.enemies[this.allies[this.currentActor].targets[i] - 10].offsetX = (short)shake;
                    }
                }
                short toX = this.enemies[this.allies[this.currentActor].targets[0] - 10].posX;
                short toY = this.enemies[this.allies[this.currentActor].targets[0] - 10].posY;
                if (this.allies[this.currentActor].battleCommand == 1) {
                    if (this.allies[this.currentActor].battleSkills[this.allies[this.currentActor].skillCursor].targetMode == 2) {
                        toX = (short)(Game.instance.screenWidth >> 1);
                        toY = (short)(Game.instance.screenHeight >> 1);
                    }
                }
                else if (this.allies[this.currentActor].battleCommand == 2 && this.allies[this.currentActor].targets.length > 1) {
                    toX = (short)(Game.instance.screenWidth >> 1);
                    toY = (short)(Game.instance.screenHeight >> 1);
                }
                if (this.actionState != 1) {
                    this.drawEffect(graphics, fromX, fromY, toX, toY);
                }
            }
            // The hit lands on the first painted frame of tick damageFrames[1]; hitApplied keeps
            // the second frame of that tick from applying it again.
            if (this.damageFrames != null && this.stepTick == this.damageFrames[1] && !this.hitApplied) {
                // Critical chance is computeBattleCritical / 10, capped at 60, against a roll from
                // 0 to 99: a value of 250 gives 25, which succeeds on 26 of 100 rolls.
                final byte critRate;
                if ((critRate = ratePercent(this.allies[this.currentActor].computeBattleCritical())) > 0 && Math.abs(Game.random.nextInt()) % 100 <= critRate) {
                    this.critical = true;
                }
                // Plain attack: attack times configLevel, reduced by the enemy's defense plus
                // defBonus plus 0 to 9. Attack 200, defense 600 and a variance of 5 give 200 *
                // 3000 / 3605 = 166. A result of 0 or less falls back to half the ally's level
                // plus 1; a critical at 100 percent doubles it; HP stops at 0.
                if (this.allies[this.currentActor].battleCommand == 0) {
                    final int variance = Math.abs(Game.random.nextInt()) % 10;
                    final int attack = this.allies[this.currentActor].computeBattleAttack();
                    int damage;
                    if ((damage = reduceByDefense(attack * ItemShop.configLevel, this.enemies[this.allies[this.currentActor].targets[0] - 10].owner.stats[5] + this.enemies[this.allies[this.currentActor].targets[0] - 10].defBonus + variance)) <= 0) {
                        damage = this.allies[this.currentActor].statValues[0] / 2 + 1;
                    }
                    if (this.critical) {
                        damage += damage * this.critDamagePercent / 100;
                    }
                    int remaining;
                    if ((remaining = this.enemies[this.allies[this.currentActor].targets[0] - 10].owner.stats[0] - damage) < 0) {
                        remaining = 0;
                    }
                    this.enemies[this.allies[this.currentActor].targets[0] - 10].owner.stats[0] = remaining;
                }
                else if (this.allies[this.currentActor].battleCommand == 1) {
                    // Skill: MP is paid now. The cooldown is set one above its length because
                    // endRound counts it down once at the end of this same round, so a 2-round
                    // cooldown has 2 left afterward.
                    final Skill skill = this.allies[this.currentActor].battleSkills[this.allies[this.currentActor].skillCursor];
                    final short index;
                    if ((index = Skill.indexOfId((int)skill.skillId)) >= 0) {
                        final int cost = Skill.calcMpCost(this.allies[this.currentActor], (short)skill.skillId, skill.level, (byte)1);
                        this.allies[this.currentActor].statValues[5] -= cost;
                        if (skill.cooldownRounds > 0) {
                            skill.cooldownLeft = (byte)(skill.cooldownRounds + 1);
                        }
                        // Offensive skill (type info [0] = 1): single-target skills hit the first
                        // target, others every enemy, each with the same fallback and critical
                        // rules as a plain attack. A target that survives may also suffer the
                        // skill's side effect, queued through applySideEffect.
                        if (Skill.getTypeInfo((short)skill.skillId)[0] == 1) {
                            final int power = Skill.calcPower(this.allies[this.currentActor], (short)skill.skillId, skill.level, (byte)1) * ItemShop.configLevel;
                            if (Skill.targetModes[index] == 1) {
                                final int defense = this.enemies[this.allies[this.currentActor].targets[0] - 10].owner.stats[5] + this.enemies[this.allies[this.currentActor].targets[0] - 10].defBonus;
                                int damage;
                                if ((damage = reduceByDefense(power, defense)) <= 0) {
                                    damage = this.allies[this.currentActor].statValues[0] / 2 + 1;
                                }
                                if (this.critical) {
                                    damage += damage * this.critDamagePercent / 100;
                                }
                                this.enemies[this.allies[this.currentActor].targets[0] - 10].owner.stats[0] -= damage;
                                // A target killed by the hit is pinned at 0 and gets no side
                                // effect.
                                if (this.enemies[this.allies[this.currentActor].targets[0] - 10].owner.stats[0] <= 0) {
                                    this.enemies[this.allies[this.currentActor].targets[0] - 10].owner.stats[0] = 0;
                                }
                                else if (Skill.effectIds[index] > 0 && (byte)(Math.abs(Game.random.nextInt()) % 100) <= effectChance(Skill.effectIds[index], skill.level)) {
                                    this.applySideEffect(Skill.effectIds[index], skill.level, power, damage, defense, (byte)1, (byte)(this.allies[this.currentActor].targets[0] - 10));
                                }
                            }
                            else {
                                // Group version: every enemy, living or not, takes the damage and
                                // is pinned at 0.
                                for (byte i = 0; this.enemies != null && i < this.enemies.length; ++i) {
                                    final int defense = this.enemies[i].owner.stats[5] + this.enemies[i].defBonus;
                                    int damage;
                                    if ((damage = reduceByDefense(power, defense)) <= 0) {
                                        damage = this.allies[this.currentActor].statValues[0] / 2 + 1;
                                    }
                                    if (this.critical) {
                                        damage += damage * this.critDamagePercent / 100;
                                    }
                                    this.enemies[i].owner.stats[0] -= damage;
                                    if (this.enemies[i].owner.stats[0] <= 0) {
                                        this.enemies[i].owner.stats[0] = 0;
                                    }
                                    else if ((byte)(Math.abs(Game.random.nextInt()) % 100) <= effectChance(Skill.effectIds[index], skill.level)) {
                                        this.applySideEffect(Skill.effectIds[index], skill.level, power, damage, defense, (byte)1, i);
                                    }
                                }
                            }
                        }
                        else if (Skill.getTypeInfo((short)skill.skillId)[0] == 2) {
                            int amount = Skill.calcBonus(this.allies[this.currentActor], (short)skill.skillId, skill.level) * ItemShop.configLevel;
                            if (this.critical) {
                                amount += amount * this.critDamagePercent / 100;
                            }
                            final byte turns = Skill.calcDuration((short)skill.skillId, skill.level);
                            // Single target: the first target code is used directly as an ally
                            // index.
                            if (Skill.targetModes[index] == 1) {
                                if (Skill.getTypeInfo((short)skill.skillId)[1] == 1) {
                                    int hp;
                                    if ((hp = this.allies[this.allies[this.currentActor].targets[0]].statValues[3]) > 0) {
                                        hp += amount;
                                    }
                                    final int maxHp = this.allies[this.allies[this.currentActor].targets[0]].computeMaxHp();
                                    if (hp > maxHp) {
                                        hp = maxHp;
                                    }
                                    this.allies[this.allies[this.currentActor].targets[0]].statValues[3] = hp;
                                }
                                else if (Skill.getTypeInfo((short)skill.skillId)[1] == 2) {
                                    int mp;
                                    if ((mp = this.allies[this.allies[this.currentActor].targets[0]].statValues[5]) > 0) {
                                        mp += amount;
                                    }
                                    final int maxMp = this.allies[this.allies[this.currentActor].targets[0]].computeMaxMp();
                                    if (mp > maxMp) {
                                        mp = maxMp;
                                    }
                                    this.allies[this.allies[this.currentActor].targets[0]].statValues[5] = mp;
                                }
                                else if (Skill.getTypeInfo((short)skill.skillId)[1] == 3) {
                                    if (this.allies[this.allies[this.currentActor].targets[0]].statValues[3] > 0) {
                                        this.allies[this.allies[this.currentActor].targets[0]].atkBonus = (short)amount;
                                        this.allies[this.allies[this.currentActor].targets[0]].atkBonusTurns = turns;
                                    }
                                }
                                else if (Skill.getTypeInfo((short)skill.skillId)[1] == 4 && this.allies[this.allies[this.currentActor].targets[0]].statValues[3] > 0) {
                                    this.allies[this.allies[this.currentActor].targets[0]].defBonus = (short)amount;
                                    this.allies[this.allies[this.currentActor].targets[0]].defBonusTurns = turns;
                                }
                            }
                            else if (Skill.getTypeInfo((short)skill.skillId)[1] == 1) {
                                // Group version: every ally, under the same rules.
                                for (byte i = 0; this.allies != null && i < this.allies.length; ++i) {
                                    int hp;
                                    if ((hp = this.allies[i].statValues[3]) > 0) {
                                        hp += amount;
                                    }
                                    final int maxHp = this.allies[i].computeMaxHp();
                                    if (hp > maxHp) {
                                        hp = maxHp;
                                    }
                                    this.allies[i].statValues[3] = hp;
                                }
                            }
                            else if (Skill.getTypeInfo((short)skill.skillId)[1] == 2) {
                                for (byte i = 0; this.allies != null && i < this.allies.length; ++i) {
                                    int mp;
                                    if ((mp = this.allies[i].statValues[5]) > 0) {
                                        mp += amount;
                                    }
                                    final int maxMp = this.allies[i].computeMaxMp();
                                    if (mp > maxMp) {
                                        mp = maxMp;
                                    }
                                    this.allies[i].statValues[5] = mp;
                                }
                            }
                            else if (Skill.getTypeInfo((short)skill.skillId)[1] == 3) {
                                for (byte i = 0; this.allies != null && i < this.allies.length; ++i) {
                                    if (this.allies[i].statValues[3] > 0) {
                                        this.allies[i].atkBonus = (short)amount;
                                        this.allies[i].atkBonusTurns = turns;
                                    }
                                }
                            }
                            else if (Skill.getTypeInfo((short)skill.skillId)[1] == 4) {
                                for (byte i = 0; this.allies != null && i < this.allies.length; ++i) {
                                    if (this.allies[i].statValues[3] > 0) {
                                        this.allies[i].defBonus = (short)amount;
                                        this.allies[i].defBonusTurns = turns;
                                    }
                                }
                            }
                        }
                    }
                }
                else if (this.allies[this.currentActor].battleCommand == 2 && this.itemList != null && this.allies[this.currentActor].itemCursor < this.itemList.length && this.itemList[this.allies[this.currentActor].itemCursor][1] > 0) {
                    if (this.allies[this.currentActor].targets[0] < 10) {
                        final MapActor[] targets;
                        if ((targets = this.getTargets(1)) != null) {
                            GameData.useItem(targets, this.itemList[this.allies[this.currentActor].itemCursor][0], true);
                        }
                    }
                    else {
                        final MapActor[] targets;
                        if ((targets = this.getTargets(2)) != null) {
                            GameData.useItem(targets, this.itemList[this.allies[this.currentActor].itemCursor][0], true);
                        }
                    }
                }
                // Floating numbers are built from the HP and MP changes since nextTurn's
                // baselines.
                this.showDamageTexts(1);
                this.hitApplied = true;
            }
            // Death check: an enemy that lost HP this turn and is now at 0 starts a 10-frame
            // blink, advances task progress and adds its level to counter 8. Enemies dead before
            // the turn fail the hpBefore test and are not counted again.
            if (this.damageFrames != null && this.stepTick == this.damageFrames[3] && !this.deathApplied) {
                if (this.deathTimers == null) {
                    this.deathTimers = new byte[this.enemies.length];
                }
                for (byte i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i].owner.stats[0] < this.enemies[i].hpBefore && this.enemies[i].owner.stats[0] <= 0) {
                        this.deathTimers[i] = 10;
                        Task.recordProgress(this.enemies[i].id);
                        GameData.addCounter(8, this.enemies[i].owner.stats[9]);
                    }
                }
                this.deathApplied = true;
            }
        }
    }
    
    /**
     * Draws each queued side effect's name beside its target: right of an enemy's centre when an
     * ally acts, anchored top-right against an ally otherwise (anchor 24). The shared blinkCounter
     * counts every other frame for each drawn label; reaching 15 clears that entry's kind, which
     * hides the label.
     */
    private void drawStatusLabels(final Graphics graphics) {
        if (this.pendingDamage != null) {
            for (byte i = 0; i < this.pendingDamage.length; ++i) {
                if (this.pendingDamage[i] != null && this.pendingDamage[i][0] != 0) {
                    graphics.setColor(16711680);
                    if (this.actionState == 2) {
                        final short labelX = (short)(this.enemies[i].posX + this.enemies[i].width / 2 + 4);
                        final short labelY = (short)(this.enemies[i].posY - this.enemies[i].height);
                        graphics.drawString(this.damageLabels[i], labelX, labelY, 20);
                    }
                    else {
                        final short labelX = (short)(this.allies[i].battleX - this.allies[i].width / 2 - 4);
                        final short labelY = (short)(this.allies[i].battleY - this.allies[i].height);
                        graphics.drawString(this.damageLabels[i], labelX, labelY, 24);
                    }
                    if (Game.instance.frameCount % 2 == 0) {
                        ++this.blinkCounter;
                    }
                    if (this.blinkCounter >= 15) {
                        this.pendingDamage[i][0] = 0;
                        this.blinkCounter = 0;
                    }
                }
            }
        }
    }
    
    /**
     * Applies the queued side effects once per queue. Every row exists because the queue is
     * allocated as int[n][3], so the loop handles each row in turn and leaves pendingClear true
     * after the last, which makes later calls do nothing until applySideEffect queues again.
     * Kinds: 1 damage, 2 HP drain, 3 MP drain, 4 HP and MP drain, 5 attack reduction, 6 self-cost
     * with extra damage, 7 instant kill, 8 stun.
     */
    private void applyPendingEffects() {
        if (this.pendingDamage != null && !this.pendingClear) {
            for (byte i = 0; i < this.pendingDamage.length; ++i) {
                if (this.pendingClear) {
                    this.pendingClear = false;
                }
                if (this.pendingDamage[i] != null && !this.pendingClear) {
                    final short actorX = (short)(this.allies[this.currentActor].battleX - this.allies[this.currentActor].width / 2 + 10);
                    final short actorY = (short)(this.allies[this.currentActor].battleY - this.allies[this.currentActor].height);
                    // Ally acting: rows are enemies, and drains feed the current ally.
                    if (this.actionState == 2) {
                        final short targetX = (short)(this.enemies[i].posX + this.enemies[i].width / 2 + 4);
                        final short targetY = (short)(this.enemies[i].posY - this.enemies[i].height);
                        // clampAdd leaves a dead target at 0 and keeps HP within 0 and the
                        // maximum.
                        if (this.pendingDamage[i][0] == 1) {
                            if (this.enemies[i].owner.stats[0] > 0) {
                                this.enemies[i].owner.stats[0] = clampAdd(this.enemies[i].owner.stats[0], this.enemies[i].owner.stats[1], -this.pendingDamage[i][1]);
                                if (this.pendingDamage[i][1] > 0) {
                                    this.damageTexts = this.addFloatText(this.damageTexts, "-" + String.valueOf(this.pendingDamage[i][1]), targetX, targetY, this.floatTextColorA, this.floatTextColorB);
                                }
                            }
                        }
                        else if (this.pendingDamage[i][0] == 2) {
                            healHp(this.allies[this.currentActor], this.pendingDamage[i][1]);
                            if (this.enemies[i].owner.stats[0] > 0) {
                                this.enemies[i].owner.stats[0] = clampAdd(this.enemies[i].owner.stats[0], this.enemies[i].owner.stats[1], -this.pendingDamage[i][1]);
                            }
                            if (this.pendingDamage[i][1] > 0) {
                                this.damageTexts = this.addFloatText(this.damageTexts, "+" + String.valueOf(this.pendingDamage[i][1]), actorX, actorY, this.floatTextColorA, this.floatTextColorB);
                                this.damageTexts = this.addFloatText(this.damageTexts, "-" + String.valueOf(this.pendingDamage[i][1]), targetX, targetY, this.floatTextColorA, this.floatTextColorB);
                            }
                        }
                        else if (this.pendingDamage[i][0] == 3) {
                            healMp(this.allies[this.currentActor], this.pendingDamage[i][1]);
                            if (this.enemies[i].owner.stats[0] > 0) {
                                this.enemies[i].owner.stats[0] = clampAdd(this.enemies[i].owner.stats[0], this.enemies[i].owner.stats[1], -this.pendingDamage[i][1]);
                            }
                            if (this.pendingDamage[i][1] > 0) {
                                this.damageTexts = this.addFloatText(this.damageTexts, "+" + String.valueOf(this.pendingDamage[i][1]), actorX, actorY, this.floatTextColorA, this.floatTextColorB);
                                this.damageTexts = this.addFloatText(this.damageTexts, "-" + String.valueOf(this.pendingDamage[i][1]), targetX, targetY, this.floatTextColorA, this.floatTextColorB);
                            }
                        }
                        else if (this.pendingDamage[i][0] == 4) {
                            healHp(this.allies[this.currentActor], this.pendingDamage[i][1]);
                            healMp(this.allies[this.currentActor], this.pendingDamage[i][1]);
                            if (this.enemies[i].owner.stats[0] > 0) {
                                this.enemies[i].owner.stats[0] = clampAdd(this.enemies[i].owner.stats[0], this.enemies[i].owner.stats[1], -this.pendingDamage[i][1]);
                                this.enemies[i].owner.stats[2] = clampAdd(this.enemies[i].owner.stats[2], this.enemies[i].owner.stats[3], -this.pendingDamage[i][1]);
                            }
                            if (this.pendingDamage[i][1] > 0) {
                                this.damageTexts = this.addFloatText(this.damageTexts, "+" + String.valueOf(this.pendingDamage[i][1]), actorX, actorY, this.floatTextColorA, this.floatTextColorB);
                                this.damageTexts = this.addFloatText(this.damageTexts, "+" + String.valueOf(this.pendingDamage[i][1]), actorX - 20, actorY + 15, this.mpColorA, this.mpColorB);
                                this.damageTexts = this.addFloatText(this.damageTexts, "-" + String.valueOf(this.pendingDamage[i][1]), targetX, targetY, this.floatTextColorA, this.floatTextColorB);
                                this.damageTexts = this.addFloatText(this.damageTexts, "-" + String.valueOf(this.pendingDamage[i][1]), targetX - 20, targetY + 15, this.mpColorA, this.mpColorB);
                            }
                        }
                        else if (this.pendingDamage[i][0] == 5) {
                            // Kind 5 sets the debuff length and lowers atkBonus by the queued
                            // reduction.
                            if (this.enemies[i].owner.stats[0] > 0) {
                                this.enemies[i].atkBonusTurns = (byte)this.pendingDamage[i][1];
                                this.enemies[i].atkBonus -= (short)this.pendingDamage[i][2];
                            }
                        }
                        else if (this.pendingDamage[i][0] == 6) {
                            // Kind 6 costs the ally [1] HP and deals [2] to the enemy.
                            if (this.enemies[i].owner.stats[0] > 0) {
                                this.allies[this.currentActor].statValues[3] = clampAdd(this.allies[this.currentActor].statValues[3], this.allies[this.currentActor].computeMaxHp(), -this.pendingDamage[i][1]);
                                this.enemies[i].owner.stats[0] = clampAdd(this.enemies[i].owner.stats[0], this.enemies[i].owner.stats[1], -this.pendingDamage[i][2]);
                                if (this.pendingDamage[i][1] > 0) {
                                    this.damageTexts = this.addFloatText(this.damageTexts, "-" + String.valueOf(this.pendingDamage[i][1]), actorX, actorY, this.floatTextColorA, this.floatTextColorB);
                                }
                                if (this.pendingDamage[i][2] > 0) {
                                    this.damageTexts = this.addFloatText(this.damageTexts, "-" + String.valueOf(this.pendingDamage[i][2]), targetX, targetY, this.floatTextColorA, this.floatTextColorB);
                                }
                            }
                        }
                        else if (this.pendingDamage[i][0] == 7) {
                            // Kind 7 shows the enemy's whole remaining HP as damage and sets it to
                            // 0.
                            if (this.enemies[i].owner.stats[0] > 0) {
                                this.damageTexts = this.addFloatText(this.damageTexts, "-" + String.valueOf(this.enemies[i].owner.stats[0]), targetX, targetY, this.floatTextColorA, this.floatTextColorB);
                                this.enemies[i].owner.stats[0] = 0;
                            }
                        }
                        else if (this.pendingDamage[i][0] == 8 && this.enemies[i].owner.stats[0] > 0) {
                            this.enemies[i].stunTurns = (byte)this.pendingDamage[i][1];
                        }
                    }
                    else {
                        // Enemy acting: rows are allies, and drains feed the acting enemy.
                        final short enemyX = (short)(this.enemies[this.selectedEnemy].posX + this.enemies[this.selectedEnemy].width - 10);
                        final short enemyY = (short)(this.enemies[this.selectedEnemy].posY - this.enemies[this.selectedEnemy].height - 10);
                        final short allyX = (short)(this.allies[i].battleX - this.allies[i].width / 2 - 30);
                        final short allyY = (short)(this.allies[i].battleY - this.allies[i].height);
                        if (this.pendingDamage[i][0] == 1) {
                            if (this.allies[i].statValues[3] > 0) {
                                this.allies[i].statValues[3] = clampAdd(this.allies[i].statValues[3], this.allies[i].computeMaxHp(), -this.pendingDamage[i][1]);
                                this.damageTexts = this.addFloatText(this.damageTexts, "-" + String.valueOf(this.pendingDamage[i][1]), allyX, allyY, this.floatTextColorA, this.floatTextColorB);
                            }
                        }
                        else if (this.pendingDamage[i][0] == 2) {
                            if (this.allies[i].statValues[3] > 0) {
                                this.allies[i].statValues[3] = clampAdd(this.allies[i].statValues[3], this.allies[i].computeMaxHp(), -this.pendingDamage[i][1]);
                            }
                            // The enemy's gain goes through clampAdd, so an enemy at 0 HP gains
                            // nothing.
                            this.enemies[this.selectedEnemy].owner.stats[0] = clampAdd(this.enemies[this.selectedEnemy].owner.stats[0], this.enemies[this.selectedEnemy].owner.stats[1], this.pendingDamage[i][1]);
                            if (this.pendingDamage[i][1] > 0) {
                                this.damageTexts = this.addFloatText(this.damageTexts, "-" + String.valueOf(this.pendingDamage[i][1]), allyX, allyY, this.floatTextColorA, this.floatTextColorB);
                                this.damageTexts = this.addFloatText(this.damageTexts, "+" + String.valueOf(this.pendingDamage[i][1]), enemyX, enemyY, this.floatTextColorA, this.floatTextColorB);
                            }
                        }
                        else if (this.pendingDamage[i][0] == 3) {
                            if (this.allies[i].statValues[3] > 0) {
                                this.allies[i].statValues[3] = clampAdd(this.allies[i].statValues[3], this.allies[i].computeMaxHp(), -this.pendingDamage[i][1]);
                            }
                            this.enemies[this.selectedEnemy].owner.stats[2] = clampAdd(this.enemies[this.selectedEnemy].owner.stats[2], this.enemies[this.selectedEnemy].owner.stats[3], this.pendingDamage[i][1]);
                            if (this.pendingDamage[i][1] > 0) {
                                this.damageTexts = this.addFloatText(this.damageTexts, "-" + String.valueOf(this.pendingDamage[i][1]), allyX, allyY, this.floatTextColorA, this.floatTextColorB);
                                this.damageTexts = this.addFloatText(this.damageTexts, "+" + String.valueOf(this.pendingDamage[i][1]), enemyX, enemyY, this.mpColorA, this.mpColorB);
                            }
                        }
                        else if (this.pendingDamage[i][0] == 4) {
                            if (this.allies[i].statValues[3] > 0) {
                                this.allies[i].statValues[3] = clampAdd(this.allies[i].statValues[3], this.allies[i].computeMaxHp(), -this.pendingDamage[i][1]);
                                this.allies[i].statValues[5] = clampAdd(this.allies[i].statValues[5], this.allies[i].computeMaxMp(), -this.pendingDamage[i][1]);
                            }
                            this.enemies[this.selectedEnemy].owner.stats[0] = clampAdd(this.enemies[this.selectedEnemy].owner.stats[0], this.enemies[this.selectedEnemy].owner.stats[1], this.pendingDamage[i][1]);
                            this.enemies[this.selectedEnemy].owner.stats[2] = clampAdd(this.enemies[this.selectedEnemy].owner.stats[2], this.enemies[this.selectedEnemy].owner.stats[3], this.pendingDamage[i][1]);
                            if (this.pendingDamage[i][1] > 0) {
                                this.damageTexts = this.addFloatText(this.damageTexts, "-" + String.valueOf(this.pendingDamage[i][1]), allyX, allyY - TextUtil.fontHeight, this.floatTextColorA, this.floatTextColorB);
                                this.damageTexts = this.addFloatText(this.damageTexts, "-" + String.valueOf(this.pendingDamage[i][1]), allyX, allyY, this.mpColorA, this.mpColorB);
                                this.damageTexts = this.addFloatText(this.damageTexts, "+" + String.valueOf(this.pendingDamage[i][1]), enemyX, enemyY - TextUtil.fontHeight, this.floatTextColorA, this.floatTextColorB);
                                this.damageTexts = this.addFloatText(this.damageTexts, "+" + String.valueOf(this.pendingDamage[i][1]), enemyX, enemyY, this.mpColorA, this.mpColorB);
                            }
                        }
                        else if (this.pendingDamage[i][0] == 5) {
                            if (this.allies[i].statValues[3] > 0) {
                                this.allies[i].atkBonusTurns = (byte)this.pendingDamage[i][1];
                                this.allies[i].atkBonus -= this.pendingDamage[i][2];
                            }
                        }
                        else if (this.pendingDamage[i][0] == 6) {
                            if (this.allies[i].statValues[3] > 0) {
                                this.enemies[this.selectedEnemy].owner.stats[0] = clampAdd(this.enemies[this.selectedEnemy].owner.stats[0], this.enemies[this.selectedEnemy].owner.stats[1], -this.pendingDamage[i][1]);
                                this.allies[i].statValues[3] = clampAdd(this.allies[i].statValues[3], this.allies[i].computeMaxHp(), -this.pendingDamage[i][2]);
                                if (this.pendingDamage[i][1] > 0) {
                                    this.damageTexts = this.addFloatText(this.damageTexts, "-" + String.valueOf(this.pendingDamage[i][1]), enemyX, enemyY, this.floatTextColorA, this.floatTextColorB);
                                }
                                if (this.pendingDamage[i][2] > 0) {
                                    this.damageTexts = this.addFloatText(this.damageTexts, "-" + String.valueOf(this.pendingDamage[i][2]), allyX, allyY, this.floatTextColorA, this.floatTextColorB);
                                }
                            }
                        }
                        else if (this.pendingDamage[i][0] == 7) {
                            if (this.allies[i].statValues[3] > 0) {
                                this.damageTexts = this.addFloatText(this.damageTexts, "-" + String.valueOf(this.allies[i].statValues[3]), allyX, allyY, this.floatTextColorA, this.floatTextColorB);
                                this.allies[i].statValues[3] = 0;
                            }
                        }
                        else if (this.pendingDamage[i][0] == 8 && this.allies[i].statValues[3] > 0) {
                            this.allies[i].stunTurns = (byte)this.pendingDamage[i][1];
                        }
                    }
                    // Marks this row handled; the next iteration turns the flag off again before
                    // looking at its own row.
                    this.pendingClear = true;
                }
            }
        }
    }
    
    /**
     * Draws effectAnim only on ticks that have a row in effectStepTable, at the row's percentage
     * of the way from (fromX, fromY) to (toX, toY) plus pixel offsets. From (60, 200) to (180,
     * 100) at 50 percent with no offsets places it at (120, 150). A tick covers two frames, so
     * each row is drawn twice.
     */
    private void drawEffect(final Graphics graphics, final int fromX, final int fromY, final int toX, final int toY) {
        if (this.effectAnim == null) {
            return;
        }
        for (short i = 0; this.effectStepTable != null && i < this.effectStepTable.length; ++i) {
            if (this.effectStepTable[i][0] == this.stepTick) {
                final byte frame = this.effectStepTable[i][1];
                final byte xPercent = this.effectStepTable[i][2];
                final byte xOffset = this.effectStepTable[i][3];
                final byte yPercent = this.effectStepTable[i][4];
                final byte yOffset = this.effectStepTable[i][5];
                this.effectAnim.setFrame(frame);
                this.effectAnim.posX = (short)(fromX + (toX - fromX) * xPercent / 100 + xOffset);
                this.effectAnim.posY = (short)(fromY + (toY - fromY) * yPercent / 100 + yOffset);
                this.effectAnim.draw(graphics);
            }
        }
    }
    
    /**
     * Turns HP and MP changes since the nextTurn baselines into floating numbers. Side 1, after an
     * ally's action, shows enemy losses, ally HP gains or losses and ally MP gains; side 2, after
     * an enemy's action, shows enemy gains and, for each ally, either the label used for a dodge
     * or its HP and MP changes. Negative values carry their own minus sign; gains get "+". MP
     * numbers sit 15 pixels higher when HP also changed.
     */
    private void showDamageTexts(final int side) {
        if (side == 1) {
            for (byte i = 0; i < this.enemies.length; ++i) {
                final int hpChange;
                if ((hpChange = this.enemies[i].owner.stats[0] - this.enemies[i].hpBefore) < 0) {
                    this.floatTexts = this.addFloatText(this.floatTexts, String.valueOf(hpChange), this.enemies[i].posX, this.enemies[i].posY - this.enemies[i].height - 10, this.floatTextColorA, this.floatTextColorB);
                }
                final int mpChange;
                if ((mpChange = this.enemies[i].owner.stats[2] - this.enemies[i].mpBefore) < 0) {
                    this.floatTexts = this.addFloatText(this.floatTexts, String.valueOf(mpChange), this.enemies[i].posX, this.enemies[i].posY - this.enemies[i].height - 10 - ((hpChange != 0) ? 15 : 0), this.mpColorA, this.mpColorB);
                }
            }
            for (byte i = 0; i < this.allies.length; ++i) {
                final int hpChange;
                if ((hpChange = this.allies[i].statValues[3] - this.allies[i].hpBefore) > 0) {
                    this.floatTexts = this.addFloatText(this.floatTexts, "+" + hpChange, this.allies[i].battleX, this.allies[i].battleY - this.allies[i].height, this.floatTextColorA, this.floatTextColorB);
                }
                else if (hpChange < 0) {
                    this.floatTexts = this.addFloatText(this.floatTexts, String.valueOf(hpChange), this.allies[i].battleX, this.allies[i].battleY - this.allies[i].height, this.floatTextColorA, this.floatTextColorB);
                }
                final int mpChange;
                if ((mpChange = this.allies[i].statValues[5] - this.allies[i].mpBefore) > 0) {
                    this.floatTexts = this.addFloatText(this.floatTexts, "+" + mpChange, this.allies[i].battleX, this.allies[i].battleY - this.allies[i].height - ((hpChange != 0) ? 15 : 0), this.mpColorA, this.mpColorB);
                }
            }
        }
        if (side == 2) {
            for (byte i = 0; i < this.enemies.length; ++i) {
                final int hpChange;
                if ((hpChange = this.enemies[i].owner.stats[0] - this.enemies[i].hpBefore) > 0) {
                    this.floatTexts = this.addFloatText(this.floatTexts, "+" + hpChange, this.enemies[i].posX, this.enemies[i].posY - this.enemies[i].height - 10, this.floatTextColorA, this.floatTextColorB);
                }
                final int mpChange;
                if ((mpChange = this.enemies[i].owner.stats[2] - this.enemies[i].mpBefore) > 0) {
                    this.floatTexts = this.addFloatText(this.floatTexts, "+" + mpChange, this.enemies[i].posX, this.enemies[i].posY - this.enemies[i].height - 10 - ((hpChange != 0) ? 15 : 0), this.mpColorA, this.mpColorB);
                }
            }
            for (byte i = 0; i < this.allies.length; ++i) {
                if (this.allies[i].dodged && this.allies[i].statValues[3] > 0) {
                    this.floatTexts = this.addFloatText(this.floatTexts, "\u95ea\u907f", this.allies[i].battleX, this.allies[i].battleY - this.allies[i].height, this.floatTextColorA, this.floatTextColorB);
                }
                else {
                    final int hpChange;
                    if ((hpChange = this.allies[i].statValues[3] - this.allies[i].hpBefore) > 0) {
                        this.floatTexts = this.addFloatText(this.floatTexts, "+" + hpChange, this.allies[i].battleX, this.allies[i].battleY - this.allies[i].height, this.floatTextColorA, this.floatTextColorB);
                    }
                    else if (hpChange < 0) {
                        this.floatTexts = this.addFloatText(this.floatTexts, String.valueOf(hpChange), this.allies[i].battleX, this.allies[i].battleY - this.allies[i].height, this.floatTextColorA, this.floatTextColorB);
                    }
                    final int mpChange;
                    if ((mpChange = this.allies[i].statValues[5] - this.allies[i].mpBefore) > 0) {
                        this.floatTexts = this.addFloatText(this.floatTexts, "+" + mpChange, this.allies[i].battleX, this.allies[i].battleY - this.allies[i].height - ((hpChange != 0) ? 15 : 0), this.mpColorA, this.mpColorB);
                    }
                    else if (mpChange < 0) {
                        this.floatTexts = this.addFloatText(this.floatTexts, String.valueOf(mpChange), this.allies[i].battleX, this.allies[i].battleY - this.allies[i].height - ((hpChange != 0) ? 15 : 0), this.mpColorA, this.mpColorB);
                    }
                }
            }
        }
    }
    
    // Drops finished entries and appends a new floating text.
    private FloatText[] addFloatText(final FloatText[] texts, final String s, final int x, final int y, final int colorA, final int colorB) {
        // Only entries the draw methods have already nulled are dropped; the result is a new
        // array, so callers must keep it. [a, null, b] becomes [a, b, new].
        FloatText[] result;
        if (texts == null) {
            result = new FloatText[1];
            result[0] = new FloatText(s, x, y, 0);
            result[0].setColors(colorA, colorB);
        }
        else {
            int alive = 0;
            for (byte i = 0; i < texts.length; ++i) {
                if (texts[i] != null) {
                    ++alive;
                }
            }
            if (alive == 0) {
                result = new FloatText[1];
                result[0] = new FloatText(s, x, y, 0);
                result[0].setColors(colorA, colorB);
            }
            else {
                final FloatText[] compact = new FloatText[alive];
                int count = 0;
                for (byte i = 0; texts != null && i < texts.length; ++i) {
                    if (texts[i] != null) {
                        compact[count] = texts[i];
                        ++count;
                    }
                }
                final FloatText[] grown = new FloatText[compact.length + 1];
                System.arraycopy(compact, 0, grown, 0, compact.length);
                grown[grown.length - 1] = new FloatText(s, x, y, 0);
                grown[grown.length - 1].setColors(colorA, colorB);
                result = grown;
            }
        }
        return result;
    }
    
    /**
     * Runs the hit logic and effect of the acting enemy in state 3, as long as it is alive. Shake
     * and hit ticks come from damageFrames, or 5 and 10 without them; the hit lands once, at the
     * end of the shake.
     */
    private void drawEnemyAction(final Graphics graphics) {
        if (!this.battleActive) {
            return;
        }
        if (this.enemies[this.selectedEnemy].owner.stats[0] > 0) {
            byte shakeStart = 5;
            byte shakeEnd = 10;
            if (this.damageFrames != null) {
                shakeStart = this.damageFrames[0];
                shakeEnd = this.damageFrames[1];
            }
            if (this.actionKind == 0) {
                if (this.stepTick == shakeEnd && !this.hitApplied) {
                    // Dodge chance is computeBattleAgility / 10, capped at 60, against a roll from
                    // 0 to 99; with a zero rate the flag keeps the false set by nextTurn.
                    final byte dodgeRate;
                    if ((dodgeRate = ratePercent(this.allies[this.selectedAlly].computeBattleAgility())) > 0) {
                        final int roll = Math.abs(Game.random.nextInt()) % 100;
                        this.allies[this.selectedAlly].dodged = false;
                        if (roll <= dodgeRate) {
                            this.allies[this.selectedAlly].dodged = true;
                        }
                    }
                    if (!this.allies[this.selectedAlly].dodged) {
                        // Damage is the enemy's attack plus atkBonus reduced by the ally's defense
                        // times configLevel, plus 0 to 4: attack 300 against defense 900 gives 300
                        // * 3000 / 3900 = 230, then 230 to 234. At 0 or less it falls back to a
                        // third of the enemy's level plus 1.
                        final int variance = Math.abs(Game.random.nextInt()) % 5;
                        int damage;
                        if ((damage = reduceByDefense(this.enemies[this.selectedEnemy].owner.stats[4] + this.enemies[this.selectedEnemy].atkBonus, this.allies[this.selectedAlly].computeBattleDefense() * ItemShop.configLevel) + variance) <= 0) {
                            damage = this.enemies[this.selectedEnemy].owner.stats[9] / 3 + 1;
                        }
                        this.allies[this.selectedAlly].statValues[3] -= damage;
                        if (this.allies[this.selectedAlly].statValues[3] < 0) {
                            this.allies[this.selectedAlly].statValues[3] = 0;
                        }
                    }
                    this.showDamageTexts(2);
                    this.hitApplied = true;
                }
                // Hit allies alternate between 7 and 0 pixels, starting at 7, and the effect is
                // drawn only when the attack was not dodged.
                if (!this.allies[this.selectedAlly].dodged) {
                    if (this.stepTick >= shakeStart && this.stepTick <= shakeEnd) {
                        int shake;
                        if ((this.stepTick - shakeStart) % 2 == 0) {
                            shake = 7;
                        }
                        else {
                            shake = 0;
                        }
                        this.allies[this.selectedAlly].offsetX = (short)shake;
                    }
                    this.drawEffect(graphics, this.enemies[this.selectedEnemy].posX, this.enemies[this.selectedEnemy].posY, this.allies[this.selectedAlly].battleX, this.allies[this.selectedAlly].battleY);
                }
            }
            else if (this.actionKind == 1) {
                // Enemy skill: the cast level is the enemy's level / 10, at most 6, and MP is paid
                // at the hit. Only offensive skills (type info [0] = 1) deal anything here; each
                // target rolls its own dodge, a survivor may get the side effect, and a target
                // already at 0 HP is flagged as dodged.
                if (this.stepTick == shakeEnd && !this.hitApplied) {
                    final short skillId = (short)this.enemySkillId;
                    final short index;
                    if ((index = Skill.indexOfId((int)skillId)) >= 0) {
                        byte level;
                        if ((level = (byte)(this.enemies[this.selectedEnemy].owner.stats[9] / 10)) > 6) {
                            level = 6;
                        }
                        final int cost = Skill.calcMpCost(this.enemies[this.selectedEnemy], skillId, level, (byte)2);
                        this.enemies[this.selectedEnemy].owner.stats[2] -= cost;
                        if (Skill.getTypeInfo(skillId)[0] == 1) {
                            final int power = Skill.calcPower(this.enemies[this.selectedEnemy], (byte)skillId, level, (byte)2);
                            if (Skill.targetModes[index] == 1) {
                                final byte dodgeRate;
                                if ((dodgeRate = ratePercent(this.allies[this.selectedAlly].computeBattleAgility())) > 0) {
                                    final int roll = Math.abs(Game.random.nextInt()) % 100;
                                    this.allies[this.selectedAlly].dodged = false;
                                    if (roll <= dodgeRate) {
                                        this.allies[this.selectedAlly].dodged = true;
                                    }
                                }
                                if (!this.allies[this.selectedAlly].dodged) {
                                    if (this.allies[this.selectedAlly].statValues[3] > 0) {
                                        final int defense = this.allies[this.selectedAlly].computeBattleDefense() * ItemShop.configLevel;
                                        int damage;
                                        if ((damage = reduceByDefense(power, defense)) <= 0) {
                                            damage = this.enemies[this.selectedEnemy].owner.stats[9] / 3 + 1;
                                        }
                                        this.allies[this.selectedAlly].statValues[3] -= damage;
                                        if (this.allies[this.selectedAlly].statValues[3] < 0) {
                                            this.allies[this.selectedAlly].statValues[3] = 0;
                                        }
                                        else if ((byte)(Math.abs(Game.random.nextInt()) % 100) <= effectChance(Skill.effectIds[index], level)) {
                                            this.applySideEffect(Skill.effectIds[index], level, power, damage, defense, (byte)2, this.selectedAlly);
                                        }
                                    }
                                    else {
                                        this.allies[this.selectedAlly].dodged = true;
                                    }
                                }
                            }
                            else {
                                // Group version: every ally rolls dodge and takes damage
                                // separately.
                                for (byte i = 0; this.allies != null && i < this.allies.length; ++i) {
                                    final byte dodgeRate;
                                    if ((dodgeRate = ratePercent(this.allies[i].computeBattleAgility())) > 0) {
                                        final int roll = Math.abs(Game.random.nextInt()) % 100;
                                        this.allies[i].dodged = false;
                                        if (roll <= dodgeRate) {
                                            this.allies[i].dodged = true;
                                        }
                                    }
                                    if (!this.allies[i].dodged) {
                                        if (this.allies[i].statValues[3] > 0) {
                                            final int defense = this.allies[i].computeBattleDefense() * ItemShop.configLevel;
                                            int damage;
                                            if ((damage = reduceByDefense(power, defense)) <= 0) {
                                                damage = this.enemies[this.selectedEnemy].owner.stats[9] / 3 + 1;
                                            }
                                            this.allies[i].statValues[3] -= damage;
                                            if (this.allies[i].statValues[3] < 0) {
                                                this.allies[i].statValues[3] = 0;
                                            }
                                            else if ((byte)(Math.abs(Game.random.nextInt()) % 100) <= effectChance(Skill.effectIds[index], level)) {
                                                this.applySideEffect(Skill.effectIds[index], level, power, damage, defense, (byte)2, i);
                                            }
                                        }
                                        else {
                                            this.allies[i].dodged = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    this.hitApplied = true;
                    this.showDamageTexts(2);
                }
                // Skill visuals: single-target skills shake the attacked ally, group skills every
                // ally that did not dodge and aim the effect at the screen centre.
                final short index;
                if (this.enemySkillId > 0 && (index = Skill.indexOfId((int)this.enemySkillId)) >= 0) {
                    final short fromX = this.enemies[this.selectedEnemy].posX;
                    final short fromY = this.enemies[this.selectedEnemy].posY;
                    short toX = this.allies[this.selectedAlly].battleX;
                    short toY = this.allies[this.selectedAlly].battleY;
                    if (Skill.targetModes[index] == 1) {
                        if (!this.allies[this.selectedAlly].dodged && this.stepTick >= shakeStart && this.stepTick <= shakeEnd) {
                            int shake;
                            if ((this.stepTick - shakeStart) % 2 == 0) {
                                shake = 7;
                            }
                            else {
                                shake = 0;
                            }
                            this.allies[this.selectedAlly].offsetX = (short)shake;
                        }
                    }
                    else {
                        for (byte i = 0; this.allies != null && i < this.allies.length; ++i) {
                            if (!this.allies[i].dodged && this.stepTick >= shakeStart && this.stepTick <= shakeEnd) {
                                int shake;
                                if ((this.stepTick - shakeStart) % 2 == 0) {
                                    shake = 7;
                                }
                                else {
                                    shake = 0;
                                }
                                this.allies[i].offsetX = (short)shake;
                            }
                        }
                        toX = (short)(Game.instance.screenWidth >> 1);
                        toY = (short)(Game.instance.screenHeight >> 1);
                    }
                    this.drawEffect(graphics, fromX, fromY, toX, toY);
                }
            }
        }
    }
    
    /**
     * Clears battle-only ally state when a battle ends: skill cooldowns, stun, and the attack,
     * defense and HP bonuses with their turn counts; the effect animation is dropped too.
     */
    public final void clearBattleStates() {
        for (byte i = 0; this.allies != null && i < this.allies.length; ++i) {
            for (byte j = 0; this.allies[i].battleSkills != null && j < this.allies[i].battleSkills.length; ++j) {
                this.allies[i].battleSkills[j].cooldownLeft = 0;
            }
            this.allies[i].stunTurns = 0;
            this.allies[i].atkBonus = 0;
            this.allies[i].atkBonusTurns = 0;
            this.allies[i].defBonusTurns = 0;
            this.allies[i].defBonus = 0;
            this.allies[i].hpBonusTurns = 0;
            this.allies[i].hpBonus = 0;
        }
        this.effectAnim = null;
        if (GameConfig.cacheOff) {
            ImageLoader.clearCache(0);
        }
    }
    
    /**
     * Builds the victory dialog, hands out rewards and enters state 4. Scripted encounters only
     * get one line. Otherwise each eligible ally gains experience, the party gets silver, every
     * enemy rolls its equipment and item drops, and active god weapons owned by a party member
     * gain experience.
     */
    public final void showVictory() {
        this.clearBattleStates();
        Main.midlet.playMusic(GameData.victoryMusic, 1, GameConfig.musicVolume);
        this.resultDialog = new TextBox();
        this.resultDialog.setMargins(12, 8);
        this.resultDialog.setSize(Game.instance.screenWidth - 2 * this.resultDialog.marginX, Game.instance.screenHeight / 2 - 2 * this.resultDialog.marginY);
        if (Game.session.encounter.scripted) {
            this.resultDialog.addText("\u6218\u6597\u80dc\u5229", null, Counter.colors[0]);
            layoutDialog(this.resultDialog);
            this.actionState = 4;
            return;
        }
        // Experience rate: expBoostLevels[2] * 100 plus Rules.expBonus and task bonus 13; an
        // ally's gain is its earned experience times this rate / 10, so 50 experience at a rate of
        // 100 gives 500.
        final int expRate = ItemShop.expBoostLevels[2] * 100 + Rules.expBonus() + Task.sumBonus(13);
        for (byte i = 0; i < this.allies.length; ++i) {
            final StringBuffer sb = new StringBuffer();
            // An ally earns experience only when it is not held at the breakthrough level and is
            // alive, or featureFiveUnlocked is set.
            if ((ItemShop.changeCount >= ItemShop.maxChangeLevel || this.allies[i].statValues[0] < ItemShop.upgradeCosts[ItemShop.changeCount]) && (this.allies[i].statValues[3] > 0 || ItemShop.featureFiveUnlocked)) {
                int exp = 0;
                for (byte j = 0; this.enemies != null && j < this.enemies.length; ++j) {
                    // Each enemy's experience (stats[7]) is scaled by the level gap: a level 20
                    // ally against a level 24 enemy gets 120 percent, so 40 becomes 48.
                    final int gapPercent = levelGapPercent(this.allies[i].statValues[0], this.enemies[j].owner.stats[9]);
                    exp += this.enemies[j].owner.stats[7] * gapPercent / 100;
                }
                if (exp > 0) {
                    final int gained = exp * expRate / 10;
                    if (expRate > 100) {
                        sb.append(this.allies[i].name + "\u83b7\u5f97" + TextUtil.formatRate(expRate) + "\u500d\u7ecf\u9a8c" + gained);
                    }
                    else {
                        sb.append(this.allies[i].name + "\u83b7\u5f97\u7ecf\u9a8c" + gained);
                    }
                    this.resultDialog.addText(sb.toString(), null, Counter.colors[2]);
                    this.allies[i].statValues[1] += gained;
                    final short oldLevel = (short)this.allies[i].statValues[0];
                    // Levels are taken while experience covers the requirement, which is
                    // recalculated with expForLevel after each. Level 5 with 400 of 420 gaining
                    // 500 reaches 900, becomes level 6 with 480 of 540, and stops.
                    while (this.allies[i].statValues[1] >= this.allies[i].statValues[2]) {
                        this.allies[i].statValues[0]++;
                        GameData.addCounter(1, 1);
                        this.allies[i].statValues[1] -= this.allies[i].statValues[2];
                        this.allies[i].statValues[2] = expForLevel(this.allies[i].statValues[0]);
                    }
                    final byte levelsGained = (byte)(this.allies[i].statValues[0] - oldLevel);
                    this.resultDialog.addText(Task.describeExpGain(this.allies[i], levelsGained, null, 1), "|", Counter.colors[2]);
                }
            }
        }
        GameData.refreshParty(this.allies);
        // Silver (stats[8]) is summed over every ally and enemy pair, each scaled by its gap, then
        // divided by the party size: two allies against one enemy worth 30 at 100 percent get 60 /
        // 2 = 30.
        int money = 0;
        short gapSum = 0;
        for (byte i = 0; i < this.allies.length; ++i) {
            for (byte j = 0; this.enemies != null && j < this.enemies.length; ++j) {
                final int gapPercent = levelGapPercent(this.allies[i].statValues[0], this.enemies[j].owner.stats[9]);
                money += this.enemies[j].owner.stats[8] * gapPercent / 100;
                gapSum += gapPercent;
            }
        }
        // Integer division drops the remainder, so 61 split between two allies gives 30.
        final int moneyShare = money / this.allies.length;
        final StringBuffer sb = new StringBuffer();
        if (moneyShare > 0) {
            // The silver rate is built like the experience rate, from gainBoostLevels[2] and task
            // bonus 15.
            final int moneyRate = ItemShop.gainBoostLevels[2] * 100 + Rules.expBonus() + Task.sumBonus(15);
            final int moneyGained = moneyShare * moneyRate / 10;
            if (moneyRate > 100) {
                sb.append("\u94f6\u4e24+" + moneyGained + "\uff08" + TextUtil.formatRate(moneyRate) + "\u500d\uff09");
            }
            else {
                sb.append("\u94f6\u4e24+" + moneyGained);
            }
            this.resultDialog.addText(sb.toString(), null, Counter.colors[2]);
            GameData.silver += moneyGained;
        }
        GameData.refreshItems();
        // The average gap percent over all pairs raises drop rates through scaleDropRate.
        final short averageGap = (short)(gapSum / (this.enemies.length * this.allies.length));
        boolean bagFull = false;
        for (byte i = 0; this.enemies != null && i < this.enemies.length; ++i) {
            byte j = 0;
            // Equipment rolls stop for the rest of the battle once the bag is full, with a single
            // warning line. A drop needs a roll from 0 to 999 at or below the scaled rate.
            while (this.enemies[i].owner.equipDrops != null && j < this.enemies[i].owner.equipDrops.length) {
                if (GameData.equipmentCount() < GameData.bagCapacity) {
                    boolean dropped = false;
                    if (this.enemies[i].owner.equipRates != null && j < this.enemies[i].owner.equipRates.length) {
                        final int rate = scaleDropRate(this.enemies[i].owner.equipRates[j], averageGap);
                        if (Math.abs(Game.random.nextInt()) % 1000 <= rate) {
                            dropped = true;
                        }
                        else {
                            dropped = false;
                        }
                    }
                    final short equipIndex;
                    if (dropped && (equipIndex = Equipment.indexOfId(this.enemies[i].owner.equipDrops[j])) >= 0) {
                        // Quality comes from a roll from 1 to 1000, doubled while featureCounter
                        // is above 0, against cumulative qualityWeights * 10. Weights {60, 30, 10}
                        // give quality 1 up to 600, 2 up to 900, else 3; a doubled roll of 350
                        // becomes 700 and gives quality 2.
                        int roll = GameUi.randomInRange(1, 1000);
                        if (ItemShop.featureCounter > 0) {
                            roll <<= 1;
                        }
                        int quality;
                        String text;
                        if (roll <= Equipment.qualityWeights[0] * 10) {
                            quality = 1;
                            text = "\u83b7\u5f97" + Equipment.equipNames[equipIndex] + "(\u666e\u901a)";
                        }
                        else if (roll <= (Equipment.qualityWeights[0] + Equipment.qualityWeights[1]) * 10) {
                            quality = 2;
                            text = "\u83b7\u5f97" + Equipment.equipNames[equipIndex] + "(\u7cbe\u81f4)";
                        }
                        else if (roll <= (Equipment.qualityWeights[0] + Equipment.qualityWeights[1] + Equipment.qualityWeights[2]) * 10) {
                            quality = 3;
                            text = "\u83b7\u5f97" + Equipment.equipNames[equipIndex] + "(\u5929\u8d50)";
                        }
                        else {
                            quality = 3;
                            text = "\u83b7\u5f97" + Equipment.equipNames[equipIndex] + "(\u5929\u8d50)";
                        }
                        GameData.addEquipment(this.enemies[i].owner.equipDrops[j], quality);
                        this.resultDialog.addText(text, null, Equipment.qualityColors[quality - 1]);
                    }
                    ++j;
                    continue;
                }
                if (!bagFull) {
                    this.resultDialog.addText("\u5305\u88f9\u4e2d\u88c5\u5907\u683c\u5b50\u4e0d\u591f\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406", null, 16711680);
                }
                bagFull = true;
                break;
            }
            // Item drops: type 4 items drop only while an active task still needs more of them
            // than the bag holds; other types are always eligible.
            for (byte j2 = 0; this.enemies[i].owner.itemDrops != null && j2 < this.enemies[i].owner.itemDrops.length; ++j2) {
                final short itemIndex;
                if ((itemIndex = GameData.indexOfItem(this.enemies[i].owner.itemDrops[j2])) >= 0) {
                    boolean wanted = false;
                    if (GameData.itemTypes[itemIndex] == 4) {
                        for (byte q = 0; GameData.tasks != null && q < GameData.tasks.length; ++q) {
                            final short[][] requirements;
                            if (GameData.tasks[q].state == 1 && (requirements = Task.getConditions(GameData.tasks[q].taskId, 2)) != null) {
                                for (byte r = 0; r < requirements.length; ++r) {
                                    if (requirements[r][0] == this.enemies[i].owner.itemDrops[j2] && GameData.countItem(requirements[r][0]) < requirements[r][1]) {
                                        wanted = true;
                                    }
                                }
                            }
                        }
                    }
                    else {
                        wanted = true;
                    }
                    if (wanted) {
                        boolean dropped = false;
                        if (this.enemies[i].owner.itemRates != null && j2 < this.enemies[i].owner.itemRates.length) {
                            final int rate = scaleDropRate(this.enemies[i].owner.itemRates[j2], averageGap);
                            if (Math.abs(Game.random.nextInt()) % 1000 <= rate) {
                                dropped = true;
                            }
                            else {
                                dropped = false;
                            }
                        }
                        // A dropped item is added only while item slots remain, except type 4
                        // items, which ignore the capacity.
                        if (dropped && (GameData.usedItemSlots() < GameData.itemCapacity || GameData.itemTypes[itemIndex] == 4)) {
                            GameData.addItem(this.enemies[i].owner.itemDrops[j2], 1);
                            this.resultDialog.addText("\u83b7\u5f97" + GameData.itemNames[itemIndex], null, Counter.colors[3]);
                        }
                    }
                }
            }
        }
        // Each active god weapon below Rules.artifactMaxLevel whose owner fought gains 200
        // experience and a line; levelUp reporting true adds a second line with the new level.
        if (GameData.godWeapons != null) {
            final byte petCount = (byte)GameData.godWeapons.length;
            for (byte i = 0; i < petCount; ++i) {
                if (GameData.godWeapons[i] != null && GameData.godWeapons[i].active && GameData.godWeapons[i].level < Rules.artifactMaxLevel) {
                    boolean ownerFought = false;
                    for (byte j = 0; j < this.allies.length; ++j) {
                        if (GameData.godWeapons[i].owner == this.allies[j].id) {
                            ownerFought = true;
                            break;
                        }
                    }
                    if (ownerFought) {
                        GameData.godWeapons[i].exp += 200;
                        this.resultDialog.addText(GameData.godWeapons[i].name + " \u7075\u529b\u70b9 +2", null, Counter.colors[2]);
                        if (GameData.godWeapons[i].levelUp()) {
                            this.resultDialog.addText(GameData.godWeapons[i].name + " \u5347\u5230 " + GameData.godWeapons[i].level + "\u7ea7", null, Counter.colors[3]);
                        }
                    }
                }
            }
        }
        // An empty dialog gets a fixed closing line.
        if (this.resultDialog.totalLines() <= 0) {
            this.resultDialog.addText("\u6218\u6597\u7ed3\u675f", null, Counter.colors[0]);
        }
        layoutDialog(this.resultDialog);
        this.actionState = 4;
    }
    
    /**
     * Shrinks a dialog's height to its content when the content is shorter, then lays it out.
     */
    private static void layoutDialog(final TextBox dialog) {
        if (dialog != null) {
            if (dialog.contentHeight() < dialog.height) {
                dialog.height = dialog.contentHeight();
            }
            dialog.layout();
        }
    }
    
    // Shell sort by the second column, highest first.
    private static void sortBySpeed(final short[][] order, final byte unused) {
        // Gaps halve from length / 2 down to 1; each pass shifts entries with lower speed gap
        // places to the right. Speeds {30, 50, 40} come out {50, 40, 30}. Equal speeds have no
        // guaranteed order.
        if (order == null) {
            return;
        }
        final int length = order.length;
        for (int gap = length / 2; gap != 0; gap /= 2) {
            for (int i = gap; i < length; ++i) {
                final short[] entry = order[i];
                int j = i - gap;
                for (short[] other = order[j]; entry[1] > other[1] && j >= 0 && j < length; other = order[j]) {
                    order[j + gap] = order[j];
                    if ((j -= gap) < 0 || j >= length) {
                        break;
                    }
                }
                order[j + gap] = entry;
            }
        }
    }
    
    /**
     * Queues a skill's side effect on one target for applyPendingEffects instead of applying it
     * now. side 1 means an ally acts and target is an enemy index; side 2 an enemy acting on an
     * ally index. The queue and label arrays are sized by who owns the current turn. Values come
     * from effectValue, base plus step times level; unknown kinds queue nothing.
     */
    private void applySideEffect(final byte kind, final byte level, final int power, final int damage, final int defense, final byte side, final byte target) {
        final short effect;
        if ((effect = Skill.indexOfSpecialId(kind)) < 0) {
            return;
        }
        // A new entry reopens the queue and drops the turn's floating numbers.
        this.pendingClear = false;
        this.floatTexts = null;
        if (this.pendingDamage == null) {
            if (this.turnOrder[this.turnIndex][0] < 10) {
                this.pendingDamage = new int[this.enemyCount][3];
            }
            else {
                this.pendingDamage = new int[this.allies.length][3];
            }
        }
        if (this.damageLabels == null) {
            if (this.turnOrder[this.turnIndex][0] < 10) {
                this.damageLabels = new String[this.enemyCount];
            }
            else {
                this.damageLabels = new String[this.allies.length];
            }
        }
        this.damageLabels[target] = Skill.specialNames[effect];
        if (kind == 1) {
            this.pendingDamage[target][0] = 1;
            this.pendingDamage[target][1] = effectValue(kind, level);
            return;
        }
        // Kind 2 is a percentage of power: 25 percent of 400 queues 100.
        if (kind == 2) {
            this.pendingDamage[target][0] = 1;
            this.pendingDamage[target][1] = power * effectValue(kind, level) / 100;
            return;
        }
        if (kind == 3) {
            this.pendingDamage[target][0] = 2;
            this.pendingDamage[target][1] = effectValue(kind, level);
            return;
        }
        if (kind == 4) {
            this.pendingDamage[target][0] = 3;
            this.pendingDamage[target][1] = effectValue(kind, level);
            return;
        }
        // Kind 5 queues the extra damage a lowered defense would have allowed: power 400, defense
        // 1000 and 50 percent give 400 * 3000 / 3500 = 342 against the 300 dealt, so 42.
        if (kind == 5) {
            this.pendingDamage[target][0] = 1;
            final int pierced = reduceByDefense(power, defense - effectValue(kind, level) * defense / 100);
            this.pendingDamage[target][1] = Math.abs(pierced - damage);
            return;
        }
        if (kind == 6) {
            this.pendingDamage[target][0] = 4;
            this.pendingDamage[target][1] = effectValue(kind, level);
            return;
        }
        // Kind 7 is a percentage of the damage just dealt.
        if (kind == 7) {
            this.pendingDamage[target][0] = 1;
            this.pendingDamage[target][1] = damage * effectValue(kind, level) / 100;
            return;
        }
        // Kind 8 applies only when an ally acts: turns from effectDuration and a reduction equal
        // to the given percentage of the enemy's attack stat.
        if (kind == 8 && side == 1) {
            this.pendingDamage[target][0] = 5;
            final byte turns = effectDuration(kind, level);
            final int reduction = this.enemies[target].owner.stats[4] * effectValue(kind, level) / 100;
            this.pendingDamage[target][1] = turns;
            this.pendingDamage[target][2] = reduction;
            return;
        }
        if (kind == 9) {
            this.pendingDamage[target][0] = 1;
            this.pendingDamage[target][1] = effectValue(kind, level);
            return;
        }
        // Kind 10 costs the actor a percentage of its max HP and deals a percentage of that cost
        // as extra damage: 10 percent of 1000 is 100, and a drain percent of 150 makes it 150.
        if (kind == 10) {
            this.pendingDamage[target][0] = 6;
            int selfCost = effectValue(kind, level) * this.allies[this.currentActor].computeMaxHp() / 100;
            if (side == 2) {
                selfCost = effectValue(kind, level) * this.enemies[this.selectedEnemy].owner.stats[1] / 100;
            }
            final short paramIndex;
            final short drainPercent = ((paramIndex = Skill.indexOfSpecialId(kind)) >= 0 && Skill.specialTargets != null && Skill.specialTargets[paramIndex] != null && Skill.specialTargets[paramIndex].length >= 4)
                    ? (short)(Skill.specialTargets[paramIndex][2] + Skill.specialTargets[paramIndex][3] * level) : (short)0;
            final int drain = selfCost * drainPercent / 100;
            this.pendingDamage[target][1] = selfCost;
            this.pendingDamage[target][2] = drain;
            return;
        }
        // Kind 11 takes a percentage of the target's current HP: 20 percent of 900 queues 180.
        if (kind == 11) {
            this.pendingDamage[target][0] = 1;
            if (side == 1) {
                this.pendingDamage[target][1] = effectValue(kind, level) * this.enemies[target].owner.stats[0] / 100;
                return;
            }
            this.pendingDamage[target][1] = effectValue(kind, level) * this.allies[target].statValues[3] / 100;
            return;
        }
        // Kind 12, again only when an ally acts, queues a stun lasting effectDuration turns.
        if (kind == 12 && side == 1) {
            this.pendingDamage[target][0] = 8;
            final byte turns = effectDuration(kind, level);
            this.pendingDamage[target][1] = turns;
            return;
        }
        if (kind == 13) {
            this.pendingDamage[target][0] = 7;
        }
    }
    
    /**
     * Returns the target codes of living enemies in index order, empty when none: HP {0, 50, 20}
     * gives {11, 12}.
     */
    public final byte[] getLivingEnemyTargets() {
        int count = 0;
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].owner.stats[0] > 0) {
                ++count;
            }
        }
        final byte[] targets = new byte[count];
        int pos = 0;
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].owner.stats[0] > 0) {
                targets[pos] = (byte)(i + 10);
                ++pos;
            }
        }
        return targets;
    }
    
    /**
     * Loads the battle and switches to the battle view whatever loadBattle returned.
     */
    public final void start() {
        this.loadBattle();
        this.viewMode = 1;
        this.battleActive = true;
        this.backdrop = null;
    }
    
    /**
     * Builds the defeat dialog and enters state 5. An unscripted loss that was not an escape costs
     * silver and experience: above 2000 silver the loss is 1000, otherwise half, so 1500 loses
     * 750; each ally then loses 5 percent of its current experience, 1234 losing 61. Escapes and
     * scripted fights skip this and show one of two fixed lines, depending on whether the loss was
     * allowed.
     */
    public final void showDefeat() {
        this.clearBattleStates();
        Main.midlet.playMusic(GameData.defeatMusic, 1, GameConfig.musicVolume);
        this.resultDialog = new TextBox();
        this.resultDialog.setMargins(12, 8);
        this.resultDialog.setSize(Game.instance.screenWidth - 2 * this.resultDialog.marginX, Game.instance.screenHeight / 2 - 2 * this.resultDialog.marginY);
        if (!this.escaped && !Game.session.encounter.scripted) {
            int lost;
            if (GameData.silver > 2000) {
                lost = 1000;
            }
            else {
                lost = GameData.silver / 2;
            }
            GameData.silver -= lost;
            this.resultDialog.addText("\u6218\u6597\u5931\u8d25", null, Counter.colors[0]);
            this.resultDialog.addText("\u91d1\u94b1\u635f\u5931 " + lost, null, Counter.colors[2]);
            boolean expLost = false;
            for (byte i = 0; this.allies != null && i < this.allies.length; ++i) {
                int penalty;
                if ((penalty = this.allies[i].statValues[1] * 5 / 100) > this.allies[i].statValues[1]) {
                    penalty = this.allies[i].statValues[1];
                }
                if (penalty > 0) {
                    expLost = true;
                    this.allies[i].statValues[1] -= penalty;
                    this.resultDialog.addText(this.allies[i].name + "\u6389\u7ecf\u9a8c" + penalty, null, Counter.colors[2]);
                }
            }
            if (expLost) {
                GameData.refreshParty(this.allies);
            }
            this.resultDialog.addText("\u56de\u7a0b", null, Counter.colors[0]);
        }
        else if (Game.session.encounter.loseAllowed) {
            this.resultDialog.addText("\u6218\u6597\u7ed3\u675f", null, Counter.colors[0]);
        }
        else {
            this.resultDialog.addText("\u6218\u6597\u5931\u8d25", null, Counter.colors[0]);
        }
        layoutDialog(this.resultDialog);
        this.actionState = 5;
    }
    
    /**
     * Closes a round: ticks down stun, attack and defense bonuses of living enemies, and
     * cooldowns, stun and bonuses of every ally. A skipped round restarts at once; otherwise the
     * command menu reopens on the first living ally in actorOrder.
     */
    public final void endRound() {
        this.effectAnim = null;
        if (GameConfig.cacheOff) {
            ImageLoader.clearCache(0);
        }
        this.refreshItems();
        for (byte i = 0; this.enemies != null && i < this.enemies.length; ++i) {
            if (this.enemies[i].owner.stats[0] > 0) {
                if (this.enemies[i].stunTurns > 0) {
                    this.enemies[i].stunTurns--;
                }
                // A bonus with 1 turn left drops to 0 here and its amount is cleared.
                if (this.enemies[i].atkBonusTurns > 0) {
                    this.enemies[i].atkBonusTurns--;
                    if (this.enemies[i].atkBonusTurns <= 0) {
                        this.enemies[i].atkBonus = 0;
                    }
                }
                if (this.enemies[i].defBonusTurns > 0) {
                    this.enemies[i].defBonusTurns--;
                    if (this.enemies[i].defBonusTurns <= 0) {
                        this.enemies[i].defBonus = 0;
                    }
                }
            }
        }
        for (byte i = 0; this.allies != null && i < this.allies.length; ++i) {
            for (byte j = 0; this.allies[i].battleSkills != null && j < this.allies[i].battleSkills.length; ++j) {
                if (this.allies[i].battleSkills[j].cooldownLeft > 0) {
                    this.allies[i].battleSkills[j].cooldownLeft--;
                }
            }
            if (this.allies[i].stunTurns > 0) {
                this.allies[i].stunTurns--;
            }
            if (this.allies[i].atkBonusTurns > 0) {
                this.allies[i].atkBonusTurns--;
                if (this.allies[i].atkBonusTurns <= 0) {
                    this.allies[i].atkBonus = 0;
                }
            }
            if (this.allies[i].defBonusTurns > 0) {
                this.allies[i].defBonusTurns--;
                if (this.allies[i].defBonusTurns <= 0) {
                    this.allies[i].defBonus = 0;
                }
            }
            if (this.allies[i].hpBonusTurns > 0) {
                this.allies[i].hpBonusTurns--;
                if (this.allies[i].hpBonusTurns <= 0) {
                    this.allies[i].hpBonus = 0;
                }
            }
        }
        // skipRound carries over into repeatTurn so nextTurn can force plain attacks.
        if (this.skipRound) {
            this.repeatTurn = true;
        }
        else {
            this.repeatTurn = false;
        }
        if (this.repeatTurn) {
            this.turnIndex = 0;
            this.stepTick = 0;
            this.nextTurn();
            return;
        }
        this.actionState = 1;
        this.menuMode = 0;
        this.turnIndex = 0;
        this.stepTick = 0;
        this.actorPos = 0;
        this.currentActor = this.actorOrder[this.actorPos];
        if (this.allies[this.currentActor].statValues[3] <= 0) {
            for (byte i = 0; i < this.actorOrder.length; ++i) {
                if (this.allies[this.actorOrder[i]].statValues[3] > 0) {
                    this.actorPos = i;
                    this.currentActor = this.actorOrder[this.actorPos];
                    break;
                }
            }
        }
        this.stepIndex = 0;
        resetMenuCursor();
    }
    
    /**
     * Draws every enemy that has an animation and poses it for the current phase, then its HP and
     * MP bar.
     */
    private void drawEnemies(final Graphics graphics) {
        for (byte i = 0; this.enemies != null && i < this.enemies.length; ++i) {
            if (this.enemies[i] != null && this.enemies[i].animation != null) {
                // Ally action: enemies hit by the attack or skill switch to the hurt action at
                // damageFrames[0] and back to idle at damageFrames[2]; group offensive skills hurt
                // every enemy.
                if (this.actionState == 2 && this.enemies[i].visible) {
                    this.enemies[i].draw(graphics);
                    if (this.allies[this.currentActor].battleCommand == 0) {
                        if (i == this.allies[this.currentActor].targets[0] - 10) {
                            if (this.stepTick == this.damageFrames[0]) {
                                this.enemies[i].animation.setAction(MapActor.MODE_HURT);
                            }
                            else if (this.stepTick == this.damageFrames[2]) {
                                this.enemies[i].animation.setAction(MapActor.MODE_IDLE);
                            }
                        }
                    }
                    else if (this.allies[this.currentActor].battleCommand == 1) {
                        if (this.stepTick == this.damageFrames[0]) {
                            final Skill skill;
                            final short index;
                            if ((index = Skill.indexOfId((int)(skill = this.allies[this.currentActor].battleSkills[this.allies[this.currentActor].skillCursor]).skillId)) < 0) {
                                return;
                            }
                            if (Skill.getTypeInfo((short)skill.skillId)[0] == 1 && (Skill.targetModes[index] != 1 || i == this.allies[this.currentActor].targets[0] - 10)) {
                                this.enemies[i].animation.setAction(MapActor.MODE_HURT);
                            }
                        }
                        else if (this.stepTick == this.damageFrames[2]) {
                            this.enemies[i].animation.setAction(MapActor.MODE_IDLE);
                        }
                    }
                    if (Game.instance.frameCount % 2 == 0) {
                        this.enemies[i].animation.nextFrame(true);
                    }
                }
                else if (this.actionState == 3) {
                    this.enemies[i].draw(graphics);
                    if (i == this.selectedEnemy && this.enemies[i].owner.stats[0] > 0) {
                        for (byte j = 0; this.attackStepTable != null && j < this.attackStepTable.length; ++j) {
                            if (this.attackStepTable[j][0] == this.stepTick) {
                                final byte action = this.attackStepTable[j][1];
                                final byte frame = this.attackStepTable[j][2];
                                final byte xPercent = this.attackStepTable[j][3];
                                final byte xOffset = this.attackStepTable[j][4];
                                final byte yPercent = this.attackStepTable[j][5];
                                final byte yOffset = this.attackStepTable[j][6];
                                final short fromX = this.enemies[i].posX;
                                final short fromY = this.enemies[i].posY;
                                final int toX = this.allies[this.selectedAlly].battleX + this.allies[this.selectedAlly].width / 2;
                                final short toY = this.allies[this.selectedAlly].battleY;
                                if (this.enemies[i].animation != null) {
                                    this.enemies[i].animation.setAction(action);
                                    this.enemies[i].animation.setFrame(frame);
                                    this.enemies[i].offsetX = (short)((toX - fromX) * xPercent / 100 + xOffset);
                                    this.enemies[i].offsetY = (short)((toY - fromY) * yPercent / 100 + yOffset);
                                }
                            }
                        }
                        if (this.attackStepTable != null) {
                            if (this.stepTick > this.attackStepTable[this.attackStepTable.length - 1][0]) {
                                this.enemies[i].offsetX = 0;
                                this.enemies[i].offsetY = 0;
                                this.enemies[i].animation.setAction(MapActor.MODE_IDLE);
                            }
                        }
                        else {
                            this.enemies[i].animation.setAction(MapActor.MODE_IDLE);
                        }
                    }
                    else if (Game.instance.frameCount % 2 == 0) {
                        this.enemies[i].animation.nextFrame(true);
                    }
                }
                else {
                    this.enemies[i].draw(graphics);
                    if (Game.instance.frameCount % 2 == 0) {
                        this.enemies[i].animation.nextFrame(true);
                    }
                }
                // Bars show for visible enemies outside state 3 and for every enemy but the acting
                // one in state 3. The 32 by 6 box holds 30-pixel fills from GameUi.proportion, HP
                // on the top two pixel rows and MP on the two below, and follows the enemy's
                // offsets.
                if (this.enemies[i].visible && this.actionState != 3 || this.actionState == 3 && i != this.selectedEnemy) {
                    final int hp = this.enemies[i].owner.stats[0];
                    final int maxHp = this.enemies[i].owner.stats[1];
                    final int mp = this.enemies[i].owner.stats[2];
                    final int maxMp = this.enemies[i].owner.stats[3];
                    final short barX = (short)(this.enemies[i].posX + this.enemies[i].offsetX - 16);
                    final short barY = (short)(this.enemies[i].posY + this.enemies[i].offsetY - this.enemies[i].height - 6);
                    final short hpLength = (short)GameUi.proportion(hp, maxHp, 30);
                    final short mpLength = (short)GameUi.proportion(mp, maxMp, 30);
                    graphics.setColor(16313833);
                    graphics.fillRect(barX, barY, 32, 6);
                    graphics.setColor(3289652);
                    graphics.fillRect(barX + 1, barY + 1, 30, 4);
                    if (hpLength > 0) {
                        graphics.setColor(13979950);
                        graphics.drawLine(barX + 1, barY + 1, barX + hpLength, barY + 1);
                        graphics.setColor(12400164);
                        graphics.drawLine(barX + 1, barY + 2, barX + hpLength, barY + 2);
                    }
                    if (mpLength > 0) {
                        graphics.setColor(5864641);
                        graphics.drawLine(barX + 1, barY + 3, barX + mpLength, barY + 3);
                        graphics.setColor(4017289);
                        graphics.drawLine(barX + 1, barY + 4, barX + mpLength, barY + 4);
                    }
                }
                if (GameConfig.debug && this.enemies[i].visible) {
                    this.enemies[i].drawHitBoxes(graphics);
                }
            }
        }
    }
    
    /**
     * Draws the lower half of the arrow image with anchor 33, bottom and horizontal centre, so
     * that point sits at (x, y).
     */
    private void drawArrow(final Graphics graphics, final int x, final int y) {
        GameUi.drawImageRegion(graphics, this.arrowImage, 0, this.arrowImage.getHeight() >> 1, this.arrowImage.getWidth(), this.arrowImage.getHeight() >> 1, 0, x, y, 33);
    }
    
    /**
     * Moves the command menu to the next living ally in actorOrder and resets the menu; when no
     * living ally is left after the current one, the round starts playing through nextTurn. With
     * actorOrder {2, 0, 1} at position 0 and ally 0 dead, it goes to ally 1 at position 2.
     */
    public final void nextActor() {
        if (this.actorPos >= this.actorOrder.length - 1) {
            this.nextTurn();
            return;
        }
        ++this.actorPos;
        this.currentActor = this.actorOrder[this.actorPos];
        if (this.allies[this.currentActor].statValues[3] <= 0) {
            boolean found = false;
            for (int i = this.actorPos + 1; i < this.actorOrder.length; ++i) {
                if (this.allies[this.actorOrder[i]].statValues[3] > 0) {
                    this.actorPos = (byte)i;
                    this.currentActor = this.actorOrder[this.actorPos];
                    found = true;
                    break;
                }
            }
            if (found) {
                this.menuMode = 0;
                this.stepIndex = 0;
                resetMenuCursor();
                return;
            }
            this.nextTurn();
            return;
        }
        this.menuMode = 0;
        this.stepIndex = 0;
        resetMenuCursor();
    }
    
    /**
     * Resolves the current ally's target codes to actors: side 1 reads them as ally indexes, any
     * other side subtracts 10 for enemies. Returns null when there are no targets.
     */
    public final MapActor[] getTargets(final int side) {
        MapActor[] targets = null;
        final Vector vector = new Vector();
        for (int i = 0; this.allies[this.currentActor].targets != null && i < this.allies[this.currentActor].targets.length; ++i) {
            if (side == 1) {
                vector.addElement(this.allies[this.allies[this.currentActor].targets[i]]);
            }
            else {
                vector.addElement(this.enemies[this.allies[this.currentActor].targets[i] - 10]);
            }
        }
        if (vector.size() > 0) {
            targets = new MapActor[vector.size()];
            vector.copyInto(targets);
        }
        return targets;
    }
    
    /**
     * Raises a per-mille drop rate when gainBoostLevels[2] is 2 to 5, multiplying by (bonus + 200,
     * 250, 300 or 350) / 100, where bonus is Rules.dropBonus plus the average gap percent; other
     * levels leave the rate as is. Rate 50 at level 3 with bonus 100 becomes 50 * 350 / 100 = 175.
     */
    private static int scaleDropRate(int rate, final int gapPercent) {
        final int bonus = Rules.dropBonus() + gapPercent;
        if (ItemShop.gainBoostLevels[2] == 2) {
            rate = rate * (bonus + 200) / 100;
        }
        else if (ItemShop.gainBoostLevels[2] == 3) {
            rate = rate * (bonus + 250) / 100;
        }
        else if (ItemShop.gainBoostLevels[2] == 4) {
            rate = rate * (bonus + 300) / 100;
        }
        else if (ItemShop.gainBoostLevels[2] == 5) {
            rate = rate * (bonus + 350) / 100;
        }
        return rate;
    }
    
    /**
     * Reward percent from the ally's level minus the enemy's: below -3 gives 120, -3 to 3 gives
     * 100, 4 to 5 gives 80, 6 to 8 gives 50, more gives 10. featureTwoUnlocked makes every gap
     * from -3 up give 100; gaps below -3 keep 120 because that test comes first.
     */
    private static int levelGapPercent(final int allyLevel, final int enemyLevel) {
        int percent;
        if (allyLevel - enemyLevel < -3) {
            percent = 120;
        }
        else if (allyLevel - enemyLevel >= -3 && allyLevel - enemyLevel <= 3 || ItemShop.featureTwoUnlocked) {
            percent = 100;
        }
        else if (allyLevel - enemyLevel > 3 && allyLevel - enemyLevel <= 5) {
            percent = 80;
        }
        else if (allyLevel - enemyLevel > 5 && allyLevel - enemyLevel <= 8) {
            percent = 50;
        }
        else {
            percent = 10;
        }
        return percent;
    }
    
    /**
     * Experience needed at a level: 6 * level * (level + 9), so 60 at level 1 and 1140 at level
     * 10.
     */
    public static int expForLevel(final int level) {
        return (level + 9) * level * 6;
    }
    
    /**
     * Adds HP and caps it at computeMaxHp; unlike support skills it also adds to an ally at 0 HP.
     */
    private static void healHp(final MapActor actor, final int amount) {
        actor.statValues[3] += amount;
        if (actor.statValues[3] > actor.computeMaxHp()) {
            actor.statValues[3] = actor.computeMaxHp();
        }
    }
    
    /**
     * Same as healHp for MP, capped at computeMaxMp.
     */
    private static void healMp(final MapActor actor, final int amount) {
        actor.statValues[5] += amount;
        if (actor.statValues[5] > actor.computeMaxMp()) {
            actor.statValues[5] = actor.computeMaxMp();
        }
    }
    
    /**
     * Percent chance of a side effect: 0 for an unknown kind, 100 when it has no range or a single
     * value, otherwise base + step * level, a negative result counting as 100. Range {20, 5} at
     * level 3 gives 35, so rolls 0 to 35 succeed.
     */
    private static short effectChance(final byte kind, final byte level) {
        final short index;
        if ((index = Skill.indexOfSpecialId(kind)) >= 0) {
            if (Skill.specialRanges[index] != null && Skill.specialRanges[index].length != 1) {
                int chance;
                if ((chance = Skill.specialRanges[index][0] + Skill.specialRanges[index][1] * level) < 0) {
                    chance = 100;
                }
                return (short)chance;
            }
            return 100;
        }
        return 0;
    }
    
    /**
     * Side-effect strength, specialTargets base + step * level: {10, 5} at level 4 gives 30; 0
     * when the kind or its first two values are missing.
     */
    private static short effectValue(final byte kind, final byte level) {
        final short index;
        if ((index = Skill.indexOfSpecialId(kind)) >= 0 && Skill.specialTargets != null && Skill.specialTargets[index] != null && Skill.specialTargets[index].length >= 2) {
            return (short)(Skill.specialTargets[index][0] + Skill.specialTargets[index][1] * level);
        }
        return 0;
    }
    
    /**
     * Defense with diminishing effect: power * 3000 / (defense + 3000). Defense 0 keeps full
     * power, 3000 halves it, 6000 leaves a third.
     */
    private static int reduceByDefense(final int power, final int defense) {
        return power * 3000 / (defense + 3000);
    }
    
    /**
     * Turns of a timed side effect: specialTargets[2] + level / specialTargets[3], so values 1 and
     * 3 at level 7 last 1 + 2 = 3 turns.
     */
    private static byte effectDuration(final byte kind, final byte level) {
        final short index;
        if ((index = Skill.indexOfSpecialId(kind)) >= 0 && Skill.specialTargets != null && Skill.specialTargets[index] != null && Skill.specialTargets[index].length >= 4) {
            return (byte)(Skill.specialTargets[index][2] + level / Skill.specialTargets[index][3]);
        }
        return 0;
    }
    
    /**
     * Converts a stat to a percent chance: a tenth of it, capped at 60; 450 gives 45 and 900 gives
     * 60.
     */
    private static byte ratePercent(final int value) {
        int rate;
        if ((rate = value / 10) > 60) {
            rate = 60;
        }
        return (byte)rate;
    }
    
    /**
     * Draws the floating numbers still alive, nulls finished ones, and drops the whole array once
     * none remain; returns true when none were drawn.
     */
    private boolean drawFloatTexts(final Graphics graphics) {
        boolean done = true;
        for (byte i = 0; this.floatTexts != null && i < this.floatTexts.length; ++i) {
            if (this.floatTexts[i] != null) {
                if (this.floatTexts[i].alive) {
                    this.floatTexts[i].draw(graphics, 33);
                    done = false;
                }
                else {
                    this.floatTexts[i] = null;
                }
            }
        }
        if (done) {
            this.floatTexts = null;
        }
        return done;
    }
    
    /**
     * Same as drawFloatTexts for the numbers produced by applied side effects.
     */
    private boolean drawDamageTexts(final Graphics graphics) {
        boolean done = true;
        for (byte i = 0; this.damageTexts != null && i < this.damageTexts.length; ++i) {
            if (this.damageTexts[i] != null) {
                if (this.damageTexts[i].alive) {
                    this.damageTexts[i].draw(graphics, 33);
                    done = false;
                }
                else {
                    this.damageTexts[i] = null;
                }
            }
        }
        if (done) {
            this.damageTexts = null;
        }
        return done;
    }
    
    /**
     * Advances each running death timer once per paint frame, toggling visibility on even values,
     * so a timer of 10 toggles five times. At 0 the enemy's still image (kind 0) or animation is
     * released and it stays hidden. The result reflects the last running timer in index order:
     * false while it still counts, true once it has ended, and true when none ran.
     */
    private boolean updateDeathBlink() {
        boolean done = true;
        for (byte i = 0; this.deathTimers != null && i < this.deathTimers.length; ++i) {
            if (this.deathTimers[i] > 0) {
                this.deathTimers[i]--;
                if (this.deathTimers[i] % 2 == 0) {
                    this.enemies[i].visible = !this.enemies[i].visible;
                }
                if (this.deathTimers[i] <= 0) {
                    if (this.enemies[i].kind == 0) {
                        this.enemies[i].image = null;
                    }
                    else {
                        this.enemies[i].animation = null;
                    }
                    this.enemies[i].visible = false;
                    done = true;
                }
                else {
                    done = false;
                }
            }
        }
        return done;
    }
    
    /**
     * Adds delta and keeps the result between 0 and max, but only for a value above 0: 50 with max
     * 100 and delta -70 gives 0, and 0 stays 0 even for a positive delta, so nothing is revived
     * this way.
     */
    private static int clampAdd(int value, final int max, final int delta) {
        if (value > 0) {
            if ((value += delta) < 0) {
                value = 0;
            }
            if (value > max) {
                value = max;
            }
        }
        return value;
    }
    
    /**
     * Draws an HP (kind 1), MP (kind 2) or experience (kind 3) bar of the given width based at y,
     * then numbers above it. The xuelan image is cut into four strips a quarter of its height
     * tall: frame 3 tiles the background, frames 0 and 1 the HP and MP fills, and the strip at
     * twice the tile height the experience fill. Mode 3 skips the bar, mode 2 the numbers.
     */
    public static void drawBar(final Graphics graphics, final MapActor actor, final int width, final int x, final int y, final Image maxDigits, final Image valueDigits, final int digitWidth, final int digitHeight, final int kind, final int mode, final boolean unused) {
        if (xueLanImage == null) {
            xueLanImage = ImageLoader.load("/sys/xuelan.png", 0);
        }
        short tileWidth = 0;
        short tileHeight = 5;
        if (xueLanImage != null) {
            tileWidth = (short)xueLanImage.getWidth();
            tileHeight = (short)(xueLanImage.getHeight() / 4);
        }
        short filled = 0;
        // Fill length is value * width / maximum, at least 1 pixel while the value is above 0: 37
        // of 500 HP over 74 pixels fills 5, and 3 of 500 would give 0, raised to 1.
        if (mode != 3) {
            if (kind == 1) {
                filled = (short)(actor.statValues[3] * width / actor.computeBattleMaxHp());
            }
            else if (kind == 2) {
                filled = (short)(actor.statValues[5] * width / actor.computeBattleMaxMp());
            }
            else if (kind == 3) {
                filled = (short)(actor.statValues[1] * width / actor.statValues[2]);
            }
            if (filled == 0) {
                if (kind == 1 && actor.statValues[3] > 0) {
                    filled = 1;
                }
                else if (kind == 2 && actor.statValues[5] > 0) {
                    filled = 1;
                }
                else if (kind == 3 && actor.statValues[1] > 0) {
                    filled = 1;
                }
            }
        }
        if (xueLanImage != null && mode != 3) {
            if (GameConfig.debug) {
                graphics.setColor(16711680);
                graphics.drawRect(x, y - tileHeight, width, tileHeight);
            }
            // Whole tiles are drawn, rounded up, and the clip trims the last one to the width: 74
            // pixels of 20-pixel tiles take 4 tiles. The fill uses the same approach with the clip
            // set to the filled length.
            graphics.setClip(x, 0, width, Game.instance.screenHeight);
            final int tiles = width / tileWidth + (width % tileWidth != 0 ? 1 : 0);
            for (byte i = 0; i < tiles; ++i) {
                TextUtil.drawFrame(graphics, xueLanImage, tileWidth, tileHeight, 3, x + i * tileWidth, y, 36, 0);
            }
            if (kind == 1) {
                graphics.setClip(x, 0, filled, Game.instance.screenHeight);
                final int filledTiles = filled / tileWidth + (filled % tileWidth != 0 ? 1 : 0);
                for (byte i = 0; i < filledTiles; ++i) {
                    TextUtil.drawFrame(graphics, xueLanImage, tileWidth, tileHeight, 0, x + i * tileWidth, y, 36, 0);
                }
            }
            else if (kind == 2) {
                graphics.setClip(x, 0, filled, Game.instance.screenHeight);
                final int filledTiles = filled / tileWidth + (filled % tileWidth != 0 ? 1 : 0);
                for (byte i = 0; i < filledTiles; ++i) {
                    TextUtil.drawFrame(graphics, xueLanImage, tileWidth, tileHeight, 1, x + i * tileWidth, y, 36, 0);
                }
            }
            else if (kind == 3) {
                graphics.setClip(x, 0, filled, Game.instance.screenHeight);
                final int filledTiles = filled / tileWidth + (filled % tileWidth != 0 ? 1 : 0);
                for (byte i = 0; i < filledTiles; ++i) {
                    GameUi.drawImageRegion(graphics, xueLanImage, 0, tileHeight << 1, tileWidth, tileHeight, 0, x + i * tileWidth, y, 36);
                }
            }
            // The clip is reset to the full screen for later drawing.
            graphics.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
        }
        if (mode == 2) {
            return;
        }
        // Numbers are centred on the bar: frame 11 of the digit sheet as a separator, the current
        // value ending just left of centre (anchor 40, bottom-right), and the maximum starting
        // just after the separator (anchor 36, bottom-left).
        final short textX = (short)(x + width / 2);
        final short textY = (short)(y - tileHeight);
        if (kind == 1) {
            TextUtil.drawFrame(graphics, valueDigits, digitWidth, digitHeight, 11, textX, textY, 36, 0);
            TextUtil.drawNumber(graphics, actor.statValues[3], textX - 1, textY, valueDigits, digitWidth, digitHeight, 40);
            TextUtil.drawNumber(graphics, actor.computeBattleMaxHp(), textX + digitWidth + 1, textY, maxDigits, digitWidth, digitHeight, 36);
            return;
        }
        if (kind == 2) {
            TextUtil.drawFrame(graphics, valueDigits, digitWidth, digitHeight, 11, textX, textY, 36, 0);
            TextUtil.drawNumber(graphics, actor.statValues[5], textX - 1, textY, valueDigits, digitWidth, digitHeight, 40);
            TextUtil.drawNumber(graphics, actor.computeBattleMaxMp(), textX + digitWidth + 1, textY, maxDigits, digitWidth, digitHeight, 36);
            return;
        }
        if (kind == 3) {
            TextUtil.drawFrame(graphics, valueDigits, digitWidth, digitHeight, 11, textX, textY, 36, 0);
            TextUtil.drawNumber(graphics, actor.statValues[1], textX - 1, textY, valueDigits, digitWidth, digitHeight, 40);
            TextUtil.drawNumber(graphics, actor.statValues[2], textX + digitWidth + 1, textY, maxDigits, digitWidth, digitHeight, 36);
        }
    }
}
