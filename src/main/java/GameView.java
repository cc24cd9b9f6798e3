/*
 * Drives the game's frame loop on a full-screen canvas: each tick swaps in any pending scene, then
 * repaints synchronously so paint snapshots input, runs the current scene's update and render, and
 * draws a block or bar transition over it. Key events are folded into bit masks between frames and
 * frozen once per frame, so scenes read a stable snapshot through isKeyPressed and isKeyHeld.
 * Scene changes happen in two phases: a load call records the target id and starts a closing
 * transition, and applyPendingScene builds the new scene only after that transition ends, then
 * starts an opening one. All state is static and shared with scenes, which also draw through
 * graphics, resetClip and clearScreen.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 主游戏视图类（画布）
public final class GameView extends Canvas implements Renderable
{
    /**
     * Optional; hideNotify and showNotify forward pause and resume to it only when it is non-null.
     */
    public static AppController controller; // 背景音乐控制器引用
    
    // 键盘输入状态
    private static int keyDown=0;
    /**
     * Bits of keys pressed since the last snapshot; a press and release within one frame still
     * leave the bit set here, so the press is not lost.
     */
    private static int keyPressedBits=0;
    private static int keyReleasedBits=0;
    /**
     * Per-frame copies read by isKeyHeld and isKeyPressed; only snapshotKeys writes them, so they
     * stay fixed for the whole frame.
     */
    private static int keyDownFrame=0;
    private static int keyPressedFrame=0;
    
    // 场景管理
    private static Renderable currentScene=null;
    /**
     * Set by the load methods and consumed by applyPendingScene; pendingSceneId is read only while
     * this is true.
     */
    private static boolean scenePending=false;
    private static int pendingSceneId=0;
    
    // 图形和状态
    public static Graphics graphics=null;
    /**
     * While false, key events wipe the key state instead of recording it, so presses made during a
     * scene change are dropped.
     */
    public static boolean inputReady=true;
    public static boolean updateEnabled=true;
    public static boolean paintEnabled=true;
    /**
     * When false, applyPendingScene clears transitioning first, so a pending scene is built on the
     * next tick without waiting for the closing effect.
     */
    public static boolean transitionAllowed=true;
    public static boolean transitioning=false;
    /**
     * After startTransition this is 2, 4 or 6 for an opening effect and 3, 5 or 7 for a closing
     * one; paint dispatches on it.
     */
    public static int transitionType=0;
    public static int transitionStep=0;
    public static String[] transitionMessage=null;
    /**
     * Counts painted frames of the current scene and is reset to 0 at each scene swap; scenes use
     * it to animate.
     */
    public static int frameCount=0;
    public static boolean paused=false;
    /**
     * While true, paint replaces the whole frame with a fixed notice until a key is pressed.
     */
    public static boolean interrupted=false;
    
    // 屏幕尺寸和布局信息
    public static int offsetX;
    public static int offsetY;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int originX;
    public static int originY;
    public static int gameWidth;
    public static int gameHeight;
    
    // 如果有挂起的场景且不在过渡中，切换到新场景
    private static final void applyPendingScene()
    {
        if(!transitionAllowed)
        {
            transitioning=false;
        }
        // Returns unless a scene is pending and the closing transition has finished; until then
        // the old scene stays current.
        if(!(scenePending&&!transitioning))
        {
            return;
        }
        // Input is disabled and cleared so no key reaches the old or new scene during the swap.
        inputReady=false;
        clearKeys();
        scenePending=false;
        // The old scene reference is dropped before the collection so its memory can be reclaimed
        // before the new scene allocates its own.
        currentScene=null;
        paused=false;
        System.gc();
        // startTransition turns input, update and paint off, but the lines after it turn them back
        // on, so the opening effect is drawn over a live, updating new scene.
        startTransition(0);
        inputReady=true;
        updateEnabled=true;
        paintEnabled=true;
        frameCount=0;
        // Ids other than 1, 2, 7 and 10006 leave currentScene null, after which paint returns
        // early and draws nothing until another load.
        switch(pendingSceneId)
        {
        case 1:
            currentScene=new LoadingScreen();
            break;
        case 2:
            currentScene=new MainMenuScreen();
            break;
        case 7:
            currentScene=new CreditsScreen();
            break;
        case 10006:
            currentScene=new GameLevel();
            break;
        default:
            currentScene=null;
            break;
        }
        System.gc();
        try
        {
            // The 1 ms sleep lets other threads run before tick repaints.
            Thread.sleep(1L);
        }
        catch(Exception ignored)
        {
        }
    }
    
    // 尺寸改变处理（空实现以避免默认）
    public final void sizeChanged(int w, int h)
    {
    }
    
    // 构造函数，初始化屏幕尺寸和布局
    public GameView()
    {
        // Full-screen mode is set before reading getWidth and getHeight so the stored sizes
        // describe the full-screen canvas.
        setFullScreenMode(true);
        screenWidth=getWidth();
        screenHeight=getHeight();
        centerX=screenWidth>>1;
        centerY=screenHeight>>1;
        // The play area is capped at 176 by 208 and centered: on a 240x320 screen gameWidth is
        // 176, offsetX is (240-176)>>1 = 32 and offsetY is (320-208)>>1 = 56; screens at or below
        // the cap get offset 0.
        gameWidth=(screenWidth>=176)?176:screenWidth;
        gameHeight=(screenHeight>=208)?208:screenHeight;
        offsetX=(screenWidth>=gameWidth)?((screenWidth-gameWidth)>>1):(screenWidth-gameWidth);
        offsetY=(screenHeight>=gameHeight)?((screenHeight-gameHeight)>>1):(screenHeight-gameHeight);
        originX=offsetX;
        originY=offsetY;
        Debug.log(new StringBuffer("W=").append(screenWidth).toString());
        Debug.log(new StringBuffer("H=").append(screenHeight).toString());
        Debug.log(new StringBuffer("profiles     :").append(System.getProperty("microedition.profiles")).toString());
        Debug.log(new StringBuffer("configuration:").append(System.getProperty("microedition.configuration")).toString());
        Debug.log(new StringBuffer("locale       :").append(System.getProperty("microedition.locale")).toString());
        Debug.log(new StringBuffer("platform     :").append(System.getProperty("microedition.platform")).toString());
        Debug.log(new StringBuffer("encoding     :").append(System.getProperty("microedition.encoding")).toString());
        if (hasRepeatEvents())
        {
            Debug.log("support Hold Key !");
        }
        if (isDoubleBuffered())
        {
            Debug.log("support Double Buffered !");
        }
        if (hasPointerEvents())
        {
            Debug.log("support Pointer Events !");
        }
        if (hasPointerMotionEvents())
        {
            Debug.log("support Pointer Dragged !");
        }
        System.gc();
        // currentScene is still null here, so loadScene starts no transition and the first tick
        // builds scene 1 directly.
        loadScene(1);
    }
    
    // 将键码转换为位掩码
    private static final int keyCodeToMask(int code)
    {
        // Each key maps to one bit: numeric keys to bits 0 to 9 (KEY_NUM0 is 1, KEY_NUM9 is 512),
        // pound to 1024, star to 2048, and each negative code shares a bit from 4096 up with the
        // positive code beside it, so either code of a pair sets the same flag. Unlisted codes
        // give 0 and change nothing.
        switch(code)
        {
            case -1:
            case 1:
                return 4096;
            case -2:
            case 6:
                return 8192;
            case -3:
            case 2:
                return 16384;
            case -4:
            case 5:
                return 32768;
            case -5:
            case 20:
                return 262144;
            case -6:
            case 21:
                return 65536;
            case -7:
            case 22:
                return 131072;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            case KEY_STAR:
                return 2048;
            case KEY_POUND:
                return 1024;
            default:
                return 0;
        }
    }
    
    // 按键按下事件处理
    public final void keyPressed(int code)
    {
        // Events arriving while input is off reset all key state, so a key held across a scene
        // change must be pressed again to register.
        if(!inputReady)
        {
            clearKeys();
            return;
        }
        int mask=keyCodeToMask(code);
        // The press goes into both the pressed accumulator and the held bits; snapshotKeys later
        // decides what the frame sees.
        keyPressedBits|=mask;
        keyDown|=mask;
    }
    
    // 按键释放事件处理
    public final void keyReleased(int code)
    {
        if(!inputReady)
        {
            clearKeys();
            return;
        }
        int mask=keyCodeToMask(code);
        keyReleasedBits|=mask;
        // Only the held bit is cleared; the pressed bit stays set until the next snapshot, so a
        // tap shorter than one frame is still reported by isKeyPressed.
        keyDown&=~mask;
    }
    
    // 清除所有按键状态
    private static final void clearKeys()
    {
        keyDown=keyPressedBits=keyReleasedBits=0;
    }
    
    // 快照当前按键状态到帧状态
    private static final void snapshotKeys()
    {
        // Copies accumulated presses and current held bits into the frame fields, then clears the
        // accumulators so each press is reported for exactly one frame.
        keyPressedFrame=keyPressedBits;
        keyDownFrame=keyDown;
        keyPressedBits=0;
        keyReleasedBits=0;
    }
    
    // 检查按键在当前帧是否按下
    public static final boolean isKeyPressed(int mask)
    {
        // True when any bit of mask is set, so a combined mask such as 327680 matches either of
        // its keys and -1 matches any key.
        if((keyPressedFrame&mask)==0)
        {
            return false;
        }
        return true;
    }
    
    // 检查按键在当前帧是否按住
    public static final boolean isKeyHeld(int mask)
    {
        if((keyDownFrame&mask)==0)
        {
            return false;
        }
        return true;
    }
    
    // 根据ID加载场景，带过渡
    public static final void loadScene(int sceneId)
    {
        // Records the target and clears input; when a scene is showing, a closing transition with
        // a loading line starts and applyPendingScene waits for it to end, otherwise the swap
        // happens on the next tick.
        inputReady=false;
        clearKeys();
        scenePending=true;
        pendingSceneId=sceneId;
        if(currentScene==null)
        {
            return;
        }
        startTransitionWithMessage(1, new String[] {"读取中..."});
    }
    
    // 根据ID加载场景，带自定义过渡消息
    public static final void loadSceneWithText(int sceneId, String message)
    {
        // Same as loadScene, with the caller's single line as the closing message.
        inputReady=false;
        clearKeys();
        scenePending=true;
        pendingSceneId=sceneId;
        if(currentScene==null)
        {
            return;
        }
        startTransitionWithMessage(1, new String[] {message});
    }
    
    // 根据ID加载场景，带多行过渡消息
    public static final void loadSceneWithTexts(int sceneId, String[] messages)
    {
        // messages is stored as given and drawn as centered lines when the closing effect ends;
        // null shows nothing.
        inputReady=false;
        clearKeys();
        scenePending=true;
        pendingSceneId=sceneId;
        if(currentScene==null)
        {
            return;
        }
        startTransitionWithMessage(1, messages);
    }
    
    // 启动过渡效果，指定类型
    private static final void startTransition(int type)
    {
        // Types 1 and 0 become a random variant: Math.abs(nextInt()%3) is 0, 1 or 2, so type 1
        // becomes 3, 5 or 7 (closing) and type 0 becomes 2, 4 or 6 (opening); other types are
        // kept.
        transitioning=true;
        transitionType=type;
        transitionStep=0;
        // Clears any old message; startTransitionWithMessage sets the new one after this call
        // returns.
        transitionMessage=null;
        if(transitionType==1)
        {
            transitionType=3;
            transitionType+=(Math.abs(new Random().nextInt()%3)*2);
        }
        else if(transitionType==0)
        {
            transitionType=2;
            transitionType+=(Math.abs(new Random().nextInt()%3)*2);
        }
        // Always taken, since transitioning was set above; input, update and paint stay off until
        // the caller turns them back on.
        if(transitioning)
        {
            inputReady=false;
            updateEnabled=false;
            paintEnabled=false;
        }
    }
    
    // 启动过渡效果，带消息
    private static final void startTransitionWithMessage(int type, String[] messages)
    {
        startTransition(type);
        transitionMessage=messages;
    }
    
    // 画布自身的更新（空实现，游戏逻辑由当前场景处理）
    public final void update()
    {
    }
    
    // 画布自身的绘制（空实现，绘制由当前场景处理）
    public final void render(Graphics g)
    {
    }
    
    // 绘制当前场景，并处理过渡效果和消息
    public final void paint(Graphics g)
    {
        try
        {
            // Stored for resetClip, clearScreen and scene code that draws outside render.
            graphics=g;
            if(interrupted)
            {
                // The interrupt screen snapshots keys itself, even with input off; mask -1 has
                // every bit set, so any recorded press resumes. No scene code runs on these
                // frames.
                snapshotKeys();
                if(isKeyPressed(-1))
                {
                    interrupted=false;
                }
                clearScreen(0);
                drawMessage(g, new String[] {"游戏被中断", "按任意键继续"});
                return;
            }
            if(currentScene==null)
            {
                return;
            }
            // Without input the accumulators are wiped, while the frame fields keep the last
            // snapshot.
            if(inputReady)
            {
                snapshotKeys();
            }
            else
            {
                clearKeys();
            }
            if(updateEnabled)
            {
                currentScene.update();
            }
            if(paintEnabled)
            {
                currentScene.render(g);
            }
            // Not advanced on interrupt frames or when no scene exists, because those return
            // earlier.
            frameCount++;
            if(!transitioning)
            {
                return;
            }
            // Only the closing variants 3, 5 and 7 set this, on the frame they finish, so the
            // message appears once the screen is covered, just before the next tick builds the
            // pending scene.
            boolean drawMsg=false;
            // The scene may have left a narrower clip; resetting it lets the overlay cover the
            // whole screen.
            resetClip();
            g.setColor(0);
            switch(transitionType)
            {
            // Opening: a grid of 16-pixel black cells, each shrinking by 2 pixels per step toward
            // its center; at step 8 the size is 0 and the effect ends.
            case 2:
                for(int row=screenHeight/16;row>=0;row--)
                {
                    for(int col=screenWidth/16;col>=0;col--)
                    {
                        g.fillRect(col*16+transitionStep, row*16+transitionStep, 16-(transitionStep<<1), 16-(transitionStep<<1));
                    }
                }
                if(transitionStep<<1>=16)
                {
                    transitioning=false;
                }
                break;
            // Closing: black squares 2*step wide grow from each cell's center; the effect ends at
            // step 9, when 18 > 16 and every cell is covered.
            case 3:
                for(int row=screenHeight/16;row>=0;row--)
                {
                    for(int col=screenWidth/16;col>=0;col--)
                    {
                        g.fillRect(col*16+8-transitionStep, row*16+8-transitionStep, transitionStep<<1, transitionStep<<1);
                    }
                }
                if(transitionStep<<1>16)
                {
                    drawMsg=true;
                    transitioning=false;
                }
                break;
            // Opening: two black bars retreat from the middle by 8 pixels per step; on a 208-pixel
            // screen the half height 104 is reached at step 13.
            case 4:
                graphics.fillRect(0, 0, screenWidth, (screenHeight>>1)-(transitionStep<<3));
                graphics.fillRect(0, (screenHeight>>1)+(transitionStep<<3), screenWidth, (screenHeight>>1)-(transitionStep<<3));
                if(transitionStep<<3>=screenHeight>>1)
                {
                    transitioning=false;
                }
                break;
            // Closing: bars grow from top and bottom by 8 pixels per step; on a 208-pixel screen
            // they pass the middle at step 14, since 112 > 104.
            case 5:
                graphics.fillRect(0, 0, screenWidth, transitionStep<<3);
                graphics.fillRect(0, screenHeight-(transitionStep<<3), screenWidth, transitionStep<<3);
                if(transitionStep<<3>screenHeight>>1)
                {
                    drawMsg=true;
                    transitioning=false;
                }
                break;
            // Opening on the horizontal axis: on a 176-pixel screen the half width 88 is reached
            // at step 11.
            case 6:
                graphics.fillRect(0, 0, (screenWidth>>1)-(transitionStep<<3), screenHeight);
                graphics.fillRect((screenWidth>>1)+(transitionStep<<3), 0, (screenWidth>>1)-(transitionStep<<3), screenHeight);
                if(transitionStep<<3>=screenWidth>>1)
                {
                    transitioning=false;
                }
                break;
            // Closing on the horizontal axis: on a 176-pixel screen the bars pass the middle at
            // step 12, since 96 > 88.
            case 7:
                graphics.fillRect(0, 0, transitionStep<<3, screenHeight);
                graphics.fillRect(screenWidth-(transitionStep<<3), 0, transitionStep<<3, screenHeight);
                if(transitionStep<<3>screenWidth>>1)
                {
                    drawMsg=true;
                    transitioning=false;
                }
                break;
            }
            if(drawMsg&&transitionMessage!=null)
            {
                drawMessage(g, transitionMessage);
            }
            // Advanced after drawing, so the first transition frame draws step 0; startTransition
            // resets it for the next effect.
            transitionStep++;
        }
        catch(RuntimeException e)
        {
            // A runtime error ends only this frame; the next tick paints again.
            e.printStackTrace();
        }
    }
    
    // 每帧调用：应用挂起场景，然后立即重绘
    public final void tick()
    {
        // The swap runs before the repaint so paint never sees a half-replaced scene;
        // serviceRepaints makes paint finish before tick returns, so each tick is one frame.
        applyPendingScene();
        repaint();
        serviceRepaints();
    }
    
    // 绘制消息行，居中
    private static void drawMessage(Graphics g, String[] lines)
    {
        // The block reserves one row more than the line count: with fontHeight 12 and two lines on
        // a 208-pixel screen, startY is (208-13*3)>>1 = 84, and lines sit 13 pixels apart, each
        // centered horizontally.
        int startY=(screenHeight-(FontUtil.fontHeight+1)*(lines.length+1))>>1;
        for(int i=0;i<lines.length;i++)
        {
            FontUtil.drawString(g, lines[i], (screenWidth-FontUtil.stringWidth(lines[i]))>>1, startY+(FontUtil.fontHeight +1)*i, 16777215, 0, Graphics.TOP);
        }
    }
    
    // 重置图形裁剪区域
    public static final void resetClip()
    {
        // Uses graphics captured by paint, so this and clearScreen are valid only after the first
        // paint.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    // 清屏，填充指定颜色
    public static final void clearScreen(int color)
    {
        resetClip();
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }
    
    // 隐藏通知处理
    public final void hideNotify()
    {
        // Hiding pauses the level, even when no controller is attached. showNotify does not clear
        // paused; only a scene swap or the left soft key does.
        paused=true;
        if(controller==null)
        {
            return;
        }
        controller.pause();
    }
    
    // 显示通知处理
    public final void showNotify()
    {
        // Without a controller nothing happens here.
        if(controller==null)
        {
            return;
        }
        controller.resume();
    }
    
    // 指针事件处理（空，支持但未实现）
    public final void pointerPressed(int x, int y)
    {
    }
    
    public final void pointerReleased(int x, int y)
    {
    }
    
    public final void pointerDragged(int x, int y)
    {
    }
    
}
