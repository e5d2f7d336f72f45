package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * 音乐播放器类
 * 播放器采用单例模式进行设计：
 * 	1) 同一时间仅有一个播放器进行音乐播放;
 * 	2) 播放实例采用静态引用，在方法间共享.
 */
public final class SoundPlayer implements PlayerListener
{	
	/** 播放器 */
	private static Player player = null;
	
	/** 播放控制 */
	private static VolumeControl volumeControl;
	
	/** 播放监听器 */
	private static PlayerListener listener;
	
	/** 实现接口PlayerListener */
	public final void playerUpdate(Player thisplayer,String event,Object eventData){}
	
	
	/** 播放指定音乐
	 * @param soundId 音乐ID
	 * @param times 播放次数
	 */
	public static void play(int soundId,int times) {//times 次数(如果-1将无限循环
		// A previous player is faded out and closed first, so only one player is ever open at a
		// time.
		if(SoundPlayer.player != null)
			fadeOut(10);//前一音乐淡出
		
		try{
			// 留一定时间给关闭音乐
			Thread.sleep(200);
			
			// 打开文件流
			InputStream istm = "".getClass().getResourceAsStream("/"+soundId+".mid");
			// 创建播放器
			player = Manager.createPlayer(istm, "audio/midi");
			// 创建监听器
			if(SoundPlayer.listener == null){
				SoundPlayer.listener = new SoundPlayer();
			}
			// 加入播放监听
			player.addPlayerListener(listener);
			// 设置播放次数
			player.setLoopCount(times);
			// 打开
			player.start();

			// 获得播放器的音量控制
			volumeControl = (VolumeControl)player.getControl("VolumeControl");
			
		}
		catch(Exception e){
			// Every failure, including a missing resource, is only printed, and the method returns
			// normally.
			System.out.println("sound id:"+soundId+e.toString());
		}
	}

	
	/** 音乐淡出
	 * 1)淡出方式：每次递减的音量固定;
	 * 2)淡出幅度：音量减小到0为止.
	 */
	public static void fadeOut(int volumeStep){
		try{
			// 设定递减音量
			int step = volumeStep;
			// Steps below 20 are raised to 20, so the requested 10 in play() actually fades in
			// steps of 20; from level 100 that is 5 steps of about 5 ms each.
			if(step < 20)
				step = 20;
				
			if(player != null)
			{	// 渐减音量直到关闭播放
				// 获得当前音量
				int level = volumeControl.getLevel();
				
				// 递减
				while(level > 0)
				{	// 减少音量
					level -= step;
					if(level < 0)
						level = 0;
					
					// 设定音量
					volumeControl.setLevel(level);
					
					// 暂停片刻
					try{Thread.sleep(5);}catch(Exception ex){ex.printStackTrace();}
				}
				
				// 关闭播放
				player.removePlayerListener(listener);
				// Closing and clearing player lets the next play() skip the fade; if the fade
				// throws, the player is closed and cleared below.
				player.close();
				player = null;					
			}
		}catch(final Exception e){
			e.printStackTrace();
			if(player != null){
				player.close();
				player = null;
			}
		}
	}
	
	
	
	/** 暂停播放 */
	public static void pause(){
		try{
			// A failing stop or start is ignored; nothing is done when no music is loaded.
			if(player!=null) player.stop();
		}
		catch(Exception e) {}
	}
	
	/** 恢复播放 */
	public static void resume(){
		try{
			if(player!=null) player.start();
		}
		catch(Exception e) {}
	}
}
