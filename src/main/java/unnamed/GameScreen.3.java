package unnamed;
import app.Display2;
import app.GameState;
import app.RangeOverlay;
import app.scene.Listener;
import app.scene.OptionList;
import app.scene.PagedTextBox;
import app.scene.ChatBox;
import app.scene.Widget;
import app.util.StringTable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements GameState, Listener,
        Runnable, CommandListener {
    Display2 display;
    private TileMap map;
    int viewWidth, viewHeight;
    int cameraX, cameraY;
    ChatBox messageBox;
    private OptionList mainMenu;
    private OptionList backCommand;
    private OptionList exitDialog;
    private OptionList confirmMenu;
    private OptionList helpCommand;
    private OptionList equipSelect;
    private OptionList exitCommand;
    private OptionList charMenu;
    private OptionList roleMenu;
    private OptionList dialogMenu;
    ItemListScreen choiceMenu;
    private CharacterDetailScreen battleMenu;
    UpgradePanel resources;
    Graphics graphics;
    Sprite[] characters;
    short[] itemCounts;
    byte[] buffer2;
    static String[] labels = new String[]{
            "无",
            "无",
            "无"};
    static byte[] defaultRoleData = {17, 0, 0, 0, 4, 0};
    private boolean exiting;
    private Entity activeHero;
    private Image background;
    boolean busy2;
    private Hashtable cache;
    byte mode;
    boolean inBattle;
    byte[] battleMembers;
    private ReachMap pathfinder;
    private String liveKey;
    private String userName;
    private String password;
    static String encodedKey = "0A08";
    private boolean soundOn;
    private OptionList soundDialog;
    private OptionList startDialog;
    private OptionList websiteDialog;
    byte phase;
    boolean busy;

    public final void onConfirm(Widget comp) {
        if (comp == mainMenu) {
            openMenu(mainMenu.getCode());
        }
        if (comp == backCommand) {
            openMenu(backCommand.getCode());
        } else if (comp == exitDialog) {
            openMenu(exitDialog.getCode());
            exitDialog = null;
        } else if (comp == confirmMenu) {
            openMenu(confirmMenu.getCode());
        } else if (comp == exitCommand) {
            if (exitCommand.getCode() == 19) {
                if (isSoundOn()) {
                    GameScreen.setSound((byte) 0);
                    exitCommand.getString("声音已关", exitCommand.getSelected());
                } else {
                    GameScreen.setSound((byte) 1);
                    exitCommand.getString("声音已开", exitCommand.getSelected());
                }

                refreshMenu();
            } else if (exitCommand.getCode() == 20) {
                if (isFastSpeed()) {
                    GameScreen.setSpeed((byte) 4);
                    exitCommand.getString("移动速度-慢", exitCommand.getSelected());
                } else {
                    GameScreen.setSpeed((byte) 8);
                    exitCommand.getString("移动速度-快", exitCommand.getSelected());
                }

                refreshMenu();
            } else if (askConfirm("数据将丢失，你确定要退出游戏吗？",
                    (byte) 0, (byte) 1, true, true, true) == 0) {
                exitCommand = null;
                display.back();
                renderFrame(graphics);
                closeScreen();
            }
        } else if (comp == helpCommand) {
            byte headIdx;
            if ((headIdx = helpCommand.getCode()) != -127) {
                byte i = (byte) helpCommand.getSelected();
                stepTowardTarget(characters[i]);
            }
        } else if (comp == equipSelect) {
            Entity ent;
            if ((ent = characters[equipSelect.getSelected()]) != null) {
                byte[] types = new byte[]{40};
                OptionList menu;
                (menu = new OptionList(namesOf(types), null, null, types, display)).resetScroll();
                menu.setListener(this);
                menu.setSoftKeys((byte) 0, (byte) 1);
                resources = new UpgradePanel(menu, this, display);
                resources.setListener(this);
                Sprite player = (Sprite) ent;
                String[] typeNames = new String[player.statusEffects.length];
                String[] lore = new String[player.statusEffects.length];
                String[] caps = new String[player.statusEffects.length];
                StringTable table = Skill.openSkillFile();

                byte[] se = player.statusEffects;
                for (int i = 0; i < se.length; ++i) {
                    if (se[i] != (byte) 0) {
                        Skill.loadSkill(se[i], table);
                    }
                }

                for (int i = 0; i < typeNames.length; ++i) {
                    if (player.statusEffects[i] != (byte) 0) {
                        Skill skill = Skill.getSkill(player.statusEffects[i]);
                        typeNames[i] = (new StringBuffer()).append(i + 1).append(". ").append(skill.name).toString();
                        lore[i] = skill.describe();
                        if (skill.levelCap > 0) {
                            caps[i] = (new StringBuffer()).append(skill.levelCap).append("").toString();
                        } else {
                            caps[i] = "-";
                        }
                    } else {
                        typeNames[i] = (new StringBuffer()).append(i + 1).append(". -").toString();
                        lore[i] = "无";
                        caps[i] = "-";
                    }
                }

                resources.names = typeNames;
                resources.types = se;
                resources.details = lore;
                resources.values = caps;
                resources.selectedIndex = 0;
                if (typeNames.length > 0) {
                    resources.loadDetails(resources.selectedIndex);
                }
                resources.player = player;
                resources.setSoftKeys((byte) 0, (byte) 1);
                resources.title = ent.name;
                display.show(resources);
            }
        }

        if (comp == roleMenu) {
            openMenu(roleMenu.getCode());
        } else if (comp == dialogMenu) {
            if (dialogMenu.getCode() != 0) {
                performAction(dialogMenu.getCode(), (byte) 0, (byte) 0);
            }
        } else if (comp == charMenu) {
            showItemMenu(charMenu.getCode());
        } else if (comp == choiceMenu) {
            ItemListScreen list;
            if ((list = choiceMenu).popup != null && list.itemNames.length > 0) {
                if (!list.popup.selected) {
                    list.popup.select(true, list.canvas);
                } else {
                    switch (list.popup.getCode()) {
                        case 10: // strengthen
                            list.confirmPopup();
                            ItemDef itemDef;
                            if ((itemDef = ItemDef.findItem(list.itemTypes[list.selectedIndex])).rarity != (byte) -1) {
                                if (list.game.itemCounts[40] >= itemDef.upgradeCost) {
                                    if (list.game.askConfirm((new StringBuffer()).append("强化\"").append(itemDef.name).append("\"需要消耗龙心石").append(itemDef.upgradeCost).append("个，你确定要这样做吗？").toString(), (byte) 0, (byte) 1, false, false, true) == 0) {
                                        list.game.itemCounts[40] -= itemDef.upgradeCost;
                                        list.game.reduceStat(itemDef.id, 1);
                                        if (list.game.itemCounts[itemDef.id] <= 0) {
                                            list.removeItem(list.selectedIndex);
                                        }

                                        list.game.addStat(itemDef.rarity, 1);

                                        String tmp = itemDef.name;
                                        itemDef = ItemDef.findItem(itemDef.rarity);
                                        list.addItem(itemDef.name, itemDef.id, (short) 0);
                                        list.game.askConfirm((new StringBuffer()).append("强化\"").append(tmp).append("\"，获得了\"")
                                                .append(itemDef.name).append("\"!").toString(), (byte) 0, (byte) -1, false, false, true);
                                    }
                                } else {
                                    list.game.showPrompt(5, (new StringBuffer()).append("对不起，强化\"").append(itemDef.name).append("\"需要消耗")
                                            .append(itemDef.upgradeCost)
                                            .append("个龙心石,")
                                            .append("你目前拥有").append(list.game.itemCounts[40])
                                            .append("个，还需").append(itemDef.upgradeCost - list.game.itemCounts[40])
                                            .append("个！你可以在商城花0元购买100个龙心石！").toString(), (byte) 0, (byte) -1, true, true, true);

                                    if (list.game.askYesNo("你要花0元购买100个龙心石吗？", (byte) 0)) {
                                        list.game.addStat(40, 100);
                                    }
                                    list.game.choiceMenu = null;
                                }
                            } else {
                                list.game.askConfirm((new StringBuffer()).append("\"").append(itemDef.name).append("\"已经不能再强化了！").toString(), (byte) 0, (byte) -1, false, false, true);
                            }
                            break;
                        case 5:
                            list.confirmPopup();
                            list.game.openCategory(list.getSelectedType());
                            if (list.game.busy2) {
                                list.title = "商城";
                            } else {
                                list.title = (new StringBuffer()).append("金钱:").append(list.game.itemCounts[0]).toString();
                            }

                            list.showItemDetail(list.selectedIndex);
                            break;
                        case 7: // discard
                            list.confirmPopup();
                            if (list.game.askConfirm((new StringBuffer()).append("你确定要丢弃\"").append(list.itemNames[list.selectedIndex]).append("\"吗？").toString(), (byte) 0, (byte) 1, false, false, true) == 0) {
                                list.game.reduceStat(list.itemTypes[list.selectedIndex], 0);
                                list.removeItem(list.selectedIndex);
                            }
                            break;
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                            list.game.useItem((byte) (list.popup.getCode() - 32), list.itemTypes[list.selectedIndex]);
                    }
                }

                list.canvas.refresh();
            }
        } else if (comp == resources) {
            UpgradePanel panel;
            if ((panel = resources).subPanel != null) {
                if (!panel.subPanel.selected && panel.types[panel.selectedIndex] != 0) {
                    panel.subPanel.select(true, panel.canvas);
                } else {
                    byte commandCode;
                    if (panel.subPanel.selected && (commandCode = panel.subPanel.getCode()) == 40) {
                        panel.confirmUpgrade();
                        Skill skill;
                        if (((skill = Skill.getSkill(panel.types[panel.selectedIndex])).levelCap) != -1) {
                            if (panel.game.itemCounts[40] >= skill.levelCap) {
                                if (panel.game.showPrompt(4, (new StringBuffer()).append("你目前拥有龙心石的数量为").append(panel.game.itemCounts[40]).append("个，你要用").append(skill.levelCap).append("个龙心石升级该技能吗？").toString(), (byte) 0, (byte) 1, false, false, true) == 0) {
                                    byte nextId = (byte) (skill.skillId - 1);
                                    panel.player.setStatus(panel.selectedIndex, nextId);
                                    Skill next = Skill.getSkill(nextId);
                                    panel.names[panel.selectedIndex] = (new StringBuffer()).append(panel.selectedIndex + 1).append(". ").append(next.name).toString();
                                    if (next.levelCap > 0) {
                                        panel.values[panel.selectedIndex] = (new StringBuffer()).append(next.levelCap).append("").toString();
                                    } else {
                                        panel.values[panel.selectedIndex] = "-";
                                    }

                                    panel.types[panel.selectedIndex] = next.skillId;
                                    panel.details[panel.selectedIndex] = next.describe();
                                    panel.loadDetails(panel.selectedIndex);
                                    panel.game.reduceStat(40, skill.levelCap);
                                }
                            } else {
                                panel.game.showPrompt(5, "你的龙心石数量不够，无法升级！你可以在商城花0元购买100个龙心石！", (byte) 0, (byte) -1, true, true, true);
                                if (panel.game.askYesNo("你要花0元购买100个龙心石吗？", (byte) 0)) {
                                    panel.game.addStat(40, 100);
                                }
                                panel.game.resources = null;
                            }
                        } else {
                            panel.game.askConfirm("该技能无法升级！", (byte) 0, (byte) -1, false, false, true);
                        }
                    }
                }

                panel.canvas.refresh();
            }
        } else if (comp == battleMenu) {
            CharacterDetailScreen detail;
            if ((detail = battleMenu).infoPopup.selected) {
                detail.onBack();
            } else {
                ItemDef itemDef = detail.tab == (byte) 0 ? detail.weaponItem : detail.armorItem;
                if (!detail.menuPopup.selected && itemDef != null) {
                    detail.menuPopup.select(true, detail.canvas);
                    detail.canvas.refresh();
                } else if (!detail.infoPopup.selected && itemDef != null) {
                    if (detail.menuPopup.getSelected() == 0) {
                        detail.menuPopup.select(false, detail.canvas);
                        detail.select(true, detail.canvas);
                        if (detail.game.inBattle) {
                            detail.game.askConfirm("战斗中，你不能这样做！", (byte) 0, (byte) -1, false, false, true);
                        } else if (0 == detail.game.askConfirm("你确定要卸载当前装备吗？", (byte) 0, (byte) 1, false, false, true)) {
                            if (detail.tab == (byte) 0) {
                                detail.game.clearFlag((byte) detail.unit.entityId, (byte) 0);
                                detail.weaponItem = null;
                                detail.labels[10] = "无";
                            } else {
                                detail.game.clearFlag((byte) detail.unit.entityId, (byte) 1);
                                detail.armorItem = null;
                                detail.labels[11] = "无";
                            }

                            detail.setUnit(detail.unit);
                        }
                    } else {
                        detail.menuPopup.select(false, detail.canvas);
                        detail.infoPopup.setText((new StringBuffer()).append(itemDef.description).append(itemDef.describe()).toString(), 6, true);
                        detail.infoPopup.select(true, detail.canvas);
                        detail.infoPopup.resetScroll();
                        detail.canvas.refresh();
                    }
                }
            }
        }

        if (comp == soundDialog) {
            if (soundDialog.getSelected() == (byte) 0) {
                soundOn = true;
                phase = 2;
            } else if (soundDialog.getSelected() == (byte) 1) {
                soundOn = false;
                phase = 2;
            } else {
                busy = false;
            }

            soundDialog = null;
            display.back();
        } else if (comp == startDialog) {
            int choice = startDialog.getSelected();
            startDialog = null;
            display.back();
            if (choice == 1) {
                phase = 5;
                startGame();
            } else if (choice == 0) {
                phase = 3;
            } else if (choice == 2) {
                phase = 0;
            }
        } else if (comp == websiteDialog) {
            int choice = websiteDialog.getSelected();
            websiteDialog = null;
            display.back();
            if (choice == 0) {
                phase = 0;
            } else if (choice == 1) {
                if (askConfirm("你确定要关闭游戏访问官网吗？建议先保存进度！", (byte) 0, (byte) 1, false, false, false) == 0) {
                    try {
                        busy = false;
                        display.getMidlet().platformRequest((new StringBuffer()).append("http://www.portal.example/wap/lx/userindex.do?gamecode=").append(encodedKey).append("&livekey=").append(liveKey).append("&u=").append(userName).append("&p=").append(password).toString());
                        ((GameMIDlet) display.getMidlet()).quit();
                        phase = -126;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (choice == 2) {
                busy = false;
            }
        }

    }

    public final void onCancel(Widget comp) {
        if (comp == mainMenu) {
            refreshMenu();
        } else if (comp == backCommand) {
            backCommand = null;
            refreshMenu();
        } else if (comp == exitDialog) {
            refreshMenu();
            exitDialog = null;
        } else if (comp == confirmMenu) {
            refreshMenu();
            confirmMenu = null;
        } else if (comp == exitCommand) {
            refreshMenu();
            exitCommand = null;
        } else if (comp == helpCommand) {
            display.show(mainMenu);
            helpCommand = null;
        } else if (comp == equipSelect) {
            display.show(mainMenu);
            equipSelect = null;
        }

        if (comp == roleMenu) {
            if (activeHero.state != 0) {
                display.back();
                roleMenu = null;
                finishAction();
            }
        } else if (comp == dialogMenu) {
            display.show(roleMenu);
            dialogMenu = null;
        } else if (comp == charMenu) {
            if (inBattle) {
                refreshMenu();
            } else {
                display.show(mainMenu);
            }

            charMenu = null;
        } else if (comp == choiceMenu) {
            if (!choiceMenu.confirmPopup()) {
                if (charMenu != null) {
                    display.show(charMenu);
                } else if (!busy2) {
                    display.show(mainMenu);
                } else {
                    refreshMenu();
                }

                choiceMenu = null;
                busy2 = false;
            }
        } else if (comp == battleMenu) {
            if (battleMenu.onBack()) {
                battleMenu = null;
                background = null;
                if (inBattle) {
                    refreshMenu();
                } else {
                    display.show(helpCommand);
                }
            }
        } else if (comp == resources && !resources.confirmUpgrade()) {
            resources = null;
            if (inBattle) {
                refreshMenu();
            } else {
                display.show(equipSelect);
            }

            Skill.clearCache();
        }
    }

    public final void onSelect(Widget comp) {
        if (comp instanceof PagedTextBox) {
            ((PagedTextBox) comp).advance();
        } else {
            onConfirm(comp);
        }
    }

    public final void destroy() {
        releaseResources();
        if (cache != null) {
            cache.clear();
            cache = null;
        }
    }

    private void releaseResources() {
        SoundPlayer.fadeOut(100);
        if (pathfinder != null) {
            ReachMap reachMap;
            (reachMap = pathfinder).reach = null;
            reachMap.terrain = null;
            pathfinder = null;
        }

        RangeOverlay.clear();
        exiting = true;
        Enumeration entities = Entity.byId.elements();

        Entity entity;
        while (entities.hasMoreElements()) {
            (entity = (Entity) entities.nextElement()).sprite = null;
            if (entity.frames != null) {
                for (int i = 0; i < entity.frames.length; ++i) {
                    entity.frames[i] = null;
                }

                entity.frames = null;
            }
        }

        Entity.resetGrid();
        ScriptTable.clear();
        Skill.clearCache();
        TileMap tileMap;
        (tileMap = map).tileImages = null;
        tileMap.grid = null;
        tileMap.animFrames = null;
        tileMap.animInfo = null;
        System.gc();
        map = null;
        background = null;
        System.gc();
    }

    private static String[] decodeNames(byte[] ids) {
        String[] names = new String[ids.length];
        for (int i = 0; i < names.length; ++i) {
            if (ids[i] != (byte) 0) {
                byte id = ids[i];
                Skill skill;
                names[i] = (skill = (Skill) Skill.cache.get(new Byte(id))).name;
            } else {
                names[i] = "-";
            }
        }

        return names;
    }

    private static boolean[] findAvailable(byte[] ids, Entity entity) {
        boolean[] flags = new boolean[ids.length];

        for (int i = 0; i < flags.length; ++i) {
            Skill skill;
            if ((skill = Skill.getSkill(ids[i])) != null && skill.spCost > entity.mp) {
                flags[i] = true;
            }
        }

        return flags;
    }

    private void showRoleSkills() {
        byte[] skills = new byte[activeHero.statusEffects.length];
        System.arraycopy(activeHero.statusEffects, 0, skills, 0, skills.length);
        if (activeHero.pendingState != (byte) 0) {
            for (int i = 0; i < activeHero.statusEffects.length; ++i) {
                if (activeHero.statusEffects[i] == activeHero.pendingState) {
                    // move the pending skill to the top of the list
                    for (int j = i; j > 0; --j) {
                        skills[j] = skills[j - 1];
                    }

                    skills[0] = activeHero.pendingState;
                    break;
                }
            }
        }

        dialogMenu = new OptionList(decodeNames(skills),
                findAvailable(skills, activeHero), null, null, skills, display);
        int rows;
        if ((rows = viewHeight / (Display2.width + 4) - 1) > dialogMenu.size()) {
            rows = dialogMenu.size();
        }

        dialogMenu.setVisibleRows(rows);
        dialogMenu.setWidth(viewWidth >> 1);
        dialogMenu.setPosition2(0, viewHeight - dialogMenu.getHeight2());
        dialogMenu.setSoftKeys((byte) 0, (byte) 1);
        dialogMenu.setListener(this);

        display.show(dialogMenu);
    }

    private Vector findItemsOfType(byte type) {
        ItemDef item = null;
        Vector items = new Vector();

        for (int i = 0; i < 128; ++i) {
            if (itemCounts[i] != (short) 0 && (item =
                    ItemDef.findItem((byte) i)) != null && item.type == type) {
                items.addElement(item);
            }
        }

        return items;
    }
}
