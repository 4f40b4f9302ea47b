/*
 * Singleton command listener that builds an LCDUI form according to the canvas's screenState.
 * State 4 gives a sound on/off choice and state 11 gives a name field. The caller sets
 * screenState, calls buildForm and shows form. commandAction applies a confirm, sets screenState
 * to 0, drops the form and the singleton, and returns the display to the canvas.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form for the sound setting and for entering the character name.
 */

public final class SettingsForm implements CommandListener
{
    private GameScreen canvas;
    private static SettingsForm instance = null;
    private Command backCommand, confirmCommand;
    private ChoiceGroup soundChoice = null;
    private TextField nameField;
    public Form form;
    
    private SettingsForm(GameScreen game) {
        canvas = game;
    }

    public static SettingsForm getInstance(GameScreen game)
    {
    	// destroyForm clears instance, so each time a form is opened after being closed, a new
    	// object is built for the given game.
    	if (instance==null)
    		instance = new SettingsForm(game);

    	return instance;
    }

    public final void buildForm() {
        backCommand = new Command("返回", Command.SCREEN, 1);
        switch (canvas.screenState) {
		case 4: // 声音设置
			form = new Form("游戏设置");
			confirmCommand = new Command("确定", Command.SCREEN, 1);
			soundChoice = new ChoiceGroup("声音开关", ChoiceGroup.EXCLUSIVE);
			soundChoice.append("开", null);
			soundChoice.append("关", null);
			if (canvas.midlet.soundOn) {
				// Index 0 is "on" and index 1 is "off", matching the test getSelectedIndex() == 0
				// in commandAction.
				soundChoice.setSelectedIndex(0, true);
			} else {
				soundChoice.setSelectedIndex(1, true);
			}
			form.append(soundChoice);
			form.addCommand(confirmCommand);
			break;
		case 11: // 输入人物名字
			form = new Form("请输入你的人物名字");
			confirmCommand = new Command("确定", Command.SCREEN, 1);
			// The name is limited to 3 characters of any input type.
			nameField=new TextField("名字","",3,TextField.ANY);
			form.append(nameField);
			form.addCommand(confirmCommand);
	        break;
		default:
			break;
		}
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
    	switch (canvas.screenState) {
    	case 4:
			// Confirm applies the sound choice; both commands then go back as below.
			if (c.equals(confirmCommand))
				canvas.midlet.soundOn = soundChoice.getSelectedIndex() == 0;
    	// Case 4 falls through to here. The screenState == 11 check keeps the name logic out of
    	// state 4, while both states share the return path.
    	case 11:
			if (canvas.screenState == 11 && c.equals(confirmCommand)) {
				String name=nameField.getString().trim();
				// After trimming, a blank name leaves the label unchanged, and a non-blank name
				// goes to the last hero in heros.
				if (!name.equals(""))
					((Combatant) GameScreen2.instance.heros.elementAt(GameScreen2.instance.heros.size()-1)).label= name;
			}
			canvas.screenState = 0;
			destroyForm();
			System.gc();
			// Shows the canvas again, and its running loop resumes drawing on it.
			canvas.midlet.display.setCurrent(canvas);
			break;
		default:
			break;
		}
    } 

    // 退出本画面，回收资源
    private void destroyForm() {
    	switch (canvas.screenState) {
		case 4:
	    	confirmCommand = null;
	    	soundChoice = null;
	    	break;
		case 11:
			confirmCommand = null;
			nameField = null;
			break;
		default:
	    }
    	form = null;
    	instance = null;
    }
}
