package com.nokia.mid.appl.stra;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class StreetRaceGameMode
    extends Canvas
    implements CommandListener
{

///////////////////////////////////////////////////////////////
// member variables
///////////////////////////////////////////////////////////////

    private int m_milliseconds;
    private int m_seconds;
    private int m_minutes;
    
    private int m_score;
    private boolean m_newHighscore;
    
    private int m_raceInfoTextTime;
    
    private boolean m_boostActivated;
    
    // car speeds. [0] = player car
    private int m_carX[];
    /**
     * 7 fractional bits; >> 7 gives the track point.
     */
    private int m_carZ[];
    private int m_carXSpeed[];
    private int m_carAimXSpeed[];
    private int m_carAngle[];
    private int m_carZSpeed[];
    private int m_carJumpSpeed[];
    private int m_carJumpH[];
    private int m_carOldNextPoint[];
    private int m_carLap[];
    private int m_carOldX[];
    private int m_carOldZ[];
    private int m_carMaxSpeed[];
    private int m_carType[];
    private int m_finalTimeDifference;
    /**
     * 0 means no finishing time yet.
     */
    private int m_finalTime[];
    
    // boost images
    private int m_boostAmount;
    private int m_boostImageXSpeed[];
    private int m_boostImageYSpeed[];
    private int m_boostImageX[];
    private int m_boostImageY[];
    private boolean m_drawBoostImagePiece[];
    private int m_playerAmount;
    private int m_curPlayer;
    
    // taxi piles
    private int m_pileXSpeed[];
    private int m_pileYSpeed[];
    private boolean m_drawPile[];
    private int m_pileX[];
    private int m_pileY[];
    private int m_curPileNum;

    // ghost car in two player mode
    private int m_ghostRacerOldPoint;
    private int m_ghostRacerPoint;
    /**
     * Samples from the first player's run, ordered by time, with Z including whole laps.
     */
    private int m_ghostRacerTime[];
    private int m_ghostRacerX[];
    private int m_ghostRacerZ[];
    private int m_ghostRacerH[];
    // player car image
    private Image m_playerCarImage = null;
   
    // taxis
    private int m_taxiX[];

    private int m_raceStateTime;
    
    private boolean m_isRaining;
    
    private boolean m_stopTaxi;
    
    private int m_trackItem[];
    private int m_trackAngle[];
    
    private int m_dustX[];
    private int m_dustY[];

    /**
     * 0 marks a free dust slot.
     */
    private int m_dustTime[];
    private int m_curDustNum;
    
    private int m_raceState;
    
    private boolean m_keyLeft;
    private boolean m_keyRight;
    private boolean m_keyDown;
    
    private int m_roadLength;
    
    private boolean m_hasMoreResults;

    private GameMIDlet m_midlet;
    
    // maximum y which might otherwise be drawn over
    private int m_topClipH;

///////////////////////////////////////////////////////////////
// member functions
///////////////////////////////////////////////////////////////

    public void showRaceEndText()
    {
        String[] strings =
        { 
            getTimeText( m_finalTime[ m_curPlayer - 1 ] )
        };

        showInfoText( m_newHighscore ?
                      new String[] { new String( Local.getText( 41, strings ) ),
                      new String( Local.getText( 31, strings ) ) } :
                      new String[] { new String( Local.getText( 29 ) ),
                      new String( Local.getText( 31, strings ) ) }, 5000 );
    }

    public void showGetReadyText()
    {
        String[] strings = { new StringBuffer().append( "" ).append( m_curPlayer ).toString() };
        // The very long delay keeps this text up until something else clears it.
        showInfoText( new String( Local.getText( 30, strings ) ), 600000 );
    }

    
    public void showInfoText( String text, int delay )
    {
        showInfoText( new String[] { text }, delay );
    }
    

    public void showInfoText( String[] texts, int delay )
    {
        // only shown when no other info text is active
        if( m_raceInfoTextTime == 0 )
        {
            createTextField( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ),
                             124, 156 - m_topClipH );
            
            // add texts
            for( int i = 0; i < texts.length; i++ )
            {
                addTextToTextField( texts[i], 0 );
            }
            
            m_raceInfoTextTime = delay;
        }
    }
    
    public void turnCarLeft( int carNum, int deltaTime )
    {
        // For example, deltaTime 50 gives a step of 60, or 120 when turning back from the other
        // side.
        int speed = 120 * deltaTime / 100;
        
        // A stopped car cannot turn.
        if( m_carZSpeed[carNum] > 0 )
        {
            // turning against the current direction is faster
            if( m_carAngle[carNum] > 0 )
            {
                m_carAngle[carNum] -= 2 * speed;
            }
            else
            {
                m_carAngle[carNum] -= speed;
            }
        }
    }
    
    
    public void turnCarRight( int carNum, int deltaTime )
    {
        int speed = 120 * deltaTime / 100;
        
        if( m_carZSpeed[carNum] > 0 )
        {
            // turning against the current direction is faster
            if( m_carAngle[carNum] < 0 )
            {
                m_carAngle[carNum] += 2 * speed;
            }
            else
            {
                m_carAngle[carNum] += speed;
            }
        }
    }
    

    public void straightenCar( int carNum, int deltaTime )
    {
        int speed = 120 * deltaTime / 100;
        
        if( m_carAngle[carNum] < 0 )
        {
            m_carAngle[carNum] += speed;
            
            // Straightening never overshoots past 0.
            if( m_carAngle[carNum] > 0 )
            {
                m_carAngle[carNum] = 0;
            }
        }
        else
        if( m_carAngle[carNum] > 0 )
        {
            m_carAngle[carNum] -= speed;
            
            if( m_carAngle[carNum] < 0 )
            {
                m_carAngle[carNum] = 0;
            }
        }
    }
    
    
    public int getCarLane( int carX )
    {
        // Lanes split at ±42: below -42 is lane 0, -42 to 41 is lane 1, and 42 or more is lane 2.
        if( carX < -42 )
        {
            return 0;
        }
        
        if( carX < 42 )
        {
            return 1;
        }

        return 2;
    }
    

    public int getCurPoint( int carNum )
    {
        // Z carries 7 fractional bits. Adding m_roadLength before the modulo keeps the point in
        // range for positions down to one road length below 0.
        return ( ( m_carZ[carNum] >> 7 ) + m_roadLength ) % m_roadLength;
    }

    public int getPoint( int point )
    {
        return ( point + m_roadLength ) % m_roadLength;
    }
    

    public int getPointRange( int carNum, int point )
    {
        return ( m_carZ[carNum] - ( point << 7 ) );
    }

    
    public void randomizeDustAndFlames( int deltaTime )
    {

        // A zero deltaTime is raised to 1 so the divisions below cannot fail.
        deltaTime = ( deltaTime != 0 ) ? deltaTime : 1;

        if( m_carZSpeed[0] > 0 )
        {
            boolean addDust = false;
            
            if( m_boostActivated )
            {
                // Dust is likelier on longer frames. The floor of 2 keeps long frames from driving
                // the value to 0 or 1.
                int randomNum = 300 / deltaTime;

                if( randomNum < 2 )
                {
                    randomNum = 2;
                }

                // Dust uses a ring of 3 slots. A new puff is only added when the next slot's time
                // has run out to 0.
                if( m_dustTime[m_curDustNum] == 0
                    && rand( randomNum ) == 0 )
                {
                    addDust = true;
                }
            }
            else
            {
                int randomNum = 600 / deltaTime;

                if( randomNum < 3 )
                {
                    randomNum = 3;
                }

                if( m_dustTime[m_curDustNum] == 0
                    && rand( randomNum ) == 0 )
                {
                    addDust = true;
                }
            }
            
            if( addDust )
            {
                // The angle falls in 270 to 359 or 0 to 89, wrapping through 0.
                int angle = ( 270 + rand( 180 ) ) % 360;
                
                int x = m_playerCarImage.getWidth() / 7;
                int y = m_playerCarImage.getHeight() / 4;

                m_dustX[m_curDustNum] = ( y * sin( angle ) ) >> 8; 
                m_dustY[m_curDustNum] = ( y * cos( angle ) ) >> 8; 
                m_dustTime[m_curDustNum] = 1024;
                m_curDustNum = ( m_curDustNum + 1 ) % 3;
            }
        }
        
    }

    public void updateCarSpeed( int carNum, boolean hitWall, int deltaTime )
    {
        // Top speed is 120% of the car's maximum, or 168% for car 0 while boosting.
        int carSpeed = 120 * m_carMaxSpeed[carNum] / 100;
        int carAccSpeed = 50;

        if( carNum == 0 && m_boostActivated )
        {
            carSpeed = 1680 * m_carMaxSpeed[carNum] / 1000;
        }

        // m_boostActivated is one shared flag, so every car of type 0 also accelerates 1.6 times
        // faster during the player's boost.
        if( m_carType[carNum] == 0 && m_boostActivated )
        {
            carAccSpeed = 16 * carAccSpeed / 10;
        }
        
        if( m_carType[carNum] == 1 )
        {
            carAccSpeed = 12 * carAccSpeed / 10;
        }
        
        // Works out to deltaTime.
        int carSpeedReduce = 120 * deltaTime / 120;
        
        // vibrate on wall hit
        if( hitWall && m_carLap[carNum] < 1 )
        {
            if( carNum == 0 )
            {
                DeviceControl.startVibrator( m_midlet );
            }
            
            // A wall hit caps speed at a quarter of top speed. For example, top speed 1200 drops
            // to 300, falling 10 per time unit.
            if( m_carZSpeed[carNum] > carSpeed >> 2 )
            {
                m_carZSpeed[carNum] -= carSpeedReduce * 10;
                
                if( m_carZSpeed[carNum] < carSpeed >> 2 )
                {
                    m_carZSpeed[carNum] = carSpeed >> 2;
                }
            }
            else
            {
                if( ( m_keyDown && carNum == 0 )
                    || m_raceState != 1 )
                {
                    m_carZSpeed[carNum] -= carSpeedReduce * 10;
                }
                else
                {
                    if( m_carZSpeed[carNum] < carSpeed >> 2 )
                    {
                        // Shift has lower precedence than * and /. With carAccSpeed 50 and
                        // deltaTime 60 this adds 50 * 60 / 6 >> 1 = 250.
                        m_carZSpeed[carNum] += carAccSpeed * carSpeedReduce / 6 >> 1;
                        
                        if( m_carZSpeed[carNum] > carSpeed >> 2 )
                        {
                            m_carZSpeed[carNum] = carSpeed >> 2;
                        }
                    }
                }
            }
        }
        else
        {
            // Once a lap is complete the car only coasts down, 4 per time unit, and never below 0.
            if( ( m_keyDown && carNum == 0 )
                || m_carLap[carNum] >= 1 )
            {
                m_carZSpeed[carNum] -= carSpeedReduce * 4;
                
                if( m_carZSpeed[carNum] < 0 )
                {
                    m_carZSpeed[carNum] = 0;
                }
            }
            else
            {
                if( m_carZSpeed[carNum] < carSpeed )
                {
                    m_carZSpeed[carNum] += carAccSpeed * carSpeedReduce / 6 >> 1;
                    
                    if( m_carZSpeed[carNum] > carSpeed )
                    {
                        m_carZSpeed[carNum] = carSpeed;
                    }
                }
                else if( m_carZSpeed[carNum] > carSpeed )
                {
                    m_carZSpeed[carNum] -= carSpeedReduce * 10;

                    if( m_carZSpeed[carNum] < carSpeed )
                    {
                        m_carZSpeed[carNum] = carSpeed;
                    }
                }
            }
        }
    }
    

    public void updateCarZ( int carNum, int angle1, int deltaTime )
    {
        // check tilt
        angle1 = ( angle1 - m_carAngle[ carNum ] + 46080 ) % 46080;
        
        int checkAngle = 1280;
        
        if( angle1 < 46080 - checkAngle
            && angle1 >= 23040 )
        {
            angle1 = 46080 - checkAngle;
        }
        else if( angle1 > checkAngle
                 && angle1 <= 23040 )
        {
            angle1 = checkAngle;
        }
            
        // Adding 92160, two full turns, keeps the cos2 argument non-negative before the modulo,
        // because the car angle is clamped to ±700. Z speed keeps 7 fractional bits, so it is
        // shifted down before multiplying to keep the product in range.
        int carZAdd = ( ( cos2( ( -m_carAngle[ carNum ] / 3 + 92160 )
                               % 46080 ) >> 6 ) * ( m_carZSpeed[ carNum ] >> 7 ) >> 7 )
                               / 3 * deltaTime >> 7;

        m_carZ[carNum] += carZAdd;
        
        // check finish line
        if( m_carZ[carNum] >= m_roadLength << 7 )
        {
            // Only car types 0 and 1 count laps and finishing times. Other types just wrap around
            // the road.
            if( m_carType[carNum] == 0
                || m_carType[carNum] == 1 )
            {
                m_carZ[carNum] -= m_roadLength << 7;
                m_carLap[ carNum ]++;

                if( m_playerAmount == 2 
                    && m_finalTime[m_curPlayer - 1] == 0 )
                {
                    m_finalTime[m_curPlayer - 1] = 60000 * m_minutes + 1000 * m_seconds + m_milliseconds;
                }
                else if( m_finalTime[carNum] == 0 )
                {
                    m_finalTime[carNum] = 60000 * m_minutes + 1000 * m_seconds + m_milliseconds;
                }
                
                // In single player, if the player finishes before car 1 has completed a lap, car
                // 1's finishing time is estimated from the current gap.
                if( carNum == 0 
                    && m_playerAmount == 1 
                    && m_carLap[1] == 0
                    && m_finalTime[1] == 0 )
                {
                    m_finalTime[1] =
                                60000 * m_minutes + 1000 * m_seconds + m_milliseconds + getTimeDifference();
                }
            }
            else
            {
                m_carZ[carNum] -= m_roadLength << 7;
            }
        }
    
        // show time difference once every 100 points
        if( carNum == 0
            && m_carLap[carNum] == 0
            && m_carType[1] != 4 && ( m_carZ[ carNum ] - carZAdd >> 7 ) % 100 > 70
            && ( m_carZ[ carNum ] >> 7 ) % 100 < 30 )
        {
            int diff = getTimeDifference();
            String[] timeText = { getTimeDifferenceText( diff ) };
            
            showInfoText( new String[]{ new String( diff >= 0 ? Local.getText( 27, timeText ) :
                          Local.getText( 26, timeText ) ) }, 5000 );
        }
    }


    public boolean updateCarX( int carNum, int roadAngle, int deltaTime )
    {
        boolean near = false;
        
        // for angle
        int val = ( sin2( roadAngle ) * ( m_carZSpeed[ carNum ] >> 7 )
                    >> 4 ) / 4;
        
        val = val * deltaTime >> 7;
        
        // Type 2 cars feel only a third of the drift from road curvature.
        if( m_carType[carNum] == 2 )
        {
            val = val / 3;
        }
        
        // for physics
        m_carAimXSpeed[ carNum ] = sin2( m_carAngle[ carNum ] ) * ( m_carZSpeed[ carNum ] >> 7 ) >> 3;
        m_carAimXSpeed[ carNum ] = m_carAimXSpeed[ carNum ] / 6;
        
        // Rain slows how fast sideways speed follows the steering aim.
        int turnSpeed = m_isRaining ? 7 : 10;
        
        // Sideways speed moves toward the aim speed at twice the rate when it still points the
        // other way. With turnSpeed 10 and deltaTime 30 the step is 100, or 200 when reversing.
        if( m_carXSpeed[ carNum ] < m_carAimXSpeed[ carNum ] )
        {
            if( m_carXSpeed[ carNum ] < 0 )
            {
                m_carXSpeed[carNum] += ( turnSpeed * 2 * deltaTime / 3 );
            }
            else
            {
                m_carXSpeed[carNum] += ( turnSpeed * deltaTime / 3 );
            }
            
            if( m_carXSpeed[carNum] > m_carAimXSpeed[carNum] )
            {
                m_carXSpeed[carNum] = m_carAimXSpeed[carNum];
            }
        }
        
        if( m_carXSpeed[carNum] > m_carAimXSpeed[carNum] )
        {
            if( m_carXSpeed[carNum] > 0 )
            {
                m_carXSpeed[carNum] -= ( turnSpeed * 2 * deltaTime / 3 );
            }
            else
            {
                m_carXSpeed[carNum] -= ( turnSpeed * deltaTime / 3 );
            }
            
            if( m_carXSpeed[carNum] < m_carAimXSpeed[carNum] )
            {
                m_carXSpeed[carNum] = m_carAimXSpeed[carNum];
            }
        }
        
        int carXAdd = ( ( m_carXSpeed[ carNum ] * deltaTime >> 7 ) + val );
        
        m_carX[carNum] += carXAdd;
        
        // X is clamped to ±16384, which is ±128 after >> 7. Reaching a limit counts as a wall hit
        // for updateCarSpeed.
        if( m_carX[carNum] > 16384 )
        {
            m_carX[carNum] = 16384;
            near = true;
        }
        
        if( m_carX[carNum] < -16384 )
        {
            m_carX[carNum] = -16384;
            near = true;
        }
        
        return near;
    }
    

    public void checkItemCollisions( int carNum, int deltaTime, int point1, int point2, int rangeFromOneMeter )
    {
        // point2 is advanced so the loop covers it inclusively. If point1 already equals the
        // advanced point2, nothing is scanned. The cap of 20 bounds the work when the car has
        // skipped many points.
        point2 = ( point2 + 1 ) % m_roadLength;
        int itemCheckIter = 0;
        int carXPos = m_carX[carNum] >> 7;
        
        for( int point = point1; point != point2 && itemCheckIter < 20;
             point = ( point + 1 ) % m_roadLength )
        {
            int item = m_trackItem[ point ];
            itemCheckIter++;

            if( carNum == 0 )
            {
                // booster boost
                if( m_carJumpH[carNum] < 1000
                    && ( item == 12
                         || item == 13
                         || item == 14 ) )
                {
                    int w = getBoostImageXSize( 0 );
                    int h = getBoostImageYSize( 0 );

                    // Boost items 12, 13 and 14 sit at lane centres -85, 0 and 85. A hit needs the
                    // car centre within 48 of that and the car below jump height 1000.
                    int x = item == 12 ? -85
                                       : ( item == 13 ? 0 : 85 );
                    
                    int carX = x - carXPos;

                    if( carX > -48
                        && carX < 48 )
                    {
                        m_boostAmount = 5000;
                        m_boostActivated = true;

                        for( int k = 0; k < 4; k++ )
                        {
                            int xa = 0;
                            int xb = 0;

                            // xa and xb pick the quadrant of the boost image. k = 0 is top-left, 1
                            // top-right, 2 bottom-right and 3 bottom-left, each flying out at its
                            // own angle.
                            if( k != 0 && k != 3 )
                            {
                                xa = w / 2;
                            }

                            if( k != 0 && k != 1 )
                            {
                                xb = h / 2;
                            }

                            m_boostImageX[k] = getTrackDrawX( x << 2, rangeFromOneMeter << 1 )
                                             - w / 2 + xa;
                            // Screen positions carry 5 fractional bits from here on.
                            m_boostImageX[k] = m_boostImageX[k] << 5;
                            m_boostImageY[k] = getTrackDrawY( rangeFromOneMeter << 1 )
                                               - h + xb;
                            m_boostImageY[k] = m_boostImageY[k] << 5;
                            int angle = 0;
                            if( k == 0 )
                            {
                                angle = -30;
                            }
                            else if( k == 1 )
                            {
                                angle = 30;
                            }
                            else if( k == 2 )
                            {
                                angle = -60;
                            }
                            else
                            {
                                angle = 60;
                            }

                            m_boostImageYSpeed[k] =
                                        cos( angle ) * 8;
                            m_boostImageXSpeed[k] =
                                    sin( angle ) * 8;
                            m_drawBoostImagePiece[k] = true;
                        }
                        
                        // The item is cleared so the boost is only collected once.
                        m_trackItem[point] = 0;
                    }
                }

                // taxi hit
                if( item == 1
                    || item == 2 )
                {
                    for( int taxi = 0; taxi < 8; taxi++ )
                    {
                        // Even taxis react to item 2 and are offset +24. Odd taxis react to item 1
                        // and are offset -24.
                        if( ( taxi % 2 == 0 && item == 2 )
                            || ( taxi % 2 == 1 && item == 1 ) )
                        {
                            int tx = m_taxiX[taxi] >> 7;

                            tx = ( taxi % 2 == 0 ) ? tx + 24
                                                   : tx - 24;
                        
                            int carX = tx - carXPos;

                            if( ( carX > -48 && carX < 48 )
                                && m_carJumpH[carNum] < 1000 )
                            {
                                int taxiBrake = 100 * m_carZSpeed[carNum] / 120 >> 7;
                                m_pileX[m_curPileNum] = getTrackDrawX( tx << 2, rangeFromOneMeter << 1 ) - getTaxiW( 0 ) / 2;
                                m_pileX[m_curPileNum] = m_pileX[m_curPileNum] << 5;
                                m_pileY[m_curPileNum] = getTrackDrawY( rangeFromOneMeter << 1 ) - getTaxiH( 0 );
                                m_pileY[m_curPileNum] = m_pileY[m_curPileNum] << 5;
                                
                                // The angle is forced to be nonzero and to point away from the
                                // taxi side: positive for even taxis and negative for odd ones.
                                int angle = 2 * carX;
                                if( taxi % 2 == 0
                                    && angle <= 0 )
                                {
                                    angle = -angle + 1;
                                }
                                else if( taxi % 2 == 1
                                         && angle >= 0 )
                                {
                                    angle = -angle - 1;
                                }
                        
                                m_pileYSpeed[ m_curPileNum ] = 128 * cos( angle ) * 6 >> 6;
                                m_pileXSpeed[ m_curPileNum ] = taxiBrake * sin( angle ) * 6 >> 6;
                                m_drawPile[ m_curPileNum ] = true;
                                m_curPileNum++;
                                m_curPileNum = m_curPileNum % 3;
                                // 131072 is 1024 << 7, so the hit taxi moves 1024 point units back
                                // and the car keeps half its speed.
                                m_taxiX[taxi] -= 131072;
                                m_carZSpeed[carNum] = m_carZSpeed[carNum] / 2;
                            }
                        }
                    }
                    
                    // Set on every scanned point, so only the last point scanned in the frame
                    // decides the value.
                    m_stopTaxi = true;
                }
                else
                {
                    m_stopTaxi = false;
                }
            }
             
            if( m_carJumpH[carNum] <= 600
                && m_carJumpSpeed[carNum] <= 600
                && isRampUnderCar( carNum, ( point + m_roadLength - 1 ) % m_roadLength ) )
            {
                // Take-off speed follows forward speed. For example, speed 15360 gives 100 * 120 /
                // 120 * 16 = 1600.
                m_carJumpSpeed[carNum] = 100 * ( m_carZSpeed[carNum] >> 7 ) / 120 * 16;
            }
        }
        
        if( m_carJumpSpeed[carNum] != 0 || m_carJumpH[carNum] != 0 )
        {
            // Height rises by speed * deltaTime / 200 and speed drops by 4 per time unit, like
            // gravity.
            m_carJumpH[carNum] += deltaTime * m_carJumpSpeed[carNum] / 200;
            
            if( m_carJumpH[carNum] < 0 )
            {
                // bounce back on hard landing
                if( m_carJumpSpeed[carNum] < -700 )
                {
                    m_carJumpH[carNum] = 0;
                    m_carJumpSpeed[carNum] = -m_carJumpSpeed[carNum] / 3;
                }
                else
                {
                    m_carJumpH[carNum] = 0;
                    m_carJumpSpeed[carNum] = 0;
                }
            }
            else
            {
                m_carJumpSpeed[carNum] -= deltaTime * 4;
            }
        }
    }
    

    public boolean isRampUnderCar( int carNum, int point )
    {
        if( getRamp( point ) == 0 )
        {
            return false;
        }
        
        // check if car is below ramp
        int ramp = getRamp( point );
        
        boolean[] rLanes =
        {
            ramp % 2 >= 1, ramp % 8 >= 4, ramp % 4 >= 2
        };
        
        // Both car edges, 20 units either side of centre, are tested, so a car straddling two
        // lanes sees a ramp in either.
        int leftLane = getCarLane( ( m_carX[carNum] >> 7 ) - 20 );
        int rightLane = getCarLane( ( m_carX[carNum] >> 7 ) + 20 );
        
        return rLanes[leftLane] || rLanes[rightLane];
    }
    
    
    public int getTimeDifference()
    {
        final int CAR1 = 0;
        final int CAR2 = 1;
        int dValue = m_carZ[CAR1] + ( m_carLap[CAR1] * m_roadLength << 7 );
        int aValue = m_carZ[CAR2] + ( m_carLap[CAR2] * m_roadLength << 7 );
        
        if( aValue != 0 )
        {
            int time = ( m_minutes * 60000 + 1000 * m_seconds + m_milliseconds );
            // Subtracting time and adding it back cancels out, so the result is time * (dValue -
            // aValue) / aValue: the elapsed time scaled by how far car 0 is ahead (positive) or
            // behind (negative) car 1. For example 30000 ms with car 0 at 110 and car 1 at 100
            // gives +3000. Distances include whole laps, and aValue of 0 returns 0 to avoid
            // dividing by zero.
            return time + ( time * ( dValue - aValue ) ) / aValue - time;
        }
        
        return 0;
    }
    
    
    public void updateGhostCar( int time, int carNum )
    {
        int point = 0;
        
        int lap = 0;
        
        for( ; point < m_ghostRacerPoint && m_ghostRacerTime[point] < time; point++ )
        {
            
        }
        
        if( point == 0 )
        {
            m_carZ[ carNum ] = m_ghostRacerZ[point];
            m_carX[ carNum ] = m_ghostRacerX[point];
            m_carJumpH[ carNum ] = m_ghostRacerH[point];            
        }
        else if( point == m_ghostRacerPoint )
        {
            m_carZ[ carNum ] = m_ghostRacerZ[ m_ghostRacerPoint - 1 ];
            m_carX[ carNum ] = m_ghostRacerX[ m_ghostRacerPoint - 1 ];
            m_carJumpH[ carNum ] = m_ghostRacerH[m_ghostRacerPoint - 1];
        }
        else
        {
            // interpolate between the recorded points
            int sum = m_ghostRacerTime[ point ] - time + time - m_ghostRacerTime[ point - 1 ];
            m_carZ[ carNum ] = ( m_ghostRacerZ[point] * ( time - m_ghostRacerTime[ point - 1 ] )
                            + m_ghostRacerZ[ point - 1 ] * ( m_ghostRacerTime[ point ] - time ) )
                            / sum;
            m_carX[ carNum ] = ( m_ghostRacerX[point] * ( time - m_ghostRacerTime[ point - 1 ] )
                            + m_ghostRacerX[ point - 1 ] * ( m_ghostRacerTime[ point ] - time ) ) 
                            / sum;

            m_carJumpH[ carNum ] = ( m_ghostRacerH[point] * ( time - m_ghostRacerTime[ point - 1 ] )
                            + m_ghostRacerH[ point - 1 ] * ( m_ghostRacerTime[ point ] - time ) ) 
                            / sum;
        }
        
        // Recorded Z values include whole laps, so they are unwrapped back into a position within
        // the road plus a lap count.
        while( m_carZ[ carNum ] >= m_roadLength << 7 )
        {
            m_carZ[ carNum ] -= m_roadLength << 7;
            lap++;
        }

        m_carLap[carNum] = lap;
    }

    
    public void updateCar( int deltaTime, int carNum )
    {
        int curPoint =  getCurPoint( carNum );
        int prevPoint = getPoint( curPoint - 1 );
        int nextPoint = getPoint( curPoint + 1 );
        int rangeFromOneMeter = ( 1 << 7 ) - getPointRange( carNum, curPoint );
        
        final int ANGLE_FRONTDIFF_MAX = 23040;
        
        // check angle
        int angleDiff = m_trackAngle[prevPoint] - m_trackAngle[curPoint];
        
        if( angleDiff > ANGLE_FRONTDIFF_MAX ) 
        {
            angleDiff -= 46080;
        }
        
        if( angleDiff < -ANGLE_FRONTDIFF_MAX )
        {
            angleDiff += 46080;
        }

        angleDiff = ( angleDiff + 46080 ) % 46080;
        
        m_carOldX[ carNum ] = m_carX[ carNum ];
        m_carOldZ[ carNum ] = m_carZ[ carNum ];
    
        if( carNum == 0 )
        {
            // The state 2 guard makes the race-end bookkeeping run only once. The score is the
            // player's finishing time.
            if( m_carLap[carNum] >= 1
                && m_raceState != 2 )
            {
                // end of track
                m_finalTimeDifference = getTimeDifference();
                m_raceState = 2;
                m_raceStateTime = 0;
                
                m_score = m_finalTime[ m_curPlayer - 1 ];

                m_hasMoreResults = false;

                storeScore( m_score );

                showRaceEndText();
            }
            if( m_keyLeft )
            {
                turnCarLeft( carNum, deltaTime );
            }
            else    
            if( m_keyRight )
            {
                turnCarRight( carNum, deltaTime );
            }
            else
            {
                straightenCar( carNum, deltaTime );
            }
        }
        else
        {
            carAi( deltaTime, carNum );
        }
        
        // Car angle always stays within ±700 after steering.
        if( m_carAngle[ carNum ] < -700 )
        {
            m_carAngle[ carNum ] = -700;
        }
        else if( m_carAngle[ carNum ] > 700 )
        {
            m_carAngle[ carNum ] = 700;
        }
        
        boolean near = updateCarX( carNum, angleDiff, deltaTime );
        updateCarZ( carNum, angleDiff, deltaTime );

        // The car has moved, so the points are recomputed for the item checks.
        curPoint =  getCurPoint( carNum );
        prevPoint = getPoint( curPoint - 1 );
        nextPoint = getPoint( curPoint + 1 );
        rangeFromOneMeter = ( 1 << 7 ) - getPointRange( carNum, curPoint );

        updateCarSpeed( carNum, near, deltaTime );
        
        if( carNum == 0 )
        {
            randomizeDustAndFlames( deltaTime );
        }
        checkItemCollisions( carNum, deltaTime, m_carOldNextPoint[ carNum ], nextPoint, rangeFromOneMeter );
        // The next scan starts one past the last point already checked, so an item is not
        // triggered twice on consecutive frames.
        m_carOldNextPoint[ carNum ] = ( nextPoint + 1 ) % m_roadLength;
    
        // record the ghost racer path of the first player
        if( m_carType[ carNum ] == 0
            && m_playerAmount == 2
            && m_curPlayer == 1
            && curPoint + ( m_carLap[carNum] ) * m_roadLength > m_ghostRacerOldPoint )
        {
            m_ghostRacerX[m_ghostRacerPoint] = m_carX[carNum];
            m_ghostRacerZ[m_ghostRacerPoint] = m_carZ[carNum] + m_roadLength * ( m_carLap[carNum] << 7 );
            m_ghostRacerH[ m_ghostRacerPoint ] = m_carJumpH[carNum];
            m_ghostRacerTime[m_ghostRacerPoint] = 60000 * m_minutes +  1000 * m_seconds + m_milliseconds;
            m_ghostRacerOldPoint = m_carLap[carNum] * m_roadLength + curPoint;
            m_ghostRacerPoint++;
        }
    }

}
