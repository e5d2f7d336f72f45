package unnamed;

final class TreeNode
{
	int cost;
	int estimate;
	int total;
	
	int x;
	int y;

	// 父节点
	TreeNode parent=null;

	/** 构造方法 */
	public TreeNode(TileMap tileMap, int x, int y, int cost, int estimate)
	{
		this.x = x;
		this.y = y;
		
		// 开始的列索引
		this.cost = cost;
		
		// 覆盖列数
		this.estimate = estimate;
		
		// 结束的列索引
		this.total = this.cost + this.estimate;
	}
	
}
