package unnamed;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import app.core.GameState;
import app.core.MainCanvas;
import app.core.RangeOverlay;
import app.scene.ChatBox;
import app.scene.Listener;
import app.scene.OptionList;
import app.scene.Widget;
import app.util.ResourcePack;
import app.util.StringTable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class GameScreen implements GameState, Listener, Runnable , CommandListener
{
  MainCanvas screen;
  private TileMap map;
  private byte baseValue;

  /**
   * 显示区宽
   */
    int viewWidth;

  /**
   * 显示区高
   */
    int viewHeight;

  int cameraX;

  int cameraY;

  ChatBox messageBox;

  Graphics graphics;

  Hero[] characters;

  private byte[] heroIds;

   /**
   * 角色数量
   */
  byte heroCount;

  private byte[] flags;

  short[] points;

  byte[] battleMembers;

  boolean running;

  UnitRecord[] enemies;

  private Entity activeHero;
  private int turns;

  boolean ready;

  private Hashtable cache;
  private byte[] savedFlags;
  private int savedCount;

  byte mode;

  private int battleReward;

  /**
   * 敌人数量
   */
  private int enemyCount;

  boolean inBattle;

  byte[] partyFlags;

  private int allyCount;
  private int actionCount;
  private ReachMap pathfinder;


  private byte expBonus;

  private byte leaderX;
  private byte leaderY;
  private byte leaderRange;

  private short chapter;
  private boolean keyPending;
  private int totalSteps;
  private int stepCounter;

  private boolean suspended;
  private String userName;
  private String password;
  byte phase;

  private Form loginForm;
  private TextField userNameField;
  private TextField passwordField;
  private Command okCommand;
  private Command cancelCommand;


  static byte[] saveData = {17, 0, 0, 0, 4, 0};





  final void moveRole(byte roleId, boolean flag, byte dir, byte dist, byte moveIndex) {
    Entity entity = Entity.findById(roleId);
    Vector vector = new Vector();

    byte startX = (byte) entity.tileX;
    byte startY = (byte) entity.tileY;


    switch (dir) {
      case 0:
        // Builds one tile per step in the given direction; dir 0 is +x, 1 is -x, 2 is +y, 3 is -y.
        // Other values give an empty path. startX/startY end at the final tile.
        for (int i = 0; i < dist; i++) {
          vector.addElement(new byte[]{++startX, startY});
        }
        break;
      case 1:
        for (int i = 0; i < dist; i++) {
          vector.addElement(new byte[]{--startX, startY});
        }
        break;
      case 2:
        for (int i = 0; i < dist; i++) {
          vector.addElement(new byte[]{startX, ++startY});
        }
        break;
      case 3:
        for (int i = 0; i < dist; i++) {
          vector.addElement(new byte[]{startX, --startY});
        }
        break;
    }
    // The speed is swapped in only for this move and restored afterwards, so the caller's own
    // speed is kept.
    int index = entity.moveStep;
    entity.moveStep = moveIndex;
    moveAlongPath(null, entity, startX, startY, null, vector, flag);
    entity.moveStep = index;
  }

  /**
   * 角色根据地图做路径查找
   *
   * @param roleId    角色ID
   * @param targetX   目标位X
   * @param targetY   目标位Y
   */
  final void moveRoleByPath(byte roleId, boolean interact, byte targetX, byte targetY, byte moveSpeed) {
    Entity entity = Entity.findById(roleId);
    System.out.println("startIn: " + entity.tileX + "," + entity.tileY);
    System.out.println("moveRoleTo: " + targetX + "," + targetY);
    Vector vector = map.findPath(entity.tileX, entity.tileY, targetX, targetY);
    int index = entity.moveStep;
    entity.moveStep = moveSpeed;
    entity.stepProgress = 0;
    moveAlongPath(null, entity, targetX, targetY, null, vector, interact);
    entity.moveStep = index;
    System.out.println("now in: " + entity.tileX + "," + entity.tileY);
  }

  static void removeRole(byte b) {
    Entity.removeById(b);
  }

  final void repaint() {
    this.render(graphics);
    screen.flushGraphics();
  }

  /**
   * 提示窗口
   *
   * @param message 消息正文
   * @param title   标题
   */
  final void showDialog(String message, String title) {
    showDialogNow(message, title);
  }

  /**
   * 载入关卡的地图、脚本与双方战斗人物
   */
  final void loadLevel(short level, boolean isKey) {
    // A keyed request only records the level and sets keyPending; nothing loads until a later call
    // with isKey false. While keyPending stays true, later keyed calls load at once.
    if (isKey && !keyPending) {
      keyPending = true;
      this.chapter = level;
      return;
    }

    try {
      // A negative level rebuilds the map from level/10 and reloads widget images; a non-negative
      // level reuses the current map and only clears the entity grid and script table.
      if (level < 0) {
        drawBackground(graphics);
        releaseResources();
        sleep(50L);
        enemyCount = 0;
        cameraX = 0;
        cameraY = 0;

        String mapName = level / 10 + "";
        map = new TileMap(mapName, this);
        System.gc();
        sleep(50L);

        map.setViewSize(viewWidth, viewHeight);
        Entity.setView(this);
        Entity.initMap(map);


      } else {
        Entity.resetGrid();
        ScriptTable.clear();

        Entity.initMap(map);
        Entity.setView(this);
      }

      ResourcePack.load("ws");


      ScriptTable.load(ResourcePack.getStream("ws" + level + ".dat"), this);
      ResourcePack.clear();
      System.gc();
      sleep(50L);

      if (level < 0) {
        Widget.loadImages();
      }

      partyFlags = new byte[4];
      allyCount = heroCount;
      int index;

      for (index = 0; index < allyCount; ++index) {
        partyFlags[index] = 1;
      }

      inBattle = true;
      expBonus = 1;

      leaderX = (byte) characters[0].tileX;
      leaderY = (byte) characters[0].tileY;
      leaderRange = (byte) characters[0].range;


      ResourcePack.load("wi");
      StringTable infoTable = new StringTable(ResourcePack.getBytes("w" + level + ".s"));
      ResourcePack.clear();


      String[] parms = infoTable.getStrings("normal");
      battleReward = Integer.parseInt(parms[2]);
      enemyCount = Integer.parseInt(parms[1]);
      
      
      //累加到100%
      totalSteps = enemyCount + allyCount + 4;
      stepCounter = 0;
      (new Thread(this)).start();
      System.gc();
      sleep(200L);

      ++stepCounter;

      StringTable stringTable = Skill.openSkillFile();

      ++stepCounter;
      System.out.println("goto war,step: 6 OK");
      // Snapshot of party membership and count taken before heroes are placed.
      savedFlags = new byte[partyFlags.length];
      System.arraycopy(partyFlags, 0, savedFlags, 0, partyFlags.length);
      savedCount = allyCount;

      String[] heroData = infoTable.getStrings("r");

      for (index = 0; index < heroCount; ++index) {
        if (partyFlags[index] == 1) {
          characters[index].prepare();
          Skill.loadSkillsFor(characters[index], stringTable);
          // The "r" row holds three values per hero: x, y, direction. Hero i reads entries
          // 3i..3i+2.
          characters[index].tileX = Integer.parseInt(heroData[index * 3]);
          characters[index].tileY = Integer.parseInt(heroData[index * 3 + 1]);
          characters[index].syncPosition();
          System.out.println("添加我方战斗人物:" + characters[index].name + " id:" + characters[index].id + " " + characters[index].tileX + " " + characters[index].tileY);
          Entity.addEntity(characters[index]);
          characters[index].setDirection(Integer.parseInt(heroData[index * 3 + 2]));
          characters[index].readyState = 1;
          characters[index].actionState = 0;
          ++stepCounter;
        }
      }


      System.out.println("goto war,step: 7 OK");
      enemies = new UnitRecord[enemyCount];
      Random random = new Random();

      for (index = 0; index < enemyCount; ++index) {
        String[] enemyData = infoTable.getStrings("e" + (index + 1));

        // 在给定区域内随机取空位作为敌人初始位置
        byte[] startPos = randomFreeCell(random, Byte.parseByte(enemyData[6]), Byte.parseByte(enemyData[7]), Byte.parseByte(enemyData[8]), Byte.parseByte(enemyData[9]));

        enemies[index] = new UnitRecord(enemyData, startPos[0], startPos[1], false);
        Skill.loadSkillsFor(enemies[index], stringTable);
        Entity.addEntity(enemies[index]);
        enemies[index].prepare();
        ++stepCounter;


        System.out.println("添加敌方战斗人物：" + enemies[index].name);
      }

      System.out.println("goto war,step: 8 OK");
      System.gc();
      sleep(200L);


      ++stepCounter;
      baseValue = 0;
      centerViewOn(characters[0], 0);
      refreshMenu();
      actionCount = 0;
      pathfinder = new ReachMap((byte) map.width, (byte) map.height, map.grid, this);
      Entity.instanceCount = 0;
      ++stepCounter;
      System.out.println("goto war,step: 9 OK");


      ScriptTable.runStartup();
      ScriptTable.resetGroup(3);
    } catch (Exception e) {

        e.printStackTrace();

    }


  }


  /**
   * Keeps drawing until no entity occupies the cell, so a fully occupied area never returns. A
   * single-cell area is returned without the occupancy check.
   */
  private static byte[] randomFreeCell(Random random, byte minX, byte minY, byte maxX, byte maxY) {
    if (minX == maxX && minY == maxY) {
      return new byte[]{minX, minY};
    } else {
      byte[] cell = new byte[2];
      int xRange = maxX - minX + 1;
      int yRange = maxY - minY + 1;


      int x;
      int y;
      do {
        // abs of the remainder keeps the offset in 0..range-1; e.g. minX 2, maxX 5 gives range 4
        // and x in 2..5.
        x = Math.abs(random.nextInt() % xRange) + minX;
        y = Math.abs(random.nextInt() % yRange) + minY;
      } while (Entity.entityAt(x, y) != null);

      cell[0] = (byte) x;
      cell[1] = (byte) y;
      return cell;
    }
  }

  public final void run() {
    Random random = new Random();

    // Loading-progress thread; loops until loadLevel advances stepCounter to totalSteps, passing a
    // random start value (0..8) to tickStep every 10 ms. If an exception aborts loadLevel before
    // the count is reached, this loop never ends.
    for (int i = Math.abs(random.nextInt() % 9); stepCounter < totalSteps; sleep(10L)) {
      tickStep(i, stepCounter, totalSteps);
    }

  }

  final void shiftRole(byte playerId, byte amount) {
    // Negative amounts go to reduceStat with their magnitude; zero or positive amounts go to
    // addStat.
    if (amount < 0) {
      reduceStat(playerId, -amount);
    } else {
      addStat((int) playerId, (int) amount);
    }

  }




  final void addScore(int i) {
    this.points[0] += i;
  }

  final void setStatusText(String message) {
    map.label = message;
    if (mode == 0) {
      drawStatus(graphics);
    }

  }


  
  
  static void setRoleName(byte index, String value) {
    Entity entity;


    if ((entity = Entity.findById(index)) != null) {
      entity.name = value;
    }

  }

  final void setRoleStat(byte unkeyId, byte real, byte income) {
    Entity entity = null;
    int i = 0;

    // Party members are searched first, then all entities by id.
    while (i < heroCount) {
      if (characters[i] != null && characters[i].id == unkeyId) {
        entity = characters[i];
        break;
      }

      ++i;
    }

    if (entity == null) {
      entity = Entity.findById(unkeyId);
    }

    if (entity != null) {
      // 0 adds income to agility; any other value replaces it.
      if (real == 0) {
      /**↑
       * 加数属性
       */

        entity.agility += income;
      } else {
      /**↑
       * 赋值属性
       */
        entity.agility = (short) income;
      }
    }

  }

  final void removeFromTeam(byte roleId) {
    for (int i = 1; i < heroCount; ++i) {
      if (heroIds[i] == roleId) {
        drawBackground(graphics);

        characters[i].skills = null;
        characters[i].equips = null;

        if (cache == null) {
          cache = new Hashtable();
        }

        // The departing hero, with skills and equips dropped, is kept in cache under its id.
        cache.put(new Byte(roleId), characters[i]);

        String leaverName = characters[i].name;
        characters[i] = null;
        // -127 marks an empty id slot.
        heroIds[i] = -127;

        --heroCount;
        int next = i + 1;
        // Closes the gap by shifting later members down one slot; heroCount was already
        // decremented, so the last occupied index is the new heroCount. Slot 0 is never removed
        // since the loop starts at 1.
        for (int target = i; next <= heroCount && characters[next] != null; ++target) {

          //补洞↑
          characters[target] = characters[next];
          heroIds[target] = heroIds[next];

          characters[next] = null;
          heroIds[next] = -127;

          ++next;
        }


        drawStatus(graphics);
        askConfirm(leaverName + "离开了队伍!", (byte) 0, (byte) -1, true, true, true);
      }
    }

  }

  final void showChoiceMenu(byte flagKey, byte baseIndex, String message, String menu) {
    int itemCount = 1;
    Vector items = new Vector();
    int start = 0;

    int i;
    for (i = 0; i < menu.length(); ++i) {
      // 35 is '#', the separator between menu items; n separators give n+1 options.
      if (menu.charAt(i) == 35) {
        ++itemCount;
        items.addElement(menu.substring(start, i));
        start = i + 1;
      }
    }

    if (itemCount == 1) {
      items.addElement(menu);
    } else {
      items.addElement(menu.substring(start, menu.length()));
    }

    String[] options = new String[itemCount];
    byte[] codes = new byte[itemCount];

    for (i = 0; i < itemCount; ++i) {
      options[i] = (String) items.elementAt(i);
      // Option codes start at baseIndex+1, so the chosen code is always above baseIndex and is
      // stored in flags[flagKey].
      codes[i] = (byte) (baseIndex + 1 + i);
    }

    OptionList list = new OptionList(options, null, message, codes, screen);
    // Shows at most five rows; shorter lists get one extra row.
    if (itemCount < 5) {
      list.setVisibleRows(itemCount + 1);
    } else {
      list.setVisibleRows(5);
    }

    list.setWidth(viewWidth);
    list.setPosition(0, viewHeight - list.getHeight());
    list.setListener(this);
    list.setSoftKeys((byte) 0, (byte) -1);
    screen.showWidget(list);

    // Blocks the caller, updating entities and redrawing, until the list leaves both top and next
    // widget slots. Keys 32 and 16 confirm the choice.
    while (screen.getTopWidget() == list || screen.getNextWidget() == list) {
      int key = screen.getKeyState();
      if (key == 32 || key == 16) {
        flags[flagKey] = list.getCode();
        screen.closeTopWidget();
        System.out.println("MissionID: " + flagKey + " --> " + list.getCode());
        screen.clearKeyState();
      }

      Entity.updateAll();
      this.render(graphics);
      screen.updateWidgets();
      sleep(16L);
    }

  }

  final void setMissionResult(short score, byte id, byte baseStatus) {
    // Result is baseStatus+2 when the score reaches the threshold, else baseStatus+1.
    if (points[0] >= score) {
      flags[id] = (byte) (baseStatus + 2);
    } else {
      flags[id] = (byte) (baseStatus + 1);
    }

  }

  final void endWar() {
    this.activeHero = null;
    askConfirm("战斗结束", (byte) 0, (byte) -1, true, true, true);
    System.out.println("end war: " + this.turns);
    clearBattleState();
  }

  final void applyRoleEffect(byte roleIndex, byte effectIndex, byte operation) {
    Entity entity = null;

    int i;
    // Only party members are searched; other entities are left untouched. A null slot below
    // heroCount would throw here.
    for (i = 0; i < heroCount; ++i) {
      if (characters[i].id == roleIndex) {
        entity = characters[i];
        break;
      }
    }

    if (entity != null) {
      // Only operations 1 and -1 change status; others do nothing.
      i = operation;
      if (i == 1) {
        entity.addStatus(effectIndex);
      } else if (i == -1) {
        entity.removeStatus(effectIndex);
      }

    }
  }

  final void randomMissionResult(byte missionId, byte max) {
    Random random = new Random();

    // Uniform-ish value from 0 to max inclusive.
    int result = Math.abs(random.nextInt() % (max + 1));


    System.out.println("random: " + result);
    flags[missionId] = (byte) result;
  }

  static void swapRoleSkills(byte roleId, byte type) {
    Entity entity;
    if ((entity = Entity.findById(roleId)) != null) {
      // Type 0 restores skill slots 4..7 from the saved copy; any other type saves them first.
      // Restoring before any save leaves savedSkills unset.
      if (type == 0) {


        entity.skills[4] = entity.savedSkills[0];
        entity.skills[5] = entity.savedSkills[1];
        entity.skills[6] = entity.savedSkills[2];
        entity.skills[7] = entity.savedSkills[3];
      } else {
        entity.savedSkills = new RangeOverlay[4];
        entity.savedSkills[0] = entity.skills[4];
        entity.savedSkills[1] = entity.skills[5];
        entity.savedSkills[2] = entity.skills[6];
        entity.savedSkills[3] = entity.skills[7];
      }

      entity.stopMoving();
    }
  }

  static String[] labels = new String[]{"无", "无", "无"};


  public final void flushUntilIdle() {
    //菜单选择入口

    openMenu((byte) 21);


    // Redraws every 20 ms until no widget is open.
    for (; screen.getTopWidget() != null || screen.getNextWidget() != null; sleep(20L)) {
      render(graphics);
      screen.updateWidgets();
    }
  }

  public final void showToast(String text)
  {
    //高级提示框
    screen.showTip(text, 40L);
  }


  public final void closeScreen() {
    this.setPhase(false);
    this.screen.setState((byte) 1);
  }

  public static void addRoleExp(byte roleIndex, byte value) {
    Entity entity;

    if ((entity = Entity.findById(roleIndex)) != null) {
      entity.level += value;
      entity.initStats();
    }
  }

  public final void onShow() {
    //恢复
    if (this.suspended) {
      // Graphics is fetched again on resume rather than reusing the old object.
      this.graphics = this.screen.getCanvasGraphics();


      //音乐开关打开时恢复播放
      if ((saveData[0] & 1) != 0) {
        SoundPlayer.resume();
      }

      this.suspended = false;
    }
  }

  public final void onHide()
  {
    if (!this.suspended) {

      //暂停
      SoundPlayer.pause();
      this.suspended = true;
    }
  }

  private void showWarning(String message){
    showDialogNow(message.trim(), "温馨提示"); }

  private void showLoginForm() {
    // Waits for all widgets to close before replacing the display with the form.
    while (screen.getTopWidget() != null) {
      screen.updateWidgets();
      sleep(16L);
    }

    loginForm = new Form("输入用户名和密码");
    okCommand = new Command("确定", 4, 0);
    cancelCommand = new Command("取消", 3, 1);
    userNameField = new TextField("用户名", "", 20, 0);
    // 65536 is the TextField PASSWORD flag, which masks input.
    passwordField = new TextField("密码", "", 20, 65536);
    loginForm.append(userNameField);
    loginForm.append(passwordField);
    loginForm.addCommand(okCommand);
    loginForm.addCommand(cancelCommand);
    loginForm.setCommandListener(this);
    GameMIDlet midlet = (GameMIDlet)screen.getMidlet();
    midlet.display.setCurrent(loginForm);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == okCommand) {
      // OK with either field blank does nothing and leaves the form showing.
      if (!passwordField.getString().trim().equals("") && !userNameField.getString().trim().equals("")) {
        userName = userNameField.getString().trim();
        password = passwordField.getString().trim();
        // Phase 2 follows accepted credentials; cancel sets phase 4. Both paths return to the
        // canvas and release the form objects.
        phase = 2;
        GameMIDlet midlet = (GameMIDlet)screen.getMidlet();
        midlet.display.setCurrent(screen);
        loginForm = null;
        okCommand = null;
        cancelCommand = null;
        userNameField = null;
        passwordField = null;
      }
    } else if (command == cancelCommand) {
      GameMIDlet midlet = (GameMIDlet)screen.getMidlet();
      midlet.display.setCurrent(screen);
      loginForm = null;
      okCommand = null;
      cancelCommand = null;
      userNameField = null;
      passwordField = null;
      phase = 4;
    }
  }
}
