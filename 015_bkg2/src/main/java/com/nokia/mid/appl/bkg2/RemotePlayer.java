package com.nokia.mid.appl.bkg2;

/**
 * This is a remote player. It represents the other player in the game.
 */
class RemotePlayer extends Player {
    /**
     * This is the phone number / address to use when sending messages.
     */
    private String address;

    /**
     * This is the last thing sent to the other player.
     */
    private String lastSendMessage;

    /**
     * This is the last message with moves received from the other player.
     */
    private byte[] receivedMoves;

    /**
     * Tells if we should accept a double.
     */
    private boolean doublingAccepted;

    /**
     * Creates a new instance of the object.
     * 
     * @param game
     *            This is the game that this player belongs to (i.e. for which
     *            game he is to make moves in).
     * @param colour
     *            This is flag that tells which colour this player will be.
     */
    public RemotePlayer(Model game, byte colour) {
        super(game, colour);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.Opponent#getType()
     */
    public byte getType() {
        // Type 1 is the remote opponent
        return 1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.Player#requestMove()
     */
    public void requestMove() {
        // If this is a remote player, then we have already
        // received a move. Hence we do nothing here.
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.nokia.mid.appl.bkg2.Player#isAcceptingDouble(byte[][], int)
     */
    public boolean isAcceptingDouble(byte[][] gameBoard, int cubeFaceValue) {
        // Returns the value last set by doubleReply, which is false before any reply arrives.
        return doublingAccepted;
    }

    /**
     * Called when a message reply to a double request is received.
     * 
     * @param accept
     *            <code>true</code> if accepted, <code>false</code> if not.
     */
    public synchronized void doubleReply(final boolean accept) {
        // The flag is written under the lock before notify, so a thread waiting on this player
        // sees the reply when it wakes. notify wakes only one waiter.
        this.doublingAccepted = accept;
        this.notify();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.nokia.mid.appl.bkg2.Player#opponentAcceptedDouble(boolean)
     */
    public void opponentAcceptedDouble(final boolean accepted) {
        // We don't need this for the remote opponent.
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.Player#manualMove(byte[])
     */
    public void manualMove(byte[] move) {
        // Remote opponent cannot use this
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.nokia.mid.appl.bkg2.Player#isOfferingDouble(byte[][], int)
     */
    public boolean isOfferingDouble(byte[][] gameBoard, int cubeFaceValue) {
        // Remote players don't offer doubles
        return false;
    }

    /**
     * Returns the address to use when sending messages.
     * 
     * @return The address.
     */
    public String getAddress() {
        // This is null until setOpponentPhoneNumber has been called.
        return address;
    }

    /**
     * Returns the last received moves message for this opponent.
     * 
     * @return The last move message, if any.
     */
    public byte[] getReceivedMoves() {
        return receivedMoves;
    }

    /**
     * Sets the phone number. This is used for SMS games only.
     * 
     * @param number
     *            The number.
     */
    public synchronized void setOpponentPhoneNumber(final String number) {
        final StringBuffer addr = new StringBuffer();
        addr.append("sms://");
        addr.append(number);
        addr.append(':');
        addr.append(56300);
        address = addr.toString();
    }
}
