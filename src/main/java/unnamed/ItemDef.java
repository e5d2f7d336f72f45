/*
 * Loads item definitions once from the /item.dat resource into a static table keyed by id.
 * findItem and count see nothing until loadItems has run. Each definition carries a level and
 * class requirement that canUse checks, plus stat bonuses and an upgrade cost that describe turns
 * into text. The two category arrays are parallel: position i of the names pairs with position i
 * of the types.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * 游戏物品
 * 包括武器、饰品和药品等.
 */
public final class ItemDef
{
	/** 物品ID */
	byte id;
	
	/** 物品名称 */
	String name;
	
	/** 描述 */
	String description;
	
	/** 价格 */
	short price;
	
	/** 使用条件(等级) */
	private byte requiredLevel;

	/** 使用条件(职业) */
	private byte requiredClass;
	
	//-----------------物品效果---------
	/** 道具类别 */
	byte type;
	
	/** 攻击力Modify */	
	short attackBonus;
	/** 防御力Modify */
	short defenseBonus;
	/** 智力Modify */	
	short wisdomBonus;
	/** 敏捷Modify */	
	short agilityBonus;

	//----------------装备属性--------------------
	/** 负重 */
	short weight;
	/** 耐久 */
	short durability;
	
	/** 稀有度 */
	byte rarity;
	/** 升级消耗 */
	short upgradeCost;
	
	//物品列表
	private static Hashtable items=new Hashtable();
	
	/** 创建一个新的实例 */
	private ItemDef(
						byte id,		// 物品id
						String name,	// 物品名称
						byte reqClass,	// 职业要求
						short price,	// 购价
						byte type,		// 种类
						String desc,	// 描述
						byte reqLevel,	// 等级要求
						short atkB,		// 攻击增加
						short defB,		// 防御增加
						short agiB,		// 敏捷增加
						short wisB,		// 智力增加
						short weight,	// 负重
						short durability,	// 耐久
						byte rarity,	// 稀有度
						short upgCost )	// 升级消耗
	{
		// The parameter order matches the read order in loadItems. Agility comes before wisdom
		// there, unlike the field order.
		this.id = id;
		requiredClass=reqClass;
		this.name= name;
		this.price = price;
		this.type = type;
		this.description = desc;
		this.requiredLevel = reqLevel;
		this.attackBonus = atkB;
		this.defenseBonus = defB;

		this.weight = weight;
		this.durability = durability;
		
		this.wisdomBonus = wisB;
		this.agilityBonus = agiB;
	
		this.rarity = rarity;
		this.upgradeCost = upgCost;
	}
	
	/** 是否可以使用 */
	final boolean canUse(Entity pc){
		// A requiredClass of -1 accepts any profession. The level test is inclusive: requiredLevel
		// 5 with pc.level 5 passes.
		return (pc.level>=this.requiredLevel) && (this.requiredClass==-1 || this.requiredClass==pc.profession);	
	}
	
	/** 物品描述*/
	final String describe() {
		String sDesc="";
		
		// Type 3 gets only the upgrade line. Types 0 and 1 get each non-zero bonus and then the
		// upgrade line. Any other type gets an empty string. Every part starts with a newline, so
		// a non-empty result begins with one.
		if(this.type==3){
			if(upgradeCost!=-1)
				sDesc=sDesc+"\n强化需要消耗龙心石"+upgradeCost+"个";
			else
				sDesc=sDesc+"\n不能强化";
		} else{
			if(this.type==1||this.type==0){//仅对装备显示装备明细
				if(attackBonus!=0)
					sDesc=sDesc+"\n攻击+"+attackBonus;
				if(defenseBonus!=0)
					sDesc=sDesc+"\n防御+"+defenseBonus;
				if(wisdomBonus!=0)
					sDesc=sDesc+"\n智力+"+wisdomBonus;
				if(agilityBonus!=0)
					sDesc=sDesc+"\n敏捷+"+agilityBonus;
				if(upgradeCost!=-1)
					sDesc=sDesc+"\n强化需要消耗龙心石"+upgradeCost+"个";
				else
					sDesc=sDesc+"\n不能强化";
			}
		}
				
		return sDesc;
	}
	
	
	/** 加载游戏道具数据 */
	public static void loadItems(){
		DataInputStream stream=new DataInputStream("".getClass().getResourceAsStream("/item.dat"));
		
		try{
			// The count is a signed byte, so one file holds at most 127 entries. If a read fails
			// partway, the entries already put stay in the table.
			byte itemNum=stream.readByte();
			System.out.println("ItemNum:"+itemNum);
			
			for(byte i=0; i<itemNum; i++){
				byte id=stream.readByte();
				ItemDef item=new ItemDef(
						id,
						stream.readUTF(),
						stream.readByte(),
						stream.readShort(),	
						stream.readByte(),		
						stream.readUTF(),	
						stream.readByte(),	
						stream.readShort(),		
						stream.readShort(),		
						stream.readShort(),		
						stream.readShort(),		
						stream.readShort(),	
						stream.readShort(),	
						stream.readByte(),	
						stream.readShort());

				System.out.println(item.name+":"+item.description+" id:"+id+" type:"+item.type);
					
				
				// A repeated id replaces the earlier definition.
				items.put(new Byte(id),item);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{stream.close();}catch(Exception e){}
		}
		
	}
	
	
	
	public static ItemDef findItem(byte id){
		// Returns null for an unknown id, or if loadItems has not run.
		return ((ItemDef)items.get(new Byte(id)));		
	}
	
	/**物品数量*/
	public static int count(){
		return items.size();
	}
	
	/** 物品种类名称 */
	public static String[] getCategoryNames(){
		return new String[]{"武器","饰品","药品","宝物","特殊"};
	}
	
	/** 物品种类 */
	public static byte[] getCategoryTypes(){
		// Each call returns a new array. Type 2 has no entry here.
		return new byte[]{0,
											1,
											3,
											4,
											5};
	}
}
