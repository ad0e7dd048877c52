package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen {
   protected Vector unitStats;
   protected byte[] questStates;
   protected Vector droppedItems;
   protected byte[] questIndices;
   protected long comboTime;
   protected byte comboStep;
   protected short[] screenClip;
   private boolean loading;
   public boolean paused;
   public boolean soundOn = true;
   protected byte dirtyFlags;
   boolean backBufferValid;
   private short scrollX;
   private short scrollY;
   protected short[] sceneImageRefs;
   protected GameCanvas game;
   protected Vector npcs;
   protected byte[] tileSize;
   private boolean cacheTiles;
   private int lastOffsetX;
   private int lastOffsetY;
   private Image[] tileImages;
   protected Vector effectList;
   protected byte[] mapParams;
   protected short[] tileData;
   Player mapMusic;
   Player titleMusic;
   protected boolean sellMode;
   protected byte[][] shopItems;
   protected byte skillCursor;
   protected Vector questData;
   protected boolean swordMode;
   protected boolean showQuestDetail;
   protected byte questCursor;
   protected byte attrCursor;
   protected String speakerName;
   protected Vector itemData;
   protected byte skillTreeCursor;
   protected byte[][] consumables;
   protected byte[][] equipmentList;
   protected String[] texts;
   protected boolean blockHit;
   protected short blockTime;
   protected boolean talking;
   protected byte craftCursor;
   private byte equipFocus;
   protected boolean pointsAvailable;
   protected byte dialogSide;
   protected byte menuScreen;
   protected byte systemCursor;
   protected boolean flagQ;
   protected boolean itemDetailShown;
   protected byte activeSkill;
   protected byte slotCursor;
   protected byte itemCursor;
   protected byte bagPage;
   protected Vector recipes;
   int saveRecordId;
   static byte[][] DIR4 = new byte[][]{{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
   static byte[][] DIR8 = new byte[][]{{0, 1}, {1, 0}, {-1, 0}, {0, -1}, {-1, 1}, {1, 1}, {-1, -1}, {1, -1}};
   static byte[][] NEIGHBOR_DIRS = new byte[][]{{0, 1}, {-1, 1}, {1, 1}, {1, 0}, {1, -1}, {1, 1}, {0, -1}, {-1, -1}, {1, -1}, {-1, 0},
      {-1, -1}, {-1, 1}};
   protected int[] stat;
   private int[] switches;
   protected int[][] mapScripts;
   protected int[][] mapCells;
   protected int[] cellMasks;
   private byte[][] mapFlags;
   protected short[][] spriteTable;
   int settingsRecordId;
   protected short[] viewRect;
   protected short[] scratch;
   static String[] soundFiles = new String[]{"/2.wav", "/3.wav", "/4.wav", "/5.wav", "/6.wav", "/7.wav"};
   protected Vector objects;
   protected Player2 player;
   static Player[] audioPlayers;
   private static int currentAudioIndex;
   private Random rng;
   private int lastTileSet;
   Image backBuffer;
   protected String[][] mapTexts;
   private String storeName = "game";

   protected final void spawnMissile(int x, int y, int side, int direction, int kind, int level, int damage) {
      Sprite effect = new Sprite(this);
      short sprite = this.spriteTable[1][kind];
      int[][] frames = this.game.frameSets[sprite];
      int packed = this.game.frameSetInfo[sprite];
      if (kind == 19 && direction % 2 != 0) {
         y -= 7;
      }

      if (damage < 0) {
         damage = 1;
      }

      effect.setup(x, y, frames, packed, side, direction, level, damage);
      this.effectList.addElement(effect);
   }

   final Sprite findEffectHit(int x, int y, int hw, int hh, Sprite exclude) {
      short[] rect = new short[]{(short)(x - hw), (short)(y - hh), (short)(x + hw), (short)(y + hh)};

      for (int idx = 0; idx < this.effectList.size(); idx++) {
         Sprite sprite = (Sprite)this.effectList.elementAt(idx);
         if (sprite != exclude && sprite.collides(rect) && exclude.stats[4] != sprite.stats[4]) {
            return sprite;
         }
      }

      return null;
   }

   public GameScreen(GameCanvas game, int mapCount) {
      this.tileSize = new byte[]{24, 24};
      this.dirtyFlags = 127;
      this.paused = true;
      this.switches = new int[32];
      this.stat = new int[3];
      this.rng = new Random();
      this.loading = false;
      this.unitStats = new Vector();
      this.itemData = new Vector();
      this.recipes = new Vector();
      this.questData = new Vector();
      this.swordMode = true;
      this.menuScreen = -1;
      this.skillCursor = 0;
      this.activeSkill = -1;
      this.craftCursor = 0;
      this.questStates = new byte[13];
      this.questIndices = new byte[13];
      this.droppedItems = new Vector();
      this.blockTime = 0;
      this.cacheTiles = false;
      this.lastTileSet = -1;
      this.settingsRecordId = 1;
      this.saveRecordId = -1;
      this.game = game;
      this.scratch = new short[18];
      this.spriteTable = new short[2][];
      this.viewRect = new short[4];
      this.viewRect[0] = 0;
      this.viewRect[1] = 0;
      this.viewRect[2] = GameCanvas.screenWidth;
      this.viewRect[3] = (short)(GameCanvas.screenHeight - 27);
      this.screenClip = new short[4];
      this.screenClip[0] = 0;
      this.screenClip[1] = 0;
      this.screenClip[2] = GameCanvas.screenWidth;
      this.screenClip[3] = GameCanvas.screenHeight;

      for (int i = 0; i < this.questStates.length; i++) {
         this.questStates[i] = -1;
      }

      this.mapFlags = new byte[mapCount][];
      this.objects = new Vector();
      this.npcs = new Vector();
      this.effectList = new Vector();
      this.player = new Player2(this);

      try {
         this.mapMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/1.mid"), "audio/midi");
         this.titleMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/0.mid"), "audio/midi");
      } catch (Exception e) {
      }

      this.playSound(1, 0);
      this.rng.setSeed(System.currentTimeMillis());
      this.loadSettings();
   }

   private void craft(int choice, int category) {
      if (choice == -1) {
         return;
      }

      int product = -1;
      switch (category) {
         case 0:
            switch (choice) {
               case 0:
                  product = 10;
                  break;
               case 1:
                  product = 11;
                  break;
               case 2:
                  product = 12;
                  break;
            }
            break;
         case 1:
            switch (choice) {
               case 0:
                  product = 22;
                  break;
               case 1:
                  product = 23;
                  break;
               case 2:
                  product = 24;
                  break;
               case 3:
                  product = 26;
                  break;
            }
            break;
         case 2:
            switch (choice) {
               case 0:
                  product = 27;
                  break;
               case 1:
                  product = 28;
                  break;
               case 2:
                  product = 29;
                  break;
               case 3:
                  product = 30;
                  break;
            }
            break;
         case 3:
            switch (choice) {
               case 0:
                  product = 34;
                  break;
               case 1:
                  product = 35;
                  break;
               case 2:
                  product = 36;
                  break;
            }
            break;
         case 4:
            switch (choice) {
               case 0:
                  product = 39;
                  break;
               case 1:
                  product = 40;
                  break;
               case 2:
                  product = 41;
                  break;
               case 3:
                  product = 42;
                  break;
            }
            break;
      }

      if (product != -1 && this.hasMaterials(product)) {
         int recipe = 0;
         for (int r = 0; r < 18; r++) {
            if (GameCanvas.getPackedValue(this.recipes, r, 0, 0, null, false) == product) {
               recipe = r;
               break;
            }
         }

         // consume the three materials of the recipe
         for (int m = 0; m < 3; m++) {
            int material = GameCanvas.getPackedValue(this.recipes, recipe, m * 2 + 1, 0, null, false);
            int amount = GameCanvas.getPackedValue(this.recipes, recipe, m * 2 + 2, 0, null, false);
            for (int s = 0; s < this.player.inventory.length; s++) {
               if (material == this.player.inventory[s][0]) {
                  if (this.player.inventory[s][0] < 13) {
                     this.player.inventory[s][1] = (byte)(this.player.inventory[s][1] - amount);
                  } else {
                     this.player.inventory[s][0] = -1;
                     this.player.inventory[s][1] = 0;
                  }
               }
            }
         }

         boolean stored = false;
         int slot = 0;
         while (slot < this.player.inventory.length) {
            if (product < 13) {
               this.player.inventory[product][0] = (byte)product;
               this.player.inventory[product][1]++;
               stored = true;
               this.showMessage("冶炼成功");
               break;
            }

            if (slot <= 19 || this.player.inventory[slot][0] != -1 && this.player.inventory[slot][1] > 0) {
               slot++;
               continue;
            }

            this.player.inventory[slot][0] = (byte)product;
            this.player.inventory[slot][1] = 1;
            stored = true;
            this.showMessage("冶炼成功");
            break;
         }

         if (!stored) {
            this.showMessage("包裹已满");
         }

         return;
      }

      this.showMessage("材料不足");
   }

   private boolean hasMaterials(int product) {
      for (int r = 0; r < 18; r++) {
         if (product == GameCanvas.getPackedValue(this.recipes, r, 0, 0, null, false)) {
            for (int m = 0; m < 3; m++) {
               boolean enough = false;
               int material = GameCanvas.getPackedValue(this.recipes, r, m * 2 + 1, 0, null, false);
               int amount = GameCanvas.getPackedValue(this.recipes, r, m * 2 + 2, 0, null, false);
               for (int s = 0; s < this.player.inventory.length; s++) {
                  if (this.player.inventory[s][0] == material && this.player.inventory[s][1] >= amount) {
                     enough = true;
                     break;
                  }
               }

               if (!enough) {
                  return false;
               }
            }

            return true;
         }
      }

      return true;
   }

   final Unit findUnitHit(int x, int y, int hw, int hh, Sprite effect) {
      Unit blocker = new Unit(this, 0, 0);
      short[] area = new short[]{(short)(x - hw), (short)(y - hh), (short)(x + hw), (short)(y + hh)};
      int col = x < 0 ? -1 : x / this.mapParams[10];
      int row = y < 0 ? -1 : y / this.mapParams[11];

      for (int i = 0; i < this.npcs.size(); i++) {
         Unit unit = (Unit)this.npcs.elementAt(i);
         if (unit.collides(area)) {
            if (effect.stats[4] == 1) {
               if (unit == this.player) {
                  return unit;
               }
            } else if (unit != this.player && unit.frames != null) {
               return unit;
            }
         }
      }

      if (area[0] >= 0 && area[1] >= 0) {
         if (area[2] <= this.scratch[8] && area[3] <= this.scratch[9]) {
            byte halfW = (byte)(this.mapParams[10] >> 1);
            byte halfH = (byte)(this.mapParams[11] >> 1);
            int dx = x - (col * this.mapParams[10] + halfW);
            int dy = y - (row * this.mapParams[11] + halfH);
            int colStep = -1;
            int rowStep = -1;
            int cellX = (col - 1) * this.mapParams[10];
            int cellY = (row - 1) * this.mapParams[11];
            if (dx > 0) {
               colStep++;
               cellX += this.mapParams[10];
            }

            if (dy > 0) {
               rowStep++;
               cellY += this.mapParams[11];
            }

            byte[][] corners = new byte[][]{{0, 0}, {halfW, 0}, {halfW, halfH}, {0, halfH}};

            for (int dr = 0; dr < 2; dr++) {
               for (int dc = 0; dc < 2; dc++) {
                  int cellCol;
                  int cellRow;
                  if ((cellCol = col + colStep + dc) >= 0 && cellCol < this.scratch[10]
                     && (cellRow = row + rowStep + dr) >= 0 && cellRow < this.scratch[11]) {
                     int tall = this.mapCells[cellRow][cellCol] >> this.mapParams[2] & this.cellMasks[1];
                     short[] cell = new short[]{(short)(cellX + dc * this.mapParams[10]), (short)cellY, 0, 0};
                     cell[2] = (short)(cell[0] + this.mapParams[10]);
                     cell[3] = (short)(cell[1] + this.mapParams[11]);
                     if (GameCanvas.rectsIntersect(area, cell)) {
                        if (tall > 0) {
                           return blocker;
                        }

                        int tile = (this.mapCells[cellRow][cellCol] >> this.mapParams[1] & this.cellMasks[0]) * 2;
                        if (tile < 2) {
                           return blocker;
                        }

                        if (this.tileData[tile - 1] == 15) {
                           return blocker;
                        }

                        if (this.tileData[tile - 1] != 0) {
                           // each low bit blocks one quarter of the tile
                           for (int q = 0; q < 4; q++) {
                              if ((this.tileData[tile - 1] >> q & 1) != 0) {
                                 short[] part = new short[]{
                                    (short)(cellX + dc * this.mapParams[10] + corners[q][0] + 2), (short)(cellY + corners[q][1] + 2), 0, 0
                                 };
                                 part[2] = (short)(part[0] + halfW - 4);
                                 part[3] = (short)(part[1] + halfH - 4);
                                 if (GameCanvas.rectsIntersect(area, part)) {
                                    return blocker;
                                 }
                              }
                           }
                        }
                     }
                  }
               }

               cellY += this.mapParams[11];
            }

            return null;
         }

         return blocker;
      }

      return blocker;
   }

   private void updatePlayerSprite() {
      this.swordMode = this.player.equipment[2] > 21 && this.player.equipment[2] < 27 || this.player.equipment[2] == -1;
      short sprite;
      if (this.swordMode) {
         if (this.player.equipment[1] == -1) {
            sprite = this.spriteTable[1][0];
         } else {
            sprite = this.spriteTable[1][1 + this.player.equipment[1] - 18];
         }
      } else if (this.player.equipment[1] == -1) {
         sprite = this.spriteTable[1][5];
      } else {
         sprite = this.spriteTable[1][6 + this.player.equipment[1] - 18];
      }

      this.player.init(this.player.stats[0], this.player.stats[1], this.game.frameSets[sprite], this.game.frameSetInfo[sprite], 0);
      this.player.setState(this.player.stats[9] % 4, 0);
   }

   private void toggleSound() {
      this.soundOn = !this.soundOn;
      if (this.soundOn) {
         switch (this.statValue(2, 0, false)) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 10:
               this.playMusic(1);
               break;
            default:
               this.playMusic(-1);
               break;
         }

         this.game.resetInput();
         return;
      }

      this.soundOn = true;
      this.playMusic(-1);

      for (int i = 0; i < audioPlayers.length; i++) {
         try {
            audioPlayers[i].stop();
         } catch (Exception e) {
         }
      }

      this.soundOn = false;
      this.game.resetInput();
   }

   final void showMessage(String text) {
      this.game.inDialog = true;
      this.dialogSide = 1;
      this.game.showDialog(text, this.player.getPortraitFrames('\u0002'), 1);
      this.dialogSide = -1;
      this.game.currentLine = 0;
      this.game.textPos = 0;
      this.game.inDialog = false;
      this.speakerName = null;
   }

   final void addMessage(String text, int portrait) {
      this.game.playingIntro = true;
      this.game.inDialog = true;
      this.dialogSide = 1;
      int[] frames = (int[])this.game.effectFrames.elementAt(1);
      int[] portraitFrame = new int[]{frames[portrait]};
      if (portrait == 3) {
         this.speakerName = "项羽";
      } else {
         this.speakerName = "项梁";
         this.dialogSide = 0;
      }

      this.game.showDialog(text, portraitFrame, 1);
      this.dialogSide = -1;
      this.game.currentLine = 0;
      this.game.textPos = 0;
      this.game.inDialog = false;
      this.speakerName = null;
      this.game.playingIntro = false;
   }

   final void paint(Graphics g) {
      if (this.loading) {
         return;
      }

      switch (this.menuScreen) {
         case 0: {
            g.setColor(3353934);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.game.drawVectorFrame(g, this.game.attrPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
            if (this.player.attributes[0] > 0) {
               this.game.drawVectorFrame(g, this.game.attrPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.attrCursor + 1, -1);
            }

            int[] frame;
            if (!this.swordMode) {
               if (this.player.equipment[1] != -1) {
                  frame = this.player.frames[6 + this.player.equipment[1] - 18];
               } else {
                  frame = this.player.frames[0];
               }
            } else if (this.player.equipment[1] != -1) {
               frame = this.player.frames[1 + this.player.equipment[1] - 18];
            } else {
               frame = this.player.frames[0];
            }

            this.game.drawSpriteFrame(g, frame, 41, 60, this.stat[0] / 3, -1, this.screenClip);
            GameCanvas.drawText(this.texts[0], 88, 32, g, 15447552, 0);
            this.game.drawNumber(g, 120, 36, "" + this.player.stats[5], false, this.screenClip);
            g.setColor(16777215);
            g.fillRect(78, 62, 81 * this.player.experience[0] / this.player.experience[2], 2);
            GameCanvas.drawText(this.texts[2], 77, 75, g, 15447552, 0);
            this.game.drawNumber(g, 150 - ("" + this.player.attributes[0]).length() * 5, 79, "" + this.player.attributes[0], false, this.screenClip);

            for (int i = 0; i < 4; i++) {
               GameCanvas.drawText(this.texts[i + 3], 23, 106 + i * 21, g, 15447552, 0);
               GameCanvas.drawText(this.texts[i + 7], 105, 106 + i * 21, g, 15447552, 0);
               this.game.drawNumber(
                  g, 70 - ("" + this.player.values[4 + i]).length() * 5, 110 + i * 22, "" + this.player.values[4 + i], false, this.screenClip
               );
               this.game.drawNumber(
                  g, 155 - ("" + this.player.values[9 + i]).length() * 5, 110 + i * 22, "" + this.player.values[9 + i], false, this.screenClip
               );
            }

            this.menuScreen = -1;
            this.dirtyFlags = 0;
            return;
         }
         case 1:
            g.setColor(3353934);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.game.drawVectorFrame(g, this.game.skillPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);

            for (int i = 1; i < 10; i++) {
               if (this.skillTreeCursor == i - 1) {
                  GameCanvas.drawText(
                     this.texts[21 + this.skillTreeCursor], 64 + (4 - this.texts[21 + this.skillTreeCursor].length()) * 6, 22, g, 16777215, 0
                  );
               }

               if ((this.player.values[14] >> i - 1 & 1) == 1) {
                  this.game.drawVectorFrame(g, this.game.skillPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, i, 1);
                  int bits = this.player.skillLevels >> (i - 1) * 3 & 7;
                  int level = 0;
                  switch (bits) {
                     case 0:
                        level = 0;
                        break;
                     case 1:
                        level = 1;
                        break;
                     case 3:
                        level = 2;
                        break;
                     case 7:
                        level = 3;
                        break;
                  }

                  short[] bounds = new short[]{0, 0, 0, 0};
                  int[] frames = (int[])this.game.skillPanel.elementAt(1);
                  this.game.computeBounds(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, frames[i], bounds, 0);
                  this.game.drawNumber(g, bounds[0] + 18, bounds[1] + 18, "" + level, false, this.screenClip);
               } else {
                  this.game.drawVectorFrame(g, this.game.skillPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, i, 0);
               }
            }

            this.game.drawNumber(g, 148 - ("" + this.player.attributes[1]).length() * 7, 186, "" + this.player.attributes[1], false, this.screenClip);
            this.game.drawVectorFrame(g, this.game.skillPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.skillTreeCursor + 1, 2);
            this.menuScreen = -1;
            this.dirtyFlags = 0;
            return;
         case 2:
            g.setColor(3353934);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            switch (this.bagPage) {
               case 0: {
                  this.game.drawVectorFrame(g, this.game.equipPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
                  switch (this.equipFocus) {
                     case 0:
                        this.game.drawVectorFrame(g, this.game.equipPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.slotCursor + 1, -1);
                        break;
                     case 1:
                        this.game.drawVectorFrame(g, this.game.equipPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.itemCursor + 6, -1);
                        break;
                  }

                  for (int s = 0; s < this.player.equipment.length; s++) {
                     if (this.player.equipment[s] != -1) {
                        short[] bounds = new short[]{0, 0, 0, 0};
                        int[] frames = (int[])this.game.equipPanel.elementAt(1);
                        this.game.computeBounds(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, frames[0], bounds, s);
                        this.game.drawVectorFrame(
                           g,
                           this.game.equipPanel,
                           (bounds[2] - bounds[0]) / 2 + bounds[0],
                           (bounds[3] - bounds[1]) / 2 + bounds[1],
                           this.player.equipment[s] + 8,
                           -1
                        );
                     }
                  }

                  for (int e = 0; e < this.equipmentList.length; e++) {
                     short[] bounds = new short[]{0, 0, 0, 0};
                     int[] frames = (int[])this.game.equipPanel.elementAt(1);
                     this.game.computeBounds(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, frames[0], bounds, e + 6);
                     if (this.equipmentList[e][0] >= 43 && this.equipmentList[e][0] <= 46) {
                        this.game.drawVectorFrame(
                           g,
                           this.game.itemPanel,
                           (bounds[2] - bounds[0]) / 2 + bounds[0],
                           (bounds[3] - bounds[1]) / 2 + bounds[1],
                           this.equipmentList[e][0] + 22,
                           -1
                        );
                     } else {
                        this.game.drawVectorFrame(
                           g,
                           this.game.equipPanel,
                           (bounds[2] - bounds[0]) / 2 + bounds[0],
                           (bounds[3] - bounds[1]) / 2 + bounds[1],
                           this.equipmentList[e][0] + 8,
                           -1
                        );
                     }
                  }

                  if (this.itemDetailShown && this.itemCursor < this.equipmentList.length) {
                     this.game.drawVectorFrame(g, this.game.equipPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 51, -1);
                     String[] name = new String[]{""};
                     GameCanvas.getPackedValue(this.itemData, this.equipmentList[this.itemCursor][0], 0, 0, name, false);
                     GameCanvas.drawText(name[0], 28, 155, g, 6017993, 0);
                     short type = (short)GameCanvas.getPackedValue(this.itemData, this.equipmentList[this.itemCursor][0], 1, 0, null, false);
                     if (type != 10) {
                        byte[] used = new byte[2];
                        if (GameCanvas.getPackedValue(this.itemData, this.equipmentList[this.itemCursor][0], 4, 0, null, false) != 0) {
                           used[0] = 1;
                           GameCanvas.drawText(
                              this.texts[3] + "+ " + GameCanvas.getPackedValue(this.itemData, this.equipmentList[this.itemCursor][0], 4, 0, null, false),
                              28,
                              172,
                              g,
                              15447552,
                              0
                           );
                        }

                        if (GameCanvas.getPackedValue(this.itemData, this.equipmentList[this.itemCursor][0], 5, 0, null, false) != 0) {
                           if (used[0] == 1) {
                              GameCanvas.drawText(
                                 this.texts[4] + "+ " + GameCanvas.getPackedValue(this.itemData, this.equipmentList[this.itemCursor][0], 5, 0, null, false),
                                 96,
                                 172,
                                 g,
                                 15447552,
                                 0
                              );
                              used[1] = 1;
                           } else {
                              used[0] = 1;
                              GameCanvas.drawText(
                                 this.texts[4] + "+ " + GameCanvas.getPackedValue(this.itemData, this.equipmentList[this.itemCursor][0], 5, 0, null, false),
                                 28,
                                 172,
                                 g,
                                 15447552,
                                 0
                              );
                           }
                        }

                        if (GameCanvas.getPackedValue(this.itemData, this.equipmentList[this.itemCursor][0], 9, 0, null, false) != 0) {
                           if (used[0] == 0) {
                              GameCanvas.drawText(
                                 this.texts[8] + "+ " + GameCanvas.getPackedValue(this.itemData, this.equipmentList[this.itemCursor][0], 9, 0, null, false),
                                 28,
                                 172,
                                 g,
                                 15447552,
                                 0
                              );
                           } else if (used[1] == 0) {
                              GameCanvas.drawText(
                                 this.texts[8] + "+ " + GameCanvas.getPackedValue(this.itemData, this.equipmentList[this.itemCursor][0], 9, 0, null, false),
                                 96,
                                 172,
                                 g,
                                 15447552,
                                 0
                              );
                           }
                        }
                     }
                  }
                  break;
               }
               case 1:
                  this.game.drawVectorFrame(g, this.game.itemPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);

                  for (int i = 0; i < this.consumables.length; i++) {
                     short[] bounds = new short[]{0, 0, 0, 0};
                     int[] frames = (int[])this.game.itemPanel.elementAt(1);
                     this.game.computeBounds(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, frames[0], bounds, i);
                     this.game.drawVectorFrame(
                        g,
                        this.game.itemPanel,
                        (bounds[2] - bounds[0]) / 2 + bounds[0],
                        (bounds[3] - bounds[1]) / 2 + bounds[1],
                        this.consumables[i][0] + 22,
                        -1
                     );
                     if (this.consumables[i][0] < 13) {
                        this.game.drawNumber(g, bounds[0] + 23, bounds[1] + 22, "" + this.consumables[i][1], false, this.screenClip);
                     }
                  }

                  this.game.drawVectorFrame(g, this.game.itemPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.itemCursor + 1, -1);
                  if (this.itemCursor < this.consumables.length) {
                     String[] name = new String[]{""};
                     GameCanvas.getPackedValue(this.itemData, this.consumables[this.itemCursor][0], 0, 0, name, false);
                     Font font = g.getFont();
                     int width = font.stringWidth(name[0]);
                     GameCanvas.drawText(name[0], 113 - width / 2, 20, g, 15447552, 0);
                     if (this.consumables[this.itemCursor][0] < 5) {
                        GameCanvas.drawText(
                           "生命+ " + GameCanvas.getPackedValue(this.itemData, this.consumables[this.itemCursor][0], 7, 0, null, false), 28, 160, g, 15447552, 0
                        );
                        GameCanvas.drawText(
                           "内力+ " + GameCanvas.getPackedValue(this.itemData, this.consumables[this.itemCursor][0], 8, 0, null, false), 96, 160, g, 15447552, 0
                        );
                     } else if (this.consumables[this.itemCursor][0] < 7) {
                        GameCanvas.drawText(
                           "体力+ " + GameCanvas.getPackedValue(this.itemData, this.consumables[this.itemCursor][0], 2, 0, null, false), 28, 160, g, 15447552, 0
                        );
                        GameCanvas.drawText(
                           "内功+ " + GameCanvas.getPackedValue(this.itemData, this.consumables[this.itemCursor][0], 3, 0, null, false), 96, 160, g, 15447552, 0
                        );
                     }
                  }
                  break;
            }

            this.menuScreen = -1;
            this.dirtyFlags = 0;
            return;
         case 3: {
            g.setColor(3353934);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.game.drawVectorFrame(g, this.game.questPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
            GameCanvas.drawText(this.texts[12], 64, 22, g, 16777215, 0);
            int line = 0;
            int first = 0;
            int last = 7;
            if (this.questCursor > 6) {
               first = 7;
               if (14 > this.questStates.length) {
                  last = this.questStates.length;
               }
            }

            for (int q = first; q < last; q++) {
               if (q < this.questIndices.length && this.questIndices[q] != -1) {
                  String[] name = new String[]{""};
                  GameCanvas.getPackedValue(this.questData, this.questIndices[q], 0, 0, name, false);
                  if (this.questStates[this.questIndices[q]] == 2) {
                     if (q == this.questCursor) {
                        this.game.drawVectorFrame(g, this.game.questPanel, 25, 51 + line * 18, 2, -1);
                        GameCanvas.drawText(name[0], 27, 51 + line * 18, g, 15447552, 0);
                     } else {
                        GameCanvas.drawText(name[0], 27, 51 + line * 18, g, 8026746, 0);
                     }
                  } else if (q == this.questCursor) {
                     GameCanvas.drawText(name[0], 27, 51 + line * 18, g, 15447552, 0);
                     this.game.drawVectorFrame(g, this.game.questPanel, 25, 51 + line * 18, 2, -1);
                  } else {
                     GameCanvas.drawText(name[0], 27, 51 + line * 18, g, 16220416, 0);
                  }

                  line++;
               }
            }

            if (this.showQuestDetail && this.questIndices.length != 0) {
               this.game.drawVectorFrame(g, this.game.questPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1, -1);
               String[] description = new String[]{""};
               GameCanvas.getPackedValue(this.questData, this.questIndices[this.questCursor], 1, 0, description, false);
               String[] lines = this.game.wrapText(description[0], 120);

               for (int k = 0; k < lines.length; k++) {
                  GameCanvas.drawText(lines[k], 30, 80 + 18 * k, g, 15447552, 0);
               }
            }

            this.menuScreen = -1;
            this.dirtyFlags = 0;
            return;
         }
         case 4:
            g.setColor(3353934);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.game.drawVectorFrame(g, this.game.systemPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.systemCursor, -1);

            for (int i = 0; i < 7; i++) {
               GameCanvas.drawText(this.texts[14 + i], 64, 22 + i * 24, g, 16777215, 0);
               if (i == 3) {
                  String state = "[关]";
                  if (this.soundOn) {
                     state = "[开]";
                  }

                  GameCanvas.drawText(this.texts[14 + i] + state, 64, 94, g, 16777215, 0);
               }
            }

            this.menuScreen = -1;
            this.dirtyFlags = 0;
            return;
         case 5: {
            this.paintBackground(g);

            for (int i = 0; i < 9; i++) {
               this.game.drawVectorFrame(g, this.game.uiFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1, i);
            }

            for (int i = 0; i < 9; i++) {
               if ((this.player.values[14] >> i & 1) == 1) {
                  this.game.drawVectorFrame(g, this.game.uiFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1, i * 2 + 9);
               } else {
                  this.game.drawVectorFrame(g, this.game.uiFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1, i * 2 + 1 + 9);
               }
            }

            short[] bounds = new short[]{0, 0, 0, 0};
            int[] frames = (int[])this.game.uiFrames.elementAt(1);
            if (this.swordMode) {
               this.game.computeBounds(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, frames[1], bounds, this.skillCursor);
            } else {
               this.game.computeBounds(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, frames[1], bounds, this.skillCursor + 5);
            }

            this.game.drawVectorFrame(
               g, this.game.uiFrames, (bounds[2] - bounds[0]) / 2 + bounds[0], (bounds[3] - bounds[1]) / 2 + bounds[1], 31, -1
            );
            this.menuScreen = -1;
            this.dirtyFlags = 0;
            return;
         }
         case 6:
            this.paintBackground(g);
            this.game.drawVectorFrame(g, this.game.bgFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.game.selectedFrame, -1);
            g.setColor(16777215);
            g.drawString(GameCanvas.getLine(this.game.textTable[15], this.craftCursor), 98, GameCanvas.screenHeight - 47, Graphics.TOP | Graphics.LEFT);
            this.menuScreen = -1;
            this.dirtyFlags = 0;
            return;
         case 7: {
            g.setColor(3353934);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.game.drawVectorFrame(g, this.game.itemPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
            if (this.sellMode) {
               GameCanvas.drawText("卖", 70, 19, g, 15447552, 0);
               short[] bounds = new short[]{0, 0, 0, 0};
               int[] frames = (int[])this.game.itemPanel.elementAt(1);
               boolean cursorDrawn = false;

               for (int e = 0; e < this.equipmentList.length; e++) {
                  if (this.itemCursor < 20) {
                     if (this.equipmentList[e][1] > 0) {
                        this.game.computeBounds(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, frames[0], bounds, e);
                        this.game.drawVectorFrame(
                           g,
                           this.game.itemPanel,
                           (bounds[2] - bounds[0]) / 2 + bounds[0],
                           (bounds[3] - bounds[1]) / 2 + bounds[1],
                           this.equipmentList[e][0] + 22,
                           -1
                        );
                        if (this.equipmentList[e][0] < 13) {
                           this.game.drawNumber(g, bounds[0] + 23, bounds[1] + 22, "" + this.equipmentList[e][1], false, this.screenClip);
                        }
                     }

                     if (!cursorDrawn) {
                        this.game.drawVectorFrame(g, this.game.itemPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.itemCursor + 1, -1);
                        cursorDrawn = true;
                     }
                  } else {
                     if (this.equipmentList[e][1] > 0) {
                        this.game.computeBounds(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, frames[0], bounds, e - 20);
                        this.game.drawVectorFrame(
                           g,
                           this.game.itemPanel,
                           (bounds[2] - bounds[0]) / 2 + bounds[0],
                           (bounds[3] - bounds[1]) / 2 + bounds[1],
                           this.equipmentList[e][0] + 22,
                           -1
                        );
                     }

                     if (!cursorDrawn) {
                        this.game.drawVectorFrame(
                           g, this.game.itemPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.itemCursor + 1 - 20, -1
                        );
                        cursorDrawn = true;
                     }
                  }
               }

               if (this.itemCursor < this.equipmentList.length) {
                  byte id = this.equipmentList[this.itemCursor][0];
                  if (id < 5) {
                     GameCanvas.drawText("生命 + " + GameCanvas.getPackedValue(this.itemData, id, 7, 0, null, false), 28, 156, g, 15447552, 0);
                     GameCanvas.drawText("内力 + " + GameCanvas.getPackedValue(this.itemData, id, 8, 0, null, false), 96, 156, g, 15447552, 0);
                  } else if (id < 7) {
                     GameCanvas.drawText("体力 + " + GameCanvas.getPackedValue(this.itemData, id, 2, 0, null, false), 28, 156, g, 15447552, 0);
                     GameCanvas.drawText("内功 + " + GameCanvas.getPackedValue(this.itemData, id, 3, 0, null, false), 96, 156, g, 15447552, 0);
                  } else if (id < 13) {
                     String[] name = new String[]{""};
                     GameCanvas.getPackedValue(this.itemData, id, 0, 0, name, false);
                     GameCanvas.drawText(name[0], 28, 156, g, 15447552, 0);
                  } else if (id < 43) {
                     GameCanvas.drawText(this.texts[3] + "+" + GameCanvas.getPackedValue(this.itemData, id, 4, 0, null, false), 28, 156, g, 15447552, 0);
                     GameCanvas.drawText(this.texts[4] + "+" + GameCanvas.getPackedValue(this.itemData, id, 5, 0, null, false), 96, 156, g, 15447552, 0);
                     GameCanvas.drawText(this.texts[8] + "+" + GameCanvas.getPackedValue(this.itemData, id, 9, 0, null, false), 28, 170, g, 15447552, 0);
                  }

                  GameCanvas.drawText("价格  " + GameCanvas.getPackedValue(this.itemData, id, 6, 0, null, false), 96, 170, g, 15447552, 0);
               }
            } else {
               GameCanvas.drawText("买", 70, 19, g, 15447552, 0);
               short[] bounds = new short[]{0, 0, 0, 0};
               int[] frames = (int[])this.game.itemPanel.elementAt(1);

               for (int i = 0; i < this.shopItems.length; i++) {
                  if (this.shopItems[i][1] > 0) {
                     this.game.computeBounds(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, frames[0], bounds, i);
                     this.game.drawVectorFrame(
                        g,
                        this.game.itemPanel,
                        (bounds[2] - bounds[0]) / 2 + bounds[0],
                        (bounds[3] - bounds[1]) / 2 + bounds[1],
                        this.shopItems[i][0] + 22,
                        -1
                     );
                  }
               }

               this.game.drawVectorFrame(g, this.game.itemPanel, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.itemCursor + 1, -1);
               if (this.itemCursor < this.shopItems.length) {
                  byte id = this.shopItems[this.itemCursor][0];
                  if (id < 5) {
                     GameCanvas.drawText("生命+ " + GameCanvas.getPackedValue(this.itemData, id, 7, 0, null, false), 28, 156, g, 15447552, 0);
                     GameCanvas.drawText("内力+ " + GameCanvas.getPackedValue(this.itemData, id, 8, 0, null, false), 96, 156, g, 15447552, 0);
                  } else if (id < 7) {
                     GameCanvas.drawText("体力+ " + GameCanvas.getPackedValue(this.itemData, id, 2, 0, null, false), 28, 156, g, 15447552, 0);
                     GameCanvas.drawText("内功+ " + GameCanvas.getPackedValue(this.itemData, id, 3, 0, null, false), 96, 156, g, 15447552, 0);
                  } else if (id < 13) {
                     String[] name = new String[]{""};
                     GameCanvas.getPackedValue(this.itemData, id, 0, 0, name, false);
                     GameCanvas.drawText(name[0], 28, 156, g, 15447552, 0);
                  } else if (id < 43) {
                     GameCanvas.drawText(this.texts[3] + "+" + GameCanvas.getPackedValue(this.itemData, id, 4, 0, null, false), 28, 156, g, 15447552, 0);
                     GameCanvas.drawText(this.texts[4] + "+" + GameCanvas.getPackedValue(this.itemData, id, 5, 0, null, false), 96, 156, g, 15447552, 0);
                     GameCanvas.drawText(this.texts[8] + "+" + GameCanvas.getPackedValue(this.itemData, id, 9, 0, null, false), 28, 170, g, 15447552, 0);
                  }

                  GameCanvas.drawText("价格 " + GameCanvas.getPackedValue(this.itemData, id, 6, 0, null, false), 96, 170, g, 15447552, 0);
               }
            }

            int width = ("" + this.player.money).length() * 4;
            this.game.drawNumber(g, 116 - width / 2, 23, "" + this.player.money, false, this.screenClip);
            GameCanvas.drawText("半两", 117 + width / 2, 19, g, 15447552, 0);
            this.menuScreen = -1;
            this.dirtyFlags = 0;
            return;
         }
         default:
            if ((this.dirtyFlags & 3) != 0) {
               this.paintScroll(g);

               for (int i = 0; i < this.droppedItems.size(); i++) {
                  short[] item = (short[])this.droppedItems.elementAt(i);
                  this.game.drawSpriteFrame(
                     g, this.game.frameSets[this.spriteTable[1][21]][item[0]], item[1] + this.scratch[6], item[2] + this.scratch[7], this.stat[0] / 3, -1, this.screenClip
                  );
               }

               this.paintTiles(g);
               g.setColor(3353934);
               g.fillRect(0, this.viewRect[3], GameCanvas.screenWidth, GameCanvas.screenHeight - this.viewRect[3]);
               this.game.drawVectorFrame(g, this.game.uiFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
               if (this.player.skillSlots[0] != -1) {
                  this.game.drawVectorFrame(g, this.game.uiFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 12 + this.player.skillSlots[0] * 2, 1);
               }

               if (this.player.skillSlots[1] != -1) {
                  this.game.drawVectorFrame(
                     g, this.game.uiFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 12 + this.player.skillSlots[1] * 2 + 1, 1
                  );
               }

               if (this.pointsAvailable && this.stat[0] % 10 == 0) {
                  this.game.drawVectorFrame(g, this.game.uiFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 32, -1);
               }

               if (this.player.itemSlots[0] != -1) {
                  this.game.drawVectorFrame(g, this.game.uiFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.player.itemSlots[0] * 2 + 2, -1);
               }

               if (this.player.itemSlots[1] != -1) {
                  this.game.drawVectorFrame(g, this.game.uiFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.player.itemSlots[1] * 2 + 3, -1);
               }

               g.setColor(11929139);
               g.fillRect(52, GameCanvas.screenHeight - 24, 49 * this.player.values[15] / this.player.values[11], 2);
               g.setColor(3212465);
               g.fillRect(38, GameCanvas.screenHeight - 12, 49 * this.player.values[16] / this.player.values[12], 2);
               g.setColor(15593144);
               g.fillRect(40, GameCanvas.screenHeight - 7, 46 * this.player.experience[0] / this.player.experience[2], 1);
            }

            this.dirtyFlags = 0;
            return;
      }
   }

   private void paintBackground(Graphics g) {
      this.paintScroll(g);
      this.paintTiles(g);
      this.game.drawVectorFrame(g, this.game.uiFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
   }

   // The ground layer is kept in a wrapping back buffer; only the strips uncovered by scrolling are repainted.
   private void paintScroll(Graphics g) {
      short width = GameCanvas.screenWidth;
      short height = this.viewRect[3];
      int offsetX = -this.scratch[6];
      int offsetY = -this.scratch[7];
      if (this.backBuffer == null) {
         this.backBuffer = Image.createImage(width, height);
         this.backBufferValid = false;
      }

      if (!this.backBufferValid) {
         this.scrollY = 0;
         this.scrollX = 0;
         int mapId = this.statValue(2, 0, false);
         if (this.cacheTiles && this.lastTileSet != mapId) {
            this.lastTileSet = mapId;
            this.tileImages = new Image[this.tileData.length / 2];

            for (int i = 0; i < this.tileImages.length; i++) {
               this.tileImages[i] = Image.createImage(this.tileSize[0], this.tileSize[1]);
               Graphics tileGraphics = this.tileImages[i].getGraphics();
               this.game.drawSprite(tileGraphics, this.tileData[i * 2], this.tileSize[0] / 2, this.tileSize[1] / 2, null, 0);
            }
         }

         this.lastOffsetX = offsetX;
         this.lastOffsetY = offsetY;
         Graphics bg = this.backBuffer.getGraphics();
         bg.setColor(0);
         bg.fillRect(0, 0, width, height);
         this.paintLayer(bg, 0, 0, new short[]{0, 0, width, height});
         this.backBufferValid = true;
      } else if (this.lastOffsetX != offsetX || this.lastOffsetY != offsetY) {
         int deltaX = offsetX - this.lastOffsetX;
         int deltaY = offsetY - this.lastOffsetY;
         this.lastOffsetX = offsetX;
         this.lastOffsetY = offsetY;
         this.scrollX = (short)(this.scrollX + deltaX);
         this.scrollY = (short)(this.scrollY + deltaY);
         int wrapX = 0;
         int wrapY = 0;
         if (this.scrollX < 0) {
            wrapX = this.scrollX - deltaX;
            this.scrollX = (short)(this.scrollX + width);
         } else if (this.scrollX > width) {
            wrapX = width - (this.scrollX - deltaX);
            this.scrollX = (short)(this.scrollX - width);
         }

         if (this.scrollY < 0) {
            wrapY = this.scrollY - deltaY;
            this.scrollY = (short)(this.scrollY + height);
         } else if (this.scrollY > height) {
            wrapY = height - (this.scrollY - deltaY);
            this.scrollY = (short)(this.scrollY - height);
         }

         Graphics bg = this.backBuffer.getGraphics();
         if (deltaX < 0) {
            if (wrapX != 0) {
               this.paintLayer(
                  bg, deltaX + wrapX, this.scrollY, new short[]{(short)(-(deltaX + wrapX)), 0, (short)(-deltaX), (short)(height - this.scrollY)}
               );
               this.paintLayer(
                  bg,
                  deltaX + wrapX,
                  -(height - this.scrollY),
                  new short[]{(short)(-(deltaX + wrapX)), (short)(height - this.scrollY), (short)(-deltaX), height}
               );
            }

            this.paintLayer(bg, this.scrollX, this.scrollY, new short[]{0, 0, (short)(-deltaX), (short)(height - this.scrollY)});
            this.paintLayer(bg, this.scrollX, -(height - this.scrollY), new short[]{0, (short)(height - this.scrollY), (short)(-deltaX), height});
         } else if (deltaX > 0) {
            if (wrapX != 0) {
               this.paintLayer(
                  bg, this.scrollX, this.scrollY, new short[]{(short)(width - wrapX - this.scrollX), 0, width, (short)(height - this.scrollY)}
               );
               this.paintLayer(
                  bg,
                  this.scrollX,
                  -(height - this.scrollY),
                  new short[]{(short)(width - wrapX - this.scrollX), (short)(height - this.scrollY), width, height}
               );
            }

            this.paintLayer(bg, -width + this.scrollX, this.scrollY, new short[]{(short)(width - deltaX), 0, width, (short)(height - this.scrollY)});
            this.paintLayer(
               bg, -width + this.scrollX, -(height - this.scrollY), new short[]{(short)(width - deltaX), (short)(height - this.scrollY), width, height}
            );
         }

         if (deltaY < 0) {
            if (wrapY != 0) {
               this.paintLayer(
                  bg, this.scrollX, deltaY + wrapY, new short[]{0, (short)(-(deltaY + wrapY)), (short)(width - this.scrollX), (short)(-deltaY)}
               );
               this.paintLayer(
                  bg,
                  -(width - this.scrollX),
                  deltaY + wrapY,
                  new short[]{(short)(width - this.scrollX), (short)(-(deltaY + wrapY)), width, (short)(-deltaY)}
               );
            }

            this.paintLayer(bg, this.scrollX, this.scrollY, new short[]{0, 0, (short)(width - this.scrollX), (short)(-deltaY)});
            this.paintLayer(bg, -(width - this.scrollX), this.scrollY, new short[]{(short)(width - this.scrollX), 0, width, (short)(-deltaY)});
         } else if (deltaY > 0) {
            if (wrapY != 0) {
               this.paintLayer(
                  bg, this.scrollX, this.scrollY, new short[]{0, (short)(height - wrapY - this.scrollY), (short)(width - this.scrollX), height}
               );
               this.paintLayer(
                  bg,
                  -(width - this.scrollX),
                  this.scrollY,
                  new short[]{(short)(width - this.scrollX), (short)(height - wrapY - this.scrollY), width, height}
               );
            }

            this.paintLayer(
               bg, this.scrollX, -(short)(height - this.scrollY), new short[]{0, (short)(height - deltaY), (short)(width - this.scrollX), height}
            );
            this.paintLayer(
               bg,
               -(width - this.scrollX),
               -(short)(height - this.scrollY),
               new short[]{(short)(width - this.scrollX), (short)(height - deltaY), width, height}
            );
         }
      }

      g.setClip(0, 0, width - this.scrollX, height - this.scrollY);
      g.drawImage(this.backBuffer, -this.scrollX, -this.scrollY, Graphics.TOP | Graphics.LEFT);
      g.setClip(width - this.scrollX, 0, this.scrollX, height - this.scrollY);
      g.drawImage(this.backBuffer, width - this.scrollX, -this.scrollY, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, height - this.scrollY, width - this.scrollX, this.scrollY);
      g.drawImage(this.backBuffer, -this.scrollX, height - this.scrollY, Graphics.TOP | Graphics.LEFT);
      g.setClip(width - this.scrollX, height - this.scrollY, this.scrollX, this.scrollY);
      g.drawImage(this.backBuffer, width - this.scrollX, height - this.scrollY, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, width, height);
   }

   private void paintTiles(Graphics g) {
      if (this.mapCells == null) {
         return;
      }

      this.tileToScreen(this.scratch[4] - 1, this.scratch[3], this.scratch);
      int startX = this.scratch[0] + this.scratch[6];
      int startY = this.scratch[1] + this.scratch[7];
      int npcIdx = 0;
      int halfW = this.mapParams[10] >> 1;
      int halfH = this.mapParams[11] >> 1;
      int effectIdx = 0;
      int extraRows = this.mapCells.length - this.scratch[5];
      int extraCols = this.mapCells[0].length - this.scratch[4];
      short leftMargin = this.scratch[2];
      if (extraCols > 0) {
         extraCols = 1;
         startX += 24;
      }

      if (leftMargin > 0) {
         leftMargin = 1;
      }

      if (extraRows > 2) {
         extraRows = 2;
      }

      for (int row = this.scratch[3]; row < this.scratch[5] + extraRows; row++) {
         int x = startX;
         int y = startY;

         for (int col = this.scratch[4] - 1 + extraCols; col >= this.scratch[2] - leftMargin; col--) {
            boolean npcsVisible = false;
            boolean effectsVisible = false;
            if (this.mapParams[0] < 2
               || x + halfW > this.viewRect[0] && y + halfH > this.viewRect[1] && x - halfW < this.viewRect[2] && y - halfH < this.viewRect[3]) {
               npcsVisible = true;
               effectsVisible = true;
               int tall;
               if ((tall = this.mapCells[row][col] >> this.mapParams[2] & this.cellMasks[1]) > 0) {
                  this.game.drawSpriteFrame(g, this.game.frameSets[this.spriteTable[0][tall - 1]][0], x, y, this.stat[0], -1, this.viewRect);
               }
            }

            Sprite effect;
            for (;
               effectIdx < this.effectList.size()
                  && ((effect = (Sprite)this.effectList.elementAt(effectIdx)).stats[1] <= row
                     && (effect.stats[1] != row || effect.stats[0] >= col));
               effectIdx++
            ) {
               if (effectsVisible) {
                  effect.paint(g, this.viewRect);
               }
            }

            Unit npc;
            for (;
               npcIdx < this.npcs.size()
                  && ((npc = (Unit)this.npcs.elementAt(npcIdx)).stats[1] <= row
                     && (npc.stats[1] == this.scratch[11] - 1 && npc.stats[0] == 0 || npc.stats[1] != row || npc.stats[0] > col));
               npcIdx++
            ) {
               if (npcsVisible) {
                  npc.paint(g, this.viewRect);
                  npc.paintOverlay(g, this.viewRect);
               }
            }

            x -= this.mapParams[6];
            y += this.mapParams[7];
         }

         startX += this.mapParams[9];
         startY += this.mapParams[8];
      }
   }

   private void paintLayer(Graphics g, int offsetX, int offsetY, short[] clip) {
      short clipX = this.viewRect[0];
      short clipY = this.viewRect[1];
      short clipW = this.viewRect[2];
      short clipH = this.viewRect[3];
      this.tileToScreen(this.scratch[4] - 1, this.scratch[3], null);
      int minCol;
      int minRow;
      int maxCol;
      int maxRow;
      if (this.mapParams[0] < 2) {
         minCol = (clip[0] - this.scratch[6]) / this.tileSize[0] + this.scratch[6] / this.tileSize[0];
         minRow = (clip[1] - this.scratch[7]) / this.tileSize[1] + this.scratch[7] / this.tileSize[1];
         maxCol = (clip[2] - this.scratch[6] - 1) / this.tileSize[0] + this.scratch[6] / this.tileSize[0];
         maxRow = (clip[3] - this.scratch[7] - 1) / this.tileSize[1] + this.scratch[7] / this.tileSize[1];
      } else {
         short[] cell = new short[2];
         this.screenToTile(clip[0] - this.scratch[6], clip[1] - this.scratch[7], cell, true);
         minRow = cell[1];
         this.screenToTile(clip[2] - this.scratch[6] - 1, clip[1] - this.scratch[7], cell, true);
         maxCol = cell[0];
         this.screenToTile(clip[0] - this.scratch[6], clip[3] - this.scratch[7] - 1, cell, true);
         minCol = cell[0];
         this.screenToTile(clip[2] - this.scratch[6] - 1, clip[3] - this.scratch[7] - 1, cell, true);
         maxRow = cell[1];
      }

      clip[0] = (short)(clip[0] + offsetX);
      clip[1] = (short)(clip[1] + offsetY);
      clip[2] = (short)(clip[2] + offsetX);
      clip[3] = (short)(clip[3] + offsetY);
      if (this.mapCells == null) {
         return;
      }

      int halfW = this.mapParams[10] >> 1;
      int halfH = this.mapParams[11] >> 1;

      for (int row = minRow + this.scratch[3]; row < maxRow + 1 + this.scratch[3]; row++) {
         for (int col = this.scratch[2] + maxCol; col >= this.scratch[2] + minCol; col--) {
            int x = this.scratch[0] + this.scratch[6] + this.mapParams[9] * (row - this.scratch[3]) + (col - (this.scratch[4] - 1)) * this.mapParams[6];
            int y = this.scratch[1] + this.scratch[7] + this.mapParams[8] * (row - this.scratch[3]) + (this.scratch[4] - 1 - col) * this.mapParams[7];
            int tile;
            if ((this.mapParams[0] < 2
                  || x + halfW > this.viewRect[0] && y + halfH > this.viewRect[1] && x - halfW < this.viewRect[2] && y - halfH < this.viewRect[3])
               && row >= 0
               && row < this.mapCells.length
               && col >= 0
               && col < this.mapCells[0].length
               && (tile = (this.mapCells[row][col] >> this.mapParams[1] & this.cellMasks[0]) * 2) > 0
               && tile <= this.tileData.length) {
               if (this.cacheTiles) {
                  g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
                  g.drawImage(this.tileImages[tile / 2 - 1], x + offsetX, y + offsetY, Graphics.HCENTER | Graphics.VCENTER);
               } else {
                  this.game.drawSprite(g, this.tileData[tile - 2], x + offsetX, y + offsetY, clip, 0);
               }
            }
         }
      }

      g.setClip(clipX, clipY, clipW, clipH);
   }

   final short[] stepPosition(int x, int y, int distance, int dir) {
      int dx = distance * DIR4[dir][0];
      int dy = distance * DIR4[dir][1];
      int screenDx = dx * this.mapParams[6] / this.mapParams[11] + dy * this.mapParams[9] / this.mapParams[11];
      int screenDy = dy * this.mapParams[8] / this.mapParams[11] + -dx * this.mapParams[7] / this.mapParams[11];
      this.scratch[0] = (short)(x + screenDx);
      this.scratch[1] = (short)(y + screenDy);
      return this.scratch;
   }

   protected final int randomInt(int max) {
      int value = Math.abs(this.rng.nextInt());
      if (max > 0) {
         value %= max;
      }

      return value;
   }

   final byte mapFlag(int mapId, int index, int value, boolean write) {
      if (mapId < 0) {
         mapId = this.statValue(2, 0, false);
      }

      byte[] flags = this.mapFlags[mapId];
      if (flags == null) {
         return 7;
      }

      if (index >= 0 && index < flags.length) {
         if (flags == null) {
            return 0;
         }

         if (write) {
            flags[index] = (byte)value;
            return 0;
         }

         return flags[index];
      }

      return 7;
   }

   final int statValue(int index, int value, boolean write) {
      int result = 0;
      if (write) {
         int shift;
         if (index < 4) {
            shift = index * 8;
            this.stat[1] &= ~(255 << shift);
            this.stat[1] |= value << shift;
         } else {
            shift = index * 16;
            this.stat[2] &= ~(65535 << shift);
            this.stat[2] |= value << shift;
         }
      } else if (index < 4) {
         result = this.stat[1] >> index * 8 & 255;
      } else {
         result = this.stat[2] >> index * 16 & 65535;
      }

      return result;
   }

   final short[] tileToScreen(int x, int y, short[] pos) {
      if (pos == null) {
         pos = this.scratch;
      }

      pos[0] = (short)(this.mapParams[6] * x + this.mapParams[9] * y);
      pos[1] = (short)(this.mapParams[8] * y + this.mapParams[7] * (this.scratch[10] - x - 1));
      if (this.mapParams[0] == 5) {
         pos[0] = (short)(pos[0] + (this.mapParams[10] >> 1));
      }

      pos[0] = (short)(pos[0] + (this.mapParams[10] >> 1));
      pos[1] = (short)(pos[1] + (this.mapParams[11] >> 1));
      return pos;
   }

   // inserts the unit into the draw list, kept sorted by its sort key
   private boolean addNpc(Unit npc) {
      if (npc.updateVisible() && npc.frames != null) {
         if (this.npcs.size() == 0) {
            this.npcs.addElement(npc);
         } else {
            int key = npc.getSortKey(this.mapParams[0]);
            int startIdx = 0;
            int endIdx = this.npcs.size() - 1;
            int midIdx = (startIdx + endIdx) / 2;
            int idx;
            if (key <= ((Unit)this.npcs.elementAt(0)).getSortKey(this.mapParams[0])) {
               idx = 0;
            } else if (key < ((Unit)this.npcs.elementAt(endIdx)).getSortKey(this.mapParams[0])) {
               while (endIdx - startIdx > 1) {
                  int midKey = ((Unit)this.npcs.elementAt(midIdx)).getSortKey(this.mapParams[0]);
                  if (key == midKey) {
                     startIdx = midIdx;
                     break;
                  }

                  if (key > midKey) {
                     startIdx = midIdx;
                  } else {
                     endIdx = midIdx;
                  }

                  midIdx = (startIdx + endIdx) / 2;
               }

               idx = startIdx + 1;
            } else {
               idx = endIdx + 1;
            }

            this.npcs.insertElementAt(npc, idx);
         }

         return true;
      }

      return false;
   }

   protected final boolean isNotPlaying() {
      return this.statValue(0, 0, false) != 4;
   }

   final boolean loadGame(boolean confirm) {
      if (confirm && !this.game.askConfirm(this.game.getMessage(6, -1))) {
         return true;
      }

      boolean loaded = false;

      try {
         this.loading = true;
         RecordStore store = RecordStore.openRecordStore(this.storeName, true);
         if (this.saveRecordId < 0) {
            store.closeRecordStore();
            return false;
         }

         byte[] record = store.getRecord(this.saveRecordId);
         if (record == null) {
            return false;
         }

         ByteArrayInputStream bis = new ByteArrayInputStream(record, 0, record.length);
         DataInputStream dis = new DataInputStream(bis);

         try {
            this.stat = (int[])GameCanvas.readArray(dis, 0, 1);

            for (int i = 0; i < this.mapFlags.length; i++) {
               byte length;
               if ((length = dis.readByte()) == 0) {
                  this.mapFlags[i] = null;
               } else {
                  this.mapFlags[i] = new byte[length];
                  dis.read(this.mapFlags[i]);
               }
            }

            this.paused = false;
            this.player.load(dis);
            if (this.enterMap(this.statValue(2, 0, false), -1, -1, 0)) {
               for (int i = 0; i < this.objects.size(); i++) {
                  ((Unit)this.objects.elementAt(i)).load(dis);
               }

               for (int i = 0; i < this.player.inventory.length; i++) {
                  this.player.inventory[i][0] = dis.readByte();
                  this.player.inventory[i][1] = dis.readByte();
               }

               for (int i = 0; i < this.player.counters.length; i++) {
                  this.player.counters[i] = dis.readByte();
               }

               for (int i = 0; i < this.player.itemSlots.length; i++) {
                  this.player.itemSlots[i] = dis.readByte();
               }

               for (int i = 0; i < this.player.equipment.length; i++) {
                  this.player.equipment[i] = dis.readByte();
               }

               for (int i = 0; i < this.player.experience.length; i++) {
                  this.player.experience[i] = dis.readInt();
               }

               for (int i = 0; i < this.player.attributes.length; i++) {
                  this.player.attributes[i] = dis.readShort();
               }

               this.game.currentMap = dis.readByte();
               this.player.money = dis.readInt();
               this.player.skillLevels = dis.readInt();
               this.player.showBar = dis.readBoolean();
               this.player.marked = dis.readBoolean();
               this.swordMode = dis.readBoolean();
               this.activeSkill = dis.readByte();
               this.pointsAvailable = dis.readBoolean();

               for (int i = 0; i < this.questStates.length; i++) {
                  this.questStates[i] = dis.readByte();
               }

               this.game.initialized = dis.readBoolean();
               this.updatePlayerSprite();
               this.backBufferValid = false;
               this.centerView(this.player.values[0], this.player.values[1], false, true);
               switch (this.statValue(2, 0, false)) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 6:
                  case 7:
                  case 8:
                  case 10:
                     this.playMusic(1);
                     break;
                  default:
                     this.playMusic(-1);
                     break;
               }

               this.statValue(0, 3, true);
               loaded = true;
            }
         } catch (Exception e) {
            e.printStackTrace();
            store.closeRecordStore();
         }

         dis.close();
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return loaded;
   }

   private boolean enterMap(int mapId, int tileX, int tileY, int dir) {
      if (!this.game.loadScene(mapId, this, true)) {
         String[] args = new String[]{"" + mapId};
         this.showMessage(GameCanvas.formatMessage(this.game.textTable[9], args));
         this.paused = true;
         return false;
      }

      this.backBufferValid = false;
      switch (this.mapParams[0]) {
         case 2:
            this.tileSize[0] = this.tileSize[1] = (byte)(this.mapParams[10] * 24 / 44);
            break;
         case 3:
            this.tileSize[0] = this.tileSize[1] = (byte)(this.mapParams[10] * 24 / 42);
            break;
         case 4:
            this.tileSize[0] = this.tileSize[1] = (byte)(this.mapParams[10] * 24 / 33);
            break;
         case 5:
            this.tileSize[0] = this.tileSize[1] = this.mapParams[10];
            break;
         default:
            this.tileSize[0] = this.mapParams[10];
            this.tileSize[1] = this.mapParams[11];
            break;
      }

      this.statValue(2, mapId, true);
      this.stat[2] = 0;
      if (this.spriteTable[1].length > 0) {
         short sprite = this.spriteTable[1][0];
         if (tileX >= 0) {
            this.player.init(tileX, tileY, this.game.frameSets[sprite], this.game.frameSetInfo[sprite], 0);
            this.player.setState(dir, 0);
         } else {
            this.player.frames = this.game.frameSets[sprite];
            this.player.packed = this.game.frameSetInfo[sprite];
         }
      }

      this.objects.removeAllElements();
      if (this.mapFlags[mapId] == null) {
         this.mapFlags[mapId] = new byte[this.mapScripts.length + 1];

         for (int i = 0; i < this.mapFlags[mapId].length; i++) {
            this.mapFlags[mapId][i] = 1;
         }

         this.statValue(0, 2, true);
      } else {
         this.statValue(0, 1, true);
      }

      for (int row = 0; row < this.mapCells.length; row++) {
         for (int col = 0; col < this.mapCells[row].length; col++) {
            int spriteIdx = this.mapCells[row][col] >> this.mapParams[3] & this.cellMasks[2];
            int scriptIdx = this.mapCells[row][col] >> this.mapParams[4] & this.cellMasks[3];
            if (spriteIdx > 0 || scriptIdx > 0) {
               Unit unit = new Unit(this, 0, 0);
               int packed = 0;
               int[][] unitFrames = null;
               if (spriteIdx > 0) {
                  short sprite = this.spriteTable[1][spriteIdx - 1];
                  packed = this.game.frameSetInfo[sprite];
                  unitFrames = this.game.frameSets[sprite];
               }

               unit.init(col, row, unitFrames, packed, scriptIdx);
               this.objects.addElement(unit);
            }
         }
      }

      return true;
   }

   private void loadSettings() {
      try {
         this.loading = true;
         RecordStore store = RecordStore.openRecordStore(this.storeName, true);
         if (store.getNumRecords() <= 0) {
            this.saveSettings();
         } else {
            byte[] record = store.getRecord(1);
            if (record == null) {
               return;
            }

            ByteArrayInputStream bis = new ByteArrayInputStream(record, 0, record.length);
            DataInputStream dis = new DataInputStream(bis);

            try {
               this.soundOn = dis.readBoolean();
               this.settingsRecordId = dis.readByte();
               this.saveRecordId = dis.readByte();
            } catch (Exception e) {
               store.closeRecordStore();
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   final boolean resetGame() {
      for (int i = 0; i < this.mapFlags.length; i++) {
         this.mapFlags[i] = null;
      }

      for (int i = 0; i < this.switches.length; i++) {
         this.switches[i] = 0;
      }

      for (int i = 0; i < this.stat.length; i++) {
         this.stat[i] = 0;
      }

      this.player.reset();
      this.paused = false;
      this.statValue(0, 4, true);
      this.fireEvent(0, false);
      return true;
   }

   final Unit findActorAt(int x, int y, int hw, int hh, Unit self, boolean solidOnly) {
      short[] area = new short[]{(short)(x - hw), (short)(y - hh), (short)(x + hw), (short)(y + hh)};
      int col = x < 0 ? -1 : x / this.mapParams[10];
      int row = y < 0 ? -1 : y / this.mapParams[11];

      for (int i = 0; i < this.objects.size(); i++) {
         Unit other = (Unit)this.objects.elementAt(i);
         if (other.onScreen && other != self && other.collides(area)) {
            if (!solidOnly || other.frames != null || self.isHostile() != 0) {
               return other;
            }

            if (other.update(4, 0)) {
               return other;
            }
         }
      }

      if (self.isHostile() != 0 && this.player.collides(area)) {
         return this.player;
      }

      if (self.isNeutral() != 0 && this.player.collides(area)) {
         return this.player;
      }

      // pick up dropped items the player touches
      for (int i = 0; i < this.droppedItems.size(); i++) {
         short[] item = (short[])this.droppedItems.elementAt(i);
         short[] pickup = new short[]{(short)(item[1] - 4), (short)(item[2] - 4), (short)(item[1] + 4), (short)(item[2] + 4)};
         if (this.player.collides(pickup)) {
            if (item[0] >= 13 || this.player.inventory[item[0]][0] >= 13) {
               for (int s = 20; s < this.player.inventory.length; s++) {
                  if (this.player.inventory[s][1] <= 0 || this.player.inventory[s][0] == -1) {
                     this.player.inventory[s][0] = (byte)item[0];
                     this.player.inventory[s][1] = 1;
                     break;
                  }
               }
            } else if (this.player.inventory[item[0]][1] < 9) {
               this.player.inventory[item[0]][0] = (byte)item[0];
               this.player.inventory[item[0]][1]++;
            } else {
               this.showMessage("该物品已达上限");
            }

            this.droppedItems.removeElementAt(i);
            this.dirtyFlags = (byte)(this.dirtyFlags | 4);
         }
      }

      if (area[0] >= 0 && area[1] >= 0) {
         if (area[2] <= this.scratch[8] && area[3] <= this.scratch[9]) {
            byte halfW = (byte)(this.mapParams[10] >> 1);
            byte halfH = (byte)(this.mapParams[11] >> 1);
            int dx = x - (col * this.mapParams[10] + halfW);
            int dy = y - (row * this.mapParams[11] + halfH);
            int colStep = -1;
            int rowStep = -1;
            int cellX = (col - 1) * this.mapParams[10];
            int cellY = (row - 1) * this.mapParams[11];
            if (dx > 0) {
               colStep++;
               cellX += this.mapParams[10];
            }

            if (dy > 0) {
               rowStep++;
               cellY += this.mapParams[11];
            }

            byte[][] corners = new byte[][]{{0, 0}, {halfW, 0}, {halfW, halfH}, {0, halfH}};

            for (int dr = 0; dr < 2; dr++) {
               for (int dc = 0; dc < 2; dc++) {
                  int cellCol;
                  int cellRow;
                  if ((cellCol = col + colStep + dc) >= 0 && cellCol < this.scratch[10]
                     && (cellRow = row + rowStep + dr) >= 0 && cellRow < this.scratch[11]) {
                     int tall;
                     if ((tall = this.mapCells[cellRow][cellCol] >> this.mapParams[2] & this.cellMasks[1]) > 0) {
                        short sprite = this.spriteTable[0][tall - 1];
                        int packed = this.game.frameSetInfo[sprite];
                        if ((packed >> 4 & 0x3f) == 0) {
                           short[] cell = new short[]{(short)(cellX + dc * this.tileSize[0]), (short)cellY, 0, 0};
                           cell[2] = (short)(cell[0] + this.tileSize[0]);
                           cell[3] = (short)(cell[1] + this.tileSize[1]);
                           if (GameCanvas.rectsIntersect(area, cell)) {
                              return self;
                           }
                        } else if ((packed >> 4 & 0x3f) != 2) {
                           int halfWidth = packed >> 16 & 0xff;
                           int halfHeight = packed >> 24 & 0xff;
                           int centerX = cellX + (this.tileSize[0] >> 1) + dc * this.tileSize[0];
                           int centerY = cellY + (this.tileSize[1] >> 1);
                           if (GameCanvas.rectsIntersect(
                              area,
                              new short[]{(short)(centerX - halfWidth), (short)(centerY - halfHeight), (short)(centerX + halfWidth), (short)(centerY + halfHeight)}
                           )) {
                              return self;
                           }
                        }
                     }

                     short[] cell = new short[]{(short)(cellX + dc * this.tileSize[0]), (short)cellY, 0, 0};
                     cell[2] = (short)(cell[0] + this.tileSize[0]);
                     cell[3] = (short)(cell[1] + this.tileSize[1]);
                     if (GameCanvas.rectsIntersect(area, cell)) {
                        int tile = (this.mapCells[cellRow][cellCol] >> this.mapParams[1] & this.cellMasks[0]) * 2;
                        if (tile < 2) {
                           return self;
                        }

                        if (this.tileData[tile - 1] == 15) {
                           return self;
                        }

                        if (this.tileData[tile - 1] != 0) {
                           for (int q = 0; q < 4; q++) {
                              if ((this.tileData[tile - 1] >> q & 1) != 0) {
                                 short[] part = new short[]{
                                    (short)(cellX + dc * this.tileSize[0] + corners[q][0] + 2), (short)(cellY + corners[q][1] + 2), 0, 0
                                 };
                                 part[2] = (short)(part[0] + halfW - 4);
                                 part[3] = (short)(part[1] + halfH - 4);
                                 if (GameCanvas.rectsIntersect(area, part)) {
                                    return self;
                                 }
                              }
                           }
                        }
                     }
                  }
               }

               cellY += this.tileSize[1];
            }

            return null;
         }

         return self;
      }

      return self;
   }

   public final void playSound(int index, int loopCount) {
      if (audioPlayers == null) {
         audioPlayers = new Player[soundFiles.length];

         for (int i = 0; i < audioPlayers.length; i++) {
            InputStream in = new Object().getClass().getResourceAsStream(soundFiles[i]);

            try {
               audioPlayers[i] = Manager.createPlayer(in, "audio/x-wav");
               audioPlayers[i].prefetch();
               audioPlayers[i].realize();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      if (!this.soundOn) {
         return;
      }

      if (index == -1) {
         index = currentAudioIndex;
      }

      if (index >= 0 && audioPlayers[index].getState() == Player.STARTED) {
         return;
      }

      for (int i = 0; i < audioPlayers.length; i++) {
         if (audioPlayers[i].getState() == Player.STARTED) {
            try {
               audioPlayers[i].stop();
            } catch (Exception e) {
            }
         }
      }

      if (index < 0) {
         return;
      }

      currentAudioIndex = index;

      try {
         audioPlayers[index].setLoopCount(loopCount);
         audioPlayers[index].start();
      } catch (Exception e) {
      }
   }

   final void playMusic(int track) {
      if (this.soundOn) {
         try {
            if (track == -1) {
               if (this.mapMusic != null && this.mapMusic.getState() == Player.STARTED) {
                  this.mapMusic.stop();
               }

               if (this.titleMusic != null && this.titleMusic.getState() == Player.STARTED) {
                  this.titleMusic.stop();
               }

               return;
            }

            switch (track) {
               case 0:
                  if (this.mapMusic.getState() == Player.STARTED) {
                     this.mapMusic.stop();
                     this.mapMusic.deallocate();
                  }

                  this.titleMusic.setLoopCount(-1);
                  this.titleMusic.start();
                  this.game.pause(10);
                  break;
               case 1:
                  if (this.titleMusic.getState() == Player.STARTED) {
                     this.titleMusic.stop();
                     this.titleMusic.deallocate();
                  }

                  this.mapMusic.setLoopCount(-1);
                  this.mapMusic.start();
                  this.game.pause(10);
                  return;
            }
         } catch (Exception e) {
         }
      }
   }

   final short[] screenToTile(int x, int y, short[] pos, boolean clampNegative) {
      if (pos == null) {
         pos = this.scratch;
      }

      int rowValue = this.mapParams[7] * x + this.mapParams[6] * y - this.scratch[10] * this.mapParams[7] * this.mapParams[6];
      if (!clampNegative) {
         rowValue *= this.tileSize[1];
      }

      if (rowValue < 0 && clampNegative) {
         pos[1] = -1;
      } else {
         pos[1] = (short)(rowValue / (this.mapParams[7] * this.mapParams[9] + this.mapParams[6] * this.mapParams[8]));
      }

      if (this.mapParams[0] == 5) {
         x -= this.mapParams[10] >> 1;
      }

      int colValue = this.mapParams[8] * x - this.mapParams[9] * y + this.mapParams[9] * this.mapParams[7] * this.scratch[10];
      if (!clampNegative) {
         colValue *= this.tileSize[0];
      }

      if (colValue < 0 && clampNegative) {
         pos[0] = -1;
      } else {
         pos[0] = (short)(colValue / (this.mapParams[6] * this.mapParams[8] + this.mapParams[9] * this.mapParams[7]));
      }

      return pos;
   }

   final boolean update(int key) {
      if (this.paused) {
         return true;
      }

      this.stat[0]++;
      int state = this.statValue(0, 0, false);
      if (!this.game.initialized) {
         this.game.playTransition(-1);
         this.game.initialized = true;
         this.game.playTransition(1);
         this.game.animStep = 0;
         this.game.resetInput();
      }

      if (this.loading) {
         this.game.fadeScreen(-5);
         this.loading = false;
         this.game.fadeScreen(5);
         this.game.resetInput();
      }

      switch (state) {
         case 2:
            this.fireEvent(0, true);
            this.triggerActors(0, 0);
            // falls through
         case 1:
            this.fireEvent(1, true);
            this.triggerActors(1, 0);
            this.dirtyFlags = (byte)(this.dirtyFlags | 3);
            // falls through
         case 3:
            this.statValue(0, 4, true);
            break;
         case 4:
            if (this.player.update(-1, key)) {
               return false;
            }

            this.triggerActors(-1, key);
            this.updateEffects();
            break;
         case 5:
            return false;
         case 6:
            switch (key) {
               case -7:
               case -5:
               case Canvas.KEY_NUM5:
                  if (this.swordMode) {
                     if ((this.player.values[14] >> this.skillCursor & 1) == 1) {
                        if (this.player.skillSlots[0] == -1) {
                           if (this.game.askConfirm(this.texts[37])) {
                              this.player.skillSlots[0] = this.skillCursor;
                           }
                        } else if (this.player.skillSlots[1] == -1) {
                           if (this.game.askConfirm(this.texts[37])) {
                              this.player.skillSlots[1] = this.skillCursor;
                           }
                        } else if (this.player.skillSlots[0] == this.skillCursor) {
                           if (this.game.askConfirm(this.texts[38])) {
                              this.player.skillSlots[0] = -1;
                           }
                        } else if (this.player.skillSlots[1] == this.skillCursor && this.game.askConfirm(this.texts[38])) {
                           this.player.skillSlots[1] = -1;
                        }
                     }
                  } else if ((this.player.values[14] >> this.skillCursor + 5 & 1) == 1) {
                     if (this.player.skillSlots[0] == -1) {
                        if (this.game.askConfirm(this.texts[37])) {
                           this.player.skillSlots[0] = (byte)(this.skillCursor + 5);
                        }
                     } else if (this.player.skillSlots[1] == -1) {
                        if (this.game.askConfirm(this.texts[37])) {
                           this.player.skillSlots[1] = (byte)(this.skillCursor + 5);
                        }
                     } else if (this.player.skillSlots[0] == this.skillCursor + 5) {
                        if (this.game.askConfirm(this.texts[38])) {
                           this.player.skillSlots[0] = -1;
                        }
                     } else if (this.player.skillSlots[1] == this.skillCursor + 5 && this.game.askConfirm(this.texts[38])) {
                        this.player.skillSlots[1] = -1;
                     }
                  }

                  this.skillCursor = 0;
                  this.menuScreen = -1;
                  this.dirtyFlags = (byte)(this.dirtyFlags | 4);
                  this.statValue(0, 4, true);
                  this.game.resetInput();
                  return false;
               case -4:
               case -3:
               case -2:
               case -1:
                  if (this.swordMode) {
                     this.skillCursor = (byte)GameCanvas.moveCursor(this.skillCursor, 5, key, 7);
                     boolean anyLearned = false;

                     for (int s = 0; s < 5; s++) {
                        if ((this.player.values[14] >> s & 1) == 1) {
                           anyLearned = true;
                           break;
                        }
                     }

                     while ((this.player.values[14] >> this.skillCursor & 1) == 0 && anyLearned) {
                        this.skillCursor = (byte)GameCanvas.moveCursor(this.skillCursor, 5, key, 7);
                     }
                     break;
                  }

                  this.skillCursor = (byte)GameCanvas.moveCursor(this.skillCursor, 4, key, 7);
                  boolean anyLearned = false;

                  for (int s = 0; s < 4; s++) {
                     if ((this.player.values[14] >> s + 5 & 1) == 1) {
                        anyLearned = true;
                        break;
                     }
                  }

                  while ((this.player.values[14] >> this.skillCursor + 5 & 1) == 0 && anyLearned) {
                     this.skillCursor = (byte)GameCanvas.moveCursor(this.skillCursor, 4, key, 7);
                  }
                  break;
            }

            this.menuScreen = 5;
            this.game.resetInput();
            this.dirtyFlags = 1;
            break;
         case 7: {
            int input = this.game.nextInput();
            switch (input) {
               case -7:
                  if (this.player.attributes[0] == 0 && this.player.attributes[1] == 0) {
                     this.pointsAvailable = false;
                  }

                  this.menuScreen = -1;
                  this.skillTreeCursor = 0;
                  this.dirtyFlags = (byte)(this.dirtyFlags | 5);
                  this.statValue(0, 4, true);
                  this.game.resetInput();
                  this.game.refreshScreen();
                  return false;
               case -5:
               case Canvas.KEY_NUM5:
                  // each skill takes three 1-bit level steps in skillLevels; some need earlier skills learned
                  switch (this.skillTreeCursor) {
                     case 0:
                        switch (this.player.skillLevels >> 0 & 7) {
                           case 0:
                              if (this.player.attributes[1] >= 2) {
                                 this.player.attributes[1] -= 2;
                                 this.player.skillLevels |= 1;
                                 this.player.values[14] |= 1;
                              } else {
                                 this.showMessage(this.texts[30]);
                              }
                              break;
                           case 1:
                              if (this.player.attributes[1] >= 4) {
                                 this.player.attributes[1] -= 4;
                                 this.player.skillLevels |= 2;
                              } else {
                                 this.showMessage(this.texts[30]);
                              }
                              break;
                           case 3:
                              if (this.player.attributes[1] >= 6) {
                                 this.player.attributes[1] -= 6;
                                 this.player.skillLevels |= 4;
                              } else {
                                 this.showMessage(this.texts[30]);
                              }
                              break;
                        }
                        break;
                     case 1:
                        switch (this.player.skillLevels >> 3 & 7) {
                           case 0:
                              if (this.player.attributes[1] >= 3) {
                                 this.player.attributes[1] -= 3;
                                 this.player.skillLevels |= 8;
                                 this.player.values[14] |= 2;
                              } else {
                                 this.showMessage(this.texts[30]);
                              }
                              break;
                           case 1:
                              if (this.player.attributes[1] >= 5) {
                                 this.player.attributes[1] -= 5;
                                 this.player.skillLevels |= 0x10;
                              } else {
                                 this.showMessage(this.texts[30]);
                              }
                              break;
                           case 3:
                              if (this.player.attributes[1] >= 7) {
                                 this.player.attributes[1] -= 7;
                                 this.player.skillLevels |= 0x20;
                              } else {
                                 this.showMessage(this.texts[30]);
                              }
                              break;
                        }
                        break;
                     case 2: {
                        int level = this.player.skillLevels >> 6 & 7;
                        if ((this.player.values[14] >> 0 & 1) != 0 && (this.player.skillLevels >> 2 & 1) == 1) {
                           switch (level) {
                              case 0:
                                 if (this.player.attributes[1] >= 4) {
                                    this.player.attributes[1] -= 4;
                                    this.player.skillLevels |= 0x40;
                                    this.player.values[14] |= 4;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                              case 1:
                                 if (this.player.attributes[1] >= 6) {
                                    this.player.attributes[1] -= 6;
                                    this.player.skillLevels |= 0x80;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                              case 3:
                                 if (this.player.attributes[1] >= 8) {
                                    this.player.attributes[1] -= 8;
                                    this.player.skillLevels |= 0x100;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                           }
                        } else {
                           this.showMessage(this.texts[43]);
                        }
                        break;
                     }
                     case 3: {
                        int level = this.player.skillLevels >> 9 & 7;
                        if ((this.player.values[14] >> 0 & 1) != 0
                           && (this.player.skillLevels >> 2 & 1) == 1
                           && (this.player.values[14] >> 2 & 1) != 0
                           && (this.player.skillLevels >> 8 & 1) == 1) {
                           switch (level) {
                              case 0:
                                 if (this.player.attributes[1] >= 4) {
                                    this.player.attributes[1] -= 4;
                                    this.player.values[14] |= 8;
                                    this.player.skillLevels |= 0x200;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                              case 1:
                                 if (this.player.attributes[1] >= 6) {
                                    this.player.attributes[1] -= 6;
                                    this.player.skillLevels |= 0x400;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                              case 3:
                                 if (this.player.attributes[1] >= 8) {
                                    this.player.attributes[1] -= 8;
                                    this.player.skillLevels |= 0x800;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                           }
                        } else {
                           this.showMessage(this.texts[43]);
                        }
                        break;
                     }
                     case 4: {
                        int level = this.player.skillLevels >> 12 & 7;
                        if ((this.player.values[14] >> 0 & 1) != 0
                           && (this.player.skillLevels >> 2 & 1) == 1
                           && (this.player.values[14] >> 2 & 1) != 0
                           && (this.player.skillLevels >> 8 & 1) == 1) {
                           switch (level) {
                              case 0:
                                 if (this.player.attributes[1] >= 5) {
                                    this.player.attributes[1] -= 5;
                                    this.player.values[14] |= 0x10;
                                    this.player.skillLevels |= 0x1000;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                              case 1:
                                 if (this.player.attributes[1] >= 7) {
                                    this.player.attributes[1] -= 7;
                                    this.player.skillLevels |= 0x2000;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                              case 3:
                                 if (this.player.attributes[1] >= 9) {
                                    this.player.attributes[1] -= 9;
                                    this.player.skillLevels |= 0x4000;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                           }
                        } else {
                           this.showMessage(this.texts[43]);
                        }
                        break;
                     }
                     case 5:
                        switch (this.player.skillLevels >> 15 & 7) {
                           case 0:
                              if (this.player.attributes[1] >= 2) {
                                 this.player.attributes[1] -= 2;
                                 this.player.values[14] |= 0x20;
                                 this.player.skillLevels |= 0x8000;
                              } else {
                                 this.showMessage(this.texts[30]);
                              }
                              break;
                           case 1:
                              if (this.player.attributes[1] >= 4) {
                                 this.player.attributes[1] -= 4;
                                 this.player.skillLevels |= 0x10000;
                              } else {
                                 this.showMessage(this.texts[30]);
                              }
                              break;
                           case 3:
                              if (this.player.attributes[1] >= 6) {
                                 this.player.attributes[1] -= 6;
                                 this.player.skillLevels |= 0x20000;
                              } else {
                                 this.showMessage(this.texts[30]);
                              }
                              break;
                        }
                        break;
                     case 6: {
                        int level = this.player.skillLevels >> 18 & 7;
                        if ((this.player.values[14] >> 5 & 1) != 0 && (this.player.skillLevels >> 17 & 1) == 1) {
                           switch (level) {
                              case 0:
                                 if (this.player.attributes[1] >= 3) {
                                    this.player.values[14] |= 0x40;
                                    this.player.attributes[1] -= 3;
                                    this.player.skillLevels |= 0x40000;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                              case 1:
                                 if (this.player.attributes[1] >= 5) {
                                    this.player.attributes[1] -= 5;
                                    this.player.skillLevels |= 0x80000;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                              case 3:
                                 if (this.player.attributes[1] >= 7) {
                                    this.player.attributes[1] -= 7;
                                    this.player.skillLevels |= 0x100000;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                           }
                        } else {
                           this.showMessage(this.texts[43]);
                        }
                        break;
                     }
                     case 7: {
                        int level = this.player.skillLevels >> 21 & 7;
                        if ((this.player.values[14] >> 5 & 1) != 0 && (this.player.skillLevels >> 17 & 1) == 1) {
                           switch (level) {
                              case 0:
                                 if (this.player.attributes[1] >= 4) {
                                    this.player.attributes[1] -= 4;
                                    this.player.values[14] |= 0x80;
                                    this.player.skillLevels |= 0x200000;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                              case 1:
                                 if (this.player.attributes[1] >= 6) {
                                    this.player.attributes[1] -= 6;
                                    this.player.skillLevels |= 0x400000;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                              case 3:
                                 if (this.player.attributes[1] >= 8) {
                                    this.player.attributes[1] -= 8;
                                    this.player.skillLevels |= 0x800000;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                           }
                        } else {
                           this.showMessage(this.texts[43]);
                        }
                        break;
                     }
                     case 8: {
                        int level = this.player.skillLevels >> 24 & 7;
                        if ((this.player.values[14] >> 5 & 1) != 0
                           && (this.player.skillLevels >> 17 & 1) == 1
                           && (this.player.values[14] >> 7 & 1) != 0
                           && (this.player.skillLevels >> 23 & 1) == 1) {
                           switch (level) {
                              case 0:
                                 if (this.player.attributes[1] >= 5) {
                                    this.player.attributes[1] -= 5;
                                    this.player.values[14] |= 0x100;
                                    this.player.skillLevels |= 0x1000000;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                              case 1:
                                 if (this.player.attributes[1] >= 7) {
                                    this.player.attributes[1] -= 7;
                                    this.player.skillLevels |= 0x2000000;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                              case 3:
                                 if (this.player.attributes[1] >= 9) {
                                    this.player.attributes[1] -= 9;
                                    this.player.skillLevels |= 0x4000000;
                                 } else {
                                    this.showMessage(this.texts[30]);
                                 }
                                 break;
                           }
                        } else {
                           this.showMessage(this.texts[43]);
                        }
                        break;
                     }
                  }
                  break;
               case -4:
               case -3:
               case -2:
               case -1:
                  this.skillTreeCursor = (byte)GameCanvas.moveCursor(this.skillTreeCursor, 9, input, 7);
                  break;
            }

            this.menuScreen = 1;
            this.game.resetInput();
            this.dirtyFlags = (byte)(this.dirtyFlags | 1);
            break;
         }
         case 8:
            switch (key) {
               case -7:
                  if (this.player.attributes[0] == 0 && this.player.attributes[1] == 0) {
                     this.pointsAvailable = false;
                  }

                  this.menuScreen = -1;
                  this.dirtyFlags = (byte)(this.dirtyFlags | 5);
                  this.statValue(0, 4, true);
                  this.game.resetInput();
                  this.game.refreshScreen();
                  return false;
               case -5:
               case Canvas.KEY_NUM5:
                  if (this.player.attributes[0] > 0) {
                     this.player.attributes[0]--;
                     this.player.values[this.attrCursor + 4]++;
                     this.player.values[9] = (short)(this.player.values[6] / 10 + this.player.values[4] + this.player.values[7] / 5);
                     this.player.values[10] = (short)(this.player.values[6] / 2 + this.player.values[7] / 5);
                     this.player.values[11] = (short)(this.player.values[6] * 10);
                     this.player.values[12] = (short)(this.player.values[7] * 6);
                  }
                  break;
               case -2:
               case -1:
                  this.attrCursor = (byte)GameCanvas.moveCursor(this.attrCursor, 4, key, 7);
                  break;
            }

            this.game.resetInput();
            this.dirtyFlags = 1;
            this.menuScreen = 0;
            break;
         case 9: {
            int equipCount = 0;

            for (int s = 0; s < this.player.inventory.length; s++) {
               if (this.player.inventory[s][0] > 12 && this.player.inventory[s][1] > 0) {
                  equipCount++;
               }
            }

            this.equipmentList = new byte[equipCount][3];
            int equipIdx = 0;

            for (int s = 0; s < this.player.inventory.length; s++) {
               if (this.player.inventory[s][0] > 12 && this.player.inventory[s][1] > 0) {
                  this.equipmentList[equipIdx][0] = this.player.inventory[s][0];
                  this.equipmentList[equipIdx][1] = this.player.inventory[s][1];
                  this.equipmentList[equipIdx][2] = (byte)s;
                  equipIdx++;
               }
            }

            int consumableCount = 0;

            for (int s = 0; s < this.player.inventory.length; s++) {
               if (this.player.inventory[s][0] < 13 && this.player.inventory[s][1] > 0) {
                  consumableCount++;
               }
            }

            this.consumables = new byte[consumableCount][3];
            int consumableIdx = 0;

            for (int s = 0; s < this.player.inventory.length; s++) {
               if (this.player.inventory[s][0] < 13 && this.player.inventory[s][1] > 0) {
                  this.consumables[consumableIdx][0] = this.player.inventory[s][0];
                  this.consumables[consumableIdx][1] = this.player.inventory[s][1];
                  this.consumables[consumableIdx][2] = (byte)s;
                  consumableIdx++;
               }
            }

            switch (key) {
               case -7:
                  this.equipFocus = 1;
                  this.menuScreen = -1;
                  this.dirtyFlags = (byte)(this.dirtyFlags | 5);
                  this.bagPage = 0;
                  this.slotCursor = 0;
                  this.itemCursor = 0;
                  this.statValue(0, 4, true);
                  this.game.resetInput();
                  this.game.refreshScreen();
                  return false;
               case -5:
               case Canvas.KEY_NUM5:
                  switch (this.equipFocus) {
                     case 0:
                        if (this.player.equipment[this.slotCursor] != -1 && this.game.askConfirm(this.texts[35])) {
                           if (this.equipmentList.length < 14) {
                              for (int s = 20; s < this.player.inventory.length; s++) {
                                 if (this.player.inventory[s][0] == -1 || this.player.inventory[s][1] <= 0) {
                                    this.player.inventory[s][0] = this.player.equipment[this.slotCursor];
                                    this.player.inventory[s][1] = 1;
                                    break;
                                 }
                              }

                              int type = GameCanvas.getPackedValue(this.itemData, this.player.equipment[this.slotCursor], 1, 0, null, false);
                              if (type == 3 || type == 4) {
                                 this.player.skillSlots[0] = -1;
                                 this.player.skillSlots[1] = -1;
                              }

                              this.player.values[4] -= (short)GameCanvas.getPackedValue(this.itemData, this.player.equipment[this.slotCursor], 4, 0, null, false);
                              this.player.values[5] -= (short)GameCanvas.getPackedValue(this.itemData, this.player.equipment[this.slotCursor], 5, 0, null, false);
                              this.player.values[10] -= (short)GameCanvas.getPackedValue(this.itemData, this.player.equipment[this.slotCursor], 9, 0, null, false);
                              this.player.values[9] = (short)(this.player.values[6] / 10 + this.player.values[4] + this.player.values[7] / 5);
                              this.player.equipment[this.slotCursor] = -1;
                           } else {
                              this.showMessage(this.texts[36]);
                           }
                        }

                        this.updatePlayerSprite();
                        break;
                     case 1:
                        if (this.itemCursor < this.equipmentList.length) {
                           this.itemDetailShown = !this.itemDetailShown;
                           if (!this.itemDetailShown && this.game.askConfirm(this.texts[33])) {
                              short type = (short)GameCanvas.getPackedValue(this.itemData, this.equipmentList[this.itemCursor][0], 1, 0, null, false);
                              int slot = 0;
                              int shift = 0;
                              if (type == 10) {
                                 this.showMessage("此为任务道具");
                                 return false;
                              }

                              if (type == 4 || type == 6 || type == 5) {
                                 shift = 1;
                              }

                              if (this.player.equipment[type - 1 - shift] != -1) {
                                 for (int s = 20; s < this.player.inventory.length; s++) {
                                    if (this.player.inventory[s][0] == -1 || this.player.inventory[s][1] <= 0) {
                                       this.player.inventory[s][0] = this.player.equipment[type - 1 - shift];
                                       this.player.inventory[s][1] = 1;
                                       break;
                                    }
                                 }

                                 this.updatePlayerSprite();
                                 this.player.values[4] -= (short)GameCanvas.getPackedValue(this.itemData, this.player.equipment[type - 1 - shift], 4, 0, null, false);
                                 this.player.values[5] -= (short)GameCanvas.getPackedValue(this.itemData, this.player.equipment[type - 1 - shift], 5, 0, null, false);
                                 this.player.values[10] -= (short)GameCanvas.getPackedValue(this.itemData, this.player.equipment[type - 1 - shift], 9, 0, null, false);
                                 this.player.values[9] = (short)(this.player.values[6] / 10 + this.player.values[4] + this.player.values[7] / 5);
                              }

                              switch (type) {
                                 case 1:
                                 case 2:
                                 case 3:
                                    this.player.equipment[type - 1] = this.equipmentList[this.itemCursor][0];
                                    slot = type - 1;
                                    break;
                                 case 4:
                                 case 5:
                                 case 6:
                                    this.player.equipment[type - 2] = this.equipmentList[this.itemCursor][0];
                                    slot = type - 2;
                                    break;
                              }

                              int newType = GameCanvas.getPackedValue(this.itemData, this.equipmentList[this.itemCursor][0], 1, 0, null, false);
                              if (newType == 3 || newType == 4) {
                                 this.player.skillSlots[0] = -1;
                                 this.player.skillSlots[1] = -1;
                              }

                              this.player.inventory[this.equipmentList[this.itemCursor][2]][0] = -1;
                              this.player.inventory[this.equipmentList[this.itemCursor][2]][1] = 0;
                              this.updatePlayerSprite();
                              this.player.values[4] += (short)GameCanvas.getPackedValue(this.itemData, this.player.equipment[slot], 4, 0, null, false);
                              this.player.values[5] += (short)GameCanvas.getPackedValue(this.itemData, this.player.equipment[slot], 5, 0, null, false);
                              this.player.values[10] += (short)GameCanvas.getPackedValue(this.itemData, this.player.equipment[slot], 9, 0, null, false);
                              this.player.values[9] = (short)(this.player.values[6] / 10 + this.player.values[4] + this.player.values[7] / 5);
                           }
                        }
                        break;
                     case 2:
                        if (this.itemCursor < this.consumables.length) {
                           if (this.consumables[this.itemCursor][0] < 7) {
                              if (this.consumables[this.itemCursor][1] > 0) {
                                 if (this.consumables[this.itemCursor][0] < 5) {
                                    if (this.player.itemSlots[0] == -1) {
                                       if (this.game.askConfirm(this.texts[37] + "1")) {
                                          this.player.itemSlots[0] = this.consumables[this.itemCursor][0];
                                       }
                                    } else if (this.player.itemSlots[1] == -1) {
                                       if (this.game.askConfirm(this.texts[37] + "3")) {
                                          this.player.itemSlots[1] = this.consumables[this.itemCursor][0];
                                       }
                                    } else if (this.player.itemSlots[0] == this.consumables[this.itemCursor][0]) {
                                       if (this.game.askConfirm(this.texts[38] + "1")) {
                                          this.player.itemSlots[0] = -1;
                                       }
                                    } else if (this.player.itemSlots[1] == this.consumables[this.itemCursor][0] && this.game.askConfirm(this.texts[38] + "3")) {
                                       this.player.itemSlots[1] = -1;
                                    }
                                 }

                                 if (this.consumables[this.itemCursor][0] == 5 || this.consumables[this.itemCursor][0] == 6) {
                                    this.player.inventory[this.consumables[this.itemCursor][2]][1]--;
                                    if (this.player.inventory[this.consumables[this.itemCursor][2]][1] <= 0) {
                                       this.player.inventory[this.consumables[this.itemCursor][2]][0] = -1;
                                    }

                                    this.player.values[6] += (short)GameCanvas.getPackedValue(this.itemData, this.consumables[this.itemCursor][0], 2, 0, null, false);
                                    this.player.values[7] += (short)GameCanvas.getPackedValue(this.itemData, this.consumables[this.itemCursor][0], 3, 0, null, false);
                                    this.player.values[11] = (short)(this.player.values[6] * 10);
                                    this.player.values[12] = (short)(this.player.values[7] * 6);
                                    this.player.values[15] = this.player.values[11];
                                    this.player.values[16] = this.player.values[12];
                                    this.showMessage("感觉更强了");
                                 }
                              }
                           } else {
                              this.showMessage("无法使用");
                           }
                        }
                        break;
                  }
                  break;
               case -4:
               case -3:
               case -2:
               case -1:
                  // moving off the edge of one panel switches focus between slots and items
                  if (this.bagPage == 0) {
                     if (this.itemCursor == 0 && key == -1) {
                        this.equipFocus = 0;
                        this.slotCursor = 0;
                        this.itemCursor = 0;
                        key = 0;
                        this.game.resetInput();
                     } else if (this.slotCursor == 4 && key == -2) {
                        this.equipFocus = 1;
                        this.slotCursor = -1;
                        this.itemCursor = 0;
                        key = 0;
                        this.game.resetInput();
                     }
                  }

                  switch (this.equipFocus) {
                     case 0:
                        this.slotCursor = (byte)GameCanvas.moveCursor(this.slotCursor, 5, key, 7);
                        break;
                     case 1:
                        if (key == -2) {
                           if (this.itemCursor <= 9) {
                              this.itemCursor = (byte)(this.itemCursor + 5);
                           } else {
                              this.itemCursor = (byte)(this.itemCursor % 5);
                           }
                        } else if (key == -1) {
                           if (this.itemCursor >= 5) {
                              this.itemCursor = (byte)(this.itemCursor - 5);
                           } else {
                              this.itemCursor = (byte)(this.itemCursor % 5 + 10);
                           }
                        } else {
                           this.itemCursor = (byte)GameCanvas.moveCursor(this.itemCursor, 15, key, 7);
                        }
                        break;
                     case 2:
                        if (key == -2) {
                           if (this.itemCursor <= 14) {
                              this.itemCursor = (byte)(this.itemCursor + 5);
                           } else {
                              this.itemCursor = (byte)(this.itemCursor % 5);
                           }
                        } else if (key == -1) {
                           if (this.itemCursor >= 5) {
                              this.itemCursor = (byte)(this.itemCursor - 5);
                           } else {
                              this.itemCursor = (byte)(this.itemCursor % 5 + 15);
                           }
                        } else {
                           this.itemCursor = (byte)GameCanvas.moveCursor(this.itemCursor, 20, key, 7);
                        }
                        break;
                  }
                  break;
               case Canvas.KEY_POUND:
                  this.bagPage++;
                  this.itemCursor = 0;
                  this.slotCursor = 0;
                  if (this.bagPage > 1) {
                     this.bagPage = 0;
                  }

                  if (this.bagPage == 1) {
                     this.equipFocus = 2;
                  } else {
                     this.equipFocus = 0;
                  }
                  break;
            }

            this.game.resetInput();
            this.dirtyFlags = 1;
            this.menuScreen = 2;
            break;
         }
         case 10: {
            int questCount = 0;

            for (int q = 0; q < this.questStates.length; q++) {
               if (this.questStates[q] != -1) {
                  questCount++;
               }
            }

            int questIdx = 0;
            this.questIndices = new byte[questCount];

            for (int q = 0; q < this.questStates.length; q++) {
               if (this.questStates[q] != -1) {
                  this.questIndices[questIdx] = (byte)q;
                  questIdx++;
               }
            }

            switch (key) {
               case -7:
                  this.showQuestDetail = false;
                  this.questCursor = 0;
                  this.menuScreen = -1;
                  this.dirtyFlags = (byte)(this.dirtyFlags | 5);
                  this.statValue(0, 4, true);
                  this.game.resetInput();
                  this.game.refreshScreen();
                  return false;
               case -5:
               case Canvas.KEY_NUM5:
                  this.showQuestDetail = !this.showQuestDetail;
                  break;
               case -2:
               case -1:
                  this.showQuestDetail = false;
                  this.questCursor = (byte)GameCanvas.moveCursor(this.questCursor, questCount, key, 7);
                  break;
            }

            this.menuScreen = 3;
            this.game.resetInput();
            this.dirtyFlags = (byte)(this.dirtyFlags | 1);
            break;
         }
         case 11: {
            int ownedCount = 0;
            int shopCount = 0;

            for (int s = 0; s < this.player.inventory.length; s++) {
               if (this.player.inventory[s][1] > 0) {
                  ownedCount++;
               }
            }

            this.equipmentList = new byte[ownedCount][3];
            int ownedIdx = 0;

            for (int s = 0; s < this.player.inventory.length; s++) {
               if (this.player.inventory[s][1] > 0) {
                  this.equipmentList[ownedIdx][0] = this.player.inventory[s][0];
                  this.equipmentList[ownedIdx][1] = this.player.inventory[s][1];
                  this.equipmentList[ownedIdx][2] = (byte)s;
                  ownedIdx++;
               }
            }

            this.shopItems = new byte[17][2];

            for (int id = 0; id < 43; id++) {
               if (GameCanvas.getPackedValue(this.itemData, id, 10, 0, null, false) == 1) {
                  this.shopItems[shopCount][0] = (byte)id;
                  this.shopItems[shopCount][1] = 1;
                  shopCount++;
               }
            }

            switch (key) {
               case -7:
                  this.menuScreen = -1;
                  this.dirtyFlags = (byte)(this.dirtyFlags | 5);
                  this.statValue(0, 4, true);
                  this.game.resetInput();
                  this.game.refreshScreen();
                  return false;
               case -5:
               case Canvas.KEY_NUM5:
                  if (!this.sellMode) {
                     if (this.itemCursor < shopCount && this.game.askConfirm("是否购买?")) {
                        int price = GameCanvas.getPackedValue(this.itemData, this.shopItems[this.itemCursor][0], 6, 0, null, false);
                        if (this.shopItems[this.itemCursor][0] < 13) {
                           if (this.player.inventory[this.shopItems[this.itemCursor][0]][1] < 9) {
                              if (this.player.money - price >= 0) {
                                 this.player.inventory[this.shopItems[this.itemCursor][0]][0] = this.shopItems[this.itemCursor][0];
                                 this.player.inventory[this.shopItems[this.itemCursor][0]][1]++;
                                 this.player.money -= price;
                                 break;
                              }

                              this.showMessage("金钱不足");
                              break;
                           }

                           this.showMessage("包裹已满");
                           break;
                        }

                        int freeSlot = -1;

                        for (int s = 13; s < this.player.inventory.length; s++) {
                           if (this.player.inventory[s][1] < 1) {
                              freeSlot = s;
                              break;
                           }
                        }

                        if (freeSlot != -1) {
                           if (this.player.money - price >= 0) {
                              this.player.inventory[freeSlot][0] = this.shopItems[this.itemCursor][0];
                              this.player.inventory[freeSlot][1] = 1;
                              this.player.money -= price;
                              break;
                           }

                           this.showMessage("金钱不足");
                        } else {
                           this.showMessage("包裹已满");
                        }
                     }
                     break;
                  }

                  if (this.itemCursor < ownedIdx && this.game.askConfirm("是否卖出?")) {
                     if (this.player.inventory[this.equipmentList[this.itemCursor][2]][0] >= 43
                        && this.player.inventory[this.equipmentList[this.itemCursor][2]][0] <= 46) {
                        this.showMessage("此物品为任务道具");
                        return false;
                     }

                     this.player.inventory[this.equipmentList[this.itemCursor][2]][1]--;
                     this.player.money += (short)GameCanvas.getPackedValue(
                           this.itemData, this.player.inventory[this.equipmentList[this.itemCursor][2]][0], 6, 0, null, false
                        )
                        / 2;
                     if (this.player.inventory[this.equipmentList[this.itemCursor][2]][1] <= 0) {
                        if (this.player.itemSlots[0] == this.player.inventory[this.equipmentList[this.itemCursor][2]][0]) {
                           this.player.itemSlots[0] = -1;
                        } else if (this.player.itemSlots[1] == this.player.inventory[this.equipmentList[this.itemCursor][2]][0]) {
                           this.player.itemSlots[1] = -1;
                        }
                     }
                  }
                  break;
               case -4:
               case -3:
               case -2:
               case -1:
                  if (key == -2) {
                     if (this.itemCursor <= 14) {
                        this.itemCursor = (byte)(this.itemCursor + 5);
                     } else {
                        this.itemCursor = (byte)(this.itemCursor % 5);
                     }
                     break;
                  }

                  if (key == -1) {
                     if (this.itemCursor >= 5) {
                        this.itemCursor = (byte)(this.itemCursor - 5);
                     } else {
                        this.itemCursor = (byte)(this.itemCursor % 5 + 15);
                     }
                     break;
                  }

                  this.itemCursor = (byte)GameCanvas.moveCursor(this.itemCursor, 20, key, 7);
                  break;
               case Canvas.KEY_POUND:
                  this.itemCursor = 0;
                  this.sellMode = !this.sellMode;
                  break;
            }

            this.menuScreen = 7;
            this.game.resetInput();
            this.dirtyFlags = (byte)(this.dirtyFlags | 1);
            break;
         }
         case 12:
            switch (key) {
               case -7:
                  this.menuScreen = -1;
                  this.dirtyFlags = (byte)(this.dirtyFlags | 5);
                  this.statValue(0, 4, true);
                  this.game.resetInput();
                  this.game.refreshScreen();
                  return false;
               case -6:
               case -5:
               case Canvas.KEY_NUM5:
                  switch (this.systemCursor) {
                     case 0:
                        this.menuScreen = -1;
                        this.dirtyFlags = (byte)(this.dirtyFlags | 5);
                        this.statValue(0, 4, true);
                        this.game.resetInput();
                        this.game.refreshScreen();
                        return false;
                     case 1:
                        this.saveGame();
                        this.saveSettings();
                        this.showMessage("游戏已成功保存");
                        break;
                     case 2:
                        this.game.refreshScreen();
                        this.game.releaseVector(this.game.currentMenu);
                        this.game.selectedFrame = -1;
                        if (this.resetGame()) {
                           this.game.gameState = 101;
                        } else {
                           this.showMessage(GameCanvas.getLine(this.game.textTable[4], 3));
                        }

                        return false;
                     case 3:
                        this.toggleSound();
                        break;
                     case 4: {
                        byte previousState = this.game.gameState;
                        this.game.gameState = 3;
                        short[] bounds = new short[]{0, 0, 0, 0};
                        this.game.computeVectorBounds(0, 0, this.game.textFrames, 0, bounds);
                        int scrollLines;
                        if ((scrollLines = (4 + bounds[3] - bounds[1]) / this.game.lineHeight
                              + GameCanvas.splitLines(this.game.textTable[2]).length
                              - GameCanvas.screenHeight / this.game.lineHeight
                              + 1) < 0) {
                           scrollLines = 0;
                        } else {
                           scrollLines++;
                        }

                        this.game.resetInput();
                        this.game.changeState(scrollLines, previousState);
                        this.game.releaseVector(this.game.textFrames);
                        return false;
                     }
                     case 5: {
                        byte previousState = this.game.gameState;
                        this.game.gameState = 4;
                        int scrollLines;
                        if ((scrollLines = this.game.helpLines.length + 5 - GameCanvas.screenHeight / this.game.lineHeight) < 0) {
                           scrollLines = 0;
                        }

                        this.game.resetInput();
                        this.game.changeState(scrollLines, previousState);
                        return false;
                     }
                     case 6:
                        this.paused = true;
                        break;
                  }
                  break;
               case -4:
               case -3:
               case -2:
               case -1:
                  this.systemCursor = (byte)GameCanvas.moveCursor(this.systemCursor, 7, key, 7);
                  break;
            }

            this.menuScreen = 4;
            this.game.resetInput();
            this.dirtyFlags = (byte)(this.dirtyFlags | 1);
            break;
         case 13:
            switch (key) {
               case -7:
                  this.craftCursor = 0;
                  this.game.selectedFrame = -1;
                  this.menuScreen = -1;
                  this.dirtyFlags = (byte)(this.dirtyFlags | 5);
                  this.statValue(0, 4, true);
                  this.game.resetInput();
                  this.game.refreshScreen();
                  return false;
               case -5:
               case Canvas.KEY_NUM5:
                  this.talking = true;
                  switch (this.craftCursor) {
                     case 0:
                        this.craft(this.game.runMenu(GameCanvas.splitLines(this.game.textTable[12]), 4, -1, -1, true), 2);
                        break;
                     case 1:
                        this.craft(this.game.runMenu(GameCanvas.splitLines(this.game.textTable[11]), 4, -1, -1, true), 1);
                        break;
                     case 2:
                        this.craft(this.game.runMenu(GameCanvas.splitLines(this.game.textTable[10]), 3, -1, -1, true), 0);
                        break;
                     case 3:
                        this.craft(this.game.runMenu(GameCanvas.splitLines(this.game.textTable[13]), 3, -1, -1, true), 3);
                        break;
                     case 4:
                        this.craft(this.game.runMenu(GameCanvas.splitLines(this.game.textTable[14]), 4, -1, -1, true), 4);
                        break;
                  }
                  break;
               case -4:
               case -3:
               case -2:
               case -1:
                  // animate the crafting wheel towards the new selection
                  if (key == -3 || key == -1) {
                     if (this.craftCursor == 0) {
                        this.game.selectedFrame = 14;

                        while (this.game.selectedFrame > 12) {
                           this.game.refreshScreen();
                           this.game.selectedFrame--;
                           this.game.pause(50);
                        }

                        this.game.selectedFrame = 12;
                     } else {
                        while (this.game.selectedFrame > this.craftCursor * 2 + 4 - 2) {
                           this.menuScreen = 6;
                           this.game.refreshScreen();
                           this.game.selectedFrame--;
                           this.game.pause(50);
                        }
                     }
                  }

                  if (key == -2 || key == -4) {
                     while (this.game.selectedFrame < this.craftCursor * 2 + 4 + 2) {
                        this.menuScreen = 6;
                        this.game.refreshScreen();
                        this.game.selectedFrame++;
                        this.game.pause(50);
                     }

                     if (this.craftCursor == 4) {
                        this.game.selectedFrame = 4;
                     }
                  }

                  this.craftCursor = (byte)GameCanvas.moveCursor(this.craftCursor, 5, key, 7);
                  break;
            }

            this.game.resetInput();
            this.dirtyFlags = 1;
            this.menuScreen = 6;
            break;
         default:
            break;
      }

      // timers 4 and 5 count down and fire event 8 when they run out
      for (int timer = 4; timer <= 5; timer++) {
         int remaining;
         if ((remaining = this.statValue(timer, 0, false)) > 0) {
            remaining--;
            this.statValue(timer, remaining, true);
            if (remaining <= 0) {
               this.fireEvent(8, timer == 5);
            }
         }
      }

      if (this.dirtyFlags != 0) {
         if (this.droppedItems.size() >= 5) {
            this.droppedItems.removeAllElements();
         }

         if ((this.dirtyFlags & 2) != 0) {
            for (int i = 0; i < this.effectList.size(); i++) {
               Sprite effect = (Sprite)this.effectList.elementAt(i);
               if (effect.stats[3] < 0) {
                  this.effectList.removeElement(effect);
                  i--;
               }
            }

            this.npcs.removeAllElements();
            this.addNpc(this.player);

            for (int i = 0; i < this.objects.size(); i++) {
               this.addNpc((Unit)this.objects.elementAt(i));
            }
         }

         this.game.refreshScreen();
      }

      return false;
   }

   private void updateEffects() {
      for (int i = 0; i < this.effectList.size(); i++) {
         ((Sprite)this.effectList.elementAt(i)).update();
      }
   }

   private void triggerActors(int event, int key) {
      for (int i = 0; i < this.objects.size(); i++) {
         if (((Unit)this.objects.elementAt(i)).update(event, key)) {
            return;
         }
      }
   }

   final boolean saveGame() {
      boolean saved = false;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      try {
         try {
            GameCanvas.writeArray(dos, this.stat, 1);

            for (int i = 0; i < this.mapFlags.length; i++) {
               if (this.mapFlags[i] == null) {
                  dos.writeByte(0);
               } else {
                  dos.writeByte(this.mapFlags[i].length);
                  dos.write(this.mapFlags[i]);
               }
            }

            this.player.save(dos);

            for (int i = 0; i < this.objects.size(); i++) {
               ((Unit)this.objects.elementAt(i)).save(dos);
            }

            for (int i = 0; i < this.player.inventory.length; i++) {
               dos.writeByte(this.player.inventory[i][0]);
               dos.writeByte(this.player.inventory[i][1]);
            }

            for (int i = 0; i < this.player.counters.length; i++) {
               dos.writeByte(this.player.counters[i]);
            }

            for (int i = 0; i < this.player.itemSlots.length; i++) {
               dos.writeByte(this.player.itemSlots[i]);
            }

            for (int i = 0; i < this.player.equipment.length; i++) {
               dos.writeByte(this.player.equipment[i]);
            }

            for (int i = 0; i < this.player.experience.length; i++) {
               dos.writeInt(this.player.experience[i]);
            }

            for (int i = 0; i < this.player.attributes.length; i++) {
               dos.writeShort(this.player.attributes[i]);
            }

            dos.writeByte(this.game.currentMap);
            dos.writeInt(this.player.money);
            dos.writeInt(this.player.skillLevels);
            dos.writeBoolean(this.player.showBar);
            dos.writeBoolean(this.player.marked);
            dos.writeBoolean(this.swordMode);
            dos.writeByte(this.activeSkill);
            dos.writeBoolean(this.pointsAvailable);

            for (int i = 0; i < this.questStates.length; i++) {
               dos.writeByte(this.questStates[i]);
            }

            dos.writeBoolean(this.game.initialized);
         } catch (Exception e) {
            e.printStackTrace();
         }

         dos.close();
         byte[] data = bos.toByteArray();
         RecordStore store = RecordStore.openRecordStore(this.storeName, true);
         if (this.saveRecordId < 0) {
            this.saveRecordId = store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(this.saveRecordId, data, 0, data.length);
         }

         store.closeRecordStore();
         saved = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

      return saved;
   }

   final boolean saveSettings() {
      boolean saved = false;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      try {
         try {
            dos.writeBoolean(this.soundOn);
            dos.write(this.settingsRecordId);
            dos.write(this.saveRecordId);
         } catch (Exception e) {
            dos.close();
         }

         dos.close();
         byte[] data = bos.toByteArray();
         RecordStore store = RecordStore.openRecordStore(this.storeName, true);
         int numRecords = store.getNumRecords();
         if (numRecords <= 0) {
            this.settingsRecordId = store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(this.settingsRecordId, data, 0, data.length);
         }

         store.closeRecordStore();
         saved = true;
      } catch (Exception e) {
      }

      return saved;
   }

   final boolean centerView(int x, int y, boolean fromTile, boolean force) {
      if (fromTile) {
         this.tileToScreen(x, y, this.scratch);
         x = this.scratch[0];
         y = this.scratch[1];
      }

      short oldX = this.scratch[6];
      short oldY = this.scratch[7];
      this.scratch[6] = (short)((this.viewRect[2] + this.viewRect[0] >> 1) - x);
      if (this.scratch[6] > this.viewRect[0]) {
         this.scratch[6] = this.viewRect[0];
      }

      if (this.viewRect[2] - this.scratch[6] > this.scratch[8]) {
         this.scratch[6] = (short)(this.viewRect[2] - this.scratch[8]);
      }

      this.scratch[7] = (short)((this.viewRect[3] + this.viewRect[1] >> 1) - y);
      if (this.scratch[7] > this.viewRect[1]) {
         this.scratch[7] = this.viewRect[1];
      }

      if (this.viewRect[3] - this.scratch[7] > this.scratch[9]) {
         this.scratch[7] = (short)(this.viewRect[3] - this.scratch[9]);
      }

      if (!force && oldX == this.scratch[6] && oldY == this.scratch[7]) {
         return false;
      }

      this.scratch[2] = (short)((this.viewRect[0] - this.scratch[6]) / this.mapParams[10]);
      this.scratch[4] = (short)((this.viewRect[2] - this.scratch[6] + this.mapParams[10] - 1) / this.mapParams[10]);
      this.scratch[3] = (short)((this.viewRect[1] - this.scratch[7]) / this.mapParams[11]);
      this.scratch[5] = (short)((this.viewRect[3] - this.scratch[7] + this.mapParams[11] - 1) / this.mapParams[11]);
      if (this.scratch[5] > this.mapCells.length) {
         this.scratch[5] = (short)this.mapCells.length;
      }

      if (this.scratch[4] > this.mapCells[this.scratch[3]].length) {
         this.scratch[4] = (short)this.mapCells[this.scratch[3]].length;
      }

      this.dirtyFlags = (byte)(this.dirtyFlags | 1);
      return true;
   }

   final boolean runActions(int[] script, int trigger, int condition, int altCondition, String[] lines, Unit actor) {
      if (script != null && condition != 7) {
         boolean handled = false;

         for (int n = 0; n < script.length; n++) {
            int requirement;
            if ((script[n] >> 28 & 0xf) == trigger
               && ((requirement = script[n] >> 24 & 7) == 0 || ((script[n] >> 27 & 1) == 0 ? requirement == condition : requirement == altCondition))) {
               if (trigger == 4) {
                  this.player.setState(this.player.stats[9], 0);
                  this.game.resetInput();
                  handled = true;
               }

               switch (script[n] >> 20 & 0xf) {
                  case 0: {
                     // dialog; '^' lines are spoken by the actor, '@' lines by the player or a named speaker
                     int textIndex = script[n] >> 10 & 0xff;
                     this.game.effectFrames.elementAt(1);
                     String[] dialog = GameCanvas.splitLines(lines[textIndex]);
                     this.player.marked = false;

                     for (int k = 0; k < dialog.length; k++) {
                        int[] portrait = null;
                        boolean speech = false;
                        char marker = dialog[k].charAt(0);
                        char who = dialog[k].charAt(1);
                        char flag = dialog[k].charAt(2);
                        this.game.textPos = 0;
                        if (marker == '^' && actor != null) {
                           this.game.inDialog = true;
                           this.dialogSide = 0;
                           this.dirtyFlags = (byte)(this.dirtyFlags | 2);
                           this.game.refreshScreen();
                           this.game.pause(50);
                           speech = true;
                           portrait = actor.getPortraitFrames(who);
                           if (who <= '9' && who >= '0') {
                              int nameEnd = 0;

                              for (int p = 2; p < 6; p++) {
                                 if (dialog[k].charAt(p) == ':') {
                                    this.speakerName = dialog[k].substring(2, p);
                                    nameEnd = p - 1;
                                    break;
                                 }
                              }

                              dialog[k] = dialog[k].substring(2 + nameEnd);
                           } else {
                              dialog[k] = dialog[k].substring(1);
                           }
                        } else if (marker == '@') {
                           this.game.inDialog = true;
                           if (flag == '*') {
                              this.dialogSide = 0;
                           } else {
                              this.dialogSide = 1;
                           }

                           this.dirtyFlags = (byte)(this.dirtyFlags | 2);
                           this.game.refreshScreen();
                           this.game.pause(50);
                           speech = true;
                           int skip = 0;
                           if (flag == '*') {
                              skip = 1;
                           }

                           if (flag == '$') {
                              portrait = actor.getPortraitFrames(who);
                              skip = 1;
                           } else {
                              portrait = this.player.getPortraitFrames(who);
                           }

                           if (who <= '9' && who >= '0') {
                              int nameEnd = 0;

                              for (int p = 2 + skip; p < 6 + skip; p++) {
                                 if (dialog[k].charAt(p) == ':') {
                                    this.speakerName = dialog[k].substring(2 + skip, p);
                                    nameEnd = p;
                                    break;
                                 }
                              }

                              dialog[k] = dialog[k].substring(1 + nameEnd);
                           } else {
                              dialog[k] = dialog[k].substring(1);
                           }
                        }

                        if (!speech) {
                           this.game.currentLine = 0;
                           this.game.showDialog(dialog[k], portrait, 0);
                        } else {
                           this.game.showDialog(dialog[k], portrait, 1);
                        }
                     }

                     this.dialogSide = -1;
                     this.game.currentLine = 0;
                     this.game.textPos = 0;
                     this.speakerName = null;
                     this.game.inDialog = false;
                     break;
                  }
                  case 1: {
                     // teleport to another map
                     int mapId = script[n] >> 12 & 0xff;
                     int tileX = script[n] >> 7 & 0x1f;
                     int tileY = script[n] >> 2 & 0x1f;
                     int dir = script[n] & 3;
                     this.player.stats[29] = (byte)tileX;
                     this.player.stats[30] = (byte)tileY;
                     this.game.currentMap = (byte)mapId;
                     this.fireEvent(3, true);
                     this.triggerActors(3, 0);
                     this.loading = true;
                     this.droppedItems.removeAllElements();
                     switch (mapId) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                        case 8:
                        case 10:
                           this.playMusic(1);
                           break;
                        default:
                           this.playMusic(-1);
                           break;
                     }

                     for (int u = 0; u < this.objects.size(); u++) {
                        Unit unit = (Unit)this.objects.elementAt(u);
                        unit.marked = false;
                        unit.showBar = false;
                     }

                     this.player.marked = false;
                     this.player.showBar = false;
                     this.backBufferValid = false;
                     this.enterMap(mapId, tileX, tileY, dir);
                     this.updatePlayerSprite();
                     this.centerView(tileX, tileY, true, true);
                     this.npcs.removeAllElements();
                     this.addNpc(this.player);
                     this.dirtyFlags = 127;
                     return true;
                  }
                  case 2: {
                     int value = script[n] & 0xfffff;
                     if (actor != null) {
                        actor.values[2] = (short)value;
                        break;
                     }

                     if (script == this.mapScripts[0]) {
                        this.statValue(5, value, true);
                        break;
                     }

                     this.statValue(4, value, true);
                     break;
                  }
                  case 3: {
                     int mapId = script[n] >> 12 & 0xff;
                     this.mapFlag(mapId, script[n] >> 4 & 0xff, script[n] & 0xf, true);
                     if (mapId == this.statValue(2, 0, false)) {
                        for (int u = 0; u < this.objects.size(); u++) {
                           this.objects.elementAt(u);
                        }
                     }
                     break;
                  }
                  case 4:
                     switch (script[n] & 0xff) {
                        case 0:
                           this.statValue(0, 11, true);
                           continue;
                        case 1:
                           this.statValue(0, 13, true);

                           while (this.game.selectedFrame < 5) {
                              this.game.selectedFrame++;
                              this.menuScreen = 6;
                              this.game.refreshScreen();
                              this.game.pause(50);
                           }

                           this.game.selectedFrame = 4;
                           continue;
                        case 2:
                           if (this.player.inventory[7][1] > 0 && this.game.askConfirm("是否挖矿？")) {
                              this.player.setState(this.player.stats[9] % 4, 11);
                              this.player.stats[4] = (byte)(30 + this.randomInt(60));
                              continue;
                           }

                           this.showMessage("需要铁镐");
                           continue;
                        default:
                           continue;
                     }
                  case 5:
                     if (actor != null) {
                        int level = script[n] >> 12 & 0xff;
                        int offset = (script[n] >> 4 & 0xff) - 25;
                        switch (level) {
                           case 201:
                              actor.values[14] = (short)(actor.values[14] | 8);
                              break;
                           case 202:
                              actor.values[14] = (short)(actor.values[14] | 1);
                              break;
                           case 203:
                              actor.values[14] = (short)(actor.values[14] | 7);
                              break;
                           case 204:
                              actor.values[14] = (short)(actor.values[14] | 6);
                              break;
                           case 205:
                              actor.values[14] = (short)(actor.values[14] | 8);
                              actor.values[14] = (short)(actor.values[14] | 1);
                              break;
                           case 206:
                              actor.values[14] = (short)(actor.values[14] | 6);
                              actor.values[14] = (short)(actor.values[14] | 7);
                              break;
                        }

                        if (level > 200) {
                           level = 0;
                        }

                        actor.setLevel(level, offset, this.player.stats[5]);
                        if (actor == this.player) {
                           actor.setState(script[n] & 7, 0);
                        } else {
                           actor.setState(0, 0);
                        }
                     }
                     break;
                  case 6: {
                     // give or take items, money, quest progress
                     int item = script[n] >> 10 & 0x3ff;
                     int amount = (script[n] & 0x3ff) - 500;
                     if (item >= 90 && item < 150) {
                        if (item - 90 >= this.player.inventory.length || this.player.inventory[item - 90][0] >= 13) {
                           for (int s = 20; s < this.player.inventory.length; s++) {
                              if (this.player.inventory[s][0] == -1 || this.player.inventory[s][1] <= 0) {
                                 this.player.inventory[s][0] = (byte)(item - 90);
                                 this.player.inventory[s][1] = 1;
                                 break;
                              }
                           }
                        } else {
                           if (this.player.inventory[item - 90][1] < 9) {
                              this.player.inventory[item - 90][0] = (byte)(item - 90);
                              this.player.inventory[item - 90][1] = (byte)(this.player.inventory[item - 90][1] + amount);
                           }

                           if (this.player.inventory[item - 90][1] > 9) {
                              this.player.inventory[item - 90][1] = 9;
                           }
                        }
                     }

                     if (item == 150) {
                        short sprite = this.spriteTable[1][20];
                        actor.overlayFrames = this.game.frameSets[sprite][0];
                        actor.values[8] = (short)(item - 50);
                     }

                     if (item == 1000) {
                        this.player.money += amount;
                     } else if (item > 150) {
                        this.player.counters[item - 151]++;
                     }

                     if (item < 43) {
                        this.player.updateInventory(item, amount, true, actor.values[0], actor.values[1]);
                     }

                     if (item >= 43 && item < 50) {
                        for (int s = 0; s < this.player.inventory.length; s++) {
                           if (this.player.inventory[s][0] == item) {
                              this.player.inventory[s][1] = (byte)(this.player.inventory[s][1] + amount);
                              if (this.player.inventory[s][1] <= 0) {
                                 this.player.inventory[s][0] = -1;
                                 this.player.inventory[s][1] = 0;
                              }
                              break;
                           }
                        }
                     }

                     if (item >= 50 && item < 70 && this.questStates[item - 50] == -1) {
                        this.questStates[item - 50] = 1;
                        short sprite = this.spriteTable[1][20];
                        actor.overlayFrames = this.game.frameSets[sprite][1];
                        actor.values[8] = (short)(item - 50);
                     }

                     if (item >= 70 && item < 90) {
                        for (int u = 0; u < this.objects.size(); u++) {
                           if (((Unit)this.objects.elementAt(u)).values[8] == item - 70) {
                              actor.overlayFrames = null;
                              break;
                           }
                        }

                        this.player.attributes[0] = (short)(this.player.attributes[0] + 5);
                        this.player.attributes[1]++;
                        this.pointsAvailable = true;
                        this.player.addExp(this.player.experience[0] * 15 / 100);
                        this.questStates[item - 70] = 2;
                     }
                     break;
                  }
                  case 7:
                     this.player.applyAttribute(script[n] >> 14 & 0x3f, script[n] & 0x3f);
                     break;
                  case 8: {
                     int currentMap = this.statValue(2, 0, false);
                     int mapId = script[n] >> 10 & 0xff;
                     int index = script[n] & 0x1f;
                     int value = script[n] >> 5 & 0x1f;
                     if (this.mapFlags[mapId] != null) {
                        if (value > 0) {
                           this.mapFlags[mapId][index] = (byte)value;
                        }

                        if (mapId == currentMap) {
                           for (int u = 0; u < this.objects.size(); u++) {
                              Unit unit = (Unit)this.objects.elementAt(u);
                              if (unit.stats[8] == index) {
                                 unit.stats[7] = -1;
                                 unit.stats[10] = 0;
                              }
                           }
                        }
                     }
                     break;
                  }
                  case 9:
                     this.saveGame();
                     break;
                  case 10: {
                     int bit = script[n] >> 1 & 0x3ff;
                     int value = script[n] & 1;
                     int word = bit / 32;
                     int shift = bit % 32;
                     this.switches[word] &= ~(1 << shift);
                     this.switches[word] |= value << shift;
                     break;
                  }
                  case 11: {
                     // condition check: runs trigger 9 on success, 10 on failure
                     int item = script[n] >> 8 & 0x3f;
                     int amount = script[n] & 0xff;
                     if (item >= 50) {
                        if (this.player.counters[item - 50] >= amount) {
                           this.runActions(script, 9, condition, altCondition, lines, actor);
                           break;
                        }

                        this.runActions(script, 10, condition, altCondition, lines, actor);
                        break;
                     }

                     if (item == 47) {
                        boolean hasFirst = false;
                        boolean hasSecond = false;

                        for (int s = 0; s < this.player.inventory.length; s++) {
                           if (this.player.inventory[s][0] == 45 && this.player.inventory[s][1] > 0) {
                              hasFirst = true;
                           }

                           if (this.player.inventory[s][0] == 44 && this.player.inventory[s][1] > 0) {
                              hasSecond = true;
                           }
                        }

                        if (hasFirst && hasSecond) {
                           this.runActions(script, 9, condition, altCondition, lines, actor);
                           break;
                        }

                        this.runActions(script, 10, condition, altCondition, lines, actor);
                        break;
                     }

                     if (amount > 0 && !this.player.updateInventory(item, -amount, false, 1, 0)) {
                        this.runActions(script, 10, condition, altCondition, lines, actor);
                        break;
                     }

                     this.player.updateInventory(item, -amount, false, 0, 0);
                     this.runActions(script, 9, condition, altCondition, lines, actor);
                     break;
                  }
                  case 12: {
                     // multiple choice question; the answer selects trigger 11 entries
                     int textIndex = script[n] >> 14 & 0x3f;
                     int item = script[n] >> 8 & 0x3f;
                     int amount = script[n] & 0xff;
                     String[] options;
                     if (amount > 0 && !this.player.updateInventory(item, amount, false, 0, 0)
                        || (options = GameCanvas.splitLines(lines[textIndex])).length <= 1) {
                        break;
                     }

                     String question = options[0];
                     String[] choices = new String[options.length - 1];

                     for (int c = 0; c < choices.length; c++) {
                        choices[c] = options[c + 1];
                     }

                     int choice;
                     if ((choice = this.game.showOptions(question, choices)) >= 0) {
                        this.runActions(script, 11, choice + 2, choice, lines, actor);
                     }
                     break;
                  }
                  case 13: {
                     byte tileX = (byte)(script[n] >> 10 & 0x3f);
                     byte tileY = (byte)(script[n] >> 4 & 0x3f);
                     this.player.stats[0] = tileX;
                     this.player.stats[1] = tileY;
                     this.player.stats[29] = tileX;
                     this.player.stats[30] = tileY;
                     this.tileToScreen(tileX, tileY, this.player.values);
                     break;
                  }
                  case 14: {
                     // scripted movement of the player, optionally followed by an attack animation
                     int targetX = script[n] >> 15 & 0x1f;
                     int targetY = script[n] >> 10 & 0x1f;
                     int mode = script[n] >> 7 & 7;
                     int param = script[n] & 0x7f;
                     if (mode == 2) {
                        this.game.errorIndex = (byte)param;
                        this.game.refreshScreen();
                        this.game.pause(2000);
                        this.game.errorIndex = -1;
                        break;
                     }

                     if (mode == 3) {
                        this.game.subState = (byte)param;
                        this.game.showDialog(this.game.textTable[18], null, 5);
                        this.game.subState = -1;
                        this.game.currentLine = 0;
                        this.paused = true;
                        break;
                     }

                     this.player.stats[6] = 0;
                     byte lastDir = -1;
                     short[] target = new short[2];
                     int speed = this.player.packed >> 10 & 0x3f;
                     this.tileToScreen(targetX, targetY, target);

                     while (Math.abs(this.player.values[0] - target[0]) >= speed || Math.abs(this.player.values[1] - target[1]) >= speed) {
                        byte[] dirs = new byte[]{0, 0, 0, 0};
                        this.player.faceToward(dirs, target[0], target[1]);
                        this.triggerActors(-1, -1);
                        short[] step = this.stepPosition(this.player.values[0], this.player.values[1], speed, dirs[0]);
                        this.player.values[0] = step[0];
                        this.player.values[1] = step[1];
                        short[] tile = this.screenToTile(this.player.values[0], this.player.values[1], null, true);
                        this.player.stats[0] = (byte)tile[0];
                        this.player.stats[1] = (byte)tile[1];
                        if (lastDir != dirs[0]) {
                           this.player.setState(dirs[0], 1);
                        }

                        lastDir = dirs[0];
                        int frameCount = this.player.frames[this.player.stats[7]].length;
                        if (this.player.stats[6] + 1 < frameCount) {
                           this.player.stats[6]++;
                        } else {
                           this.player.stats[6] = 0;
                        }

                        this.centerView(this.player.values[0], this.player.values[1], false, false);
                        this.npcs.removeAllElements();
                        this.addNpc(this.player);

                        for (int u = 0; u < this.objects.size(); u++) {
                           this.addNpc((Unit)this.objects.elementAt(u));
                        }

                        this.dirtyFlags = (byte)(this.dirtyFlags | 3);
                        this.game.pause(50);
                        this.game.refreshScreen();
                     }

                     if (mode == 1) {
                        int tick = 0;
                        this.player.stats[6] = 0;
                        this.player.setState(this.player.stats[9] % 4 + 16, 5);
                        int duration = this.player.frames[this.player.stats[7]].length * this.player.stats[23] + 10;
                        this.player.stats[20] = 2;

                        while (tick < duration || this.effectList.size() != 0) {
                           this.stat[0]++;
                           this.player.update(-1, -100);
                           this.updateEffects();
                           tick++;
                           this.dirtyFlags = (byte)(this.dirtyFlags | 1);

                           for (int e = 0; e < this.effectList.size(); e++) {
                              Sprite effect = (Sprite)this.effectList.elementAt(e);
                              if (effect.stats[3] < 0) {
                                 this.effectList.removeElement(effect);
                                 e--;
                              }
                           }

                           this.game.pause(50);
                           this.game.refreshScreen();
                        }

                        this.dirtyFlags = (byte)(this.dirtyFlags | 1);
                        this.game.refreshScreen();
                     }
                     break;
                  }
                  default:
                     break;
               }
            }
         }

         return handled;
      }

      return false;
   }

   private void fireEvent(int trigger, boolean mapLevel) {
      int state = this.statValue(1, 0, false);
      if (mapLevel) {
         if (this.mapScripts != null) {
            this.runActions(this.mapScripts[0], trigger, this.mapFlag(-1, 0, 0, false), state, this.mapTexts[0], null);
         }

         return;
      }

      this.runActions(this.game.metaTable, trigger, state, state, this.game.textTable, null);
   }
}
