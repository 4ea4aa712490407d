/*
 * Holds one conversion entry: a type, title, subtitle and note references, a value, a unit and a
 * timestamp. It is built either from fixed text ids or by reading a stream, and toBytes writes the
 * same fields in the same order that the stream constructor reads them. Within the record, values
 * and units carry the current decimal separator. In the stored form that separator becomes '!'.
 * Text fields that start with the "<ltxtid> " prefix are resolved through Messages when they are
 * read.
 */
package com.nokia.mid.appl.cnv;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class ConvRecord
{
	public short type=-1;	
	public String titleRef="",subtitleRef="",noteRef="",value="",unit="";
	public Date date=null;			
	/**
	 * toBytes reuses this buffer and stream on every call, so getSize reports the length of the
	 * most recent serialization and is 0 before any call.
	 */
	ByteArrayOutputStream buffer = new ByteArrayOutputStream ();
	DataOutputStream out = new DataOutputStream(buffer);

	public ConvRecord(short type,short title,short subtitle,short note,String val,String unit)
	{
		this.type=type;
		// An id of -1 leaves the field empty. Otherwise the id is stored as "<ltxtid> n", and the
		// getters later look it up with Messages.getString.
		if(title!=-1) titleRef="<ltxtid> "+String.valueOf(title);
		if(subtitle!=-1) subtitleRef="<ltxtid> "+String.valueOf(subtitle);
		if(note!=-1) noteRef="<ltxtid> "+String.valueOf(note);
		this.value=val.replace('!',ConverterCanvas.decimalSeparator);
		this.unit=unit.replace('!',ConverterCanvas.decimalSeparator);
		date=null;
	}
	public ConvRecord(DataInputStream din)
		throws EOFException,IOException
	{
		type=din.readShort();
		titleRef=din.readUTF();
		subtitleRef=din.readUTF();
		noteRef=din.readUTF();
		value=din.readUTF().replace('!',ConverterCanvas.decimalSeparator);
		unit=din.readUTF().replace('!',ConverterCanvas.decimalSeparator);
		// The timestamp is always read, so a record loaded from a stream never has a null date.
		date=new Date(din.readLong());
	}
	/**
	 * Returns null for an undated record. Otherwise the time pattern (message 53) and the date
	 * pattern are filled in separately and joined as "time date".
	 */
	public String formatDate()
	{
		if(this.date==null) return null;
		Calendar c=Calendar.getInstance();
		c.setTime(this.date);
		int day=c.get(Calendar.DAY_OF_MONTH);
		int month=c.get(Calendar.MONTH)+1;
		int year=c.get(Calendar.YEAR);
		int hour=c.get(Calendar.HOUR_OF_DAY);
		int minute=c.get(Calendar.MINUTE);
		int hour12=c.get(Calendar.HOUR);
		int ampm=c.get(Calendar.AM_PM);
		String dayStr=((day<10)?"0":"")+Integer.toString(day);
		String monthStr=((month<10)?"0":"")+Integer.toString(month);
		String yearStr=Integer.toString(year);
		String hourStr=((hour<10)?"0":"")+Integer.toString(hour);
		String minStr=((minute<10)?"0":"")+Integer.toString(minute);
		String hour12Str=((hour12<10)?"0":"")+Integer.toString(hour12);
		String timeFormat=Messages.getFormatted(53,null);			
		String timeStr="";
		// A lowercase "hh" selects the 12-hour path, which also expects "mm" and an "a" in the
		// pattern. For example, "hh:mm a" at 14:05 becomes "02:05 PM".
		if(timeFormat.indexOf("hh") > -1)
		{
			// 12-hour format: put the AM/PM marker into the time string
			int index=timeFormat.indexOf("hh");
			timeStr=timeFormat.substring(0,index)+hour12Str+timeFormat.substring(index+2);
			index=timeStr.indexOf("mm");
			timeStr=timeStr.substring(0,index)+minStr+timeStr.substring(index+2);
			// This needs an 'a' in the format. It is replaced by the AM or PM marker.
			int aIndex=timeStr.indexOf("a");
			timeStr=timeStr.substring(0,aIndex)+((ampm==Calendar.AM)?"AM":"PM")+timeStr.substring(aIndex+1);
			if(ampm==Calendar.AM) System.out.println("AM");
			else System.out.println("PM");
		}
		else
		{
			// The pattern is uppercased so that "hh" or "HH" and "mm" or "MM" all match. At 14:05,
			// "HH:MM" becomes "14:05".
			timeFormat=timeFormat.toUpperCase();
			int index=timeFormat.indexOf("HH");
			timeStr=timeFormat.substring(0,index)+hourStr+timeFormat.substring(index+2);
			index=timeStr.indexOf("MM");
			timeStr=timeStr.substring(0,index)+minStr+timeStr.substring(index+2);
		}
		String dateFormat=System.getProperty("com.nokia.mid.dateformat");
		if(dateFormat==null)
			dateFormat=Messages.getFormatted(29,null);
		// The pattern comes from the device property, or from message 29 if that is absent. It is
		// uppercased, and "MMM" is cut to "MM" by dropping one character, so the month is always
		// numeric. For day 5 of month 3, "DD.MM" becomes "05.03".
		dateFormat=dateFormat.toUpperCase();
		if(dateFormat.indexOf("MMM")>-1)
			dateFormat=dateFormat.substring(0,dateFormat.indexOf("MMM"))+dateFormat.substring(dateFormat.indexOf("MMM")+1);
		int index=dateFormat.indexOf("DD");
		dateFormat=dateFormat.substring(0,index)+dayStr+dateFormat.substring(index+2);
		index=dateFormat.indexOf("MM");
		dateFormat=dateFormat.substring(0,index)+monthStr+dateFormat.substring(index+2);
		index=dateFormat.indexOf("YYYY");
		dateFormat=dateFormat.substring(0,index)+yearStr+dateFormat.substring(index+4);
		return timeStr+" "+dateFormat;
	}

	//converts stored ConvRecord to byte array	
	public byte[] toBytes()
	{
		try
		{
			// The shared buffer is reset so that bytes from an earlier call are not prepended.
			buffer.reset();
			out.writeShort(this.type);
			out.writeUTF(this.titleRef);
			out.writeUTF(this.subtitleRef);
			out.writeUTF(this.noteRef);
			out.writeUTF(value.replace(ConverterCanvas.decimalSeparator,'!'));
			out.writeUTF(unit.replace(ConverterCanvas.decimalSeparator,'!'));
			// The first serialization of an undated record stamps it with the current time. That
			// date is kept for later calls.
			if(date==null) date=new Date();
			out.writeLong(date.getTime());
		} catch(IOException e) { return null; }
		return  buffer.toByteArray();
	}
	
	//returns memory size of stored ConvRecord in bytes
	public int getSize()
	{
		return buffer.size();
	}
	/**
	 * A null reference yields "". After the 9-character prefix, the rest is parsed as a message
	 * id. Any other text is returned unchanged.
	 */
	public String getTitle()
	{
		if(titleRef==null) return "";
		if(titleRef.startsWith("<ltxtid> ")) return Messages.getString(Integer.parseInt(titleRef.substring(9)));
		return titleRef;
	}
	public String getSubtitle()
	{
		if(subtitleRef==null) return "";
		if(subtitleRef.startsWith("<ltxtid> ")) return Messages.getString(Integer.parseInt(subtitleRef.substring(9)));
		return subtitleRef;
	}
	public String getNote()
	{
		if(noteRef==null) return "";
		if(noteRef.startsWith("<ltxtid> ")) return Messages.getString(Integer.parseInt(noteRef.substring(9)));
		return noteRef;
	}
	
}
