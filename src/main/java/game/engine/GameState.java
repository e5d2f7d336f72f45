package game.engine;

// namespace: game.engine
// defines the GameState contract. States inherit this interface and implement the methods.

public interface GameState {
	/**
	 * Gets only the key bits the scene layer left unused, and 0 while a scene animates.
	 */
	void update(int keys);
	void init(Display2 display);
	void dispose();

	void onHide();
	void onShow();

}
