import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One Canvas holds all game state. The run() thread draws into an offscreen buffer, and key events
 * from the event thread change gameState and the flags.
 */
class GameScreen
  extends Canvas
  implements Runnable
{
  /**
   * RAD_W/RAD_H are the radar size and also the base unit for sprite, range and speed sizes.
   * FIELD_W/FIELD_H match the 25 by 16 px map.
   */
  private static final int RAD_W = 32,
                           RAD_H = 32,
                           FIELD_W = 400,
                           FIELD_H = 400,
                           MAX_UNITS = 32,
                           MAX_RESOURCES = 3,
                           MAX_EXPLOSIONS = 32;
  private Random r = new Random();
  private volatile Thread thread;
  private Graphics g;
  private Image tiles[],
                gdragon[],
                rdragon[],
                phoenix[],
                bphoenix[],
                forest,
                lair,
                volcano,
                explosion[],
                font,
                splash,
                title,
                cursor,
                radImage[],
                waypoint,
                img,
                food,
                icons[];
  private byte map[];
  
  //game data
  private int loopcounter,
              action,
              gameState,
              mission,
              holdtheline,
              numlevels,
              cur,
              mcur,
              kcur,
              titleY,
              unitShown,
              radFrame,
              radFlag;
  private boolean UP_PRESSED,
                  DOWN_PRESSED,
                  LEFT_PRESSED,
                  RIGHT_PRESSED;
  
  private int keyA,
              keyB,
              keyC,
              keyD;
              
  //resource and player data
  private int rHP[],
              rX[],
              rY[],
              pRange[],
              pType[],
              pAtk[],
              pSpd[],
              pHP[],
              pMaxHP[],
              pAP[],
              pX[],
              pY[],
              pXDest[],
              pYDest[],
              pFrame[],
              pDirection[];
  private boolean pChosen[];
  private int pLairHP,
              pLairX,
              pLairY,
              resource,
              training,
              ptrained,
              numgdragons,
              bgX,
              bgY,
              curX,
              curY,
              bX[],
              bY[],
              bXDest[],
              bYDest[],
              bActive[];
              
  //enemy data
  private int eRange[],
              eType[],
              eAtk[],
              eSpd[],
              eHP[],
              eMaxHP[],
              eAP[],
              eX[],
              eY[],
              eXDest[],
              eYDest[],
              eFrame[],
              eDirection[];
  private int eLairHP,
              eLairX,
              eLairY,
              eresource,
              etraining,
              etrained,
              numrdragons,
              eTrain,
              ebX[],
              ebY[],
              ebXDest[],
              ebYDest[],
              ebActive[];
  
  //explosion data
  private int explX[] = new int[MAX_EXPLOSIONS],
              explY[] = new int[MAX_EXPLOSIONS],
              expl[] = new int[MAX_EXPLOSIONS];

  /**
   * Reads the unlocked-mission count from record 1 of the "numlevels" store. On first run it
   * writes 1 instead. Failures are ignored, and numlevels keeps its previous value.
   */
  public void LoadGame()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try
    {
      //open recordstore
      RecordStore rs = RecordStore.openRecordStore("numlevels", true);
      try
      {
        //write default values
        if (rs.getNumRecords()==0)
        {
          numlevels = 1;
          dos.writeInt(numlevels);
          byte b[] = baos.toByteArray();
          dos.close();
          rs.addRecord(b, 0, b.length);
        }
        else
        {
          //read values
          byte data[] = rs.getRecord(1);
          ByteArrayInputStream bais = new ByteArrayInputStream(data);
          DataInputStream dis = new DataInputStream(bais);
          numlevels = dis.readInt();
          dis.close();
        }
      }
      catch (IOException io) {}
      rs.closeRecordStore();
    }
    catch (RecordStoreException rse) {}
  }
  
  /**
   * Record 1 only ever grows: it stores max(numlevels, mission). An empty store is initialised to
   * 1 instead.
   */
  public void SaveGame()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try
    {
      //open recordstore
      RecordStore rs = RecordStore.openRecordStore("numlevels", true);
      try
      {
        //write values
        if (rs.getNumRecords()==0)
        {
          numlevels = 1;
          dos.writeInt(numlevels);
          byte b[] = baos.toByteArray();
          dos.close();
          rs.addRecord(b, 0, b.length);
        }
        else
        {
          if (numlevels<mission)
          {
            numlevels = mission;
          }
          dos.writeInt(numlevels);
          byte b[] = baos.toByteArray();
          dos.close();
          rs.setRecord(1, b, 0, b.length);
        }
      }
      catch (IOException io) {}
      rs.closeRecordStore();
    }
    catch (RecordStoreException rse) {}
  }
  
  /**
   * Resets one mission. The arrays are reallocated, so every slot past the starting units has HP 0
   * and counts as free.
   */
  public void initGame()
  {
    holdtheline = 3000;
    loopcounter = 0;
    action = 0;
    radFrame = 0;
    radFlag = 1;
    // bgX/bgY must be zero before placement, because every position below is stored in screen
    // space with this offset.
    bgX = bgY = 0;
    
    pRange = new int[MAX_UNITS];
    pType = new int[MAX_UNITS];
    pAtk = new int[MAX_UNITS];
    pSpd = new int[MAX_UNITS];
    pHP = new int[MAX_UNITS];
    pMaxHP = new int[MAX_UNITS];
    pAP = new int[MAX_UNITS];
    pX = new int[MAX_UNITS];
    pY = new int[MAX_UNITS];
    pXDest = new int[MAX_UNITS];
    pYDest = new int[MAX_UNITS];
    pFrame = new int[MAX_UNITS];
    pDirection = new int[MAX_UNITS];
    pChosen = new boolean[MAX_UNITS];
    bX = new int[MAX_UNITS];
    bY = new int[MAX_UNITS];
    bXDest = new int[MAX_UNITS];
    bYDest = new int[MAX_UNITS];
    bActive = new int[MAX_UNITS];
    
    eRange = new int[MAX_UNITS];
    eType = new int[MAX_UNITS];
    eAtk = new int[MAX_UNITS];
    eSpd = new int[MAX_UNITS];
    eHP = new int[MAX_UNITS];
    eMaxHP = new int[MAX_UNITS];
    eAP = new int[MAX_UNITS];
    eX = new int[MAX_UNITS];
    eY = new int[MAX_UNITS];
    eXDest = new int[MAX_UNITS];
    eYDest = new int[MAX_UNITS];
    eFrame = new int[MAX_UNITS];
    eDirection = new int[MAX_UNITS];
    ebX = new int[MAX_UNITS];
    ebY = new int[MAX_UNITS];
    ebXDest = new int[MAX_UNITS];
    ebYDest = new int[MAX_UNITS];
    ebActive = new int[MAX_UNITS];
    
    rHP = new int[MAX_RESOURCES];
    rX = new int[MAX_RESOURCES];
    rY = new int[MAX_RESOURCES];
    // Resources must be placed before any unit, because nearestResourceX/Y read rX, rY and rHP.
    // There is one forest per horizontal band of FIELD_H/3 = 133 px. For example, i = 2 gives y
    // from 266 to 297.
    for (int i = 0; i < MAX_RESOURCES; i++)
    {
      rHP[i] = 10000;
      rX[i] = random(FIELD_W-RAD_W);
      rY[i] = random(RAD_H)+i*(FIELD_H/3);
    }
    
    //init player lair
    pLairHP = 1000;
    // The player lair goes in the top half of the field (y 0 to 199). The enemy lair goes in the
    // bottom half (y 200 to 367).
    pLairX = random(FIELD_W-RAD_W);
    pLairY = random(FIELD_H/2);
    
    //init player dragon
    numgdragons = 2;
    ptrained = numgdragons;
    for (int i = 0; i < numgdragons; i++)
    {
      pRange[i] = RAD_W*2;
      pType[i] = 1;
      pAtk[i] = 10;
      pSpd[i] = RAD_W/8;
      pMaxHP[i] = 100;
      pHP[i] = pMaxHP[i];
      pAP[i] = 0;
      pX[i] = pLairX+random(RAD_W/2);
      pY[i] = pLairY+random(RAD_H/2);
      pXDest[i] = nearestResourceX(pX[i], pY[i])+RAD_W/4;
      pYDest[i] = nearestResourceY(pX[i], pY[i])+RAD_H/4;
      pFrame[i] = 0;
      pDirection[i] = 0;
      pChosen[i] = false;
      bActive[i] = 0;
    }
    
    //init computer lair
    if (mission==1)
    {
      eLairHP = 0;
    }
    else
    {
      eLairHP = 1000;
    }
    eLairX = random(FIELD_W-RAD_W);
    eLairY = random(FIELD_H/2-RAD_H)+FIELD_H/2;
    
    //init computer dragons
    if (mission==1)
    {
      numrdragons = 3;
    }
    else
    {
      numrdragons = 4;
    }
    etrained = numrdragons;
    for (int i = 0; i < numrdragons; i++)
    {
      // Slots 0 to 2 are ground units. Mission 2 and later add one air unit in slot 3.
      if (i<3)
      {
        //ground units
        eRange[i] = RAD_W*2;
        eType[i] = 1;
        eAtk[i] = 10;
        eSpd[i] = RAD_W/8;
        eMaxHP[i] = 100;
        eHP[i] = eMaxHP[i];
        eAP[i] = 0;
        eX[i] = eLairX+random(RAD_W/2);
        eY[i] = eLairY+random(RAD_H/2);
        eXDest[i] = nearestResourceX(eX[i], eY[i])+RAD_W/4;
        eYDest[i] = nearestResourceY(eX[i], eY[i])+RAD_H/4;
        eFrame[i] = 0;
        eDirection[i] = 0;
        ebActive[i] = 0;
      }
      else
      {
        //air units
        eRange[i] = RAD_W*4;
        eType[i] = 2;
        eAtk[i] = 5;
        eSpd[i] = RAD_W/2;
        eMaxHP[i] = 130;
        eHP[i] = eMaxHP[i];
        eAP[i] = 0;
        eX[i] = eLairX+random(RAD_W/2);
        eY[i] = eLairY+random(RAD_H/2);
        eXDest[i] = random(FIELD_W-RAD_W/2);
        eYDest[i] = random(FIELD_H-RAD_H/2);
        eFrame[i] = 0;
        eDirection[i] = 0;
        ebActive[i] = 0;
      }
    }
    
    //init cursor
    curX = getWidth()/2;
    curY = getHeight()/2;
    resource = 0;
    eresource = 0;
    training = 0;
    etraining = 0;
    
    //init explosions
    for (int i = 0; i < MAX_EXPLOSIONS; i++)
    {
      expl[i] = 0;
    }
  }

  /**
   * Images and the map load first. Key codes and the offscreen buffer follow, and saved progress
   * is loaded last.
   */
  public GameScreen()
  {
    //init images
    try
    {
      waypoint = Image.createImage("/waypoint.png");
      food = Image.createImage("/food.png");
      icons = new Image[3];
      for (int i = 0; i < icons.length; i++)
      {
        icons[i] = Image.createImage("/unit"+i+".png");
      }
      radImage = new Image[9];
      for (int i = 0; i < radImage.length; i++)
      {
        radImage[i] = Image.createImage("/radar"+i+".png");
      }
      
      //load map data
      InputStream is = getClass().getResourceAsStream("/map.bin");
      map = new byte[625];
      is.read(map, 0, map.length);
      is.close();
      
      //init maptiles
      tiles = new Image[4];
      for (int i = 0; i < tiles.length; i++)
      {
        tiles[i] = Image.createImage("/tiles"+i+".png");
      }
      
      gdragon = new Image[8];
      rdragon = new Image[8];
      phoenix = new Image[8];
      bphoenix = new Image[8];
      explosion = new Image[8];
      for (int i = 0; i < gdragon.length; i++)
      {
        gdragon[i] = Image.createImage("/salamander"+i+".png");
        rdragon[i] = Image.createImage("/rdragon"+i+".png");
        phoenix[i] = Image.createImage("/phoenix"+i+".png");
        bphoenix[i] = Image.createImage("/bphoenix"+i+".png");
        explosion[i] = Image.createImage("/explosion"+i+".png");
      }
      
      forest = Image.createImage("/forest.png");
      lair = Image.createImage("/cave.png");
      volcano = Image.createImage("/volcano.png");
      cursor = Image.createImage("/pointer.png");
      font = Image.createImage("/font5.png");
      splash = Image.createImage("/gamezone_100x64.png");
      title = Image.createImage("/title_shaded.png");
    }
    catch (IOException io) {}
    
    //init game data
    gameState = 0;
    mission = 1;
    cur = mcur = kcur = 0;
    titleY = getHeight();
    unitShown = 0;
    eTrain = 1;
    
    //init key values
    keyA = KEY_NUM1;
    keyB = KEY_NUM3;
    keyC = KEY_NUM7;
    keyD = KEY_NUM9;
    
    //init key states and screen buffer
    UP_PRESSED = false;
    DOWN_PRESSED = false;
    LEFT_PRESSED = false;
    RIGHT_PRESSED = false;
    // All drawing goes to this buffer at the size read here. paint only copies it to the screen.
    img = Image.createImage(getWidth(), getHeight());
    g = img.getGraphics();
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    
    //load saved progress
    LoadGame();
  }
  
  public void paint(Graphics g)
  {
    g.drawImage(img, 0, 0, g.TOP|g.LEFT);
  }
  
  public void keyPressed(int keyCode)
  {
    //get gameaction
    int action = getGameAction(keyCode);
    
    switch (gameState)
    {
      case 0:
        if (action == Canvas.UP)
        {
          // cur wraps within the three menu entries, 0 to 2.
          if (--cur < 0)
          {
            cur = 2;
          }
        }
        else
        if (action == Canvas.DOWN)
        {
          if (++cur > 2)
          {
            cur = 0;
          }
        }
        if (action == Canvas.FIRE)
        {
          switch (cur)
          {
            case 0:
              gameState = 1;
              break;
            case 1:
              gameState = 5;
              break;
            case 2:
              gameState = 6;
              break;
          }
        }
        break;
      case 1:
        //get keys
        if (action == Canvas.UP)
        {
          // mcur wraps within the unlocked missions, 0 to numlevels-1.
          if (--mcur < 0)
          {
            mcur = numlevels-1;
          }
        }
        else
        if (action == Canvas.DOWN)
        {
          if (++mcur > numlevels-1)
          {
            mcur = 0;
          }
        }
        if (action == Canvas.FIRE)
        {
          mission = mcur + 1;
          gameState = 2;
        }
        break;
      case 2:
        if (action == Canvas.FIRE)
        {
          initGame();
          gameState = 3;
        }
        break;
      case 3:
        //get game keys
        if (action == Canvas.UP)
        {
          UP_PRESSED = true;
        }
        else if (action == Canvas.DOWN)
        {
          DOWN_PRESSED = true;
        }
        if (action == Canvas.LEFT)
        {
          LEFT_PRESSED = true;
        }
        else if (action == Canvas.RIGHT)
        {
          RIGHT_PRESSED = true;
        }
        if (action == Canvas.FIRE)
        {
          this.action = 1;
        }
        if (keyCode == keyA)
        {
          this.action = 2;
        }
        if (keyCode == keyB)
        {
          this.action = 3;
        }
        if (keyCode == keyC)
        {
          //select unit
          if (training == 0)
          {
            // unitShown cycles 0 to 2 and is locked while training runs. Unit 0 costs 0, which
            // sets training to 0, so no training starts.
            if (++unitShown > 2)
            {
              unitShown = 0;
            }
          }
        }
        if (keyCode == keyD)
        {
          //train
          if (numgdragons < MAX_UNITS && training == 0 && resource >= unitShown*100 && pLairHP > 0)
          {
            // The cost doubles as the training time in frames. For example, unit 2 costs 200
            // resources and takes 200 frames.
            training = unitShown*100;
            //raise RAD
            radFlag = 0;
          }
          else if (training > 0)
          {
            //cancel training
            training = 0;
            //lower RAD
            radFlag = 1;
          }
        }
        break;
      case 4:
        //if press fire, goto next mission
        if (action == Canvas.FIRE)
        {
          // Defeat is the same condition run() uses to leave play, checked again here to pick the
          // screen.
          if (pLairHP == 0 && numgdragons == 0)
          {
            //your lair was destroyed, go to game over screen
            gameState = 8;
          }
          else
          if (++mission > 1)
          {
            //goto game completed screen
            gameState = 7;
            mission = 1;
          }
          else
          {
            //goto mission briefing
            gameState = 2;
            
            //save game
            SaveGame();
          }
        }
        break;
      case 5:
      case 6:
      case 7:
      case 8:
        if (action == Canvas.FIRE)
        {
          gameState = 0;
        }
        break;
    }
  }
  
  /**
   * Released keys are cleared in every state, so no direction stays held when play resumes.
   */
  public void keyReleased(int keyCode)
  {
    int action = getGameAction(keyCode);
        
    //get game keys
    if (action == Canvas.UP)
    {
      UP_PRESSED = false;
    }
    else if (action == Canvas.DOWN)
    {
      DOWN_PRESSED = false;
    }
    if (action == Canvas.LEFT)
    {
      LEFT_PRESSED = false;
    }
    else if (action == Canvas.RIGHT)
    {
      RIGHT_PRESSED = false;
    }
  }

  public void run()
  {
    // hideNotify clears thread, which ends this loop and every inner state loop. Each inner loop
    // also checks thread, so a stopped thread cannot stay stuck in a state.
    while (thread==Thread.currentThread())
    {
      while (gameState==0 && thread==Thread.currentThread())
      {
        g.setColor(0,0,0);
        g.fillRect(0,0,getWidth(),getHeight());
        g.setColor(0,255,0);
        
        //draw title and images
        if (titleY > getHeight()-27)
        {
          titleY -= 2;
          g.drawImage(splash,(getWidth()-splash.getWidth())/2,(getHeight()-splash.getHeight())/2,g.TOP|g.LEFT);
          if (titleY <= getHeight()-27)
          {
            try
            {
              splash = Image.createImage("/splash.png");
            }
            catch (IOException e) {}
          }
        }
        else if (titleY > 12)
        {
          titleY -= 2;
          g.drawImage(splash,(getWidth()-splash.getWidth())/2,(getHeight()-splash.getHeight())/2,g.TOP|g.LEFT);
          g.drawImage(title,(getWidth()-title.getWidth())/2,titleY,g.TOP|g.LEFT);
          // splash is released only after its last draw. titleY never rises above 12 again, so
          // later returns to the menu skip straight to the last branch.
          if (titleY <= 12)
          {
            splash = null;
          }
        }
        else
        {
          String menu[] = {"START GAME", "VIEW CONTROLS", "VIEW GAME INFO"};
          g.drawImage(title,(getWidth()-title.getWidth())/2,titleY,g.TOP|g.LEFT);
          for (int i = 0; i < menu.length; i++)
          {
            if (i==cur)
            {
              //mark selected
              g.setColor(255,0,0);
              g.fillRect(getWidth()/2-25,64+i*12,Font.getDefaultFont().stringWidth(menu[i]),Font.getDefaultFont().getHeight());
              g.setColor(0,255,0);
            }
            g.drawString(menu[i],getWidth()/2-25,64+i*12,g.TOP|g.LEFT);
          }
        }
        
        repaint();
        try
        {
          thread.sleep(60);
        }
        catch (InterruptedException e)
        {
        }
      }
      while (gameState==1 && thread==Thread.currentThread())
      {
        String menu[] = {"GATHER 1000 RESOURCES",  "TRAIN 12 UNITS", "DEFEND OUR LAIR", "ELIMINATE ALL ENEMIES"};
        
        //draw mission menu
        g.setColor(0,0,0);
        g.fillRect(0,0,getWidth(),getHeight());
        g.setColor(0,255,0);
        g.drawString("SELECT MISSION",0,0,g.TOP|g.LEFT);
        for (int i = 0; i < menu.length; i++)
        {
          if (i==mcur)
          {
            //mark selected
            g.setColor(255,0,0);
            g.fillRect(0,24+i*12,Font.getDefaultFont().stringWidth(menu[i]),Font.getDefaultFont().getHeight());
            g.setColor(0,255,0);
          }
          // Only unlocked missions are drawn, but the highlight follows mcur.
          if (i < numlevels)
          {
            g.drawString(menu[i],0,24+i*12,g.TOP|g.LEFT);
          }
        }
        
        repaint();
        try
        {
          thread.sleep(60);
        }
        catch (InterruptedException e)
        {
        }
      }
      while (gameState==2 && thread==Thread.currentThread())
      {
        g.setColor(0,0,0);
        g.fillRect(0,0,getWidth(),getHeight());
        g.setColor(0,255,0);
        g.drawString("MISSION "+mission,getWidth()/2-22,0,g.TOP|g.LEFT);
        
        //draw game briefing and objective
        g.drawString("BRIEFING:",0,12,g.TOP|g.LEFT);
        g.drawString("OBJECTIVE:",0,72,g.TOP|g.LEFT);
        switch (mission)
        {
          case 1:
            g.drawString("Welcome to Age Of Dragons!",0,24,g.TOP|g.LEFT);
            g.drawString("This is your first mission,",0,36,g.TOP|g.LEFT);
            g.drawString("complete the objectives to",0,48,g.TOP|g.LEFT);
            g.drawString("move in the next mission.",0,60,g.TOP|g.LEFT);
            g.drawString("- Gather 1000 resources.",0,84,g.TOP|g.LEFT);
            break;
          case 2:
            g.drawString("Good work, brood! But the",0,24,g.TOP|g.LEFT);
            g.drawString("enemies are moving very",0,36,g.TOP|g.LEFT);
            g.drawString("fast, you must build your",0,48,g.TOP|g.LEFT);
            g.drawString("forces immediately.",0,60,g.TOP|g.LEFT);
            g.drawString("- Train 12 units.",0,84,g.TOP|g.LEFT);
            break;
          case 3:
            g.drawString("The enemies are getting",0,24,g.TOP|g.LEFT);
            g.drawString("ready to attack you. You",0,36,g.TOP|g.LEFT);
            g.drawString("should hold your forces",0,48,g.TOP|g.LEFT);
            g.drawString("until their attacks calms.",0,60,g.TOP|g.LEFT);
            g.drawString("- Defend our lair.",0,84,g.TOP|g.LEFT);
            break;
          case 4:
            g.drawString("This is the final mission.",0,24,g.TOP|g.LEFT);
            g.drawString("You should use all the",0,36,g.TOP|g.LEFT);
            g.drawString("skills you learned to",0,48,g.TOP|g.LEFT);
            g.drawString("finish the enemies.",0,60,g.TOP|g.LEFT);
            g.drawString("- Eliminate all enemies.",0,84,g.TOP|g.LEFT);
            break;
        }

        repaint();
        
        //wait until a key is pressed
        while (gameState==2 && thread==Thread.currentThread())
        {
        }
      }
      while (gameState==3 && thread==Thread.currentThread())
      {
        //move the game background only if pointer is on the edges
        if (UP_PRESSED)
        {
          if (curY > 0)
          {
            curY-=4;
          }
          else if (bgY < 0)
          {
            bgY+=4;
            pLairY+=4;
            eLairY+=4;
            for (int i = 0; i < MAX_RESOURCES; i++)
            {
              rY[i]+=4;
            }
            for (int i = 0; i < MAX_UNITS; i++)
            {
              pY[i]+=4;
              pYDest[i]+=4;
              bY[i]+=4;
              bYDest[i]+=4;
              eY[i]+=4;
              eYDest[i]+=4;
              ebY[i]+=4;
              ebYDest[i]+=4;
              // explX/explY are indexed up to MAX_UNITS here, so MAX_EXPLOSIONS must stay at least
              // MAX_UNITS.
              explY[i]+=4;
            }
          }
        }
        else if (DOWN_PRESSED)
        {
          if (curY < getHeight()-8)
          {
            curY+=4;
          }
          else if (bgY > getHeight()-FIELD_H)
          {
            bgY-=4;
            pLairY-=4;
            eLairY-=4;
            for (int i = 0; i < MAX_RESOURCES; i++)
            {
              rY[i]-=4;
            }
            for (int i = 0; i < MAX_UNITS; i++)
            {
              pY[i]-=4;
              pYDest[i]-=4;
              bY[i]-=4;
              bYDest[i]-=4;
              eY[i]-=4;
              eYDest[i]-=4;
              ebY[i]-=4;
              ebYDest[i]-=4;
              explY[i]-=4;
            }
          }
        }
        if (LEFT_PRESSED)
        {
          if (curX > 0)
          {
            curX-=4;
          }
          else if (bgX < 0)
          {
            bgX+=4;
            pLairX+=4;
            eLairX+=4;
            for (int i = 0; i < MAX_RESOURCES; i++)
            {
              rX[i]+=4;
            }
            for (int i = 0; i < MAX_UNITS; i++)
            {
              pX[i]+=4;
              pXDest[i]+=4;
              bX[i]+=4;
              bXDest[i]+=4;
              eX[i]+=4;
              eXDest[i]+=4;
              ebX[i]+=4;
              ebXDest[i]+=4;
              explX[i]+=4;
            }
          }
        }
        else if (RIGHT_PRESSED)
        {
          if (curX < getWidth()-8)
          {
            curX+=4;
          }
          else if (bgX > getWidth()-FIELD_W)
          {
            bgX-=4;
            pLairX-=4;
            eLairX-=4;
            for (int i = 0; i < MAX_RESOURCES; i++)
            {
              rX[i]-=4;
            }
            for (int i = 0; i < MAX_UNITS; i++)
            {
              pX[i]-=4;
              pXDest[i]-=4;
              bX[i]-=4;
              bXDest[i]-=4;
              eX[i]-=4;
              eXDest[i]-=4;
              ebX[i]-=4;
              ebXDest[i]-=4;
              explX[i]-=4;
            }
          }
        }
        
        //increment the loopcounter
        loopcounter++;
        
        
        //do game
        //draw map
        for (int i = 0; i < map.length; i++)
        {
          // The map is 25 by 25 tiles of 16 px: 25*16 = 400 = FIELD_W. Each map byte indexes
          // tiles, so it must be 0 to 3. For example, i = 26 lands at (bgX+16, bgY+16).
          g.drawImage(tiles[map[i]],bgX+(i%25)*16,bgY+(i/25)*16,g.TOP|g.LEFT);
        }
        
        //draw player structures
        if (pLairHP > 0)
        {
          // A lair below 500 regains 1 HP per frame. Above 500 it does not regenerate, and the bar
          // is scaled to 1000.
          if (pLairHP < 500)
          {
            pLairHP++;
          }
          g.drawImage(lair,pLairX,pLairY,g.TOP|g.LEFT);
          if (collision(pLairX,pLairY,RAD_W,RAD_H,curX,curY,8,8))
          {
            //show health
            g.fillRect(pLairX,pLairY-6,RAD_W*pLairHP/1000,3);
            if (training > 0)
            {
              //show training
              g.setColor(0,0,255);
              // training > 0 only after keyD set it to unitShown*100, and unitShown cannot change
              // while training runs, so the divisor is at least 100 here.
              g.fillRect(pLairX,pLairY-4,RAD_W*training/(unitShown*100),3);
            }
            g.setColor(0,0,0);
            g.drawRect(pLairX,pLairY-6,RAD_W,3);
            g.drawRect(pLairX,pLairY-4,RAD_W,3);
            g.setColor(0,255,0);
          }
          // Radar scale maps 400 field pixels to 32 radar pixels. For example, pLairX-bgX = 200
          // puts the dot at 16.
          g.fillRect(RAD_W*(pLairX-bgX)/FIELD_W,RAD_H*(pLairY-bgY)/FIELD_H,2,2);
        }
        if (eLairHP > 0)
        {
          if (eLairHP < 500)
          {
            eLairHP++;
          }
          g.drawImage(volcano,eLairX,eLairY,g.TOP|g.LEFT);
          if (collision(eLairX,eLairY,RAD_W,RAD_H,curX,curY,8,8))
          {
            //show health
            g.fillRect(eLairX,eLairY-6,RAD_W*eLairHP/1000,3);
            //show training
            g.setColor(0,0,255);
            // eTrain starts at 1 in the constructor and is only set to 1 or 2, so this divisor is
            // never zero.
            g.fillRect(eLairX,eLairY-4,RAD_W*etraining/(eTrain*100),3);
            g.setColor(0,0,0);
            g.drawRect(eLairX,eLairY-6,RAD_W,3);
            g.drawRect(eLairX,eLairY-4,RAD_W,3);
            g.setColor(0,255,0);
          }
          g.setColor(255,0,0);
          g.fillRect(RAD_W*(eLairX-bgX)/FIELD_W,RAD_H*(eLairY-bgY)/FIELD_H,2,2);
          g.setColor(0,255,0);
        }
        
        //draw resources
        for (int i = 0; i < MAX_RESOURCES; i++)
        {
          g.drawImage(forest,rX[i],rY[i],g.TOP|g.LEFT);
          if (collision(rX[i],rY[i],RAD_W,RAD_H,curX,curY,8,8))
          {
            //show health
            g.fillRect(rX[i],rY[i]-4,RAD_W*rHP[i]/10000,3);
            g.setColor(0,0,0);
            g.drawRect(rX[i],rY[i]-4,RAD_W,3);
          }
          g.setColor(255,255,0);
          g.fillRect(RAD_W*(rX[i]-bgX)/FIELD_W,RAD_H*(rY[i]-bgY)/FIELD_H,2,2);
          g.setColor(0,255,0);
        }
        
        //do loop for every unit
        for (int i = 0; i < MAX_UNITS; i++)
        {
          if (pHP[i] > 0)
          {
            //move unit to target destination
            if (loopcounter%8==0 && ++pFrame[i] > 1)
            {
              pFrame[i]=0;
            }
            // Direction 0 moves up and 2 moves down. Left (3) or right (1) replaces it only while
            // the horizontal gap is larger.
            if (pY[i]>pYDest[i])
            {
              // Each axis moves 1 px per frame and is clamped so it never passes the destination.
              pDirection[i] = 0;
              pY[i]--;
              if (pY[i]<pYDest[i])
              {
                pY[i]=pYDest[i];
              }
            }
            else if (pY[i]<pYDest[i])
            {
              pDirection[i] = 2;
              pY[i]++;
              if (pY[i]>pYDest[i])
              {
                pY[i]=pYDest[i];
              }
            }
            if (pX[i]>pXDest[i])
            {
              if (getDistance(pX[i],pXDest[i])>getDistance(pY[i],pYDest[i]))
              {
                pDirection[i] = 3;
              }
              pX[i]--;
              if (pX[i]<pXDest[i])
              {
                pX[i]=pXDest[i];
              }
            }
            else if (pX[i]<pXDest[i])
            {
              if (getDistance(pX[i],pXDest[i])>getDistance(pY[i],pYDest[i]))
              {
                pDirection[i] = 1;
              }
              pX[i]++;
              if (pX[i]>pXDest[i])
              {
                pX[i]=pXDest[i];
              }
            }
                
            //paint unit
            switch (pType[i])
            {
              case 1:
                // pFrame is 0 or 1 and pDirection is 0 to 3, so frame*4+direction stays in 0 to 7,
                // matching the 8 sprites per set.
                g.drawImage(gdragon[pFrame[i]*4+pDirection[i]],pX[i],pY[i],g.TOP|g.LEFT);
                break;
              case 2:
                g.drawImage(rdragon[pFrame[i]*4+pDirection[i]],pX[i],pY[i],g.TOP|g.LEFT);
                break;
            }
            g.fillRect(RAD_W*(pX[i]-bgX)/FIELD_W,RAD_H*(pY[i]-bgY)/FIELD_H,1,1);
                
            //if cursor is near in a unit, show unit health and attack power
            if (collision(curX,curY,8,8,pX[i],pY[i],RAD_W/2,RAD_H/2))
            {
              g.fillRect(pX[i],pY[i]-6,16*pHP[i]/pMaxHP[i],3);
              //show attack power
              g.setColor(0,0,255);
              g.fillRect(pX[i],pY[i]-4,16*pAP[i]/50,3);
              g.setColor(0,0,0);
              g.drawRect(pX[i],pY[i]-6,16,3);
              g.drawRect(pX[i],pY[i]-4,16,3);
              g.setColor(0,255,0);
              
              //check if player selected this unit
              if (action==1 && pChosen[i]==false)
              {
                pChosen[i]=true;
                action=0;
              }
            }
                
            //if this unit is selected
            if (action==1 && pChosen[i]==true)
            {
              //set destination to cursor
              pXDest[i] = curX;
              pYDest[i] = curY;
            }
                
            if (action==2)
            {
              pChosen[i]=false;
            }
                
            if (action==3)
            {
              pChosen[i]=true;
            }
                
            //if unit is chosen, draw marker
            g.setColor(0,255,0);
            if (pChosen[i]==true)
            {
              g.drawRoundRect(pX[i],pY[i],RAD_W/2,RAD_H/2,RAD_W/2,RAD_H/2);
              g.fillRect(pX[i],pY[i]-6,16*pHP[i]/pMaxHP[i],3);
              //show attack power
              g.setColor(0,0,255);
              g.fillRect(pX[i],pY[i]-4,16*pAP[i]/50,3);
              g.setColor(0,0,0);
              g.drawRect(pX[i],pY[i]-6,16,3);
              g.drawRect(pX[i],pY[i]-4,16,3);
              g.setColor(0,255,0);
              //draw waypoint
              g.drawImage(waypoint,pXDest[i],pYDest[i],g.TOP|g.LEFT);
            }
            
            //check destination
            switch (pType[i])
            {
              case 1:
                if (pX[i]==pXDest[i] && pY[i]==pYDest[i])
                {
                  //if selected destination is a forest
                  for (int j = 0; j < MAX_RESOURCES; j++)
                  {
                    if (collision(pX[i],pY[i],RAD_W/2,RAD_H/2,rX[j],rY[j],RAD_W,RAD_H))
                    {
                      // Gathers one point per frame, up to 50, and each point removes one from the
                      // forest.
                      if (pAP[i] < 50 && rHP[j] > 0)
                      {
                        pAP[i]++;
                        //decrease forest health
                        rHP[j]--;
                      }
                      // && binds tighter than ||. The unit heads home when it carries 50 points,
                      // or when the forest is empty and the lair still stands.
                      if (pAP[i]==50 || rHP[j]==0 && pLairHP > 0)
                      {
                        //gather 50 points of resources then bring it to base
                        pXDest[i] = pLairX;
                        pYDest[i] = pLairY+RAD_H/2;
                      }
                    }
                  }
                  //check if we returned to base
                  if (collision(pX[i],pY[i],RAD_W/2,RAD_H/2,pLairX,pLairY,RAD_W,RAD_H) && pLairHP > 0)
                  {
                    // Unloads one point per frame, so a full load of 50 takes 50 frames at the
                    // lair.
                    if (pAP[i] > 0)
                    {
                      //dump resources
                      pAP[i]--;
                      resource++;
                    }
                    else
                    {
                      //continue gathering
                      pXDest[i] = nearestResourceX(pX[i],pY[i])+random(RAD_W/2);
                      pYDest[i] = nearestResourceY(pX[i],pY[i])+random(RAD_H/2);
                    }
                  }
                }
                break;
              case 2:
                break;
            }
                
            //fire at the enemy lair if in range
            if (getRange(pX[i],pY[i],eLairX,eLairY) < pRange[i] && eLairHP > 0 && bActive[i]==0)
            {
              bX[i]=pX[i]+RAD_W/4;
              bY[i]=pY[i]+RAD_H/4;
              bXDest[i]=eLairX+random(RAD_W);
              bYDest[i]=eLairY+random(RAD_H);
              // The lifetime is half the range in frames. For example, range 64 gives 32 frames.
              bActive[i]=pRange[i]/2;
            }
            else
            {
              //destroy eDragons
              for (int j = 0; j < MAX_UNITS; j++)
              {
                if (getRange(pX[i],pY[i],eX[j],eY[j]) < pRange[i] && eHP[j] > 0 && bActive[i]==0)
                {
                  bX[i]=pX[i]+RAD_W/4;
                  bY[i]=pY[i]+RAD_H/4;
                  bXDest[i]=eX[j]+random(RAD_W/2);
                  bYDest[i]=eY[j]+random(RAD_H/2);
                  bActive[i]=pRange[i]/2;
                  break;
                }
              }
            } 
          }
          // The missile in slot i belongs to unit i but is updated outside the pHP check, so it
          // keeps flying after its shooter dies. bActive is a frame countdown, and the missile is
          // dropped when it reaches 0 even if it has not arrived.
          if (bActive[i] > 0)
          {
            //calculate missile path
            bActive[i]--;
            // The +1 keeps x+y above zero when the missile sits on its target, so the two
            // divisions below cannot divide by zero. The speed is split in proportion to each
            // axis. For example, with pSpd 4, dx 9 and dy 30: x is 10, a = 4*10/40 = 1 and b =
            // 4*30/40 = 3.
            int x = getDistance(bX[i],bXDest[i])+1;
            int y = getDistance(bY[i],bYDest[i]);
            int a = pSpd[i]*x/(x+y);
            int b = pSpd[i]*y/(x+y);
            if (bX[i] > bXDest[i])
            {
              bX[i]-=a;
              if (bX[i]<bXDest[i])
              {
                bX[i]=bXDest[i];
              }
            }
            else
            {
              bX[i]+=a;
              if (bX[i]>bXDest[i])
              {
                bX[i]=bXDest[i];
              }
            }
            if (bY[i] > bYDest[i])
            {
              bY[i]-=b;
              if (bY[i]<bYDest[i])
              {
                bY[i]=bYDest[i];
              }
            }
            else
            {
              bY[i]+=b;
              if (bY[i]>bYDest[i])
              {
                bY[i]=bYDest[i];
              }
            }
            
            //if missile reached target
            if (bX[i] == bXDest[i] && bY[i] == bYDest[i])
            {
              //check for collision with a dragon
              for (int j = 0; j < MAX_UNITS; j++)
              {
                // A hit counts only while bActive is still above 0 after this frame's decrement.
                // Setting it to 0 on the first hit stops one missile from damaging a second
                // dragon.
                if (collision(bX[i],bY[i],RAD_W/16,RAD_H/16,eX[j],eY[j],RAD_W/2,RAD_H/2) && bActive[i] > 0 && eHP[j] > 0)
                {
                  bActive[i] = 0;
                  //inflict damage on the target
                  eHP[j] -= random(RAD_W/10)+pAtk[i];
                  //move to where base is
                  if (eType[j]==1)
                  {
                    eXDest[j]=eLairX+random(RAD_W/2);
                    eYDest[j]=eLairY+random(RAD_H/2);
                  }
                  
                  //if dragon was destroyed, cleanup
                  if (eHP[j] <= 0)
                  {
                    eHP[j] = 0;
                    numrdragons--;
                    //create explosions
                    initExplosions(eX[j]-RAD_W/4,eY[j]-RAD_H/4);
                    System.out.println("Enemy unit destroyed!");
                  }
                }
              }
              //check for collision with the enemy lair
              if (collision(bX[i],bY[i],RAD_W/16,RAD_H/16,eLairX,eLairY,RAD_W,RAD_H) && bActive[i] > 0 && eLairHP > 0)
              {
                bActive[i] = 0;
                //inflict damage on the enemy lair
                eLairHP -= random(RAD_W/10)+pAtk[i];
                //if enemy lair was destroyed, cleanup
                if (eLairHP <= 0)
                {
                  eLairHP = 0;
                  //create explosions
                  initExplosions(eLairX+RAD_W/4,eLairY+RAD_H/4);
                  System.out.println("Enemy lair destroyed!");
                }
              }
              
              //create explosion
              initExplosions(bX[i]-RAD_W/2+RAD_W/16,bY[i]-RAD_H/2+RAD_H/16);
              bActive[i] = 0;
            }
            
            //paint missile
            g.setColor(255,255,0);
            g.fillRoundRect(bX[i],bY[i],RAD_W/16,RAD_H/16,RAD_W/16,RAD_H/16);
            g.setColor(0,255,0);
          }
          if (eHP[i] > 0)
          {
            //move unit to target destination
            if (loopcounter%8==0 && ++eFrame[i] > 1)
            {
              eFrame[i]=0;
            }
            if (eY[i]>eYDest[i])
            {
              eDirection[i] = 0;
              eY[i]--;
              if (eY[i]<eYDest[i])
              {
                eY[i]=eYDest[i];
              }
            }
            else if (eY[i]<eYDest[i])
            {
              eDirection[i] = 2;
              eY[i]++;
              if (eY[i]>eYDest[i])
              {
                eY[i]=eYDest[i];
              }
            }
            if (eX[i]>eXDest[i])
            {
              if (getDistance(eX[i],eXDest[i])>getDistance(eY[i],eYDest[i]))
              {
                eDirection[i] = 3;
              }
              eX[i]--;
              if (eX[i]<eXDest[i])
              {
                eX[i]=eXDest[i];
              }
            }
            else if (eX[i]<eXDest[i])
            {
              if (getDistance(eX[i],eXDest[i])>getDistance(eY[i],eYDest[i]))
              {
                eDirection[i] = 1;
              }
              eX[i]++;
              if (eX[i]>eXDest[i])
              {
                eX[i]=eXDest[i];
              }
            }
                
            //paint unit
            switch (eType[i])
            {
              case 1:
                g.drawImage(phoenix[eFrame[i]*4+eDirection[i]],eX[i],eY[i],g.TOP|g.LEFT);
                break;
              case 2:
                g.drawImage(bphoenix[eFrame[i]*4+eDirection[i]],eX[i],eY[i],g.TOP|g.LEFT);
                break;
            }
            g.setColor(255,0,0);
            g.fillRect(RAD_W*(eX[i]-bgX)/FIELD_W,RAD_H*(eY[i]-bgY)/FIELD_H,1,1);
            g.setColor(0,255,0);
                
            //if cursor is near in a unit, show unit health and attack power
            if (collision(curX,curY,8,8,eX[i],eY[i],RAD_W/2,RAD_H/2))
            {
              g.fillRect(eX[i],eY[i]-6,16*eHP[i]/eMaxHP[i],3);
              //show attack power
              g.setColor(0,0,255);
              g.fillRect(eX[i],eY[i]-4,16*eAP[i]/50,3);
              g.setColor(0,0,0);
              g.drawRect(eX[i],eY[i]-6,16,3);
              g.drawRect(eX[i],eY[i]-4,16,3);
              g.setColor(0,255,0);
            }
            
            //check destination
            if (eX[i]==eXDest[i] && eY[i]==eYDest[i])
            {
              //if selected destination is a forest
              switch (eType[i])
              {
                case 1:
                  for (int j = 0; j < MAX_RESOURCES; j++)
                  {
                    if (collision(eX[i],eY[i],RAD_W/2,RAD_H/2,rX[j],rY[j],RAD_W,RAD_H))
                    {
                      if (eAP[i] < 50 && rHP[j] > 0)
                      {
                        eAP[i]++;
                        //decrease forest health
                        rHP[j]--;
                      }
                      if (eAP[i]==50 || rHP[j]==0)
                      {
                        //gather 50 points of resources then bring it to base
                        eXDest[i] = eLairX;
                        eYDest[i] = eLairY;
                      }
                    }
                  }
                  //check if we returned to base
                  if (collision(eX[i],eY[i],RAD_W/2,RAD_H/2,eLairX,eLairY,RAD_W,RAD_H) && eLairHP > 0)
                  {
                    if (eAP[i] > 0)
                    {
                      //dump resources
                      eAP[i]--;
                      eresource++;
                    }
                    else
                    {
                      //continue gathering
                      eXDest[i] = nearestResourceX(eX[i],eY[i])+random(RAD_W/2);
                      eYDest[i] = nearestResourceY(eX[i],eY[i])+random(RAD_H/2);
                    }
                  }
                  break;
                case 2:
                  //attack the player lair once the enemy force is large, otherwise stay near own lair
                  if (numrdragons > 12)
                  {
                    eXDest[i] = pLairX+random(RAD_W/2);
                    eYDest[i] = pLairY+random(RAD_H/2);
                  }
                  else
                  {
                    eXDest[i] = eLairX+random(RAD_W/2);
                    eYDest[i] = eLairY+random(RAD_H/2);
                  }
                  break;
              }
              
              //if enemy lair is destroyed, it just wanders around
              if (eLairHP == 0)
              {
                eXDest[i] = bgX+random(FIELD_W-RAD_W/2);
                eYDest[i] = bgY+random(FIELD_H-RAD_H/2);
              }
              
              //if player units have been destroyed, go to the player lair
              if (numgdragons == 0)
              {
                eXDest[i] = pLairX+random(RAD_W/2);
                eYDest[i] = pLairY+random(RAD_H/2);
              }
            }
            
            //fire at a player unit in range
            for (int j = 0; j < MAX_UNITS; j++)
            {
              if (getRange(eX[i],eY[i],pX[j],pY[j]) < eRange[i] && pHP[j] > 0 && ebActive[i]==0)
              {
                ebX[i]=eX[i]+RAD_W/4;
                ebY[i]=eY[i]+RAD_H/4;
                ebXDest[i]=pX[j]+random(RAD_W/2);
                ebYDest[i]=pY[j]+random(RAD_H/2);
                // Enemy missiles last a fixed 30 frames, whatever the unit's range.
                ebActive[i]=30;
                break;
              }
            }
            if (getRange(eX[i],eY[i],pLairX,pLairY) < eRange[i] && pLairHP > 0 && ebActive[i]==0)
            {
              ebX[i]=eX[i]+RAD_W/4;
              ebY[i]=eY[i]+RAD_H/4;
              ebXDest[i]=pLairX+random(RAD_W);
              ebYDest[i]=pLairY+random(RAD_H);
              ebActive[i]=30;
            }
            
            //if player lair has been destroyed, hunt a random surviving player unit
            if (pLairHP == 0)
            {
              int j = random(MAX_UNITS);
              // The numgdragons guard ends the loop when no player unit is alive. Otherwise it
              // would never find a slot with pHP > 0. This relies on numgdragons matching the
              // number of live player units.
              while (numgdragons > 0 && pHP[j]==0)
              {
                j = random(MAX_UNITS);
              }
              eXDest[i] = pX[j];
              eYDest[i] = pY[j];
            }
          }
          if (ebActive[i] > 0)
          {
            //calculate missile path
            ebActive[i]--;
            // Same split as the player missile. The +1 keeps x+y nonzero. eSpd is 4 for ground
            // units and 16 for air units.
            int x = getDistance(ebX[i],ebXDest[i])+1;
            int y = getDistance(ebY[i],ebYDest[i]);
            int a = eSpd[i]*x/(x+y);
            int b = eSpd[i]*y/(x+y);
            if (ebX[i] > ebXDest[i])
            {
              ebX[i]-=a;
              if (ebX[i]<ebXDest[i])
              {
                ebX[i]=ebXDest[i];
              }
            }
            else
            {
              ebX[i]+=a;
              if (ebX[i]>ebXDest[i])
              {
                ebX[i]=ebXDest[i];
              }
            }
            if (ebY[i] > ebYDest[i])
            {
              ebY[i]-=b;
              if (ebY[i]<ebYDest[i])
              {
                ebY[i]=ebYDest[i];
              }
            }
            else
            {
              ebY[i]+=b;
              if (ebY[i]>ebYDest[i])
              {
                ebY[i]=ebYDest[i];
              }
            }
            
            //if missile reached target
            if (ebX[i] == ebXDest[i] && ebY[i] == ebYDest[i])
            {
              //check for collision with a dragon
              for (int j = 0; j < MAX_UNITS; j++)
              {
                if (collision(ebX[i],ebY[i],RAD_W/16,RAD_H/16,pX[j],pY[j],RAD_W/2,RAD_H/2) && ebActive[i] > 0 && pHP[j] > 0)
                {
                  ebActive[i] = 0;
                  //inflict damage on the target
                  pHP[j] -= random(RAD_W/10)+eAtk[i];
                  
                  //if dragon was destroyed
                  if (pHP[j] <= 0)
                  {
                    pHP[j] = 0;
                    numgdragons--;
                    //create explosions
                    initExplosions(pX[j]-RAD_W/4,pY[j]-RAD_H/4);
                    System.out.println("Player unit destroyed!");
                  }
                }
              }
              //check for collision with the player lair
              if (collision(ebX[i],ebY[i],RAD_W/16,RAD_H/16,pLairX,pLairY,RAD_W,RAD_H) && ebActive[i] > 0 && pLairHP > 0)
              {
                ebActive[i] = 0;
                //inflict damage on the player lair
                pLairHP -= random(RAD_W/10)+eAtk[i];
                //if player lair was destroyed, cleanup
                if (pLairHP <= 0)
                {
                  pLairHP = 0;
                  //create explosions
                  initExplosions(pLairX+RAD_W/4,pLairY+RAD_H/4);
                  System.out.println("Player lair destroyed!");
                }
              }
              
              //create explosion
              initExplosions(ebX[i]-RAD_W/2+RAD_W/16,ebY[i]-RAD_H/2+RAD_H/16);
              ebActive[i] = 0;
            }
            
            //paint missile
            g.setColor(255,255,0);
            g.fillRoundRect(ebX[i],ebY[i],RAD_W/16,RAD_H/16,RAD_W/16,RAD_H/16);
            g.setColor(0,255,0);
          }
        }
        
        //update RAD
        g.drawImage(radImage[radFrame],getWidth()-RAD_W,0,g.TOP|g.LEFT);
        if (radFlag==0 && radFrame < 8)
        {
          radFrame++;
        }
        if (radFlag==1 && radFrame > 0)
        {
          radFrame--;
        }
        
        //training machine
        if (training > 0)
        {
          training--;
          // The bar fills as training counts down. For example, with unitShown 1 and training 25:
          // 32 - 32*25/100 = 24 px.
          g.fillRect(getWidth()-RAD_W,36,RAD_W-RAD_W*training/(unitShown*100),3);
          g.setColor(0,0,0);
          g.drawRect(getWidth()-RAD_W,36,RAD_W,3);
          g.setColor(0,255,0);
          // Resources are deducted only on completion, so cancelling with keyD costs nothing. The
          // cost was checked when training started, and resource only grows while training runs,
          // so it cannot go negative here.
          if (training==0)
          {
            //stop RAD
            radFlag = 1;
            //reduce resources
            resource-=unitShown*100;
            //add numgdragons
            numgdragons++;
            //create unit and find an empty slot
            for (int j = 0; j < MAX_UNITS; j++)
            {
              // pHP == 0 marks a free slot. Dead units and never-used slots look the same.
              if (pHP[j]==0)
              {
                pType[j] = unitShown;
                switch (pType[j])
                {
                  case 1:
                    pRange[j] = RAD_W*2;
                    pAtk[j] = 10;
                    pSpd[j] = RAD_W/8;
                    pMaxHP[j] = 100;
                    pXDest[j] = nearestResourceX(pX[j],pY[j])+random(RAD_W/2);
                    pYDest[j] = nearestResourceY(pX[j],pY[j])+random(RAD_H/2);
                    break;
                  case 2:
                    pRange[j] = RAD_W*4;
                    pAtk[j] = 25;
                    pSpd[j] = RAD_W/4;
                    pMaxHP[j] = 130;
                    pXDest[j] = pLairX+random(RAD_W);
                    pYDest[j] = pLairY+random(RAD_H);
                    break;
                }
                pHP[j] = pMaxHP[j];
                pAP[j] = 0;
                pX[j] = pLairX;
                pY[j] = pLairY+RAD_H/2;
                pFrame[j] = 0;
                pDirection[j] = 0;
                pChosen[j] = false;
                System.out.println("Player unit "+unitShown+" training complete!");
                ptrained++;
                break;
              }
            }
          }
        }
        
        //computer does its mining and training
        if (numrdragons < MAX_UNITS && etraining == 0 && eLairHP > 0)
        {
          //train new units continuously
          if (eresource >= 100 && numrdragons < 3)
          {
            //train ground units
            eTrain = 1;
            etraining = eTrain*100;
          }
          else
          if (eresource >= 300)
          {
            //train air units
            eTrain = 2;
            etraining = eTrain*100;
          }
        }
        if (etraining > 0)
        {
          etraining--;
          if (etraining==0)
          {
            //reduce resources
            eresource-=eTrain*100;
            //add numrdragons
            numrdragons++;
            //create unit and find an empty slot
            for (int j = 0; j < MAX_UNITS; j++)
            {
              // eHP == 0 marks a free enemy slot, as for player units.
              if (eHP[j]==0)
              {
                eType[j] = eTrain;
                switch (eType[j])
                {
                  case 1:
                    eRange[j] = RAD_W*2;
                    eAtk[j] = 10;
                    eSpd[j] = RAD_W/8;
                    eMaxHP[j] = 100;
                    eXDest[j] = nearestResourceX(eX[j],eY[j])+random(RAD_W/2);
                    eYDest[j] = nearestResourceY(eX[j],eY[j])+random(RAD_H/2);
                    break;
                  case 2:
                    eRange[j] = RAD_W*4;
                    eAtk[j] = 5;
                    eSpd[j] = RAD_W/2;
                    eMaxHP[j] = 130;
                    eXDest[j] = eLairX+random(RAD_W);
                    eYDest[j] = eLairY+random(RAD_H);
                    break;
                }
                eHP[j] = eMaxHP[j];
                eAP[j] = 0;
                eX[j] = eLairX;
                eY[j] = eLairY;
                eFrame[j] = 0;
                eDirection[j] = 0;
                System.out.println("Enemy training complete!");
                etrained++;
                break;
              }
            }
          }
        }
        
        //show explosions
        doExplosions(g);
        
        //draw radar frame, status and cursor
        action=0;
        g.setColor(0,255,0);
        g.drawRect(0,0,RAD_W,RAD_H);
        // The viewport box on the radar. -bgX is the field X at the left screen edge, scaled the
        // same way as the radar dots.
        g.drawRect(RAD_W*-bgX/FIELD_W,RAD_H*-bgY/FIELD_H,RAD_W*getWidth()/FIELD_W,RAD_H*getHeight()/FIELD_H);
        g.drawImage(food,RAD_W+RAD_W/8,0,g.TOP|g.LEFT);
        g.drawImage(icons[unitShown],RAD_W+RAD_W/8,18,g.TOP|g.LEFT);
        g.drawString(""+resource,54,0,g.TOP|g.LEFT);
        g.drawString(""+unitShown*100,54,18,g.TOP|g.LEFT);
        g.drawString("DEMO VERSION",getWidth()/2-30,getHeight()/2-3,g.TOP|g.LEFT);
        g.drawImage(cursor,curX,curY,g.TOP|g.LEFT);
        
        //check win/lose condition
        if (pLairHP==0 && numgdragons==0)
        {
          //your lair was destroyed, go to game aftermath
          gameState = 4;
        }
          
        //check mission conclusion
        switch (mission)
        {
          case 1:
           if (resource >= 1000)
           {
             //goto game aftermath
             gameState = 4;
           }
           break;
          case 2:
           // ptrained includes the 2 starting units, so 10 more must be trained.
           if (ptrained >= 12)
           {
             //goto game aftermath
             gameState = 4;
           }
           break;
          case 3:
           g.fillRect(0,36,RAD_W*holdtheline/3000,3);
           g.setColor(0,0,0);
           g.drawRect(0,36,RAD_W,3);
           g.setColor(0,255,0);
           // Post-decrement: holdtheline 3000 gives 3001 frames before the mission ends.
           if (holdtheline--==0)
           {
             //goto game aftermath
             gameState = 4;
           }
           break;
          case 4:
            // Mission 4 needs both the enemy lair and every enemy dragon destroyed.
            if (eLairHP==0 && numrdragons==0)
            {
              //goto game aftermath
              gameState = 4;
            }
            break;
        }
        
        //update screen
        repaint();
            
        //sleep
        try
        {
          thread.sleep(30);
        }
        catch (InterruptedException e) {}
      }
      while (gameState==4 && thread==Thread.currentThread())
      {
        g.setColor(0,0,0);
        g.fillRect(0,0,getWidth(),getHeight());
        g.setColor(0,255,0);
        g.drawString("AFTERMATH",getWidth()/2-22,0,g.TOP|g.LEFT);
        g.drawString("TRAINED",RAD_W,12,g.TOP|g.LEFT);
        g.drawString("CASUALITIES",RAD_W*5/2,12,g.TOP|g.LEFT);
        g.drawString("PLAYER",0,24,g.TOP|g.LEFT);
        g.drawString(""+ptrained,RAD_W,24,g.TOP|g.LEFT);
        // Casualties are all units ever trained minus those still alive.
        g.drawString(""+(ptrained-numgdragons),RAD_W*5/2,24,g.TOP|g.LEFT);
        g.drawString("ENEMY",0,36,g.TOP|g.LEFT);
        g.drawString(""+etrained,RAD_W,36,g.TOP|g.LEFT);
        g.drawString(""+(etrained-numrdragons),RAD_W*5/2,36,g.TOP|g.LEFT);
        repaint();
        
        //wait until a key is pressed
        while (gameState==4 && thread==Thread.currentThread())
        {
        }
      }
      while (gameState==5 && thread==Thread.currentThread())
      {
        g.setColor(0,0,0);
        g.fillRect(0,0,getWidth(),getHeight());
        g.setColor(0,255,0);
        g.drawString("GAME CONTROLS",0,0,g.TOP|g.LEFT);
        g.drawString("UP-move pointer up",0,12,g.TOP|g.LEFT);
        g.drawString("DOWN-move pointer down",0,24,g.TOP|g.LEFT);
        g.drawString("LEFT-move pointer left",0,36,g.TOP|g.LEFT);
        g.drawString("RIGHT-move pointer right",0,48,g.TOP|g.LEFT);
        g.drawString("FIRE-select unit",0,60,g.TOP|g.LEFT);
        g.drawString(""+(char)keyA+"-deselect all units ",0,72,g.TOP|g.LEFT);
        g.drawString(""+(char)keyB+"-select all units   ",0,84,g.TOP|g.LEFT);
        g.drawString(""+(char)keyC+"-toggle unit        ",0,96,g.TOP|g.LEFT);
        g.drawString(""+(char)keyD+"-train/cancel       ",0,108,g.TOP|g.LEFT);
        repaint();
        
        //wait until a key is pressed
        while (gameState==5 && thread==Thread.currentThread())
        {
        }
      }
      while (gameState==6 && thread==Thread.currentThread())
      {
        g.setColor(0,0,0);
        g.fillRect(0,0,getWidth(),getHeight());
        g.setColor(0,255,0);
        g.drawString("GAME INFO",0,0,g.TOP|g.LEFT);
        g.drawString("Coded by: Sam Example",0,12,g.TOP|g.LEFT);
        g.drawString("dev@mail.example",0,24,g.TOP|g.LEFT);
        g.drawString("+10000000000",0,36,g.TOP|g.LEFT);
        g.drawString("COPYRIGHT 2005",0,48,g.TOP|g.LEFT);
        g.drawString("ALL RIGHTS RESERVED",0,60,g.TOP|g.LEFT);
        repaint();
        
        //wait until a key is pressed
        while (gameState==6 && thread==Thread.currentThread())
        {
        }
      }
      while (gameState==7 && thread==Thread.currentThread())
      {
        g.setColor(0,0,0);
        g.fillRect(0,0,getWidth(),getHeight());
        g.setColor(0,255,0);
        g.drawString("CONGRATULATIONS!",0,0,g.TOP|g.LEFT);
        g.drawString("You eliminated all the",0,12,g.TOP|g.LEFT);
        g.drawString("phoenixs. Finally,",0,24,g.TOP|g.LEFT);
        g.drawString("your battle for",0,36,g.TOP|g.LEFT);
        g.drawString("survival is victorious!",0,48,g.TOP|g.LEFT);
        g.drawString("Thank you for playing!",0,60,g.TOP|g.LEFT);
        repaint();
        
        //wait until a key is pressed
        while (gameState==7 && thread==Thread.currentThread())
        {
        }
      }
      while (gameState==8 && thread==Thread.currentThread())
      {
        g.setColor(0,0,0);
        g.fillRect(0,0,getWidth(),getHeight());
        g.setColor(0,255,0);
        g.drawString("GAME OVER!",0,0,g.TOP|g.LEFT);
        g.drawString("You were defeated by",0,12,g.TOP|g.LEFT);
        g.drawString("the ruthless phoenix.",0,24,g.TOP|g.LEFT);
        g.drawString("And now, you watch",0,36,g.TOP|g.LEFT);
        g.drawString("over your lair burn",0,48,g.TOP|g.LEFT);
        g.drawString("into smitherins...",0,60,g.TOP|g.LEFT);
        repaint();
        
        //wait until a key is pressed
        while (gameState==8 && thread==Thread.currentThread())
        {
        }
      }
    }
  }

  /**
   * Each show starts a new thread, and run() stops any older one by checking the thread's
   * identity.
   */
  public void showNotify()
  {
    thread = new Thread(this);
    thread.start();        
  }
    
  /**
   * Clearing thread is the only stop signal run() checks.
   */
  public void hideNotify()
  {
    if (thread != null)
    {
      thread = null;
    }
  }
    
  public int random(int max)
  {
    // r.nextInt() can be negative, and Java's % keeps the sign of the dividend, so negative draws
    // are rejected and redrawn. The result is always in [0, max-1], and max must be positive. For
    // example, random(RAD_W/10) is random(3), which gives 0, 1 or 2.
    int i = r.nextInt()%max;
    while (i<0)
    {
      i = r.nextInt()%max;
    }
    return i;
  }
    
  /**
   * Axis-aligned rectangle overlap with strict comparisons, so rectangles that only share an edge
   * do not collide.
   */
  public boolean collision(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
  {
    if (ax+aw > bx && ax < bx+bw && ay+ah > by && ay < by+bh)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Returns the X of the closest resource that still has health, measured by getRange. Ties go to
   * the later index because of <=. If every resource is empty, rX[0] is returned. nearestResourceY
   * must keep exactly the same rules, so that X and Y come from the same resource.
   */
  public int nearestResourceX(int fromX, int fromY)
  {
    int dest = rX[0];
    int dist = (rHP[0] > 0) ? getRange(fromX,fromY,rX[0],rY[0]) : Integer.MAX_VALUE;
    for (int i = 1; i < MAX_RESOURCES; i++)
    {
      if (getRange(fromX,fromY,rX[i],rY[i]) <= dist && rHP[i] > 0)
      {
        dist = getRange(fromX,fromY,rX[i],rY[i]);
        dest = rX[i];
      }
    }
    return dest;
  }
  
  /**
   * Mirror of nearestResourceX. Any change to the selection rule must be made in both methods.
   */
  public int nearestResourceY(int fromX, int fromY)
  {
    int dest = rY[0];
    int dist = (rHP[0] > 0) ? getRange(fromX,fromY,rX[0],rY[0]) : Integer.MAX_VALUE;
    for (int i = 1; i < MAX_RESOURCES; i++)
    {
      if (getRange(fromX,fromY,rX[i],rY[i]) <= dist && rHP[i] > 0)
      {
        dist = getRange(fromX,fromY,rX[i],rY[i]);
        dest = rY[i];
      }
    }
    return dest;
  }
  
  /**
   * Manhattan distance, not Euclidean. For example, (0,0) to (3,4) gives 7. All unit ranges are
   * compared against this value.
   */
  public int getRange(int ax, int ay, int bx, int by)
  {
    return ((ax>bx) ? ax-bx : bx-ax) + ((ay>by) ? ay-by : by-ay); 
  }
  
  public int getDistance(int a, int b)
  {
    return a>b ? a-b : b-a;
  }
  
  /**
   * Takes the first idle slot and starts it at the last explosion frame, 7. When all
   * MAX_EXPLOSIONS slots are busy, the request is dropped.
   */
  public void initExplosions(int x, int y)
  {
    for (int i = 0; i < MAX_EXPLOSIONS; i++)
    {
      if (expl[i] == 0)
      {
        expl[i] = explosion.length-1;
        explX[i] = x;
        explY[i] = y;
        break;
      }
    }
  }
  
  public void doExplosions(Graphics g)
  {
    for (int i = 0; i < MAX_EXPLOSIONS; i++)
    {
      // Frames 7 down to 1 are drawn, one per call. A slot becomes free when it reaches 0, and
      // frame 0 is never shown.
      if (expl[i] > 0)
      {
        g.drawImage(explosion[expl[i]],explX[i],explY[i],g.TOP|g.LEFT);
        expl[i]--;
      }
    }
  }
}
