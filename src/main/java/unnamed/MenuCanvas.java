/*
 * Runs the title screen and main menu as a scene that is loaded in steps. getLoadStepCount and
 * loadStep fill the sprite sequences and images, and onLoaded then starts the menu music and a
 * view transition. The integer state decides what update advances, what paint draws and how
 * onKeyPressed and onKeyHeld react. Keys move between the title, the menu, the save-slot list, the
 * volume page and a scrolling text page, or leave for a ChapterScene. With the intro flag, state
 * 100 first plays an opening CG whose phases are driven by update ticks and by the callbacks
 * onAnimationLoop and onAnimationEnd.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends ProgressScene implements Animatable {
     /**
      * Menu images, one per line of the menu list file, filled by loadStep steps 1 to
      * imgMenu.length and indexed by the menu sequences when painting; set to null when a new game
      * starts.
      */
     private Image[] imgMenu;
     /**
      * CG images, one per line of the CG list file, loaded after all menu images.
      */
     private Image[] imgCG;
     /**
      * Holds only the opening sequence named cg; its loop end moves the CG from phase 0 to phase
      * 1.
      */
     private AnimSprite[] spriteCG;
     /**
      * Title sequences: 0 is the still background that keeps cycling behind later pages, 1 is the
      * one-shot intro animation, 2 is the name overlay.
      */
     private AnimSprite[] spriteTitle;
     /**
      * One sequence per main-menu entry in select order; the array length, 6, is the modulus used
      * to wrap the selection.
      */
     private AnimSprite[] spriteMenuOption;
     // 0 title intro, 1 main menu, 2 save slots, 3 sound settings, 4 text page, 100 opening CG
     private int state;
     private int select = 0;
     private DialogView view;
     private Display display;
     private int screenWidth;
     private int screenHeight;
     /**
      * Vertical position handed to the fade effect, recomputed on each intro paint.
      */
     private int fadeY;
     /**
      * Grows by 18 on each menu paint until it reaches the screen height.
      */
     private int optionHeight;
     /**
      * Highlighted save slot, kept in 0 to 2 by wrapping.
      */
     private int saveSlot;
     /**
      * Lines shown on the text page; points at either helpLines or aboutLines.
      */
     private String[] textLines;
     private String[] helpLines;
     private String[] aboutLines;
     /**
      * Volume step from 0 to 4; each step is 25 units of Music volume, and 0 goes with muting.
      */
     private int volumeLevel;
     /**
      * Index of the first text line drawn, kept between 0 and textLines.length minus visibleLines.
      */
     private int scrollOffset;
     private int lineSpacing;
     private int visibleLines;
     public FadeEffect fadeEffect;
     /**
      * Chapter whose card the CG is showing, 0 to 3.
      */
     private int chapter;
     /**
      * One-shot message sequences named 0 to 3, one per chapter.
      */
     private AnimSprite[] spriteCGMsg;
     /**
      * CG phase: 0 plays the cg sequence, 1 animates lines for 16 ticks, 2 plays the chapter
      * message, 3 runs the view transition before the next chapter.
      */
     private short cgPhase;
     /**
      * Tick counter of CG phase 1; below 5 the lines slide in, from 5 they spread outward.
      */
     private int lineTick;
     /**
      * Chapter name and subtitle pairs, indexed by chapter alongside spriteCGMsg.
      */
     private final String[][] chapterTitles = {{"鬼界", "鬼界重生 三战鬼王"}, {"苗疆", "身负血仇 力拼玄仙"}, {"魔界", "误入魔界 独战魔将"}, {"浩然宗", "掌门相助 还魂救父"}};
     /**
      * Title intro counter, advanced by update up to 65; past 50 the name overlay is revealed.
      */
     private int introTick;
     // set while waiting for the * key to continue
     public boolean paused;

     /**
      * Sizes the image arrays from the line counts of the resource lists, so the step count is
      * known before any image is read. A failure is reported to the display instead of being
      * thrown.
      */
     public MenuCanvas(boolean playIntro) {
          try {
               this.display = Display.getInstance();
               this.view = GameConfig.getShareSprites();
               this.imgMenu = new Image[FileUtil.countLines("/bin/menu/menu.str")];
               this.imgCG = new Image[FileUtil.countLines("/bin/cg/cg.str")];
               this.spriteMenuOption = new AnimSprite[6];
               this.spriteTitle = new AnimSprite[5];
               this.spriteCG = new AnimSprite[1];
               this.fadeEffect = new FadeEffect();
               this.screenWidth = this.display.width;
               this.screenHeight = this.display.height;
               if (playIntro) {
                    this.state = 100;
               } else {
                    this.state = 0;
               }
               this.lineSpacing = 2;
               // Lines that fit in the height less a 60-pixel allowance: with a 320-pixel screen
               // and a 12-pixel font, (260 + 2) / 14 = 18.
               this.visibleLines = (((this.screenHeight - 60) + this.lineSpacing) / (GameConfig.defaultFont.getHeight() + 2));
               this.spriteCGMsg = new AnimSprite[4];
               this.chapter = 0;
               this.cgPhase = 0;
               this.lineTick = 0;
               this.introTick = 0;
          } catch (Throwable th) {
               this.display.reportError(th, "MenuCanvas()", 1);
          }
     }

     /**
      * Runs after loading. It makes this scene the listener of the cg sequence so its loop end
      * advances the CG, starts view transition 1, and restarts the menu music with a loop count of
      * -1.
      */
     public final void onLoaded() {
          this.spriteCG[0].reset();
          this.spriteCG[0].listener = this;
          System.out.println("=------------");
          this.view.startTransition(1, this);
          Music.setResourceName("/mid/fm.mid");
          Music.setLoopCount(-1);
          Music.stop();
          Music.play();
     }

     /**
      * Total step count for loadStep: one setup step plus one per menu image and CG image. For
      * example, 10 menu entries and 6 CG entries give 17 steps, 0 through 16.
      */
     public final int getLoadStepCount() {
          return (this.imgMenu.length + this.imgCG.length) + 1;
     }

     /**
      * Step 0 loads both sprite sets, picks the named sequences, makes the four chapter messages
      * one-shot with this scene as listener, and wraps the help and about texts to the screen
      * width less 30. Steps 1 to imgMenu.length decode menu images and the later steps CG images;
      * with 10 menu images, step 11 loads CG image 0. Returns false only when something throws,
      * after reporting it and asking for garbage collection.
      */
     public final boolean loadStep(int step) {
          try {
               if (step == 0) {
                    SpriteSet cgSet = SpriteSet.load("/ant/cg.ant");
                    this.spriteCG[0] = cgSet.findSequence("cg");
                    SpriteSet menuSet = SpriteSet.load("/ant/menu.ant");
                    this.spriteMenuOption[0] = menuSet.findSequence("新的旅程");
                    this.spriteMenuOption[1] = menuSet.findSequence("旧的回忆");
                    this.spriteMenuOption[2] = menuSet.findSequence("游戏设置");
                    this.spriteMenuOption[3] = menuSet.findSequence("游戏帮助");
                    this.spriteMenuOption[4] = menuSet.findSequence("关于我们");
                    this.spriteMenuOption[5] = menuSet.findSequence("结束旅程");
                    // Chapter messages are looked up by the names 0 to 3, which onAnimationEnd
                    // later compares against the current chapter.
                    for (int i = 0; i < 4; i++) {
                         this.spriteCGMsg[i] = cgSet.findSequence(String.valueOf(i));
                         this.spriteCGMsg[i].listener = this;
                         this.spriteCGMsg[i].setPlayCount(1);
                    }
                    this.spriteTitle[0] = menuSet.findSequence("静止");
                    this.spriteTitle[1] = menuSet.findSequence("动画");
                    this.spriteTitle[1].setPlayCount(1);
                    this.spriteTitle[2] = menuSet.findSequence("名字");
                    DebugLog.logText(60, GameConfig.helpText);
                    this.helpLines = MathUtil.wrapText(GameConfig.helpText, this.screenWidth - 30, GameConfig.defaultFont);
                    this.aboutLines = MathUtil.wrapText(GameConfig.aboutText, this.screenWidth - 30, GameConfig.defaultFont);
                    return true;
               } else if (step < this.imgMenu.length + 1) {
                    int index = step - 1;
                    Resource loadShareResource = GameConfig.loadShareResource("/bin/", "menu.bin", index);
                    // A .png entry is decoded directly; a .pix entry is read as a pixel matrix and
                    // built into an RGB image with alpha. Any other suffix leaves the slot null.
                    if (loadShareResource.name.endsWith(".png")) {
                         this.imgMenu[index] = Image.createImage(loadShareResource.data, 0, loadShareResource.data.length);
                    } else if (loadShareResource.name.endsWith(".pix")) {
                         PixelMatrix readMatrix = PixelMatrix.readMatrix(MathUtil.bytesToStream(loadShareResource.data, 0, loadShareResource.data.length));
                         this.imgMenu[index] = Image.createRGBImage(readMatrix.pixels, readMatrix.width, readMatrix.height, true);
                    }
               } else if (step < (this.imgCG.length + this.imgMenu.length) + 1) {
                    // Menu images take steps 1 to imgMenu.length, so the CG index restarts at 0
                    // after them.
                    int index = step - (this.imgMenu.length + 1);
                    Resource loadShareResource2 = GameConfig.loadShareResource("/bin/", "cg.bin", index);
                    if (loadShareResource2.name.endsWith(".png")) {
                         this.imgCG[index] = Image.createImage(loadShareResource2.data, 0, loadShareResource2.data.length);
                    } else if (loadShareResource2.name.endsWith(".pix")) {
                         PixelMatrix readMatrix2 = PixelMatrix.readMatrix(MathUtil.bytesToStream(loadShareResource2.data, 0, loadShareResource2.data.length));
                         this.imgCG[index] = Image.createRGBImage(readMatrix2.pixels, readMatrix2.width, readMatrix2.height, true);
                    }
               }
               return true;
          } catch (Throwable th) {
               this.display.reportError(th, new StringBuffer("MenuCanvas.loadResource(").append(step).append(")").toString(), 1);
               System.gc();
               return false;
          }
     }

     /**
      * A key code of 0 is ignored. Key codes become game-action values through the display, each
      * state accepts its own set, and any other action does nothing.
      */
     public final void onKeyPressed(int keyCode) {
          if (keyCode != 0) {
               int gameAction = this.display.getGameAction(keyCode);
               if (this.paused) {
                    // While paused only this action clears the pause and restarts the music; every
                    // other key is swallowed.
                    if (gameAction == 32768) {
                         this.paused = false;
                         Music.play();
                         return;
                    }
                    return;
               }
               switch (this.state) {
                    case 0:
                         // Skips the rest of the title intro and goes straight to the menu.
                         if (gameAction == 262144) {
                              this.state = 1;
                              this.spriteTitle[0].reset();
                              return;
                         }
                         return;
                    case 1:
                         switch (gameAction) {
                              // Both action values confirm the highlighted entry.
                              case 1:
                              case 131072:
                                   switch (this.select) {
                                        // Starting a new game drops the menu and CG images, so the
                                        // new scene can use the freed memory, and clears the fee
                                        // flags 104 (level 40 reached) and 105 of the last game.
                                        case 0:
                                             Music.stop();
                                             Music.setResourceName(null);
                                             this.imgMenu = null;
                                             this.imgCG = null;
                                             System.gc();
                                             GameConfig.setFeeUnpaid(104);
                                             GameConfig.setFeeUnpaid(105);
                                             // The ChapterScene gets no record and a true flag,
                                             // while loading a save passes the record and false.
                                             this.display.setScene(new ChapterScene(null, true));
                                             return;
                                        case 1:
                                             this.state = 2;
                                             return;
                                        case 2:
                                             // Muted or silent maps to level 0; otherwise the
                                             // volume is cut into 25-unit steps, so 75 gives level
                                             // 3 and 100 gives level 4.
                                             if (Music.isMuted() || Music.getVolume() == 0) {
                                                  this.volumeLevel = 0;
                                             } else {
                                                  this.volumeLevel = Music.getVolume() / 25;
                                             }
                                             DebugLog.logText(60, new StringBuffer("volume=").append(this.volumeLevel).toString());
                                             this.state = 3;
                                             return;
                                        case 3:
                                             this.scrollOffset = 0;
                                             this.textLines = this.helpLines;
                                             this.state = 4;
                                             return;
                                        case 4:
                                             this.scrollOffset = 0;
                                             // Help and about share the text page and differ only
                                             // in which wrapped lines it shows, each starting from
                                             // the top.
                                             this.textLines = this.aboutLines;
                                             this.state = 4;
                                             return;
                                        case 5:
                                             this.display.quit();
                                             return;
                                        default:
                                             return;
                                   }
                              case 8:
                                   // Adding the length before subtracting keeps the value
                                   // non-negative, since Java's remainder takes the sign of its
                                   // left side: from 0 with 6 entries it becomes 5.
                                   this.select = (this.select + this.spriteMenuOption.length) - 1;
                                   this.select %= this.spriteMenuOption.length;
                                   return;
                              case 16:
                                   this.select = (this.select + 1) % this.spriteMenuOption.length;
                                   return;
                              default:
                                   return;
                         }
                    case 2:
                         switch (gameAction) {
                              case 1:
                              case 131072:
                                   // Confirming an empty slot does nothing; a filled slot stops
                                   // the music and continues that record in a ChapterScene.
                                   if (GameConfig.shareRecords[this.saveSlot] != null) {
                                        Music.stop();
                                        Music.setResourceName(null);
                                        this.display.setScene(new ChapterScene(GameConfig.shareRecords[this.saveSlot], false));
                                        return;
                                   }
                                   return;
                              case 2:
                                   // Slots wrap: moving up from 0 reaches 2, and moving down from
                                   // 2 reaches 0.
                                   this.saveSlot = this.saveSlot == 0 ? 2 : this.saveSlot - 1;
                                   return;
                              case 4:
                                   this.saveSlot = this.saveSlot == 2 ? 0 : this.saveSlot + 1;
                                   return;
                              case 262144:
                                   this.state = 1;
                                   return;
                              default:
                                   return;
                         }
                    case 3:
                         switch (gameAction) {
                              // Confirm does nothing on the volume page.
                              case 1:
                              case 131072:
                                   return;
                              case 8:
                                   // Reaching 0 mutes the music instead of setting volume 0, and
                                   // the level is held at 0 on further presses.
                                   this.volumeLevel--;
                                   if (this.volumeLevel > 0) {
                                        Music.setVolume(this.volumeLevel * 25);
                                        return;
                                   }
                                   this.volumeLevel = 0;
                                   Music.setMuted(true);
                                   return;
                              case 16:
                                   // The level is capped at 4; rising from 0 to 1 unmutes before
                                   // the volume is set.
                                   this.volumeLevel++;
                                   if (this.volumeLevel > 4) {
                                        this.volumeLevel = 4;
                                   } else {
                                        if (this.volumeLevel == 1) {
                                             Music.setMuted(false);
                                        }
                                        Music.setVolume(this.volumeLevel * 25);
                                   }
                                   DebugLog.logText(60, new StringBuffer("volume=").append(this.volumeLevel).toString());
                                   return;
                              case 262144:
                                   this.state = 1;
                                   return;
                              default:
                                   return;
                         }
                    case 4:
                         if (gameAction == 262144) {
                              this.state = 1;
                              return;
                         }
                         return;
                    case 100:
                         // Skips the opening CG: goes to the title intro, restarts its animation
                         // and steps the view transition.
                         if (gameAction == 262144) {
                              this.state = 0;
                              this.spriteTitle[1].reset();
                              this.view.stepTransition();
                              return;
                         }
                         return;
                    default:
                         return;
               }
          }
     }

     /**
      * Scrolls the text page one line per held-key event, and other states ignore held keys. With
      * 30 lines and 18 visible the offset stops at 12.
      */
     public final void onKeyHeld(int keyCode) {
          if (this.state == 4) {
               switch (this.display.getGameAction(keyCode)) {
                    case 2:
                         this.scrollOffset = Math.max(this.scrollOffset - 1, 0);
                         return;
                    case 4:
                         // The upper bound goes negative when the text is shorter than the page,
                         // and the offset then stays at 0.
                         this.scrollOffset = Math.max(Math.min(this.scrollOffset + 1, this.textLines.length - this.visibleLines), 0);
                         return;
                    default:
                         return;
               }
          }
     }

     /**
      * Draws the frame for the current state, starting with the default font; the pause prompt is
      * drawn last so it sits over any state.
      */
     public final void paint(Graphics graphics) {
          graphics.setFont(GameConfig.defaultFont);
          int lineCount;
          switch (this.state) {
               case 0:
                    // fadeY follows the height of the animated title's current frame plus 30.
                    this.fadeY = (this.spriteTitle[1].currentFrame().getSprite().height + 30);
                    // Past tick 50 the still background shows and the name overlay is revealed
                    // from the top by a clip that grows 30 pixels per tick, so tick 52 shows 60
                    // pixels. Before that the intro animation plays with the fade effect over menu
                    // image 0.
                    if (this.introTick > 50) {
                         this.spriteTitle[0].paint(graphics, this.imgMenu, 0, 0, 0, 0, this.screenWidth, this.screenHeight, null);
                         this.spriteTitle[2].paint(graphics, this.imgMenu, 0, 0, 0, 0, this.screenWidth, (this.introTick - 50) * 30, null);
                    } else {
                         this.spriteTitle[1].paint(graphics, this.imgMenu, 0, 0, 0, 0, this.screenWidth, this.screenHeight, null);
                         this.fadeEffect.draw(graphics, this.imgMenu[0], true, 0.5d, 0, 60, this.imgMenu[0].getWidth(), this.imgMenu[0].getHeight() - 110, 0, this.fadeY, 20);
                    }
                    this.view.drawTransitionFrame(graphics, 0, 0, this.screenWidth, this.screenHeight);
                    break;
               case 1:
                    this.spriteTitle[0].paint(graphics, this.imgMenu, 0, 0, 0, 0, this.screenWidth, this.screenHeight, null);
                    this.spriteTitle[2].paint(graphics, this.imgMenu, 0, 0, 0, 0, this.screenWidth, this.screenHeight, null);
                    this.optionHeight = this.optionHeight < this.screenHeight ? this.optionHeight + 18 : this.screenHeight;
                    DebugLog.logText(66, new StringBuffer("optionH==").append(this.optionHeight).toString());
                    // Only the highlighted entry's sequence is drawn.
                    this.spriteMenuOption[this.select].paint(graphics, this.imgMenu, 0, 0, 0, 0, this.screenWidth, this.screenHeight, null);
                    break;
               case 2:
                    this.spriteTitle[0].paint(graphics, this.imgMenu, 0, 0, 0, 0, this.screenWidth, this.screenHeight, null);
                    this.view.drawFrame(graphics, 0, 0, this.screenWidth, this.screenHeight);
                    drawBackButton(graphics);
                    // The slot list is centred on the screen.
                    drawSaveSlots(graphics, this.saveSlot, this.screenWidth >> 1, this.screenHeight >> 1);
                    break;
               case 3:
                    this.spriteTitle[0].paint(graphics, this.imgMenu, 0, 0, 0, 0, this.screenWidth, this.screenHeight, null);
                    this.view.drawFrame(graphics, 0, 0, this.screenWidth, this.screenHeight);
                    drawBackButton(graphics);
                    drawVolumeBars(graphics, this.screenWidth >> 1, this.screenHeight - 80);
                    break;
               case 4:
                    this.spriteTitle[0].paint(graphics, this.imgMenu, 0, 0, 0, 0, this.screenWidth, this.screenHeight, null);
                    this.view.drawFrame(graphics, 0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(16777215);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setFont(GameConfig.defaultFont);
                    // Draws at most visibleLines lines from scrollOffset, fewer when the text ends
                    // sooner: 20 lines at offset 10 with 18 visible draws 10.
                    lineCount = Math.min(this.textLines.length - this.scrollOffset, this.visibleLines);
                    DialogView.drawRichText(graphics, 0, this.textLines, this.scrollOffset, lineCount, 15, 30, GameConfig.defaultFont.getHeight() + this.lineSpacing, GameConfig.defaultFont);
                    // An up arrow shows when lines lie above and a down arrow when lines lie
                    // below; both use the same spot near the bottom centre.
                    if (this.scrollOffset > 0) {
                         this.view.drawArrowUp(graphics, this.screenWidth >> 1, this.screenHeight - 10);
                    }
                    if (this.scrollOffset < this.textLines.length - this.visibleLines) {
                         this.view.drawArrowDown(graphics, this.screenWidth >> 1, this.screenHeight - 10);
                    }
                    drawBackButton(graphics);
                    break;
               case 100:
                    // Blanks the screen with the current colour before the phase draws.
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    switch (this.cgPhase) {
                         case 0:
                              this.spriteCG[0].paint(graphics, this.imgCG, this.screenWidth / 2, this.screenHeight / 2, 0, 0, this.screenWidth, this.screenHeight, null);
                              break;
                         case 1:
                              // For the first five ticks a horizontal line at y 160 and a vertical
                              // line at x 120 slide in, moving 38 and 46 pixels per tick.
                              if (this.lineTick < 5) {
                                   graphics.setColor(8947848);
                                   graphics.drawLine(((this.lineTick * 38) + 0) - 140, 160, (this.lineTick * 38) + 0, 160);
                                   graphics.drawLine(120, ((this.lineTick * 46) + 0) - 140, 120, (this.lineTick * 46) + 0);
                                   break;
                              }
                              // From tick 5 the chapter name and subtitle appear, four lines move
                              // outward 6 pixels per tick, and the message is clipped to a centred
                              // square that grows 12 pixels per tick; at tick 10 the square is 60
                              // pixels wide, starting 30 left of and above the centre.
                              graphics.setColor(16777215);
                              graphics.drawString(this.chapterTitles[this.chapter][0], this.screenWidth / 2, 240, 17);
                              graphics.drawString(this.chapterTitles[this.chapter][1], this.screenWidth / 2, 265, 17);
                              graphics.setColor(8947848);
                              graphics.drawLine(50, 160 - (6 * (this.lineTick - 5)), 190, 160 - (6 * (this.lineTick - 5)));
                              graphics.drawLine(120 - (6 * (this.lineTick - 5)), 90, 120 - (6 * (this.lineTick - 5)), 230);
                              graphics.drawLine(50, 160 + (6 * (this.lineTick - 5)), 190, 160 + (6 * (this.lineTick - 5)));
                              graphics.drawLine(120 + (6 * (this.lineTick - 5)), 90, 120 + (6 * (this.lineTick - 5)), 230);
                              this.spriteCGMsg[this.chapter].paint(graphics, this.imgCG, this.screenWidth / 2, this.screenHeight / 2, (this.screenWidth / 2) - (6 * (this.lineTick - 5)), (this.screenHeight / 2) - (6 * (this.lineTick - 5)), 12 * (this.lineTick - 5), 12 * (this.lineTick - 5), null);
                              break;
                         case 2:
                              graphics.setColor(16777215);
                              graphics.drawString(this.chapterTitles[this.chapter][0], this.screenWidth / 2, 240, 17);
                              graphics.drawString(this.chapterTitles[this.chapter][1], this.screenWidth / 2, 265, 17);
                              this.spriteCGMsg[this.chapter].paint(graphics, this.imgCG, this.screenWidth / 2, this.screenHeight / 2, 0, 0, this.screenWidth, this.screenHeight, null);
                              break;
                         case 3:
                              this.spriteCGMsg[this.chapter].paint(graphics, this.imgCG, this.screenWidth / 2, this.screenHeight / 2, 0, 0, this.screenWidth, this.screenHeight, null);
                              this.view.drawTransitionFrame(graphics, 0, 0, this.screenWidth, this.screenHeight);
                              break;
                         default:
                              break;
                    }
                    // The view's transition frame is drawn over every CG phase.
                    this.view.drawTransitionFrame(graphics, 0, 0, this.screenWidth, this.screenHeight);
                    break;
          }
          if (this.paused) {
               this.view.drawBorderedText(graphics, "按*键继续", this.screenWidth >> 1, this.screenHeight >> 1, GameConfig.defaultFont, 3);
          }
     }

     /**
      * Lays out three slot rows, 54 pixels apart, in a 176 by 204 box centred on the given point
      * and shrunk by the system margins on each side. The selected row gets a framed highlight; a
      * filled slot shows its save time and a 40 by 40 thumbnail, an empty slot a placeholder time.
      */
     private void drawSaveSlots(Graphics graphics, int selected, int centerX, int centerY) {
          int left = centerX - 88;
          int top = centerY - 102;
          int boxWidth = 176 - (GameConfig.systemBoxMaxHMargin << 1);
          int boxHeight = 204 - (GameConfig.systemBoxMaxVMargin << 1);
          int startX = (left + GameConfig.systemBoxMaxHMargin) + 10;
          int startY = (GameConfig.systemBoxMaxVMargin + top) + 10;
          for (int slot = 0; slot < 3; slot++) {
               if (slot == selected) {
                    // Anchor 20 is TOP | LEFT, so the frame starts 3 pixels above and left of the
                    // row and is 6 pixels larger than its text area.
                    drawFrame(graphics, (startX - 3) + 0, (((slot * 54) + startY) - 3) + 0, (boxWidth - 20) + 6, (boxHeight / 4) + 6, 20);
               }
               if (GameConfig.shareRecords[slot] != null) {
                    graphics.setColor(16777215);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    Display.drawText(graphics, 0, GameConfig.shareRecords[slot].saveTime, (startX + 0) + 55, ((slot * 54) + startY) + 10, 20);
                    // Thumbnail pixels are read with a scan length of 40, one 40-pixel row at a
                    // time.
                    graphics.drawRGB(GameConfig.shareRecords[slot].thumbnail, 0, 40, (startX + 0) + 3, ((slot * 54) + startY) + 3, 40, 40, false);
               } else {
                    graphics.setColor(16777215);
                    // Empty rows are clipped to the box, filled rows to the whole screen.
                    graphics.setClip(left, top, boxWidth, boxHeight);
                    Display.drawText(graphics, 0, "--/-- --:--", (startX + 0) + 55, ((slot * 54) + startY) + 10, 20);
               }
          }
     }

     /**
      * Turns a MIDP anchor into a top-left corner: RIGHT (8) and BOTTOM (32) subtract the full
      * size, HCENTER (1) and VCENTER (2) subtract half, anything else keeps the point, so x 100
      * with width 40 and RIGHT gives left 60. It then clips to the box, fills it and draws an
      * inner and an outer border.
      */
     private static void drawFrame(Graphics graphics, int x, int y, int width, int height, int anchor) {
          int left;
          if ((anchor & 8) != 0) {
               left = x - width;
          } else if ((anchor & 1) != 0) {
               left = x - (width >> 1);
          } else {
               left = x;
          }
          int top;
          if ((anchor & 32) != 0) {
               top = y - height;
          } else if ((anchor & 2) != 0) {
               top = y - (height >> 1);
          } else {
               top = y;
          }
          graphics.setClip(left + 0, top + 0, width, height);
          graphics.setColor(16777136);
          graphics.fillRect(left + 0, top + 0, width, height);
          graphics.setColor(10051366);
          graphics.drawRect(((left + 0) + 1) + 0, ((top + 0) + 1) + 0, (width - 2) - 1, (height - 2) - 1);
          graphics.setColor(16772687);
          graphics.drawRect(left + 0, top + 0, width, height);
     }

     /**
      * Draws a heading and four bars of rising height. Bar n sits 8n pixels right of left, is 4
      * wide and 6n tall, and all bars share a bottom edge 24 pixels below the row top. Bars up to
      * volumeLevel are filled and each bar is outlined, so level 2 fills the first two.
      */
     private void drawVolumeBars(Graphics graphics, int centerX, int y) {
          int left = centerX - 24;
          int top = y;
          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          graphics.setFont(GameConfig.defaultFont);
          // Anchor 33 is HCENTER | BOTTOM, which centres the heading on centerX.
          Display.drawText(graphics, 0, "音乐设置", (left + 0) + 24, top + 10, 33);
          top += 20;
          for (int level = 1; level < 5; level++) {
               if (this.volumeLevel >= level) {
                    graphics.setColor(0, 255, 0);
                    graphics.fillRect(((left + 0) + (8 * level)) + 0, ((top + 24) - (level * 6)) + 0, 4, level * 6);
               }
               graphics.setColor(16777215);
               graphics.drawRect(((left + 0) + (8 * level)) + 0, ((top + 24) - (level * 6)) + 0, 4, level * 6);
          }
     }

     /**
      * Anchor 40 is RIGHT | BOTTOM, so the label sits in the bottom-right corner of the screen.
      */
     private void drawBackButton(Graphics graphics) {
          graphics.setColor(16777215);
          graphics.setFont(GameConfig.defaultFont);
          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          Display.drawText(graphics, 0, "返回", this.screenWidth, this.screenHeight, 40);
     }

     /**
      * Draws the loading bar for step out of total while loadStep runs.
      */
     public final void paintProgress(Graphics graphics, int step, int total) {
          this.view.drawProgressBar(graphics, step, total, this.screenWidth, this.screenHeight);
     }

     /**
      * Advances the current state by one tick, then asks the display to repaint and to service
      * that repaint.
      */
     public final void update() {
          switch (this.state) {
               case 0:
                    // The intro runs for 65 ticks, then the menu opens by itself with its
                    // background restarted.
                    if (this.introTick < 65) {
                         this.introTick++;
                         this.spriteTitle[1].nextFrame();
                         break;
                    }
                    this.state = 1;
                    this.spriteTitle[0].reset();
                    break;
               case 1:
                    this.spriteTitle[0].nextFrame();
                    break;
               case 100:
                    switch (this.cgPhase) {
                         case 0:
                              this.spriteCG[0].nextFrame();
                              break;
                         case 1:
                              // Phase 1 lasts 16 ticks, 0 through 15, then resets the counter and
                              // starts the chapter message.
                              if (this.lineTick >= 15) {
                                   this.lineTick = 0;
                                   this.cgPhase = 2;
                                   this.spriteCGMsg[this.chapter].reset();
                                   break;
                              }
                              this.lineTick++;
                              break;
                         case 2:
                              this.spriteCGMsg[this.chapter].nextFrame();
                              break;
                         case 3:
                              // During phase 3 only the view advances.
                              this.view.update();
                              break;
                         default:
                              break;
                    }
               default:
                    break;
          }
          this.display.repaint();
          this.display.serviceRepaints();
     }

     /**
      * Called when a listened sequence finishes a loop. The cg loop stops that sequence and starts
      * the chapter lines; a 淡出1 loop moves on to the next chapter's lines, or after chapter 3 to
      * the title intro. Together with onAnimationEnd this chains the chapters: phase 1 to 2 by
      * tick count, 2 to 3 by message end, 3 back to 1 here.
      */
     public final void onAnimationLoop(AnimSprite animSprite) {
          if (animSprite.name.equals("cg")) {
               this.spriteCG[0].stop();
               this.cgPhase = 1;
          } else if (animSprite.name.equals("淡出1")) {
               if (this.chapter < 3) {
                    this.chapter++;
                    this.cgPhase = 1;
                    return;
               }
               this.state = 0;
               this.spriteTitle[1].reset();
          }
     }

     /**
      * Only the current chapter's message, named by its number, counts: it stops, transition 0
      * starts with this scene as listener, and the CG enters phase 3.
      */
     public final void onAnimationEnd(AnimSprite animSprite) {
          if (animSprite.name.equals(String.valueOf(this.chapter))) {
               animSprite.stop();
               this.view.startTransition(0, this);
               this.cgPhase = 3;
          }
     }

     /**
      * Forwards becoming visible to the display's resume.
      */
     public final void onShow() {
          this.display.resume();
     }

     /**
      * Forwards becoming hidden to the display's pause.
      */
     public final void onHide() {
          this.display.pause();
     }

     /**
      * Restarts the music.
      */
     public final void onPause() {
          Music.play();
     }

     /**
      * Sets paused, so onKeyPressed waits for the resume action and paint shows the prompt, and
      * stops the music until then.
      */
     public final void onResume() {
          this.paused = true;
          Music.stop();
     }
}
