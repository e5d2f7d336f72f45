package unnamed;

import app.core.Display2;
import app.core.GameState;
import app.scene.ChatBox;
import app.scene.Listener;
import app.scene.OptionList;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameScreen implements GameState, Listener, Runnable, CommandListener {
   Display2 display;
   private GameMIDlet midlet;
   private TileMap map;
   int viewWidth;
   int viewHeight;
   int cameraX;
   int cameraY;
   ChatBox messageBox;
   private OptionList mainMenu;
   private OptionList backCommand;
   private OptionList helpCommand;
   private OptionList exitCommand;
   private byte[] buffer;
   private OptionList optionMenu;
   ItemListScreen choiceMenu;
   private CharacterDetailScreen battleMenu;
   UpgradePanel resources;
   Graphics graphics;
   Sprite[] characters;
   byte heroCount;
   short[] itemCounts;
   byte[] buffer2;
   static String[] labels = new String[]{"\u65e0", "\u65e0", "\u65e0"};
   static byte[] defaultRoleData = new byte[]{17, 0, 0, 0, 4, 0};
   boolean dirty;
   private Entity activeHero;
   private boolean autoTurn;
   boolean busy2;
   byte mode;
   UnitRecord[] enemies;
   private int enemyCount;
   boolean inBattle;
   byte[] battleMembers;
   private int allyCount;
   private int actionCount;
   private ReachMap pathfinder;
   private byte cursorX;
   private byte cursorY;
   private byte cursorLevel;
   private short chapter;
   private boolean keyPending;
   static String encodedKey = "0A08";
   byte phase;
   boolean busy;

   private static boolean noneDead(Entity[] units) {
      for (int i = 0; i < units.length; i++) {
         // Any unit in state 6 makes this false. Null slots are ignored.
         if (units[i] != null && units[i].state == 6) {
            return false;
         }
      }

      return true;
   }

   // Regenerates a share of hp and mp, capped at their maximums.
   private static void stepTowardTarget(Entity unit) {
      int stepX;
      int stepY;
      if (unit instanceof UnitRecord) {
         // Computer-controlled units recover one eighth of their maximum each call. For maxHp 80
         // that is 80 >> 3 = 10. Other units always get a flat 5.
         stepX = unit.maxHp >> 3;
         stepY = unit.maxMp >> 3;
      } else {
         stepX = 5;
         stepY = 5;
      }

      if (unit.hp < unit.maxHp) {
         unit.hp += stepX;
         if (unit.hp > unit.maxHp) {
            unit.hp = unit.maxHp;
         }
      }

      if (unit.mp < unit.maxMp) {
         unit.mp += stepY;
         if (unit.mp > unit.maxMp) {
            unit.mp = unit.maxMp;
         }
      }

   }

   private static int directionFrom(int fromX, int fromY, int toX, int toY) {
      // The axis with the larger distance decides the result, and a tie goes to the vertical axis.
      // 0 or 1 means the target lies toward larger or smaller x; 2 or 3 means toward larger or
      // smaller y.
      if (Math.abs(toX - fromX) > Math.abs(toY - fromY)) {
         return fromX > toX ? 1 : 0;
      } else {
         return fromY > toY ? 3 : 2;
      }
   }

   /**
    * This mirrors directionFrom: for the same points it returns the opposite code on the same
    * axis.
    */
   private static int oppositeDirection(int fromX, int fromY, int toX, int toY) {
      if (Math.abs(toX - fromX) > Math.abs(toY - fromY)) {
         return fromX > toX ? 0 : 1;
      } else {
         return fromY > toY ? 2 : 3;
      }
   }

   // Returns {score, direction, skill slot, target x, target y} for the best skill usable from (x, y), or null.
   private byte[] findBestAttack(UnitRecord unit, byte x, byte y) {
      byte[] best = null;
      int bestScore = 0;
      int bestKind = -1;
      byte bestX = -1;
      byte bestY = -1;
      int bestSkill = 0;
      // Grid is indexed [row][column], that is [y][x]. Only a free cell can be a standing spot; an
      // occupied one yields null at once.
      if (Entity.grid[y][x] == null) {
         // Skill ids are read up to the first 0, which ends the list.
         for (int i = 0; i < unit.statusEffects.length && unit.statusEffects[i] != 0; i++) {
            Skill skill = Skill.getSkill(unit.statusEffects[i]);
            if (skill.kind == 0) {
               int score;
               // Only a strictly higher count replaces the best. On ties the earlier probe wins,
               // in the order 3, 2, 1, 0, and earlier skills beat later ones.
               if ((score = skill.countTargets(x, y, (byte)3)) > bestScore) {
                  bestSkill = i;
                  bestScore = score;
                  bestKind = 3;
               }

               if ((score = skill.countTargets(x, y, (byte)2)) > bestScore) {
                  bestSkill = i;
                  bestScore = score;
                  bestKind = 2;
               }

               if ((score = skill.countTargets(x, y, (byte)1)) > bestScore) {
                  bestSkill = i;
                  bestScore = score;
                  bestKind = 1;
               }

               if ((score = skill.countTargets(x, y, (byte)0)) > bestScore) {
                  bestSkill = i;
                  bestScore = score;
                  bestKind = 0;
               }
            } else if (skill.kind == 1) {
               int scratch = 0;
               byte range = skill.healRange;
               byte targetY = y;
               byte targetX = x;
               GameScreen self = this;
               byte[][] reachGrid = new byte[map.height][self.map.width];
               int side;
               int squared;
               // The buffer holds twice the upper half of a (2*range-1) square of cells. For range
               // 3: side 5, squared 25, (25 >> 1) + 1 = 13, shifted left once gives 26 slots.
               byte[][] cells = new byte[((squared = (side = (range << 1) - 1) * side) >> 1) + 1 << 1][2];

               for (int i2 = 0; i2 < cells.length; i2++) {
                  // -1 in column 0 marks a slot that floodFill did not fill; the scan below skips
                  // such slots.
                  cells[i2][0] = -1;
               }

               // Reach must be recomputed in mode 2 before the fill, because pathfinder state is
               // shared with the movement fill.
               self.pathfinder.computeReach(2);
               self.pathfinder.floodFill(reachGrid, targetX, targetY, range, 4, 0, cells);
               byte[][] found = cells;
               int length = cells.length;

               for (int i2 = 0; i2 < length; i2++) {
                  int score2;
                  if (found[i2][0] != -1 && (score2 = skill.countTargets(found[i2][0], found[i2][1], (byte)0)) > bestScore) {
                     bestSkill = i;
                     bestScore = score2;
                     bestX = found[i2][0];
                     bestY = found[i2][1];
                  }
               }
            }
         }

         if (bestScore > 0) {
            // Each field is narrowed to a byte, so a score above 127 wraps. bestKind stays -1 for
            // kind-1 skills, and the caller reads -1 as "face the target cell".
            best = new byte[]{(byte)bestScore, (byte)bestKind, (byte)bestSkill, (byte)bestX, (byte)bestY};
         }

         return best;
      } else {
         return null;
      }
   }

   private void moveAlongPath(byte[][] paths, Entity unit, byte targetX, byte targetY, ReachMap reach, Vector path, boolean refreshEachStep) {
      if (path == null && reach != null) {
         path = reach.findPath(paths, (byte)unit.tileX, (byte)unit.tileY, targetX, targetY);
      }

      int size = path.size();
      int firstStep = 0;

      for (int stepIndex = 0; stepIndex < size; stepIndex++) {
         byte[] step;
         // The path includes the start tile. Entries equal to the unit's current tile are skipped.
         if ((step = (byte[])path.elementAt(stepIndex))[0] != unit.tileX || step[1] != unit.tileY) {
            if (unit.useSpecialFrames) {
               if (firstStep == 0) {
                  unit.guard();

                  while (true) {
                     Entity.updateAll();
                     this.render(this.graphics);
                     // The animation is played up to its last frame. The final frame is rendered
                     // but left unflushed; a later flush shows it.
                     if (unit.sprite.frameIndex >= unit.sprite.frameCount - 1) {
                        break;
                     }

                     this.display.flushGraphics();
                     this.sleep(16L);
                  }

                  firstStep = 1;
               } else {
                  unit.state = 1;
               }

               unit.faceDirection(stepDirection((byte)unit.tileX, (byte)unit.tileY, step[0], step[1]));
            } else {
               unit.walk(stepDirection((byte)unit.tileX, (byte)unit.tileY, step[0], step[1]));
            }

            // Each step blocks here until the unit's state returns to 0, meaning that step has
            // finished.
            while (unit.state != 0) {
               this.sleep(16L);
               if (refreshEachStep) {
                  unit.autoMove();
               }

               Entity.updateAll();
               this.render(this.graphics);
               this.display.flushGraphics();
            }
         }
      }

      if (unit.useSpecialFrames) {
         unit.dodge();

         while (true) {
            unit.tickFrame();
            Entity.updateAll();
            this.render(this.graphics);
            if (unit.sprite.frameIndex >= unit.sprite.frameCount - 1) {
               break;
            }

            this.display.flushGraphics();
            this.sleep(16L);
         }

         // The state is forced to 0 so that the next turn sees the unit as idle.
         unit.state = 0;
         unit.idle();
      } else {
         unit.state = 0;
         unit.stopMoving();
      }

      this.sleep(16L);
   }

   /**
    * Steps are expected to change one coordinate only. Any step that changes both coordinates
    * returns 3.
    */
   private static int stepDirection(int fromX, int fromY, int toX, int toY) {
      if (fromX == toX) {
         return fromY > toY ? 3 : 2;
      } else {
         return fromY == toY ? (fromX > toX ? 1 : 0) : 3;
      }
   }

   private void cancelSelection() {
      // This restores the tile and facing that were saved as cursorX, cursorY and cursorLevel when
      // the unit was selected.
      Entity.moveEntity(this.activeHero, this.cursorX, this.cursorY);
      this.activeHero.placeSprite();
      this.activeHero.setDirection(this.cursorLevel);
      this.activeHero.state = 0;
      this.activeHero.setZoneGrid((byte[][])null);
      this.map.flags = null;
      // With no option menu open, cancelling ends the unit's turn; otherwise the menu is shown
      // again.
      if (this.optionMenu == null) {
         this.centerViewOn(this.activeHero, 6);
         this.finishUnitTurn((Sprite)this.activeHero);
      } else {
         this.centerViewOn(this.activeHero, 6);
         this.display.show(this.optionMenu);
      }

   }

   private void deselectUnit() {
      // State 3 marks the unit as having acted, so it is excluded from the next turn pick.
      this.activeHero.state = 3;
      this.activeHero.setZoneGrid((byte[][])null);
      this.map.flags = null;
      this.activeHero.setShowInfo(false);
      this.activeHero.visible = true;
      this.activeHero = null;

      // Each stacked screen is popped in turn, with a repaint and a short sleep between pops,
      // until nothing is shown.
      for (this.display.clear(); this.display.current() != null; this.sleep(16L)) {
         this.render(this.graphics);
         this.display.pop();
      }

   }

   public final void handleKeyInput(int keyCode) {
      if (this.inBattle) {
         if (!ScriptTable.runCurrent() && this.activeHero == null) {
            GameScreen self = this;
            Entity picked;
            // The fastest unit that has not acted yet takes the next turn.
            if (this.allyCount != 0 && this.enemyCount != 0) {
               self.resetTargets();
               Entity best = null;

               int i;
               for (i = 0; i < self.battleMembers.length; i++) {
                  // Units in state 3 have already acted. Only a strictly higher agility replaces
                  // the pick, so allies, scanned first, win ties against enemies.
                  if (self.battleMembers[i] == 1 && self.characters[i].state != 3 && (best == null || best.agility < self.characters[i].agility)) {
                     best = self.characters[i];
                  }
               }

               for (i = 0; i < self.enemies.length; i++) {
                  if (self.enemies[i] != null && self.enemies[i].state != 3 && (best == null || best.agility < self.enemies[i].agility)) {
                     best = self.enemies[i];
                  }
               }

               if (best == null) {
                  System.out.println("r=null");
               }

               picked = best;
            } else {
               picked = null;
            }

            this.activeHero = picked;
            if (this.activeHero != null) {
               this.centerViewOn(this.activeHero, 8);
               // Hiding the active unit makes render draw it after the rest of its row.
               this.activeHero.visible = false;
               ++this.actionCount;
               if (this.activeHero instanceof UnitRecord) {
                  // Computer-controlled unit: attack when it has enough hp and mp, otherwise move away and recover.
                  ((UnitRecord)this.activeHero).setShowInfo(true);
                  int i = 0;

                  int unusedA;
                  int bestDist;
                  byte bestCell;
                  int j;
                  byte hx;
                  byte hy;
                  int dist;
                  byte c;
                  byte[] candidate;
                  render(self.graphics);
                  self.display.flushGraphics();
                  self.sleep(16L);
                  int moveRange;
                  // Movement is a tenth of agility, capped at 7 tiles. For agility 85: 85 / 10 =
                  // 8, which is then capped to 7.
                  if ((moveRange = self.activeHero.agility / 10) > 7) {
                     moveRange = 7;
                  }

                  System.out.println(new StringBuffer().append("id ").append(self.activeHero.entityId).append(" mov:").append(moveRange).toString());
                  byte[][] bs = new byte[self.map.height][self.map.width];
                  // The shift binds after the multiply, so this is (moveRange * moveRange) * 4
                  // slots. For moveRange 3 that is 9 << 2 = 36 cells.
                  byte[][] cells = new byte[moveRange * moveRange << 2][2];
                  self.pathfinder.computeReach(1);
                  int reachCount = self.pathfinder.floodFill(bs, (byte)self.activeHero.tileX, (byte)self.activeHero.tileY, moveRange, 4, 0, cells);
                  self.map.flags = bs;
                  self.activeHero.setZoneGrid(bs);
                  render(self.graphics);
                  self.display.flushGraphics();
                  self.sleep(1000L);

                  boolean attacked = false;
                  byte[] bestAttack = null;
                  byte maxRange = 0;

                  int bestIndex;
                  for (i = 0; i < self.activeHero.statusEffects.length && self.activeHero.statusEffects[i] != 0; i++) {
                     Skill skill;
                     if ((skill = Skill.getSkill(self.activeHero.statusEffects[i])).spCost > maxRange) {
                        maxRange = skill.spCost;
                     }
                  }

                  // The unit attacks only with at least 10 hp and enough mp for its costliest
                  // skill. Otherwise it retreats and regenerates.
                  if (self.activeHero.hp >= 10 && self.activeHero.mp >= maxRange) {
                     bestIndex = 0;

                     for (i = 0; i < reachCount; i++) {
                        candidate = self.findBestAttack((UnitRecord)self.activeHero, cells[i][0], cells[i][1]);
                        // The first candidate is taken even when it is null, so that the first
                        // non-null one replaces it. After that, only a strictly higher score
                        // replaces the best, and bestIndex follows the accepted candidate.
                        if (bestAttack == null || candidate != null && bestAttack[0] < candidate[0]) {
                           bestAttack = candidate;
                           bestIndex = i;
                        }
                     }

                     if (bestAttack != null) {
                        self.moveAlongPath(bs, self.activeHero, cells[bestIndex][0], cells[bestIndex][1], self.pathfinder, null, true);
                        attacked = true;
                     }

                     System.out.println("step 1");
                     if (!attacked && self.activeHero.active) {
                        unusedA = 0;
                        // Only free cells whose squared distance to some ally is below 98 are
                        // considered. The cell closest to any ally is chosen.
                        bestDist = 98;
                        bestCell = -1;

                        for (c = 0; c < reachCount; c++) {
                           if (Entity.entityAt(cells[c][0], cells[c][1]) == null) {
                              for (j = 0; j < self.heroCount; j++) {
                                 if (self.battleMembers[j] == 1) {
                                    hx = (byte)self.characters[j].tileX;
                                    hy = (byte)self.characters[j].tileY;
                                    dist = (hx - cells[c][0]) * (hx - cells[c][0]) + (hy - cells[c][1]) * (hy - cells[c][1]);
                                    if (bestDist > dist) {
                                       bestDist = dist;
                                       bestCell = c;
                                    }
                                 }
                              }
                           }
                        }

                        if (bestCell != -1) {
                           self.moveAlongPath(bs, self.activeHero, cells[bestCell][0], cells[bestCell][1], self.pathfinder, null, true);
                        }
                     }

                     self.map.flags = null;
                     self.activeHero.setZoneGrid((byte[][])null);
                     if (attacked) {
                        System.out.println(new StringBuffer().append(self.activeHero.name).append(" can attack!").toString());
                        // A kind value of -1 means an area skill with a chosen target cell. The
                        // unit is turned to face that cell.
                        if ((bestIndex = bestAttack[1]) == -1) {
                           bestIndex = directionFrom(self.activeHero.tileX, self.activeHero.tileY, bestAttack[3], bestAttack[4]);
                        }

                        self.activeHero.setDirection(bestIndex);
                        // The skill slot indexes statusEffects, and the target coordinates come
                        // from the chosen attack.
                        self.performAction(self.activeHero.statusEffects[bestAttack[2]], bestAttack[3], bestAttack[4]);
                     }
                  } else {
                     bestIndex = 0;
                     // When retreating, the unit picks the free cell with the largest squared
                     // distance to any single ally. Cells within distance 2 of every ally are
                     // never chosen, and in that case the unit stays put.
                     bestDist = 2;
                     bestCell = -1;

                     for (c = 0; c < reachCount; c++) {
                        if (Entity.entityAt(cells[c][0], cells[c][1]) == null) {
                           for (j = 0; j < self.heroCount; j++) {
                              if (self.battleMembers[j] == 1) {
                                 hx = (byte)self.characters[j].tileX;
                                 hy = (byte)self.characters[j].tileY;
                                 dist = (hx - cells[c][0]) * (hx - cells[c][0]) + (hy - cells[c][1]) * (hy - cells[c][1]);
                                 if (bestDist < dist) {
                                    bestDist = dist;
                                    bestCell = c;
                                 }
                              }
                           }
                        }
                     }

                     if (bestCell != -1) {
                        self.moveAlongPath(bs, self.activeHero, cells[bestCell][0], cells[bestCell][1], self.pathfinder, null, true);
                     }

                     // The unit recovers only on a retreat turn, never on an attack turn.
                     stepTowardTarget(self.activeHero);
                  }
               } else {
                  ((Sprite)this.activeHero).setShowInfo(true);
                  this.finishUnitTurn((Sprite)this.activeHero);
               }
            }
         } else if (this.activeHero != null) {
            if (this.activeHero instanceof UnitRecord) {
               // A computer-controlled unit finishes on the next key press after its moves.
               this.activeHero.state = 3;
               this.activeHero.setShowInfo(false);
               this.activeHero.visible = true;
               this.activeHero = null;
            } else if (keyCode != 32 && keyCode != 16) {
               if (keyCode == 64) {
                  this.cancelSelection();
               } else {
                  ((Sprite)this.activeHero).canStep(keyCode);
               }
            } else {
               Entity target;
               // Confirming only takes effect when the unit is alone in its cell. Stacked
               // occupants block ending the move there.
               if ((target = Entity.entityAt(this.activeHero.tileX, this.activeHero.tileY)).nextInCell == null) {
                  this.activeHero.state = 2;
                  this.finishUnitTurn((Sprite)this.activeHero);
               }
            }
         }

         Entity.updateAll();
         this.render(this.graphics);
      } else if (this.keyPending) {
         // This reloads the current chapter on the first key after it was flagged pending.
         this.loadLevel(this.chapter, true);
         this.keyPending = false;
      } else {
         if (keyCode == 32) {
            this.display.show(this.mainMenu);
         } else if (keyCode == 48) {
            this.openMenu((byte)49);
         } else if (keyCode == 48) {
            this.openMenu((byte)49);
         } else {
            this.characters[0].canStep(keyCode);
         }

         Entity.updateAll();
         ScriptTable.runCurrent();
         this.render(this.graphics);
      }
   }

   private void render(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
      TileMap tileMap;
      TileMap tileMapAlias;
      Entity pendingEntity;
      int row;
      int endRow;
      int endCol;
      int rowEnd;
      int pixelY;
      int rowY;
      int col;
      int rowScratch1;
      int rowScratch2;
      int rowScratch3;
      int rowScratch4;
      int colX;
      int tileIndex;
      if (this.mode == 0) {
         tileMap = this.map;
         graphics = graphics;
         tileMapAlias = tileMap;
         // Two extra rows are included so tiles taller than 16 px, which are drawn up from a row's
         // bottom edge, still show when their base lies below the view.
         endRow = (endRow = tileMap.tileY + tileMap.viewTilesY + 2) > tileMapAlias.height ? tileMapAlias.height : endRow;
         endCol = (endCol = tileMapAlias.tileX + tileMapAlias.viewTilesX) > tileMapAlias.width ? tileMapAlias.width : endCol;
         rowScratch1 = rowScratch2 = rowScratch3 = rowScratch4 = 0;
         // Entities use one row more than tiles, clamped to the map height.
         rowEnd = (rowEnd = endRow + 1) > tileMapAlias.height ? tileMapAlias.height : rowEnd;
         pixelY = tileMapAlias.offsetY + 16;
         row = tileMap.tileY;
         rowY = tileMapAlias.offsetY;
         pendingEntity = null;
         Entity fullTile = null;
         if (this.autoTurn) {
            if (tileMapAlias.ready) {
               while (row < rowEnd) {
                  if (row >= 0) {
                     col = tileMapAlias.tileX;
                     colX = tileMapAlias.offsetX;

                     while (col < endCol) {
                        // The low 7 bits hold the tile index, and 127 means no tile in the cell.
                        if (row < endRow && col >= 0 && (tileIndex = tileMapAlias.grid[row][col] & 127) != 127) {
                           if (tileMapAlias.tileImages[tileIndex].getHeight() > 16) {
                              // Anchor 36 is BOTTOM|LEFT, aligned to the row's lower edge at
                              // pixelY. Anchor 20 is TOP|LEFT, aligned at rowY.
                              graphics.drawImage(tileMapAlias.tileImages[tileIndex], colX, pixelY, 36);
                           } else {
                              graphics.drawImage(tileMapAlias.tileImages[tileIndex], colX, rowY, 20);
                           }
                        }

                        ++col;
                        colX += 16;
                     }
                  }

                  ++row;
                  rowY += 16;
                  pixelY += 16;
               }
            } else if (tileMapAlias.pendingAction == 2) {
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, tileMapAlias.host.width, tileMapAlias.host.height);
            }

            for (row = tileMapAlias.tileY; row < rowEnd; row++) {
               if (row >= 0) {
                  for (col = tileMapAlias.tileX; col < endCol; col++) {
                     Entity entity;
                     if (col >= 0 && (entity = Entity.entityAt(col, row)) != null) {
                        if (entity.visible) {
                           entity.draw(graphics);
                           // The clip is reset after every draw so that a clip left by one entity
                           // does not cut off the next.
                           graphics.setClip(0, 0, tileMapAlias.pixelWidth, tileMapAlias.pixelHeight);
                        } else {
                           pendingEntity = entity;
                        }
                     }
                  }

                  // The selected (hidden) unit is drawn last so it stays on top of its row.
                  if (pendingEntity != null) {
                     // The hidden entity is drawn after every other entity in its row, so it
                     // appears over them.
                     pendingEntity.draw(graphics);
                     pendingEntity = null;
                     graphics.setClip(0, 0, tileMapAlias.pixelWidth, tileMapAlias.pixelHeight);
                  }
               }
            }
         } else {
            // When no reach grid is set, the cell outlines are skipped. Tiles and entities are
            // drawn interleaved row by row so that lower rows overlap upper ones.
            if (tileMapAlias.flags == null) {
               while (row < rowEnd) {
                  if (row >= 0) {
                     if (tileMapAlias.ready) {
                        col = tileMapAlias.tileX;
                        colX = tileMapAlias.offsetX;

                        while (col < endCol) {
                           if (row < endRow && col >= 0 && (tileIndex = tileMapAlias.grid[row][col] & 127) != 127) {
                              if (tileMapAlias.tileImages[tileIndex].getHeight() > 16) {
                                 graphics.drawImage(tileMapAlias.tileImages[tileIndex], colX, pixelY, 36);
                              } else {
                                 graphics.drawImage(tileMapAlias.tileImages[tileIndex], colX, rowY, 20);
                              }
                           }

                           ++col;
                           colX += 16;
                        }
                     } else if (tileMapAlias.pendingAction == 2) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, tileMapAlias.host.width, tileMapAlias.host.height);
                     }

                     for (col = tileMapAlias.tileX; col < endCol; col++) {
                        Entity entity;
                        if (col >= 0 && (entity = Entity.entityAt(col, row)) != null) {
                           if (entity.visible) {
                              entity.draw(graphics);
                              graphics.setClip(0, 0, tileMapAlias.pixelWidth, tileMapAlias.pixelHeight);
                           } else {
                              pendingEntity = entity;
                           }
                        }
                     }

                     if (pendingEntity != null) {
                        pendingEntity.draw(graphics);
                        pendingEntity = null;
                        graphics.setClip(0, 0, tileMapAlias.pixelWidth, tileMapAlias.pixelHeight);
                     }
                  }

                  ++row;
                  rowY += 16;
                  pixelY += 16;
               }
            } else {
               while (row < rowEnd) {
                  if (row >= 0) {
                     if (tileMapAlias.ready) {
                        col = tileMapAlias.tileX;
                        colX = tileMapAlias.offsetX;

                        while (col < endCol) {
                           if (row < endRow && col >= 0 && (tileIndex = tileMapAlias.grid[row][col] & 127) != 127) {
                              if (tileMapAlias.tileImages[tileIndex].getHeight() > 16) {
                                 graphics.drawImage(tileMapAlias.tileImages[tileIndex], colX, pixelY, 36);
                              } else {
                                 graphics.drawImage(tileMapAlias.tileImages[tileIndex], colX, rowY, 20);
                              }
                           }

                           // Outline the cells the active unit can reach.
                           if (tileMapAlias.flags[row][col] > 0) {
                              // Cells with a positive flag value are outlined in white, one pixel
                              // inside the tile.
                              TileMap.drawGridLines(colX + 1, rowY + 1, 15, 14, 16777215, graphics);
                           }

                           ++col;
                           colX += 16;
                        }
                     } else if (tileMapAlias.pendingAction == 2) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, tileMapAlias.host.width, tileMapAlias.host.height);
                     }

                     for (col = tileMapAlias.tileX; col < endCol; col++) {
                        Entity entity;
                        if ((entity = Entity.entityAt(col, row)) != null) {
                           if (entity.visible) {
                              entity.draw(graphics);
                              graphics.setClip(0, 0, tileMapAlias.pixelWidth, tileMapAlias.pixelHeight);
                           } else {
                              pendingEntity = entity;
                           }
                        }
                     }

                     if (pendingEntity != null) {
                        pendingEntity.draw(graphics);
                        pendingEntity = null;
                        graphics.setClip(0, 0, tileMapAlias.pixelWidth, tileMapAlias.pixelHeight);
                     }
                  }

                  ++row;
                  rowY += 16;
                  pixelY += 16;
               }
            }
         }

         this.map.updateAnimation();
         graphics.setColor(0);
      } else if (this.mode == 1 && this.choiceMenu == null && this.battleMenu == null && this.resources == null) {
         // Mode 1 falls back to map drawing once all of its overlay screens are closed.
         this.mode = 0;
      } else if (this.mode == 1) {
         Entity.updateAll();
      }

      if (this.dirty) {
         graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
         this.messageBox.paint(graphics);
         // The message box keeps being repainted each frame while it still holds messages.
         this.dirty = this.messageBox.hasMessages();
      }

   }

}
