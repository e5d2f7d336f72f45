package unnamed;

final class TreeNode
{
	int startX;
	int spacing;
	int endX;
	
	int index;
	int level;

	// 父节点
	TreeNode parent=null;

	/** 构造方法 */
	public TreeNode(TileMap tileMap, int index, int level, int startCol, int colSpan)
	{
		this.index = index;
		this.level = level;
		
		// 开始的列索引
		this.startX = startCol;
		
		// 覆盖列数
		this.spacing = colSpan;
		
		// 结束的列索引
		this.endX = this.startX + this.spacing;
	}
	
}
