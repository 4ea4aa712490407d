/*
 * Holds one chat message as plain fields with getters and package-level setters. The five-argument
 * constructor stamps createdTime with the current clock, and the four-argument one supplies
 * subType 1. A status of 10 makes getDisplayText format the content through PhoneText and lets
 * isPhoneNumber test it; any other status yields the raw content and false.
 */
package com.nokia.mid.appl.messenger.qq.im;

import com.nokia.mid.appl.kqq4.qq.config.PhoneText;

import java.util.Date;

public final class ChatMessage
{
    private int        msgType;
    private int        msgStatus;
    private long    peerId;
    private String    extraText = "";
    private long    sendTime;
    private String    targetName = "";
    private long    createdTime;
    private int        subType;
    private String    content = "";

    /**
     * Leaves numbers at 0, including createdTime, and the three strings empty.
     */
    protected ChatMessage()
    {
    }

    protected ChatMessage(int type, long peer, long sent, String text)
    {
        this(type, peer, sent, 1, text);
    }

    /**
     * content is stored as given, so a null replaces the empty default.
     */
    protected ChatMessage(int iMessageType, long iPeerId, long iSendTime,
            int iSubType, String iContent)
    {
        msgType = iMessageType;
        peerId = iPeerId;
        sendTime = iSendTime;
        subType = iSubType;
        content = iContent;
        // Taken from the device clock, separate from the caller's sendTime.
        createdTime = (new Date()).getTime();
    }

    public final String getContent()
    {
        return content;
    }

    public final String getDisplayText()
    {
        if (msgStatus == 10)
        {
            PhoneText phonetext = new PhoneText();
            phonetext.setText(getContent());
            return phonetext.getText();
        } else
        {
            return content;
        }
    }

    protected final void setContent(String s)
    {
        content = s;
    }

    public final int getSubType()
    {
        return subType;
    }

    protected final void setSubType(int i)
    {
        subType = i;
    }

    public final int getMsgType()
    {
        return msgType;
    }

    protected final void setMsgType(int i)
    {
        msgType = i;
    }

    public final long getSendTime()
    {
        return sendTime;
    }

    protected final void setSendTime(long l)
    {
        sendTime = l;
    }

    public final long getPeerId()
    {
        return peerId;
    }

    protected final void setPeerId(long l)
    {
        peerId = l;
    }

    public final long getCreatedTime()
    {
        return createdTime;
    }

    protected final void setCreatedTime(long l)
    {
        createdTime = l;
    }

    public final String getTargetName()
    {
        return targetName;
    }

    protected final void setTargetName(String s)
    {
        targetName = s;
    }

    public final int getStatus()
    {
        return msgStatus;
    }

    protected final void setStatus(int i)
    {
        msgStatus = i;
    }

    public final String getExtraText()
    {
        return extraText;
    }

    protected final void setExtraText(String s)
    {
        extraText = s;
    }

    public final boolean isPhoneNumber()
    {
        if (getStatus() != 10)
            return false;
        else
            return PhoneText.isPhone(getContent(), true);
    }
}
