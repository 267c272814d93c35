package game;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.BitmapFont;
import unnamed.FixedMath;
import unnamed.Level;
import unnamed.Sprite2;
import unnamed.SpriteSheet;
import unnamed.Viewport;

final class BattleScreen extends Scene {

    private byte phase;

    private int elapsed;

    private boolean paused;

    private int hitFlags;

    private int pendingAction;

    private SpriteSheet resources;

    private Level levelData;

    private Image backgroundImage;

    private int cameraX;

    private int cameraY2;

    private int bossHpDelta;

    private Player player;

    private Unit[] enemies;

    private Panel[] lostChildren;

    private Unit[] units;

    private Actor[] actors;

    private Actor focusActor;

    private int cursorType;

    private byte direction;

    private int dialogX;

    private boolean debug;

    private int dialogY;

    private int cursorX;

    private int cursorY;

    private int markX;

    private int markY;

    private int offsetX;

    private int offsetY;

    private int[] lineBuffer;

    private int flagCount;

    private int[] stampPositions;

    private int imageCount;

    private Image[] images;

    private int[][] arcs = new int[16][3];

    private int arcCount;

    private int[][] sparks = new int[16][4];

    private int sparkCount;

    private Image overlayImage;

    private int lastCap;

    private int currentCap;

    private Sprite2 effectA;

    private Sprite2 effectB;

    private boolean overlayVisible;

    private int hitTimer;

    private int blockTimer;

    private int idleTimer;

    private int bonusA;

    private int bonusB;

    private int multiplier;

    private int multiplierIcon;

    private int cooldownIconIndex;

    private int popupX;

    private int popupY;

    private int chainId;

    private byte[][] gridCells;

    private int bossTimer;

    private int cameraTargetX;

    private int cameraTargetY;

    public int lives;

    private boolean cameraClamped;

    private int altTargetX;

    private int altTargetY;

    private Sprite2 ambient;

    private int countdown;

    private int ammoLimit;

    public int coins;

    public int bonus;

    public int score;

    private void paintScene(Graphics g) {
        Displayable screen = (Displayable) engine;
        g.setClip(0, 22, screen.getWidth(), screen.getHeight() - 22 - 18);
        levelData.paintAll(g);

        // World positions are 16.16 fixed point; the view maps them to screen pixels.
        Viewport view = levelData.getSprite(cameraX);
        int viewX = view.getViewX();
        int viewY = view.getViewY();
        int scrollX = view.getScrollX() >> 16;
        int scrollY = view.getScrollY() >> 16;
        for (int i = 0; i < arcCount; i++) {
            int x = viewX + arcs[i][1] - scrollX;
            int y = viewY + arcs[i][2] - scrollY;
            switch (arcs[i][0]) {
            case 1:
                g.setColor(0xFF3C2A);
                for (int size = 16; size <= 32; size += 16) {
                    int h = size - (size >> 2);
                    g.drawArc(x - (size >> 1), y - (h >> 1), size, h, 0, 360);
                }
                break;
            case 2:
                g.setColor(0xFF3C2A);
                for (int size = 16; size <= 16; size += 16) {
                    int h = size - (size >> 2);
                    g.drawArc(x - (size >> 1), y - (h >> 1), size, h, 0, 360);
                }
                break;
            default:
                g.setColor(0xFF3C2A);
                for (int size = 16; size <= 48; size += 16) {
                    int h = size - (size >> 2);
                    g.drawArc(x - (size >> 1), y - (h >> 1), size, h, 0, 360);
                }
                break;
            }
        }
        arcCount = 0;
        renderSprites(g);
        if (player.isWaiting() && phase != 2) {
            int z = screen.getHeight() - 18 - 22 - 2 - 2;
            g.setColor(0xFF0000);
            g.fillRect(0, 22, screen.getWidth(), 2);
            g.fillRect(0, screen.getHeight() - 18 - 2, screen.getWidth(), 2);
            g.fillRect(0, 24, 2, z);
            g.fillRect(screen.getWidth() - 2, 24, 2, z);
        } else {
            drawLayers(g);
            if (overlayImage != null && (altTargetY >> 16) + overlayImage.getHeight() > 0) {
                view = levelData.getSprite(cameraX);
                int originX = view.getViewX() - (view.getScrollX() >> 16);
                int originY = view.getViewY() - (view.getScrollY() >> 16);
                int dx = (altTargetX >> 16) + originX;
                int dy = (altTargetY >> 16) + originY;
                if (overlayImage != null) {
                    g.drawImage(overlayImage, dx, dy, Graphics.VCENTER | Graphics.RIGHT);
                    // Mirrored copy on the other side of the anchor.
                    int w = overlayImage.getWidth();
                    int h = overlayImage.getHeight();
                    g.drawRegion(overlayImage, 0, 0, w, h, Sprite.TRANS_MIRROR, dx, dy,
                            Graphics.VCENTER | Graphics.LEFT);
                }
            }
        }

        view = levelData.getSprite(cameraX);
        viewX = view.getViewX();
        viewY = view.getViewY();
        scrollX = view.getScrollX() >> 16;
        scrollY = view.getScrollY() >> 16;
        // Rings with four spokes; a negative size draws a single blue pass.
        for (int i = 0; i < sparkCount; i++) {
            int dx = viewX + sparks[i][2] - scrollX;
            int dy = viewY + sparks[i][3] - scrollY;
            int len = sparks[i][0];
            int angle = sparks[i][1];
            int length = len > 0 ? len : -len;
            int half = length >> 1;
            int ring = len > 0 ? length / 3 : (35 - length) / 3;
            int start = len > 0 ? 5 : (length - ring) >> 1;
            int cosA = FixedMath.cos(angle);
            int sinA = FixedMath.sin(angle);
            int innerX = FixedMath.mul(cosA, start);
            int innerY = FixedMath.mul(sinA, start);
            int outerX = FixedMath.mul(cosA, start + ring);
            int outerY = FixedMath.mul(sinA, start + ring);
            int passes = 2;
            int col = 0;
            if (len < 0) {
                col = 0x49FCFF;
                passes = 1;
            }
            for (int p = 0; p < passes; p++) {
                g.setColor(col);
                g.drawArc(dx - half, dy - half, length, length, 0, 360);
                g.drawLine(dx + innerX, dy + innerY, dx + outerX, dy + outerY);
                g.drawLine(dx - innerX, dy - innerY, dx - outerX, dy - outerY);
                g.drawLine(dx - innerY, dy + innerX, dx - outerY, dy + outerX);
                g.drawLine(dx + innerY, dy - innerX, dx + outerY, dy - outerX);
                col = 0xFF3410;
                dy--;
            }
        }
        sparkCount = 0;

        if (phase != 7) {
            view = levelData.getSprite(cameraX);
            int s2 = view.getViewX();
            int t2 = view.getViewY();
            int scrollX2 = view.getScrollX() >> 16;
            int scrollY2 = view.getScrollY() >> 16;
            Actor selected = getSelected();
            if (phase == 13) {
                int cx = s2 + (cursorX + offsetX >> 16) - scrollX2;
                int cy = t2 + (cursorY + offsetY >> 16) - scrollY2;

                g.setColor(0x000000);
                g.drawLine(cx - 15, cy + 1, cx - 6, cy + 1);
                g.drawLine(cx + 15, cy + 1, cx + 6, cy + 1);
                g.drawArc(cx - 13, cy - 13 + 1, 26, 26, 0, 360);
                g.drawArc(cx - 6, cy - 6 + 1, 12, 12, 0, 360);

                g.setColor(0xFF0000);
                g.drawLine(cx - 15, cy, cx - 6, cy);
                g.drawLine(cx + 15, cy, cx + 6, cy);
                g.drawLine(cx, cy + 15, cx, cy + 6);
                g.drawArc(cx - 13, cy - 13, 26, 26, 0, 360);
                g.drawArc(cx - 6, cy - 6, 12, 12, 0, 360);
            }
            if (phase == 12) {
                int cx = s2 + (cursorX + offsetX >> 16) - scrollX2;
                int cy = t2 + (cursorY + offsetY >> 16) - scrollY2;
                resources.draw(g, ambient, cx, cy);
            } else if (player.getWeapon().type == 2) {
                int cx = s2 + (cursorX + offsetX >> 16) - scrollX2;
                int cy = t2 + (cursorY + offsetY >> 16) - scrollY2;

                if (selected != null && !selected.isRemoved()) {
                    int crossX = s2 + (markX >> 16) - scrollX2;
                    int crossY = t2 + (markY >> 16) - scrollY2;
                    int left = crossX + selected.getBoxX();
                    int right = crossX + selected.getBoxX() + selected.getBoxWidth();
                    int top = crossY + selected.getBoxY();
                    int bottom = crossY + selected.getBoxY() + selected.getBoxHeight();
                    if (!selected.isProtected() && selected.isOutOfRange(player.getX(), player.getY())) {
                        resources.drawFrame(g, 42, 0, left, top);
                        resources.drawFrame(g, 43, 0, right, top);
                        resources.drawFrame(g, 39, 0, left, bottom);
                        resources.drawFrame(g, 40, 0, right, bottom);
                    } else {
                        resources.drawFrame(g, 36, 0, left, top);
                        resources.drawFrame(g, 37, 0, right, top);
                        resources.drawFrame(g, 28, 0, left, bottom);
                        resources.drawFrame(g, 29, 0, right, bottom);
                    }
                }

                g.setColor(0x000000);
                g.drawLine(cx - 15, cy + 1, cx - 6, cy + 1);
                g.drawLine(cx + 15, cy + 1, cx + 6, cy + 1);
                g.drawArc(cx - 13, cy - 13 + 1, 26, 26, 0, 360);

                g.setColor(0xFF0000);
                g.drawLine(cx - 15, cy, cx - 6, cy);
                g.drawLine(cx + 15, cy, cx + 6, cy);
                g.drawLine(cx, cy - 15, cx, cy - 6);
                g.drawLine(cx, cy + 15, cx, cy + 6);
                g.drawArc(cx - 13, cy - 13, 26, 26, 0, 360);
                g.fillRect(cx, cy, 1, 1);
            } else if (player.getWeapon().type == 5) {
                int cx = s2 + (cameraTargetX >> 16) - scrollX2;
                int cy = t2 + (cameraTargetY >> 16) - scrollY2;
                if (cameraClamped) {
                    resources.draw(g, 27, cx, cy);
                } else {
                    resources.drawFrame(g, 26, 0, cx, cy);
                }
            } else if (selected != null && !player.isDead() && !player.isDying()) {
                // Target marker anchored at the bottom centre of the selected actor.
                int hx = selected.getBoxX() + (selected.getBoxWidth() >> 1);
                int hy = selected.getBoxY() + selected.getBoxHeight();
                int markerX = s2 + (cursorX >> 16) - scrollX2 + hx;
                int markerY = t2 + (cursorY >> 16) - scrollY2 + hy;
                if (Actor.isIdleCode(selected.getKind())) {
                    resources.drawFrame(g, 30, 0, markerX, markerY);
                } else {
                    boolean outOfReach = selected.isOutOfRange(player.getX(), player.getY())
                            || !player.canTarget(selected);
                    switch (player.getWeapon().type) {
                    case 0: {
                        currentCap = player.getWeapon().range;
                        int actionBarCurPixels;
                        if (currentCap >= 0) {
                            currentCap += FixedMath.distance((player.getX() - selected.getX()) >> 2,
                                    (player.getY() - selected.getY()) >> 2) >> 16;
                            if (selected.isUnit()) {
                                currentCap += ((Unit) selected).getReachBonus();
                            }
                            if ((actionBarCurPixels = lastCap) > currentCap || actionBarCurPixels < 0) {
                                actionBarCurPixels = currentCap;
                            }
                        } else {
                            actionBarCurPixels = currentCap;
                        }
                        int sw = markerX - hx;
                        int sh = markerY - hy;
                        int left = sw + selected.getBoxX() * actionBarCurPixels / currentCap;
                        int right = sw + (selected.getBoxX() + selected.getBoxWidth()) * actionBarCurPixels / currentCap;
                        int top = sh + selected.getBoxY();
                        int bottom = sh + selected.getBoxY() + selected.getBoxHeight() * actionBarCurPixels / currentCap;
                        if (outOfReach) {
                            if (hasSelection()) {
                                resources.draw(g, 42, left, top);
                                resources.draw(g, 43, right, top);
                                resources.draw(g, 39, left, bottom);
                                resources.draw(g, 40, right, bottom);
                                break;
                            }
                            resources.drawFrame(g, 42, 0, left, top);
                            resources.drawFrame(g, 43, 0, right, top);
                            resources.drawFrame(g, 39, 0, left, bottom);
                            resources.drawFrame(g, 40, 0, right, bottom);
                            break;
                        }
                        if (hasSelection()) {
                            resources.draw(g, 36, left, top);
                            resources.draw(g, 37, right, top);
                            resources.draw(g, 28, left, bottom);
                            resources.draw(g, 29, right, bottom);
                            break;
                        }
                        resources.drawFrame(g, 36, 0, left, top);
                        resources.drawFrame(g, 37, 0, right, top);
                        resources.drawFrame(g, 28, 0, left, bottom);
                        resources.drawFrame(g, 29, 0, right, bottom);
                        break;
                    }
                    case 1:
                        if (outOfReach) {
                            resources.drawFrame(g, 44, 0, markerX, markerY);
                        } else {
                            resources.drawFrame(g, 38, 0, markerX, markerY);
                        }
                        break;
                    case 3:
                        if (outOfReach) {
                            resources.drawFrame(g, 41, 0, markerX, markerY);
                        } else {
                            resources.drawFrame(g, 35, 0, markerX, markerY);
                        }
                        break;
                    case 4: {
                        resources.draw(g, 33, markerX, markerY);
                        // Distance from the player to the cursor in whole pixels.
                        int dx = (cursorX - player.getX()) >> 16;
                        int dy = (cursorY - player.getY()) >> 16;
                        if (dx * dx + dy * dy > 10000) {
                            // Far away: put the arrow 100 px from the player towards the cursor.
                            int fdx = dx << 8;
                            int fdy = dy << 8;
                            int r = FixedMath.length(fdx, fdy);
                            if (r != 0) {
                                int ux = FixedMath.div(fdx, r);
                                int uy = FixedMath.div(fdy, r);
                                int px = FixedMath.mul(ux, 6553600);
                                int py = FixedMath.mul(uy, 6553600);
                                int ax = s2 + (player.getX() + px >> 16) - scrollX2;
                                int ay = t2 + (player.getY() + py >> 16) - scrollY2;
                                resources.draw(g, 34, ax, ay);
                            }
                            break;
                        }
                        resources.draw(g, 34, markerX, markerY - 13);
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        }

        view = levelData.getSprite(cameraX);
        viewX = view.getViewX();
        viewY = view.getViewY();
        scrollX = view.getScrollX() >> 16;
        scrollY = view.getScrollY() >> 16;
        int offset = 0;
        for (int i = 0; i < imageCount; i++) {
            Image img = images[0];
            if (img != null) {
                g.drawImage(img, stampPositions[offset] - scrollX + viewX,
                        stampPositions[offset + 1] - scrollY + viewY, Graphics.VCENTER | Graphics.HCENTER);
            }
            offset += 3;
        }
        imageCount = 0;

        view = levelData.getSprite(cameraX);
        viewX = view.getViewX();
        viewY = view.getViewY();
        scrollX = view.getScrollX() >> 16;
        scrollY = view.getScrollY() >> 16;
        g.setColor(255, 255, 32);
        for (int i = 0; i < flagCount; i++) {
            int sx = (lineBuffer[i << 2] >> 16) - scrollX + viewX;
            int sy = (lineBuffer[(i << 2) + 1] >> 16) - scrollY + viewY;
            int tx = (lineBuffer[(i << 2) + 2] >> 16) - scrollX + viewX;
            int ty = (lineBuffer[(i << 2) + 3] >> 16) - scrollY + viewY;
            g.drawLine(sx, sy, tx, ty);
        }
        flagCount = 0;

        if (phase != 7) {
            view = levelData.getSprite(cameraX);
            viewX = view.getViewX();
            viewY = view.getViewY();
            int s4 = view.getScrollX();
            int t4 = view.getScrollY();
            for (int i = 0; i < enemies.length; i++) {
                Unit enemy = enemies[i];
                if (enemy.isVisible() && enemy.isUnit() && !enemy.isDying() && !enemy.isDead()
                        && enemy.getMaxHp() > 0 && enemy.getHp() > 0) {
                    int barOffset = 10;
                    if (enemy.isFlying()) {
                        barOffset = -15;
                    }
                    int hpRatio = enemy.getHp() * 20 / enemy.getMaxHp();
                    int emptyWidth = 20 - hpRatio;
                    int barX = (enemy.getX() >> 16) - (s4 >> 16);
                    int barY = (enemy.getY() >> 16) - (t4 >> 16);
                    g.setColor(0x00CC00);
                    g.fillRect(viewX + barX - 10, viewY + barY + barOffset, hpRatio, 3);
                    g.setColor(0x990000);
                    g.fillRect(viewX + barX - 10 + hpRatio, viewY + barY + barOffset, emptyWidth, 3);
                    g.setColor(0x000000);
                    g.drawRect(viewX + barX - 10 - 1, viewY + barY + barOffset - 1, 21, 4);
                    int timerMax;
                    if ((timerMax = enemy.getTimerMax()) != 0) {
                        int lx = viewX + barX;
                        int ly = viewY + barY - 7;
                        int maxW = (resources.getFrameCount(411) - 1) << 16;
                        int fillW = enemy.getTimer() * maxW / timerMax;
                        resources.drawFrame(g, 411, fillW >> 16, lx, ly);
                    }
                }
            }
        }
        if (overlayVisible) {
            drawOverlay(g);
        }

        // Top HUD bar.
        int width = screen.getWidth();
        int clipX = g.getClipX();
        int clipWidth = g.getClipWidth();
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();
        g.setClip(0, 0, width, 22);
        SpriteSheet hud = engine.getHudSheet();
        int leftWidth = hud.getFrameWidth(425, 0);
        int leftHeight = hud.getFrameHeight(425, 0);
        int rightWidth = hud.getFrameWidth(413, 0);
        int barLeft = leftWidth + hud.getFrameWidth(422, 0);
        int barWidth = width - barLeft - (rightWidth + hud.getFrameWidth(423, 0));
        int barRight = barLeft + barWidth;
        if ((direction & 2) == 2) {
            direction &= ~2;
            g.setColor(0x000000);
            g.fillRect(0, 0, width, 22);
            hud.drawFrame(g, 425, 0, 0, 0);
            hud.drawFrame(g, 422, 0, leftWidth, 0);
            hud.drawFrame(g, 423, 0, width - rightWidth, 0);
            g.setColor(0x6C3430);
            g.drawLine(barLeft, 1, barRight, 1);
            g.setColor(0x5F2021);
            g.drawLine(barLeft, 2, barRight, 2);
            g.setColor(0x7C2A2B);
            g.drawLine(barLeft, 21, barRight, 21);
            g.setColor(0xC04043);
            g.drawLine(barLeft, 20, barRight, 20);
            g.setColor(0x5F2021);
            g.drawLine(barLeft, 19, barRight, 19);
        }
        if ((direction & 4) == 4) {
            if (player.getHp() != player.getMaxHp()) {
                effectA.setAnimation(412, false, true);
            } else {
                effectA.setAnimation(413, false, true);
            }
            hud.draw(g, effectA, width, 0);
        }
        int hpX = barLeft + 1;
        int hpWidth = barWidth - 2;
        int iconX = hpX;
        if ((direction & 4) == 4) {
            int w = hpWidth * player.getHp() / player.getMaxHp();
            if (!player.isDead() && !player.isDying()) {
                if (w < 1) {
                    w = 1;
                }
            } else {
                w = 0;
            }
            g.setColor(0x930000);
            g.fillRect(hpX, 5, hpWidth, 1);
            g.setColor(0xA40000);
            g.fillRect(hpX, 6, hpWidth, 1);
            g.setColor(0xBA0000);
            g.fillRect(hpX, 7, hpWidth, 1);
            g.setColor(0xCB0000);
            g.fillRect(hpX, 8, hpWidth, 2);
            if (w != hpWidth && (elapsed / 200 & 1) == 1) {
                g.setColor(0xDDDDDD);
                g.fillRect(hpX, 5, w, 5);
            } else {
                g.setColor(0x009300);
                g.fillRect(hpX, 5, w, 1);
                g.setColor(0x00A400);
                g.fillRect(hpX, 6, w, 1);
                g.setColor(0x00BA00);
                g.fillRect(hpX, 7, w, 1);
                g.setColor(0x00CB00);
                g.fillRect(hpX, 8, w, 2);
                if (w >= hpWidth) {
                    direction &= ~4;
                }
            }
        }
        if ((direction & 8) == 8) {
            direction &= ~8;
            g.setColor(0, 0, 0);
            g.fillRect(barLeft, 10, barWidth, 9);
        }
        if ((direction & 0x10) == 16) {
            // Ammo pips: filled, then blinking stock, then empty up to capacity.
            int pipX = barLeft + 1;
            int iconBase = 401;
            int progressColor = -1;
            int iconStep = 1;
            int stockFrame = 1;
            int stock = 0;
            short capacity;
            int hpMax;
            if (phase == 12) {
                direction &= ~0x10;
                iconBase = 402;
                capacity = 3;
                hpMax = ammoLimit;
                progressColor = -1;
                if (hpMax < 0) {
                    hpMax = 0;
                }
            } else if (bonusB != -1) {
                iconBase = 405;
                iconStep = 3;
                if ((elapsed / 250 & 1) == 1) {
                    stockFrame = 0;
                }
                capacity = engine.getWeapon(5).capacity;
                hpMax = (stock = engine.getWeapon(5).getStock()) - bonusB;
            } else if (bonusA != -1) {
                iconBase = 403;
                iconStep = 3;
                if ((elapsed / 250 & 1) == 1) {
                    stockFrame = 2;
                }
                capacity = engine.getWeapon(4).capacity;
                hpMax = (stock = engine.getWeapon(4).getStock()) - bonusA;
            } else {
                direction &= ~0x10;
                switch (player.getWeapon().type) {
                case 0:
                    pipX += 12;
                    progressColor = 0xC04043;
                    break;
                case 1:
                    pipX += 12;
                    iconBase = 404;
                    progressColor = 0xFFF200;
                    break;
                case 2:
                    pipX += 12;
                    progressColor = 0x00CB00;
                    break;
                case 3:
                    pipX += 12;
                    progressColor = 0x00C8FF;
                    break;
                case 4:
                    iconBase = 403;
                    iconStep = 3;
                    break;
                case 5:
                    iconBase = 405;
                    break;
                default:
                    break;
                }
                capacity = player.getWeapon().capacity;
                hpMax = player.getWeapon().getAmmo();
            }
            if (progressColor != -1) {
                g.setColor(progressColor);
                g.fillRect(iconX, 11, 11, 7);
                int idx = hud.getFrameCount(410) - 1;
                if (player.getWeapon().maxed) {
                    hud.drawFrame(g, 410, idx, iconX, 11);
                } else {
                    hud.drawFrame(g, 410, player.getWeapon().getLevel(), iconX, 11);
                }
            }
            int pipIconX = hud.getFrameWidth(iconBase, 0) + iconStep;
            int pipSlot = 0;
            while (pipSlot < hpMax) {
                hud.drawFrame(g, iconBase, 0, pipX, 11);
                pipSlot++;
                pipX += pipIconX;
            }
            if (bonusA != -1 || bonusB != -1) {
                while (pipSlot < stock) {
                    hud.drawFrame(g, iconBase, stockFrame, pipX, 11);
                    pipSlot++;
                    pipX += pipIconX;
                }
            }
            while (pipSlot < capacity) {
                hud.drawFrame(g, iconBase, 1, pipX, 11);
                pipSlot++;
                pipX += pipIconX;
            }
        }
        if (phase == 12 && (direction & 0x20) != 0) {
            int cx = leftWidth >> 1;
            int cy = leftHeight >> 1;
            g.setClip(0, 0, leftWidth, leftHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, leftWidth, leftHeight);
            if (countdown >= 0) {
                int maxX = resources.getFrameCount(414) - 1 << 8;
                hud.drawFrame(g, 414, (5000 - countdown) * maxX / 5000 >> 8, cx + 9, cy);
                effectB.setAnimation(417, false, true);
                hud.draw(g, effectB, cx + 9, cy);
                hud.drawFrame(g, 454, 1, cx, cy);
            } else {
                direction &= ~0x20;
                hud.draw(g, 454, cx, cy);
            }
        } else if ((direction & 0x20) == 32) {
            // Weapon portrait in the top-left corner.
            int cx = leftWidth >> 1;
            int cy = leftHeight >> 1;
            g.setClip(0, 0, leftWidth, leftHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, leftWidth, leftHeight);
            short weaponType = player.getWeapon().type;
            if (player.getWeapon().type == 5 && bossTimer >= 0) {
                int maxX = resources.getFrameCount(414) - 1 << 8;
                hud.drawFrame(g, 414, (15000 - bossTimer) * maxX / 15000 >> 8, cx + 9, cy);
                effectB.setAnimation(417, false, true);
                hud.draw(g, effectB, cx + 9, cy);
                hud.drawFrame(g, 455, 1, cx, cy);
            } else if (player.isReloading() && weaponType != 4 && hitTimer == -1 && blockTimer == -1
                    && bonusA == -1 && bonusB == -1) {
                int maxX = resources.getFrameCount(414) - 1 << 16;
                short reloadTime = player.getWeapon().reloadTime;
                hud.drawFrame(g, 414, (reloadTime - player.getReloadLeft()) * maxX / reloadTime >> 16, cx, cy);
                if (effectB.isRunning()) {
                    hud.draw(g, effectB, cx, cy);
                }
            } else {
                direction &= ~0x20;
                int iconY = cy;
                int iconBase;
                if (cooldownIconIndex >= 0) {
                    iconBase = cooldownIconIndex;
                } else {
                    switch (weaponType) {
                    case 0:
                        iconBase = 424;
                        break;
                    case 2:
                        iconBase = 508;
                        break;
                    case 3:
                        iconBase = 512;
                        break;
                    case 4:
                        iconBase = 510;
                        break;
                    case 5:
                        iconBase = 455;
                        break;
                    default:
                        iconBase = 513;
                        break;
                    }
                }
                if (idleTimer != -1) {
                    iconY = leftHeight * idleTimer / 450 + cy;
                    markDirty((byte) 32);
                }
                if (blockTimer == -1) {
                    switch (weaponType) {
                    case 0:
                        hud.drawFrame(g, iconBase, 0, cx, iconY);
                        break;
                    case 5:
                        hud.draw(g, iconBase, cx, iconY);
                        markDirty((byte) 32);
                        break;
                    default:
                        hud.drawFrame(g, iconBase, 1, cx, iconY);
                        break;
                    }
                } else {
                    // Blink the icon while the timer runs.
                    if ((blockTimer / 125 & 1) == 1) {
                        hud.drawFrame(g, iconBase, 1, cx, iconY);
                    }
                    markDirty((byte) 32);
                }
                if (idleTimer != -1) {
                    // The previous weapon's icon slides out above the new one.
                    switch (player.getPreviousWeaponType()) {
                    case 0:
                        hud.drawFrame(g, 424, 0, cx, iconY - leftHeight);
                        break;
                    case 1:
                        hud.drawFrame(g, 513, 1, cx, iconY - leftHeight);
                        break;
                    case 2:
                        hud.drawFrame(g, 508, 1, cx, iconY - leftHeight);
                        break;
                    case 3:
                        hud.drawFrame(g, 512, 1, cx, iconY - leftHeight);
                        break;
                    case 4:
                        hud.drawFrame(g, 510, 1, cx, iconY - leftHeight);
                        break;
                    case 5:
                        hud.drawFrame(g, 455, 1, cx, iconY - leftHeight);
                        break;
                    default:
                        break;
                    }
                }
            }
            if (hitTimer != -1 && cooldownIconIndex != -1) {
                // The icon flies from the popup position into the portrait.
                g.setClip(clipX, 0, clipWidth, screen.getHeight() - 18);
                hud.drawFrame(g, 425, 0, 0, 0);
                int sx = (popupX - cx) * hitTimer / 400 + cx;
                int sy = (popupY - cy) * hitTimer / 400 + cy;
                hud.draw(g, cooldownIconIndex, sx, sy);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (chainId != -1) {
            lostChildren[chainId].paint(g);
        }
        int shipCap;
        if (((shipCap = levelTable[engine.getLevelIndex()][9]) & 1 << cameraY2) != 0
                && multiplier > 0 && multiplierIcon > 0) {
            int x = screen.getWidth() - 30;
            int y = screen.getHeight() - 18 - 25;
            int textY = y + 5;
            int textX = x + 15;
            g.setColor(0x000000);
            g.fillRect(x, y, 30, 10);
            byte[] mult = Hud.encode(new StringBuffer().append("X").append(multiplier).toString());
            BitmapFont bmp = engine.getFont(2);
            bmp.drawChars(g, mult, 0, mult.length, textX, textY, Graphics.VCENTER | Graphics.LEFT);
            hud.drawFrame(g, multiplierIcon, 0, x, textY);
        }
    }
}
