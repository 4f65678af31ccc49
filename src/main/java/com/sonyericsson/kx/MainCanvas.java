/*
 * Builds the animation data the midlet shares and paints the home-screen widget each frame. The
 * constructor fills the midlet's keyframe vectors by straight-line integer interpolation, chains
 * five sprites through parent and next, fills several Counter queues with fixed sequences and
 * loads the image resources. paint draws a three-icon side menu whose selected cell follows
 * menuState, acts on at most one queued key per call to move between the three menu states, runs
 * any pending cache write or status-update switch, then hands the rest of the frame to the
 * midlet's page painters. Everything it reads and writes lives on the midlet, so the midlet's
 * fonts, queues and menu vectors must exist before this canvas is built.
 */
package com.sonyericsson.kx;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.EmoticonTextItem;

final class MainCanvas extends Canvas {

    private KxHSMIDlet midlet;
    /**
     * Blink counter for the third icon while messages are waiting: values 0 to 6 show the normal
     * tile, 7 to 13 the second tile, and the step from 13 wraps to 0 through the modulo.
     */
    private int frameCounter;
    /**
     * Half the blink period in paint calls; the full cycle is frameLimit << 1, 14 calls.
     */
    private int frameLimit;

    public MainCanvas(KxHSMIDlet midlet) {
        this.midlet = midlet;
        this.frameCounter = 0;
        this.frameLimit = 7;

        new EmoticonTextItem(0, true, "1", 58, 58 + midlet.fontMiddleMenu.getHeight() + 1, 153, midlet.fontMiddleMenu.getHeight() << 1, midlet.fontListMenu, 0, 0, 1, 100);
        int[] frameIndices = {4, 6, 7, 9, 10, 12, 13, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 27, 28, 28, 29, 29, 29, 30, 30, 30, 31, 31, 31};
        int[] framesBackward = {31, 31, 31, 30, 30, 30, 29, 29, 29, 28, 28, 27, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 13, 12, 10, 9, 7, 6, 4};

        // Fresh vectors replace any earlier ones, so building another canvas does not append to
        // old paths.
        midlet.nextPathLeft = new Vector();
        midlet.nextPathCenter = new Vector();
        midlet.nextPathRight = new Vector();
        midlet.nextPathFarRight = new Vector();
        midlet.prevPathFarLeft = new Vector();
        midlet.prevPathLeft = new Vector();
        midlet.prevPathCenter = new Vector();
        midlet.prevPathRight = new Vector();
        midlet.restPathFarLeft = new Vector();
        midlet.restPathLeft = new Vector();
        midlet.restPathCenter = new Vector();
        midlet.restPathRight = new Vector();
        midlet.restPathFarRight = new Vector();

        midlet.progressPathIn = new Vector();
        midlet.progressPathOut = new Vector();


        // Each of the 32 steps adds one keyframe to every prev/next path and both progress paths,
        // dividing by 31 so step 0 gives the start values and step 31 the end values. Example:
        // prevLeft's first value is 49 + i * 21 / 31, so 49 at i 0, 70 at i 31 and 59 at i 16 (336
        // / 31 = 10).
        for (int i = 0; i < 32; i++) {
            Invoker prevFarLeft = new Invoker(35 + i * 14 / 31, 45 + i * 18 / 31, 18 + i * 26 / 31, 40);
            midlet.prevPathFarLeft.addElement(prevFarLeft);
            Invoker prevLeft = new Invoker(49 + i * 21 / 31, 63 + i * 27 / 31, 44 + i * 38 / 31, 40);
            midlet.prevPathLeft.addElement(prevLeft);
            Invoker prevCenter = new Invoker(70 - i * 21 / 31, 90 - i * 27 / 31, 82 + i * 38 / 31, 40);
            midlet.prevPathCenter.addElement(prevCenter);
            Invoker prevRight = new Invoker(49 - i * 14 / 31, 63 - i * 18 / 31, 120 + i * 26 / 31, 40);
            midlet.prevPathRight.addElement(prevRight);
            Invoker nextLeft = new Invoker(49 - i * 14 / 31, 63 - i * 18 / 31, 44 - i * 26 / 31, 40);
            midlet.nextPathLeft.addElement(nextLeft);
            // Next paths move the third value down and prev paths move it up, so each sprite ends
            // where its neighbour starts: nextCenter goes from 70, 90, 82 to 49, 63, 44, which is
            // prevLeft's first keyframe, and prevCenter's third value climbs to 120, nextRight's
            // start.
            Invoker nextCenter = new Invoker(70 - i * 21 / 31, 90 - i * 27 / 31, 82 - i * 38 / 31, 40);
            midlet.nextPathCenter.addElement(nextCenter);
            Invoker nextRight = new Invoker(49 + i * 21 / 31, 63 + i * 27 / 31, 120 - i * 38 / 31, 40);
            midlet.nextPathRight.addElement(nextRight);
            Invoker nextFarRight = new Invoker(35 + i * 14 / 31, 45 + i * 18 / 31, 146 - i * 26 / 31, 40);
            midlet.nextPathFarRight.addElement(nextFarRight);


            // The in path stays at 0 for the first seven steps, then grows to (31 - 7 + 1) * 15 /
            // 25 = 15 at i 31.
            if (i > 6) {
                Invoker frameControllerTailLeft = new Invoker(((i - 7 + 1) * 15) / 25, 0, 18, 40);
                midlet.progressPathIn.addElement(frameControllerTailLeft);
            } else {
                Invoker frameControllerTailLeft = new Invoker(0, 0, 18, 40);
                midlet.progressPathIn.addElement(frameControllerTailLeft);
            }

            // The out path uses second value 1 and falls the other way: (25 - 0) * 15 / 25 = 15 at
            // i 0, 1 * 15 / 25 = 0 at i 25, and 0 from then on.
            if (i < 26) {
                Invoker frameControllerTailRight = new Invoker((25 - i - 1 + 1) * 15 / 25, 1, 18, 40);

                midlet.progressPathOut.addElement(frameControllerTailRight);
            } else {
                Invoker frameControllerTailRight = new Invoker(0, 1, 18, 40);

                midlet.progressPathOut.addElement(frameControllerTailRight);
            }
        }

        // The 24 rest keyframes bring each sprite to the start of its prev/next path after a
        // delay. The center grows over steps 0 to 15 and then holds 70, 90, 82, 40. The left and
        // right ones hold 70, 90, 300, 400 for four steps, interpolate over steps 4 to 19 and then
        // hold 49, 63, 44 or 49, 63, 120, the starts of prevLeft and nextRight. The far ones wait
        // eight steps and reach 35, 45, 18 or 35, 45, 146 at step 23, the starts of prevFarLeft
        // and nextFarRight.
        for (int i = 0; i < 24; i++) {
            Invoker frameControllerBodyCenter = i < 16 ? new Invoker(14 + i * 56 / 15, 18 + i * 72 / 15, 82, 40)
                    : new Invoker(70, 90, 82, 40);
            midlet.restPathCenter.addElement(frameControllerBodyCenter);

            if (i < 4) {
                Invoker frameControllerBodyLeft = new Invoker(70, 90, 300, 400);
                midlet.restPathLeft.addElement(frameControllerBodyLeft);
                Invoker frameControllerBodyRight = new Invoker(70, 90, 300, 400);
                midlet.restPathRight.addElement(frameControllerBodyRight);
            } else if (i < (16 + 4)) {
                Invoker frameControllerBodyLeft = new Invoker(10 + (i - 4) * 39 / 15, 13 + (i - 4) * 50 / 15, 67 - (i - 4) * 23 / 15, 40);
                midlet.restPathLeft.addElement(frameControllerBodyLeft);
                Invoker frameControllerBodyRight = new Invoker(10 + (i - 4) * 39 / 15, 13 + (i - 4) * 50 / 15, 97 + (i - 4) * 23 / 15, 40);
                midlet.restPathRight.addElement(frameControllerBodyRight);
            } else {
                Invoker frameControllerBodyLeft = new Invoker(49, 63, 44, 40);
                midlet.restPathLeft.addElement(frameControllerBodyLeft);
                Invoker frameControllerBodyRight = new Invoker(49, 63, 120, 40);
                midlet.restPathRight.addElement(frameControllerBodyRight);
            }
            if (i < 8) {
                Invoker frameControllerHeadLeft = new Invoker(70, 90, 300, 400);
                midlet.restPathFarLeft.addElement(frameControllerHeadLeft);
                Invoker frameControllerHeadRight = new Invoker(70, 90, 300, 400);
                midlet.restPathFarRight.addElement(frameControllerHeadRight);
            } else {
                Invoker frameControllerHeadLeft = new Invoker(7 + (i - 8) * 28 / 15, 9 + (i - 8) * 36 / 15, 57 - (i - 8) * 39 / 15, 40);
                midlet.restPathFarLeft.addElement(frameControllerHeadLeft);
                Invoker frameControllerHeadRight = new Invoker(7 + (i - 8) * 28 / 15, 9 + (i - 8) * 36 / 15, 107 + (i - 8) * 39 / 15, 40);
                midlet.restPathFarRight.addElement(frameControllerHeadRight);
            }
        }

        // Each starts without an image, so drawFrame skips it until setImage supplies one.
        midlet.leftLogoSprite = new AnimatedSprite(null, 0, 0, 0, false);
        midlet.leftLoadingSprite = new AnimatedSprite(null, 0, 0, 0, false);
        midlet.centerImageSprite = new AnimatedSprite(null, 0, 0, 0, true);
        midlet.rightLoadingSprite = new AnimatedSprite(null, 0, 0, 0, false);
        midlet.rightLogoSprite = new AnimatedSprite(null, 0, 0, 0, false);

        midlet.leftProgress = new PixelProgress(null, 18, 40, 0);
        midlet.rightProgress = new PixelProgress(null, 146, 40, 1);

        // The links form the chain leftLogo, leftLoading, centerImage, rightLoading, rightLogo,
        // which lets draw on the center sprite reach two neighbours on each side.
        midlet.leftLogoSprite.next = midlet.leftLoadingSprite;
        midlet.leftLogoSprite.parent = null;
        midlet.leftLoadingSprite.next = midlet.centerImageSprite;
        midlet.leftLoadingSprite.parent = midlet.leftLogoSprite;
        midlet.centerImageSprite.next = midlet.rightLoadingSprite;
        midlet.centerImageSprite.parent = midlet.leftLoadingSprite;
        midlet.rightLoadingSprite.next = midlet.rightLogoSprite;
        midlet.rightLoadingSprite.parent = midlet.centerImageSprite;
        midlet.rightLogoSprite.next = null;
        midlet.rightLogoSprite.parent = midlet.rightLoadingSprite;

        // alertQueue receives -1 down to -36 and requestQueue 1 up to 36, in that order.
        for (int i = 0; i < 36; i++) {
            Counter remaining1 = new Counter();
            remaining1.value = -1 * (i + 1);
            midlet.alertQueue.addElement(remaining1);

            Counter remaining2 = new Counter();
            remaining2.value = i + 1;
            midlet.requestQueue.addElement(remaining2);
        }

        // eventQueue runs 32, 34 up to 52, and messageQueue holds the same values in reverse, 52
        // down to 32.
        for (int i = 0; i < 11; i++) {
            Counter mdResult = new Counter();
            mdResult.value = 32 + i * 2;
            midlet.eventQueue.addElement(mdResult);

            Counter mdResult2 = new Counter();
            mdResult2.value = 52 - i * 2;
            midlet.messageQueue.addElement(mdResult2);

        }
        // notifyQueue receives 200, 100, 66 and 50; integer division truncates 200 / 3 to 66.
        for (int i = 0; i < 4; i++) {
            Counter mdResult3 = new Counter();
            mdResult3.value = 200 / (i + 1);
            midlet.notifyQueue.addElement(mdResult3);
        }

        Counter mdVoiceLevelQueue = new Counter();
        mdVoiceLevelQueue.value = 120;
        midlet.logQueue.addElement(mdVoiceLevelQueue);

        // get the image resources
        try {
            // A failing load is only printed, so no image after it in this list is loaded.
            midlet.imgVectorIcon = Image.createImage("/m1.png");
            midlet.imgPhotoIcon = Image.createImage("/m2.png");
            midlet.imgStatusIcon = Image.createImage("/m3.png");
            midlet.imgExtraIcon = Image.createImage("/m4.png");
            midlet.imgBirthdayIcon = Image.createImage("/face/cake.png");
            Image.createImage("/w1.png");
            midlet.imgCenterLoading = Image.createImage("/w2.png");
            midlet.defaultAvatar = Image.createImage("/default.png");
            Image.createImage("/k1.png");
            Image.createImage("/k2.png");
            midlet.backgroundImage = Image.createImage("/background.png");
            midlet.iconImage = Image.createImage("/icon.png");
            midlet.bubbleImage = Image.createImage("/bubble.png");
            midlet.messageImage = Image.createImage("/message.png");
            midlet.arrowImage = Image.createImage("/arrow.png");
            midlet.imgMessageIcon = Image.createImage("/mc.png");

        } catch (Exception e) {
            System.out.println(e.toString());
        }

        {
            int a;
            int b;
            // The 29 steps divide by 28, so i 28 gives the end values: the main item grows from
            // 14, 18 to 70, 90, the center's final rest values. The sprite frame's last value is
            // -1 - b / 2, so -10 at i 0 (b 18) and -46 at i 28 (b 90).
            for (int i = 0; i < 29; i++) {
                a = 14 + i * 56 / 28;
                b = 18 + i * 72 / 28;
                Invoker mainItemFrame = new Invoker(a, b, 82, 40);
                midlet.vecMainMenuItem.addElement(mainItemFrame);
                Invoker mainSpriteFrame = new Invoker(39 + i * 156 / 28, 18 + i * 72 / 28, 82, -1 - b / 2);
                midlet.vecMainMenuSpriteItem.addElement(mainSpriteFrame);

                Invoker listSpriteFrame = new Invoker(26 + i * 104 / 28, 14 + i * 56 / 28, 82, 30);
                midlet.vecListMenuSpriteItem.addElement(listSpriteFrame);
            }
        }


        // These two take the bubble and message images loaded above, so they are built after the
        // try block.
        midlet.spriteSubTitleMenu = new AnimatedSprite(midlet.bubbleImage, 0, 0, 0, false);
        midlet.spriteListTitleMenu = new AnimatedSprite(midlet.messageImage, 0, 0, 0, false);
    }

    /**
     * Standby draws the menu from shifted source offsets and empties pendingKeys; otherwise the
     * first queued key may change menuState. Both branches draw three 25x21 cells 25 pixels apart,
     * and the cell matching menuState is drawn from the icon sheet's column at offset -25.
     */
    public final void paint(Graphics g) {
        if (midlet.standby) {
            // Each setClip limits the following drawImage to one area, so drawing a whole sheet at
            // an offset shows only one tile of it.
            g.setClip(0, 126, 30, 88);
            g.drawImage(midlet.backgroundImage, -30, 124, 0);
            switch (midlet.menuState) {
                case 0:
                    g.setClip(0, 133, 25, 21);
                    g.drawImage(midlet.iconImage, -25, 70, 0);
                    g.setClip(0, 158, 25, 21);
                    g.drawImage(midlet.iconImage, 0, 74, 0);
                    g.setClip(0, 183, 25, 21);
                    // With messages waiting the third cell blinks between its normal tile and a
                    // second tile every seven calls, using the frameCounter that all cases share.
                    if (midlet.userData.messageTotal == 0) {
                        g.drawImage(midlet.iconImage, 0, 78, 0);
                    } else {
                        if (frameCounter < frameLimit) {
                            ++frameCounter;
                            g.drawImage(midlet.iconImage, 0, 78, 0);
                        } else if (frameCounter < (frameLimit << 1)) {
                            ++frameCounter;
                            frameCounter %= frameLimit << 1;
                            g.drawImage(midlet.iconImage, -25, 36, 0);
                        }
                    }
                    g.setClip(0, 0, 240, 280);
                    // Standby also resets a per-page field: mainState to 0 for page 0,
                    // listItemState to 3 for page 1, listState to 0 for page 2.
                    midlet.mainState = 0;
                    break;
                case 1:
                    g.setClip(0, 133, 25, 21);
                    g.drawImage(midlet.iconImage, 0, 70, 0);
                    g.setClip(0, 158, 25, 21);
                    g.drawImage(midlet.iconImage, -25, 74, 0);
                    g.setClip(0, 183, 25, 21);
                    if (midlet.userData.messageTotal == 0) {
                        g.drawImage(midlet.iconImage, 0, 78, 0);
                    } else {
                        if (frameCounter < frameLimit) {
                            ++frameCounter;
                            g.drawImage(midlet.iconImage, 0, 78, 0);
                        } else if (frameCounter < (frameLimit << 1)) {
                            ++frameCounter;
                            frameCounter %= frameLimit << 1;
                            g.drawImage(midlet.iconImage, -25, 36, 0);
                        }
                    }
                    g.setClip(0, 0, 240, 280);
                    midlet.listItemState = 3;
                    break;
                case 2:
                    g.setClip(0, 133, 25, 21);
                    g.drawImage(midlet.iconImage, 0, 70, 0);
                    g.setClip(0, 158, 25, 21);
                    g.drawImage(midlet.iconImage, 0, 74, 0);
                    g.setClip(0, 183, 25, 21);
                    if (midlet.userData.messageTotal == 0) {
                        g.drawImage(midlet.iconImage, -25, 78, 0);
                    } else {
                        if (frameCounter < frameLimit) {
                            ++frameCounter;
                            g.drawImage(midlet.iconImage, -25, 78, 0);
                        } else if (frameCounter < (frameLimit << 1)) {
                            ++frameCounter;
                            frameCounter %= frameLimit << 1;
                            g.drawImage(midlet.iconImage, -25, 57, 0);
                        }
                    }
                    g.setClip(0, 0, 240, 280);
                    midlet.listState = 0;
                    break;
            }

            g.drawImage(midlet.userData.icon, 5, 135, 0);
            // Keys pressed during standby are dropped rather than kept for later.
            midlet.pendingKeys.removeAllElements();

        } else {
            g.setClip(0, 126, 30, 88);
            g.drawImage(midlet.backgroundImage, 0, 124, 0);

            // Only the head of the queue is examined per paint. Key 9 steps menuState back (1 to
            // 0, 2 to 1, 0 to 2) and key 13 forward (0 to 1, 1 to 2, 2 to 0); entering page 0 sets
            // soft keys to strings 2 and 9, entering 1 or 2 sets strings 1 and 10.
            if (midlet.pendingKeys.size() > 0) {
                // In status-update mode every queued key is discarded without effect.
                if (midlet.statusUpdateMode) {
                    midlet.pendingKeys.removeAllElements();
                } else if (Integer.parseInt((String) midlet.pendingKeys.elementAt(0)) == 9) {
                    midlet.pendingKeys.removeElementAt(0);
                    if (midlet.menuState == 1) {
                        midlet.mainState = 0;
                        midlet.homescreen.setKey(2, midlet.strings[2]);
                        midlet.homescreen.setKey(midlet.menuKeyCode, midlet.strings[9]);
                        midlet.menuState = 0;
                    } else if (midlet.menuState == 2) {
                        midlet.listItemState = 0;
                        midlet.homescreen.setKey(2, midlet.strings[1]);
                        midlet.homescreen.setKey(midlet.menuKeyCode, midlet.strings[10]);
                        midlet.menuState = 1;
                    } else {
                        midlet.listState = 0;
                        midlet.homescreen.setKey(2, midlet.strings[1]);
                        midlet.homescreen.setKey(midlet.menuKeyCode, midlet.strings[10]);
                        midlet.menuState = 2;
                    }

                } else if (Integer.parseInt((String) midlet.pendingKeys.elementAt(0)) == 13) {
                    midlet.pendingKeys.removeElementAt(0);
                    if (midlet.menuState == 1) {
                        midlet.listState = 0;
                        midlet.homescreen.setKey(2, midlet.strings[1]);
                        midlet.homescreen.setKey(midlet.menuKeyCode, midlet.strings[10]);
                        midlet.menuState = 2;
                    } else if (midlet.menuState == 0) {
                        midlet.listItemState = 0;
                        midlet.homescreen.setKey(2, midlet.strings[1]);
                        midlet.homescreen.setKey(midlet.menuKeyCode, midlet.strings[10]);
                        midlet.menuState = 1;

                    } else {
                        midlet.mainState = 0;
                        midlet.homescreen.setKey(2, midlet.strings[2]);
                        midlet.homescreen.setKey(midlet.menuKeyCode, midlet.strings[9]);
                        midlet.menuState = 0;

                    }

                } else if ((midlet.menuState == 0) || (midlet.menuState == 2)) {
                    if ((Integer.parseInt((String) midlet.pendingKeys.elementAt(0)) == 15) || (Integer.parseInt((String) midlet.pendingKeys.elementAt(0)) == 11)) {
                        midlet.pendingKeys.removeElementAt(0);
                    }
                }
            }
            // Same three-cell layout as standby but with other source offsets, plus an arrow
            // beside the selected cell at y 138, 163 or 188, five pixels below each cell's top.
            switch (midlet.menuState) {
                case 0:
                    g.setClip(0, 133, 25, 21);
                    g.drawImage(midlet.iconImage, -25, 133, 0);
                    g.setClip(0, 158, 25, 21);
                    g.drawImage(midlet.iconImage, 0, 137, 0);
                    g.setClip(0, 183, 25, 21);
                    if (midlet.userData.messageTotal == 0) {
                        g.drawImage(midlet.iconImage, 0, 141, 0);
                    } else {
                        if (frameCounter < frameLimit) {
                            ++frameCounter;
                            g.drawImage(midlet.iconImage, 0, 141, 0);
                        } else if (frameCounter < (frameLimit << 1)) {
                            ++frameCounter;
                            frameCounter %= frameLimit << 1;
                            g.drawImage(midlet.iconImage, 0, 36, 0);
                        }
                    }
                    g.setClip(0, 0, 240, 280);
                    g.drawImage(midlet.arrowImage, 22, 138, 0);
                    break;
                case 1:
                    g.setClip(0, 133, 25, 21);
                    g.drawImage(midlet.iconImage, 0, 133, 0);
                    g.setClip(0, 158, 25, 21);
                    g.drawImage(midlet.iconImage, -25, 137, 0);
                    g.setClip(0, 183, 25, 21);
                    if (midlet.userData.messageTotal == 0) {
                        g.drawImage(midlet.iconImage, 0, 141, 0);
                    } else {
                        if (frameCounter < frameLimit) {
                            ++frameCounter;
                            g.drawImage(midlet.iconImage, 0, 141, 0);
                        } else if (frameCounter < (frameLimit << 1)) {
                            ++frameCounter;
                            frameCounter %= frameLimit << 1;
                            g.drawImage(midlet.iconImage, 0, 36, 0);
                        }
                    }
                    g.setClip(0, 0, 240, 280);
                    g.drawImage(midlet.arrowImage, 22, 163, 0);
                    break;
                case 2:
                    g.setClip(0, 133, 25, 21);
                    g.drawImage(midlet.iconImage, 0, 133, 0);
                    g.setClip(0, 158, 25, 21);
                    g.drawImage(midlet.iconImage, 0, 137, 0);
                    g.setClip(0, 183, 25, 21);
                    if (midlet.userData.messageTotal == 0) {
                        g.drawImage(midlet.iconImage, -25, 141, 0);
                    } else {
                        if (frameCounter < frameLimit) {
                            ++frameCounter;
                            g.drawImage(midlet.iconImage, -25, 141, 0);
                        } else if (frameCounter < (frameLimit << 1)) {
                            ++frameCounter;
                            frameCounter %= frameLimit << 1;
                            g.drawImage(midlet.iconImage, 0, 57, 0);
                        }
                    }
                    g.setClip(0, 0, 240, 280);
                    g.drawImage(midlet.arrowImage, 22, 188, 0);
                    break;
            }

            g.drawImage(midlet.userData.scaled, 5, 135, 0);
        }
        // Action 1 runs one cache write and clears itself; action 2 enters status-update mode,
        // refreshes the soft keys and moves to 3, which paint does not act on further.
        if (midlet.pendingAction == 1) {
            midlet.pendingAction = 0;

            // Stored as decimal seconds: UTC seconds plus the default zone's raw offset, minus
            // 28800. Example: 1000000 seconds in a zone offset by 3600000 ms gives 1000000 + 3600
            // - 28800 = 974800.
            midlet.userData.time = Long.toString((System.currentTimeMillis() / 1000)
                    + (Calendar.getInstance().getTimeZone().getRawOffset() / 1000) - (28800));
            midlet.dispatcher.writeCache(midlet.itemList, midlet.imageCache, midlet.userData);

        } else if (midlet.pendingAction == 2) {
            midlet.statusUpdateMode = true;
            midlet.updateSoftKeys(false);
            midlet.pendingAction = 3;
        }
        // The page painted follows menuState, and a value other than 0, 1 or 2 paints no page;
        // status-update mode paints the message page whatever menuState holds.
        if (!midlet.statusUpdateMode) {
            switch (midlet.menuState) {
                case 0:
                    midlet.paintMainPage(g);
                    break;
                case 1:
                    midlet.paintListPage(g);
                    break;
                case 2:
                    midlet.paintMessagePage(g);
                    break;
            }
        } else {
            midlet.paintMessagePage(g);
        }
    }

    protected final void hideNotify() {
    }

    protected final void showNotify() {
    }
}
