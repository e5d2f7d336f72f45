/*
 * Grid search node: total is the cost from the start plus the estimate to the goal, and parent
 * links let a path be traced back.
 */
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
	public TreeNode(int x, int y, int cost, int estimate)
	{
		this.x = x;
		this.y = y;
		
		// 从起点走到这里的代价
		this.cost = cost;
		
		// 到终点的估计代价
		this.estimate = estimate;
		
		// 两者之和
		this.total = this.cost + this.estimate;
	}
	
}
