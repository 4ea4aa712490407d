package com.nokia.mid.appl.stra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

// This file is an excerpt of the StreetRaceGameMode class. It holds the fields and the
// methods that deal with menu setup, saving and restoring game state on record storage,
// rain, computer-driven car behaviour and car collisions. Members used here but declared
// in other excerpts:
//   public int abs(int value)
//   public int rand(int limit)
//   public void deinitGame()
//   public void changeGameState(int newState)
//   public void turnCarLeft(int car, int step)
//   public void turnCarRight(int car, int step)
//   public void straightenCar(int car, int step)
//   public int getCurPoint(int car)
//   public int getPoint(int index)
//   private void resetTimer()
public class StreetRaceGameMode
extends Canvas implements CommandListener{

    private boolean m_resumeFromDisc=false;
    private long m_prevTime;
    private boolean m_goToMenu=false;
    private boolean m_paused=true;
    private int m_milliseconds;
    private int m_seconds;
    private int m_minutes;
    private int m_oldMin;
    private boolean m_redrawInfoScreen;
    private boolean m_redrawSky;
    private boolean m_redrawRaceInfo;
    private int m_carTransferY;
    private int m_gameState;
    private boolean m_boostActivated;

    private int []m_carX;
    private int []m_carZ;
    private int []m_carXSpeed;
    private int []m_carAimXSpeed;
    private int []m_carAngle;
    private int []m_carZSpeed;
    private int []m_carJumpSpeed;
    private int []m_carJumpH;
    private int []m_carOldNextPoint;
    private int []m_carLap;
    private int []m_carOldX;
    private int []m_carOldZ;
    private int []m_carMaxSpeed;
    private int m_carMaxBoostSpeed;
    private boolean []m_carDraw;
    private int []m_carType;
    private int m_oldLap;
    private int []m_finalTime;
    private int m_playerAmount;
    private int []m_character=new int[2];
    private int m_curPlayer;

    private int []m_pileXSpeed;
    private int []m_pileYSpeed;
    private boolean []m_drawPile;
    private int []m_pileX;
    private int []m_pileY;
    private int m_curPileNum;

    private Image []m_iconImage;
    private int []m_rainDropX;
    private int []m_rainDropY;
    private int []m_rainDropZ;
    private int []m_taxiX;
    private int m_raceStateTime;
    private boolean m_isRaining;
    private boolean m_stopTaxi;
    private int []m_trackAngle;
    private int []m_dustX;
    private int []m_dustY;
    private int []m_dustTime;
    private int m_curDustNum;
    private int m_boostDirection;
    private int m_changingHeight;
    private int m_raceState;
    private int m_topClipH;
    private List []m_menuList;
    private Command m_back;

    private boolean m_keyLeft;
	private boolean m_keyRight;
	private boolean m_keyDown;

	private boolean m_hasMoreResults;

    private GameMIDlet m_midlet;

     private int m_oldSpeed;
    
    private int m_textFieldTime;
    private boolean m_textInTextField=false;
    private int m_raceInfoTextTime;

    //Ghost Racer
    private int m_ghostRacerOldPoint;
    private int m_ghostRacerPoint;
    private int []m_ghostRacerTime;
    private int []m_ghostRacerX;
    private int []m_ghostRacerZ;
    private int []m_ghostRacerH;
    private int m_roadLength;
  
            
public void initMenu(int menuType,String title)
{
	
    m_menuList[menuType]=new List(title, Choice.IMPLICIT);   


// Menu 0 lists texts 18 and 19 with icons 0 and 1, and every other menu lists 22 and 23 with icons
// 2 and 3. A failed append leaves the list shorter, but the back command and listener are still
// added.
switch(menuType)
{	
case 0:

	try
	{
	    m_menuList[menuType].append(Local.getText(18),m_iconImage[0]);
		m_menuList[menuType].append(Local.getText(19),m_iconImage[1]);
	}
	catch(Exception e)
	{
		  
	}
	break;
default:
	try
	{
	    m_menuList[menuType].append(Local.getText(22),m_iconImage[2]);
		m_menuList[menuType].append(Local.getText(23),m_iconImage[3]);
	}
	catch(Exception e)
	{
		
	}
	break;
	}


      m_menuList[menuType].addCommand(m_back);
      m_menuList[menuType].setCommandListener(this); 	
}
public void pauseMode()
{
	m_paused=true;

	Sounds.stopAllSounds();

}
/**
 * The arrays are allocated before loading because loadGameFromDisc writes into them. 650 must
 * match the loop counts in save and load.
 */
public void resumeFromDisc()
{
	m_ghostRacerX=null;
    m_ghostRacerZ=null;
    m_ghostRacerTime=null;
    m_ghostRacerH=null;
    
    m_ghostRacerX=new int[650];
    m_ghostRacerZ=new int[650];
    m_ghostRacerTime=new int[650];
    m_ghostRacerH=new int[650];

    m_ghostRacerOldPoint=-1;
    m_ghostRacerPoint=0;
	m_hasMoreResults=false;
    m_goToMenu=false;
    // This default stays only when the record holds no saved game, since loading overwrites it
    // otherwise.
    m_curPlayer=1;
	loadGameFromDisc();
	changeGameState(1);

}
/**
 * Taking the time now keeps the paused span out of the first frame's step. Clearing keys drops
 * presses that were held while paused.
 */
public void resumeMode()
{
	Display.getDisplay(m_midlet).setCurrent(this);
	m_prevTime=System.currentTimeMillis();
	m_goToMenu=false;
	m_paused=false;

	// Music restarts only in state 1. Stopping first keeps two tracks from overlapping.
	if (m_gameState==1)Sounds.stopAllSounds();

	if (m_gameState==1) Sounds.playGameMusic();

	m_keyDown=false;
	m_keyLeft=false;
	m_keyRight=false;

	m_redrawSky=true;
	m_redrawRaceInfo=true;
	m_redrawInfoScreen=true;

	if (m_resumeFromDisc)
	{
		resumeFromDisc();
	}
// The timer is reset after a disc resume, so loaded values are in place first.
resetTimer();
}
public void endMode()
{
	Sounds.stopAllSounds();
	deinitGame();
}
/**
 * The record layout is three settings booleans, always written, then the game state only while a
 * game can be continued. loadGameFromDisc and readStateFromDisc read fields in exactly this order,
 * so any field added, removed or reordered here must change there too.
 */
private void saveStateToDisc()
{
        try 
		{ 
			RecordStore m_rms = RecordStore.openRecordStore("HUND", true );

		    byte[] record = null;  
			
			ByteArrayOutputStream m_baos = null;    
			DataOutputStream m_output = null;

			try 
			{
				m_baos = new ByteArrayOutputStream() ;
				m_output = new DataOutputStream(m_baos);
				m_output.writeBoolean(Sounds.soundsEnabled());
				m_output.writeBoolean(DeviceControl.vibratorEnabled());
				m_output.writeBoolean(MenuMode.getInstance().getCanContinueGame());

				if (MenuMode.getInstance().getCanContinueGame())
				{
    				m_output.writeInt(m_playerAmount);
					m_output.writeInt(m_curPlayer);
					m_output.writeInt(m_finalTime[0]);
					m_output.writeInt(m_finalTime[1]);
					
   					m_output.writeInt(m_character[0]);
   					m_output.writeInt(m_character[1]);
					
		    		m_output.writeInt(m_raceStateTime);
		    		m_output.writeInt(m_raceInfoTextTime);
   					m_output.writeInt(m_minutes);
   					m_output.writeInt(m_seconds);
    				m_output.writeInt(m_milliseconds);
   				    m_output.writeInt(m_boostDirection);
                    m_output.writeBoolean(m_stopTaxi);

    				m_output.writeInt(m_carZ[0]);
    				m_output.writeInt(m_carZ[1]);
    				m_output.writeInt(m_carZ[2]);
    				m_output.writeInt(m_carZ[3]);

    				m_output.writeInt(m_carX[0]);
   				    m_output.writeInt(m_carX[1]);
   				    m_output.writeInt(m_carX[2]);
   				    m_output.writeInt(m_carX[3]);

                    m_output.writeInt(m_carType[0]);
                    m_output.writeInt(m_carType[1]);
                    m_output.writeInt(m_carType[2]);
                    m_output.writeInt(m_carType[3]);
			        
                    for (int i=0;i<8;i++)
			        {
			           m_output.writeInt(m_taxiX[i]);
			        }

			        for (int i=0;i<4;i++)
			        {
			        	m_output.writeInt(m_carAngle[i]);
			        	m_output.writeInt(m_carLap[i]);
			        	m_output.writeInt(m_carOldX[i]);
			        	m_output.writeInt(m_carOldZ[i]);
			        	m_output.writeInt(m_carZSpeed[i]);
			        	m_output.writeInt(m_carXSpeed[i]);
			        	m_output.writeInt(m_carAimXSpeed[i]);
			        	m_output.writeInt(m_carJumpH[i]);
			        	m_output.writeInt(m_carJumpSpeed[i]);
			        	m_output.writeInt(m_carOldNextPoint[i]);

			        	m_output.writeBoolean(m_carDraw[i]);
			        }
			        m_output.writeBoolean(m_boostActivated);
			        m_output.writeInt(m_oldSpeed);
			        m_output.writeInt(m_oldLap);
			    
			        m_output.writeInt(m_textFieldTime);
			        m_output.writeBoolean(m_textInTextField); 
			        m_output.writeInt(m_raceInfoTextTime);
			        
			        m_output.writeInt(m_carTransferY);
			        m_output.writeInt(m_oldMin);
			        
			        //ghost racer
			        m_output.writeInt(m_ghostRacerOldPoint);
			        m_output.writeInt(m_ghostRacerPoint);
                    for (int i=0;i<650;i++)
                    {
				       m_output.writeInt(m_ghostRacerTime[i]);
				       m_output.writeInt(m_ghostRacerX[i]);
				       m_output.writeInt(m_ghostRacerZ[i]);
					   m_output.writeInt(m_ghostRacerH[i]);
                    }
				}
				record = m_baos.toByteArray();

			}
			catch (Exception e) 
			{
			   
			} 
			finally 
			{
			 if (m_baos != null) 
			 {
	    		m_baos.close();
			 } 
			 m_output = null;
		    }

			// A new store is empty, and its first added record gets id 1, so later saves overwrite
			// record 1. The loaders read that same id.
			if(m_rms.getNumRecords()==0)
			{
				m_rms.addRecord(record, 0, record.length);
			}
			else
			{
				m_rms.setRecord(1, record, 0, record.length);
			}
			m_rms.closeRecordStore();
		} 
        catch (Exception e) 
		{
		
		}	
}
/**
 * Reads the same layout as saveStateToDisc. The ghost racer arrays must already hold 650 entries,
 * which resumeFromDisc allocates first. The game state is read only when the continue flag in
 * MenuMode is set; readStateFromDisc sets that flag from the third boolean of this same record.
 */
private void loadGameFromDisc()
{
        try 
	    {


			RecordStore m_rms = RecordStore.openRecordStore("HUND", true);
			
			if(m_rms.getNumRecords()!=0)
			{	
		
				byte[] record = m_rms.getRecord(1);
		
				ByteArrayInputStream m_bais = null;
				DataInputStream m_input = null;
			
				try 
				{
					m_bais = new ByteArrayInputStream(record);
					m_input = new DataInputStream(m_bais);
					
					// we dont need these values. We need to read them because these values exist in store record.
					m_input.readBoolean();
					m_input.readBoolean();
					m_input.readBoolean();
	
					if ( MenuMode.getInstance().getCanContinueGame() )
					{
					   m_resumeFromDisc=true;
    				   m_playerAmount=m_input.readInt();
					   m_curPlayer=m_input.readInt();
					   
					   m_finalTime[0]=m_input.readInt();
					   m_finalTime[1]=m_input.readInt();

                       m_character[0]=m_input.readInt();
                       m_character[1]=m_input.readInt();

					   m_raceStateTime=m_input.readInt();
					   m_raceInfoTextTime=m_input.readInt();
					   m_minutes=m_input.readInt();
					   m_seconds=m_input.readInt();
					   m_milliseconds=m_input.readInt();
	    			   m_boostDirection=m_input.readInt();
                       m_stopTaxi=m_input.readBoolean();
	    			
					   m_carZ[0]=m_input.readInt();
					   m_carZ[1]=m_input.readInt();
					   m_carZ[2]=m_input.readInt();
					   m_carZ[3]=m_input.readInt();

					   m_carX[0]=m_input.readInt();
					   m_carX[1]=m_input.readInt();
					   m_carX[2]=m_input.readInt();
					   m_carX[3]=m_input.readInt();

                       m_carType[0]=m_input.readInt();
					   m_carType[1]=m_input.readInt();
					   m_carType[2]=m_input.readInt();
					   m_carType[3]=m_input.readInt();
					   
					   for (int i=0;i<8;i++)
					   {
     				       m_taxiX[i] = m_input.readInt();
					   }
					   for (int i=0;i<4;i++)
					   {
					       m_carAngle[i]=m_input.readInt();
					   	   m_carLap[i]=m_input.readInt();
						   m_carOldX[i]=m_input.readInt();
						   m_carOldZ[i]=m_input.readInt();
						   m_carZSpeed[i]=m_input.readInt();
						   m_carXSpeed[i]=m_input.readInt();
						   m_carAimXSpeed[i]=m_input.readInt();
						   m_carJumpH[i]=m_input.readInt();
						   m_carJumpSpeed[i]=m_input.readInt();
						   m_carOldNextPoint[i]=m_input.readInt();
						   
						   m_carDraw[i]=m_input.readBoolean();
					   }
					   
					   m_boostActivated=m_input.readBoolean();
					   m_oldSpeed=m_input.readInt();
					   m_oldLap=m_input.readInt();
					
					   m_textFieldTime=m_input.readInt();
					   m_textInTextField=m_input.readBoolean(); 
					   m_raceInfoTextTime=m_input.readInt();
					   
					   m_carTransferY=m_input.readInt();

					   m_oldMin = m_input.readInt();
			    
			           //ghost racer
			           m_ghostRacerOldPoint=m_input.readInt();
			           m_ghostRacerPoint=m_input.readInt();
                       
                       for (int i=0;i<650;i++)
                       {
				          m_ghostRacerTime[i]=m_input.readInt();
						  m_ghostRacerX[i]=m_input.readInt();
						  m_ghostRacerZ[i]=m_input.readInt();
						  m_ghostRacerH[i]=m_input.readInt();
					
					   }
    				}
                }
				catch (Exception e) 
				{
				   	
				}
				finally 
				{
					if (m_input != null) 
					{
	    				m_input.close();
					} 
					m_input = null;
				}
			}
			m_rms.closeRecordStore();
		} 
		catch (Exception e2) 
			{								
		}
		
		// Runs even when there is no record or reading failed. It resets what the record does not
		// hold: race state, speed caps, rain, height change, keys, dust and piles.
		m_raceState=3;
        m_carMaxBoostSpeed=30105;

		m_carMaxSpeed[0]=17920;

		// The second car is capped like the first car only in a two-player game; otherwise it gets
		// the higher value 20480.
		if (m_playerAmount==2)
		{
		   m_carMaxSpeed[1]=17920;
		}
		else
		{
   		   m_carMaxSpeed[1]=20480;
           }

		m_carMaxSpeed[2]=6144;
		m_carMaxSpeed[3]=9216;

		m_isRaining=false;
		m_changingHeight=0;
		
		m_keyLeft=false;
		m_keyRight=false;
		m_keyDown=false;

		m_redrawSky=true;
		m_redrawRaceInfo=true;

		m_curDustNum=0;
              
        // Only the first three pile and dust slots are cleared here.
        for (int i=0;i<3;i++)
        {
	        m_pileX[i]=0;
	        m_pileY[i]=0;
	        m_pileXSpeed[i]=0;
	        m_pileYSpeed[i]=0;
	        m_drawPile[i]=false;

		m_dustX[i]=0;
		m_dustY[i]=0;
		m_dustTime[i]=0;
		}
		    
	    m_curPileNum=0;
}
/**
 * Reads only the settings header and the continue flag. Setting m_resumeFromDisc makes the next
 * resumeMode call resumeFromDisc.
 */
public void readStateFromDisc()
{
  try 
  { 
		RecordStore m_rms = RecordStore.openRecordStore("HUND", true);
			
			if(m_rms.getNumRecords()!=0)
			{	
		
				byte[] record = m_rms.getRecord(1);
		
				ByteArrayInputStream m_bais = null;
				DataInputStream m_input = null;
			
				try 
				{
					m_bais = new ByteArrayInputStream(record);
					m_input = new DataInputStream(m_bais);

					Sounds.enableSounds(m_input.readBoolean());
					DeviceControl.enableVibrator(m_input.readBoolean());
					MenuMode.getInstance().setCanContinueGame(m_input.readBoolean());

					if ( MenuMode.getInstance().getCanContinueGame() )
					{
					   m_resumeFromDisc=true;
	    			}
	            }
			    catch (Exception e) 
			    {
			   	
			    }
				finally 
				{
				if (m_input != null) 
				{
	    		m_input.close();
				} 
				m_input = null;
			    }
		  }
			
			m_rms.closeRecordStore();
		} 
		
		catch (Exception e2) 
		{								
		}
}

public void updateRain(int step)
{
int angleZ;
int x,y;
int rainSpeedX;
int rainSpeedY;

    int cari;

	// Rain drops falling from the sky!

	for (cari=0;cari<16;cari++)
	{
	    y=m_topClipH;
		x=0;

		angleZ=m_rainDropZ[cari];

		// Positions are scaled by 128. At angleZ 4 and step 48 a drop moves 512 left and 640 down.
		// Larger angleZ falls faster.
		rainSpeedX=(angleZ*128*step)/48;
		m_rainDropX[cari]-=rainSpeedX;
		rainSpeedY=(angleZ*160*step)/48;
		m_rainDropY[cari]+=rainSpeedY;
		// The bottom limit depends on depth: angleZ 3 resets at 16384, 4 at 18432, 5 at 20480. A
		// reset drop gets angleZ 3..5.
		if ((m_rainDropY[cari]>20480-((128*(5-angleZ)*160)/10)) || (m_rainDropX[cari]<x))
		{
		   m_rainDropX[cari]=rand(128*(128-x));
		   m_rainDropY[cari]=y+rand(128*(160-y));
		   m_rainDropZ[cari]=3+rand(3);
		}
   }
}



public boolean showHighScores()
{
return false;
}

public void carAi(int step,int i)
{
int stx;
int sti;
boolean lt;
boolean rt;
int mindist=1024;
int minx=0;
int carV;
int f;
byte found=0;
int speedX8;


	stx=m_carX[i]>>7;
	lt=false;
	rt=false;
	f=getCurPoint(i);
	// The angle wraps every 46080, so the difference is brought into -23040..23040. For example,
	// 40000 becomes -6080.
	speedX8=m_trackAngle[getPoint(f+1)]-m_trackAngle[f];
	// sti is the signed distance in units (Z >> 7) from the player car, taken the short way around
	// the lap. With a road length of 600, a raw 550 becomes -50.
	sti=(m_carZ[i]-m_carZ[0])>>7;
	if (speedX8>23040)
	{
		speedX8-=46080;
	}
	if (speedX8<-23040)
	{
		speedX8+=46080;
	}
	if (sti<-m_roadLength/2)
	{
		sti+=m_roadLength;
	}
	if (sti>m_roadLength/2)
	{
		sti-=m_roadLength;
	}

    // Starts at 1 so the placement loop below runs at least once.
    found=1;
	// a type 2 car that got too far from the player car is placed again near it,
	// on a spot not taken by another car
	if (m_carType[i]==2)
	{
		// More than 32 units ahead puts the car 10..19 units behind the player. More than 10
		// behind puts it 32..51 ahead. Placement repeats until no other car, except type 4, is
		// within 3 units in Z and 64 in X.
		if ((sti>32) || (sti<-10))
		{
			while (found!=0)
			{
				found=0;
				if (sti>32)
				{
			   		m_carZ[i]=m_carZ[0]-((10+rand(10))<<7);
				}

			   else if (sti<-10)
			   {
   		   		m_carZ[i]=m_carZ[0]+((32+rand(20))<<7);
   		   }

    	       	// Adding one lap before the modulo keeps Z in 0..(roadLength << 7) - 1 when the
    	       	// new spot lies before the lap start.
    	       	m_carZ[i]=(m_carZ[i]+((m_roadLength)<<7))%((m_roadLength)<<7);
		   		m_carX[i]=((rand(256)-128)<<7);

		   		for (int j=0;j<4 && found==0;j++)
		   		{
		   		if (m_carType[j]!=4 && j!=i)
		   		{
   		   		int dz=abs((m_carZ[i]-m_carZ[j])>>7);
		   		int dx=abs((m_carX[i]-m_carX[j])>>7);

		   		if (dz<3 && dx<64)
		   		{
		   			found=1;
		   		}
		   		}
		   		}
			}
		}
	}
   	// This finds the nearest car ahead, within 1024 raw Z (8 units), or at most 128 raw (1 unit)
   	// behind. minx is that car's X offset in raw units.
   	for (int j=0;j<4;j++)
   	{
	   	if (m_carType[j]!=4)
	   	{
   	   	carV=m_carZ[j]-m_carZ[i];
   	   	if (j!=i && (carV<mindist) && (carV>=-128))
   	   	{
   				mindist=carV;
   				minx=m_carX[j]-m_carX[i];
   		}
   		}
   	}
   	// Priority: past ±96 units the car always steers back. Past ±64 it steers back only when the
   	// track bends that way. Otherwise it dodges the nearest car: a car with minx < 0 makes it turn
   	// right, and one within 0..9216 (72 units) makes it turn left.
   	if (stx<-96)
   	{
   	   		rt=true;
   	}
   	else if (stx>96)
   	{
   			lt=true;
	}
	else
	{
		if ((stx<-64) && (speedX8>0))
		{
			rt=true;
		}
		else if ((stx>64) && (speedX8<0))
		{
			lt=true;
		}
		else if (mindist<1024)
		{
		 	if (((minx<0) && (minx>=-9216)))
	   	    {
		    	rt=true;
		    }
	   	    else if (((minx>=0) && (minx<=9216)))
	   	    {
	   			lt=true;
	   		}
		}
	}
	if (lt)
	{
	   		turnCarLeft(i,step);
	}
	else if (rt)
	{
	   		turnCarRight(i,step);
	}
	else
	{
	   		straightenCar(i,step);
	}
}
public void checkCarCollisions(int step,int i)
{
int j;

int cx1;
int cz1;
int cx2;
int cz2;
int fdx;
int fdz;
int fdh;
int mdx;
int mdz;
int mdh;
int ldx;
int ldz;
int ch;
int a2;
int a3;
boolean cr;
boolean cl;
boolean cf;
boolean cb;

		// position of car i is taken once, before any collision moves it
		cz1=m_carZ[i];
		cx1=m_carX[i]>>7;
		// Starting at i+1 tests each pair once per call chain. Type 3 and type 4 cars are never
		// hit.
		for (j=i+1;j<4;j++)
		{
		if (m_carType[j]!=4 && m_carType[j]!=3)
		{
		if (i!=j)
		{
		fdx=64;
		fdz=64;
		fdh=600;
					
		cz2=m_carZ[j];
		cx2=m_carX[j]>>7;
		mdx=abs(cx1-cx2);
		mdz=abs(cz1-cz2);
		mdh=abs(m_carJumpH[i]-m_carJumpH[j]);
		// The X threshold is in units (64), the Z threshold in raw values (64 raw, half a unit),
		// and height in raw values (600).
		if (mdx<fdx && mdz<fdz && mdh<fdh)
		{
		ch=0;
		cf=false;
		cl=false;
		cr=false;
		cb=false;

		ldx=((m_carOldX[i]-m_carOldX[j])>>7);
		ldz=(m_carOldZ[i]-m_carOldZ[j]);
		// Only the player car vibrates. Because j > i, car 0 can only appear as i.
		if (i==0)
		{
			DeviceControl.startVibrator(m_midlet);
		}
			
		if (ldx<0) ldx=-ldx;
		if (ldz<0) ldz=-ldz;
		// The previous positions decide the kind of hit. A Z gap already at the threshold counts
		// as front or back; an X gap counts as a side hit.
		if (ldz>=fdz)
		{
				if (m_carOldZ[i]>m_carOldZ[j]) cf=true;
				else cb=true;
		}
		if (ldx>=fdx)
		{
			if (m_carOldZ[i]<m_carOldZ[j]) cl=true;
			else cr=true;
		}
		if (cl || cr)
		{
			// The cars are pushed apart by the missing overlap, each in the opposite direction. At
			// a raw X gap of 6000, ch = 8192 - 6000 = 2192, and the gap grows by 4384.
			ch=(fdx<<7)-abs(m_carX[i]-m_carX[j]);
					
			if (cl)
			{
				m_carX[i]-=ch;
				m_carX[j]+=ch;
			}
			else
			{
				m_carX[i]+=ch;
				m_carX[j]-=ch;
			}
			a2=m_carXSpeed[i];
			a3=m_carXSpeed[j];
			m_carXSpeed[i]=a3;
			m_carXSpeed[j]=a2;
				
						
			for (int nii=0;nii<2;nii++)
			{
				int kala;
				if (nii==0)
				{
				 	kala=i;
			 	}
			 	else
				{
					kala=j;
			 	}

				// Both cars move by the same amount, so their gap survives while each stays within
				// ±16384.
				if (m_carX[kala]>16384)
				{
					ch=(16384-m_carX[kala]);
					m_carX[j]+=ch;
					m_carX[i]+=ch;
				}
				if (m_carX[kala]<-16384)
				{
					ch=(-16384-m_carX[kala]);
					m_carX[j]+=ch;
					m_carX[i]+=ch;
				}
			}
		}

		if (cf || cb)
		{
			// The front car moves on by the Z overlap. Speeds are mixed unevenly: with i at 1000
			// and j at 600, a front hit gives i 800 and j 500.
			ch=128-abs(m_carZ[i]-m_carZ[j]);
			if (cf)
			{
				m_carZ[j]+=ch;
				a2=m_carZSpeed[i];
				a3=m_carZSpeed[j];
				m_carZSpeed[i]=(a2+a3)>>1;
				m_carZSpeed[j]=(a2)>>1;
			}
			else
			{
				m_carZ[i]+=ch;
				a2=m_carZSpeed[i];
				a3=m_carZSpeed[j];
				m_carZSpeed[i]=(a3)>>1;
				m_carZSpeed[j]=(a3+a2)>>1;
			}

		}

		// Z stays in 0..(roadLength << 7) - 1. Only car 0 counts laps, and m_carLap is what the
		// save record keeps.
		if (m_carZ[i]>=(m_roadLength<<7))
		{
			if (i==0)  
			{
				m_carZ[i]-=(m_roadLength<<7);
				m_carLap[i]++;
			}
			else
			{
				m_carZ[i]-=(m_roadLength<<7);
			}
		}
		if (m_carZ[j]>=(m_roadLength<<7))
		{
			if (j==0)  
			{
				m_carZ[j]-=(m_roadLength<<7);
				m_carLap[j]++;
			}
			else
			{
				m_carZ[j]-=(m_roadLength<<7);
			}
		}
		}
		}
		}
	    }
}
}
