/*
 * Runs the title menu and its options, help and about pages as one scene whose page is chosen by
 * the static screenState. update and render dispatch on that state; changing page sets screenState
 * and reloads scene 2 through GameView, so a fresh instance is built under a transition and its
 * constructor reads the state to prepare that page. Volumes and progress persist in a 128-byte
 * record: loadSettings reads or initializes it when the main page is built, and saveSettings
 * writes it back before a new game and when leaving the options page.
 */
import javax.microedition.lcdui.Graphics;

// 主菜单屏幕，实现菜单导航、选项、帮助和关于
public final class MainMenuScreen implements Renderable
{
    // 当前屏幕状态：0=主菜单, 2=选项, 3=帮助, 4=关于
    public static int screenState=0;
    
    // 保存的RMS数据
    public static byte[] rmsData;
    
    // 音量设置
    public static int soundVolume=0x32;
    /**
     * Like soundVolume, kept in 0..100 by updateOptions and stored as one signed byte in the
     * record, which holds that range.
     */
    public static int effectVolume=0x32;
    
    // 屏幕布局
    public int x;
    public int y;
    public int width;
    public int height;
    public int centerX;
    public int centerY;
    
    // 游戏资源
    public javax.microedition.lcdui.Image titleImage;
    /**
     * Static so the highlighted item survives the scene rebuild that each page change performs.
     */
    public static int menuIndex=0;
    public String[] menuItems;
    /**
     * Indexes optionNames and optionValues; updateOptions wraps it within their length.
     */
    public int optionIndex;
    public String[] optionNames;
    public String[] optionValues;
    /**
     * An instance field reset to 0 by each rebuild, so opening help always starts at its first
     * page.
     */
    public int helpPageIndex;
    public String[][] helpPages;
    public int aboutPageIndex;
    public String[][] aboutLines;
    
    // 构造函数，初始化界面元素、菜单项等
    public MainMenuScreen()
    {
        // The layout copies GameView's centered play area, so centerX and centerY are the middle
        // of that area, not of the whole screen.
        x=GameView.originX;
        y=GameView.originY;
        width=GameView.gameWidth;
        height=GameView.gameHeight;
        this.centerX=x+width/2;
        this.centerY=y+height/2;
        titleImage=Debug.loadImage("/title.png");
        menuItems=new String[] {"新的开始","继续游戏","设置","帮助","关于","退出"};
        optionIndex=0;
        optionNames=new String[] {"音乐音量："};
        optionValues=new String[optionNames.length];
        helpPageIndex=0;
        helpPages=new String[][] {{"在“阿而伲亚大陆","”上,魔法已经取","代了科学,谁拥有","了最强大的法力谁","就能统治整个国家.","国王“黑刹”为了","能得到强大的魔法","力量,不惜用百姓"},{"的生命做实验.老","国王也正是被“黑","刹”所害.为了拯","救阿而伲亚大陆,","消灭“黑刹”,在","阿而伲亚大陆上的","勇士们纷纷踏上了","寻求魔法力量的征"},{"途.一个叫做“爱","丽”的少女在一次","探险中得到了1百","年前的魔法石,魔","法石拥有强大的魔","法力量,年轻的“","爱丽”在得到了魔","法石的力量之后,"},{"为了拯救“阿而伲","亚大陆”,独自去","像国王“黑刹”挑","战...但是想见到","“黑刹”先要消灭","守护在“黑刹”身","边的黑暗护卫队.","勇敢的爱丽能不能"},{"消灭“黑刹”及其","手下,拯救阿而伲","亚大陆呢?.."},{"操作：　　　　　　","上或2键：跳　　　","左或4键：向左走　","右或6键：向右走　","中或5键：物理攻击","3键：魔法　","左软键：菜单     ","右软键：暂停     "}};
        aboutPageIndex=0;
        aboutLines=new String[][] {
            {
                "示例互动娱乐",
                "工作室",
                "客服电话：",
                "000-12345678",
                "手机:",
                "10000000000",
                "客服EMAIL：",
                "support@studio.example",
                "公司网址",
                "www.studio.example"
            }
        };
        GameMIDlet.frameDelay=40;
        // Turns input, update and paint on again, as applyPendingScene also does after building a
        // scene.
        GameView.inputReady=true;
        GameView.updateEnabled=true;
        GameView.paintEnabled=true;
        GameView.frameCount=0;
        
        // screenState is static, so this sees the page chosen before the reload: options refreshes
        // its text, help and about need no setup, and the main page reloads settings and
        // preselects the second item when a saved level above 0 exists.
        switch(screenState)
        {
	        case 4:
	            break;
	        case 2:
	            refreshOptionValues();
	            break;
	        case 3:
	            break;
	        default:
	            loadSettings();
	            if(GameLevel.levelIndex>0)
	            {
	                menuIndex=1;
	            }
	            break;
        }
    }
    
    // 根据当前屏幕状态更新
    public void update()
    {
        switch(screenState)
        {
        case 2:
            updateOptions();
            break;
        case 3:
            updateHelp();
            break;
        case 4:
            updateAbout();
            break;
        default:
            updateMenu();
            break;
        }
    }
    
    // 根据当前屏幕状态绘制
    public void render(Graphics g)
    {
        // Any state other than 2, 3 or 4 falls through to the main menu, matching update.
        switch(screenState)
        {
        case 2:
            drawOptions(g);
            break;
        case 3:
            drawHelp(g);
            break;
        case 4:
            drawAbout(g);
            break;
        default:
            drawMenu(g);
            break;
        }
    }
    
    // 更新主菜单，处理键输入
    private void updateMenu()
    {
        // 327680 is 262144|65536, so either of those keys from keyCodeToMask confirms the
        // highlighted item.
        if(GameView.isKeyPressed(327680))
        {
            switch(menuIndex)
            {
            case 0:
                // A new game zeroes the level and saves before loading, overwriting the stored
                // progress.
                GameLevel.levelIndex=0;
                saveSettings();
                GameView.loadSceneWithText(10006, "载入中,请等待！");
                break;
            case 1:
            	// Continues from the levelIndex read by loadSettings.
            	GameView.loadSceneWithText(10006, "载入中,请等待！");
                break;
            case 2:
                screenState=2;
                GameView.loadScene(2);
                break;
            case 3:
                screenState=3;
                GameView.loadScene(2);
                break;
            case 4:
                screenState=4;
                GameView.loadScene(2);
                break;
            case 5:
                // Only sets the flag; the scene keeps running until GameMIDlet acts on it.
                GameMIDlet.exitRequested=true;
                break;
            }
        }
        // 16384 moves up and 32768 down, wrapping: up from item 0 goes to item 5, and down from
        // item 5 returns to 0.
        if(GameView.isKeyPressed(16384))
        {
            if(menuIndex-1<0)
            {
                menuIndex=menuItems.length-1;
            }
            else
            {
                menuIndex--;
            }
        }
        if(GameView.isKeyPressed(32768))
        {
            if(menuIndex+1>menuItems.length-1)
            {
                menuIndex=0;
            }
            else
            {
                menuIndex++;
            }
        }
    }
    
    // 绘制主菜单
    private void drawMenu(Graphics g)
    {
        // Only the highlighted item is drawn, at offsetY+168, between arrows offset by
        // MathUtil.wave(frameCount*10)/32 in opposite directions, so they move toward and away
        // from the text together.
        g.drawImage(titleImage, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
        int textX=(GameView.screenWidth-FontUtil.stringWidth(menuItems[menuIndex]))/2;
        int textY=GameView.offsetY+168;
        int textWidth=FontUtil.stringWidth(menuItems[menuIndex]);
        FontUtil.drawString(g, menuItems[menuIndex], textX, textY, -1, -16777216, 253456);
        FontUtil.drawString(g, "<", textX-16+(MathUtil.wave(GameView.frameCount*10))/32, textY, -1, -16777216, 253456);
        FontUtil.drawString(g, ">", (textX+textWidth)+16-FontUtil.stringWidth(">")-(MathUtil.wave(GameView.frameCount*10))/32, textY, -1, -16777216, 253456);
    }
    
    // 刷新选项显示值
    private void refreshOptionValues()
    {
        // Options are edited in the statics, so the shown text is rebuilt from them whenever the
        // page is entered.
        optionValues[0]=new StringBuffer().append(soundVolume).toString();
    }
    
    // 更新选项菜单
    private void updateOptions()
    {
        // Changes use isKeyHeld, so holding the key moves the volume by 1 every frame, clamped to
        // 0..100.
        switch(optionIndex)
        {
        case 0:
            if(GameView.isKeyHeld(16384))
            {
                if(soundVolume-1<0)
                {
                    soundVolume=0;
                }
                else
                {
                    soundVolume--;
                }
                optionValues[0]=new StringBuffer().append(soundVolume).toString();
            }
            if(GameView.isKeyHeld(32768))
            {
                if(soundVolume+1>100)
                {
                    soundVolume=100;
                }
                else
                {
                    soundVolume++;
                }
                optionValues[0]=new StringBuffer().append(soundVolume).toString();
            }
            break;
        case 1:
            if(GameView.isKeyHeld(16384))
            {
                if(effectVolume-1<0)
                {
                    effectVolume=0;
                }
                else
                {
                    effectVolume--;
                }
                optionValues[1]=new StringBuffer().append(effectVolume).toString();
            }
            if(GameView.isKeyHeld(32768))
            {
                if(effectVolume+1>100)
                {
                    effectVolume=100;
                }
                else
                {
                    effectVolume++;
                }
                optionValues[1]=new StringBuffer().append(effectVolume).toString();
            }
            break;
        }
        // 4096 and 8192 step between options with wrapping; with one option the index stays 0.
        if(GameView.isKeyPressed(4096))
        {
            if(optionIndex-1<0)
            {
                optionIndex=optionNames.length-1;
            }
            else
            {
                optionIndex--;
            }
        }
        if(GameView.isKeyPressed(8192))
        {
            if(optionIndex+1>optionNames.length-1)
            {
                optionIndex=0;
            }
            else
            {
                optionIndex++;
            }
        }
        // Confirm returns to the main page, saving first so the new volume reaches the record.
        if(GameView.isKeyPressed(327680))
        {
            screenState=0;
            saveSettings();
            GameView.loadScene(2);
        }
    }
    
    // 绘制选项菜单
    private void drawOptions(Graphics g)
    {
        // Rows start at originY+8, fontHeight+2 apart; the selected row alternates between two
        // colors on even and odd frames and the others use a third, while arrows bracket the
        // selected value and move with MathUtil.wave(frameCount*22)/32.
        GameView.clearScreen(0);
        for(int i=optionNames.length-1;i>=0;i--)
        {
            FontUtil.drawString(g, optionNames[i], GameView.originX+8, GameView.originY+8+(FontUtil.fontHeight +2)*i, i==optionIndex?GameView.frameCount%2==0?-1:-256:-16711936, -16777216, Graphics.TOP);
            FontUtil.drawString(g, optionValues[i], GameView.originX+(GameView.gameWidth/2), GameView.originY+8+(FontUtil.fontHeight +2)*i, i==optionIndex?GameView.frameCount%2==0?-1:-256:-16711936, -16777216, Graphics.TOP);
        }
        FontUtil.drawString(g, "<", (GameView.originX+(GameView.gameWidth/2)-16)+(MathUtil.wave(GameView.frameCount*22))/32, GameView.originY+8+(FontUtil.fontHeight +2)*optionIndex, -16711936, -16777216, Graphics.TOP);
        FontUtil.drawString(g, ">", ((GameView.originX+(GameView.gameWidth/2))+FontUtil.stringWidth(optionValues[optionIndex]))+16-(MathUtil.wave(GameView.frameCount*22))/32, GameView.originY+8+(FontUtil.fontHeight +2)*optionIndex, -16711936, -16777216, Graphics.TOP);
        FontUtil.drawString(GameView.graphics, "确定", this.x+2, (this.y+this.height)-FontUtil.fontHeight -4, -1, -16777216, 253456);
    }
    
    // 更新帮助页面
    private void updateHelp()
    {
        // Confirm advances and wraps, so with six pages index 5 goes back to 0; 131072 leaves for
        // the main page.
        if(GameView.isKeyPressed(327680))
        {
            helpPageIndex++;
            helpPageIndex%=helpPages.length;
        }
        if(GameView.isKeyPressed(131072))
        {
            screenState=0;
            GameView.loadScene(2);
        }
    }
    
    // 绘制帮助页面
    private void drawHelp(Graphics g)
    {
        GameView.clearScreen(0);
        for(int i=0;i<helpPages[helpPageIndex].length;i++)
        {
            FontUtil.drawString(g, helpPages[helpPageIndex][i], (GameView.screenWidth-FontUtil.stringWidth(helpPages[helpPageIndex][i]))/2, 8+i*16, -16711936, -16777216, Graphics.TOP);
        }
        FontUtil.drawString(GameView.graphics, "翻页", this.x+2, (this.y+this.height)-FontUtil.fontHeight -4, -1, -16777216, 253456);
        // The counter shows the 1-based page over the total, for example 3/6, centered on the
        // bottom row.
        FontUtil.drawString(g, new StringBuffer(String.valueOf(helpPageIndex+1)).append("/").append(helpPages.length).toString(), (GameView.screenWidth-FontUtil.stringWidth(new StringBuffer(String.valueOf(helpPageIndex+1)).append("/").append(helpPages.length).toString()))/2, (this.y+this.height)-FontUtil.fontHeight -4, -16711936, -16777216, Graphics.TOP);
        FontUtil.drawString(GameView.graphics, "返回", (this.x+this.width-FontUtil.stringWidth("返回"))-2, (this.y+this.height)-FontUtil.fontHeight -4, -1, -16777216, 253456);
    }
    
    // 更新关于页面
    private void updateAbout()
    {
        if(GameView.isKeyPressed(327680))
        {
            aboutPageIndex++;
            // With a single about page the modulo keeps the index at 0.
            aboutPageIndex%=aboutLines.length;
        }
        if(GameView.isKeyPressed(131072))
        {
            screenState=0;
            GameView.loadScene(2);
        }
    }
    
    // 绘制关于页面
    private void drawAbout(Graphics g)
    {
        GameView.clearScreen(0);
        for(int i=0;i<aboutLines[aboutPageIndex].length;i++)
        {
            FontUtil.drawString(g, aboutLines[aboutPageIndex][i], (GameView.screenWidth-FontUtil.stringWidth(aboutLines[aboutPageIndex][i]))/2, 8+i*16, -16711936, -16777216, Graphics.TOP);
        }
        // The page indicator appears only with more than one about page; with the single page here
        // only the back label is drawn.
        if(aboutLines.length>1)
        {
            FontUtil.drawString(GameView.graphics, "翻页", this.x+2, (this.y+this.height)-FontUtil.fontHeight -4, -1, -16777216, 253456);
            FontUtil.drawString(g, new StringBuffer(String.valueOf(aboutPageIndex+1)).append("/").append(aboutLines.length).toString(), (GameView.screenWidth-FontUtil.stringWidth(new StringBuffer(String.valueOf(aboutPageIndex+1)).append(aboutLines.length+1).toString()))/2, (this.y+this.height)-FontUtil.fontHeight -4, -16711936, -16777216, Graphics.TOP);
        }
        FontUtil.drawString(GameView.graphics, "返回", (this.x+this.width-FontUtil.stringWidth("返回"))-2, (this.y+this.height)-FontUtil.fontHeight -4, -1, -16777216, 253456);
    }
    
    // 加载游戏设置和存档数据
    public static void loadSettings()
    {
        // A record that is missing or not exactly 128 bytes is replaced by defaults, both volumes
        // 50 and level and loop count 0, and written back at once.
        rmsData=Debug.readRecord();
        if(rmsData==null||rmsData.length!=128)
        {
            System.out.println("RMS Data Init ");
            rmsData=new byte[128];
            for(int i=0;i<128;i++)
            {
                rmsData[i]=0;
            }
            rmsData[0]=0x32;
            rmsData[1]=0x32;
            rmsData[10]=0;
            rmsData[11]=0;
            Debug.writeRecord(rmsData);
        }
        // Bytes are signed, so each value read back lies in -128..127.
        soundVolume=rmsData[0];
        effectVolume=rmsData[1];
        GameLevel.levelIndex=rmsData[10];
        GameLevel.loopCount=rmsData[11];
        System.out.println("Save Loaded ");
    }
    
    // 保存游戏设置和存档数据
    public static void saveSettings()
    {
        // Needs rmsData from an earlier loadSettings, which the main page's constructor runs; each
        // cast keeps only the low 8 bits of its value.
        rmsData[0]=(byte)soundVolume;
        rmsData[1]=(byte)effectVolume;
        rmsData[10]=(byte)GameLevel.levelIndex;
        rmsData[11]=(byte)GameLevel.loopCount;
        Debug.writeRecord(rmsData);
    }
    
}
