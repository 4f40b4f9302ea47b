/*
 * Canvas that owns the game loop and routes screens, input and pausing. The constructor reads the
 * config resources and saved scores, creates the logo scene, loads the font and audio, and then
 * starts a thread on run(). Each frame repaints, waits for paint to finish, and calls update().
 * update() runs any pendingAction that a scene posted, by swapping currentScreen, and then
 * advances the current scene. Key and pointer events go to currentScreen, except while paused,
 * when any key or tap resumes instead. Static fields such as font, paused and the screen size are
 * shared with BitmapFont and the scene classes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/** 
 * @程序说明:主程序框架 
 */
public final class GameScreen extends Canvas implements Runnable {
	public static String gameName = "";
	
	static boolean statusFlag = false;
	/** 屏幕宽高 */
	static int screenWidth, screenHeight;
	/** 休眠时间 */
	private int frameDelay = 40;
	GameMidlet midlet;
	/** 游戏是否继续的标志 */
	private boolean running = true;
	/** 当前的游戏场景 */
	private Scene currentScreen;
	/** 字体 */
	public static Font font;
	/** 屏幕状态 */
	public byte screenState;
	/** 当前的线程 */
	public Thread thread;
	/** 当前待执行的事件号 */
	public byte pendingAction = -1;
	/** 事件标记号 */
	int subCode = -1;
	/** 连接文字 */
	public static String joinText =" ";
	// 系统Tick
	public static int tick = 0;
	// 得分记录
	int savedValueA = 0;
	int savedValueB = 0;
	int savedValueC = 0;
	int savedValueD = 0;
	/** 标识头 */
	String[] logoLines;
	/** 连接地址 */
	private static String siteUrl = ""; 
	static boolean hasLink = false;
	/** 帧 */
	static int frameCount = 0;
	/** 位图字体 */
	static boolean useBitmapFont = true;
	
	boolean optionIsYing; 
	boolean optionCanPay = false ;
	boolean optionReadText = false; 
	private String message = "";
	private static boolean pauseEnabled = true;
	/** 当前游戏是否暂停 */
	static boolean paused = false;
	
	/**
	 * Reads the whole resource into memory in 1024-byte chunks and decodes it as UTF-8. A missing
	 * resource or any exception gives "", so callers must handle an empty result.
	 */
	public final String readText(String fileName) {
		String string = "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] buffer = new byte[1024];
		try {
			// 读取资源文件
			InputStream is = getClass().getResourceAsStream(fileName);
			if (is != null) {
				int length = 0;
				while ((length = is.read(buffer)) > 0) {
					dos.write(buffer, 0, length);
				}
				byte[] data = baos.toByteArray();
				string = new String(data, "UTF-8");
				is.close();
			}
			dos.close();
			baos.close();
		} catch (Exception e) {
			System.out.println("getTextByUTF Error:" + e.toString());
		}
		System.gc();
		return string;
	}

	private void loadConfig() {
		String string = readText("tt");
		int begin = 0;
		int last = string.indexOf("@gamename=",begin);
		int equal = string.indexOf("=",last);
		int br = string.indexOf("\r\n",equal);
		// The value is the text between the '=' and the next CRLF. For example,
		// "@gamename=Tank\r\n" gives "Tank".
		gameName = string.substring(equal+1,br);

		begin = 0;
		last = string.indexOf("@s=",br);
		begin = last;
		equal = string.indexOf("=",begin);
		br = string.indexOf("\r\n",equal);
		String sss = string.substring(equal+1,br);
		Vector vvv = new Vector();
		int index = 0;
		int length3 = 0;
		// Splits on "&&" and adds the text after the last separator once the loop ends. "a&&b&&c"
		// gives a, b, c, and a value with no separator gives one element.
		while((index = sss.indexOf("&&",length3))!= -1){
			String ppp = sss.substring(length3,index);
			vvv.addElement(ppp);
			length3 = index + 2;
		}
		 vvv.addElement(sss.substring(
				length3, sss.length()));
			int length2=vvv.size();
			String [] s1 = new String[length2];
			for (int i=0;i<length2;i++)
			{s1[i]=(String)(vvv.elementAt(i));}
			vvv.removeAllElements();
		
		begin = 0;
		last = string.indexOf("@c=",begin);
		equal = string.indexOf("=",last);
		br = string.indexOf("\r\n",equal);
		sss = string.substring(equal+1,br);
		length3 = 0;
		index=0;
		while((index = sss.indexOf("&&",length3))!= -1){
			String ppp = sss.substring(length3,index);
			vvv.addElement(ppp);
			length3 = index + 2;
		}
		 vvv.addElement(sss.substring(
				length3, sss.length()));
			int length1=vvv.size();
			String [] s2 = new String[length1];
			for (int i=0;i<length1;i++)
			{s2[i]=(String)(vvv.elementAt(i));}
			vvv.removeAllElements();
		
		begin = 0;
		last = string.indexOf("@pp=",begin);
		equal = string.indexOf("=",last);
		br = string.indexOf("\r\n",equal);
		sss = string.substring(equal+1,br);
		length3 = 0;
		index=0;
		while((index = sss.indexOf("&&",length3))!= -1){
			String ppp = sss.substring(length3,index);
			vvv.addElement(ppp);
			length3 = index + 2;
		}
		 vvv.addElement(sss.substring(
				length3, sss.length()));
			int length4=vvv.size();
			String [] pp = new String[length1];
			for (int i=0;i<length4;i++)
			{pp[i]=(String)(vvv.elementAt(i));}
			vvv.removeAllElements();
		
		begin = 0;
		last = string.indexOf("@onePrice=",begin);
		equal = string.indexOf("=",last);
		br = string.indexOf("\r\n",equal);
		sss = string.substring(equal+1,br);
		length3 = 0;
		index=0;
		while((index = sss.indexOf("&&",length3))!= -1){
			String ppp = sss.substring(length3,index);
			vvv.addElement(ppp);
			length3 = index + 2;
		}
		 vvv.addElement(sss.substring(
				length3, sss.length()));
			int length5=vvv.size();
			int [] onePrice = new int[length1];
			for (int i=0;i<length5;i++)
			{onePrice[i]=Integer.parseInt((String)(vvv.elementAt(i)));}
			vvv.removeAllElements();
		
		begin = 0;
		last = string.indexOf("@noID=",begin);
		equal = string.indexOf("=",last);
		br = string.indexOf("\r\n",equal);

		sss = string.substring(equal+1,br);
		// The noID value is parsed only when it is non-empty. A "none" entry leaves that row of
		// iii null, and other entries are comma lists of ints, so "1,4" becomes {1, 4}.
		if(sss!=null && !sss.equals("") ){
		length3 = 0;
		index=0;
		while((index = sss.indexOf("&&",length3))!= -1){
			String ppp = sss.substring(length3,index);
			vvv.addElement(ppp);
			length3 = index + 2;
		}
		 vvv.addElement(sss.substring(
				length3, sss.length()));
			int length7=vvv.size();
			int [][] iii = new int[s2.length][];
			for (int i=0;i<length7;i++)
		{String ssss = (String)(vvv.elementAt(i));
		if(!ssss.equals("none")){
		Vector vvv1 = new Vector();
		int index1 = 0;int start = 0;
		while((index1 = ssss.indexOf(",",start))!= -1){
			String ppp = ssss.substring(start,index1);
			vvv1.addElement(ppp);
			start = index1 + 1;
		}
		vvv1.addElement(ssss.substring(
				start, ssss.length()));
		int jjjj=vvv1.size();
		iii[i]=new int[jjjj];
		for(int j =0;j<jjjj;j++){
			String ss1 = (String)vvv1.elementAt(j);
		iii[i][j] = Integer.parseInt(ss1);
		}
		vvv1.removeAllElements(); 
	}
		}
		 vvv.removeAllElements(); 
		}
		
		// 带标识文字
		begin = 0;
		last = string.indexOf("@logo=", begin);
		equal = string.indexOf("=", last);
		br = string.indexOf("\r\n", equal);
		String keyList = string.substring(equal + 1, br);
		// logo链接地址
		hasLink = true;
		begin = 0;
		last = string.indexOf("@url=", begin);
		equal = string.indexOf("=", last);
		br = string.indexOf("\r\n", equal);
		siteUrl = string.substring(equal + 1, br);
		if (siteUrl == null || siteUrl.equals(""))
			hasLink = false;

		Vector vector = new Vector();
		// 解析多行
		if (keyList != null && !keyList.equals("")) {
			index = 0;
			int start = 0;
			while ((index = keyList.indexOf("&&", start)) != -1) {
				String token = keyList.substring(start, index);
				start = index + 2;
				vector.addElement(token);
			}
			vector.addElement(keyList.substring(start, keyList.length()));
		}
		logoLines = new String[vector.size()];
		vector.copyInto(logoLines);
		vector.removeAllElements();

		// 名称、连接地址与正文分给主菜单的连接页和退出页
		MainScreen.names = s1;
		MainScreen.urls = s2;
		MainScreen.bodies = pp;

		// control 项只读出，结果未被使用
		begin = 0;
		last = string.indexOf("control=", begin);
		if (last != -1) {
			equal = string.indexOf("=", last);
			br = string.indexOf("\r\n", equal);
			keyList = string.substring(equal + 1, br);
			keyList.equals("t");
		} 
	}
	
	public GameScreen(GameMidlet midlet) {
		loadConfig();
		String string = readText("/option/set.txt");
		int begin = string.indexOf("@isying=true");
		if(begin == -1)
			optionIsYing = false;
		else 
			optionIsYing = true;
		begin = string.indexOf("@iscanpay=true");
		if(begin == -1)
			optionCanPay = false;
		else 
			optionCanPay = true;
		begin=string.indexOf("readtxt=true");
		if(begin == -1)
			optionReadText = false;
		else 
			optionReadText = true;
		Dialog form=new Dialog(null,this);
		try{ 
		String appName="score"+gameName;
		// The store name is "score" plus the game name, and the store is created if it does not
		// exist.
		RecordStore rs = RecordStore.openRecordStore(appName,true);
		int length1=rs.getNumRecords();
		byte[] record=null;
		ByteArrayInputStream bais=null;
		DataInputStream dis=null;
		// Only record 1 is read, as four values of one byte each. read() gives each value in
		// 0..255, or -1 if the record is short. Any exception is swallowed, which leaves the
		// defaults.
		if(length1>0){
		record=rs.getRecord(1);
		bais=new ByteArrayInputStream(record);
		dis=new DataInputStream(bais);
		form.entry.savedValueA=dis.read();
		form.entry.savedValueB=dis.read();
		form.entry.savedValueC=dis.read();
		form.entry.savedValueD=dis.read();
		bais.close();dis.close();
		}
		rs.closeRecordStore();
		}
		    catch(Exception e){}
		
		GameScreen2.canvas = this;
		// 全屏
		setFullScreenMode(true);
		this.midlet=midlet;
		// The size is read after the switch to full-screen mode, so it covers the full canvas.
		screenHeight = getHeight();
		screenWidth = getWidth();
		// 创建标识场景
		currentScreen = LogoScene.getInstance(this);
		currentScreen.load();
		if (BitmapFont.glyphData == null)
			BitmapFont.loadFont();
		// 加载字体
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		// 创建线程
		thread = new Thread(this);
		
		GameScreen2.audio=new Audio(this);
		// The thread starts last, because run() begins painting and updating the scene, font and
		// audio at once.
		thread.start();
	}

	 /** 
	 * @程序说明:画面刷新 
	 */ 
	protected final void paint(Graphics g) {
		// 设定字体
		g.setFont(font);
		// While paused, only the pause screen is drawn, and the scene is not painted.
		if (paused) {
			BitmapFont.drawPause(g, this);
			return;
		}
		// 画游戏角色
		currentScreen.paint(g);
		// 显示信息
		if (message != "") {
			// A non-empty message is drawn in red at the top-left, over the scene.
			g.setColor(0xff0000);
			BitmapFont.drawText(g, message, 0, 0, g.getColor());
		}
	}

	 /** 
	 * @程序说明:游戏循环主线程 
	 */
	public final void run() {
		long elapsedTick;
		elapsedTick = 0;
		long startTime = 0, endTime = 0;
		// Pacing targets frameDelay milliseconds per frame. A frame that takes 15 ms sleeps 25 ms,
		// and one that takes 40 ms or more does not sleep. The delay is copied once, so later
		// changes to frameDelay do not alter the pacing.
		int sleepDelayTime = frameDelay;
		while (running) {
			startTime = System.currentTimeMillis();
			// 调用推延重画法
			repaint();
			// serviceRepaints blocks until the pending paint finishes, so update() never runs
			// while the scene is being painted.
			serviceRepaints();
			update();
			endTime = System.currentTimeMillis();
			elapsedTick = endTime - startTime;
			// 让线程睡眠
			if (elapsedTick < sleepDelayTime) {
				try {
					Thread.sleep(sleepDelayTime - elapsedTick);
				} catch (InterruptedException e) {
				}
			}
		}
		// 程序结束
		destroyApp();
	}

	 /** 
	 * @程序说明:事件数据条目刷新，事件码有0,10,1,5,11 
	 */ 
	final void update() {
		// 游戏暂停时直接退出
		if (paused)return;
		// 动画画面用的系统Tick
		if (frameCount < 1000)
			frameCount++;
		else
			frameCount = 0;
		frameDelay = 40;
		// 执行事件
		if (pendingAction != -1) {
			// Codes 0 and 10 open the game scene, 1 and 5 open the main screen, and 11 shows the
			// name-entry form. The action runs before currentScreen.update(), so the new scene
			// gets its first update in the same frame.
			switch (pendingAction) {
			// 加载游戏场景
			case 0:
				openGameScene();
				break;

			// 加载主画面
			case 1:
				openScreen();
				break;

			case 5:
				openScreen();
				break;
			case 10:
				openGameScene();
				break;
            case 11: //选择姓名
				// screenState must be 11 before buildForm, because SettingsForm chooses its layout
				// and handling from screenState.
				screenState = 11;
				SettingsForm form = SettingsForm.getInstance(this);
				form.buildForm();
				midlet.display.setCurrent(form.form);
				break;
			default:
				break;
			}
			// Cleared only after dispatch because openGameScene() reads pendingAction to choose between
			// load and initGame.
			pendingAction = -1;
		}
		// Scenes are also updated while a form is shown, because only paused stops update().
		currentScreen.update();
	}

	/**
	 * Releases the old scene before the switch, then runs load for action 0 or initGame for action
	 * 10 on the shared GameScreen2 instance.
	 */
	private void openGameScene() {
		if (currentScreen != null)
			currentScreen.release();
		screenState = 0;

		currentScreen = GameScreen2.getInstance(this);
		switch (pendingAction) {
		case 0:
			currentScreen.load();
			break;
		case 10:
			((GameScreen2) currentScreen).initGame();
			break;
		}
	}

	private void openScreen() {
		if (currentScreen != null)
			currentScreen.release();
		screenState = 1;

		currentScreen = MainScreen.getInstance(this);
		// The caller sets subCode to pick the extra setup, and any other value skips it. load()
		// runs in every case, after the setup call.
		switch (subCode) {
		case 0:  //显示开始画面
			((MainScreen) currentScreen).prepareExit();
			break;
		case 21: //显示菜单画面
			((MainScreen) currentScreen).startMenu();
			break;
		case 81: //显示关于画面
			((MainScreen) currentScreen).startFadeIn();
			break;
		case 82: //显示选项画面
			((MainScreen) currentScreen).startFadeOut();
			break;
		}
		currentScreen.load();
	}

	/** 
	 * @程序说明:按键处理 
	 */
	protected final void keyPressed(int keyCode) {
		// While paused, a key only resumes and is not passed on. Audio restarts when phase > 0,
		// which matches the condition in pauseGame. Pending items are cleared, and the scene gets
		// keyReleased(-2).
		if(paused){
			paused=false;
	         if(GameScreen2.phase>0)
	    	 {
	    		 GameScreen2.audio.play(-1);
	    		 GameScreen2.audio.resume();
	    	 }
	         if(GameScreen2.instance != null && GameScreen2.instance.itemList != null)
					GameScreen2.instance.itemList.removeAllElements();
			currentScreen.keyReleased(-2); 
			return;
		}
		
		// While a countdown is active, key presses are dropped, but key releases still reach the
		// scene.
		if(GameScreen2.countdownActive)
			return;
		// 按键处理
		currentScreen.keyPressed(keyCode);
	}

	/** 
	 * @程序说明:按键释放处理 
	 */
	protected final void keyReleased(int keyCode) {
		// 按键处理
		currentScreen.keyReleased(keyCode);
	}

	 /** 
	 * @程序说明:退出主循环 
	 */
	public final void stopLoop() {
		// 退出主循环
		running = false;
	}

	 /** 
	 * @程序说明:结束运行 
	 */
	public final void destroyApp() {
		// 中止应用
		try {
			// Runs on the game thread once run() leaves its loop, which is how stopLoop ends the
			// application. Any exception is ignored.
			midlet.notifyDestroyed();
		} catch (Exception e) {
		}
	}

	 /** 
	 * @程序说明:暂停所有播放 
	 */
	public final void hideNotify() {
		// 程序暂停
		pauseGame();
		if (currentScreen == null)
			return;
	}
     
	 /** 
	 * @程序说明:暂停程序 
	 */
	static void pauseGame() {
		// When pausing is disabled, this call does nothing. Audio is paused only in game phases
		// above 0, because only those phases resume it.
		if (!pauseEnabled)
			return;
		paused = true;
		
		 if(GameScreen2.phase>0)
    	 {
    		 GameScreen2.audio.pause();
    	 }
	}
     
	 /** 
	 * @程序说明:触屏处理 
	 */
	protected final void pointerPressed(int x, int y) {
		// 取消暂停
		if(paused){
			paused=false;
	         if(GameScreen2.phase>0)
	    	 {
	    		 GameScreen2.audio.play(-1);
	    		 GameScreen2.audio.resume();
	    	 }
	         if(GameScreen2.instance != null && GameScreen2.instance.itemList != null)
				GameScreen2.instance.itemList.removeAllElements();
			currentScreen.keyReleased(-2); 
			return;
		}
	
		// 左下角触屏区域
		if (x > 0 && x < 40 && y < getHeight() && y > getHeight() - 30) {
			currentScreen.keyPressed(-6);
		}
		// 右下角触屏区域
		if (x > getWidth() - 40 && x < getWidth() && y < getHeight()
				&& y > getHeight() - 30) {
			currentScreen.keyPressed(-7);
		}
	}

	 /** 
	 * @程序说明:触屏松起处理 
	 */
	protected final void pointerReleased(int x, int y) {
		// Every touch release is sent to the scene as keyReleased(0), wherever it happens.
		currentScreen.keyReleased(0);
	}

}
