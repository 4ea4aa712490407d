package com.nokia.mid.appl.rack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Motion
{
    
    /** The primary position component, kept non-negative. */
    public int posX;
    /** The secondary position component. */
    public int posY;
    /** The primary velocity component, kept non-negative. */
    public int velX;
    /** The secondary velocity component. */
    public int velY;
    
    /** Constructs a Motion.  */
    public Motion()
    {
    }
    
    /**
     * Constructs a Motion.
     * 
     * @param aRow starting position.
     * @param aDirection starting velocity.
     */
    public Motion(int aRow, int aDirection)
    {
        // A negative row is stored as its magnitude with posY set to -1.
        setPosition(aRow, 1);
        setVelocity(aDirection, 1);
    }
    
    /**
     * Copies the state into this motion from the other.
     * @param aSource the other motion to copy from.
     */
    protected void copyFrom(Motion aSource)
    {
        posX = aSource.posX;
        posY = aSource.posY;
        velX = aSource.velX;
        velY = aSource.velY;
    }
    
    /**
     * Accelerates and scales to absolute form.
     */    
    protected void accelerateX(int aVelX)
    {
        // Crossing zero flips the direction: velX 2 plus -5 stores velX 3 and negates velY.
        setVelocity(velX + aVelX, velY);
    }
    
    /**
     * Moves and scales to positive horizontal.
     */    
    protected void shiftPosX(int aPosX)
    {
        setPosition(posX + aPosX, posY);
    }
    
    /**
     * Sets velocity and scales to positive horizontal.
     */    
    protected void setVelocity(int aVelX, int aVelY)
    {
        // The pair is normalized so that velX is never negative: (-3, 1) becomes (3, -1), moving
        // the sign into velY.
        velX = aVelX;
        velY = aVelY;
        if (velX < 0)
        {
            velX = -velX;
            velY = -velY;
        }
    }
    
    /**
     * Sets position and scales to positive horizontal.
     */    
    protected void setPosition(int aPosX, int aPosY)
    {
        // Position follows the same rule: (-4, 1) becomes (4, -1).
        posX = aPosX;
        posY = aPosY;
        if (posX < 0)
        {
            posX = -posX;
            posY = -posY;
        }
    }
    
    /**
     * Resets motion.
     */    
    protected void reset()
    {
        posX = 0;
        posY = 0;
        velX = 0;
        velY = 0;
    }

    /**
     * Reads motion state.
     * 
     * @param aStream the stream.
     * @throws IOException in case of an error. 
     */
    public void readState(DataInputStream aStream) throws IOException
    {
        // Values are taken as stored, with no normalization. The order must match writeState.
        posX = aStream.readInt();
        posY = aStream.readInt();
        velX = aStream.readInt();
        velY = aStream.readInt();
    }
    
    /**
     * Writes motion state.
     * 
     * @param aStream the stream.
     * @throws IOException in case of an error. 
     */
    public void writeState(DataOutputStream aStream) throws IOException
    {
        aStream.writeInt(posX);
        aStream.writeInt(posY);
        aStream.writeInt(velX);
        aStream.writeInt(velY);        
    }

}
