/*
 * Runs the battle screen of a turn-based fight. paint draws the background, both rows of
 * combatants, cursors, damage numbers, message boxes and the end sequence. update steps a state
 * machine kept in game.attackCount: 0 starts a slide, 8 slides the rows in and opens command
 * selection at 1, 9 slides back, 2 resolves queued actions, 10 follows battleResult 1 and 11 runs
 * a three-phase slide. The key handlers for commands, targets, skills, roster and combos turn the
 * player's choices into Action objects appended to game.effectList, and runEnemyTurn builds the
 * enemy's Action the same way. While resolving, update pops one Action at a time once every
 * participant is idle, and on an empty queue it calls runEnemyTurn or ends the battle. All of this
 * shares state through the GameScreen2 object: activeUnit usually holds the hero-side combatant,
 * feetItem the enemy-side one or the current target, actors the target list, moveDistance the
 * target cursor and activeRole the selection cursor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    /**
     * Shared battle state. The side arrays, cursors, action queue and flags this class reads and
     * writes live on this object, so the other screens see the same values.
     */
    private GameScreen2 game;
    /**
     * Progress of the attackCount 11 sequence. Phases 1 and 3 add 40 per update, and phase 2 uses
     * it as a 10-tick counter. The command picker's arrow keys reset it to 0.
     */
    private int slideX;
    /**
     * Steps left in the box 4 rectangle move. Each update moves the rectangle by (target -
     * current) / frames, which splits the remaining distance evenly. From x 0 to 100 with 5 steps
     * it goes 20, 40, 60, 80, and the last step copies the target exactly, so integer rounding
     * cannot leave it short.
     */
    int frames = 5;
    /**
     * Box 4 rectangle. Indexes 0 to 3 hold the current x, y, width and height that paint draws,
     * and indexes 4 to 7 hold the target that update moves them towards. It must hold eight values
     * before a box 4 opens.
     */
    int[] rect;
    /**
     * Counts confirmed commands downwards. handleKey lowers it by one per confirmation and stops
     * at -10. Box 5 stays open while it is above 0. runEnemyTurn lets the enemy flee only while it
     * is exactly -1; from a start of 0 that is after the first confirmation and before the second.
     */
    int commandCountdown = 0;
    /**
     * Background gate: paint draws the background or starfield only while this is 0. Values 1 to 3
     * are the steps of the attackCount 11 sequence in update, which sets it back to 0 when the
     * sequence ends.
     */
    private int phase;
    static boolean paused;
    // Rolling starfield drawn while the starfield mode is active
    private int[][] stars;
    /**
     * Index of the full-screen resultAnim sequence being played, or -1 for none. While it is 0 or more,
     * the coin picker is hidden and paint() advances the sequence until it ends.
     */
    byte effect = -1;
    /**
     * Full-screen animation. playSkillAnim loads it, drawBackdrop paints it and updateEndAnim
     * counts its frames in tickCount.
     */
    Animation animation;
    /**
     * Frame index into animation. updateEndAnim raises it only on even values of frameCounter, so
     * the animation runs at half the paint rate.
     */
    private int tickCount = 0;
    /**
     * When set, skill slots are read at game.mode + 4 instead of game.mode, so the combo skills
     * held in the upper slots are used. The combo command sets it, and the attack and skill
     * commands clear it.
     */
    static boolean comboActive = false;
    /**
     * Set by castCombo once a combo is paid for. While it is set, paint reverses the sign of the
     * hero offsets (hpValues and highlight), and with three heroes it draws only the pair named by
     * formation. It is cleared on every command-selection frame and when the heroes' round closes.
     */
    static boolean teamAttack = false;
    /**
     * Frame of the combo cast animation. updateCombo raises it every fourth frame once timer has
     * reached 195, and casts the combo when it reaches the last frame.
     */
    private int skillFrame = 0;
    /**
     * Target type of the skill last fired from the skill menu. updateCombo dispatches on it when
     * the combo intro ends. In the attack layout, a value of 0 makes paint draw the combo target
     * in its row.
     */
    private int skillTargetType = -1;
    /**
     * Set by updateCombo after a combo is cast. While it is set and no starfield runs, paint fills
     * the battle area black instead of drawing the background. It is cleared when command
     * selection is drawn, when the enemy acts and when an attack or skill command starts.
     */
    private boolean blackout = false;
    /**
     * Combo pair flags indexed 0 to 2, set by castCombo from the skill id: 12 or 14 sets 0, 13 or
     * 16 sets 1, 15 or 17 sets 2. paint reads them to draw only the heroes taking part when three
     * heroes are present.
     */
    private int[] formation = {0, 0, 0};
    /**
     * True only for skill 14. Together with formation[0], it makes paint draw all three heroes
     * instead of the pair 0 and 1.
     */
    private boolean doubleStrike = false;
    /**
     * Combo intro clock, raised by 5 per updateCombo call and held at 195. paintCombo uses it as a
     * time, and drawComboSlide uses it as a pixel offset.
     */
    private int timer;
    /**
     * Growth of the combo burst circle. It rises by 20 per call while timer is between 150 and 180
     * and wraps back to 0 at 200.
     */
    private int pulse;
    /**
     * Picks the ray pattern in drawBurst. updateCombo toggles it between 0 and 1.
     */
    private int pulseStep;
    static int frameTicks = 0;

    /**
     * Builds the starfield that paint scrolls while GameScreen2.specialFrame is not -1. It must
     * run before that mode starts, because paint reads stars there. Each row holds x, y, streak
     * length (70 plus a random part), a colour from the four-entry palette, and leftward speed per
     * frame (5 plus a random part). x is drawn from a range 70 px wider than the screen, so some
     * streaks start just off the right edge.
     */
    final void initStars() {
        // The star count is 120 plus a random amount.
        stars = new int[ImageUtil.randomInt(GameScreen2.random, 20) + 120][5];
        int[] colors = {14090240, 16750080, 16774400, 16741120};
        for (int i = 0; i < stars.length; i++) {
            stars[i][0] = ImageUtil.randomInt(GameScreen2.random, GameScreen.screenWidth + 70);
            stars[i][1] = ImageUtil.randomInt(GameScreen2.random, GameScreen.screenHeight);
            stars[i][2] = ImageUtil.randomInt(GameScreen2.random, 20) + 70;
            stars[i][3] = colors[ImageUtil.randomInt(GameScreen2.random, 4)];
            stars[i][4] = ImageUtil.randomInt(GameScreen2.random, 15) + 5;
        }
    }

    /**
     * Only the shared game object is kept, and slideX starts at 0.
     */
    public BattleScreen(GameScreen2 game, GameScreen canvas) {
        this.game = game;
        slideX = 0;
    }

    /**
     * Draws one battle frame in layers: clear, background or starfield, both rows of combatants
     * with any running action effects, the selection or targeting overlay, damage numbers, the
     * light burst, the status bar, an open message box and finally the result sequence. It also
     * writes draw positions back into each combatant and into game (activeDrawX/Y,
     * opponentDrawX/Y), so it has effects beyond drawing. While a target is being picked it
     * returns right after the target overlay.
     */
    final void paint(Graphics g) {
        int color = g.getColor();
        g.setColor(0);
        // The clear uses the canvas height rather than screenHeight, so any area below the battle
        // view is also blanked.
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen2.canvas.getHeight());
        // areaHeight is the vertical space shared by the rows. Outside selection, on screens under
        // 300 px, it is the full height, reduced by slideOffset while sliding. On a 240 px screen
        // with slideOffset 30 during attackCount 8 it is 210, so the rows close up as the slide
        // runs.
        int areaHeight = 135;
        if (GameScreen.screenHeight > 300) {
            areaHeight = 260;
        }
        if (game.attackCount != 1) {
            if (GameScreen.screenHeight < 300) {
                areaHeight = GameScreen.screenHeight;
                if (game.attackCount == 8 || game.attackCount == 9) {
                    areaHeight = GameScreen.screenHeight - game.slideOffset;
                }
            } else {
                areaHeight = 260;
            }
        }
        // Both sides are drawn relative to game.rowInset: enemies start at x = rowInset, players at
        // screenWidth - rowInset, so one value moves both rows.
        int enemyX = game.rowInset;
        // Top of the first row: 20 by default, 65 on a 240 px screen, and 65 + areaHeight / 5
        // above 300 px (117 for areaHeight 260).
        int enemyTop = 20;
        if (GameScreen.screenHeight > 300) {
            enemyTop = 65 + areaHeight / 5;
        } else if (GameScreen.screenHeight == 240) {
            enemyTop = 65;
        }
        int rowHeight;
        // Row spacing is areaHeight split over GameScreen2.mode2 rows, minus 20, and any result
        // above 60 falls back to 50. For example, 240 / 3 - 20 = 60 is kept, while 260 / 2 - 20 =
        // 110 becomes 50.
        if ((rowHeight = areaHeight / GameScreen2.mode2 - 20) > 60) {
            rowHeight = 50;
        }
        // With two rows or fewer, both formations are lowered by 30 px.
        if (GameScreen2.mode2 <= 2) {
            enemyTop += 30;
        }
        int playerX = GameScreen.screenWidth - game.rowInset;
        int playerTop = enemyTop;
        // The background layer is skipped during a cutscene and while an attackCount 11 phase is
        // running.
        if (Cutscene.active == null && phase == 0) {
            int shake = 0;
            // Screen shake: shakeTimer counts down by one per painted frame, and every value
            // divisible by 5 offsets the background 2 px up and left. With shakeTimer 10 the shake
            // shows on 10 and 5 only.
            if (game.shakeTimer % 5 == 0 && game.shakeTimer > 0) {
                shake = 2;
            }
            if (game.shakeTimer > 0) {
                game.shakeTimer--;
            }
            // Starfield mode: a white fill with coloured streaks that move left by their own speed
            // each frame. A streak that has fully left the screen is respawned past the right edge
            // at a new height, so the field keeps its size.
            if (GameScreen2.specialFrame != -1) {
                g.setColor(16777215);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                for (int i = 0; i < stars.length; i++) {
                    g.setColor(stars[i][3]);
                    g.drawLine(stars[i][0], stars[i][1], stars[i][0] + stars[i][2], stars[i][1]);
                    stars[i][0] -= stars[i][4];
                    if (stars[i][0] + stars[i][2] < 0) {
                        stars[i][0] = ImageUtil.randomInt(GameScreen2.random, 70) + GameScreen.screenWidth;
                        stars[i][1] = ImageUtil.randomInt(GameScreen2.random, GameScreen.screenHeight);
                    }
                }
            } else if (!blackout) {
                // The background is centred horizontally. Vertically it is top-aligned when it
                // fits and bottom-aligned when it is taller than the screen, so a 300 px image on
                // a 240 px screen is drawn at y = -60.
                g.drawImage(game.background2, (GameScreen.screenWidth - game.background2.getWidth()) / 2 - shake,
                        0 - shake + (GameScreen.screenHeight - game.background2.getHeight() >= 0 ? 0
                                : GameScreen.screenHeight - game.background2.getHeight()), 0);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
        }
        // Attack layout, used while the active unit is in mode 10, 1 or 6. Enemies are drawn
        // before heroes, so heroes overlap them. Enemy x is enemyX - atkValues + cooldowns2, and
        // hero x is playerX - hpValues + highlight. The other branch draws in the reverse order
        // and adds atkValues for enemies.
        if (game.activeUnit != null && (game.activeUnit.mode == 10 || game.activeUnit.mode == 1 || game.activeUnit.mode == 6)) {
            for (int i = 0; i < game.backupSlots.length; i++) {
                if (game.backupSlots[i] != null) {
                    if (comboActive && comboActive && skillTargetType == 0) {
                        // For a single-target combo, each pass of this loop draws the chosen
                        // target feetItem in row moveDistance in place of the slot's own occupant.
                        Combatant.render(game.feetItem, g, Combatant.getUnitSprite(game.feetItem.typeId, game),
                                enemyX - game.atkValues[game.moveDistance] + game.cooldowns2[game.moveDistance],
                                enemyTop + rowHeight * game.moveDistance + 50, -1);
                    } else {
                        Combatant.render(game.backupSlots[i], g, Combatant.getUnitSprite(game.backupSlots[i].typeId, game),
                                enemyX - game.atkValues[i] + game.cooldowns2[i], enemyTop + rowHeight * i + 50, -1);
                    }
                    // Frame size and a hit anchor are stored on each combatant every frame.
                    // screenX/screenY leave out the cooldowns2 offset and sit 5 px above the draw
                    // baseline, so they do not follow that offset.
                    game.backupSlots[i].spreadX = Animation.getFrameSize(Combatant.getUnitSprite(game.backupSlots[i].typeId, game), game.backupSlots[i].frame, game.backupSlots[i].tick)[0];
                    game.backupSlots[i].spreadY = Animation.getFrameSize(Combatant.getUnitSprite(game.backupSlots[i].typeId, game), game.backupSlots[i].frame, game.backupSlots[i].tick)[1];
                    game.backupSlots[i].screenX = enemyX - game.atkValues[i];
                    game.backupSlots[i].screenY = enemyTop + rowHeight * i + 45;
                    // The target's exact draw position is stored in opponentDrawX/opponentDrawY and later used
                    // as the target's HP bar anchor.
                    if (game.backupSlots[i] == game.feetItem) {
                        game.opponentDrawX = enemyX - game.atkValues[i] + game.cooldowns2[i];
                        game.opponentDrawY = enemyTop + rowHeight * i + 50;
                    }
                }
            }
            for (int i = 0; i < game.units.length; i++) {
                if (game.units[i] != null) {
                    // With teamAttack set, both hero offsets change sign, so a hero with hpValues
                    // 20 is drawn 20 px right of playerX instead of left.
                    if (!teamAttack) {
                        Combatant.render(game.units[i], g, Combatant.getUnitSprite(game.units[i].typeId, game),
                                playerX - game.hpValues[i] + game.highlight[i], playerTop + rowHeight * i + 50, 1);
                    } else {
                        game.heros.size();
                        Combatant.render(game.units[i], g, Combatant.getUnitSprite(game.units[i].typeId, game),
                                playerX + game.hpValues[i] - game.highlight[i], playerTop + rowHeight * i + 50, 1);
                    }
                    game.units[i].spreadX = Animation.getFrameSize(Combatant.getUnitSprite(game.units[i].typeId, game), game.units[i].frame, game.units[i].tick)[0];
                    game.units[i].spreadY = Animation.getFrameSize(Combatant.getUnitSprite(game.units[i].typeId, game), game.units[i].frame, game.units[i].tick)[1];
                    game.units[i].screenX = playerX + game.hpValues[i];
                    game.units[i].screenY = playerTop + rowHeight * i + 45;
                    // The active unit's draw position is stored in activeDrawX/activeDrawY. The player
                    // cursor and HP bar are placed from these values.
                    if (game.units[i] == game.activeUnit) {
                        game.activeDrawX = playerX - game.hpValues[i] + game.highlight[i];
                        game.activeDrawY = playerTop + rowHeight * i + 50;
                    }
                }
            }
            // Running action effects are painted after every sprite, so they appear on top. Only
            // the active unit and feetItem, each in mode 6 with an action, are painted here.
            if (game.activeUnit != null && game.activeUnit.mode == 6 && game.activeUnit.action != null) {
                game.activeUnit.action.paint(g);
            }
            if (game.feetItem != null && game.feetItem.mode == 6 && game.feetItem.action != null) {
                game.feetItem.action.paint(g);
            }
        } else {
            for (int i = 0; i < game.units.length; i++) {
                if (game.units[i] != null) {
                    // Three-hero combo: formation decides who is drawn. formation[0] draws heroes
                    // 0 and 1, or all three in the order 2, 1, 0 when doubleStrike is set.
                    // formation[1] draws 1 and 2, formation[2] draws 0 and 2, and with no flag
                    // each hero is drawn in its own row. These calls run on every pass over a
                    // non-null unit.
                    if (teamAttack && game.heros.size() == 3) {
                        if (formation[0] == 1) {
                            if (doubleStrike) {
                                Combatant.render(game.units[2], g, Combatant.getUnitSprite(game.units[2].typeId, game), playerX + game.hpValues[2] - game.highlight[2], playerTop + (rowHeight << 1) + 50, 1);
                                Combatant.render(game.units[1], g, Combatant.getUnitSprite(game.units[1].typeId, game), playerX + game.hpValues[1] - game.highlight[1], playerTop + rowHeight + 50, 1);
                                Combatant.render(game.units[0], g, Combatant.getUnitSprite(game.units[0].typeId, game), playerX + game.hpValues[0] - game.highlight[0], playerTop + 0 + 50, 1);
                            } else {
                                Combatant.render(game.units[0], g, Combatant.getUnitSprite(game.units[0].typeId, game), playerX + game.hpValues[0] - game.highlight[0], playerTop + 0 + 50, 1);
                                Combatant.render(game.units[1], g, Combatant.getUnitSprite(game.units[1].typeId, game), playerX + game.hpValues[1] - game.highlight[1], playerTop + rowHeight + 50, 1);
                            }
                        } else if (formation[1] == 1) {
                            Combatant.render(game.units[1], g, Combatant.getUnitSprite(game.units[1].typeId, game), playerX + game.hpValues[1] - game.highlight[1], playerTop + rowHeight + 50, 1);
                            Combatant.render(game.units[2], g, Combatant.getUnitSprite(game.units[2].typeId, game), playerX + game.hpValues[2] - game.highlight[2], playerTop + (rowHeight << 1) + 50, 1);
                        } else if (formation[2] == 1) {
                            Combatant.render(game.units[0], g, Combatant.getUnitSprite(game.units[0].typeId, game), playerX + game.hpValues[0] - game.highlight[0], playerTop + 0 + 50, 1);
                            Combatant.render(game.units[2], g, Combatant.getUnitSprite(game.units[2].typeId, game), playerX + game.hpValues[2] - game.highlight[2], playerTop + (rowHeight << 1) + 50, 1);
                        } else {
                            Combatant.render(game.units[i], g, Combatant.getUnitSprite(game.units[i].typeId, game), playerX + game.hpValues[i] - game.highlight[i], playerTop + rowHeight * i + 50, 1);
                        }
                    } else {
                        Combatant.render(game.units[i], g, Combatant.getUnitSprite(game.units[i].typeId, game), playerX - game.hpValues[i] + game.highlight[i], playerTop + rowHeight * i + 50, 1);
                    }
                    // Positions are recorded from the normal row layout even when the combo layout
                    // above drew the hero with reversed offsets.
                    game.units[i].spreadX = Animation.getFrameSize(Combatant.getUnitSprite(game.units[i].typeId, game), game.units[i].frame, game.units[i].tick)[0];
                    game.units[i].spreadY = Animation.getFrameSize(Combatant.getUnitSprite(game.units[i].typeId, game), game.units[i].frame, game.units[i].tick)[1];
                    game.units[i].screenX = playerX + game.hpValues[i];
                    game.units[i].screenY = playerTop + rowHeight * i + 45;
                    if (game.units[i] == game.activeUnit) {
                        game.activeDrawX = playerX - game.hpValues[i] + game.highlight[i];
                        game.activeDrawY = playerTop + rowHeight * i + 50;
                    }
                }
            }
            // In this layout enemies are drawn last, so they overlap the heroes.
            for (int i = 0; i < game.backupSlots.length; i++) {
                if (game.backupSlots[i] != null) {
                    Combatant.render(game.backupSlots[i], g, Combatant.getUnitSprite(game.backupSlots[i].typeId, game), enemyX + game.atkValues[i] + game.cooldowns2[i], enemyTop + rowHeight * i + 50, -1);
                    game.backupSlots[i].spreadX = Animation.getFrameSize(Combatant.getUnitSprite(game.backupSlots[i].typeId, game), game.backupSlots[i].frame, game.backupSlots[i].tick)[0];
                    game.backupSlots[i].spreadY = Animation.getFrameSize(Combatant.getUnitSprite(game.backupSlots[i].typeId, game), game.backupSlots[i].frame, game.backupSlots[i].tick)[1];
                    game.backupSlots[i].screenX = enemyX - game.atkValues[i];
                    game.backupSlots[i].screenY = enemyTop + rowHeight * i + 45;
                    if (game.backupSlots[i] == game.feetItem) {
                        game.opponentDrawX = enemyX - game.atkValues[i] + game.cooldowns2[i];
                        game.opponentDrawY = enemyTop + rowHeight * i + 50;
                    }
                }
            }
            if (game.activeUnit != null && game.activeUnit.mode == 6 && game.activeUnit.action != null) {
                game.activeUnit.action.paint(g);
            }
            if (game.feetItem != null && game.feetItem.mode == 6 && game.feetItem.action != null) {
                game.feetItem.action.paint(g);
            }
        }
        // Selection overlay. Being in attackCount 1 also clears blackout and teamAttack on every
        // frame, so a finished combo's black screen and reversed layout do not carry into
        // selection.
        if (game.attackCount == 1) {
            int selected = game.activeRole;
            blackout = false;
            teamAttack = false;
            // State 88 is target picking, set by beginTargeting. targetEnemies is true when the targets
            // are enemies.
            if (GameScreen2.state == 88) {
                // Ally targeting: the cursor is shifted per row by the shiftX and shiftY tables.
                // That gives x - 10 for row 0, x - 20 for row 1, and x for row 2, 10 px lower. The
                // HP bar follows activeDrawX from the row loop above.
                if (!game.targetEnemies) {
                    int[] size = Animation.getFrameSize(Combatant.getUnitSprite(game.units[game.moveDistance].typeId, game),
                            game.units[game.moveDistance].frame, game.units[game.moveDistance].tick);
                    int x = playerX - (size[0] >> 1);
                    int y = playerTop + rowHeight * game.moveDistance + size[1] / 2 - 30;
                    int[] shiftX = {0, 10, 0};
                    int[] shiftY = {0, 0, 10};
                    ImageUtil.drawRegion(g, GameScreen2.cursorImage,
                            0, 0, GameScreen2.cursorImage.getWidth(), GameScreen2.cursorImage.getHeight(), 0,
                            x - 10 - shiftX[game.moveDistance] + shiftY[game.moveDistance], y + shiftY[game.moveDistance], 0);
                    game.drawHpBar(g, game.units[game.moveDistance], game.activeDrawX - 25 - shiftX[game.moveDistance],
                            playerTop + rowHeight * game.moveDistance + 50 - size[1]);
                    game.drawCharacterPanel(g, game.units[game.moveDistance], -1);
                    if (game.units[game.moveDistance] != null) {
                        game.drawCharacterPanel(g, game.units[game.moveDistance], -1);
                    }
                    // Returning here skips the damage numbers, light burst, boxes and result
                    // sequence for this frame, so none of them are drawn while a target is being
                    // picked.
                    return;
                }
                int[] size = Animation.getFrameSize(Combatant.getUnitSprite(game.backupSlots[game.moveDistance].typeId, game),
                        game.backupSlots[game.moveDistance].frame, game.backupSlots[game.moveDistance].tick);
                // The enemy-targeting cursor uses transform 2 and moves 2 px back and forth every
                // 6 frames. The HP bar sits 20 px higher for enemy typeIds 24, 27 and 30.
                int x = enemyX + (size[0] >> 1);
                int y = enemyTop + rowHeight * game.moveDistance - size[1] / 2 + 10;
                ImageUtil.drawRegion(g, GameScreen2.cursorImage,
                        0, 0, GameScreen2.cursorImage.getWidth(), GameScreen2.cursorImage.getHeight(), 2, x - (GameScreen2.frameCounter / 6 % 2 << 1), y + 40, 0);
                game.drawHpBar(g, game.backupSlots[game.moveDistance], game.opponentDrawX,
                        enemyTop + rowHeight * game.moveDistance + 80 - size[1]
                        - (game.backupSlots[game.moveDistance].typeId != 24 && game.backupSlots[game.moveDistance].typeId != 27
                                && game.backupSlots[game.moveDistance].typeId != 30 ? 0 : 20));
                game.drawCharacterPanel(g, game.backupSlots[game.moveDistance], 1);
                if (game.backupSlots[game.moveDistance] != null) {
                    game.drawCharacterPanel(g, game.backupSlots[game.moveDistance], 1);
                }
                return;
            }
            int direction;
            Combatant selectedUnit;
            int[] size;
            // activeRole is a single index over both sides. Below mode2 it picks
            // units[activeRole], otherwise backupSlots[activeRole - mode2]. With mode2 3,
            // activeRole 4 means enemy slot 1 and direction -1 for the panel.
            if (game.activeRole < GameScreen2.mode2) {
                direction = 1;
                Animation sprite = Combatant.getUnitSprite(game.units[game.activeRole].typeId, game);
                selectedUnit = game.units[game.activeRole];
                size = Animation.getFrameSize(sprite, selectedUnit.frame, selectedUnit.tick);
            } else {
                direction = -1;
                Animation sprite = Combatant.getUnitSprite(game.backupSlots[game.activeRole - GameScreen2.mode2].typeId, game);
                selectedUnit = game.backupSlots[game.activeRole - GameScreen2.mode2];
                size = Animation.getFrameSize(sprite, selectedUnit.frame, selectedUnit.tick);
            }
            int cursorX;
            int cursorY;
            int cursorTransform;
            if (selected < GameScreen2.mode2) {
                // The cursor moves back and forth by 2 px every 6 frames, but only until the
                // command is confirmed; after that it stays still.
                cursorX = playerX - 70 + (!game.confirmed ? GameScreen2.frameCounter / 6 % 2 << 1 : 0);
                cursorY = playerTop + rowHeight * selected + 50 - size[1] / 2 - 10;
                cursorTransform = 0;
            } else {
                cursorX = enemyX - 15 - 10 - (!game.confirmed ? GameScreen2.frameCounter / 6 % 2 << 1 : 0);
                cursorY = enemyTop + rowHeight * selected + 50 - size[1] / 2 - 10;
                cursorTransform = 2;
            }
            ImageUtil.drawRegion(g, GameScreen2.cursorImage, 0, 0,
                    GameScreen2.cursorImage.getWidth(), GameScreen2.cursorImage.getHeight(), cursorTransform, cursorX, cursorY, 0);
            // Coin picker for a confirmed hero. The coin animation sits on one of five slots
            // indexed by actionIndex: 0 top, 1 right, 2 bottom, 3 left, 4 centre, matching the
            // arrow rules in handleKey. On a 240 px screen panelWidth is 220 and left is 61, so
            // slot 1 is at x 147. The picker is hidden while a result sequence plays.
            if (game.activeRole < GameScreen2.mode2 && game.confirmed) {
                int actionIndex = game.actionIndex;
                if (effect < 0) {
                    int panelWidth = GameScreen.screenWidth - 20;
                    int panelHeight = GameScreen.screenHeight - 100;
                    int left = panelWidth - 98 >> 1;
                    int top = panelHeight - 91 >> 1;
                    g.drawImage(game.coinIcon, left, panelHeight - 140 >> 1, 0);
                    int[][] slotPos = {{left + 52, top + 5}, {left + 86, top + 40}, {left + 52, top + 75},
                            {left + 17, top + 40}, {left + 52, top + 40}};
                    Animation.paint(game.coinAnim, g, slotPos[actionIndex][0], slotPos[actionIndex][1], 0,
                            GameScreen2.frameCounter / 2 % Animation.getFrameCount(game.coinAnim, 0), false);
                }
            }
            game.drawCharacterPanel(g, selectedUnit, direction);
            g.setColor(color);
            // The ready mark (two 14 x 21 frames, switching every 3 frames) appears beside the
            // hovered hero only while that hero has not acted and holds no blocking buff.
            if (!game.confirmed && game.activeRole < GameScreen2.mode2 && !game.units[game.activeRole].finished
                    && canAct(game.units[game.activeRole])) {
                ImageUtil.drawFrame(g, game.readyMark, cursorX + GameScreen2.cursorImage.getWidth(), cursorY - 9, 14, 21,
                        GameScreen2.frameCounter / 3 % 2);
            }
        }
        // drawDamageNumbers picks its layout from the last argument. Heroes pass -1 and are drawn
        // near the right edge; enemies pass 1 and are drawn from the left.
        for (byte i = 0; i < game.units.length; i++) {
            if (game.units[i] != null) {
                drawDamageNumbers(g, game.units[i], playerTop + rowHeight * i + 50,
                        Combatant.getUnitSprite(game.units[i].typeId, game), -1);
            }
        }
        for (byte i = 0; i < game.backupSlots.length; i++) {
            if (game.backupSlots[i] != null) {
                drawDamageNumbers(g, game.backupSlots[i], enemyTop + rowHeight * i + 50,
                        Combatant.getUnitSprite(game.backupSlots[i].typeId, game), 1);
            }
        }
        // effectPos is a one-shot request. Setting index 0 to 1 shows twenty white rays around
        // (effectPos[1], effectPos[2]) for one frame. All three entries are then zeroed, so the
        // burst must be requested again to repeat.
        if (Combatant.effectPos[0] == 1) {
            // Radial light burst centred on the effect position
            int cx = Combatant.effectPos[1];
            int cy = Combatant.effectPos[2];
            int savedColor = g.getColor();
            g.setColor(16777215);
            g.fillTriangle(cx - 56, cy - 320, cx - 45, cy - 320, cx - 12, cy - 71);
            g.fillTriangle(cx + 56, cy - 320, cx + 45, cy - 320, cx + 12, cy - 71);
            g.fillTriangle(cx - 56, cy + 320, cx - 45, cy + 320, cx - 12, cy + 71);
            g.fillTriangle(cx + 56, cy + 320, cx + 45, cy + 320, cx + 12, cy + 71);
            g.fillTriangle(cx - 196, cy - 320, cx - 130, cy - 320, cx - 24, cy - 49);
            g.fillTriangle(cx + 196, cy - 320, cx + 130, cy - 320, cx + 24, cy - 49);
            g.fillTriangle(cx - 196, cy + 320, cx - 130, cy + 320, cx - 24, cy + 49);
            g.fillTriangle(cx + 196, cy + 320, cx + 130, cy + 320, cx + 24, cy + 49);
            g.fillTriangle(cx - 240, cy - 235, cx - 240, cy - 249, cx - 61, cy - 61);
            g.fillTriangle(cx + 240, cy - 235, cx + 240, cy - 249, cx + 61, cy - 61);
            g.fillTriangle(cx - 240, cy + 235, cx - 240, cy + 249, cx - 61, cy + 61);
            g.fillTriangle(cx + 240, cy + 235, cx + 240, cy + 249, cx + 61, cy + 61);
            g.fillTriangle(cx - 240, cy - 108, cx - 240, cy - 150, cx - 48, cy - 24);
            g.fillTriangle(cx + 240, cy - 108, cx + 240, cy - 150, cx + 48, cy - 24);
            g.fillTriangle(cx - 240, cy + 108, cx - 240, cy + 150, cx - 48, cy + 24);
            g.fillTriangle(cx + 240, cy + 108, cx + 240, cy + 150, cx + 48, cy + 24);
            g.fillTriangle(cx - 240, cy - 34, cx - 240, cy - 41, cx - 76, cy - 12);
            g.fillTriangle(cx + 240, cy - 34, cx + 240, cy - 41, cx + 76, cy - 12);
            g.fillTriangle(cx - 240, cy + 34, cx - 240, cy + 41, cx - 76, cy + 12);
            g.fillTriangle(cx + 240, cy + 34, cx + 240, cy + 41, cx + 76, cy + 12);
            g.setColor(savedColor);
            for (int i = 0; i < 3; i++) {
                Combatant.effectPos[i] = 0;
            }
        }
        // The status bar is drawn only while GameScreen2.textLines holds text.
        if (GameScreen2.textLines != null) {
            game.drawStatusBar(g);
        }
        if (game.activeBox != null) {
            int boxColor = g.getColor();
            // Box values: 1 draws a centred text box for pendingText, 2 a fixed-width box for
            // promptLabel, 4 a red rectangle three lines thick that update() moves towards its
            // target.
            switch (game.activeBox.value) {
                case 1:
                    if (game.pendingText != null) {
                        // The box 1 width is the text width plus 20 px padding on each side,
                        // centred. A 100 px text on a 240 px screen gives a 140 px box at x 50,
                        // with the text at x 70.
                        int x = (GameScreen.screenWidth - BitmapFont.measureText(game.pendingText) - 40) / 2;
                        GameScreen2.drawButton(g, x, 70, BitmapFont.measureText(game.pendingText) + 40, BitmapFont.getFontHeight() + 10, 0);
                        g.setColor(8279354);
                        BitmapFont.drawText(g, game.pendingText, x + 20, 75, g.getColor());
                        g.setColor(boxColor);
                    }
                    break;
                case 2:
                    g.setColor(8279354);
                    GameScreen2.drawButton(g, 50, 50, GameScreen.screenWidth - 100, BitmapFont.getFontHeight() + 10, 0);
                    BitmapFont.drawText(g, game.promptLabel, (GameScreen.screenWidth - BitmapFont.measureText(game.promptLabel)) / 2, 55, g.getColor());
                    g.setColor(boxColor);
                    break;
                case 4:
                    g.setColor(16711680);
                    // Each inner outline is offset by 1 px and shrunk by 2 px, all taken from
                    // rect's current values.
                    g.drawRoundRect(rect[0], rect[1], rect[2], rect[3], 5, 5);
                    g.drawRoundRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2, 5, 5);
                    g.drawRoundRect(rect[0] + 2, rect[1] + 2, rect[2] - 4, rect[3] - 4, 5, 5);
                    g.setColor(boxColor);
                    break;
                default:
                    g.setColor(boxColor);
                    break;
            }
        }
        // resultAnim advances one frame every second painted frame, using the shared resultFrame counter.
        // When it ends, effect 1 resets the battle and any other value settles the reward. The
        // counters are then cleared so the sequence does not fire twice.
        if (effect >= 0) {
            Animation.paint(game.resultAnim, g, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, effect, GameScreen2.resultFrame, false);
            // resultFrame advances only on even frameCounter values, so a 20-frame sequence takes
            // about 40 painted frames.
            if (GameScreen2.frameCounter % 2 == 0) {
                GameScreen2.resultFrame++;
            }
            if (GameScreen2.resultFrame >= Animation.getFrameCount(game.resultAnim, effect)) {
                if (effect == 1) {
                    game.resetBattle();
                } else {
                    game.settleBattleReward();
                }
                effect = -1;
                game.fadeStep = 0;
                GameScreen2.resultFrame = 0;
            }
        }
    }

    /**
     * Draws and ages one combatant's queued DamageText entries. An entry is drawn while its scale
     * is below 10 and is removed from the queue once it reaches 10. advance() is called on every
     * entry visited. The second entry is handled only once the first entry's scale is at least 10
     * above its own; until then the loop returns, leaving later entries unchanged for this frame.
     */
    private void drawDamageNumbers(Graphics g, Combatant unit, int baseY, Animation sprite, int side) {
        new DamageText();
        if (side == 1) {
            for (byte i = 0; i < unit.queue.size(); i++) {
                DamageText text = (DamageText) unit.queue.elementAt(i);
                if (i == 1 && ((DamageText) unit.queue.elementAt(0)).scale - text.scale < 10) {
                    return;
                }
                if (text.scale < 10) {
                    // Enemy numbers are placed by character count. A non-negative value gets one
                    // character appended, so it counts the same as a value with a minus sign. Both
                    // -25 ("-25") and 25 ("251") have length 3 and give x = 15 * 2 + 5 = 35.
                    String s = "" + text.value;
                    if (text.value >= 0) {
                        s = s + 1;
                    }
                    drawNumber(g, text.value, 15 * (s.length() - 1) + 5,
                            baseY - Animation.getFrameSize(sprite, unit.frame, unit.tick)[1],
                            text.scale, text.critical, text.heal, text.burst, false);
                } else {
                    unit.queue.removeElementAt(i);
                }
                text.advance();
            }
            return;
        }
        for (byte i = 0; i < unit.queue.size(); i++) {
            DamageText text = (DamageText) unit.queue.elementAt(i);
            if (i == 1 && ((DamageText) unit.queue.elementAt(0)).scale - text.scale < 10) {
                return;
            }
            if (text.scale < 10) {
                // Hero numbers are drawn at a fixed x, 70 px from the right edge, and 5 px higher
                // than enemy numbers.
                drawNumber(g, text.value, GameScreen.screenWidth - 70,
                        baseY - 5 - Animation.getFrameSize(sprite, unit.frame, unit.tick)[1],
                        text.scale, text.critical, text.heal, text.burst, false);
            } else {
                unit.queue.removeElementAt(i);
            }
            text.advance();
        }
    }

    /**
     * Draws the absolute value of value as bitmap digits starting at x. Scale 3 or more switches
     * to the larger glyph row (15 x 21 at source y 17); smaller scales use 12 x 17 at source y 0.
     * Glyphs are lifted above y by their height. The digit sheet is chosen by priority: burst,
     * heal, critical, then zero or negative, then positive. isPlayer forces sheet 1.
     */
    private void drawNumber(Graphics g, long value, int x, int y, int scale, boolean isCritical, boolean isHeal,
            boolean isBurst, boolean isPlayer) {
        int srcY = 0;
        int glyphWidth = 12;
        int glyphHeight = 17;
        int offsetY = -17;
        if (scale >= 3) {
            offsetY = -21;
            srcY = 17;
            glyphWidth = 15;
            glyphHeight = 21;
        }
        Image digits;
        if (!isPlayer) {
            if (isBurst) {
                digits = game.digitImages[4];
            } else if (isHeal) {
                digits = game.digitImages[3];
            } else if (isCritical) {
                digits = game.digitImages[2];
            } else if (value <= 0L) {
                digits = game.digitImages[0];
            } else {
                digits = game.digitImages[1];
            }
        } else {
            digits = game.digitImages[1];
        }
        String s = "" + Math.abs(value);
        int length = s.length();
        for (int i = 0; i < length; i++) {
            // glyph strip is ordered 1..9 then 0
            int digit = Integer.parseInt(s.substring(i, i + 1));
            // So digit 1 maps to column 0 and digit 0 to column 9. The value 305 draws columns 2,
            // 9 and 4, each glyphWidth further right.
            if (digit == 0) {
                digit = 9;
            } else {
                digit--;
            }
            ImageUtil.drawRegion(g, digits, digit * glyphWidth, srcY, glyphWidth, glyphHeight, 0, x, y + offsetY, 0);
            x += glyphWidth;
        }
    }

    /**
     * A combatant may act unless its buff list holds any of kinds 3, 32, 4 or 26, and a null list
     * counts as no buffs. This check gates selection, the ready mark, idle animation, the enemy's
     * choice of actor and queue playback.
     */
    private static boolean canAct(Combatant player) {
        if (player.buffs == null) {
            return true;
        }
        if (!Combatant.hasBuff(player, 3) && !Combatant.hasBuff(player, 32) && !Combatant.hasBuff(player, 4)
                && !Combatant.hasBuff(player, 26)) {
            return true;
        }
        return false;
    }

    /**
     * Alias for paint.
     */
    final void paintScene(Graphics g) {
        paint(g);
    }

    /**
     * attackCount 8 starts the slide. update() adds 6 to slideOffset per call until it reaches
     * slideEnd, then opens command selection.
     */
    private void startSlide() {
        game.attackCount = 8;
        game.slideOffset = 0;
    }

    /**
     * Ends a command. From selection (1) it starts the reverse slide (9) and stores 2 in
     * phaseAfterSlide as the state to enter when the slide ends. Otherwise it goes straight to
     * resolving (2). The argument is not read.
     */
    private void finishAction(int i) {
        if (game.attackCount == 1) {
            game.attackCount = 9;
            game.slideOffset = game.slideEnd;
            game.phaseAfterSlide = 2;
            return;
        }
        game.attackCount = 2;
    }

    /**
     * Opens the next queued message box, or none. inputBlocked is cleared first, so input and updates
     * are unblocked even when the queue is empty.
     */
    final void nextMessage() {
        game.activeBox = null;
        game.inputBlocked = false;
        if (game.boxQueue != null && game.boxQueue.size() > 0) {
            game.activeBox = (Slot) game.boxQueue.elementAt(0);
            game.boxQueue.removeElementAt(0);
            game.handleEvent(game.activeBox);
        }
    }

    /**
     * Advances one tick. An open box is handled first. While inputBlocked is set, nothing else runs.
     * The background image must be loaded before the battle state advances.
     */
    final void update() {
        if (game.activeBox != null) {
            switch (game.activeBox.value) {
                // Box 0 types out its text on each tick.
                case 0:
                    game.updateTyping();
                    break;
                case 4:
                    if (frames == 1) {
                        for (byte i = 0; i < 4; i++) {
                            rect[i] = rect[i + 4];
                        }
                    } else {
                        for (byte i = 0; i < 4; i++) {
                            rect[i] += (rect[i + 4] - rect[i]) / frames;
                        }
                    }
                    frames--;
                    // When the last step is done, the next queued box opens.
                    if (frames == 0) {
                        nextMessage();
                    }
                    break;
                case 5:
                    // Box 5 stays open until commandCountdown drops to 0 or below; commandCountdown is
                    // then clamped to 0.
                    if (commandCountdown <= 0) {
                        commandCountdown = 0;
                        nextMessage();
                    }
                    break;
                case 6:
                    nextMessage();
                    break;
                default:
                    break;
            }
        }
        if (game.inputBlocked) {
            return;
        }
        // Scripted events are parsed only during command selection and while no modal dialog is
        // up.
        if (game.attackCount == 1 && !game.modal) {
            game.parseEvents();
        }
        if (game.background2 == null) {
            return;
        }
        // A fresh battle (attackCount 0) starts by sliding the rows in.
        if (game.attackCount == 0) {
            startSlide();
        } else if (game.attackCount == 10) {
            for (byte i = 0; i < game.units.length; i++) {
                if (game.units[i] != null && game.units[i].standing) {
                    Combatant.updateState(game.units[i]);
                }
            }
        } else if (game.attackCount == 11) {
            int half = GameScreen.screenWidth >> 1;
            if (phase == 1) {
                if (slideX < half) {
                    slideX += 40;
                    if (slideX > half) {
                        slideX = 0;
                        phase = 2;
                    }
                }
            } else if (phase == 2) {
                slideX++;
                if (slideX == 10) {
                    phase = 3;
                    slideX = GameScreen.screenWidth >> 1;
                }
            } else if (phase == 3) {
                slideX += 40;
                if (slideX > GameScreen.screenWidth + 50) {
                    phase = 0;
                    slideX = 0;
                    effect = 2;
                    playSkillAnim();
                }
            }
        } else if (game.attackCount == 8) {
            game.slideOffset += 6;
            if (game.slideOffset >= game.slideEnd) {
                game.slideOffset = game.slideEnd;
                for (byte i = 0; i < game.units.length; i++) {
                    if (game.units[i] != null && game.units[i].standing) {
                        game.units[i].side = -1;
                        Combatant.endAction(game.units[i]);
                    }
                }
                for (byte i = 0; i < game.backupSlots.length; i++) {
                    if (game.backupSlots[i] != null && game.backupSlots[i].standing) {
                        game.backupSlots[i].side = 1;
                        Combatant.endAction(game.backupSlots[i]);
                    }
                }
                game.attackCount = 1;
                Combatant[] party = game.units;
                int first = -1;
                for (int i = 0; i < party.length; i++) {
                    if (party[i] != null && party[i].standing && !party[i].finished && canAct(party[i])) {
                        first = i;
                        break;
                    }
                }
                game.activeRole = first;
                clearSelection();
            }
        } else if (game.attackCount == 9) {
            game.slideOffset -= 6;
            if (game.slideOffset <= 0) {
                game.slideOffset = 0;
                game.attackCount = game.phaseAfterSlide;
            }
        } else if (game.attackCount == 2) {
            int pending = game.effectList.size();
            if ((game.activeUnit == null || game.activeUnit.mode == 0) && (game.feetItem == null || game.feetItem.mode == 0)) {
                boolean idle = true;
                Combatant[] actors = game.actors;
                if (actors != null) {
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i] != null && actors[i].mode != 0 && actors[i].mode != 8) {
                            idle = false;
                            break;
                        }
                    }
                }
                if (idle) {
                    if (pending > 0) {
                        // actionDelay adds a 4-tick pause between two actions taken from the queue.
                        game.actionDelay--;
                        if (game.actionDelay <= 0) {
                            game.actionDelay = 4;
                            Action action = (Action) game.effectList.elementAt(0);
                            game.effectList.removeElementAt(0);
                            Combatant actor = action.actor;
                            switch (action.kind) {
                                // Basic attack. side -1 is a hero attacking: activeUnit is the
                                // actor and feetItem the target. side 1 is an enemy attacking,
                                // with the roles swapped. A fallen target is replaced by the first
                                // standing combatant on its side, and if that one is also down
                                // nothing happens.
                                case 1:
                                    if (action.targets[0] == null) {
                                        return;
                                    }
                                    if (action.side == -1) {
                                        game.activeUnit = action.actor;
                                        game.feetItem = action.targets[0];
                                        if (!game.feetItem.standing) {
                                            game.feetItem = firstAlive(game.backupSlots);
                                        }
                                        if (game.feetItem == null || !game.feetItem.standing) {
                                            return;
                                        }
                                    } else if (action.side == 1) {
                                        game.feetItem = action.actor;
                                        game.activeUnit = action.targets[0];
                                        if (!game.activeUnit.standing) {
                                            game.activeUnit = firstAlive(game.units);
                                        }
                                        if (game.activeUnit == null || !game.activeUnit.standing) {
                                            return;
                                        }
                                    }
                                    if (!actor.standing) {
                                        return;
                                    }
                                    if (!canAct(actor)) {
                                        return;
                                    }
                                    Combatant.startAttack(actor, action.amount, action.damages, action.side, action.consumes, false);
                                    break;
                                // Skill. game.actors is the Action's own targets array, so
                                // replacing actors[0] with a standing replacement also changes the
                                // Action. Effects of kind 36 are exempt from retargeting and from
                                // the removal below, so they can reach fallen targets.
                                case 6:
                                    if (action.targets[0] == null) {
                                        return;
                                    }
                                    if (action.side == -1) {
                                        game.activeUnit = action.actor;
                                        if (action.targets != null) {
                                            game.actors = action.targets;
                                            game.feetItem = action.targets[0];
                                            if (!game.feetItem.standing && action.effects != null && action.effects[0].kind != 36) {
                                                game.feetItem = firstAlive(game.backupSlots);
                                                game.actors[0] = game.feetItem;
                                            }
                                        }
                                        if (action.effects != null && action.effects[0].kind != 36
                                                && (game.feetItem == null || !game.feetItem.standing)) {
                                            return;
                                        }
                                    } else if (action.side == 1) {
                                        game.feetItem = action.actor;
                                        if (action.targets != null) {
                                            game.actors = action.targets;
                                            if (action.targets[0].side == -1) {
                                                game.activeUnit = action.targets[0];
                                                if (!game.activeUnit.standing) {
                                                    game.activeUnit = firstAlive(game.units);
                                                    game.actors[0] = game.activeUnit;
                                                }
                                            }
                                        }
                                        if (game.activeUnit == null || !game.activeUnit.standing) {
                                            return;
                                        }
                                    }
                                    // drop fallen targets unless the effect targets the dead
                                    for (byte b = 0; b < game.actors.length; b++) {
                                        if (!game.actors[b].standing && action.effects != null && action.effects[0].kind != 36) {
                                            Combatant[] current = game.actors;
                                            // A fallen target is cut out by copying every other
                                            // element into an array one shorter.
                                            Combatant[] remaining = new Combatant[current.length - 1];
                                            byte count = 0;
                                            for (byte k = 0; k < current.length; k++) {
                                                if (k != b) {
                                                    remaining[count] = current[k];
                                                    count++;
                                                }
                                            }
                                            game.actors = remaining;
                                        }
                                    }
                                    // Nothing is cast when no target is left.
                                    if (game.actors.length == 0) {
                                        return;
                                    }
                                    if (!actor.standing) {
                                        return;
                                    }
                                    if (!canAct(actor)) {
                                        return;
                                    }
                                    Combatant.startSkill(actor, action.skillId, action.effects, action.skillLevel, game.actors,
                                            action.side, action.damages, action.consumes, false);
                                    break;
                                // Swap queued by the roster menu: the hero's swap-out starts, and
                                // the Action carries the incoming member in its replacement field.
                                case 7:
                                    Combatant.startSwapOut(actor, action.side);
                                    break;
                                // Kind 10 sets the actor and target pair the same way as a basic
                                // attack, then starts the actor's swap-out.
                                case 10:
                                    if (action.side == -1) {
                                        game.activeUnit = action.actor;
                                        game.feetItem = action.targets[0];
                                    } else if (action.side == 1) {
                                        game.feetItem = action.actor;
                                        game.activeUnit = action.targets[0];
                                    }
                                    if (!actor.standing) {
                                        return;
                                    }
                                    if (!canAct(actor)) {
                                        return;
                                    }
                                    Combatant.startSwapOut(actor, action.side);
                                    break;
                                // Item use queued by handleTargetKey: actors becomes the item
                                // targets, and startGroupAction receives the per-target amounts.
                                case 11:
                                    if (action.side == -1) {
                                        game.activeUnit = action.actor;
                                        game.feetItem = action.targets[0];
                                    } else if (action.side == 1) {
                                        game.feetItem = action.actor;
                                        game.activeUnit = action.targets[0];
                                    }
                                    if (!actor.standing) {
                                        return;
                                    }
                                    if (!canAct(actor)) {
                                        return;
                                    }
                                    game.actors = action.targets;
                                    Combatant.startGroupAction(actor, action.amounts, action.damages, action.side, action.consumes, false);
                                    break;
                                // Enemy flight, queued by runEnemyTurn.
                                case 13:
                                    if (!actor.standing) {
                                        return;
                                    }
                                    if (!canAct(actor)) {
                                        return;
                                    }
                                    game.actors = action.targets;
                                    Combatant.startFlee(actor);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (pending == 0) {
                        if (game.battleResult == 0) {
                            game.actors = null;
                            if (runEnemyTurn()) {
                                return;
                            }
                            startSlide();
                            return;
                        }
                        if (game.battleResult == 1) {
                            Combatant.resetAll(game.units);
                            game.attackCount = 10;
                            effect = 0;
                        } else if (game.battleResult == -1) {
                            game.attackCount = 1;
                            effect = 1;
                        }
                    }
                }
            }
            // Participants are updated every tick, even while waiting. The identity checks keep a
            // combatant that holds several roles from being updated twice in one tick.
            if (game.activeUnit != null) {
                Combatant.updateState(game.activeUnit);
            }
            if (game.feetItem != null && game.activeUnit != game.feetItem) {
                Combatant.updateState(game.feetItem);
            }
            if (game.actors != null) {
                for (int i = 0; i < game.actors.length; i++) {
                    if (game.actors[i] != null && game.actors[i] != game.activeUnit && game.actors[i] != game.feetItem) {
                        Combatant.updateState(game.actors[i]);
                    }
                }
            }
            // battleResult becomes -1 when hasActiveUnit(true) fails and 1 when
            // hasActiveUnit(false) fails. If both fail, 1 stands because it is set last.
            if (!game.hasActiveUnit(true)) {
                game.battleResult = -1;
            }
            if (!game.hasActiveUnit(false)) {
                game.battleResult = 1;
            }
        }
        // Idle animation for heroes in mode 0 that can act. Because canAct already excludes buff
        // 32, the second branch covers fallen heroes only. A standing hero loops its current
        // sequence from frameCounter / 2. A fallen one steps tick forward on two of every four
        // frames and stops at the last frame of muAnim's first sequence, so that sequence plays
        // once and holds.
        for (int i = 0; i < game.units.length; i++) {
            if (game.units[i] != null && game.units[i].mode == 0 && game.units[i].mode == 0 && canAct(game.units[i])) {
                if (game.units[i].standing && !Combatant.hasBuff(game.units[i], 32)) {
                    if (game.units[i].frame < Combatant.getUnitSprite(game.units[i].typeId, game).sequence.length) {
                        game.units[i].tick = GameScreen2.frameCounter / 2
                                % Combatant.getUnitSprite(game.units[i].typeId, game).sequence[game.units[i].frame].length;
                    }
                } else {
                    if (GameScreen2.frameCounter / 2 % 2 == 0) {
                        game.units[i].tick++;
                    }
                    if (game.units[i].tick >= game.muAnim.sequence[0].length) {
                        game.units[i].tick = game.muAnim.sequence[0].length - 1;
                    }
                }
            }
        }
        // Enemies in mode 0 that can act loop their current sequence the same way. The frame check
        // keeps the sequence index inside the sprite.
        for (int i = 0; i < game.backupSlots.length; i++) {
            if (game.backupSlots[i] != null && game.backupSlots[i].mode == 0 && game.backupSlots[i].mode == 0
                    && canAct(game.backupSlots[i])
                    && game.backupSlots[i].frame < Combatant.getUnitSprite(game.backupSlots[i].typeId, game).sequence.length) {
                game.backupSlots[i].tick = GameScreen2.frameCounter / 2
                        % Combatant.getUnitSprite(game.backupSlots[i].typeId, game).sequence[game.backupSlots[i].frame].length;
            }
        }
    }

    /**
     * Decides what the enemy side does when the queue is empty. It returns false only when the
     * heroes should get the next selection. True means the battle stays in resolving: the enemy
     * queued an action, a round ended, or no hero can act. playersActing tells which side's round
     * is running.
     */
    private boolean runEnemyTurn() {
        // Heroes' round. When none of them can still act, the round closes: both sides are
        // unlocked, and every hero's buffs count down one turn (kinds 33 and 32 do not). Each buff
        // then either expires or applies its per-turn effect.
        if (game.playersActing) {
            if (isSideDone(game.units)) {
                game.playersActing = false;
                teamAttack = false;
                unlockUnits(game.units);
                unlockUnits(game.backupSlots);
                for (int i = 0; i < game.units.length; i++) {
                    if (game.units[i] != null && game.units[i].buffs != null) {
                        for (byte b = 0; b < game.units[i].buffs.size(); b++) {
                            StatusEffect buff = (StatusEffect) game.units[i].buffs.elementAt(b);
                            if (buff.kind != 33 && buff.kind != 32) {
                                buff.turns--;
                            }
                            // Hero buffs expire below 0 turns, enemy buffs at 0 or below. A hero
                            // buff with 1 turn left drops to 0, stays and applies once more, while
                            // the same enemy buff is removed.
                            if (buff.turns < 0) {
                                // The next element moves into index b, so b steps back.
                                game.units[i].buffs.removeElementAt(b--);
                            } else if (game.units[i].standing) {
                                applyStatusEffect(game.units[i], buff);
                            }
                            Combatant.recalcAll(game.units[i]);
                        }
                    }
                }
                return true;
            }
            return false;
        }
        // Enemy round finished: the same buff countdown runs on the enemy side, then the heroes
        // get a round if any of them can act.
        if (isSideDone(game.backupSlots)) {
            unlockUnits(game.units);
            unlockUnits(game.backupSlots);
            for (int i = 0; i < game.backupSlots.length; i++) {
                if (game.backupSlots[i] != null && game.backupSlots[i].buffs != null) {
                    for (byte b = 0; b < game.backupSlots[i].buffs.size(); b++) {
                        StatusEffect buff = (StatusEffect) game.backupSlots[i].buffs.elementAt(b);
                        if (buff.kind != 33 && buff.kind != 32) {
                            buff.turns--;
                        }
                        if (buff.turns <= 0) {
                            game.backupSlots[i].buffs.removeElementAt(b--);
                        } else if (game.backupSlots[i].standing) {
                            applyStatusEffect(game.backupSlots[i], buff);
                        }
                        Combatant.recalcAll(game.backupSlots[i]);
                    }
                }
            }
            if (!isSideDone(game.units)) {
                game.playersActing = true;
                for (byte b = 0; b < game.units.length; b++) {
                    Combatant unit = game.units[b];
                    if (unit != null && unit.standing && (unit.typeId != 0 || unit.items[0] == null
                            || unit.items[1] == null || unit.items[2] == null || unit.items[3] == null
                            || unit.items[0].typeIndex != 130 || unit.items[1].typeIndex != 215
                            || unit.items[2].typeIndex != 218 || unit.items[3].typeIndex != 221) && (unit.typeId != 1
                            || unit.items[0] == null || unit.items[1] == null || unit.items[2] == null
                            || unit.items[3] == null || unit.items[0].typeIndex != 132 || unit.items[1].typeIndex != 217
                            || unit.items[2].typeIndex != 220 || unit.items[3].typeIndex != 223) && unit.typeId == 2
                            && unit.items[0] != null && unit.items[1] != null && unit.items[2] != null
                            && unit.items[3] != null && unit.items[0].typeIndex == 131 && unit.items[1].typeIndex == 216
                            && unit.items[2].typeIndex == 219) {
                        int lastId = unit.items[3].typeIndex;
                    }
                }
                return false;
            }
            game.playersActing = false;
            return true;
        }
        // Enemy action: pick a random hero who is standing and free of buff 32. The loop repeats
        // until it finds one, so at least one such hero must exist.
        blackout = false;
        Combatant target;
        for (target = null; target == null || !target.standing || Combatant.hasBuff(target, 32);
                target = game.units[ImageUtil.randomInt(GameScreen2.random, game.units.length)]) {
        }
        for (byte b = 0; b < game.units.length; b++) {
            if (game.units[b] != null && game.units[b].standing && canAct(game.units[b])
                    && Combatant.hasBuff(game.units[b], 30) && Combatant.hasBuff(game.units[b], 4)) {
                target = game.units[b];
                break;
            }
        }
        game.activeUnit = target;
        Combatant[] enemies = game.backupSlots;
        int readyIndex = -1;
        // The acting enemy is the first one that is standing, unfinished and able to act. Failing
        // that, it is the first one that is standing and unfinished.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && !enemies[i].finished && enemies[i].standing && canAct(enemies[i])) {
                readyIndex = i;
                break;
            }
        }
        int chosen = readyIndex;
        if (readyIndex == -1) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i].standing && !enemies[i].finished) {
                    chosen = i;
                    break;
                }
            }
        }
        game.feetItem = enemies[chosen];
        // Stats come from getStats by index: 1 attack, 2 defense, 3 agility (used as the special
        // rate), 4 magic and 5 accuracy (used as the crit rate).
        int[] targetStats = getStats(game.activeUnit);
        int targetDefense = targetStats[2];
        int targetSpecialRate = targetStats[3];
        Combatant.getElement(game.activeUnit.typeId);
        int[] attackerStats = getStats(game.feetItem);
        int attack = attackerStats[1];
        int specialRate = attackerStats[3];
        int magicAttack = attackerStats[4];
        int critRate = attackerStats[5];
        Action action = new Action();
        int[] result = {1, 0};
        // Flee check. It runs only when commandCountdown is exactly -1, the battle is not fixed, a
        // percent roll is under aiParams[2], and the enemy's hp is below aiParams[1] percent of
        // its maximum. With aiParams[1] 30 and maxHp 500, that means hp under 150.
        if (commandCountdown == -1 && !game.fixedBattle && ImageUtil.randomInt(GameScreen2.random, 100) < game.aiParams[2]
                && game.feetItem.hp < game.aiParams[1] * game.feetItem.maxHp / 100) {
            action.damages = false;
            action.kind = 13;
            action.side = 1;
            action.amount = 0;
            action.skillId = -1;
            action.skillLevel = -1;
            action.actor = game.feetItem;
            game.feetItem.finished = true;
            game.effectList.addElement(action);
        } else {
            // Basic attack or skill: a roll above threshold (50 plus a random part) picks the
            // basic attack, so a higher threshold favours skills. An enemy with no front skills,
            // or whose randomly chosen slot holds skill 49 to 58, falls back to the basic attack.
            int threshold = ImageUtil.randomInt(GameScreen2.random, 10) + 50;
            boolean useBasic;
            if (ImageUtil.randomInt(GameScreen2.random, 100) + 1 > threshold) {
                useBasic = true;
            } else {
                useBasic = false;
            }
            if (game.feetItem.frontCount <= 0) {
                useBasic = true;
            }
            int slot = 0;
            if (!useBasic) {
                if (game.feetItem.frontCount > 0) {
                    slot = ImageUtil.randomInt(GameScreen2.random, game.feetItem.frontCount);
                    if (game.feetItem.slots[slot][0] >= 49 && game.feetItem.slots[slot][0] <= 58) {
                        useBasic = true;
                    }
                } else {
                    useBasic = true;
                }
            }
            action.targets = new Combatant[1];
            action.targets[0] = game.activeUnit;
            game.feetItem.finished = true;
            // The enemy basic attack uses side 1, so calcDamageAlt skips the critical and special
            // branches and returns kind 1 with the attack scaled by a random factor. As a result,
            // damages ends up false.
            if (useBasic) {
                Combatant.getElement(game.feetItem.typeId);
                Combatant.getElement(game.activeUnit.typeId);
                int[] hit = calcDamageAlt(attack, targetSpecialRate, critRate, targetDefense, 100, 1, game.feetItem);
                result[1] = hit[1];
                action.damages = hit[0] == 0;
                action.kind = 1;
                action.side = 1;
                action.amount = -1 * result[1];
                action.skillId = -1;
                action.skillLevel = -1;
                action.actor = game.feetItem;
                game.feetItem.finished = true;
                game.effectList.addElement(action);
            } else {
                int skillId = game.feetItem.slots[slot][0];
                int targetType = SkillData.getTargetType(skillId, game);
                int kind = SkillData.getEffectKind(skillId, game);
                // Enemy skills are built by effect kind and target type. Single-target and
                // sacrifice branches queue the Action and return at once; area branches break out
                // and reach finishAction at the end.
                switch (kind) {
                    // Kind 0 damage skills use magic attack. The single form hits the chosen hero,
                    // the area form every standing hero from aliveTargets(false).
                    case 0:
                        switch (targetType) {
                            case 0: {
                                Combatant.getElement(game.feetItem.typeId);
                                int[] hit = calcDamage(magicAttack, specialRate, critRate, targetDefense, game.feetItem.slots[slot][0],
                                        game.feetItem.slots[slot][1], 1, game.feetItem);
                                game.actors = new Combatant[1];
                                game.actors[0] = game.activeUnit;
                                Action skillAction = new Action();
                                skillAction.targets = new Combatant[1];
                                skillAction.targets[0] = game.activeUnit;
                                skillAction.kind = 6;
                                skillAction.side = 1;
                                skillAction.amount = hit[1];
                                int[] amounts = new int[1];
                                amounts[0] = -1 * hit[1];
                                skillAction.amounts = amounts;
                                StatusEffect[] effects = new StatusEffect[1];
                                StatusEffect buff = new StatusEffect();
                                buff.amount = -1 * hit[1];
                                buff.value = -1 * hit[1];
                                buff.kind = kind;
                                effects[0] = buff;
                                skillAction.effects = effects;
                                skillAction.skillId = game.feetItem.slots[slot][0];
                                skillAction.skillLevel = game.feetItem.slots[slot][1];
                                skillAction.actor = game.feetItem;
                                game.effectList.addElement(skillAction);
                                finishAction(2);
                                return true;
                            }
                            case 1: {
                                game.actors = aliveTargets(false);
                                int[] amounts = new int[game.actors.length];
                                StatusEffect[] effects = new StatusEffect[game.actors.length];
                                for (int i = 0; i < game.actors.length; i++) {
                                    int[] stats = getStats(game.actors[i]);
                                    Combatant.getElement(game.feetItem.typeId);
                                    int defense = stats[2];
                                    Combatant.getElement(game.actors[i].typeId);
                                    result = calcDamage(magicAttack, specialRate, critRate, defense, game.feetItem.slots[slot][0],
                                            game.feetItem.slots[slot][1], 1, game.feetItem);
                                    amounts[i] = -1 * result[1];
                                    StatusEffect buff = new StatusEffect();
                                    buff.kind = kind;
                                    buff.amount = -1 * result[1];
                                    buff.value = -1 * result[1];
                                    effects[i] = buff;
                                }
                                Action skillAction = new Action();
                                skillAction.damages = result[0] == 0;
                                skillAction.targets = game.actors;
                                skillAction.kind = 6;
                                skillAction.side = 1;
                                skillAction.amounts = amounts;
                                skillAction.effects = effects;
                                skillAction.skillId = game.feetItem.slots[slot][0];
                                skillAction.skillLevel = game.feetItem.slots[slot][1];
                                skillAction.actor = game.feetItem;
                                game.effectList.addElement(skillAction);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 18:
                    case 19:
                    case 22:
                    case 27:
                    case 29:
                    case 42:
                        // Damage-with-status kinds. If the skill has power, damage comes from
                        // calcDamage, except for two kinds. Kind 42 takes a power percent of maxMp
                        // and subtracts it from mp directly, setting mp to 1 if it goes below 0.
                        // Kind 5 uses a power percent of maxHp. The status itself triggers when a
                        // percent roll is at or below the skill's hit chance.
                        switch (targetType) {
                            case 0: {
                                game.actors = new Combatant[1];
                                game.actors[0] = game.activeUnit;
                                Action skillAction = new Action();
                                skillAction.targets = new Combatant[1];
                                skillAction.targets[0] = game.activeUnit;
                                skillAction.kind = 6;
                                skillAction.side = 1;
                                if (SkillData.getPower(game.feetItem.slots[slot][0], game, 1) > 0) {
                                    Combatant.getElement(game.feetItem.typeId);
                                    result = calcDamage(magicAttack, targetSpecialRate, critRate, targetDefense,
                                            game.feetItem.slots[slot][0], game.feetItem.slots[slot][1], 1, game.feetItem);
                                    if (kind == 42) {
                                        result[0] = 1;
                                        result[1] = game.actors[0].maxMp * SkillData.getPower(game.feetItem.slots[slot][0], game, 1) / 100;
                                        game.actors[0].mp -= result[1];
                                        if (game.actors[0].mp < 0) {
                                            game.actors[0].mp = 1;
                                        }
                                    } else if (kind == 5) {
                                        result[0] = 1;
                                        result[1] = game.actors[0].maxHp * SkillData.getPower(game.feetItem.slots[slot][0], game, 1) / 100;
                                    }
                                }
                                skillAction.damages = result[0] == 0;
                                skillAction.amount = -1 * result[1];
                                int[] amounts = new int[1];
                                amounts[0] = -1 * result[1];
                                skillAction.amounts = amounts;
                                StatusEffect[] effects = new StatusEffect[1];
                                StatusEffect buff = new StatusEffect();
                                buff.amount = skillAction.amount;
                                if (kind == 42) {
                                    buff.affectsEnergy = true;
                                }
                                buff.value = SkillData.getEffectValue(game.feetItem.slots[slot][0], game, 1);
                                buff.kind = kind;
                                buff.turns = SkillData.getDuration(game.feetItem.slots[slot][0], game, 1);
                                int chance = SkillData.getHitChance(game.feetItem.slots[slot][0], game, 1);
                                if (ImageUtil.randomInt(GameScreen2.random, 100) <= chance) {
                                    buff.triggered = true;
                                } else {
                                    buff.triggered = false;
                                }
                                if (buff.triggered) {
                                    Combatant.onEffectTriggered();
                                }
                                effects[0] = buff;
                                skillAction.effects = effects;
                                skillAction.skillId = game.feetItem.slots[slot][0];
                                skillAction.skillLevel = game.feetItem.slots[slot][1];
                                skillAction.actor = game.feetItem;
                                game.effectList.addElement(skillAction);
                                finishAction(2);
                                return true;
                            }
                            case 1: {
                                game.actors = aliveTargets(false);
                                int[] amounts = new int[game.actors.length];
                                StatusEffect[] effects = new StatusEffect[game.actors.length];
                                for (int i = 0; i < game.actors.length; i++) {
                                    if (SkillData.getPower(game.feetItem.slots[slot][0], game, 1) > 0) {
                                        int[] stats = getStats(game.actors[i]);
                                        Combatant.getElement(game.feetItem.typeId);
                                        int defense = stats[2];
                                        Combatant.getElement(game.actors[i].typeId);
                                        result = calcDamage(magicAttack, specialRate, critRate, defense, game.feetItem.slots[slot][0],
                                                game.feetItem.slots[slot][1], 1, game.feetItem);
                                        if (kind == 42) {
                                            result[0] = 1;
                                            result[1] = game.actors[i].maxMp * SkillData.getPower(game.feetItem.slots[slot][0], game, 1) / 100;
                                            game.actors[i].mp -= result[1];
                                            if (game.actors[i].mp < 0) {
                                                game.actors[i].mp = 1;
                                            }
                                        } else if (kind == 5) {
                                            result[0] = 1;
                                            result[1] = game.actors[i].maxHp * SkillData.getPower(game.feetItem.slots[slot][0], game, 1) / 100;
                                        }
                                    }
                                    amounts[i] = -1 * result[1];
                                    StatusEffect buff = new StatusEffect();
                                    if (kind == 42) {
                                        buff.affectsEnergy = true;
                                    }
                                    buff.amount = -1 * result[1];
                                    buff.value = SkillData.getEffectValue(game.feetItem.slots[slot][0], game, 1);
                                    buff.kind = kind;
                                    buff.turns = SkillData.getDuration(game.feetItem.slots[slot][0], game, 1);
                                    int chance = SkillData.getHitChance(game.feetItem.slots[slot][0], game, 1);
                                    if (ImageUtil.randomInt(GameScreen2.random, 100) <= chance) {
                                        buff.triggered = true;
                                    } else {
                                        buff.triggered = false;
                                    }
                                    if (buff.triggered) {
                                        Combatant.onEffectTriggered();
                                    }
                                    effects[i] = buff;
                                }
                                Action skillAction = new Action();
                                skillAction.damages = result[0] == 0;
                                skillAction.targets = new Combatant[1];
                                skillAction.targets = game.actors;
                                skillAction.kind = 6;
                                skillAction.side = 1;
                                skillAction.amounts = amounts;
                                skillAction.effects = effects;
                                skillAction.skillId = game.feetItem.slots[slot][0];
                                skillAction.skillLevel = game.feetItem.slots[slot][1];
                                skillAction.actor = game.feetItem;
                                game.effectList.addElement(skillAction);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    // Heal kinds. Target type 2 heals the enemy with the lowest hp (the earlier
                    // one on a tie), and type 3 heals every standing enemy. The amount is maxHp /
                    // 10 * effect value / 10 * skill level, so maxHp 1000, value 20 and level 2
                    // give 100 * 20 / 10 * 2 = 400.
                    case 6:
                    case 44:
                        switch (targetType) {
                            case 2: {
                                game.actors = new Combatant[1];
                                // heal the ally with the lowest hp
                                Combatant weakest = null;
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null && enemies[i].standing) {
                                        if (weakest == null) {
                                            weakest = enemies[i];
                                        } else {
                                            weakest = weakest.hp <= enemies[i].hp ? weakest : enemies[i];
                                        }
                                    }
                                }
                                game.actors[0] = weakest;
                                StatusEffect[] effects = new StatusEffect[1];
                                StatusEffect buff = new StatusEffect();
                                buff.value = game.actors[0].maxHp / 10 * SkillData.getEffectValue(game.feetItem.slots[slot][0], game, 1) / 10
                                        * game.feetItem.slots[slot][1];
                                buff.amount = buff.value;
                                buff.kind = kind;
                                effects[0] = buff;
                                int[] amounts = new int[1];
                                amounts[0] = buff.value;
                                Action skillAction = new Action();
                                skillAction.targets = new Combatant[1];
                                skillAction.targets[0] = game.actors[0];
                                skillAction.amounts = amounts;
                                skillAction.effects = effects;
                                skillAction.kind = 6;
                                skillAction.side = 1;
                                skillAction.skillId = game.feetItem.slots[slot][0];
                                skillAction.skillLevel = game.feetItem.slots[slot][1];
                                skillAction.actor = game.feetItem;
                                game.effectList.addElement(skillAction);
                                break;
                            }
                            case 3: {
                                game.actors = aliveTargets(true);
                                int[] amounts = new int[game.actors.length];
                                StatusEffect[] effects = new StatusEffect[game.actors.length];
                                for (int i = 0; i < game.actors.length; i++) {
                                    StatusEffect buff = new StatusEffect();
                                    buff.kind = kind;
                                    buff.value = game.actors[i].maxHp / 10 * SkillData.getEffectValue(game.feetItem.slots[slot][0], game, 1) / 10
                                            * game.feetItem.slots[slot][1];
                                    buff.amount = buff.value;
                                    amounts[i] = buff.value;
                                    effects[i] = buff;
                                    effects[i].value = buff.value;
                                }
                                Action skillAction = new Action();
                                skillAction.targets = game.actors;
                                skillAction.kind = 6;
                                skillAction.side = 1;
                                skillAction.amounts = amounts;
                                skillAction.effects = effects;
                                skillAction.skillId = game.feetItem.slots[slot][0];
                                skillAction.skillLevel = game.feetItem.slots[slot][1];
                                skillAction.actor = game.feetItem;
                                game.effectList.addElement(skillAction);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 9: {
                        // sacrifice: fully restore the other allies
                        int[] amounts = new int[game.backupSlots.length];
                        for (byte b = 0; b < game.backupSlots.length; b++) {
                            if (game.backupSlots[b] != null && game.backupSlots[b].standing && game.backupSlots[b] != game.feetItem) {
                                amounts[b] = game.backupSlots[b].maxHp - game.backupSlots[b].hp;
                                game.backupSlots[b].hp = game.backupSlots[b].maxHp;
                                game.backupSlots[b].mp = game.backupSlots[b].maxMp;
                            } else if (game.backupSlots[b] == game.feetItem) {
                                amounts[b] = game.backupSlots[b].maxHp - game.backupSlots[b].hp;
                            }
                        }
                        StatusEffect[] effects = new StatusEffect[1];
                        StatusEffect buff = new StatusEffect();
                        buff.amount = -1 * result[1];
                        buff.value = -1 * result[1];
                        buff.kind = kind;
                        effects[0] = buff;
                        game.feetItem.hp = 0;
                        Action skillAction = new Action();
                        skillAction.targets = new Combatant[1];
                        skillAction.targets[0] = game.feetItem;
                        skillAction.amounts = amounts;
                        skillAction.effects = effects;
                        skillAction.kind = 6;
                        skillAction.side = 1;
                        skillAction.skillId = game.feetItem.slots[slot][0];
                        skillAction.skillLevel = game.feetItem.slots[slot][1];
                        skillAction.actor = game.feetItem;
                        game.effectList.addElement(skillAction);
                        finishAction(2);
                        return true;
                    }
                    // Kind 10 physical skills use calcDamageAlt with the skill's power as the
                    // percent and side 1, so no critical or special hit happens. The single form
                    // targets the chosen hero. The area form targets every standing hero, using
                    // each one's own agility and defense.
                    case 10:
                        switch (targetType) {
                            case 0: {
                                game.actors = new Combatant[1];
                                game.actors[0] = game.activeUnit;
                                action = new Action();
                                action.targets = new Combatant[1];
                                action.targets[0] = game.activeUnit;
                                action.kind = 6;
                                action.side = 1;
                                if (SkillData.getPower(game.feetItem.slots[slot][0], game, 1) > 0) {
                                    int power = SkillData.getPower(game.feetItem.slots[slot][0], game, 1);
                                    Combatant.getElement(game.feetItem.typeId);
                                    Combatant.getElement(game.activeUnit.typeId);
                                    result = calcDamageAlt(attack, specialRate, critRate, targetDefense, power, 1, game.feetItem);
                                }
                                if (result[0] == 0) {
                                    action.damages = true;
                                }
                                action.amount = -1 * result[1];
                                int[] amounts = new int[1];
                                amounts[0] = -1 * result[1];
                                action.amounts = amounts;
                                action.damages = result[0] == 0;
                                action.skillId = skillId;
                                StatusEffect[] effects = new StatusEffect[1];
                                StatusEffect buff = new StatusEffect();
                                buff.amount = action.amount;
                                buff.value = SkillData.getEffectValue(game.feetItem.slots[slot][0], game, 1);
                                buff.kind = kind;
                                buff.skillId = skillId;
                                buff.turns = SkillData.getDuration(game.feetItem.slots[slot][0], game, 1);
                                int chance = SkillData.getHitChance(game.feetItem.slots[slot][0], game, 1);
                                if (ImageUtil.randomInt(GameScreen2.random, 100) <= chance) {
                                    buff.triggered = true;
                                } else {
                                    buff.triggered = false;
                                }
                                if (buff.triggered) {
                                    Combatant.onEffectTriggered();
                                }
                                effects[0] = buff;
                                action.effects = effects;
                                action.skillId = game.feetItem.slots[slot][0];
                                action.skillLevel = game.feetItem.slots[slot][1];
                                action.actor = game.feetItem;
                                break;
                            }
                            case 1: {
                                game.actors = aliveTargets(false);
                                action = new Action();
                                action.targets = game.actors;
                                action.kind = 6;
                                action.side = 1;
                                action.skillId = game.feetItem.slots[slot][0];
                                action.skillLevel = game.feetItem.slots[slot][1];
                                int[] hit = new int[2];
                                int[] amounts = new int[game.actors.length];
                                StatusEffect[] effects = new StatusEffect[game.actors.length];
                                for (int i = 0; i < game.actors.length; i++) {
                                    if (SkillData.getPower(game.feetItem.slots[slot][0], game, 1) > 0) {
                                        int power = SkillData.getPower(game.feetItem.slots[slot][0], game, 1);
                                        int defenderSpecialRate = game.actors[i].agility;
                                        Combatant.getElement(game.feetItem.typeId);
                                        int defense = game.actors[i].defense;
                                        Combatant.getElement(game.activeUnit.typeId);
                                        hit = calcDamageAlt(attack, defenderSpecialRate, critRate, defense, power, 1, game.feetItem);
                                    }
                                    amounts[i] = -1 * hit[1];
                                    StatusEffect buff = new StatusEffect();
                                    buff.amount = -1 * hit[1];
                                    buff.value = SkillData.getEffectValue(game.feetItem.slots[slot][0], game, 1);
                                    buff.kind = kind;
                                    buff.turns = SkillData.getDuration(game.feetItem.slots[slot][0], game, 1);
                                    int chance = SkillData.getHitChance(game.feetItem.slots[slot][0], game, 1);
                                    if (ImageUtil.randomInt(GameScreen2.random, 100) <= chance) {
                                        buff.triggered = true;
                                    } else {
                                        buff.triggered = false;
                                    }
                                    if (buff.triggered) {
                                        Combatant.onEffectTriggered();
                                    }
                                    buff.skillId = action.skillId;
                                    effects[i] = buff;
                                }
                                action.damages = hit[0] == 0;
                                action.amounts = amounts;
                                action.effects = effects;
                                action.actor = game.feetItem;
                                break;
                            }
                            default:
                                break;
                        }
                        game.effectList.addElement(action);
                        finishAction(2);
                        return true;
                    default:
                        break;
                }
                // Kinds and target types without a branch only mark the enemy finished; the turn
                // still ends through finishAction.
                game.feetItem.finished = true;
            }
        }
        finishAction(2);
        return true;
    }

    /**
     * Drops the chosen actor and target, unconfirms the command and clears the labels, so the next
     * confirmation rebuilds them.
     */
    private void clearSelection() {
        game.activeUnit = null;
        game.feetItem = null;
        game.confirmed = false;
        game.commandLabels = null;
    }

    /**
     * Fills the enemy slot at moveDistance from enemyList. If no replacement comes, the reward is
     * settled when hasActiveUnit(false) fails; otherwise the battle state simply resumes. A new
     * enemy starts unfinished and idle, the stage returns to resolving, and atkValues for its slot
     * is set to its frame width plus 30 px.
     */
    final void chooseReplacement() {
        game.feetItem = null;
        game.backupSlots[game.moveDistance] = null;
        game.feetItem = GameScreen2.findAvailableUnit(game.enemyList, game.backupSlots, game.effectList);
        if (game.feetItem == null) {
            if (!game.hasActiveUnit(false)) {
                game.settleBattleReward();
                return;
            }
            GameScreen2.state = GameScreen2.BATTLE;
            return;
        }
        game.feetItem.finished = false;
        game.attackCount = 2;
        game.backupSlots[game.moveDistance] = game.feetItem;
        game.atkValues[game.moveDistance] = Animation.getFrameSize(Combatant.getUnitSprite(game.feetItem.typeId, game),
                game.feetItem.frame, game.feetItem.tick)[0] + 30;
        Combatant.resetToIdle(game.feetItem, -1);
        GameScreen2.state = GameScreen2.BATTLE;
    }

    /**
     * Key handling for an open box. Most box kinds end by passing the key to keyReleased. Box 2
     * clears only when the highlighted label equals promptLabel, otherwise inputBlocked stays set and
     * further input is blocked.
     */
    private void handleBoxKey(int key) {
        switch (game.activeBox.value) {
            case 0:
                game.skipTyping();
                break;
            case 1:
                // Box 1 is dismissed by its stored key code (boxCloseKey), by 53 or by -6. boxCloseKey 0
                // then marks it as ready to close in handleKey.
                if (key == game.boxCloseKey || key == 53 || key == -6) {
                    game.boxCloseKey = 0;
                    game.inputBlocked = false;
                }
                game.keyReleased(key);
                return;
            case 2:
                if (game.attackCount == 8) {
                    game.keyReleased(key);
                    return;
                }
                game.inputBlocked = false;
                if (key == -6 || key == -5 || key == 53) {
                    if (game.commandLabels != null && game.commandLabels[game.actionIndex].equals(game.promptLabel)) {
                        nextMessage();
                    } else {
                        game.inputBlocked = true;
                    }
                }
                game.keyReleased(key);
                return;
            case 4:
                // Box 4, the moving rectangle, keeps input blocked while it runs.
                game.inputBlocked = true;
                break;
            case 5:
                // Box 5 lets input through only while commandCountdown is above 0.
                game.inputBlocked = false;
                if (commandCountdown <= 0) {
                    game.inputBlocked = true;
                }
                break;
            case 6:
                game.inputBlocked = false;
                break;
            default:
                // Other box values swallow the key without passing it on.
                return;
        }
        game.keyReleased(key);
    }

    /**
     * Command selection input. With an open box, the key goes to handleBoxKey first, and anything
     * still blocked, or any stage other than attackCount 1, stops here. Before confirmation, keys
     * move the cursor over the hovered side and fire confirms a hero. After confirmation, arrows
     * move the coin picker and fire runs the chosen command by its label.
     */
    final void handleKey(int key) {
        int offset = 0;
        if (game.activeBox != null) {
            handleBoxKey(key);
        }
        if (game.inputBlocked) {
            return;
        }
        if (game.attackCount != 1) {
            if (game.activeBox != null && game.activeBox.value == 1 && game.boxCloseKey == 0) {
                nextMessage();
            }
            return;
        }
        if (!game.confirmed) {
            switch (key) {
                case -6:
                case -5:
                case 53:
                    // Fire confirms only a hero who is standing, has not acted and can act. An
                    // enemy row (activeRole at or above mode2) cannot be confirmed.
                    if (game.activeRole < GameScreen2.mode2 && game.units[game.activeRole].standing
                            && !game.units[game.activeRole].finished && canAct(game.units[game.activeRole])) {
                        Combatant unit = game.units[game.activeRole];
                        // A free ultimate clears any pending hints when a hero is confirmed.
                        if (game.freeUltimate) {
                            game.pendingHints.removeAllElements();
                        }
                        // Each confirmed command lowers commandCountdown by one, to at least -10. This is
                        // what allows the enemy's kind 13 action when commandCountdown is -1.
                        if (commandCountdown > -10) {
                            commandCountdown--;
                        }
                        game.confirmed = true;
                        // The five labels come in this fixed order, so actionIndex 0 to 4 matches
                        // both the picker slots and the label checks below. The last choice for
                        // this hero type is restored as the starting slot.
                        game.commandLabels = new String[]{"\u653b\u51fb", "\u7269\u54c1", "\u9003\u8dd1", "\u6280\u80fd",
                                "\u5fc5\u6740"};
                        game.actionIndex = game.lastChoice[unit.typeId][0];
                        game.activeUnit = unit;
                    }
                    break;
                case -2:
                case 56: {
                    // Next row on the same side: activeRole is turned into a side index, moved
                    // with wrap-around past empty slots, and turned back. With mode2 3, activeRole
                    // 4 (enemy slot 1) becomes 1, then 2, then 5.
                    if (game.activeRole >= GameScreen2.mode2) {
                        offset = GameScreen2.mode2;
                    }
                    game.activeRole -= offset;
                    game.activeRole++;
                    if (game.activeRole >= GameScreen2.mode2) {
                        game.activeRole = 0;
                    }
                    Combatant[] side;
                    if (offset > 0) {
                        side = game.backupSlots;
                    } else {
                        side = game.units;
                    }
                    while (side[game.activeRole] == null) {
                        game.activeRole++;
                        if (game.activeRole >= GameScreen2.mode2) {
                            game.activeRole = 0;
                        }
                    }
                    game.activeRole += offset;
                    return;
                }
                case -1:
                case 50: {
                    // Previous row, using the same scheme in the other direction.
                    if (game.activeRole >= GameScreen2.mode2) {
                        offset = GameScreen2.mode2;
                    }
                    game.activeRole -= offset;
                    game.activeRole--;
                    if (game.activeRole < 0) {
                        game.activeRole = GameScreen2.mode2 - 1;
                    }
                    Combatant[] side;
                    if (offset > 0) {
                        side = game.backupSlots;
                    } else {
                        side = game.units;
                    }
                    while (side[game.activeRole] == null) {
                        game.activeRole--;
                        if (game.activeRole < 0) {
                            game.activeRole = GameScreen2.mode2 - 1;
                        }
                    }
                    game.activeRole += offset;
                    return;
                }
                // Key 57 is consumed without effect.
                case 57:
                    return;
                default:
                    break;
            }
            return;
        }
        switch (key) {
            case -7:
                // Cancel returns to choosing a hero.
                clearSelection();
                break;
            case -6:
            case -5:
            case 53: {
                // The picker slot is remembered per hero type before the command runs.
                game.lastChoice[game.activeUnit.typeId][0] = (byte) game.actionIndex;
                String choice = game.commandLabels[game.actionIndex];
                // Ultimate command (label index 4). It is free once while freeUltimate is set,
                // otherwise it costs 2000 gold; without enough gold only a dialog is queued.
                if (choice.equals("\u5fc5\u6740")) {
                    if (game.freeUltimate) {
                        game.freeUltimate = false;
                        playSkillAnim();
                        GameScreen2.queueDialog("\u5fc5\u6740\u7279\u6280\uff0c\u76f4\u63a5\u79d2\u6740\u5168\u90e8\u654c\u4eba", null);
                        break;
                    }
                    if (GameScreen2.gold >= 2000L) {
                        if ((GameScreen2.gold -= 2000L) < 0L) {
                            GameScreen2.gold = 0L;
                        }
                        playSkillAnim();
                        break;
                    }
                    GameScreen2.queueDialog("\u9700\u89812000\u94f6\u4e24\uff0c\u5f53\u524d\u94f6\u4e24\u4e0d\u591f\uff01", null);
                    break;
                }
                // Flee command (label index 2). The first press asks for confirmation and the
                // second, with confirmPending set, acts. In a fixed battle, or on a failed roll,
                // the heroes are locked as finished and the enemy acts at once.
                if (choice.equals("\u9003\u8dd1")) {
                    if (game.activeUnit.standing) {
                        if (!GameScreen2.confirmPending) {
                            GameScreen2.askConfirm("\u662f\u5426\u786e\u5b9a\u9003\u8dd1\uff1f");
                            break;
                        }
                        GameScreen2.confirmPending = false;
                        if (game.fixedBattle) {
                            game.showMessage("\u56fa\u5b9a\u6218\u6597\u4e2d\u4e0d\u80fd\u9003\u8131\uff01");
                            finishAction(2);
                            lockUnits(game.units);
                            runEnemyTurn();
                            break;
                        }
                        // Escape succeeds on a roll of 33 or less out of 100. Every hero leaves
                        // with at least 1 mp, and fallen heroes are revived with 1 hp.
                        if (ImageUtil.randomInt(GameScreen2.random, 100) <= 33) {
                            for (byte b = 0; b < game.heros.size(); b++) {
                                Combatant hero = (Combatant) game.heros.elementAt(b);
                                if (hero.mp == 0) {
                                    hero.mp = 1;
                                }
                                if (!hero.standing) {
                                    hero.standing = true;
                                    hero.hp = 1;
                                }
                            }
                            game.escapeBattle();
                            GameScreen2.encounter = null;
                            GameScreen2.encounterMap = null;
                            GameScreen2.encounterEvent = null;
                            game.showMessage("\u9003\u8dd1\u6210\u529f");
                            break;
                        }
                        game.showMessage("\u9003\u8dd1\u5931\u8d25!");
                        lockUnits(game.units);
                        finishAction(2);
                        runEnemyTurn();
                    }
                    break;
                }
                // Attack command: combo state is cleared, and targeting starts on the enemies in
                // mode 0.
                if (choice.equals("\u653b\u51fb")) {
                    comboActive = false;
                    teamAttack = false;
                    blackout = false;
                    for (int i = 0; i < formation.length; i++) {
                        formation[i] = 0;
                    }
                    doubleStrike = false;
                    beginTargeting(0, true);
                    break;
                }
                // Skill command: the same reset, then the skill menu opens unless the hero has no
                // skills.
                if (choice.equals("\u6280\u80fd")) {
                    comboActive = false;
                    teamAttack = false;
                    blackout = false;
                    for (int i = 0; i < formation.length; i++) {
                        formation[i] = 0;
                    }
                    doubleStrike = false;
                    if (Combatant.hasSkill(game.activeUnit) == 0) {
                        GameScreen2.queueDialog("\u76ee\u524d\u6682\u65e0\u7279\u6280", null);
                        break;
                    }
                    openSkillMenu();
                    break;
                }
                if (choice.equals("\u5546\u57ce")) {
                    // The shop opens only for a standing hero.
                    if (game.activeUnit.standing) {
                        game.openShop();
                    }
                    break;
                }
                if (choice.equals("\u7269\u54c1")) {
                    // Items open only for a standing hero.
                    if (game.activeUnit.standing) {
                        game.openItems();
                    }
                    break;
                }
                // Combo command: for hero types 0 to 2, the menu opens only if
                // comboSkills[type][4] or comboSkills[type][5] is non-zero.
                if (choice.equals("\u5408\u6280")) {
                    comboActive = true;
                    if (game.activeUnit.typeId == 0 && game.comboSkills[0][4] == 0 && game.comboSkills[0][5] == 0) {
                        GameScreen2.queueDialog("\u76ee\u524d\u6682\u65e0\u5408\u4f53\u6280\u80fd", null);
                        break;
                    }
                    if (game.activeUnit.typeId == 1 && game.comboSkills[1][4] == 0 && game.comboSkills[1][5] == 0) {
                        GameScreen2.queueDialog("\u76ee\u524d\u6682\u65e0\u5408\u4f53\u6280\u80fd", null);
                        break;
                    }
                    if (game.activeUnit.typeId == 2 && game.comboSkills[2][4] == 0 && game.comboSkills[2][5] == 0) {
                        GameScreen2.queueDialog("\u76ee\u524d\u6682\u65e0\u5408\u4f53\u6280\u80fd", null);
                        break;
                    }
                    openSkillMenu();
                }
                break;
            }
            // Picker arrows move between the five slots (0 top, 1 right, 2 bottom, 3 left, 4
            // centre). This key moves right: 3 goes to 4; 0, 2 and 4 go to 1; and 1 wraps to 3.
            case -4:
            case 54:
                slideX = 0;
                if (game.actionIndex == 4) {
                    game.actionIndex = 1;
                    break;
                }
                if (game.actionIndex == 3) {
                    game.actionIndex = 4;
                    break;
                }
                if (game.actionIndex == 0) {
                    game.actionIndex = 1;
                    break;
                }
                if (game.actionIndex == 2) {
                    game.actionIndex = 1;
                    break;
                }
                if (game.actionIndex == 1) {
                    game.actionIndex = 3;
                }
                break;
            // Moves left: 1 goes to 4; 0, 2 and 4 go to 3; and 3 wraps to 1.
            case -3:
            case 52:
                slideX = 0;
                if (game.actionIndex == 4) {
                    game.actionIndex = 3;
                    break;
                }
                if (game.actionIndex == 1) {
                    game.actionIndex = 4;
                    break;
                }
                if (game.actionIndex == 0) {
                    game.actionIndex = 3;
                    break;
                }
                if (game.actionIndex == 2) {
                    game.actionIndex = 3;
                    break;
                }
                if (game.actionIndex == 3) {
                    game.actionIndex = 1;
                }
                break;
            // Moves down: 0 goes to 4; 1, 3 and 4 go to 2; and 2 wraps to 0.
            case -2:
            case 56:
                slideX = 0;
                if (game.actionIndex == 4) {
                    game.actionIndex = 2;
                    break;
                }
                if (game.actionIndex == 0) {
                    game.actionIndex = 4;
                    break;
                }
                if (game.actionIndex == 1) {
                    game.actionIndex = 2;
                    break;
                }
                if (game.actionIndex == 3) {
                    game.actionIndex = 2;
                    break;
                }
                if (game.actionIndex == 2) {
                    game.actionIndex = 0;
                }
                break;
            // Moves up: 2 goes to 4; 1, 3 and 4 go to 0; and 0 wraps to 2.
            case -1:
            case 50:
                slideX = 0;
                if (game.actionIndex == 4) {
                    game.actionIndex = 0;
                    break;
                }
                if (game.actionIndex == 2) {
                    game.actionIndex = 4;
                    break;
                }
                if (game.actionIndex == 3) {
                    game.actionIndex = 0;
                    break;
                }
                if (game.actionIndex == 1) {
                    game.actionIndex = 0;
                    break;
                }
                if (game.actionIndex == 0) {
                    game.actionIndex = 2;
                }
                break;
            default:
                break;
        }
        // A box 1 whose close key has been accepted (boxCloseKey 0) is replaced by the next queued
        // message.
        if (game.activeBox != null && game.activeBox.value == 1 && game.boxCloseKey == 0) {
            nextMessage();
        }
    }

    /**
     * Opens target picking. The current state is logged as "state@0" so popHistory can return to
     * it, and state becomes 88. The cursor starts on the first standing candidate, which also
     * becomes feetItem, so at least one standing candidate is needed.
     */
    final void beginTargeting(int targetMode, boolean targetEnemies) {
        game.targetEnemies = targetEnemies;
        game.targetMode = targetMode;
        String entry = GameScreen2.state + "@0";
        GameScreen2.logEntries.addElement(entry);
        GameScreen2.state = 88;
        game.moveDistance = 0;
        if (game.targetEnemies) {
            while (game.backupSlots[game.moveDistance] == null || !game.backupSlots[game.moveDistance].standing) {
                game.moveDistance++;
            }
            game.feetItem = game.backupSlots[game.moveDistance];
            return;
        }
        while (game.units[game.moveDistance] == null || !game.units[game.moveDistance].standing) {
            game.moveDistance++;
        }
        game.feetItem = game.units[game.moveDistance];
    }

    /**
     * Steps the end animation on even frames. After its last frame, the animation is cleared, the
     * screen returns to the previous state and the reward is settled.
     */
    final void updateEndAnim() {
        if (GameScreen2.frameCounter % 2 == 0) {
            tickCount++;
        }
        if (tickCount >= Animation.getFrameCount(animation, 0)) {
            Animation.clear(animation);
            GameScreen2.popHistory();
            game.settleBattleReward();
        }
    }

    /**
     * Each call picks black or white at random as the backdrop, so the screen alternates between
     * them under the animation. The caller's colour is restored afterwards.
     */
    final void drawBackdrop(Graphics g) {
        int color = g.getColor();
        switch (ImageUtil.randomInt(GameScreen2.random, 2)) {
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                Animation.paint(animation, g, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 20, 0, tickCount, false);
                break;
            case 1:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                Animation.paint(animation, g, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 20, 0, tickCount, false);
                break;
            default:
                break;
        }
        g.setColor(color);
    }

    /**
     * Starts the ultimate. The chosen label is blanked, so it matches no command until the labels
     * are rebuilt. The animation is loaded, and every standing enemy is flagged with effectActive.
     */
    private void playSkillAnim() {
        if (game.commandLabels != null) {
            game.commandLabels[game.actionIndex] = "";
        }
        animation = new Animation("/magic/jineng31.ani");
        for (byte i = 0; i < game.backupSlots.length; i++) {
            if (game.backupSlots[i] != null && game.backupSlots[i].standing) {
                game.backupSlots[i].effectActive = true;
            }
        }
    }

    /**
     * Target picking input. Fire runs the pending command (targetMode 0 attack, 1 skill, 3 item).
     * Up/down cycle through candidates: for enemies only standing ones, for players any non-null
     * one, so items that revive can reach the fallen.
     */
    final void handleTargetKey(int key) {
        if (game.activeBox != null) {
            handleBoxKey(key);
        }
        if (game.inputBlocked) {
            return;
        }
        // Target picking acts only during command selection.
        if (game.attackCount != 1) {
            return;
        }
        Combatant[] candidates;
        if (game.targetEnemies) {
            candidates = game.backupSlots;
        } else {
            candidates = game.units;
        }
        switch (key) {
            case -7:
                GameScreen2.popHistory();
                break;
            case -6:
            case -5:
            case 53:
                // The picked combatant's side is set for the coming animation: 1 for enemies, -1
                // for heroes.
                game.feetItem = candidates[game.moveDistance];
                if (game.targetEnemies) {
                    game.feetItem.side = 1;
                } else {
                    game.feetItem.side = -1;
                }
                switch (game.targetMode) {
                    // Attack: calcDamageAlt with percent 100 and side -1 allows critical and
                    // special hits. Buff 35 then adds 30% and buff 43 adds 20%, in turn, so 100
                    // becomes 130 and then 156. damages is true for critical (0) and special (2)
                    // results. The damage, after applyBonusPercent, is added to the damage log.
                    case 0: {
                        GameScreen2.popHistory();
                        getStats(game.activeUnit);
                        int[] targetStats = getStats(game.feetItem);
                        int targetDefense = targetStats[2];
                        game.activeUnit.finished = true;
                        Combatant.getElement(game.feetItem.typeId);
                        int[] attackerStats = getStats(game.activeUnit);
                        int attack = attackerStats[1];
                        int specialRate = attackerStats[3];
                        int critRate = attackerStats[5];
                        game.activeUnit.finished = true;
                        Combatant.getElement(game.activeUnit.typeId);
                        Combatant.getElement(game.feetItem.typeId);
                        int[] hit = calcDamageAlt(attack, specialRate, critRate, targetDefense, 100, -1, game.feetItem);
                        if (Combatant.hasBuff(game.activeUnit, 35)) {
                            hit[1] += hit[1] * 30 / 100;
                        }
                        if (Combatant.hasBuff(game.activeUnit, 43)) {
                            hit[1] += hit[1] * 20 / 100;
                        }
                        Action action = new Action();
                        action.kind = 1;
                        action.damages = hit[0] != 1;
                        action.side = -1;
                        action.amount = -1 * hit[1];
                        action.skillId = -1;
                        action.skillLevel = -1;
                        action.actor = game.activeUnit;
                        action.targets = new Combatant[1];
                        action.targets[0] = game.feetItem;
                        logDamage(game.activeUnit, GameScreen2.applyBonusPercent(game.activeUnit, hit[1], game.feetItem));
                        game.effectList.addElement(action);
                        finishAction(2);
                        break;
                    }
                    case 1:
                        // Single-target skill. Skills 34, 13 and 19 may only be used on fallen
                        // targets; other skills are cast after the energy check. Two pops leave
                        // both the target picker and the skill menu; on low energy, one pop
                        // returns to the menu.
                        if (!comboActive) {
                            int skillId = game.activeUnit.slots[game.mode][0];
                            if (skillId != 34 && skillId != 13 && skillId != 19 || !game.feetItem.standing) {
                                int cost = SkillData.getEnergyCost(skillId, game);
                                if (cost <= game.activeUnit.mp) {
                                    game.actors = new Combatant[1];
                                    game.actors[0] = game.feetItem;
                                    game.activeUnit.finished = true;
                                    reduceEnergy(game.activeUnit, cost);
                                    applySkill(game.activeUnit.slots[!comboActive ? game.mode : game.mode + 4][0],
                                            game.activeUnit.slots[!comboActive ? game.mode : game.mode + 4][1],
                                            game.activeUnit, game.actors);
                                    GameScreen2.popHistory();
                                    GameScreen2.popHistory();
                                    finishAction(2);
                                    break;
                                }
                                GameScreen2.popHistory();
                                GameScreen2.queueDialog("\u5185\u529b\u4e0d\u8db3", null);
                                break;
                            }
                            game.showMessage("\u53ea\u53ef\u5bf9\u6b7b\u4ea1\u89d2\u8272\u4f7f\u7528");
                            break;
                        }
                        castCombo();
                        break;
                    case 3: {
                        // Item. Only item type 10 may be used on a fallen hero, and type 12 is
                        // refused in battle. The item is applied to units[moveDistance], and types
                        // 4 to 7 are marked as not consumed.
                        if (!game.feetItem.standing && game.effectPanel.selected.typeIndex != 10) {
                            game.showMessage("\u4e0d\u80fd\u5bf9\u6b7b\u4ea1\u89d2\u8272\u4f7f\u7528");
                            return;
                        }
                        GameScreen2.popHistory();
                        int itemType = game.effectPanel.selected.typeIndex;
                        if (itemType == 12) {
                            game.showMessage("\u4e0d\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528\uff01");
                            break;
                        }
                        Combatant[] targets = new Combatant[1];
                        targets[0] = game.units[game.moveDistance];
                        int[] deltas = Equipment.getUseItemVal(game.effectPanel.selected, game, targets);
                        // Types 8 to 10 are already applied in full by getUseItemVal.
                        if (itemType >= 8 && itemType <= 10) {
                            deltas[0] = 0;
                        }
                        game.tickItem(game.effectPanel.selected);
                        game.activeUnit.finished = true;
                        Action action = new Action();
                        action.kind = 11;
                        action.amounts = deltas;
                        if (itemType >= 4 && itemType <= 7) {
                            action.consumes = false;
                        } else {
                            action.consumes = true;
                        }
                        action.damages = false;
                        action.side = -1;
                        action.skillId = -1;
                        action.skillLevel = -1;
                        action.targets = targets;
                        game.activeUnit.side = 1;
                        action.actor = game.activeUnit;
                        game.effectList.addElement(action);
                        game.itemOptions = null;
                        game.itemUnit = null;
                        game.mode = 0;
                        finishAction(2);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case -2:
            case 56:
                // Forward with wrap-around: with three slots and slot 2 empty, moving on from slot
                // 1 lands on slot 0.
                game.moveDistance++;
                if (game.moveDistance >= candidates.length) {
                    game.moveDistance = 0;
                }
                while (candidates[game.moveDistance] == null || !(candidates[game.moveDistance].standing || !game.targetEnemies)) {
                    game.moveDistance++;
                    if (game.moveDistance >= candidates.length) {
                        game.moveDistance = 0;
                    }
                }
                break;
            case -1:
            case 50:
                game.moveDistance--;
                if (game.moveDistance < 0) {
                    game.moveDistance = candidates.length - 1;
                }
                while (candidates[game.moveDistance] == null || !(candidates[game.moveDistance].standing || !game.targetEnemies)) {
                    game.moveDistance--;
                    if (game.moveDistance < 0) {
                        game.moveDistance = candidates.length - 1;
                    }
                }
                break;
            default:
                break;
        }
        // feetItem follows the cursor after every key, so paint marks the current candidate.
        game.feetItem = candidates[game.moveDistance];
        if (game.activeBox != null && game.activeBox.value == 1 && game.boxCloseKey == 0) {
            nextMessage();
        }
    }

    /**
     * Opens the skill menu. History is logged, the menu cursor game.mode returns to 0, and
     * SkillMenu.items is cleared so the list is built again; state 19 then shows it.
     */
    private void openSkillMenu() {
        game.mode = 0;
        String entry = GameScreen2.state + "@0";
        GameScreen2.logEntries.addElement(entry);
        SkillMenu.items = null;
        GameScreen2.state = 19;
    }

    /**
     * Skill damage. percent is the skill's power at this level, and 0 returns {1, 0} without
     * rolling. result[0] is 0 for a critical, 2 for a special and 1 for a normal hit. Critical and
     * special need side -1. On side 1, power is scaled by (random + 9) / 10. Base damage is power
     * * percent / 100 - defense, raised by the attacker's affection percent.
     */
    private int[] calcDamage(int power, int specialRate, int critRate, int defense, int skillId, int skillLevel, int side,
            Combatant attacker) {
        int[] result = new int[2];
        int percent;
        if ((percent = SkillData.getPower(skillId, game, skillLevel)) == 0) {
            result[0] = 1;
            result[1] = 0;
            return result;
        }
        int critMul = rollCritical(critRate);
        int specialMul = rollSpecial(specialRate);
        if (critMul > 0 && side == -1) {
            result[0] = 0;
            // Example: power 200, percent 150, defense 100, affection 10 gives (300 - 100) * 110 / 100
            // = 220, or 440 as a critical. Results of 0 or less become a small random number.
            result[1] = critMul * ((power * percent / 100 - defense) * (100 + attacker.affection) / 100);
            if (result[1] <= 0) {
                result[1] = ImageUtil.randomInt(GameScreen2.random, 10);
            }
        } else if (specialMul > 0 && side == -1) {
            // A special hit multiplies by 3: power 200, percent 150, defense 100 and affection 0
            // give 200, tripled to 600.
            result[0] = 2;
            result[1] = specialMul * ((power * percent / 100 - defense) * (100 + attacker.affection) / 100);
            if (result[1] <= 0) {
                result[1] = ImageUtil.randomInt(GameScreen2.random, 9) + 1;
            }
        } else {
            if (side == 1) {
                power = power * (ImageUtil.randomInt(GameScreen2.random, 3) + 9) / 10;
            }
            result[0] = 1;
            result[1] = (power * percent / 100 - defense) * (100 + attacker.affection) / 100;
            if (result[1] <= 0) {
                result[1] = ImageUtil.randomInt(GameScreen2.random, 29) + 1;
            }
        }
        return result;
    }

    /**
     * Like calcDamage, but without defense and with no side check, so critical (x2) and special
     * (x3) apply to either side. Power 100, percent 120 and affection 10 give 120 * 110 / 100 =
     * 132, or 264 as a critical.
     */
    private int[] calcDamageBasic(int power, int critRate, int specialRate, int skillId, int skillLevel, int side,
            Combatant attacker) {
        int[] result = new int[2];
        int percent;
        if ((percent = SkillData.getPower(skillId, game, skillLevel)) == 0) {
            result[0] = 1;
            result[1] = 0;
            return result;
        }
        int critMul = rollCritical(critRate);
        int specialMul = rollSpecial(specialRate);
        if (critMul > 0) {
            result[0] = 0;
            result[1] = critMul * (power * percent / 100 * (100 + attacker.affection) / 100);
            if (result[1] <= 0) {
                result[1] = ImageUtil.randomInt(GameScreen2.random, 10);
            }
        } else if (specialMul > 0) {
            result[0] = 2;
            result[1] = specialMul * (power * percent / 100 * (100 + attacker.affection) / 100);
            if (result[1] <= 0) {
                result[1] = ImageUtil.randomInt(GameScreen2.random, 10);
            }
        } else {
            result[0] = 1;
            result[1] = power * percent / 100 * (100 + attacker.affection) / 100;
            if (result[1] <= 0) {
                result[1] = ImageUtil.randomInt(GameScreen2.random, 10);
            }
        }
        return result;
    }

    /**
     * Rolls the special hit bonus: returns 3 when the roll (out of 1000) is below the rate, else 0.
     */
    private static int rollSpecial(int rate) {
        if (ImageUtil.randomInt(GameScreen2.random, 1000) < rate) {
            return 3;
        }
        return 0;
    }

    /**
     * Physical damage with the percent given directly instead of read from skill data. Attack 150,
     * percent 100, defense 50 and affection 0 give 100. On side 1 with a factor of 9 tenths, the
     * attack becomes 135 and the damage 85. Results of 0 or less become a small random number.
     */
    private int[] calcDamageAlt(int attack, int specialRate, int critRate, int defense, int percent, int side,
            Combatant attacker) {
        int[] result = new int[2];
        int critMul = rollCritical(critRate);
        int specialMul = rollSpecial(specialRate);
        if (critMul > 0 && side == -1) {
            result[0] = 0;
            result[1] = critMul * ((attack * percent / 100 - defense) * (100 + attacker.affection) / 100);
            if (result[1] <= 0) {
                result[1] = ImageUtil.randomInt(GameScreen2.random, 9) + 1;
            }
        } else if (specialMul > 0 && side == -1) {
            result[0] = 2;
            result[1] = specialMul * ((attack * percent / 100 - defense) * (100 + attacker.affection) / 100);
            if (result[1] <= 0) {
                result[1] = ImageUtil.randomInt(GameScreen2.random, 9) + 1;
            }
        } else {
            if (side == 1) {
                attack = attack * (ImageUtil.randomInt(GameScreen2.random, 3) + 9) / 10;
            }
            result[0] = 1;
            result[1] = (attack * percent / 100 - defense) * (100 + attacker.affection) / 100;
            if (result[1] <= 0) {
                result[1] = ImageUtil.randomInt(GameScreen2.random, 29) + 1;
            }
        }
        return result;
    }

    static void reset(int value) {
    }

    /**
     * Adds amount to the log entry for the combatant's index in members, creating the entry if
     * there is none. A combatant not in members is logged under -1, the value Vector.indexOf
     * returns when nothing is found.
     */
    private void logDamage(Combatant unit, int amount) {
        // accumulate the amount into the per-member damage log
        int size = game.damageLog.size();
        int index = game.members.indexOf(unit);
        for (int i = 0; i < size; i++) {
            int[] entry;
            if ((entry = (int[]) game.damageLog.elementAt(i))[0] == index) {
                entry[1] += amount;
                return;
            }
        }
        int[] entry = new int[2];
        entry[0] = index;
        entry[1] = amount;
        game.damageLog.addElement(entry);
    }

    /**
     * Collects the standing combatants of one side in slot order. true takes enemies from
     * backupSlots and sets their side to 1; false takes heroes from units and sets side -1. The
     * result may be empty.
     */
    private Combatant[] aliveTargets(boolean enemies) {
        Combatant[] targets;
        if (enemies) {
            Vector vector = new Vector();
            for (int i = 0; i < game.backupSlots.length; i++) {
                if (game.backupSlots[i] != null && game.backupSlots[i].standing) {
                    game.backupSlots[i].side = 1;
                    vector.addElement(game.backupSlots[i]);
                }
            }
            int size;
            targets = new Combatant[size = vector.size()];
            for (int i = 0; i < size; i++) {
                targets[i] = (Combatant) vector.elementAt(i);
            }
            vector.removeAllElements();
        } else {
            Vector vector = new Vector();
            for (int i = 0; i < game.units.length; i++) {
                if (game.units[i] != null && game.units[i].standing) {
                    game.units[i].side = -1;
                    vector.addElement(game.units[i]);
                }
            }
            int size;
            targets = new Combatant[size = vector.size()];
            for (int i = 0; i < size; i++) {
                targets[i] = (Combatant) vector.elementAt(i);
            }
            vector.removeAllElements();
        }
        return targets;
    }

    /**
     * Rolls a critical hit: returns 2 when the roll (out of 500) is below the rate, else 0.
     */
    private static int rollCritical(int rate) {
        if (ImageUtil.randomInt(GameScreen2.random, 500) < rate) {
            return 2;
        }
        return 0;
    }

    /**
     * Marks every standing combatant finished, so isSideDone treats that side's round as over.
     */
    private static void lockUnits(Combatant[] units) {
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].standing) {
                units[i].finished = true;
            }
        }
    }

    /**
     * Clears finished on every standing combatant for a new round; fallen ones keep their flag.
     */
    static void unlockUnits(Combatant[] units) {
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].standing) {
                units[i].finished = false;
            }
        }
    }

    /**
     * Roster input, with game.mode as the cursor over members. Fire logs the state and opens the
     * menu (state 18): with three options when the member can swap in, otherwise two without the
     * swap. Up and down wrap around.
     */
    final void handleRosterKey(int key) {
        int size;
        if ((size = game.members.size()) <= 0) {
            return;
        }
        switch (key) {
            case -7:
                GameScreen2.popHistory();
                return;
            case -6:
            case -5:
            case 53: {
                String entry = GameScreen2.state + "@0";
                GameScreen2.logEntries.addElement(entry);
                GameScreen2.state = 18;
                GameScreen2.menuIndex = 0;
                if (game.canSwapIn((Combatant) game.members.elementAt(game.mode))) {
                    game.menuOptions = new String[3];
                    game.menuOptions[0] = "\u66f4\u6362\u51fa\u6218";
                    game.menuOptions[1] = "\u72b6\u6001\u5c5e\u6027";
                    game.menuOptions[2] = "\u53d6\u6d88";
                    return;
                }
                game.menuOptions = new String[2];
                game.menuOptions[0] = "\u72b6\u6001\u5c5e\u6027";
                game.menuOptions[1] = "\u53d6\u6d88";
                break;
            }
            case -2:
            case 56:
                game.mode++;
                if (game.mode >= size) {
                    game.mode = 0;
                    return;
                }
                break;
            case -1:
            case 50:
                game.mode--;
                if (game.mode < 0) {
                    game.mode = size - 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    final void handleRosterMenuKey(int key) {
        switch (key) {
            case -7:
                GameScreen2.popHistory();
                game.menuOptions = null;
                break;
            case -6:
            case -5:
            case 53: {
                String choice;
                // A swap does not take effect at once: it is queued as action kind 7 and played
                // when the queue reaches it, ending the hero's turn. Two pops leave both the menu
                // and the roster.
                if ((choice = game.menuOptions[GameScreen2.menuIndex]).equals("\u66f4\u6362\u51fa\u6218")) {
                    GameScreen2.popHistory();
                    GameScreen2.popHistory();
                    game.menuOptions = null;
                    Action action = new Action();
                    action.kind = 7;
                    action.side = -1;
                    action.skillId = -1;
                    action.skillLevel = -1;
                    game.swapUnit = (Combatant) game.members.elementAt(game.mode);
                    action.actor = game.activeUnit;
                    action.replacement = game.swapUnit;
                    game.effectList.addElement(action);
                    game.activeUnit.finished = true;
                    finishAction(2);
                    break;
                }
                // The status option shows the unit status screen, and the cancel option closes the
                // menu.
                if (choice.equals("\u72b6\u6001\u5c5e\u6027")) {
                    game.members.elementAt(game.mode);
                    GameScreen2.showUnitStatus();
                    break;
                }
                if (choice.equals("\u53d6\u6d88")) {
                    GameScreen2.popHistory();
                    game.menuOptions = null;
                }
                return;
            }
            case -2:
            case 56:
                if (++GameScreen2.menuIndex >= game.menuOptions.length) {
                    GameScreen2.menuIndex = 0;
                    return;
                }
                break;
            case -1:
            case 50:
                if (--GameScreen2.menuIndex < 0) {
                    GameScreen2.menuIndex = game.menuOptions.length - 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies seven stats into an array in a fixed order (hp, attack, defense, agility, magic,
     * accuracy, resistance) so that callers can pick them by index.
     */
    private static int[] getStats(Combatant unit) {
        int[] stats = new int[7];
        stats[0] = unit.hp;
        stats[1] = unit.attack;
        stats[2] = unit.defense;
        stats[3] = unit.agility;
        stats[4] = unit.magic;
        stats[5] = unit.accuracy;
        stats[6] = unit.resistance;
        return stats;
    }

    /**
     * Builds a single kind 6 Action for a hero's skill. For each target, an amount and a
     * StatusEffect are computed by the skill's effect kind and the damage is logged. damages
     * becomes true when a branch sees a critical result, and the finished Action is queued on
     * effectList.
     */
    private void applySkill(int skillId, int skillLevel, Combatant caster, Combatant[] targets) {
        int[] casterStats = getStats(caster);
        int attack = casterStats[1];
        int specialRate = casterStats[3];
        int magicAttack = casterStats[4];
        int critRate = casterStats[5];
        caster.finished = true;
        caster.side = -1;
        int[] amounts = new int[targets.length];
        StatusEffect[] effects = new StatusEffect[targets.length];
        Action action = new Action();
        action.kind = 6;
        action.side = -1;
        action.damages = false;
        action.amounts = amounts;
        action.skillId = skillId;
        action.skillLevel = skillLevel;
        action.actor = caster;
        action.targets = targets;
        for (int i = 0; i < targets.length; i++) {
            Combatant target = targets[i];
            int[] targetStats = getStats(target);
            int defense = targetStats[2];
            int magicDefense = targetStats[6];
            int[] result = {1, 0};
            int kind = SkillData.getEffectKind(skillId, game);
            StatusEffect buff = new StatusEffect();
            switch (kind) {
                case 0:
                case 39: {
                    Combatant.getElement(caster.typeId);
                    Combatant.getElement(target.typeId);
                    result = calcDamage(magicAttack, specialRate, critRate, magicDefense, skillId, skillLevel, -1, action.actor);
                    // Bonuses stack in order: typeId 1 with buff 33 gives x6/5, buff 35 adds 30%,
                    // and buff 43 (without buff 34) adds 20%. So 100 becomes 120, then 156, then
                    // 187.
                    if (caster.typeId == 1 && Combatant.hasBuff(caster, 33)) {
                        result[1] = result[1] * 6 / 5;
                    }
                    if (Combatant.hasBuff(caster, 35)) {
                        result[1] += result[1] * 30 / 100;
                    }
                    if (Combatant.hasBuff(caster, 43) && !Combatant.hasBuff(caster, 34)) {
                        result[1] += result[1] * 20 / 100;
                    }
                    buff.kind = kind;
                    buff.level = skillLevel;
                    buff.skillId = skillId;
                    buff.value = -1 * result[1];
                    buff.amount = -1 * result[1];
                    if (result[0] == 0) {
                        action.damages = true;
                    }
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 5:
                case 7:
                case 8:
                case 13:
                case 18:
                case 19:
                case 22:
                case 26:
                case 27:
                case 29:
                case 30:
                case 31:
                case 32:
                case 34:
                case 35:
                case 38:
                case 41:
                case 45: {
                    // Status kinds: the effect lasts getDuration turns with getEffectValue
                    // strength and triggers when a percent roll is at or below the hit chance.
                    // Damage is added only when it triggers and the skill has power. Kind 41 takes
                    // a share of maxMp and kind 34 gives one: with maxMp 200 and power 10, kind 41
                    // ends as -20 and kind 34 as +20.
                    if (kind == 34) {
                        buff.affectsEnergy = true;
                    }
                    buff.kind = kind;
                    buff.skillId = skillId;
                    buff.level = skillLevel;
                    buff.turns = SkillData.getDuration(skillId, game, skillLevel);
                    buff.value = SkillData.getEffectValue(skillId, game, skillLevel);
                    int chance = SkillData.getHitChance(skillId, game, skillLevel);
                    if (ImageUtil.randomInt(GameScreen2.random, 100) <= chance) {
                        buff.triggered = true;
                    } else {
                        buff.triggered = false;
                    }
                    if (buff.triggered) {
                        Combatant.onEffectTriggered();
                    }
                    if (result[0] == 0) {
                        action.damages = true;
                    }
                    if (buff.triggered && SkillData.getPower(skillId, game, skillLevel) > 0) {
                        Combatant.getElement(caster.typeId);
                        Combatant.getElement(target.typeId);
                        result = calcDamage(magicAttack, specialRate, critRate, defense, skillId, skillLevel, -1, action.actor);
                        if (kind == 41) {
                            result[1] = target.maxMp * SkillData.getPower(skillId, game, skillLevel) / 100;
                            result[0] = 1;
                        } else if (kind == 34) {
                            result[1] = -1 * target.maxMp * SkillData.getPower(skillId, game, skillLevel) / 100;
                            result[0] = 1;
                        }
                        if (result[0] == 0) {
                            action.damages = true;
                        }
                        // In this branch the typeId 1 bonus with buff 33 is x3/2.
                        if (caster.typeId == 1 && Combatant.hasBuff(caster, 33)) {
                            result[1] = result[1] * 3 / 2;
                        }
                        if (Combatant.hasBuff(caster, 35)) {
                            result[1] += result[1] * 30 / 100;
                        }
                        if (Combatant.hasBuff(caster, 43) && kind != 34) {
                            result[1] += result[1] * 20 / 100;
                        }
                        result[1] = -result[1];
                        buff.amount = result[1];
                    }
                    break;
                }
                // Kind 4 doubles the calcDamageAlt result, so 80 becomes 160, stored as -160.
                case 4: {
                    int power = SkillData.getPower(skillId, game, skillLevel);
                    Combatant.getElement(game.activeUnit.typeId);
                    Combatant.getElement(target.typeId);
                    (result = calcDamageAlt(attack, specialRate, critRate, defense, power, -1, action.actor))[1] = result[1] << 1;
                    buff.value = -result[1];
                    buff.amount = -result[1];
                    buff.kind = kind;
                    action.side = -1;
                    buff.skillId = skillId;
                    break;
                }
                // Heals: kind 44 restores a fixed 20% of maxHp (100 for maxHp 500), while kinds 6
                // and 36 restore the skill's power as a percent of maxHp.
                case 6:
                case 36:
                case 44:
                    if (kind == 44) {
                        result[1] = (target.maxHp << 1) / 10;
                    } else {
                        result[1] = target.maxHp * SkillData.getPower(skillId, game, skillLevel) / 100;
                    }
                    buff.turns = SkillData.getDuration(skillId, game, skillLevel);
                    buff.level = skillLevel;
                    buff.skillId = skillId;
                    buff.kind = kind;
                    action.side = -1;
                    buff.value = result[1];
                    buff.amount = result[1];
                    break;
                // Sacrifice: the caster's own entry is -2 * maxHp. Every other target gets maxHp -
                // hp + 1 as a kind 6 heal, and full mp.
                case 9:
                    if (target == caster) {
                        result[1] = caster.maxHp * -2;
                        buff.kind = kind;
                    } else {
                        result[1] = target.maxHp - target.hp + 1;
                        targets[i].mp = targets[i].maxMp;
                        buff.kind = 6;
                    }
                    action.side = -1;
                    buff.value = result[1];
                    buff.amount = result[1];
                    break;
                case 10: {
                    int power = SkillData.getPower(skillId, game, skillLevel);
                    Combatant.getElement(game.activeUnit.typeId);
                    Combatant.getElement(target.typeId);
                    result = calcDamageAlt(attack, specialRate, critRate, defense, power, -1, action.actor);
                    if (caster.typeId == 1 && Combatant.hasBuff(caster, 33)) {
                        result[1] = result[1] * 3 / 2;
                    }
                    if (Combatant.hasBuff(caster, 35)) {
                        result[1] += result[1] * 30 / 100;
                    }
                    if (result[0] == 0) {
                        action.damages = true;
                    }
                    if (result[0] == 0) {
                        action.damages = true;
                    }
                    result[1] = -result[1];
                    buff.skillId = skillId;
                    buff.kind = kind;
                    buff.value = result[1];
                    buff.amount = result[1];
                    break;
                }
                // Kinds 11 and 12 store damage over time: half of attack for kind 11, half of
                // magic for kind 12. It is stored only when the effect is triggered and the skill
                // has power.
                case 11:
                    buff.kind = kind;
                    buff.turns = SkillData.getDuration(skillId, game, skillLevel);
                    buff.value = SkillData.getEffectValue(skillId, game, skillLevel);
                    buff.skillId = skillId;
                    if (buff.triggered && SkillData.getPower(skillId, game, skillLevel) > 0) {
                        result[0] = 1;
                        result[1] = attack / 2;
                        if (result[0] == 0) {
                            action.damages = true;
                        }
                        result[1] = -result[1];
                        buff.amount = result[1];
                    }
                    break;
                case 12:
                    buff.kind = kind;
                    buff.turns = SkillData.getDuration(skillId, game, skillLevel);
                    buff.value = SkillData.getEffectValue(skillId, game, skillLevel);
                    if (buff.triggered && SkillData.getPower(skillId, game, skillLevel) > 0) {
                        result[0] = 1;
                        result[1] = magicAttack / 2;
                        if (result[0] == 0) {
                            action.damages = true;
                        }
                        result[1] = -result[1];
                        buff.amount = result[1];
                    }
                    break;
                // Kind 24 takes a fifth of maxHp.
                case 24:
                    result[1] = target.maxHp / 5;
                    buff.kind = kind;
                    buff.skillId = skillId;
                    action.side = -1;
                    buff.value = -result[1];
                    buff.amount = -result[1];
                    break;
                // Kinds 25, 28 and 46 deal no damage; kind 28 stores the skill's power as both
                // amount and value.
                case 25:
                    buff.turns = SkillData.getDuration(skillId, game, skillLevel);
                    buff.kind = kind;
                    action.side = -1;
                    buff.value = 0;
                    buff.amount = 0;
                    break;
                case 28:
                    buff.turns = SkillData.getDuration(skillId, game, skillLevel);
                    buff.kind = kind;
                    action.side = -1;
                    buff.value = 0;
                    buff.skillId = skillId;
                    buff.amount = SkillData.getPower(skillId, game, skillLevel);
                    buff.value = buff.amount;
                    break;
                // Kinds 37 and 40 ignore defense by using calcDamageBasic, with attack for kind 37
                // and magic for kind 40.
                case 37:
                    result = calcDamageBasic(attack, critRate, specialRate, skillId, skillLevel, -1, action.actor);
                    if (caster.typeId == 1 && Combatant.hasBuff(caster, 33)) {
                        result[1] = result[1] * 6 / 5;
                    }
                    if (Combatant.hasBuff(caster, 35)) {
                        result[1] += result[1] * 30 / 100;
                    }
                    buff.kind = kind;
                    buff.skillId = skillId;
                    buff.value = -1 * result[1];
                    buff.amount = -1 * result[1];
                    if (result[0] == 0) {
                        action.damages = true;
                    }
                    break;
                case 40:
                    result = calcDamageBasic(magicAttack, critRate, specialRate, skillId, skillLevel, -1, action.actor);
                    if (caster.typeId == 1 && Combatant.hasBuff(caster, 33)) {
                        result[1] = result[1] * 6 / 5;
                    }
                    if (Combatant.hasBuff(caster, 35)) {
                        result[1] += result[1] * 30 / 100;
                    }
                    buff.kind = kind;
                    buff.skillId = skillId;
                    buff.value = -1 * result[1];
                    buff.amount = -1 * result[1];
                    if (result[0] == 0) {
                        action.damages = true;
                    }
                    break;
                // Kind 43 adds 20% to the calcDamageAlt result, so 50 becomes 60.
                case 43: {
                    buff.turns = SkillData.getDuration(skillId, game, skillLevel);
                    int power = SkillData.getPower(skillId, game, skillLevel);
                    Combatant.getElement(game.activeUnit.typeId);
                    Combatant.getElement(target.typeId);
                    (result = calcDamageAlt(attack, specialRate, critRate, defense, power, -1, action.actor))[1] = result[1] + result[1] * 20 / 100;
                    buff.value = -result[1];
                    buff.amount = -result[1];
                    buff.kind = kind;
                    action.side = -1;
                    buff.skillId = skillId;
                    break;
                }
                case 46:
                    buff.turns = SkillData.getDuration(skillId, game, skillLevel);
                    buff.kind = kind;
                    action.side = -1;
                    buff.value = 0;
                    action.damages = false;
                    buff.amount = 0;
                    break;
                default:
                    break;
            }
            // Each target's amount is logged and stored at that target's index.
            logDamage(caster, GameScreen2.applyBonusPercent(caster, result[1], target));
            amounts[i] = result[1];
            effects[i] = buff;
        }
        action.effects = effects;
        action.amounts = amounts;
        game.effectList.addElement(action);
    }

    /**
     * Spends energy but keeps mp at least 1: mp 30 with cost 30 ends at 1.
     */
    private static void reduceEnergy(Combatant unit, int cost) {
        unit.mp -= cost;
        if (unit.mp <= 0) {
            unit.mp = 1;
        }
    }

    /**
     * Spends sp, floored at 0.
     */
    private static void reduceSp(Combatant unit, int cost) {
        unit.sp -= cost;
        if (unit.sp <= 0) {
            unit.sp = 0;
        }
    }

    /**
     * Casts the combo skill (slot mode + 4) on feetItem. No energy is charged here, since
     * castCombo has already charged sp. Two pops leave the target picker and the menu.
     */
    private void castComboSingle() {
        game.actors = new Combatant[1];
        game.actors[0] = game.feetItem;
        game.activeUnit.finished = true;
        applySkill(game.activeUnit.slots[game.mode + 4][0], game.activeUnit.slots[game.mode + 4][1], game.activeUnit, game.actors);
        GameScreen2.popHistory();
        GameScreen2.popHistory();
        finishAction(2);
    }

    /**
     * Area skill from the menu: checks and spends energy, hits every standing combatant of the
     * chosen side and pops the menu. On low energy it only pops and queues a dialog.
     */
    private void castAreaSkill(boolean enemies) {
        int cost;
        if ((cost = SkillData.getEnergyCost(game.activeUnit.slots[!comboActive ? game.mode : game.mode + 4][0], game)) <= game.activeUnit.mp) {
            game.actors = aliveTargets(enemies);
            reduceEnergy(game.activeUnit, cost);
            applySkill(game.activeUnit.slots[!comboActive ? game.mode : game.mode + 4][0],
                    game.activeUnit.slots[!comboActive ? game.mode : game.mode + 4][1], game.activeUnit, game.actors);
            GameScreen2.popHistory();
            finishAction(2);
            return;
        }
        GameScreen2.popHistory();
        GameScreen2.queueDialog("\u5185\u529b\u4e0d\u8db3", null);
    }

    /**
     * Area combo cast, with no further cost.
     */
    private void castComboArea(boolean enemies) {
        game.actors = aliveTargets(enemies);
        applySkill(game.activeUnit.slots[!comboActive ? game.mode : game.mode + 4][0],
                game.activeUnit.slots[!comboActive ? game.mode : game.mode + 4][1], game.activeUnit, game.actors);
        GameScreen2.popHistory();
        finishAction(2);
    }

    /**
     * Skill menu input. Fire sends by target type: 0 one enemy, 1 all enemies, 2 one ally, 3 all
     * allies, 4 self. The chosen type is stored in skillTargetType, and updateCombo uses it later
     * for combos.
     */
    final void handleSkillKey(int key) {
        if (GameScreen2.countUsableSkills(game.activeUnit) <= 0) {
            return;
        }
        // The menu spans front and back skills, and game.mode wraps within their total.
        int total = game.activeUnit.frontCount + game.activeUnit.backCount;
        switch (key) {
            case -7:
                if (game.activeBox != null) {
                    return;
                }
                SkillMenu.items = null;
                GameScreen2.popHistory();
                return;
            case -6:
            case -5:
            case 53: {
                // The chosen menu row is remembered per hero type.
                game.lastChoice[game.activeUnit.typeId][1] = (byte) game.mode;
                int skillId;
                int targetType = SkillData.getTargetType(skillId = game.activeUnit.slots[!comboActive ? game.mode : game.mode + 4][0], game);
                skillTargetType = targetType;
                GameScreen2.skillInfoVisible = false;
                switch (targetType) {
                    case 0:
                        beginTargeting(1, true);
                        return;
                    case 1:
                        if (!comboActive) {
                            castAreaSkill(true);
                            return;
                        }
                        castCombo();
                        return;
                    case 2:
                        beginTargeting(1, false);
                        return;
                    case 3:
                        if (!comboActive) {
                            castAreaSkill(false);
                            return;
                        }
                        castCombo();
                        return;
                    case 4: {
                        Combatant[] self = {game.activeUnit};
                        int cost;
                        // Self skills skip targeting and are paid for here.
                        if ((cost = SkillData.getEnergyCost(skillId, game)) > game.activeUnit.mp) {
                            GameScreen2.popHistory();
                            GameScreen2.queueDialog("\u5185\u529b\u4e0d\u8db3", null);
                            return;
                        }
                        reduceEnergy(game.activeUnit, cost);
                        applySkill(skillId, game.activeUnit.slots[!comboActive ? game.mode : game.mode + 4][1], game.activeUnit, self);
                        GameScreen2.popHistory();
                        finishAction(2);
                        return;
                    }
                    default:
                        return;
                }
            }
            case -4:
            case 54:
                // Left and right move SkillMenu.cursor with wrap-around. Up and down change
                // game.mode, reset scrolling and clear the item list so the menu rebuilds it.
                if (++SkillMenu.cursor >= SkillMenu.items.length) {
                    SkillMenu.cursor = 0;
                    return;
                }
                break;
            case -3:
            case 52:
                if (--SkillMenu.cursor < 0) {
                    SkillMenu.cursor = SkillMenu.items.length - 1;
                    return;
                }
                break;
            case -2:
            case 56:
                game.scrollOffset = 0;
                game.mode++;
                SkillMenu.items = null;
                if (game.mode >= total) {
                    game.mode = 0;
                    return;
                }
                break;
            case -1:
            case 50:
                game.scrollOffset = 0;
                game.mode--;
                SkillMenu.items = null;
                if (game.mode < 0) {
                    game.mode = total - 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    final void collectGarbage() {
        System.gc();
    }

    /**
     * Pays for and starts a combo. formation and doubleStrike are set from the skill id before any
     * check, so a refused combo leaves them set until the next attack or skill command clears
     * them. On success, teamAttack is set, sp is charged and state 139 begins the combo intro.
     */
    private void castCombo() {
        timer = 0;
        pulse = 0;
        pulseStep = 0;
        skillFrame = 0;
        int skillId = game.activeUnit.slots[!comboActive ? game.mode : game.mode + 4][0];
        new SkillCost(game);
        int cost = SkillCost.costOf(skillId);
        if (skillId == 12 || skillId == 14) {
            formation[0] = 1;
        }
        if (skillId == 13 || skillId == 16) {
            formation[1] = 1;
        }
        if (skillId == 15 || skillId == 17) {
            formation[2] = 1;
        }
        if (skillId == 14) {
            doubleStrike = true;
        } else {
            doubleStrike = false;
        }
        if (cost > game.activeUnit.sp) {
            GameScreen2.popHistory();
            GameScreen2.queueDialog("\u6012\u6c14\u4e0d\u8db3", null);
            return;
        }
        // A lone hero cannot start a combo.
        if (game.heros.size() == 1) {
            GameScreen2.queueDialog("\u5408\u4f53\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528!", null);
            return;
        }
        // Two heroes: six pairings of hero types and skill ids are refused with a dialog, and any
        // other combo needs both heroes standing.
        if (game.heros.size() < 3) {
            Combatant first = (Combatant) game.heros.elementAt(0);
            Combatant second = (Combatant) game.heros.elementAt(1);
            if (first.typeId == 0 && second.typeId == 1 && skillId == 13 && first.standing && second.standing) {
                GameScreen2.queueDialog("\u4e01\u5251\u4e0d\u5728\u961f\u4f0d\u4e2d,\u6b64\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528!", null);
            } else if (first.typeId == 0 && second.typeId == 1 && skillId == 15 && first.standing && second.standing) {
                GameScreen2.queueDialog("\u4e01\u5251\u4e0d\u5728\u961f\u4f0d\u4e2d,\u6b64\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528!", null);
            } else if (first.typeId == 0 && second.typeId == 2 && skillId == 12 && first.standing && second.standing) {
                GameScreen2.queueDialog("\u9752\u9752\u4e0d\u5728\u961f\u4f0d\u4e2d,\u6b64\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528!", null);
            } else if (first.typeId == 0 && second.typeId == 2 && skillId == 17 && first.standing && second.standing) {
                GameScreen2.queueDialog("\u9752\u9752\u4e0d\u5728\u961f\u4f0d\u4e2d,\u6b64\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528!", null);
            } else if (first.typeId == 1 && second.typeId == 2 && skillId == 14 && first.standing && second.standing) {
                GameScreen2.queueDialog("\u79e6\u5cf0\u4e0d\u5728\u961f\u4f0d\u4e2d,\u6b64\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528!", null);
            } else if (first.typeId == 1 && second.typeId == 2 && skillId == 16 && first.standing && second.standing) {
                GameScreen2.queueDialog("\u79e6\u5cf0\u4e0d\u5728\u961f\u4f0d\u4e2d,\u6b64\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528!", null);
            } else {
                if (first.standing && second.standing) {
                    teamAttack = true;
                    reduceSp(game.activeUnit, cost);
                    GameScreen2.state = 139;
                    return;
                }
                GameScreen2.queueDialog("\u961f\u4f0d\u4e2d\u6709\u6b7b\u4ea1\u89d2\u8272,\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528", null);
            }
        } else {
            // Three heroes with someone fallen: hero 0 down refuses skills 14 and 16, hero 1 down
            // refuses 12 and 17, and hero 2 down refuses 13 and 15. With two or more heroes down,
            // the method returns without a dialog.
            Combatant first = (Combatant) game.heros.elementAt(0);
            Combatant second = (Combatant) game.heros.elementAt(1);
            Combatant third = (Combatant) game.heros.elementAt(2);
            if (!first.standing || !second.standing || !third.standing) {
                if (!first.standing && second.standing && third.standing) {
                    if (skillId != 14 && skillId != 16) {
                        teamAttack = true;
                        reduceSp(game.activeUnit, cost);
                        GameScreen2.state = 139;
                        return;
                    }
                    GameScreen2.queueDialog("\u961f\u4f0d\u4e2d\u6709\u6b7b\u4ea1\u89d2\u8272,\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528", null);
                    return;
                }
                if (first.standing && !second.standing && third.standing) {
                    if (skillId != 12 && skillId != 17) {
                        teamAttack = true;
                        reduceSp(game.activeUnit, cost);
                        GameScreen2.state = 139;
                        return;
                    }
                    GameScreen2.queueDialog("\u961f\u4f0d\u4e2d\u6709\u6b7b\u4ea1\u89d2\u8272,\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528", null);
                    return;
                }
                if (!first.standing || !second.standing || third.standing) {
                    return;
                }
                if (skillId == 15 || skillId == 13) {
                    GameScreen2.queueDialog("\u961f\u4f0d\u4e2d\u6709\u6b7b\u4ea1\u89d2\u8272,\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528", null);
                    return;
                }
            }
            teamAttack = true;
            reduceSp(game.activeUnit, cost);
            GameScreen2.state = 139;
        }
    }

    /**
     * Combo intro clock. Between 150 and 180 the burst pulses. At 195 the skill animation steps
     * every fourth frame, and on its last frame the combo is cast with the stored skillTargetType
     * and the battle view goes black.
     */
    final void updateCombo() {
        // timer reaches 150 after 30 calls and 180 after 36, then stops at 195 after 39.
        timer += 5;
        if (timer >= 150 && timer < 180) {
            pulseStep++;
            if (pulseStep == 2) {
                pulseStep = 0;
            }
            pulse += 20;
            if (pulse >= 200) {
                pulse = 0;
            }
        }
        if (timer >= 195) {
            timer = 195;
            if (GameScreen2.frameCounter % 4 == 0) {
                skillFrame++;
            }
            if (skillFrame >= Animation.getFrameCount(null, 0) - 1) {
                skillFrame = Animation.getFrameCount(null, 0) - 1;
                switch (skillTargetType) {
                    case 0:
                        castComboSingle();
                        break;
                    case 1:
                        castComboArea(true);
                        break;
                    case 2:
                        castComboSingle();
                        break;
                    case 3:
                        castComboArea(false);
                        break;
                    case 4: {
                        Combatant[] self = {game.activeUnit};
                        game.lastChoice[game.activeUnit.typeId][1] = (byte) game.mode;
                        applySkill(game.activeUnit.slots[game.mode + 4][0], game.activeUnit.slots[game.mode + 4][1], game.activeUnit, self);
                        GameScreen2.popHistory();
                        finishAction(2);
                        break;
                    }
                    default:
                        break;
                }
                // Once the combo is cast, blackout makes paint show black instead of the
                // background.
                blackout = true;
            }
        }
    }

    /**
     * Combo intro screen: a black frame with a purple band from y 40 down to 40 px above the
     * bottom. The lit burst appears from timer 150; from 180 the unlit call fills black over it.
     * The slide runs for the hero pair the skill id names, and the cast animation plays from 195.
     */
    final void paintCombo(Graphics g) {
        int skillId = game.activeUnit.slots[!comboActive ? game.mode : game.mode + 4][0];
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(62, 17, 83);
        g.fillRect(0, 40, GameScreen.screenWidth, GameScreen.screenHeight - 80);
        if (timer >= 150) {
            drawBurst(g, true);
        }
        if (timer >= 180) {
            drawBurst(g, false);
            g.drawImage(null, 0, 40, 0);
            ImageUtil.drawRegion(g, null, 0, 0, ((Image) null).getWidth(), ((Image) null).getHeight(), 2, GameScreen.screenWidth, 40, 24);
            ImageUtil.drawRegion(g, null, 0, 0, ((Image) null).getWidth(), ((Image) null).getHeight(), 1, 0, GameScreen.screenHeight - 40, 36);
            ImageUtil.drawRegion(g, null, 0, 0, ((Image) null).getWidth(), ((Image) null).getHeight(), 7, GameScreen.screenWidth, GameScreen.screenHeight - 40, 40);
        }
        if (skillId == 12 || skillId == 14) {
            drawComboSlide(g, 0);
        }
        if (skillId == 13 || skillId == 16) {
            drawComboSlide(g, 2);
        }
        if (skillId == 15 || skillId == 17) {
            drawComboSlide(g, 1);
        }
        if (timer >= 195) {
            Animation.paint(null, g, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 0, skillFrame, false);
        }
    }

    /**
     * Places the pair of slide images. The left one is anchored bottom-right at (timer,
     * mid-height) and the right one top-left at (screenWidth - timer, mid-height), so they
     * approach each other by 5 px per updateCombo call. On a 240 px screen they cross once timer
     * passes 120.
     */
    private void drawComboSlide(Graphics g, int pair) {
        if (pair == 0) {
            g.drawImage(null, 0 + timer, GameScreen.screenHeight >> 1, 40);
            g.drawImage(null, GameScreen.screenWidth - timer, GameScreen.screenHeight >> 1, 20);
            return;
        }
        if (pair == 1) {
            g.drawImage(null, 0 + timer, GameScreen.screenHeight >> 1, 40);
            g.drawImage(null, GameScreen.screenWidth - timer, GameScreen.screenHeight >> 1, 20);
            return;
        }
        if (pair == 2) {
            g.drawImage(null, 0 + timer, GameScreen.screenHeight >> 1, 40);
            g.drawImage(null, GameScreen.screenWidth - timer, GameScreen.screenHeight >> 1, 20);
        }
    }

    /**
     * When lit, draws a pale yellow circle of radius 5 + pulse at the centre (a round rect whose
     * arc covers its size) plus three rays chosen by pulseStep. Otherwise the whole screen is
     * filled black.
     */
    private void drawBurst(Graphics g, boolean lit) {
        int w = GameScreen.screenWidth;
        int h = GameScreen.screenHeight;
        if (lit) {
            g.setColor(255, 255, 171);
            g.fillRoundRect((w >> 1) - 5 - pulse, (h >> 1) - 5 - pulse, 10 + (pulse << 1), 10 + (pulse << 1), 360, 360);
            switch (pulseStep) {
                case 0:
                    g.fillTriangle(w >> 1, h >> 1, -10, h >> 1, -10, (h >> 1) - 50);
                    g.fillTriangle(w >> 1, h >> 1, w + 30, 50, w + 30, (h >> 1) - 30);
                    g.fillTriangle(w >> 1, h >> 1, w >> 1, h + 30, (w >> 1) + 50, h + 30);
                    return;
                case 1:
                    g.fillTriangle(w >> 1, h >> 1, 50, -50, -50, 50);
                    g.fillTriangle(w >> 1, h >> 1, w + 30, h >> 1, w + 30, (h >> 1) + 50);
                    g.fillTriangle(w >> 1, h >> 1, 30, h + 30, (w >> 1) - 50, h + 30);
                    return;
                case 2:
                    g.fillTriangle(w >> 1, h >> 1, -10, h >> 1, -10, (h >> 1) + 50);
                    g.fillTriangle(w >> 1, h >> 1, w >> 1, -10, w - 50, -10);
                    g.fillTriangle(w >> 1, h >> 1, w + 10, h - 30, w - 30, h + 10);
                    return;
                default:
                    return;
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, w, h);
    }

    /**
     * A side is done when none of its combatants is standing, unfinished and able to act. In that
     * case one sleeping combatant loses buff 32 so it can act next round: the last one in slot
     * order that is standing and unfinished with buff 32.
     */
    private boolean isSideDone(Combatant[] side) {
        byte sleeping = -1;
        for (int i = 0; i < side.length; i++) {
            if (side[i] != null) {
                if (side[i].standing && !side[i].finished && canAct(side[i])) {
                    return false;
                }
                if (side[i].standing && !side[i].finished && Combatant.hasBuff(side[i], 32)) {
                    sleeping = (byte) i;
                }
            }
        }
        if (sleeping != -1) {
            Combatant.removeBuff(side[sleeping], 32);
        }
        return true;
    }

    /**
     * Returns the first standing combatant, or slot 0 when there is none; callers check the result
     * for null and for standing.
     */
    private static Combatant firstAlive(Combatant[] side) {
        int index = 0;
        for (int i = 0; i < side.length; i++) {
            if (side[i] != null && side[i].standing) {
                index = i;
                break;
            }
        }
        return side[index];
    }

    /**
     * Applies one turn of a buff. Kinds 5, 27 and 29 take a percent of maxHp, kinds 6 and 44 heal
     * by value, and kinds 11, 12 and 41 apply amount, each queueing a DamageText for the number
     * shown. Kind 34 restores value mp up to maxMp but shows maxMp / 10. Afterwards, the reward is
     * settled if hasActiveUnit(false) fails.
     */
    private void applyStatusEffect(Combatant unit, StatusEffect buff) {
        switch (buff.kind) {
            case 5: {
                int change = -1 * (unit.maxHp * buff.value / 100);
                DamageText text = new DamageText();
                // The number is filled in only while hp is above 1; otherwise the queued text
                // keeps its default value.
                if (unit.hp > 1) {
                    text.value = change;
                }
                unit.queue.addElement(text);
                Combatant.changeHp(unit, change);
                break;
            }
            case 6:
            case 44: {
                int change = buff.value;
                DamageText text = new DamageText();
                text.value = change;
                unit.queue.addElement(text);
                Combatant.changeHp(unit, change);
                break;
            }
            case 11:
            case 12: {
                int change = buff.amount;
                DamageText text = new DamageText();
                text.value = change;
                unit.queue.addElement(text);
                Combatant.changeHp(unit, change);
                break;
            }
            case 27:
            case 29: {
                int change = -1 * (unit.maxHp * buff.value / 100);
                // Above level 1, skills 3 and 11 add flat damage. maxHp 800 at value 5 gives -40;
                // skill 3 at level 2 adds 20 + 160 for -220, and skill 11 at level 2 adds 100 for
                // -140.
                if (buff.level > 1) {
                    switch (buff.skillId) {
                        case 3:
                            change -= 20 + 80 * buff.level;
                            break;
                        case 11:
                            change -= 50 * buff.level;
                            break;
                        default:
                            break;
                    }
                }
                DamageText text = new DamageText();
                text.value = change;
                unit.queue.addElement(text);
                Combatant.changeHp(unit, change);
                break;
            }
            case 34: {
                unit.mp += buff.value;
                if (unit.mp > unit.maxMp) {
                    unit.mp = unit.maxMp;
                }
                DamageText text = new DamageText();
                text.value = unit.maxMp / 10;
                text.heal = true;
                unit.queue.addElement(text);
                break;
            }
            case 41: {
                int change = buff.amount;
                DamageText text = new DamageText();
                text.value = change;
                unit.queue.addElement(text);
                Combatant.changeHp(unit, change);
                break;
            }
            default:
                break;
        }
        if (!game.hasActiveUnit(false)) {
            game.settleBattleReward();
        }
    }

    /**
     * Roster list showing up to 80 / lineHeight rows. Once the cursor passes the first page, the
     * window scrolls to keep it on the last visible row: with lineHeight 16 (5 rows), 10 members
     * and cursor 7, rows 3 to 7 are shown. Members that cannot swap in are drawn grey, and an
     * empty roster shows a single centred label.
     */
    final void paintRoster(Graphics g) {
        int color = g.getColor();
        g.setColor(255, 255, 255);
        int size = game.members.size();
        int width = GameScreen.screenWidth - 20;
        int left = (GameScreen.screenWidth - width) / 2;
        int top = (GameScreen.screenHeight - 80) / 2;
        GameScreen2.drawPanel(g, left, top - 8);
        if (size > 0) {
            int lineHeight = BitmapFont.getFontHeight();
            int visible = 80 / lineHeight;
            int first;
            int last;
            if (game.mode < visible) {
                first = 0;
                last = visible + 0 < size ? visible + 0 : size;
            } else {
                last = (first = game.mode - (visible - 1)) + visible < size ? first + visible : size;
            }
            int y = top + 3;
            for (int i = first; i < last; i++) {
                Combatant member = (Combatant) game.members.elementAt(i);
                if (game.mode == i) {
                    g.drawImage(GameScreen2.cursorImage, left + GameScreen2.frameCounter / 6 % 2 * 3,
                            y + (lineHeight - GameScreen2.cursorImage.getHeight()) / 2, 0);
                }
                String label = new StringBuffer().append(game.unitName(member, true)).append(" LV:").append(member.level).toString();
                if (game.canSwapIn(member)) {
                    g.setColor(255, 255, 255);
                    ImageUtil.drawString(g, label, left + 18, y, 255, 255, 255);
                } else {
                    g.setColor(200, 200, 200);
                    ImageUtil.drawString(g, label, left + 18, y, 200, 200, 200);
                }
                y += lineHeight;
            }
        } else {
            String s = "\u65e0";
            BitmapFont.drawText(g, s, left + (width - GameScreen.font.stringWidth(s) >> 1), top + 20, g.getColor());
        }
        g.setColor(color);
        GameScreen2.drawFooter(g, true, true);
    }

    /**
     * Popup menu sized from the swap label's width plus 40 px and from the option count, centred
     * on screen.
     */
    final void paintRosterMenu(Graphics g) {
        int lineHeight = GameScreen.font.getHeight();
        int width = BitmapFont.measureText("\u66f4\u6362\u51fa\u6218") + 40;
        int height = lineHeight * game.menuOptions.length + 20;
        int x = GameScreen.screenWidth - width >> 1;
        int y = GameScreen.screenHeight - height >> 1;
        game.drawPopupMenu(g, game.menuOptions, x, y, width, height, GameScreen2.menuIndex);
        GameScreen2.drawFooter(g, true, true);
    }
}
