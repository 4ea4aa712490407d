/*
 * Holds one contact's profile as plain public fields. The identity and naming fields (userId,
 * nickname, remark, groupName) come from a ChatThread, and the profile fields come from an
 * AckPacket reply. When an argument is null, the fields it would fill keep their defaults of "" or
 * 0. updateFrom later refreshes the profile part in place from a newer reply.
 */
package com.nokia.mid.appl.messenger.qq.im;

import com.nokia.mid.appl.kqq4.qq.comm.struct.AckPacket;

public final class ContactDetail
{
 //<editor-fold defaultstate="" desc="member fields">
    public long userId = 0;
    public String nickname = "";
    public String remark = "";
    public String groupName = "";
    public String city = ""; 
    public short gender = 0;
    public short faceId = 0;
    public String company = "";
    public String hometown = "";
    public String phone = ""; 
    public String lunarBirthday = "";
    public String mobile = "";
    public byte state = 0;
    public byte vipLevel = 0;
    public byte flag = 0;
 //</editor-fold>

 //<editor-fold defaultstate="" desc="ContactDetail()">
    protected ContactDetail(ChatThread contact, AckPacket info)
     {
        if (contact != null)
         {
            // userId is taken from getTimestamp, the same value the rest of the package uses as a
            // contact's or group's id.
            userId = contact.getTimestamp();
            nickname = contact.getNickname();
            remark = contact.getRemark();
            groupName = contact.getLocalName();
         }

        if (info != null)
         { 
            city = info.city;
            gender = info.gender;
            faceId = info.faceId;
            company = info.province;
            hometown = info.hometown;
            phone = info.phone;
            mobile = info.mobile;
            lunarBirthday = info.lunarBirthday;
            state = info.state;
            vipLevel = info.vipLevel;
            flag = info.flag;
         }
     }
 //</editor-fold> 

 //<editor-fold defaultstate="" desc="updateFrom()">
    protected final void updateFrom(AckPacket info)
     {
        // Unlike the constructor, this also overwrites nickname with the reply's value, and it
        // never touches userId, remark or groupName. A null packet changes nothing.
        if (info != null)
         { 
            nickname = info.nickname;
            city = info.city;
            gender = info.gender;
            faceId = info.faceId;
            company = info.province;
            hometown = info.hometown;
            phone = info.phone;
            mobile = info.mobile;
            lunarBirthday = info.lunarBirthday;
            state = info.state;
            vipLevel = info.vipLevel;
            flag = info.flag;
         }
     }
 //</editor-fold>
}
